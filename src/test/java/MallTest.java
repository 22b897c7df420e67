import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The mall menu and its discount, the server's prompt answered yes and no, a web address. */
public class MallTest {
    static String requested;

    @BeforeClass
    public static void enterTheMap() throws Exception {
        GameHarness.start();
        GameHarness.enterGame("buyer", "Buyer");
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requested = text;
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        GameHarness.server.stop();
    }

    private static String row(int n) {
        return ResourceStore.texts[MenuBuilder.findScreen(MenuBuilder.MALL).getShort(MenuBuilder.MALL_ROWS + 32 * n + 22)];
    }

    /** Taps a row of the mall menu, which runs its command. */
    private static void pickRow(int n) throws InterruptedException {
        GameHarness.tapEntry(MenuBuilder.MALL_ROWS + 32 * n);
    }

    /** Picks an entry, answers the prompt with the command given, and returns the text shown. */
    private static String answer(int n, int command) throws Exception {
        pickRow(n);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.hasScreen(MenuBuilder.PAGE_WINDOW); } });
        assertEquals(16, ((byte[]) MenuBuilder.findScreen(MenuBuilder.PAGE_WINDOW).getScript()).length);
        MenuBuilder.processCommand(command);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.hasScreen(MenuBuilder.ALERT_WINDOW); } });
        java.lang.reflect.Field strings = ScrollPanel.class.getDeclaredField("strings");
        strings.setAccessible(true);
        String shown = ((String[]) strings.get(MenuBuilder.findScreen(MenuBuilder.ALERT_WINDOW).getItem(MenuBuilder.PANEL)))[0];
        MenuBuilder.closeScreen(MenuBuilder.ALERT_WINDOW);
        return shown;
    }

    @Test
    public void theMallMenuPromptsAndOpensItsWebAddress() throws Exception {
        // The main menu's item asks for the first type: its entries, its two commands, its discount.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_MALL);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.hasScreen(MenuBuilder.MALL); } });
        assertEquals("Potion pack 20", row(0));
        assertEquals("T429", row(3));
        assertEquals(85, Record.sharedIndex);

        // Type 2 has no commands of its own: one row.
        MenuBuilder.handleAction(MenuBuilder.CHOICE_MALL_TYPE, 2);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Record.sharedIndex == 90; } });
        Screen mall = MenuBuilder.findScreen(MenuBuilder.MALL);
        assertEquals("Double experience, 1 hour 60", row(0));
        assertFalse((mall.getByte(MenuBuilder.MALL_ROWS + 32 + 5) & 8) != 0);
        // Fire on the discount line's link (the line is selected first) asks for the type it names.
        GameHarness.press(-5);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return Record.sharedIndex == 85; } });

        assertTrue(answer(0, 3071).startsWith("Potion pack: not paid"));
        assertEquals("Map scroll: declined.", answer(1, 3072));

        // The type's own command asks for its web address, which the host is asked to open.
        pickRow(2);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return requested != null; } });
        assertTrue(requested.matches(".*http://127\\.0\\.0\\.1:\\d+/mall/0"));
    }
}
