import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** The party, with other players as raw connections to the stand-in. */
public class PartyTest {

    /** A player on the map of a raw connection speaking the frame format. */
    static final class Raw {
        final DataOutputStream out;
        final DataInputStream in;
        final long id;

        Raw(String name) throws Exception {
            Socket socket = new Socket("127.0.0.1", GameHarness.server.getPort());
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());
            id = GameHarness.enterRaw(out, in, name, name);
            GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return unit() != null; } });
        }

        GameUnit unit() {
            return GameUnit.findBySerial(id, 32);
        }

        /** Answers the invitation of the client's player (805) once it came (268). */
        void accept() throws Exception {
            GameHarness.readFrame(in, 268);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            new DataOutputStream(body).writeLong(GameState.player.serial);
            body.write(1);
            GameHarness.sendFrame(out, 805, body);
        }
    }

    @BeforeClass
    public static void enterTheMap() throws Exception {
        GameHarness.start();
        GameHarness.enterGame("lead", "Lead");
    }

    /** Invites from the party window the player of the name typed. */
    static void invite(String name) {
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PARTY_OPEN);
        MenuBuilder.showWindowById(MenuBuilder.PARTY);
        GameHarness.type(MenuBuilder.PARTY, MenuBuilder.PARTY_NAME, name);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PARTY_INVITE);
    }

    static void waitForMembers(final int n) throws InterruptedException {
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.partyMembers.size() == n; } });
    }

    @Test
    public void anInvitedPlayerJoinsFollowsTheLeaderAndIsKicked() throws Exception {
        final Raw mate = new Raw("Mate");
        invite("Mate");
        mate.accept();
        waitForMembers(2);
        assertTrue(Player.inParty() && Player.isLeader());
        // The member walks behind the leader.
        assertSame(GameState.player, mate.unit().leader);
        final int x = GameState.player.x;
        GameMIDlet.gameScreen.pointerPressed(200, 200);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.player.x != x && mate.unit().x != x; } });

        // The leader kicks the member from its row: a party of one ends.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PARTY_OPEN);
        MenuBuilder.showWindowById(MenuBuilder.PARTY);
        GameHarness.tapEntry(MenuBuilder.PARTY_ROWS + 32);
        GameHarness.readFrame(mate.in, 266);
        waitForMembers(0);
        assertFalse(Player.inParty());
        assertEquals(null, mate.unit().leader);
    }

    @Test
    public void aFullPartyTakesNoSixthAndAMemberCannotAcceptAnInvitationAndTheLeaderLeaves() throws Exception {
        // An invitation comes before the party is made; it stays unanswered.
        Raw other = new Raw("Other");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new DataOutputStream(body).writeLong(GameState.player.serial);
        GameHarness.sendFrame(other.out, 803, body);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.invitationCount() == 1; } });
        MenuBuilder.hide();

        Raw[] members = new Raw[4];
        for (int i = 0; i < members.length; i++) {
            members[i] = new Raw("M" + i);
            invite("M" + i);
            members[i].accept();
            waitForMembers(i + 2);
        }
        final Raw sixth = new Raw("Sixth");
        MenuBuilder.hide();
        invite("Sixth");
        assertTrue(MenuBuilder.hasScreen(MenuBuilder.ALERT_WINDOW));
        assertEquals(5, Player.partyMembers.size());

        // Accepting the old invitation while in a party is refused by the client (805 not sent).
        MenuBuilder.hide();
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PARTY_OPEN + 1);
        assertTrue(MenuBuilder.hasScreen(MenuBuilder.ALERT_WINDOW));
        assertEquals(5, Player.partyMembers.size());

        // The lead goes to the first member: the party bears its name. The player then leaves:
        // the party is gone for it, and its name with it.
        GameHarness.type(MenuBuilder.PARTY, MenuBuilder.PARTY_NAME, "M0");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PARTY_LEAD);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return "M0".equals(ResourceStore.texts[955]); } });
        byte[] leader = GameHarness.readFrame(members[1].in, 267);
        assertEquals(members[0].id, GameUtils.readLong(leader, 16));
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PARTY_LEAVE);
        waitForMembers(0);
        assertFalse(Player.inParty());
        assertEquals("", ResourceStore.texts[955]);

        // The old invitation, taken now: the player goes to its inviter far away, and the view
        // with it; it follows the inviter, and the view with it.
        GameHarness.moveRaw(other.out, other.id, 400, 80);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return other.unit().x == 400; } });
        MenuBuilder.hide();
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PARTY_OPEN + 1);
        waitForMembers(2);
        assertSame(other.unit(), GameState.player.leader);
        assertEquals("the view at the map's right edge", 240, GameState.cameraX);
        GameHarness.moveRaw(other.out, other.id, 120, 200);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return GameState.player.x < 200 && GameState.cameraX < 100; } });
    }
}
