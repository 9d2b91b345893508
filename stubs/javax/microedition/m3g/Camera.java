// Stand-in for the M3G (JSR 184) renderer: only the members the game calls.
package javax.microedition.m3g;

public class Camera extends Node {
    /**
     * Empty: M3G's Camera would keep this projection.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
    }
}
