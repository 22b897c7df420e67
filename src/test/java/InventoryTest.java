import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bag and the equipment through the windows' commands and the stand-in. */
public class InventoryTest {

    @BeforeClass
    public static void enter() throws Exception {
        GameHarness.start();
        GameHarness.enterGame("packer", "Packer");
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState2.slotTables[0] != null; } });
    }

    @AfterClass
    public static void stop() {
        GameHarness.server.stop();
    }

    private static Record[] cells(int window) {
        return MenuBuilder.findScreen(window).getScriptArray(MenuBuilder.ITEM_GRID);
    }

    private static void choose(int window, int cell) {
        Screen screen = MenuBuilder.findScreen(window);
        screen.selected = MenuBuilder.ITEM_GRID;
        screen.setShort(MenuBuilder.ITEM_GRID + 27, cell);
    }

    @Test
    public void theBagListsItemsOpensTheirPagesEquipsAndSells() throws Exception {
        assertTrue("the worn-down boots warn", GameState2.hasReadyItem);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_OPEN_BAG);
        assertEquals("Potion", cells(MenuBuilder.BAG)[0].getName());

        // The sword's page offers its use (1126) on the bag's record.
        choose(MenuBuilder.BAG, 1);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_ITEM_DETAILS);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.hasScreen(MenuBuilder.PAGE_WINDOW); } });
        assertEquals("Sword", ((Record) MenuBuilder.findScreen(MenuBuilder.PAGE_WINDOW).getScript()).getName());
        MenuBuilder.processCommand(1126);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState2.slotTables[1][0] != null; } });
        assertEquals("Sword", GameState2.slotTables[1][0].getName());
        assertNull(GameState2.slotTables[0][1]);

        // The helmet asks for level 5: its requirement shows and nothing goes out.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_OPEN_BAG);
        choose(MenuBuilder.BAG, 2);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_ITEM_USE);
        assertSame(MenuBuilder.findScreen(MenuBuilder.ALERT_WINDOW), MenuBuilder.currentScreen);
        MenuBuilder.closeScreen();

        // Selling the potions: the selection lists the tradable items; the stand-in pays.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_SELL);
        assertEquals(1, cells(MenuBuilder.SELECTION).length);
        choose(MenuBuilder.SELECTION, 0);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_SELECTION_TOGGLE);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_SELECTION_DONE);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState2.slotTables[0][0] == null; } });
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return !MenuBuilder.hasScreen(MenuBuilder.SELECTION); } });
    }
}
