/*
 * Drives the real game inside MicroEmulator and checks it through its static state, the canvas's
 * key and visibility callbacks, and a Recorder swapped in as renderer. The tests share that one
 * running game and run in name order, job0 to job9 with job8Assets before job8Sound, because each
 * leaves state for the next. Reflection reads private fields such as the canvas and camera, and
 * waitFor polls because frames are painted on the game's own thread.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

// The game runs in MicroEmulator's Headless host, started once for all tests; the last test ends it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMidletTest {
    static final int WAV = 0x01000001;
    static final int MIDI = 0x0B000001;
    static final Recorder renderer = new Recorder();
    static final Vector<String> log = new Vector<>();
    static GameCanvas canvas;

    static class Recorder extends Graphics3D {
        /**
         * Written by the painting thread and polled by the test thread, hence volatile; each
         * bindTarget counts as one painted frame.
         */
        volatile int frames;
        final Hashtable<Node, Transform> rendered = new Hashtable<>();
        Transform cameraTransform;

        public void bindTarget(Object target) {
            frames++;
        }

        public void setCamera(Camera camera, Transform transform) {
            cameraTransform = transform;
        }

        public void render(Node node, Transform transform) {
            rendered.put(node, transform);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startGame() throws Exception {
        Logger.addAppender(event -> log.add(event.getMessage()));
        Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        // The renderer is swapped only once the game is playing, so frames painted before that are
        // not counted.
        waitFor(() -> GameEngine.state == 2);
        canvas = (GameCanvas) field(GameEngine.class, null, "canvas");
        GameEngine.renderer = renderer;
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void waitFor(Condition condition) throws Exception {
        // The condition is checked before any sleep and then every 20 ms; after 5 s the assertion
        // fails with "timed out".
        for (long end = System.currentTimeMillis() + 5000; !condition.holds(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static void nextFrames(int n) throws Exception {
        // Waits for two paints, because the first may belong to a frame updated before the input.
        int target = renderer.frames + n;
        waitFor(() -> renderer.frames >= target);
    }

    // The camera's x and z.
    static float[] view() throws Exception {
        float[] matrix = ((CameraRig) field(GameEngine.class, null, "camera")).matrix;
        return new float[] {matrix[3], matrix[11]};
    }

    /**
     * Press and release come back to back, so any move has to come from the tapped bits rather
     * than a held key.
     */
    static void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static void assertTapMoves(int keyCode, float dx, float dz) throws Exception {
        float[] before = view();
        tap(keyCode);
        nextFrames(2);
        assertArrayEquals(new float[] {before[0] + dx, before[1] + dz}, view(), 0);
    }

    static Object currentPlayer() throws Exception {
        return field(SoundPlayer.class, null, "currentPlayer");
    }

    // Whether the player's Java Sound device is playing.
    static boolean sounding(Object player) throws Exception {
        // A player whose class name starts with Midi holds a Sequencer in sequencer; any other
        // holds a Clip in clip.
        boolean midi = player.getClass().getSimpleName().startsWith("Midi");
        Object device = field(player.getClass(), player, midi ? "sequencer" : "clip");
        return midi ? ((Sequencer) device).isRunning() : ((Clip) device).isRunning();
    }

    @Test
    public void job0StartsPlaying() {
        assertEquals(2, GameEngine.state);
        assertEquals(3, GameEngine.layers.length);
        assertFalse(Arrays.asList(GameEngine.layers).contains(null));
        assertTrue(GameEngine.running);
        assertTrue(GameCanvas.enabled);
    }

    @Test
    public void job1SteerTheView() throws Exception {
        int right = canvas.getKeyCode(Canvas.RIGHT);
        float x = view()[0];
        canvas.keyPressed(right);
        // Held right adds 10 per frame, so reaching x + 30 means at least three frames with the
        // key down.
        waitFor(() -> view()[0] >= x + 30);
        canvas.keyReleased(right);
        nextFrames(2);
        // Up and the number keys 2, 4, 6 and 8 each expect one step of 10 on one axis.
        assertTapMoves(canvas.getKeyCode(Canvas.UP), 0, -10);
        assertTapMoves('2', 0, -10);
        assertTapMoves('4', -10, 0);
        assertTapMoves('6', 10, 0);
        assertTapMoves('8', 0, 10);
        // With the canvas disabled the key is swallowed and the view stays put.
        GameCanvas.setEnabled(false);
        assertTapMoves(right, 0, 0);
        GameCanvas.setEnabled(true);
    }

    @Test
    public void job2PauseAndResume() throws Exception {
        SoundPlayer.play(WAV, 0);
        Object player = currentPlayer();
        assertTrue(sounding(player));
        // Hiding the canvas pauses the game: state 1 and the sound stopped.
        canvas.hideNotify();
        assertEquals(1, GameEngine.state);
        assertFalse(sounding(player));
        // A key held while paused moves nothing for a second, so no frame updates; showing the
        // canvas resumes the game, and the held key then moves x.
        GameEngine.pressKey(32);
        float[] paused = view();
        Thread.sleep(1000);
        assertArrayEquals(paused, view(), 0);
        canvas.showNotify();
        waitFor(() -> view()[0] > paused[0]);
        GameEngine.releaseKey(32);

        GameEngine.midlet.pauseApp();
        assertEquals(1, GameEngine.state);
        // The first key after a pause resumes the game.
        tap(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(2, GameEngine.state);
        assertTapMoves(canvas.getKeyCode(Canvas.LEFT), -10, 0);

        // A sleep of exactly timeout keeps playing, and one millisecond more pauses.
        GameCanvas.checkTimeout(GameEngine.timeout);
        assertEquals(2, GameEngine.state);
        GameCanvas.checkTimeout(GameEngine.timeout + 1);
        assertEquals(1, GameEngine.state);
        canvas.showNotify();
    }

    @Test
    public void job3ScreenSize() {
        int width = GameEngine.screenWidth;
        int height = GameEngine.screenHeight;
        // Sizes below minWidth or minHeight are ignored, while 240x320 is applied.
        canvas.sizeChanged(GameEngine.minWidth - 1, 300);
        canvas.sizeChanged(300, GameEngine.minHeight - 1);
        assertEquals(width, GameEngine.screenWidth);
        assertEquals(height, GameEngine.screenHeight);
        canvas.sizeChanged(240, 320);
        assertEquals(240, GameEngine.screenWidth);
        assertEquals(320, GameEngine.screenHeight);
    }

    @Test
    public void job4Screens() throws Exception {
        Form form = new Form("Other");
        // Expects startApp to bring back the screen last set by switchDisplay, here the form, even
        // after the canvas was shown directly.
        GameEngine.midlet.switchDisplay(form);
        waitFor(() -> GameEngine.display.getCurrent() == form);
        GameEngine.midlet.pauseApp();
        GameEngine.display.setCurrent(canvas);
        waitFor(() -> GameEngine.display.getCurrent() == canvas);
        GameEngine.midlet.startApp();
        waitFor(() -> GameEngine.display.getCurrent() == form);
        GameEngine.midlet.switchDisplay(canvas);
        waitFor(() -> GameEngine.display.getCurrent() == canvas && GameEngine.state == 2);
    }

    @Test
    public void job5AnimatedNodePool() throws Exception {
        AnimatedNode.initPool(3);
        AnimatedNode a = AnimatedNode.acquire(false);
        AnimatedNode b = AnimatedNode.acquire(false);
        AnimatedNode c = AnimatedNode.acquire(false);
        // With a pool of three, a fourth acquire gives null.
        assertNull(AnimatedNode.acquire(false));
        a.tag = 7;
        // findByTag only finds nodes in use, and a freed node is the next one acquired.
        assertSame(a, AnimatedNode.findByTag(7));
        a.inUse = false;
        assertNull(AnimatedNode.findByTag(7));
        assertSame(a, AnimatedNode.acquire(false));
        b.resources = new Object[2];
        // With every node in use, acquire(true) is expected to return b with its resources
        // cleared.
        assertSame(b, AnimatedNode.acquire(true));
        assertNull(b.resources);

        // Loading a resource that does not exist throws.
        assertThrows(Exception.class, () -> c.load("/missing", 1));
        c.load("/570557366", 570557366);
        // With the stub Loader's node, whose animate gives Integer.MAX_VALUE, time stays 0; once
        // the first resource's animate gives 0, advances add up: 100 + 50 = 150.
        c.advance(100);
        assertEquals(0, c.time);
        c.resources[0] = new Node() {
            public int animate(int time) {
                return 0;
            }
        };
        c.advance(100);
        c.advance(50);
        assertEquals(150, c.time);
    }

    @Test
    public void job6RenderSlots() throws Exception {
        RenderSlot.initPool(2);
        RenderSlot slot = RenderSlot.acquire(0);
        RenderSlot.acquire(0);
        assertNull(RenderSlot.acquire(0));
        slot.inUse = false;
        assertSame(slot, RenderSlot.acquire(0));

        slot.node = new AnimatedNode();
        slot.node.load("/570557367", 570557367);
        slot.transform = new TransformHolder();
        Node node = (Node) slot.node.resources[0];
        slot.render();
        // render draws with the slot's own transform, and renderWith draws with the one passed in.
        assertSame(slot.transform.transform, renderer.rendered.get(node));
        TransformHolder given = new TransformHolder();
        slot.renderWith(given);
        assertSame(given.transform, renderer.rendered.get(node));
    }

    @Test
    public void job7Camera() {
        CameraRig rig = new CameraRig();
        // Moving by (30, 40, 0) expects a forward of (-30, -40, -1) over its length sqrt(900 +
        // 1600 + 1) = sqrt(2501), stored negated in the third column.
        rig.translateView(30, 40, 0, 1);
        Recorder recorder = new Recorder();
        rig.applyCamera(recorder);
        assertSame(rig.cameraTransform, recorder.cameraTransform);
        assertFalse(rig.matrixDirty);
        float[] m = rig.matrix;
        float[] forward = {-30, -40, -1};
        for (int i = 0; i < 3; i++) {
            assertEquals(forward[i] / Math.sqrt(2501), -m[i * 4 + 2], 0.0001);
            for (int j = 0; j < 3; j++) {
                // The dot product of columns i and j must be 1 when i == j and 0 otherwise, so the
                // rotation is orthonormal.
                assertEquals(i == j ? 1 : 0, m[i] * m[j] + m[4 + i] * m[4 + j] + m[8 + i] * m[8 + j], 0.0001);
            }
        }

        rig.translateView(5, 0, 0, 1);
        float[] before = m.clone();
        rig.cameraPending = true;
        recorder.cameraTransform = null;
        // With cameraPending set, the camera must be sent again while the matrix keeps its earlier
        // values.
        rig.applyCamera(recorder);
        assertSame(rig.cameraTransform, recorder.cameraTransform);
        assertFalse(rig.cameraPending);
        assertArrayEquals(before, m, 0);
    }

    @Test
    public void job8Assets() throws Exception {
        // Before loadAssets the stream comes from the jar, not from a cached array.
        assertFalse(GameEngine.openStream(WAV) instanceof ByteArrayInputStream);
        GameEngine.registerResource(0x01000002);
        GameEngine.registerResource(WAV);
        GameEngine.loadAssets();
        assertTrue(GameEngine.openStream(WAV) instanceof ByteArrayInputStream);
        assertEquals(8044, GameEngine.openStream(WAV).available());
        // 0x01000002 has no resource, so it stays uncached and openStream gives null, while WAV's
        // 8044 bytes are cached.
        assertNull(GameEngine.openStream(0x01000002));
        assertEquals(0x0B000000, GameEngine.typeOf(MIDI));
    }

    @Test
    public void job8Sound() throws Exception {
        for (int id : new int[] {WAV, MIDI}) {
            SoundPlayer.play(id, 1);
            Object player = currentPlayer();
            assertTrue(sounding(player));
            // A play while another sound is playing leaves the current player in place.
            SoundPlayer.play(id == WAV ? MIDI : WAV, 1);
            assertSame(player, currentPlayer());
            // The player clears itself once it has played out.
            waitFor(() -> currentPlayer() == null);
            SoundPlayer.play(id, 1);
            player = currentPlayer();
            assertTrue(sounding(player));
            SoundPlayer.stop();
            assertFalse(sounding(player));
        }
        // With sound off, or for id 0, no player is made.
        SoundPlayer.setSoundEnabled(false);
        SoundPlayer.play(WAV, 1);
        assertNull(currentPlayer());
        SoundPlayer.setSoundEnabled(true);
        SoundPlayer.play(0, 1);
        assertNull(currentPlayer());
    }

    @Test
    public void job9LeaveTheGame() throws Exception {
        // Exit ends the game: state 3, the loop stops, the canvas is disabled and the emulator no
        // longer holds this MIDlet.
        canvas.commandAction(new Command("Exit", Command.EXIT, 1), canvas);
        assertEquals(3, GameEngine.state);
        waitFor(() -> !GameEngine.running);
        assertFalse(GameCanvas.enabled);
        assertNotSame(GameEngine.midlet, MIDletBridge.getCurrentMIDlet());

        log.clear();
        // Opening a URL is expected to log the URL and to log notifyDestroyed.
        GameCanvas.openUrl(GameEngine.midlet, "http://localhost/help");
        waitFor(() -> log.toString().contains("http://localhost/help"));
        assertTrue(log.contains("notifyDestroyed"));
    }
}
