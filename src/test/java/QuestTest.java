import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An NPC offers quests; the log takes one up, meeting a monster completes it, it is
 * turned in for its follow-up, which is untracked and abandoned, all through the stand-in. */
public class QuestTest {
    @BeforeClass
    public static void enterTheMap() throws Exception {
        GameHarness.start();
        GameHarness.enterGame("quester", "Quester");
    }

    @AfterClass
    public static void stopServer() {
        GameHarness.server.stop();
    }

    /** Fire on a row of the log: that task's details page. */
    private static void openRow(final int row) throws InterruptedException {
        final Task task = (Task) GameState.taskList.elementAt(row);
        task.savedBytes = null;
        MenuBuilder.processCommand(MenuBuilder.COMMAND_QUEST_ROW + row);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return task.savedBytes != null && MenuBuilder.shownTask == task
                && MenuBuilder.currentScreen == MenuBuilder.findScreen(MenuBuilder.PAGE_WINDOW); } });
    }

    @Test
    public void aQuestIsOfferedTakenUpDoneTurnedInAndItsFollowUpAbandoned() throws Exception {
        GameState.sendEntry(1, (short) 0);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.taskList.size() == 2; } });
        final Task quest = GameState.findTask(1);
        assertEquals(Task.formatVersion, quest.lifeCount);
        assertEquals("Slime trouble", ResourceStore.texts[805]);

        // The log's first row: its details, whose left soft key takes it up; the other offer goes.
        MenuBuilder.showWindowById(MenuBuilder.QUEST_LOG);
        openRow(0);
        GameMIDlet.gameScreen.keyPressed(-6);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return quest.lifeCount == Task.minorVersion && GameState.findTask(3) == null; } });

        GameState.sendSpecial(2, 0, 0);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return quest.lifeCount == Task.revision; } });
        assertEquals(1, quest.timeTable[0]);
        // The push's message shows in an alert over the log.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return MenuBuilder.currentScreen == MenuBuilder.findScreen(MenuBuilder.ALERT_WINDOW); } });
        MenuBuilder.processCommand(MenuBuilder.COMMAND_CLOSE);

        openRow(0);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_TURN_IN);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.findTask(2) != null; } });
        assertNull(GameState.findTask(1));
        // The turn-in raises the player's level (235, stat 0): its text shows and goes by itself.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return GameState2.statValues[0] == 2 && MenuBuilder.hasScreen(MenuBuilder.ALERT_WINDOW); } });
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return !MenuBuilder.hasScreen(MenuBuilder.ALERT_WINDOW); } });
        final Task next = GameState.findTask(2);
        assertEquals(Task.defaultSlot, next.scoreValue);
        assertEquals("Report back", ResourceStore.texts[805]);

        // Back in the log, its left soft key stops tracking the selected row's task (506).
        MenuBuilder.processCommand(MenuBuilder.COMMAND_CLOSE);
        assertEquals(MenuBuilder.findScreen(MenuBuilder.QUEST_LOG), MenuBuilder.currentScreen);
        MenuBuilder.currentScreen.selected = MenuBuilder.QUEST_ROW;
        MenuBuilder.processCommand(MenuBuilder.COMMAND_TRACK);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return next.scoreValue == 0; } });

        openRow(0);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_ABANDON);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.taskList.isEmpty(); } });
        assertEquals("", ResourceStore.texts[805]);
    }
}
