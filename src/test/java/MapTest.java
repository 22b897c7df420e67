/*
 * Runs on the map after GameHarness.enterGame logs in and picks a character. The tests look up the
 * units the server placed by owner ids 1, 2 and 3, and enterTheMap waits until owner 2 exists. A
 * second player is simulated by a raw socket to the same server, which frames its own requests
 * through GameHarness helpers. All tests share one session and map. The second test closes its
 * socket and waits for its unit to go, leaving the map as it found it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The map after a pick, walking, a second player seen through the stand-in,
 * and talking to an NPC and challenging a monster. */
public class MapTest {

    @BeforeClass
    public static void enterTheMap() throws Exception {
        GameHarness.start();
        GameHarness.enterGame("walker", "Walker");
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameUnit.findByOwner(2, 0) != null; } });
    }

    @AfterClass
    public static void stopServer() {
        GameHarness.server.stop();
    }

    @Test
    public void enteringShowsTheMapAndTheKeysAndATapWalkThePlayer() throws Exception {
        // Width 480 px is 30 cells of 16 px, so the 2400-cell map has 80 rows.
        assertEquals(8, GameState.state);
        assertEquals(480, GameState.mapWidth);
        assertEquals(30 * 80, GameState.cellMap.length);
        assertEquals(1, GameUnit.findByOwner(1, 0).kind);
        assertEquals(4, GameUnit.findByOwner(2, 0).kind);
        // The placed object (kind bit 8) gets its shape's animation through the local -1008 op 18.
        final GameUnit crate = GameUnit.findByOwner(3, 0);
        assertEquals(256, crate.kind);
        // The animation arrives asynchronously, so the test polls for it.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return crate.sprite != null && crate.sprite.animId == 16144; } });
        // The view is centred by placing the camera 120 px left of the player.
        assertEquals("the view is centred on the player", GameState.player.x - 120, GameState.cameraX);

        final int x = GameState.player.x;
        // The key is held until the player has advanced a whole 16 px cell, then released.
        GameMIDlet.gameScreen.keyPressed(GameMIDlet.gameScreen.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.player.x >= x + 16; } });
        GameMIDlet.gameScreen.keyReleased(GameMIDlet.gameScreen.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        assertTrue("the view follows", GameState.cameraX > 0);

        // A tap walks to the place tapped, a corner of its 16x8 cell.
        GameMIDlet.gameScreen.pointerPressed(40, 200);
        // Masking with ~15 and ~7 rounds the tapped map point down to its cell corner; with
        // cameraX 16, 40 + 16 = 56 gives 48.
        final int targetX = (40 + GameState.cameraX) & ~15;
        final int targetY = (200 + GameState.cameraY) & ~7;
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.player.x == targetX && GameState.player.y == targetY; } });
    }

    @Test
    public void aSecondPlayerAppearsWalksAndHidesByTheSetting() throws Exception {
        Socket socket = new Socket("127.0.0.1", GameHarness.server.getPort());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // enterRaw returns the raw player's id; its low 32 bits are the owner id this client files
        // the unit under.
        long id = GameHarness.enterRaw(out, in, "other", "Other");
        final int owner = (int) id;
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameUnit.findByOwner(owner, 0) != null; } });
        final GameUnit other = GameUnit.findByOwner(owner, 0);
        assertEquals(32, other.kind);
        assertEquals(0, other.visibility);
        // Its looks (no morph): the outfit of the boots it wears, no hat, no mount.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return other.slotIds[6] != -1; } });
        assertEquals(-1, other.record[3]);
        assertEquals(-1, other.record[17]);
        // It takes the boots off (602) and the Keeper's horse (1808): its look here follows (235).
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.write(new byte[] {4, 2, 2});
        GameHarness.sendFrame(out, 602, body);
        b.writeLong(9);
        b.writeInt(22);
        GameHarness.sendFrame(out, 1808, body);
        // The body stream is shared by both frames; the wait ends when record entry 17 is 0x40 and
        // slot 18 holds an item.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return other.record[17] == 0x40 && other.slotIds[18] != -1; } });
        assertEquals(-1, other.record[1]);

        // It walks: a 208 of the second player reaches this client as 233.
        GameHarness.moveRaw(out, id, 240, 200);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return other.x == 240 && other.y == 200; } });

        // The setting that hides other players (flag bit 2) hides it.
        MenuBuilder.updateToggle(MenuBuilder.TOGGLE_FLAG, false, 2);
        // Turning off bit 2 of the flag sets the unit's visibility to 1; turning it back on
        // restores 0.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return other.visibility == 1; } });
        MenuBuilder.updateToggle(MenuBuilder.TOGGLE_FLAG, true, 2);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return other.visibility == 0; } });

        // This client's moves go out as 208 and reach the second player as 233.
        Player.sendPendingMove();
        // The empty loop only discards frames: it ends at a 233 whose first body int, at offset
        // 16, is this player's owner id, and has no other bound.
        for (byte[] frame = GameHarness.readFrame(in); GameHarness.frameType(frame) != 233 || GameUtils.readInt(frame, 16) != GameState.player.ownerId; frame = GameHarness.readFrame(in)) {
        }
        socket.close();
        // Closing the raw socket must remove its unit from this client's map.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameUnit.findByOwner(owner, 0) == null; } });
    }

    @Test
    public void selectingAnNpcWalksThereAndTalksAndAMonsterAsksForABattle() throws Exception {
        // Cleared first so that the wait sees the new dialog rather than an older one.
        GameState.dialogText = null;
        Player.onNodeClick(GameUnit.findByOwner(1, 0));
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.dialogText != null; } });
        assertEquals("Guide: Welcome.", GameState.dialogText);
        // The player must have walked within four cells (64 px) of the NPC.
        assertTrue(Math.abs(GameState.player.x - GameUnit.findByOwner(1, 0).x) <= 4 * 16);

        // A tap at (10, 10) dismisses the dialog, which the wait confirms before the monster is
        // picked.
        GameMIDlet.gameScreen.pointerPressed(10, 10);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.dialogText == null; } });
        Player.onNodeClick(GameUnit.findByOwner(2, 0));
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.dialogText != null; } });
        assertEquals("Slime!", GameState.dialogText);
    }
}
