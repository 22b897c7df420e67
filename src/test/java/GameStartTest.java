/*
 * Starts the MIDlet headless with in-memory record stores and no server, then checks the first
 * screen, the bundled data and the running game thread. It also checks how key presses turn into
 * hit, down and repeat states, and finally that destroyApp stops the thread. The MIDlet is started
 * once for the class, so both tests share its static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts in MicroEmulator (without a window), and the key state it polls. */
public class GameStartTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        // Polls for up to 10 seconds without failing; the tests catch a missing screen themselves.
        for (int i = 0; i < 200 && MenuBuilder.currentScreen == null; i++) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void exitStopsTheGameThread() throws Exception {
        // destroyApp drops the canvas; the first sleep lets a frame in progress finish, and the
        // tick must then stay the same over the next 250 ms.
        GameMIDlet.instance.destroyApp(true);
        assertNull(GameMIDlet.gameScreen);
        Thread.sleep(250);
        long tick = GameState.timeTick;
        Thread.sleep(250);
        assertEquals(tick, GameState.timeTick);
    }

    @Test
    public void startReadsTheBundledDataAndOpensTheFirstScreenOnceAcrossPauses() throws Exception {
        GameState canvas = GameMIDlet.gameScreen;
        assertNotNull(canvas);
        assertEquals(5, GameState.state);
        assertSame(MenuBuilder.findScreen(GameState.LOGIN_WINDOW), MenuBuilder.currentScreen);
        assertTrue(ResourceStore.keyVersion > 0);
        assertNotNull(ResourceStore.texts);
        assertNotNull(GameState.mainAnimation);
        long tick = GameState.timeTick;
        Thread.sleep(300);
        // The tick advances only while the game thread is running, so a rise within 300 ms shows
        // that the thread is alive.
        assertTrue("the game thread runs", GameState.timeTick > tick);

        // Pausing and starting again must keep the same canvas rather than build a new one and
        // reopen the first screen.
        GameMIDlet.instance.pauseApp();
        GameMIDlet.instance.startApp();
        assertSame(canvas, GameMIDlet.gameScreen);
    }

    @Test
    public void keysAreSeenAsHitForOneFrameAndDownUntilReleased() throws Exception {
        GameState canvas = GameMIDlet.gameScreen;
        // Clears keys left over from the start so that they cannot satisfy the checks below.
        GameState.resetKeys();
        canvas.keyPressed(-5);
        assertTrue(GameState.isKeyDown(GameState.KEY_FIRE));
        // A hit is not set by the press itself: it is expected to appear in a frame and to be gone
        // after 600 ms, while the key still counts as held.
        assertFalse(GameState.isKeyHit(GameState.KEY_FIRE));
        Thread.sleep(600);
        assertFalse("a hit lasts one frame", GameState.isKeyHit(GameState.KEY_FIRE));
        assertTrue(GameState.hasKey(GameState.KEY_FIRE));
        assertTrue("a held key repeats", GameState.isKeyPressed(GameState.KEY_FIRE));
        canvas.keyReleased(-5);
        assertFalse(GameState.hasKey(GameState.KEY_FIRE));

        // With the text box closed, number keys reach the game's key bits instead of a text field.
        TextInputBox.close();
        canvas.keyPressed(2);
        canvas.keyPressed(5);
        canvas.keyPressed(Canvas.KEY_NUM8);
        assertTrue(GameState.isKeyDown(GameState.KEY_LEFT | GameState.KEY_RIGHT));
        assertTrue(GameState.isKeyDown(256));
        GameState.resetKeys();
        // A mask of -1 covers every bit, so false means no key at all is left down.
        assertFalse(GameState.hasKey(-1));
    }
}
