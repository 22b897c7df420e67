/*
 * Starts the game as a MIDlet. startApp records version and platform strings, then on its first
 * call creates the GameState screen, shows it and runs it on its own thread. destroyApp stops
 * event dispatch and closes the record stores.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public static GameState gameScreen;
    public static Display display;
    public static String runtimeTag = "j2me1.0";
    public static String appVersion = "";
    public static String platform = "";
    public static short targetFps = 10;

    public GameMIDlet() {
        instance = this;
    }

    /**
     * Missing properties fall back to fixed strings, and any exception while reading them is
     * ignored so that startup continues.
     */
    public void startApp() {
        try {
            appVersion = instance.getAppProperty("MIDlet-Version");
            if (appVersion == null) {
                appVersion = "1.0.0";
            }
            platform = System.getProperty("microedition.platform");
            if (platform == null) {
                platform = "None";
            }
        } catch (Exception e) {
        }
        // The null check keeps a resume after pause from creating a second screen and thread.
        if (gameScreen == null) {
            gameScreen = new GameState();
            display = Display.getDisplay(this);
            display.setCurrent(gameScreen);
            new Thread(gameScreen).start();
        }
    }

    /**
     * Only reports the paused state to the platform.
     */
    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        // Event dispatch stops and the record stores close before the display is cleared and the
        // MIDlet reports itself destroyed.
        EventDispatcher.shutdown();
        ResourceStore.closeStores();
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        gameScreen = null;
    }
}
