// Stand-in for the M3G (JSR 184) renderer: only the members the game calls.
package javax.microedition.m3g;

/**
 * Concrete here; M3G's Node is abstract.
 */
public class Node extends Object3D {
}
