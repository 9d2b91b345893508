/*
 * Wraps one M3G Transform that callers reset to identity, copy from another holder, or extend with
 * a post-multiplied translation.
 */
import javax.microedition.m3g.Transform;

public final class TransformHolder {
    public Transform transform = new Transform();

    public final void reset() {
        transform.setIdentity();
    }

    public final void copyFrom(TransformHolder other) {
        transform.set(other.transform);
    }

    public final void translate(float dx, float dy, float dz) {
        transform.postTranslate(dx, dy, dz);
    }
}
