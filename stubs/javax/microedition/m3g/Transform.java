// Stand-in for the M3G (JSR 184) renderer: only the members the game calls.
package javax.microedition.m3g;

// A row-major 4x4 matrix.
public class Transform {
    private final float[] matrix = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            matrix[i] = i % 5 == 0 ? 1 : 0;
        }
    }

    /**
     * Short array: ArrayIndexOutOfBoundsException here, IllegalArgumentException in M3G.
     */
    public void set(float[] m) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void set(Transform t) {
        set(t.matrix);
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int row = 0; row < 4; row++) {
            matrix[row * 4 + 3] += matrix[row * 4] * tx + matrix[row * 4 + 1] * ty + matrix[row * 4 + 2] * tz;
        }
    }
}
