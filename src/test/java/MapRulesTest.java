/*
 * Runs without a server. Each test starts from the 20x20 cell map that emptyMap builds, writes
 * cells directly, and calls the movement, path, pool and layout code. A cell is 16 px wide and 8
 * px high, so cell (x, y) sits at pixel (x << 4, y << 3). cellMap is row-major with stride 20.
 * These tests treat cells holding 16 as walls and 3 as a slope.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the map rests on: walls and slopes for the keys, path steps around a wall, the unit
 * pool growing past its first 61 units; the windows the code reads by id (23, 29, 61, 70). */
public class MapRulesTest {
    /**
     * Resets every static the tests touch, so each test begins on an empty 320 x 160 px map with
     * the camera at 0 and no keys held.
     */
    @Before
    public void emptyMap() {
        GameState.mapWidth = 20 << 4;
        GameState.mapHeight = 20 << 3;
        GameState.mapStride = 20;
        GameState.cellMap = new short[400];
        GameState.cameraX = 0;
        GameState.cameraY = 0;
        GameState.player = new Player();
        GameState.keyFlags = 0;
        GameUnit.pathBuffer = new byte[2];
    }

    private static void cell(int x, int y, int value) {
        // Row-major index matching mapStride 20: cell (6, 5) is entry 106.
        GameState.cellMap[y * 20 + x] = (short) value;
    }

    @Test
    public void aKeyStopsAtAWallAndSlidesAlongASlope() {
        Player player = GameState.player;
        // Player at cell (5, 5), pixel (80, 40), with the wall one cell to its right; the step
        // ends at y 38, two pixels up, instead of stopping.
        cell(6, 5, 16);
        player.setPosition(5 << 4, 5 << 3);
        GameState.keyFlags = GameState.KEY_RIGHT;
        player.walkByKeys();
        assertEquals("the step slides past a wall's corner", 38, player.y);

        // Walls above and below as well leave no corner to slide past, so x stays at 80.
        cell(6, 4, 16);
        cell(6, 6, 16);
        player.setPosition(5 << 4, 5 << 3);
        player.walkByKeys();
        assertEquals("a wall across the way stops the step", 5 << 4, player.x);

        // Swapping the middle wall for value 3 lets the step go on: x moves from 80 to 84 and y
        // grows.
        cell(6, 5, 3);
        player.walkByKeys();
        assertEquals(84, player.x);
        assertTrue("a slope open to the bottom turns a step right into a step down-right", player.y > 5 << 3);
    }

    @Test
    public void aPathStepsAroundAWallToItsTarget() {
        Player player = GameState.player;
        // A wall column at cell x 8 spans rows 2 to 8 and cuts the straight line from cell (4, 5)
        // to cell (12, 5), so the path must go round its end.
        for (int y = 2; y <= 8; y++) {
            cell(8, y, 16);
        }
        player.setPosition(4 << 4, 5 << 3);
        player.moveToCell(12 << 4, 5 << 3);
        int steps = 0;
        // The 400-step cap ends the loop if the path never finishes. readMap takes cell
        // coordinates, hence >> 4 and >> 3 on the pixel position.
        while (player.moving && steps < 400) {
            player.stepPath();
            assertEquals("never on the wall", 0, GameUnit.readMap(player.x >> 4, player.y >> 3) & 16);
            steps++;
        }
        assertEquals(12 << 4, player.x);
        assertEquals(5 << 3, player.y);
    }

    @Test
    public void thePoolGrowsPastItsFirstUnits() {
        // The pool is cleared and set up before any spawn. The 80 units get owner ids 100 to 179,
        // at x = i * 16 and y 40.
        GameUnit.clearAll();
        GameUnit.visibleSpans = new short[1];
        GameUnit.initCellOwners();
        GameUnit.initPool(new byte[] {0, 0, 0, 0});
        GameUnit.buildSpans(new byte[0]);
        for (int i = 0; i < 80; i++) {
            GameUnit.spawn(i << 4, 40, 100 + i, -2, 0, 4, 4, "", "", 0);
        }
        assertTrue(GameUnit.objects.length > 80);
        // Every owner id must still be found once the pool has grown, so units placed before the
        // growth are kept.
        for (int i = 0; i < 80; i++) {
            assertNotNull(GameUnit.findByOwner(100 + i, 0));
        }
    }

    @Test
    public void theWindowsTheCodeReadsByIdHoldTheEntriesItReads() {
        // Texts are sized before loadLayouts, which fills them.
        ResourceStore.texts = new String[1000];
        MenuBuilder.loadLayouts();
        // Window 29 (nothing opens it; as if open): a 235 stats body for the player, bit 33.
        Screen label = MenuBuilder.findScreen(29);
        label.active = true;
        GameUnit.applyStats(GameState.player.ownerId, null,
                new Packet(new byte[16], new byte[] {5, 0, 0, 0, 0, 2, 0, 48, 0, 3, 'F', 'o', 'x'}));
        // The name from the body lands in the text indexed by the short at 193, and the byte at
        // 195 takes 48.
        assertEquals("Fox", ResourceStore.texts[label.getShort(193)]);
        assertEquals(48, label.getByte(195));

        // Window 23 shows the chosen item's data; window 61 closes when an item leaves.
        Screen items = MenuBuilder.findScreen(23);
        items.active = true;
        items.setShort(155 + 28, 1);
        Player.addItem(5, "Map");
        Player.updateItemData(5, new byte[0]);
        assertEquals(0, items.getValueIndex(155, true));
        assertNotNull(items.getItem(187));
        // Removing the only item clears Player.dataItems and closes window 61.
        Player.removeItem(5);
        assertEquals(null, Player.dataItems);
        assertTrue(!MenuBuilder.hasScreen(61));

        // Window 70 is a tab window: on its first tab a change of stat 42 hides it.
        assertEquals(0, MenuBuilder.findScreen(70).getSelectedOption());
        // Clearing the flag clears bit 0 of the window's short at 4.
        MenuBuilder.setScreenFlag(70, 0, false);
        assertEquals(0, MenuBuilder.findScreen(70).getShort(4) & 1);
    }
}
