/*
 * Drives the running client through its windows with key presses, taps and direct commands, and
 * checks selection, wrapping, scrolling and which window is on top. The first test logs in,
 * creates and picks a character, then works the main menu on the map. The second reuses that
 * session to walk the topics list and the equipment grid. The third switches settings tabs and
 * commits a drop-down choice. Each test starts in the state the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu on the map, and the window rules (text entry, wrap, tabs, drop-down). */
public class WindowsTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        GameHarness.start();
    }

    @AfterClass
    public static void stopServer() {
        GameHarness.server.stop();
    }

    private static void waitFor(int state) throws InterruptedException {
        // Polls every 25 ms for up to 200 tries, about 5 s, so the assertion after it fails with
        // the state actually reached.
        for (int i = 0; i < 200 && GameState.state != state; i++) {
            Thread.sleep(25);
        }
        assertEquals(state, GameState.state);
    }

    /** A key as the next frame sees it. */
    private static void key(int mask) throws InterruptedException {
        // The frame loop takes the mask and sets nextAction back to 0; up to 100 checks of 10 ms
        // wait for that.
        GameState.nextAction = mask;
        for (int i = 0; i < 100 && GameState.nextAction != 0; i++) {
            Thread.sleep(10);
        }
        // A further 250 ms lets the frame that took the key finish before the caller reads the
        // windows.
        Thread.sleep(250);
    }

    @Test
    public void theMainMenuOpensMovesPicksAndGoesBack() throws Exception {
        // The account field has the focus: phone keys type into it, * deletes.
        GameState canvas = GameMIDlet.gameScreen;
        assertTrue(TextInputBox.isActive());
        MenuBuilder.console.setText("");
        // Multi-tap entry: 8 twice gives u, 3 twice gives e, 6 gives m, and * deletes that m,
        // leaving ue.
        canvas.keyPressed('8');
        canvas.keyPressed('8');
        canvas.keyPressed('3');
        canvas.keyPressed('3');
        canvas.keyPressed('6');
        canvas.keyPressed('*');
        assertEquals("ue", TextInputBox.getText());
        MenuBuilder.processCommand(GameState.COMMAND_LOGIN);
        waitFor(6);
        MenuBuilder.findScreen(GameState.CHARACTER_WINDOW).setText(GameState.CHARACTER_NAME + 22, "Walker");
        MenuBuilder.processCommand(GameState.COMMAND_CREATE_CHARACTER);
        // Creation is answered asynchronously, so picking waits, up to about 5 s, until the list
        // holds a character.
        for (int i = 0; i < 200 && GameState.characters.length == 0; i++) {
            Thread.sleep(25);
        }
        MenuBuilder.processCommand(GameState.COMMAND_PICK_CHARACTER);
        waitFor(8);
        assertNull(MenuBuilder.currentScreen);

        // A tap on the left soft key's label at the bottom, once the map shows it, opens the menu;
        // one on the right's closes it.
        Thread.sleep(250);
        GameHarness.tap(4, 316);
        Screen menu = MenuBuilder.findScreen(MenuBuilder.MAIN_MENU);
        assertSame(menu, MenuBuilder.currentScreen);
        // 58 is the first item's entry offset; items are 27 bytes apart.
        assertEquals(58, menu.selected);
        GameHarness.press(canvas.getKeyCode(GameState.UP));
        // There are ten items, so the last is at 58 + 27 x 9 = 301.
        assertEquals("up from the first item wraps to the last", 58 + 27 * 9, menu.selected);
        GameHarness.tap(236, 316);
        assertNull("a moved selection keeps the soft keys: the right one closes the menu", MenuBuilder.currentScreen);

        // The party window, from the sixth item: a name not on the map is told in an alert; the
        // left soft key closes the alert, a tap beside the party window then the window.
        GameHarness.press(-6);
        // The reopened menu starts at its first item, so five downs reach the sixth, at 58 + 27 x
        // 5 = 193, which the next key opens as the party window.
        for (int i = 0; i < 5; i++) {
            GameHarness.press(canvas.getKeyCode(GameState.DOWN));
        }
        GameHarness.press(-5);
        Screen party = MenuBuilder.findScreen(MenuBuilder.PARTY);
        assertSame(party, MenuBuilder.currentScreen);
        // A typed 9 is a name no one on the map has; down then moves to the control the next key
        // presses.
        GameHarness.press('9');
        GameHarness.press(canvas.getKeyCode(GameState.DOWN));
        GameHarness.press(-5);
        assertSame(MenuBuilder.findScreen(MenuBuilder.ALERT_WINDOW), MenuBuilder.currentScreen);
        GameHarness.press(-6);
        assertSame("a soft key closes the top window only", party, MenuBuilder.currentScreen);
        GameHarness.tap(10, 160);
        assertSame("a tap outside the party window closes it", menu, MenuBuilder.currentScreen);
        // Four ups from the sixth item, 193, land on 193 - 4 x 27 = 85, the second item.
        GameHarness.press(canvas.getKeyCode(GameState.UP));
        GameHarness.press(canvas.getKeyCode(GameState.UP));
        GameHarness.press(canvas.getKeyCode(GameState.UP));
        GameHarness.press(canvas.getKeyCode(GameState.UP));
        assertEquals(85, menu.selected);
        GameHarness.press(-5);
        assertSame("the second item opens the bag window", MenuBuilder.findScreen(16), MenuBuilder.currentScreen);
        // Closing the bag window returns to the menu with the selection still on the second item.
        key(GameState.KEY_SOFT_RIGHT);
        assertSame(menu, MenuBuilder.currentScreen);
        assertEquals(85, menu.selected);
        key(GameState.KEY_LEFT);
        assertNull(MenuBuilder.currentScreen);
        assertEquals(8, GameState.state);
    }

    @Test
    public void theTopicsListAndTheGridMoveWithKeysAndThePointer() throws Exception {
        // Runs on the map after the main menu test. The equipment table: three named items.
        Record[] slots = new Record[16];
        (slots[0] = Record.createItem()).setName("Cap");
        (slots[5] = Record.createItem()).setName("Ring");
        (slots[13] = Record.createItem()).setName("Belt");
        // Sixteen places shown as a grid of four columns: Cap at cell 0 (row 0), Ring at 5 (row 1,
        // column 1), Belt at 13 (row 3, column 1).
        Player.slotTables[1] = slots;
        Player.tablesReady = true;
        // From the map: open the menu, go up from the first item to wrap to the last, and fire to
        // open the topics window.
        key(GameState.KEY_SOFT_LEFT);
        key(GameState.KEY_UP);
        key(GameState.KEY_FIRE);
        Screen topics = MenuBuilder.findScreen(MenuBuilder.TOPICS_WINDOW);
        assertSame("the last item of the main menu opens the topics", topics, MenuBuilder.currentScreen);
        assertEquals(MenuBuilder.TOPICS_LIST, topics.selected);
        key(GameState.KEY_FIRE);
        assertSame("fire on a row opens its text page", MenuBuilder.findScreen(MenuBuilder.TEXT_WINDOW), MenuBuilder.currentScreen);
        key(GameState.KEY_SOFT_LEFT);
        assertSame(topics, MenuBuilder.currentScreen);

        // Flag 0x40 on the list entry turns wrapping on for one step and is cleared again below.
        topics.setEntryFlag(MenuBuilder.TOPICS_LIST, 0x40, true);
        key(GameState.KEY_UP);
        assertEquals("up from the first row of a wrapping list goes to the last", 5, topics.getShort(MenuBuilder.TOPICS_LIST + 26));
        // Rows are 20 pixels apart (row 2 at 58, row 3 at 78), so a scroll of -40 hides rows 0 and
        // 1 and shows rows 2 to 5.
        assertEquals("the list scrolls to show it", -40, topics.getShort(114 + 24));
        topics.setEntryFlag(MenuBuilder.TOPICS_LIST, 0x40, false);
        key(GameState.KEY_DOWN);
        // With wrapping off, down from row 5 moves the selection to the next entry, 144, the grid,
        // whose first item is Cap.
        assertEquals("down past the last row of a list that does not wrap leaves it", 144, topics.selected);
        assertEquals("Cap", ResourceStore.texts[607]);
        key(GameState.KEY_RIGHT);
        // Cells 1 to 4 are empty, so right skips from 0 to 5.
        assertEquals("right goes to the next item past the empty cells", 5, topics.getPosition(144));
        assertEquals("Ring", ResourceStore.texts[607]);
        key(GameState.KEY_DOWN);
        // Row 2 has no item in any cell, so down from cell 5 goes to 13 in row 3.
        assertEquals("down goes to the item of the nearest row below", 13, topics.getPosition(144));
        // Rows are 44 pixels high, so -88 scrolls past rows 0 and 1 and rows 2 and 3 show.
        assertEquals("the grid scrolls to its end", -88, topics.getShort(186 + 24));
        key(GameState.KEY_DOWN);
        assertEquals("down with no item below is the window's: no entry is below", 144, topics.selected);
        assertEquals(13, topics.getPosition(144));

        // At the bar's end the grid shows its last two rows from y 146: cell 9 (row 2, column 1)
        // at (30 + 44, 146), cell 13 under it.
        GameHarness.tap(80, 150);
        // The tap at (80, 150) is inside cell 9, whose column starts at x 74 and whose row starts
        // at y 146.
        assertEquals("a tap chooses the cell", 9, topics.getPosition(144));
        GameHarness.tap(80, 194);
        assertEquals("the last row shows", 13, topics.getPosition(144));
        assertEquals("Belt", ResourceStore.texts[607]);
        // The width limit comes from the grid entry's byte at offset 29; a long name is cut until
        // it draws in 40 pixels or less.
        assertTrue("a name wider than a cell is cut to fit it",
                MenuBuilder.font.stringWidth(GameUtils.truncateText("Belt of the Far North", topics.getByte(144 + 29))) <= 40);
        // The list shows rows 2 to 5 from y 58; row 3 is at 78.
        GameHarness.tap(60, 83);
        // The tap at y 83 falls in row 3 (78 to 98) and moves the selection from the grid back to
        // the list.
        assertEquals(MenuBuilder.TOPICS_LIST, topics.selected);
        assertEquals("a tap on a row chooses it", 3, topics.getShort(MenuBuilder.TOPICS_LIST + 26));
        assertEquals(ResourceStore.texts[MenuBuilder.TOPIC_LABELS + 3], ResourceStore.texts[607]);
        // Soft right steps back from the topics window to the main menu, and left then closes the
        // menu.
        key(GameState.KEY_SOFT_RIGHT);
        assertSame(MenuBuilder.findScreen(MenuBuilder.MAIN_MENU), MenuBuilder.currentScreen);
        key(GameState.KEY_LEFT);
        assertNull(MenuBuilder.currentScreen);
    }

    @Test
    public void tabsSwitchPagesAndTheDropDownCommitsItsChoice() throws Exception {
        MenuBuilder.processCommand(MenuBuilder.COMMAND_SETTINGS);
        Screen tabs = MenuBuilder.findScreen(MenuBuilder.SETTINGS);
        assertSame(tabs, MenuBuilder.currentScreen);
        // parentIndex names the screen of the tab shown: 106 for the first page, 107 for the
        // second.
        assertEquals(106, tabs.parentIndex);
        key(GameState.KEY_RIGHT);
        assertEquals(1, tabs.getSelectedOption());
        assertEquals(107, tabs.parentIndex);
        Screen chat = MenuBuilder.findScreen(107);
        assertEquals(53, chat.selected);
        // Fire opens the drop-down at entry 53; up moves within the open list without changing the
        // stored choice at byte 53 + 27.
        key(GameState.KEY_FIRE);
        key(GameState.KEY_UP);
        assertEquals("the open list does not change the choice yet", 0, chat.getByte(53 + 27));
        // The second fire commits: up from row 0 wrapped to row 2, the last row, and
        // MenuBuilder.mode takes the same value.
        key(GameState.KEY_FIRE);
        assertEquals("up from the first row wraps to the last", 2, chat.getByte(53 + 27));
        assertEquals(2, MenuBuilder.mode);
        key(GameState.KEY_RIGHT);
        assertEquals("the tabs wrap", 106, tabs.parentIndex);
        // Fire on the first page's selected checkbox flips bit 2 of the player's flag mask; the
        // saved mask lets the check ignore the other bits.
        int mask = Player.flagMask;
        key(GameState.KEY_FIRE);
        assertEquals(mask ^ 2, Player.flagMask);

        // Taps: a tab shows its page, a checkbox toggles as fire does, and no key stays held.
        GameHarness.tap(180, 30);
        assertEquals(107, tabs.parentIndex);
        GameHarness.tap(60, 30);
        assertEquals(106, tabs.parentIndex);
        // A tap on this checkbox flips bit 4 as well, so both bits now differ from the saved mask:
        // mask ^ 6.
        GameHarness.tap(50, 94);
        assertEquals(mask ^ 6, Player.flagMask);
        // The fire a tap produces must not be left held for later frames.
        assertFalse("a tap's fire is not held", GameState.isKeyDown(GameState.KEY_FIRE));
        key(GameState.KEY_SOFT_RIGHT);
        assertTrue(MenuBuilder.currentScreen != tabs);
    }
}
