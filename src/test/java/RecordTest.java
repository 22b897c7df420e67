/*
 * Drives the record browser through MenuBuilder commands against the harness server and checks the
 * RECORDS screen's rows (its script, an array of records) and its page line. One account with two
 * characters is set up once, the second picked, so the first is a player a record can be given to.
 * Windows are closed before each test, so each test opens the browser itself; the server stops
 * after all of them. The expected titles, page lines and row counts are the server's fixed data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The record browser: categories page by page, searches, a record opened and acted on. */
public class RecordTest {

    @BeforeClass
    public static void enterTheMap() throws Exception {
        // Two characters of one account: the second is a player a record can go to.
        GameHarness.start();
        GameHarness.login("reader");
        GameHarness.type(GameState.CHARACTER_WINDOW, GameState.CHARACTER_NAME, "Scribe");
        MenuBuilder.processCommand(GameState.COMMAND_CREATE_CHARACTER);
        // Each create waits for the character count to grow, so the second create is not sent
        // before the first's reply.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.characters.length == 1; } });
        GameHarness.type(GameState.CHARACTER_WINDOW, GameState.CHARACTER_NAME, "Reader");
        MenuBuilder.processCommand(GameState.COMMAND_CREATE_CHARACTER);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.characters.length == 2; } });
        // Picks index 1, "Reader", leaving "Scribe" as the other player.
        MenuBuilder.processCommand(GameState.COMMAND_PICK_CHARACTER + 1);
        GameHarness.waitForState(8);
    }

    @AfterClass
    public static void stopServer() {
        GameHarness.server.stop();
    }

    @Before
    public void closeWindows() {
        MenuBuilder.hide();
    }

    private static Record[] rows() {
        Record[] rows = (Record[]) MenuBuilder.findScreen(MenuBuilder.RECORDS).getScript();
        // The script is null before any page arrives; an empty array lets callers take its length.
        return rows == null ? new Record[0] : rows;
    }

    private static String pageLine() {
        // The page line's text index is stored as a short on the screen and looked up in
        // ResourceStore.texts.
        return ResourceStore.texts[MenuBuilder.findScreen(MenuBuilder.RECORDS).getShort(MenuBuilder.RECORD_LINE + 22)];
    }

    /** Waits for the page line and the first row's title. */
    private static void waitForPage(final String line, final String first) throws InterruptedException {
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            // Both are checked because two pages can share a line: "T248 1/2" is the first page of
            // either category, so only the first title tells them apart.
            return pageLine().equals(line) && rows().length > 0 && rows()[0].getMessageText().equals(first); } });
    }

    private static void waitForWindow(final int id, final boolean open) throws InterruptedException {
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return MenuBuilder.hasScreen(id) == open; } });
    }

    /** Opens the record of a row of the list and waits for its page. */
    private static Record open(int row, final String title) throws InterruptedException {
        MenuBuilder.handleConfirm(MenuBuilder.CHOICE_RECORD, row);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            // The title check keeps a record that was current earlier from being taken for the one
            // just opened.
            return MenuBuilder.hasScreen(MenuBuilder.RECORD_PAGE) && MenuBuilder.getCurrentRecord() != null
                    && MenuBuilder.getCurrentRecord().getMessageText().equals(title); } });
        return MenuBuilder.getCurrentRecord();
    }

    private static void closeAlert() throws InterruptedException {
        // Waits for the alert before closing it, so a later check for an alert is not met by this
        // one.
        waitForWindow(MenuBuilder.ALERT_WINDOW, true);
        MenuBuilder.closeScreen(MenuBuilder.ALERT_WINDOW);
    }

    @Test
    public void twoCategoriesAreBrowsedSearchedAndARecordRatedGivenAndDeleted() throws Exception {
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORDS);
        // Category 0 has two pages; the second holds two rows.
        waitForPage("T248 1/2", "Harbour map");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_NEXT);
        waitForPage("T248 2/2", "Star chart");
        assertEquals(2, rows().length);

        // The second category, as its cycler chooses it.
        MenuBuilder.findScreen(MenuBuilder.RECORDS).setByte(29 + 23, 1);
        MenuBuilder.handleAction(MenuBuilder.CHOICE_CATEGORY, 1);
        waitForPage("T248 1/2", "Ballad");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_NEXT);
        waitForPage("T248 2/2", "Proverb");

        GameHarness.type(MenuBuilder.RECORDS, MenuBuilder.RECORD_SEARCH, "shanty");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_BY_NAME);
        waitForPage("T241 1/1", "Sea shanty");
        GameHarness.type(MenuBuilder.RECORDS, MenuBuilder.RECORD_SEARCH, "lighthouse");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_BY_TEXT);
        // The text search ends in an alert rather than a page.
        closeAlert();

        // Rated 4: the rating comes on the page and in the list (times rated); data attached.
        open(0, "Sea shanty");
        GameHarness.type(MenuBuilder.RECORD_PAGE, MenuBuilder.RECORD_RATING, "4");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_RATE);
        closeAlert();
        // After the rating the list is asked again and returns to the category's first page, where
        // "Sea shanty" is row 3 and its times-rated count is 1.
        waitForPage("T248 1/2", "Ballad");
        assertEquals(1, rows()[3].getSummaryValue());
        GameHarness.type(MenuBuilder.RECORD_PAGE, MenuBuilder.RECORD_DATA, "blue ink");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_ATTACH);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return MenuBuilder.getCurrentRecord().getMessageData() != null; } });

        // Opened again: the rating and the data come back; it goes to the other player.
        MenuBuilder.closeScreen(MenuBuilder.RECORD_PAGE);
        Record record = open(3, "Sea shanty");
        // Byte 18 of the reopened record holds the rating given, 4.
        assertEquals(4, record.getByte(18));
        assertEquals("blue ink", new String(record.getMessageData()));
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECIPIENTS);
        waitForWindow(MenuBuilder.RECIPIENTS, true);
        // Recipient 0 is the account's other character, "Scribe".
        MenuBuilder.handleConfirm(MenuBuilder.CHOICE_RECIPIENT, 0);
        closeAlert();
        assertEquals("Scribe", record.getMessageSender());
        assertEquals(1, record.getMessageState());
        // Its page shows the new holder.
        java.lang.reflect.Field lines = ScrollPanel.class.getDeclaredField("strings");
        lines.setAccessible(true);
        Object panel = MenuBuilder.findScreen(MenuBuilder.RECORD_PAGE).getItem(MenuBuilder.RECORD_PANEL);
        assertTrue(java.util.Arrays.toString((String[]) lines.get(panel)).contains("Scribe"));
        MenuBuilder.closeScreen(MenuBuilder.RECIPIENTS);

        // Deleted: its page closes and the list loses it; on the server too (one page is left).
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_DELETE);
        closeAlert();
        assertFalse(MenuBuilder.hasScreen(MenuBuilder.RECORD_PAGE));
        // The deleted row leaves the shown list, five rows becoming four, before anything is asked
        // again.
        assertEquals(4, rows().length);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_NEXT);
        // Asked again, the category's records fit one page of five, so the line becomes "T248
        // 1/1".
        waitForPage("T248 1/1", "Ballad");
        assertEquals(5, rows().length);

        // Acting on a record (a use) closes its page.
        open(4, "Proverb");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_ACT);
        closeAlert();
        assertFalse(MenuBuilder.hasScreen(MenuBuilder.RECORD_PAGE));
    }

    @Test
    public void aPageStaysWithinItsCategorysPagesAndIsKeptWhenTheListIsShownAgain() throws Exception {
        // Each test in this class opens the browser this way, since the windows were closed before
        // it.
        MenuBuilder.dispatchWindow(0);
        waitForPage("T248 1/2", "Harbour map");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_NEXT);
        waitForPage("T248 2/2", "Star chart");
        // The list's record keeps its category beside the page (the sort order has its own byte).
        assertEquals(0, NetworkClient.currentDialog.getSortKey());
        assertEquals(1, NetworkClient.currentDialog.getSortOrder());
        // Past the last page nothing is asked; shown again (as after a rating) the page stays.
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_NEXT);
        final Record[] shown = rows();
        MenuBuilder.dispatchWindow(0);
        // The line does not change when the list is shown again, so the wait is on the array being
        // replaced instead.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return rows() != shown; } });
        assertEquals("T248 2/2", pageLine());
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_PREVIOUS);
        waitForPage("T248 1/2", "Harbour map");
        // The first page of category 0 holds five rows.
        assertEquals(5, rows().length);
    }

    @Test
    public void anEmptyCategoryClosesTheBrowserWithAnAlert() throws Exception {
        MenuBuilder.dispatchWindow(0);
        waitForPage("T248 1/2", "Harbour map");
        // Per this test's name, category 2 has no records: the browser closes and an alert opens.
        MenuBuilder.dispatchWindow(2);
        waitForWindow(MenuBuilder.RECORDS, false);
        assertTrue(MenuBuilder.hasScreen(MenuBuilder.ALERT_WINDOW));
    }

    @Test
    public void aNameSearchWithNoMatchLeavesTheListShown() throws Exception {
        MenuBuilder.dispatchWindow(0);
        waitForPage("T248 1/2", "Harbour map");
        GameHarness.type(MenuBuilder.RECORDS, MenuBuilder.RECORD_SEARCH, "zzz");
        MenuBuilder.processCommand(MenuBuilder.COMMAND_RECORD_BY_NAME);
        closeAlert();
        assertTrue(MenuBuilder.hasScreen(MenuBuilder.RECORDS));
        // The failed search leaves the first page of category 0 in place, with "Harbour map" still
        // first.
        assertEquals("Harbour map", rows()[0].getMessageText());
    }
}
