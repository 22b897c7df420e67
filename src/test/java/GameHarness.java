import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the server stand-in and the MIDlet in MicroEmulator without a window on a 240x320
 * device, pointed at the stand-in, and drives the first screens as a player would. Each test
 * class runs in a JVM of its own (surefire reuseForks false), so each starts the MIDlet once.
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
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "320", "GameMIDlet", "--propertiesjad", jad.getPath()});
        waitUntil(new Check() { public boolean ok() { return MenuBuilder.currentScreen != null; } });
    }

    /** Waits up to 15 seconds for the check, and fails when it never holds. */
    static void waitUntil(Check check) throws InterruptedException {
        for (int i = 0; i < 600 && !check.ok(); i++) {
            Thread.sleep(25);
        }
        assertTrue(check.ok());
    }

    /** A key pressed and released as the device gives it, and time for a frame to take it. */
    static void press(int keyCode) throws InterruptedException {
        GameMIDlet.gameScreen.keyPressed(keyCode);
        Thread.sleep(100);
        GameMIDlet.gameScreen.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** A tap as the pointer gives it, and time for a frame to take it. */
    static void tap(int x, int y) throws InterruptedException {
        GameMIDlet.gameScreen.pointerPressed(x, y);
        GameMIDlet.gameScreen.pointerReleased(x, y);
        Thread.sleep(250);
    }

    /** A tap on the middle of an entry (its layout offset) of the window on top. */
    static void tapEntry(int offset) throws InterruptedException {
        Screen screen = MenuBuilder.currentScreen;
        tap(screen.getAbsoluteX(offset) + screen.getWidth(offset) / 2, screen.getAbsoluteY(offset) + screen.getHeight(offset) / 2);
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

    /** Sends a frame: the 16-byte header (length, type) and the body written so far, which it empties. */
    static void sendFrame(DataOutputStream out, int type, ByteArrayOutputStream body) throws IOException {
        byte[] header = new byte[16];
        GameUtils.writeInt(header, 0, 16 + body.size());
        GameUtils.writeShort(header, 8, type);
        out.write(header);
        body.writeTo(out);
        out.flush();
        body.reset();
    }

    /** Reads one frame, header and body. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        byte[] frame = new byte[length];
        GameUtils.writeInt(frame, 0, length);
        in.readFully(frame, 4, length - 4);
        return frame;
    }

    /** Reads frames up to the first of this type. */
    static byte[] readFrame(DataInputStream in, int type) throws IOException {
        byte[] frame = readFrame(in);
        while (frameType(frame) != type) {
            frame = readFrame(in);
        }
        return frame;
    }

    static int frameType(byte[] frame) {
        return GameUtils.readShort(frame, 8);
    }

    /** Logs a second player in on a raw connection to the stand-in (type 2). */
    static void loginRaw(DataOutputStream out, String account) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeUTF("t");
        b.writeUTF("1");
        b.writeUTF("p");
        b.writeShort(10);
        b.writeShort(32767);
        b.writeByte(account.length());
        b.write(account.getBytes());
        sendFrame(out, 2, body);
    }

    /** Logs a second player in on a raw connection, creates a character of the name (108) and
     * picks it (109); its id. */
    static long enterRaw(DataOutputStream out, DataInputStream in, String account, String name) throws IOException {
        loginRaw(out, account);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeUTF(name);
        b.writeByte(1);
        b.writeByte(1);
        sendFrame(out, 108, body);
        long id = GameUtils.readLong(readFrame(in, 108), 18);
        b.writeLong(id);
        b.writeByte(0);
        sendFrame(out, 109, body);
        return id;
    }

    /** Walks the player of a raw connection to a place (208: int owner id, short x, short y,
     * byte direction, short 0). */
    static void moveRaw(DataOutputStream out, long id, int x, int y) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeInt((int) id);
        b.writeShort(x);
        b.writeShort(y);
        b.writeByte(4);
        b.writeShort(0);
        sendFrame(out, 208, body);
    }

    /** Hands the body written so far to the receive dispatch as a packet of this type. */
    static void dispatch(int type, ByteArrayOutputStream body) {
        byte[] header = new byte[16];
        header[8] = (byte) (type >> 8);
        header[9] = (byte) type;
        GameState.dispatch(new Packet(header, body.toByteArray()));
        body.reset();
    }

    /** Starts a NetworkClient (GameState.network, empty request slots) on the socket given; the peer's end. */
    static Socket connectClient(ServerSocket server) throws IOException {
        NetworkClient client = new NetworkClient("socket://127.0.0.1:" + server.getLocalPort());
        Socket peer = server.accept();
        GameState.network = client;
        NetworkClient.slots = new long[90];
        client.start();
        return peer;
    }
}
