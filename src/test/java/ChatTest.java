/*
 * Drives the chat flow end to end against the harness server: the game client enters as one player
 * while a raw socket enters a second, and the first test pushes keys through GameState.nextAction,
 * types into the chat field, and checks both the frames the socket reads and the screens the
 * client shows. The socket, its streams and the second player's id are static, set up once before
 * both tests and closed after them. The markup test needs no network; it compiles a line and walks
 * the compiled bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Chat lines sent, relayed by the stand-in and shown; a tapped name; the markup rules. */
public class ChatTest {
    private static Socket socket;
    private static DataOutputStream out;
    private static DataInputStream in;
    private static long otherId;

    @BeforeClass
    public static void enterTheMapWithASecondPlayer() throws Exception {
        GameHarness.start();
        GameHarness.enterGame("chatter", "Chatter");
        socket = new Socket("127.0.0.1", GameHarness.server.getPort());
        // The 15 second read timeout makes readChat throw rather than block forever when no
        // matching frame arrives.
        socket.setSoTimeout(15000);
        out = new DataOutputStream(socket.getOutputStream());
        in = new DataInputStream(socket.getInputStream());
        // The id returned here is later expected as the whisper target and used as the sender of
        // the relayed whisper.
        otherId = GameHarness.enterRaw(out, in, "other", "Other");
    }

    @AfterClass
    public static void stop() throws Exception {
        socket.close();
        GameHarness.server.stop();
    }

