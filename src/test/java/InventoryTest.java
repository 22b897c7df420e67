import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bag and the equipment by keys and taps, through the stand-in. */
public class InventoryTest {

    @BeforeClass
    public static void enter() throws Exception {
        GameHarness.start();
        GameHarness.enterGame("packer", "Packer");
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.slotTables[0] != null; } });
    }

    @AfterClass
    public static void stop() {
        GameHarness.server.stop();
    }

    private static Record[] cells(int window) {
        return MenuBuilder.findScreen(window).getScriptArray(MenuBuilder.ITEM_GRID);
    }

    /** Taps a cell of the open item window's grid (window at 20,40, grid at 10,28: 4 cells of 40
     * a row, 4 apart); a tap on the chosen cell runs the grid's command. */
    private static void tapCell(int cell) throws InterruptedException {
        GameHarness.tap(50 + cell % 4 * 44, 88 + cell / 4 * 44);
    }

    /** The item windows' buttons under the grid: left (use), middle (drop, take off, done) and
     * right (the equipment); sell is under use. */
    private static final int LEFT = 56;
    private static final int MIDDLE = 120;
    private static final int RIGHT = 184;
    private static final int ROW = 216;

    private static void press(int gameAction) throws InterruptedException {
        GameHarness.press(GameMIDlet.gameScreen.getKeyCode(gameAction));
    }

    @Test
    public void theBagListsItemsOpensTheirPagesEquipsTakesOffDropsHandsInAndSells() throws Exception {
        assertTrue("the worn-down boots warn", Player.hasWornItem);
        assertEquals("the level the pick brings", 1, Player.statValues[0]);
        // The Guide, who takes items, is talked to first; the last unit to appear is another.
        Player.onNodeClick(GameUnit.findByOwner(1, 0));
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.dialogText != null; } });
        MenuBuilder.processCommand(MenuBuilder.COMMAND_OPEN_BAG);
        assertEquals("Potion", cells(MenuBuilder.BAG)[0].getName());

        // The sword's page offers its use (1126) on the bag's record.
        tapCell(1);
        tapCell(1);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.hasScreen(MenuBuilder.PAGE_WINDOW); } });
        assertEquals("Sword", ((Record) MenuBuilder.findScreen(MenuBuilder.PAGE_WINDOW).getScript()).getName());
        MenuBuilder.processCommand(1126);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.slotTables[1][0] != null; } });
        assertEquals("Sword", Player.slotTables[1][0].getName());
        assertNull(Player.slotTables[0][1]);

        // By keys: right goes to the helmet past the empty place, down to Use, which shows the
        // helmet's requirement (level 2); nothing goes out. A soft key closes the alert.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_OPEN_BAG);
        Screen bag = MenuBuilder.findScreen(MenuBuilder.BAG);
        press(GameState.RIGHT);
        assertEquals(2, bag.getPosition(MenuBuilder.ITEM_GRID));
        press(GameState.DOWN);
        press(GameState.FIRE);
        assertSame(MenuBuilder.findScreen(MenuBuilder.ALERT_WINDOW), MenuBuilder.currentScreen);
        GameHarness.press(-6);
        assertSame(bag, MenuBuilder.currentScreen);

        // By keys: down to the equipment's button; in it the boots past the empty place, Take off.
        // A tap on the right soft key's label closes the equipment; the boots are in the bag.
        press(GameState.DOWN);
        press(GameState.DOWN);
        press(GameState.FIRE);
        assertSame(MenuBuilder.findScreen(MenuBuilder.EQUIPMENT), MenuBuilder.currentScreen);
        press(GameState.RIGHT);
        press(GameState.DOWN);
        press(GameState.FIRE);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.slotTables[1][2] == null; } });
        GameHarness.tap(236, 316);
        assertSame(bag, MenuBuilder.currentScreen);
        assertEquals("Boots", Player.slotTables[0][1].getName());

        // By a tap: Drop on the helmet, the bag's chosen cell still.
        GameHarness.tap(MIDDLE, ROW);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.slotTables[0][2] == null; } });

        // Handing in goes to the Guide, which takes the tradable items: the boots chosen and
        // marked, and sent.
        GameHarness.tap(MIDDLE, ROW + 24);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.hasScreen(MenuBuilder.SELECTION); } });
        assertEquals(2, cells(MenuBuilder.SELECTION).length);
        tapCell(1);
        tapCell(1);
        GameHarness.tap(MIDDLE, ROW);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.slotTables[0][1] == null; } });
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return !MenuBuilder.hasScreen(MenuBuilder.SELECTION); } });
        // The answer shows in a text page, which a soft key closes.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.currentScreen == MenuBuilder.findScreen(MenuBuilder.TEXT_WINDOW); } });
        GameHarness.press(-6);

        // Selling the potions: the selection lists the tradable items; a tap on the chosen cell
        // marks it, and the mark shows; the stand-in pays and pushes the gold.
        GameHarness.tap(LEFT, ROW + 24);
        assertEquals(1, cells(MenuBuilder.SELECTION).length);
        tapCell(0);
        Image shot = Image.createImage(240, 320);
        MenuBuilder.paintGrid(shot.getGraphics(), MenuBuilder.findScreen(MenuBuilder.SELECTION), MenuBuilder.ITEM_GRID, false);
        int[] corner = new int[1];
        shot.getRGB(corner, 0, 1, 68, 106, 1, 1);
        assertEquals("the marked cell's corner", 0x00FF00, corner[0] & 0xFFFFFF);
        GameHarness.tap(MIDDLE, ROW);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.slotTables[0][0] == null; } });
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return !MenuBuilder.hasScreen(MenuBuilder.SELECTION); } });
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.statValues[22] == 150; } });
    }
}
