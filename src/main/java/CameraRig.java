/*
 * Drives an M3G look-at camera. A 4×4 row-major matrix holds the camera's translation, and
 * position is the point it looks at. translateView marks the matrix dirty, and applyCamera then
 * rebuilds the rotation from translation, target and up, loads it into the Transform and sets the
 * camera on Graphics3D. Projection is perspective or parallel, with the aspect taken from the
 * engine's current screen size each time it is applied.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class CameraRig {
    /**
     * These scratch vectors are shared by every instance; updateLookAt copies their values into
     * matrix before returning.
     */
    private static final float[] forward = new float[3];
    private static final float[] right = new float[3];
    private static final float[] cameraUp = new float[3];
    public final float[] position = new float[3];
    public final float[] up = new float[3];
    public float farPlane;
    public float nearPlane;
    public Camera camera;
    public Transform cameraTransform;
    public boolean matrixDirty;
    public final float[] matrix = new float[16];
    public float fieldOfView;
    public boolean cameraPending;

    public CameraRig() {
        camera = new Camera();
        cameraTransform = new Transform();
        position[0] = 0;
        position[1] = 0;
        // The target sits one unit down -Z from the identity translation at the origin, so the
        // first rebuild keeps the default M3G view direction.
        position[2] = -1;
        up[0] = 0;
        up[1] = 1;
        up[2] = 0;
        GameEngine.identity(matrix);
        matrixDirty = true;
        // The defaults are a 50 degree vertical field of view, near plane 100 and far plane 1700.
        configurePerspective(50, 100, 1700);
    }

    private void configurePerspective(float fov, float near, float far) {
        fieldOfView = fov;
        nearPlane = near;
        farPlane = far;
        applyProjection(true);
    }

    public final void setParallelScale(float scale) {
        fieldOfView = scale;
        applyProjection(false);
    }

    public final void setPerspectiveFov(float fov) {
        fieldOfView = fov;
        applyProjection(true);
    }

    public final void applyProjection(boolean perspective) {
        float aspect = GameEngine.screenWidth / (float) GameEngine.screenHeight;
        if (perspective) {
            camera.setPerspective(fieldOfView, aspect, nearPlane, farPlane);
        } else {
            // For setParallel the first argument is the height of the view volume, so in this mode
            // fieldOfView acts as a scale.
            camera.setParallel(fieldOfView, aspect, nearPlane, farPlane);
        }
    }

    public final void applyCamera(Graphics3D g) {
        // A pending camera is sent with its Transform as it stands, and the method returns;
        // matrixDirty is left set so a later call still rebuilds.
        if (cameraPending) {
            g.setCamera(camera, cameraTransform);
            cameraPending = false;
            return;
        }
        if (matrixDirty) {
            updateLookAt();
            cameraTransform.set(matrix);
            g.setCamera(camera, cameraTransform);
            matrixDirty = false;
        }
    }

    public final void translateView(float dx, float dy, float dz, int scale) {
        // The old translation is scaled by an integer factor before the offset is added: scale 1
        // moves by (dx, dy, dz), and scale 0 places the camera exactly there.
        matrix[3] = matrix[3] * scale + dx;
        matrix[7] = matrix[7] * scale + dy;
        matrix[11] = matrix[11] * scale + dz;
        matrixDirty = true;
    }

    // Rebuilds the rotation part of the matrix so the camera looks from its translation towards position.
    private void updateLookAt() {
        forward[0] = position[0] - matrix[3];
        forward[1] = position[1] - matrix[7];
        forward[2] = position[2] - matrix[11];
        GameEngine.normalize(forward);
        // right = forward × up and cameraUp = right × forward give a perpendicular basis; cameraUp
        // needs no normalizing because right and forward are unit length and perpendicular.
        GameEngine.cross(forward, up, right);
        GameEngine.normalize(right);
        GameEngine.cross(right, forward, cameraUp);
        // Columns 0 to 2 of the row-major matrix receive right, up and -forward, because M3G
        // cameras look down their local -Z axis.
        matrix[0] = right[0];
        matrix[4] = right[1];
        matrix[8] = right[2];
        matrix[1] = cameraUp[0];
        matrix[5] = cameraUp[1];
        matrix[9] = cameraUp[2];
        matrix[2] = -forward[0];
        matrix[6] = -forward[1];
        matrix[10] = -forward[2];
    }
}
