import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the map rests on: walls and slopes for the keys, path steps around a wall, the unit
 * pool growing past its first 61 units. */
public class MapRulesTest {
    @Before
    public void emptyMap() {
        GameState.mapWidth = 20 << 4;
        GameState.mapHeight = 20 << 3;
        GameState.mapStride = 20;
        GameState.cellMap = new short[400];
        GameState.cameraX = 0;
        GameState.cameraY = 0;
        GameState.player = new GameState2();
        GameState.keyFlags = 0;
        GameUnit.pathBuffer = new byte[2];
    }

    private static void cell(int x, int y, int value) {
        GameState.cellMap[y * 20 + x] = (short) value;
    }

    @Test
    public void aKeyStopsAtAWallAndSlidesAlongASlope() {
        GameState2 player = GameState.player;
        cell(6, 5, 16);
        player.setPosition(5 << 4, 5 << 3);
        GameState.keyFlags = GameState.KEY_RIGHT;
        player.releaseSprite();
        assertEquals("the step slides past a wall's corner", 38, player.y);

        cell(6, 4, 16);
        cell(6, 6, 16);
        player.setPosition(5 << 4, 5 << 3);
        player.releaseSprite();
        assertEquals("a wall across the way stops the step", 5 << 4, player.x);

        cell(6, 5, 3);
        player.releaseSprite();
        assertEquals(84, player.x);
        assertTrue("a slope open to the bottom turns a step right into a step down-right", player.y > 5 << 3);
    }

    @Test
    public void aPathStepsAroundAWallToItsTarget() {
        GameState2 player = GameState.player;
        for (int y = 2; y <= 8; y++) {
            cell(8, y, 16);
        }
        player.setPosition(4 << 4, 5 << 3);
        player.moveToCell(12 << 4, 5 << 3);
        int steps = 0;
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
        GameUnit.clearAll();
        GameUnit.visibleSpans = new short[1];
        GameUnit.initCellOwners();
        GameUnit.initPool(new byte[] {0, 0, 0, 0});
        GameUnit.buildSpans(new byte[0]);
        for (int i = 0; i < 80; i++) {
            GameUnit.spawn(i << 4, 40, 100 + i, -2, 0, 4, 4, "", "", 0);
        }
        assertTrue(GameUnit.objects.length > 80);
        for (int i = 0; i < 80; i++) {
            assertNotNull(GameUnit.findByOwner(100 + i, 0));
        }
    }
}
