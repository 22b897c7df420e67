import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Talking to the Keeper opens its service; the four pages, the pick list with its
 * question turned down once and confirmed once, and the units it offers with their previews. */
public class ServiceTest {

    @BeforeClass
    public static void enterTheMap() throws Exception {
        GameHarness.start();
        GameHarness.enterGame("servant", "Servant");
    }

    @AfterClass
    public static void stopServer() {
        GameHarness.server.stop();
    }

    private static void waitFor(final int window) throws InterruptedException {
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.currentScreen == MenuBuilder.findScreen(window); } });
    }

    private static void waitForTitle(final Screen service, final String title) throws InterruptedException {
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return title.equals(ResourceStore.texts[service.getShort(MenuBuilder.PAGE_TITLE + 22)]); } });
    }

    @Test
    public void theKeepersPagesPickListAndUnitsRunFromTheWindowsCommands() throws Exception {
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.statValues[22] == 100; } });
        final Screen service = MenuBuilder.findScreen(MenuBuilder.SERVICE);
        Player.handleNode(GameUnit.findByOwner(9, 0), true);
        waitFor(MenuBuilder.SERVICE);
        assertEquals("T900", ResourceStore.texts[service.getShort(MenuBuilder.PAGE_TITLE + 22)]);
        // The first tap after the Keeper's words is the window's: the second page's button (the
        // page buttons from offset 107) shows that page; the first's shows the first again.
        GameHarness.tapEntry(107 + 32);
        waitForTitle(service, "T901");
        // The chosen button's label is drawn in a colour other than its fill.
        assertEquals(107 + 32, service.selected);
        assertTrue(service.getByte(service.selected + 29) != service.getByte(service.selected + 30));
        GameHarness.tapEntry(107);
        waitForTitle(service, "T900");

        // Page 1's action answers and may run again; page 2 has none; page 3's runs once.
        MenuBuilder.processCommand(3045);
        assertTrue((service.getFlags(0) & 1024) != 0);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return (service.getFlags(0) & 1024) == 0; } });
        MenuBuilder.processCommand(MenuBuilder.COMMAND_SERVICE_PAGE + 1);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return (service.getFlags(0) & 2) == 0; } });
        assertEquals("T901", ResourceStore.texts[service.getShort(MenuBuilder.PAGE_TITLE + 22)]);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_SERVICE_PAGE + 2);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return (service.getFlags(0) & 2) != 0; } });
        MenuBuilder.processCommand(3045);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return (service.getFlags(0) & 2) == 0; } });

        // Page 4: the entries to pick from; Grooming is asked about, turned down, then taken.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_SERVICE_PAGE + 3);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.hasScreen(MenuBuilder.PICK_LIST); } });
        Screen list = MenuBuilder.findScreen(MenuBuilder.PICK_LIST);
        assertNull(ItemMenu.previewUnits);
        // A tap on the second tab shows its page.
        GameHarness.tap(180, 30);
        assertEquals(1, list.getSelectedOption());
        MenuBuilder.processCommand(1036);
        waitFor(MenuBuilder.PAGE_WINDOW);
        assertEquals(5, NetworkClient.phase);
        MenuBuilder.processCommand(113);
        assertEquals(4, NetworkClient.phase);
        MenuBuilder.processCommand(1036);
        waitFor(MenuBuilder.PAGE_WINDOW);
        MenuBuilder.processCommand(1036);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Player.statValues[22] == 75; } });
        assertFalse(MenuBuilder.hasScreen(MenuBuilder.PICK_LIST));
        assertTrue(MenuBuilder.hasScreen(MenuBuilder.ALERT_WINDOW));
        MenuBuilder.closeScreen(MenuBuilder.ALERT_WINDOW);

        // The units offered, each with its preview; taking the second closes the windows.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_SERVICE_UNITS);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return ItemMenu.previewUnits != null && MenuBuilder.hasScreen(MenuBuilder.PICK_LIST); } });
        assertEquals(2, ItemMenu.previewUnits.size());
        Screen page = MenuBuilder.findScreen(MenuBuilder.PICK_PAGE);
        assertEquals(page.getY(137) + page.getHeight(137) + 4, page.getY(MenuBuilder.PICK_PANEL));
        assertEquals(page.getHeight(MenuBuilder.PICK_PANEL), page.getItem(MenuBuilder.PICK_PANEL).height);
        GameHarness.tap(180, 30);
        assertEquals(1, list.getSelectedOption());
        MenuBuilder.processCommand(3080);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.currentScreen == MenuBuilder.findScreen(MenuBuilder.ALERT_WINDOW); } });
        assertFalse(MenuBuilder.hasScreen(MenuBuilder.SERVICE));
    }
}
