// Stand-in for the M3G (JSR 184) renderer: only the members the game calls.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    // Does not parse the file: a resource that exists gives one empty Node.
    public static Object3D[] load(String name) throws IOException {
        if (Loader.class.getResourceAsStream(name) == null) {
            throw new IOException("no resource " + name);
        }
        return new Object3D[] {new Node()};
    }
}
