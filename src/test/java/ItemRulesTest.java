/*
 * Tests item rules without the emulator: item bytes are built in the layout of a 600 body and
 * passed to Player.readSlots or Record.readItemFields. One test checks level requirements, another
 * checks the category lists and the worn-equipment flag, and a third uses a loopback socket to
 * show that a repeated 601 request is answered from the queue until the tables change. Each test
 * sets the static game state it needs, such as texts, statValues and slotTables, before using it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The rules the bag rests on: requirement checks, the category filters, the 601 reply cache. */
public class ItemRulesTest {

    private static Packet packet(byte[] body) {
        // Readers here look only at the body, so a zeroed 16-byte header is enough.
        return new Packet(new byte[16], body);
    }

    /** An item read as the 600 body carries it: fields level (bit 6), tradable (10), durability
     * and its maximum (21, 22). */
    private static byte[] item(int place, int level, int tradable, int durability, int maximum) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The field mask comes first, then the place and a constant byte 1, then the fields in the
        // order of their bits.
        out.writeInt(1 << 6 | 1 << 10 | 1 << 21 | 1 << 22);
        out.writeByte(place);
        out.writeByte(1);
        out.writeByte(level);
        out.writeByte(tradable);
        out.writeInt(durability);
        out.writeInt(maximum);
        return bytes.toByteArray();
    }

    private static void readTables(byte[][] bag, byte[][] worn) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each table has a short header followed by a single-byte item count: the bag uses 2, 1, 4
        // and the worn table uses 2, 16.
        bytes.write(new byte[] {2, 1, 4, (byte) bag.length});
        for (byte[] b : bag) {
            bytes.write(b);
        }
        bytes.write(new byte[] {2, 16, (byte) worn.length});
        for (byte[] b : worn) {
            bytes.write(b);
        }
        Player.readSlots(packet(bytes.toByteArray()));
    }

    @Test
    public void aLevelAboveThePlayersMarksTheItemAndNamesTheRequirement() throws Exception {
        ResourceStore.texts = new String[1000];
        ResourceStore.texts[136] = "level";
        Player.statValues = new int[43];
        Player.statValues[0] = 4;
        Record item = Record.createItem();
        // With only bit 6 in the mask, just the level byte, 5, is read.
        Record.readItemFields(packet(new byte[] {5}), item, 1 << 6);
        // The null slot shows that updateAvailability tolerates empty places.
        Record.updateAvailability(new Record[] {item, null});
        // Level 5 above the player's 4 marks bit 1 and names the requirement with text 136; at
        // level 5 both clear.
        assertEquals("level", Record.getRequirementError(item));
        assertTrue(item.hasBits(1));
        Player.statValues[0] = 5;
        Record.updateAvailability(new Record[] {item});
        assertNull(Record.getRequirementError(item));
        assertFalse(item.hasBits(1));
    }

    @Test
    public void categoriesFilterTheTablesAndWornEquipmentWarns() throws Exception {
        Player.statValues = new int[43];
        Player.slotTables = new Record[3][];
        readTables(new byte[][] {item(0, 0, 1, 0, 0), item(1, 0, 0, 0, 0)},
                new byte[][] {item(0, 0, 0, 40, 40), item(1, 0, 0, 9, 40)});
        assertFalse("9 of 40 is above a fifth", Player.hasWornItem);

        // Category 6 keeps only the tradable bag item, the one at place 0, and returns a copy of
        // it.
        Record[] tradable = Player.itemsByCategory(6, false);
        assertEquals(1, tradable.length);
        assertNotSame("a sale lists copies", Player.slotTables[0][0], tradable[0]);
        assertEquals(0, tradable[0].getId());
        // With the flag true, the repair list keeps the items' positions, so the full item leaves
        // null at index 0 and the worn one sits at index 1.
        Record[] repairs = Player.itemsByCategory(10, true);
        assertNull("a full item is left out", repairs[0]);
        assertEquals(1, repairs[1].getId());

        // An empty bag table and a new worn table replace the earlier ones.
        readTables(new byte[0][], new byte[][] {item(1, 0, 0, 8, 40)});
        assertTrue("8 of 40 is a fifth", Player.hasWornItem);
    }

    @Test
    public void theSame601IsAnsweredFromTheCacheUntilTheTablesChange() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket peer = GameHarness.connectClient(server);
        try {
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // The request is a 16-byte header and a 2-byte body, read exactly so the socket holds
            // nothing more.
            NetworkClient.sendItemPageRequest(1, 3, 0);
            byte[] frame = new byte[16 + 2];
            in.readFully(frame);
            // The reply: rc 0, kind 1, place 3, an empty page.
            byte[] reply = new byte[16 + 5];
            GameUtils.writeInt(reply, 0, reply.length);
            // Copies the request's header bytes 8 to 11, type included, so matchResponse can pair
            // the reply with the pending request.
            System.arraycopy(frame, 8, reply, 8, 4);
            reply[17] = 1;
            reply[18] = 3;
            peer.getOutputStream().write(reply);
            Packet answer = null;
            // Polls for up to 2 seconds for the client thread to queue the reply.
            for (int i = 0; i < 100 && answer == null; i++) {
                answer = NetworkClient.findReceived(601);
                Thread.sleep(20);
            }
            assertNotNull(answer);
            // The reply is taken off the queue first, so the next check can only see a 601 put
            // there by the cache.
            NetworkClient.receivedQueue.removeElement(answer);
            assertTrue(NetworkClient.matchResponse(answer));

            NetworkClient.sendItemPageRequest(1, 3, 0);
            assertNotNull("answered at once from the cache", NetworkClient.findReceived(601));
            NetworkClient.receivedQueue.removeAllElements();

            Player.slotTables = new Record[3][];
            // Any read of the tables, even one with body 0, counts as a change and empties the
            // cache.
            Player.readSlots(packet(new byte[] {0}));
            NetworkClient.sendItemPageRequest(1, 3, 0);
            assertEquals("a table change empties the cache", 0, NetworkClient.receivedQueue.size());
            // The request now goes out on the socket; readFully blocks until all 18 bytes arrive.
            in.readFully(frame);
            assertEquals(601, GameUtils.readShort(frame, 8));
        } finally {
            // Stops the client loop and clears the queue so later tests in the same JVM start with
            // no leftovers.
            GameState.network.running = false;
            peer.close();
            server.close();
            NetworkClient.receivedQueue.removeAllElements();
        }
    }
}
