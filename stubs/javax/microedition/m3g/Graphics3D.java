// Stand-in for the M3G (JSR 184) renderer: only the members the game calls.
package javax.microedition.m3g;

// Draws nothing.
public class Graphics3D {
    private static Graphics3D instance;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
    }

    public void releaseTarget() {
    }

    /**
     * Ignores both, unlike M3G, which keeps them.
     */
    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(Node node, Transform transform) {
    }
}