    /**
     * Sets the mask and polls up to 100 times at 10 ms for the game loop to clear it, then waits
     * 200 ms for the frame to act; it never fails if the key is left untaken.
     */
    private static void key(int mask) throws InterruptedException {
        GameState.nextAction = mask;
        for (int i = 0; i < 100 && GameState.nextAction != 0; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
    }

    /** Presses the key until the check holds (a frame whose map drawing fails drops its keys). */
    private static void press(final int mask, final GameHarness.Check until) throws InterruptedException {
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            // The mask is set again only once the last press was consumed, so a pending press is
            // not overwritten.
            if (!until.ok() && GameState.nextAction == 0) {
                GameState.nextAction = mask;
            }
            return until.ok();
        } });
        Thread.sleep(200);
    }

    @Test
    public void aLineGoesToTheOthersAWhisperComesBackAndANameOpensAWhisper() throws Exception {
        MenuBuilder.processCommand(MenuBuilder.COMMAND_CHAT);
        Screen chat = MenuBuilder.findScreen(MenuBuilder.CHAT_WINDOW);
        assertSame(chat, MenuBuilder.currentScreen);
        key(GameState.KEY_DOWN);
        GameHarness.type(MenuBuilder.CHAT_WINDOW, MenuBuilder.CHAT_FIELD, "hello :) {hi}");
        key(GameState.KEY_FIRE);
        // The second player gets the line as the client compiled it: the name links to its id.
        ScrollPanel line = new ScrollPanel((short) 0, (short) 0, (short) 200, (short) 100);
        // Kind 0 means the pushed line is compiled markup, so it loads straight into a panel.
        line.load(readChat(GameState.player.serial, 0));
        line.setCursor(line.nextVisibleItem(), 1);
        // The first visible item is the sender's name, and its cursor string is the link data: the
        // sender's serial as text.
        assertEquals("" + GameState.player.serial, line.getCursorStrings()[0]);
        // Sending empties the chat field's text slot, the short at field offset 22.
        assertEquals("", ResourceStore.texts[chat.getShort(MenuBuilder.CHAT_FIELD + 22)]);

        // A plain line whispered back shows in the panel, its sender's name a link.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        // The frame 1001 body is a byte 2, the target's serial, then the UTF text.
        b.writeByte(2);
        b.writeLong(GameState.player.serial);
        b.writeUTF("/wave");
        GameHarness.sendFrame(out, 1001, body);
        // The relayed copy comes back with kind 1, not compiled markup.
        readChat(otherId, 1);
        final Screen window = chat;
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            // Two children: the line sent earlier and the whisper just received.
            return window.getItem(MenuBuilder.CHAT_PANEL).children.size() == 2; } });

        // Fire on the panel's last line with its name under the cursor opens the player's actions;
        // whispering opens the chat on mode 2 with the name as its channel.
        press(GameState.KEY_DOWN, new GameHarness.Check() { public boolean ok() { return window.selected == MenuBuilder.CHAT_PANEL; } });
        ScrollPanel panel = chat.getItem(MenuBuilder.CHAT_PANEL);
        ScrollPanel last = (ScrollPanel) panel.children.lastElement();
        panel.setCursor(3, 1);
        // Puts the cursor on the last line's first visible item, its sender's name, so fire acts
        // on that link.
        last.setCursor(last.nextVisibleItem(), 1);
        press(GameState.KEY_FIRE, new GameHarness.Check() { public boolean ok() {
            return MenuBuilder.currentScreen == MenuBuilder.findScreen(MenuBuilder.PLAYER_ACTIONS); } });
        MenuBuilder.processCommand(MenuBuilder.COMMAND_WHISPER);
        assertSame(chat, MenuBuilder.currentScreen);
        assertEquals(2, MenuBuilder.mode);
        assertEquals(otherId, MenuBuilder.whisperId);
        assertEquals("Other", ResourceStore.texts[MenuBuilder.CHAT_LABELS + 2]);
        GameHarness.type(MenuBuilder.CHAT_WINDOW, MenuBuilder.CHAT_FIELD, "psst");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_SEND);
        readChat(GameState.player.serial, 0);
    }

    @Test
    public void colourEmoticonAndLinkTagsCompileAndAnUnknownTagStaysText() throws Exception {
        String key = ScrollPanel.registerKey("Bob", "1:0", 1);
        // Registering the same name, data and number twice yields the same key.
        assertEquals("a key registered again is the same key", key, ScrollPanel.registerKey("Bob", "1:0", 1));
        ScrollPanel.internLong(77L);
        byte[] data = new ScrollPanel().compileMarkup("{05}" + key + "{02}[07][zz]{zz}", true, true, 0xFFFFFE);
        // Clears the registered keys so they do not leak into other tests.
        ScrollPanel.resetLinkKeys();
        DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(data));
        // Compiled data opens with a string table, a short count then UTF strings; later shorts in
        // the stream index into it.
        String[] strings = new String[d.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = d.readUTF();
        }
        d.skipBytes(10);
        assertEquals(124, d.readByte());
        d.skipBytes(1 + 8);
        // The rest follows the markup in order: colour {05}, the link with data "1:0" and text
        // "Bob", colour {02}, emoticon 7, then the unknown tags kept as one string.
        assertEquals(67, d.readByte());
        assertEquals("{05} is cyan", 0x00FFFF, ScrollPanel.rgb565ToRgb(d.readShort()));
        assertEquals(67, d.readByte());
        d.readShort();
        assertEquals(76, d.readByte());
        assertEquals("1:0", strings[d.readShort()]);
        assertEquals(84, d.readByte());
        assertEquals("Bob", strings[d.readShort()]);
        assertEquals(69, d.readByte());
        assertEquals(67, d.readByte());
        d.readShort();
        assertEquals(67, d.readByte());
        // The mask keeps only the bits RGB565 can hold (5, 6, 5 per channel); 0xE0E0E0 & 0xF8FCF8
        // stays 0xE0E0E0, so rounding in the low bits does not fail the check.
        assertEquals("{02} is light grey", 0xE0E0E0 & 0xF8FCF8, ScrollPanel.rgb565ToRgb(d.readShort()) & 0xF8FCF8);
        assertEquals("emoticon 7", 42, d.readByte());
        d.skipBytes(5);
        assertEquals(7, d.readByte());
        assertEquals(84, d.readByte());
        assertEquals("[zz]{zz}", strings[d.readShort()]);
    }

    /** Reads frames until a chat push from the sender, of the kind given; its line. */
    private static byte[] readChat(long sender, int plain) throws Exception {
        // Frames of other types or senders are skipped; the loop ends only by returning or by the
        // read timeout throwing.
        for (byte[] frame = GameHarness.readFrame(in); ; frame = GameHarness.readFrame(in)) {
            if (GameHarness.frameType(frame) == 240 && GameUtils.readLong(frame, 16) == sender) {
                // Skips the sender and a length-prefixed block: if the short at 24 is 5, the kind
                // byte sits at 31, the line length at 32 and the line from 34.
                int at = 16 + 8 + 2 + GameUtils.readShort(frame, 24);
                assertEquals(plain, frame[at]);
                byte[] line = new byte[GameUtils.readShort(frame, at + 1)];
                System.arraycopy(frame, at + 3, line, 0, line.length);
                return line;
            }
        }
    }
}
