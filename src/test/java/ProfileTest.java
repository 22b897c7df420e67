import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** A second player's profile from the map (details, members, a member's picture), one
 * that does not exist, a level-up mark; then the view kinds of 309 as Record.readProfile reads
 * them. */
public class ProfileTest {
    private static ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private static DataOutputStream body = new DataOutputStream(bytes);

    @BeforeClass
    public static void enterGame() throws Exception {
        GameHarness.start();
        GameHarness.enterGame("viewer", "Viewer");
    }

    @Test
    public void aSecondPlayersProfileFromTheMap() throws Exception {
        // The second player: an account with two characters, the first picked.
        Socket socket = new Socket("127.0.0.1", GameHarness.server.getPort());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        GameHarness.loginRaw(out, "other");
        long id = 0;
        for (String name : new String[] {"Other", "Second"}) {
            body.writeUTF(name);
            body.writeByte(1);
            body.writeByte(1);
            GameHarness.sendFrame(out, 108, bytes);
            GameHarness.readFrame(in, 108);
        }
        GameHarness.sendFrame(out, 110, bytes);
        while (id == 0) {
            byte[] frame = GameHarness.readFrame(in);
            if (GameHarness.frameType(frame) == 110) {
                id = GameUtils.readLong(frame, 17);
            }
        }
        body.writeLong(id);
        body.writeByte(0);
        GameHarness.sendFrame(out, 109, bytes);
        final int owner = (int) id;
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameUnit.findByOwner(owner, 0) != null; } });
        final GameUnit other = GameUnit.findByOwner(owner, 0);
        // Its looks have loaded (Record.readUnit draws a profile's looks with the same animation).
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return other.slotIds[6] != -1; } });

        // Reaching the player on the map opens its actions; the first shows its details.
        Player.handleNode(other, true);
        assertEquals(MenuBuilder.findScreen(MenuBuilder.PLAYER_ACTIONS), MenuBuilder.currentScreen);
        assertEquals("Other", ResourceStore.texts[855]);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PROFILE);
        final Screen profile = MenuBuilder.findScreen(MenuBuilder.PROFILE_WINDOW);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.currentScreen == profile; } });
        Record record = ((Record) profile.getScript()).getGroupExtra();
        assertEquals("Other", ResourceStore.texts[850]);
        assertEquals("other", record.getValue(2));
        assertEquals(100, record.getDetailsAmount());
        assertEquals("the level, from the looks", 1, ((int[]) record.getValue(7))[0]);

        // Its members (the account's characters) and, on the left soft key, a member's picture.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PROFILE + 1);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return ((Record) profile.getScript()).getGroupExtra().hasMembers(); } });
        final Record[] members = (Record[]) ((Record) profile.getScript()).getGroupExtra().getValue(9);
        assertEquals("Second", members[1].getName());
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PICTURE);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return members[0].getIconData() != null; } });
        assertEquals("Other", ResourceStore.texts[861]);

        // A player the server does not know: an alert.
        MenuBuilder.showPlayerActions(123456789L, "Nobody");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PROFILE);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.currentScreen == MenuBuilder.findScreen(MenuBuilder.ALERT_WINDOW); } });

        // The second player's level-up (307): the stand-in passes its level (1) on, and its level
        // in the party list here follows.
        final Record member = Record.createMember(id, "Other", 1, 0, 0, 0);
        Player.partyMembers.addElement(member);
        GameHarness.sendFrame(out, 307, bytes);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return member.getMemberStatus() == 1; } });
        Player.partyMembers.removeElement(member);
        socket.close();
    }

    /** Views 0 (details and a pet's stats, no looks), 1 (members by id, one out of range) and 2
     * (a pet's stats in the pet page). */
    @Test
    public void eachViewKind() throws Exception {
        MenuBuilder.showPlayerActions(5L, "Five");
        final Screen profile = MenuBuilder.findScreen(MenuBuilder.PROFILE_WINDOW);
        body.writeByte(0);
        body.writeByte(0);
        body.writeByte(1);
        body.writeInt(7);
        body.writeByte(1);
        for (int i = 0; i < 5; i++) {
            body.writeUTF("text" + i);
        }
        body.writeInt(42);
        body.writeByte(1);
        stats("Pet");
        receive(309);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.currentScreen == profile
            && ((Record) profile.getScript()).getGroupExtra().getDetailsAmount() == 42; } });
        Record record = ((Record) profile.getScript()).getGroupExtra();
        assertEquals("no looks: the name from the actions", "Five", ResourceStore.texts[850]);
        assertEquals("text4", record.getValue(6));
        assertEquals("Pet", ((Record) record.getValue(8)).getVersion());

        body.writeByte(1);
        body.writeByte(1);
        body.write(new byte[] {1, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 4, 1, 0, -1, -1});
        body.writeByte(3);
        member(2, "Two");
        member(20, "Twenty");
        member(0, "Zero");
        receive(309);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return ((Record) profile.getScript()).getGroupExtra().hasMembers(); } });
        Record[] members = (Record[]) ((Record) profile.getScript()).getGroupExtra().getValue(9);
        assertEquals("Zero", members[0].getName());
        assertNull(members[1]);
        assertEquals("Two", members[2].getName());
        assertEquals(2 * 3, members[2].getVolume());

        body.writeByte(2);
        body.writeByte(0);
        body.writeByte(0);
        body.writeByte(1);
        stats("Cat");
        receive(309);
        final Screen pet = MenuBuilder.findScreen(MenuBuilder.PET_WINDOW);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.currentScreen == pet; } });
        assertEquals("Cat", ResourceStore.texts[854]);
        assertEquals(3, ((Record) pet.getScript()).getTableEntry(0));
        assertTrue("its looks", ((Record) pet.getScript()).getValue(2) != null);
    }

    /** Stats as Record.readStats reads them: level 3, looks 61120/0, one skill, the name. */
    private static void stats(String name) throws Exception {
        body.writeByte(5);
        body.write(new byte[] {1, 0, 0, 0, 0x3C});
        body.writeInt(3);
        body.writeInt(61120);
        body.writeInt(0);
        body.writeByte(1);
        body.writeShort(1);
        body.write(new byte[] {0, 9, 0, 1, 0, 2, 1, 0});
        body.writeUTF("Bite");
        body.writeShort(0);
        body.writeUTF(name);
    }

    private static void member(int id, String name) throws Exception {
        body.writeByte(id);
        body.writeShort(id * 3);
        body.writeUTF(name);
    }

    /** Hands the body written so far to the receive queue as a push of this type. */
    private static void receive(int type) {
        byte[] header = new byte[16];
        GameUtils.writeInt(header, 0, 16 + bytes.size());
        GameUtils.writeShort(header, 8, type);
        NetworkClient.receivedQueue.addElement(new Packet(header, bytes.toByteArray()));
        bytes.reset();
    }
}
