/*
 * Runs the game from static state that the MIDlet, the canvas and the frame loop share.
 * createCanvas must come first, since resume starts a thread on that canvas and initGraphics reads
 * its size; init sets loading and sizes the node and slot pools that loadLayer draws from, and
 * start clears loading and sets state 2. Each updateFrame advances every non-null layer by
 * frameTime, turns held and tapped key bits into a camera move and asks the canvas to repaint,
 * while paintFrame clears to black and draws the layers through renderer. Assets are byte arrays
 * found by integer id, cached by loadAssets and served by openStream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

// States: 0 loading, 1 paused, 2 playing, 3 stopping. An instance is one layer of the scene.
public final class GameEngine {
    public static GameMidlet midlet;
    public static Display display;
    public static boolean running;
    public static boolean loading;
    public static int state;
    public static int runDepth;
    public static long timeout = 3000;
    public static int minWidth = 128;
    public static int minHeight = 128;
    public static int screenWidth;
    public static int screenHeight;
    public static Graphics3D renderer;
    public static GameEngine[] layers;
    private static GameCanvas canvas;
    private static CameraRig camera;
    private static long frameTime;
    /**
     * Bits of the keys down now; pressKey sets them and releaseKey clears them bit by bit.
     */
    private static int keysHeld;
    /**
     * Bits tapped since the last frame; updateFrame reads and then zeroes them.
     */
    private static int keysPressed;
    private static Vector resourceIds = new Vector();
    private static Hashtable assets = new Hashtable();
    private RenderSlot slot;

    public static GameCanvas createCanvas() {
        canvas = new GameCanvas();
        canvas.addCommand(new Command("Exit", Command.EXIT, 1));
        canvas.setCommandListener(canvas);
        return canvas;
    }

    /**
     * Only a paused game (1) goes back to playing; loading (0) and stopping (3) stay as they are.
     * running is set before the thread starts, so a second call starts no second thread.
     */
    public static void resume() {
        if (state == 1) {
            state = 2;
        }
        if (!running) {
            running = true;
            new Thread(canvas).start();
        }
    }

    /**
     * Sound stops in any state, but the state drops to paused only from playing.
     */
    public static void pause() {
        SoundPlayer.stop();
        if (state == 2) {
            state = 1;
        }
    }

    public static void shutdown() {
        state = 3;
    }

    // A sleep that overran the timeout means the phone held the game: it pauses.
    public static void runLoop() {
        // Only the sleep is timed, so a slow midlet.run() does not count against timeout; each
        // pass takes run time plus frameTime. Clearing running ends the loop after the current
        // pass.
        while (running) {
            midlet.run();
            long start = System.currentTimeMillis();
            try {
                Thread.sleep(frameTime);
            } catch (Exception ex) {
            }
            GameCanvas.checkTimeout(System.currentTimeMillis() - start);
        }
    }

    public static void initGraphics() {
        renderer = Graphics3D.getInstance();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
    }

    public static void registerResource(int id) {
        resourceIds.addElement(new Integer(id));
    }

    public static void loadAssets() {
        // A missing resource gives a null stream, whose read throws; the error is printed and that
        // id stays out of the cache, so openStream falls back to the jar for it.
        for (int i = 0; i < resourceIds.size(); i++) {
            Integer id = (Integer) resourceIds.elementAt(i);
            try {
                InputStream is = GameEngine.class.getResourceAsStream("/" + id);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n = is.read(buffer); n > 0; n = is.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                is.close();
                assets.put(id, out.toByteArray());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each call wraps the cached array in a new stream starting at byte 0; an uncached id reads
     * the jar resource, or gives null if there is none.
     */
    public static InputStream openStream(int id) {
        byte[] data = (byte[]) assets.get(new Integer(id));
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        return GameEngine.class.getResourceAsStream("/" + id);
    }

    // The top byte of an id is its type.
    public static int typeOf(int id) {
        // For example 0x0B000001 & 0xFF000000 gives 0x0B000000.
        return id & 0xFF000000;
    }

    public static void init() {
        loading = true;
        AnimatedNode.initPool(8);
        RenderSlot.initPool(8);
    }

    public static void setFrameTime(long ms) {
        frameTime = ms;
    }

    public static void startScene(int scene, int arg, Object data) {
        camera = new CameraRig();
        keysHeld = 0;
        keysPressed = 0;
    }

    public static GameEngine loadLayer(int id) {
        GameEngine layer = new GameEngine();
        layer.slot = RenderSlot.acquire(id);
        layer.slot.node = AnimatedNode.acquire(true);
        layer.slot.transform = new TransformHolder();
        try {
            // A failed load prints the error and returns null; updateFrame and paintFrame skip
            // null layers.
            layer.slot.node.load("/" + id, id);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return layer;
    }

    public static void start() {
        loading = false;
        GameCanvas.setEnabled(true);
        state = 2;
    }

    public static void updateFrame(boolean skipPaint) {
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                layers[i].slot.node.advance((int) frameTime);
            }
        }
        // Held and tapped bits are merged, so a tap released before this frame still moves once;
        // keysPressed is then cleared. Opposite keys cancel: 32|64 gives dx 0, while 32|128 gives
        // dx 10 and dz 10.
        int keys = keysHeld | keysPressed;
        keysPressed = 0;
        float dx = 0;
        float dz = 0;
        if ((keys & 32) != 0) {
            dx += 10;
        }
        if ((keys & 64) != 0) {
            dx -= 10;
        }
        if ((keys & 128) != 0) {
            dz += 10;
        }
        if ((keys & 256) != 0) {
            dz -= 10;
        }
        camera.translateView(dx, 0, dz, 1);
        camera.position[0] += dx;
        camera.position[2] += dz;
        if (!skipPaint) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    public static void stopAll() {
        SoundPlayer.stop();
        GameCanvas.setEnabled(false);
        running = false;
    }

    /**
     * While paused, any key resumes the game and is swallowed; otherwise keys are swallowed only
     * when the canvas is disabled.
     */
    public static boolean consumesKey(int keyCode) {
        if (state == 1) {
            resume();
            return true;
        }
        return !GameCanvas.enabled;
    }

    public static void pressKey(int k) {
        keysHeld |= k;
    }

    public static void releaseKey(int k) {
        keysHeld &= ~k;
    }

    // A tap shorter than a frame still counts in the next frame.
    public static void dispatchKey(int k) {
        keysPressed |= k;
    }

    public static void paintFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        if (loading || layers == null) {
            return;
        }
        renderer.bindTarget(g);
        camera.applyCamera(renderer);
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                layers[i].slot.render();
            }
        }
        renderer.releaseTarget();
    }

    /**
     * Every command is treated as exit: state 3, then the MIDlet asks to be destroyed.
     */
    public static void handleCommand(Command cmd) {
        shutdown();
        midlet.notifyDestroyed();
    }

    public static void resizeView(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        if (camera != null) {
            camera.applyProjection(true);
        }
    }

    public static void identity(float[] m) {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1 : 0;
        }
    }

    public static void normalize(float[] v) {
        float length = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero vector is left as it is; (3, 4, 0) becomes (0.6, 0.8, 0).
        if (length != 0) {
            v[0] /= length;
            v[1] /= length;
            v[2] /= length;
        }
    }

    public static void cross(float[] a, float[] b, float[] out) {
        // out must be a different array from a and b, because later lines read a and b after
        // out[0] is written. (1, 0, 0) x (0, 1, 0) gives (0, 0, 1).
        out[0] = a[1] * b[2] - a[2] * b[1];
        out[1] = a[2] * b[0] - a[0] * b[2];
        out[2] = a[0] * b[1] - a[1] * b[0];
    }
}
