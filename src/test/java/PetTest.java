import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pets window, a pet summoned that follows its owner as it walks, its skill and
 * level, withdrawn, another summoned; a second player's pet seen and its page from the player's
 * actions. Then the rule of a pet taken off the map and of a new pet in the old one's place. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetTest {
    private static ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private static DataOutputStream body = new DataOutputStream(bytes);

    @BeforeClass
    public static void enterGame() throws Exception {
        GameHarness.start();
        GameHarness.enterGame("keeper", "Keeper");
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.petCount() == 2; } });
    }

    @Test
    public void a_aPetFollowsItsOwnerAndIsWithdrawnAndAnotherSummoned() throws Exception {
        final Player player = GameState.player;
        final long pupId = 1000000L + player.serial * 10;
        final Record pup = Player.findPet(pupId);
        final Record kit = Player.findPet(pupId + 1);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PETS);
        MenuBuilder.showWindowById(MenuBuilder.PETS_WINDOW);
        assertSame(pup, MenuBuilder.getSelectedPet());
        // Its page: the name, the level and the skills.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PET_PAGE);
        assertEquals("Pup", ResourceStore.texts[854]);
        assertEquals(2, pup.getSkills().length);

        // Summoned, it appears by its owner and follows as the owner walks.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PET_ACTIVE);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return Player.selectedEntry == pup && GameUnit.findBySerial(pupId, 64) != null; } });
        final GameUnit pet = GameUnit.findBySerial(pupId, 64);
        assertSame(player, pet.leader);
        MenuBuilder.hide();
        final int x = pet.x;
        GameMIDlet.gameScreen.keyPressed(GameMIDlet.gameScreen.getKeyCode(Canvas.RIGHT));
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return pet.x >= x + 16; } });
        GameMIDlet.gameScreen.keyReleased(GameMIDlet.gameScreen.getKeyCode(Canvas.RIGHT));

        // Two skill uses make a level.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PET_SKILL);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PET_SKILL);
        // The reply is read in full (the pet still the one out) before the next command.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return pup.getTableEntry(0) == 2 && Player.selectedEntry == pup; } });
        assertEquals(2, pup.findSkill(1).getSkillLevel());
        // The unit chosen on the map (the NPC marked as the units came) is its target, by owner id.
        java.lang.reflect.Field shown = MenuBuilder.class.getDeclaredField("messageText");
        shown.setAccessible(true);
        assertTrue(String.valueOf(shown.get(null)).endsWith(" at " + GameState.selectedUnit.ownerId));

        // Withdrawn, it leaves the map; the other pet is summoned.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PET_ACTIVE);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return GameUnit.findBySerial(pupId, 64) == null && !player.hasBits(256); } });
        assertNull(Player.selectedEntry);
        MenuBuilder.findScreen(MenuBuilder.PETS_WINDOW).setSelection(MenuBuilder.PETS_LIST, false, 1);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PET_ACTIVE);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return Player.selectedEntry == kit && GameUnit.findBySerial(pupId + 1, 64) != null; } });

        // A second player sees it come with its owner, and summons its own pet, whose page the
        // player's actions show.
        Socket socket = new Socket("127.0.0.1", GameHarness.server.getPort());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        long id = GameHarness.enterRaw(out, in, "walker", "Walker");
        GameHarness.readFrame(in, 236);
        final long otherPet = 1000000L + id * 10;
        body.writeLong(otherPet);
        body.writeByte(1);
        GameHarness.sendFrame(out, 1803, bytes);
        final long owner = id;
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            GameUnit shown = GameUnit.findBySerial(otherPet, 64);
            return shown != null && shown.leader == GameUnit.findBySerial(owner, 32); } });
        MenuBuilder.showPlayerActions(id, "Walker");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_PROFILE + 2);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return MenuBuilder.currentScreen == MenuBuilder.findScreen(MenuBuilder.PET_WINDOW); } });
        assertEquals("Pup", ResourceStore.texts[854]);
        socket.close();
    }

    @Test
    public void b_aPetTakenOffTheMapLeavesItsOwnerAndANewOneTakesItsPlace() {
        Player player = GameState.player;
        GameUnit.spawnPet("One", 501, 61120, 11, player.serial, 0);
        GameUnit.spawnPet("Two", 502, 61120, 12, player.serial, 0);
        assertNull("the new pet takes the old one's place", GameUnit.findBySerial(11, 64));
        assertEquals(12, player.parentSerial);
        assertSame(player, GameUnit.findBySerial(12, 64).leader);

        GameUnit.remove(502);
        assertNull(GameUnit.findByOwner(502, 0));
        assertFalse("the owner has no pet", player.hasBits(256));
    }
}
