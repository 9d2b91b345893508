/*
 * Serves as the MIDlet entry point: it hands itself and a new canvas to GameEngine, maps the
 * platform's start, pause and destroy callbacks onto the engine, and remembers which screen to
 * show after a restart. Its run method is one state-driven step, where the engine's state selects
 * one-time setup, a frame update or stopping. Screen switching goes through GameEngine.display,
 * which startApp fills on the first start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    private static GameCanvas canvas;
    private static Displayable currentScreen;

    public GameMidlet() {
        GameEngine.midlet = this;
        canvas = GameEngine.createCanvas();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        // Shutdown runs only while the engine reports that it is running.
        if (GameEngine.running) {
            GameEngine.shutdown();
        }
    }

    @Override
    public void pauseApp() {
        GameEngine.pause();
    }

    public final void switchDisplay(Displayable screen) {
        Display display;
        // When no display is stored yet, the screen is shown through a freshly fetched Display but
        // not remembered. Otherwise a null screen is ignored, and a non-null one becomes
        // currentScreen so it can be restored on a later start.
        if (GameEngine.display == null && screen != null) {
            display = Display.getDisplay(this);
        } else {
            if (screen == null)
                return;
            currentScreen = screen;
            display = GameEngine.display;
        }
        display.setCurrent(screen);
    }

    @Override
    public void startApp() {
        // On the first start the display is stored before switchDisplay runs, so the canvas takes
        // the remembering branch and becomes currentScreen. Later starts show that screen again
        // only if something else is current.
        if (GameEngine.display == null) {
            GameEngine.display = Display.getDisplay(this);
            switchDisplay(canvas);
        } else if (currentScreen != null && GameEngine.display.getCurrent() != currentScreen) {
            GameEngine.display.setCurrent(currentScreen);
        }

        GameEngine.resume();
    }

    public void run() {
        // runDepth goes up before the state dispatch and back down after it, so it counts run
        // calls still in progress.
        GameEngine.runDepth++;
        switch (GameEngine.state) {
            // Setup registers five resources before init, then sets the frame time, loads assets,
            // starts the scene, and builds the three layers from the first three registered ids
            // before start.
            case 0:
                GameEngine.initGraphics();
                GameEngine.registerResource(570557366);
                GameEngine.registerResource(570557367);
                GameEngine.registerResource(570557368);
                GameEngine.registerResource(1124074238);
                GameEngine.registerResource(1124074239);
                GameEngine.init();
                GameEngine.setFrameTime(300L);
                GameEngine.loadAssets();
                GameEngine.startScene(-2000000004, 0, null);
                GameEngine.layers = new GameEngine[3];
                GameEngine.layers[0] = GameEngine.loadLayer(570557366);
                GameEngine.layers[1] = GameEngine.loadLayer(570557367);
                GameEngine.layers[2] = GameEngine.loadLayer(570557368);
                GameEngine.start();
                break;

            case 2:
                GameEngine.updateFrame(false);
                break;

            case 3:
                GameEngine.stopAll();
                // States other than 0, 2 and 3 do nothing except adjust runDepth.
                GameEngine.loading = false;
                break;
        }
        GameEngine.runDepth--;
    }
}
