/*
 * Provides a full-screen MIDP canvas that forwards lifecycle, key, paint, command and resize
 * callbacks to GameEngine and serves as the Runnable for its main loop. Raw key codes become
 * bit-flag game keys before they are pressed, dispatched or released. Static helpers let the
 * engine set an enabled flag, pause once a timeout is passed, and hand a URL to the platform
 * before exiting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static boolean enabled = false;

    public GameCanvas() {
        setFullScreenMode(true);
        try {
            Manager.createPlayer(null, "audio/midi");
        } catch (Exception e) {
        }
    }

    public final void hideNotify() {
        GameEngine.pause();
    }

    public final void showNotify() {
        GameEngine.resume();
    }

    public final void keyPressed(int keyCode) {
        // Keys the engine claims here are not mapped, pressed or dispatched.
        if (GameEngine.consumesKey(keyCode)) {
            return;
        }
        // The key is recorded as held before it is dispatched. Release clears it without any
        // dispatch, and releases are not filtered by consumesKey.
        int gameKey = mapKey(keyCode);
        GameEngine.pressKey(gameKey);
        GameEngine.dispatchKey(gameKey);
    }

    public final void keyReleased(int keyCode) {
        int gameKey = mapKey(keyCode);
        GameEngine.releaseKey(gameKey);
    }

    // Each key gets its own bit; keys 2, 4, 5, 6 and 8 also carry the bit of the matching game action.
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case '#':
                return 1024;
            case '*':
                return 512;
            case '0':
                return 1048576;
            case '1':
                return 524288;
            // Worked example: '2' gives 262400 = 262144 + 256, where 256 is what UP returns below.
            // Likewise '4' adds LEFT's 64, '5' adds FIRE's 16, '6' adds RIGHT's 32 and '8' adds
            // DOWN's 128.
            case '2':
                return 262400;
            case '3':
                return 131072;
            case '4':
                return 65600;
            case '5':
                return 32784;
            case '6':
                return 16416;
            case '7':
                return 8192;
            case '8':
                return 4224;
            case '9':
                return 2048;
        }
        // getGameAction throws for a key code that is not valid on the device; that case and any
        // unlisted action map to 0, meaning no key.
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
            gameAction = 0;
        }
        switch (gameAction) {
            case Canvas.UP:
                return 256;
            case Canvas.LEFT:
                return 64;
            case Canvas.RIGHT:
                return 32;
            case Canvas.DOWN:
                return 128;
            case Canvas.FIRE:
                return 16;
            case Canvas.GAME_A:
                return 8;
            case Canvas.GAME_B:
                return 4;
            case Canvas.GAME_C:
                return 2;
            case Canvas.GAME_D:
                return 1;
            default:
                return 0;
        }
    }

    public static void setEnabled(boolean b) {
        enabled = b;
    }

    public static void checkTimeout(long elapsed) {
        // The engine pauses only when elapsed is strictly greater than the limit.
        if (elapsed > GameEngine.timeout) {
            GameEngine.pause();
        }
    }

    public static void openUrl(MIDlet m, String url) {
        try {
            // A failed platform request is ignored, and the MIDlet is asked to exit either way.
            m.platformRequest(url);
        } catch (Exception ex) {
        }
        m.notifyDestroyed();
    }

    public final void run() {
        GameEngine.runLoop();
    }

    public final void paint(Graphics g) {
        try {
            GameEngine.paintFrame(g);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
        GameEngine.handleCommand(cmd);
    }

    public final void sizeChanged(int w, int h) {
        // If either dimension is below its minimum, full-screen mode is requested again; the view
        // is resized only when both dimensions meet their minimums.
        if (h < GameEngine.minHeight || w < GameEngine.minWidth) {
            setFullScreenMode(true);
        } else {
            GameEngine.resizeView(w, h);
        }
    }
}
