import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rule the pets rest on: the pet that follows is the one whose stats are not resting, and
 * it is dropped when it comes back resting with no health. */
public class PetRulesTest {
    @Before
    public void noPets() {
        ResourceStore.texts = new String[1000];
        GameState.state = 8;
        GameState.player = new Player();
        GameState.player.serial = 7;
        Player.pets = new Vector();
        Player.selectedEntry = null;
        Player.petUnit = null;
    }

    /** A pet's stats (the stand-in writes them as Record.readStats reads them) as a 235 bit 29. */
    private static void stats(GameServerStub.Pet pet) {
        GameServerStub.Body body = new GameServerStub.Body();
        body.writeLong(pet.id);
        pet.writeStats(body);
        Player.readPetUpdate(new Packet(new byte[16], body.toByteArray()));
    }

    @Test
    public void theActivePetIsTheOneNotRestingUntilItFalls() {
        GameServerStub.Pet pup = new GameServerStub.Pet(11, "Pup", new Object[0][]);
        GameServerStub.Pet kit = new GameServerStub.Pet(12, "Kit", new Object[0][]);
        stats(pup);
        stats(kit);
        assertEquals(2, Player.petCount());
        assertNull("resting pets: none follows", Player.selectedEntry);

        kit.active = true;
        stats(kit);
        assertEquals("an update finds the pet by its id", 2, Player.petCount());
        Record following = Player.findPet(12);
        assertSame(following, Player.selectedEntry);
        stats(pup);
        assertSame("a resting pet's update leaves the one that follows", following, Player.selectedEntry);

        Player.petUnit = new GameUnit();
        kit.active = false;
        kit.health = 0;
        stats(kit);
        assertNull("a pet that falls no longer follows", Player.selectedEntry);
        assertNull(Player.petUnit);
    }
}
