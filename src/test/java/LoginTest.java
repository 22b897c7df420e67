/*
 * Drives the client against a GameServerStub that GameHarness starts once for the class. The first
 * test logs in, creates two characters, picks one, then stops the server and restarts it on the
 * same port. The second test injects a reply straight into NetworkClient's receive queue. Both
 * tests share the static client state in GameState, NetworkClient and Packet, and a single server.
 * The second test therefore logs in again only when state is 5, as the first leaves it after the
 * disconnect. Otherwise it reuses the open session.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The client logs in to the stand-in, lists, creates and picks a character. */
public class LoginTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        GameHarness.start();
    }

    @AfterClass
    public static void stopServer() {
        // The first test replaces GameHarness.server after stopping it, so this stops whichever
        // instance is current at the end.
        GameHarness.server.stop();
    }

    private static void waitFor(int state) throws InterruptedException {
        GameHarness.waitForState(state);
    }

    private static void type(int window, int field, String text) {
        GameHarness.type(window, field, text);
    }

    @Test
    public void logsInCreatesAndPicksACharacterThenLosesTheConnection() throws Exception {
        // An empty account must leave state at 5 with no request sent, so the assertion runs at
        // once without waiting.
        type(GameState.LOGIN_WINDOW, GameState.LOGIN_ACCOUNT, "");
        MenuBuilder.processCommand(GameState.COMMAND_LOGIN);
        assertEquals("an empty account sends nothing", 5, GameState.state);

        type(GameState.LOGIN_WINDOW, GameState.LOGIN_ACCOUNT, "tester");
        MenuBuilder.processCommand(GameState.COMMAND_LOGIN);
        // Waiting for state 6 covers the login round trip; the session id set from the reply must
        // then be positive.
        waitFor(6);
        assertTrue(Packet.sessionId > 0);
        assertEquals(0, GameState.characters.length);
        assertSame(MenuBuilder.findScreen(GameState.CHARACTER_WINDOW), MenuBuilder.currentScreen);

        type(GameState.CHARACTER_WINDOW, GameState.CHARACTER_NAME, "Hero");
        MenuBuilder.processCommand(GameState.COMMAND_CREATE_CHARACTER);
        // Creation is asynchronous, so the test polls until the list arrives rather than asserting
        // right away.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.characters.length > 0; } });
        assertEquals("Hero", GameState.characters[0].getPlayerName());
        Screen window = MenuBuilder.findScreen(GameState.CHARACTER_WINDOW);
        // The name shown in a slot is the text whose ResourceStore.texts index is the short at the
        // slot entry's offset + 22; the message line below is read the same way.
        assertEquals("Hero", ResourceStore.texts[window.getShort(GameState.CHARACTER_SLOTS[0] + 22)]);

        // The name field still holds "Hero", so this create repeats a taken name; no state change
        // marks the refusal, so a fixed 500 ms sleep lets it arrive.
        MenuBuilder.processCommand(GameState.COMMAND_CREATE_CHARACTER);
        Thread.sleep(500);
        assertEquals("a taken name is refused", 1, GameState.characters.length);
        assertEquals("name taken", ResourceStore.texts[window.getShort(GameState.CHARACTER_MESSAGE + 22)]);
        type(GameState.CHARACTER_WINDOW, GameState.CHARACTER_NAME, "Sage");
        MenuBuilder.processCommand(GameState.COMMAND_CREATE_CHARACTER);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.characters.length == 2; } });
        assertEquals("a list that arrives leaves no old message", "",
            ResourceStore.texts[window.getShort(GameState.CHARACTER_MESSAGE + 22)]);

        MenuBuilder.processCommand(GameState.COMMAND_PICK_CHARACTER);
        waitFor(8);
        assertEquals("Hero", GameState.player.name);
        assertEquals(160, GameState.player.x);

        // The port is kept so that a new stub can listen where the client expects it after the
        // connection is lost.
        int port = GameHarness.server.getPort();
        GameHarness.server.stop();
        waitFor(5);
        assertSame(MenuBuilder.findScreen(GameState.LOGIN_WINDOW), MenuBuilder.currentScreen);
        assertFalse(NetworkClient.connected);
        GameHarness.server = GameServerStub.start(port);
    }

    @Test
    public void aRequestWithoutReplyExpiresAndItsLateReplyIsDropped() throws Exception {
        if (GameState.state == 5) {
            type(GameState.LOGIN_WINDOW, GameState.LOGIN_ACCOUNT, "waiter");
            MenuBuilder.processCommand(GameState.COMMAND_LOGIN);
            waitFor(6);
        }
        int characters = GameState.characters.length;
        // The stand-in does not answer 1507; its slot is made older than 120 seconds.
        Packet.sendCommand1507();
        // Slots come in triples of longs: the first holds the command in its low 16 bits and the
        // sequence in bits 16-31. The loop scans 10 triples (i = 0, 3, ..., 27) and keeps the last
        // match.
        int slot = -1;
        for (int i = 0; i < 30; i += 3) {
            if ((NetworkClient.slots[i] & 65535L) == 1507) {
                slot = i;
            }
        }
        assertTrue(slot >= 0);
        short sequence = (short) (NetworkClient.slots[slot] >> 16);
        // 121000 ms is 120 s plus a one-second margin, taken off the triple's third long.
        NetworkClient.slots[slot + 2] -= 121000L;
        // Polls for at most 100 × 25 ms = 2.5 s for the client to zero the slot's first long.
        for (int i = 0; i < 100 && NetworkClient.slots[slot] != 0L; i++) {
            Thread.sleep(25);
        }
        assertEquals("the slot expired", 0L, NetworkClient.slots[slot]);

        byte[] header = new byte[16];
        byte[] body = {1, 0, 0, 0, 0, 0, 0, 0, 9, 1, 0, 0, 0, 1, 'x'};
        // The header's first int is the total length, 16 + 15 = 31; the short at 8 is the type and
        // the short at 10 carries the expired request's sequence.
        GameUtils.writeInt(header, 0, 16 + body.length);
        GameUtils.writeShort(header, 8, 110);
        GameUtils.writeShort(header, 10, sequence);
        NetworkClient.receivedQueue.addElement(new Packet(header, body));
        // Dropping the reply changes nothing visible, so a fixed sleep precedes the checks that
        // the character count and state 6 are unchanged.
        Thread.sleep(300);
        assertEquals("a reply no request waits for is not handled", characters, GameState.characters.length);
        assertEquals(6, GameState.state);
    }
}
