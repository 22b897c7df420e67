import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

/**
 * Starts the server stand-in and the MIDlet in MicroEmulator without a window, pointed at the
 * stand-in, and drives the first screens as a player would. Each test class runs in a JVM of its
 * own (surefire reuseForks false), so each starts the MIDlet once.
 */
final class GameHarness {
    static GameServerStub server;

    interface Check {
        boolean ok();
    }

    /** Starts the stand-in on a free port and the MIDlet, and waits for the first screen. */
    static void start() throws Exception {
        server = GameServerStub.start(0);
        File jad = File.createTempFile("game", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game,,GameMIDlet\nServer-URL: socket://127.0.0.1:" + server.getPort() + "\n");
        out.close();
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet",
            "--propertiesjad", jad.getPath()});
        waitUntil(new Check() { public boolean ok() { return MenuBuilder.currentScreen != null; } });
    }

    /** Waits up to 15 seconds for the check, and fails when it never holds. */
    static void waitUntil(Check check) throws InterruptedException {
        for (int i = 0; i < 600 && !check.ok(); i++) {
            Thread.sleep(25);
        }
        assertTrue(check.ok());
    }

    /** Waits until the game state is the one given. */
    static void waitForState(final int state) throws InterruptedException {
        waitUntil(new Check() { public boolean ok() { return GameState.state == state; } });
    }

    /** Types a text field's content, into the open text box too when the field has it. */
    static void type(int window, int field, String text) {
        Screen screen = MenuBuilder.findScreen(window);
        screen.setText(field + 22, text);
        if (screen.selected == field && TextInputBox.isActive()) {
            MenuBuilder.console.setText(text);
        }
    }

    /** Logs in with the account and waits for the character window. */
    static void login(String account) throws InterruptedException {
        type(GameState.LOGIN_WINDOW, GameState.LOGIN_ACCOUNT, account);
        MenuBuilder.processCommand(GameState.COMMAND_LOGIN);
        waitForState(6);
    }

    /** Logs in, creates a character of that name and picks it, and waits for the map. */
    static void enterGame(String account, String name) throws InterruptedException {
        login(account);
        type(GameState.CHARACTER_WINDOW, GameState.CHARACTER_NAME, name);
        MenuBuilder.processCommand(GameState.COMMAND_CREATE_CHARACTER);
        waitUntil(new Check() { public boolean ok() { return GameState.characters.length == 1; } });
        MenuBuilder.processCommand(GameState.COMMAND_PICK_CHARACTER);
        waitForState(8);
    }
}
