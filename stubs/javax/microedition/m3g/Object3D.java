// Stand-in for the M3G (JSR 184) renderer: only the members the game calls.
package javax.microedition.m3g;

public class Object3D {
    // No animation tracks: the object is valid for ever.
    public int animate(int worldTime) {
        return Integer.MAX_VALUE;
    }
}
