import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An NPC offers quests; the log declines one and takes one up, meeting a monster completes it,
 * it is turned in for its follow-up, which is untracked, done and turned in, all through the
 * stand-in. */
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
        task.details = null;
        MenuBuilder.processCommand(MenuBuilder.COMMAND_QUEST_ROW + row);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return task.details != null && MenuBuilder.shownTask == task
                && MenuBuilder.currentScreen == MenuBuilder.findScreen(MenuBuilder.PAGE_WINDOW); } });
    }

    @Test
    public void aQuestIsOfferedTakenUpDoneTurnedInAndItsFollowUpAbandoned() throws Exception {
        GameState.sendTalk(1, (short) 0);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.taskList.size() == 2; } });
        final Task quest = GameState.findTask(1);
        assertEquals(Task.OFFERED, quest.state);
        assertEquals("Slime trouble", ResourceStore.texts[805]);

        // The log's second row, the errand: from its details it is given up (501). The first: its
        // details, whose left soft key takes it up.
        MenuBuilder.showWindowById(MenuBuilder.QUEST_LOG);
        openRow(1);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_ABANDON);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.findTask(3) == null; } });
        openRow(0);
        GameMIDlet.gameScreen.keyPressed(-6);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return quest.state == Task.IN_PROGRESS; } });

        GameState.sendBattle(2, 0, 0);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return quest.state == Task.DONE; } });
        assertEquals(1, quest.objectiveDone[0]);
        // The push's message shows in an alert over the quest's page and the log, which keeps its
        // own soft keys while the log under it takes the new list: the left one closes it, and
        // the quest's tracking stays.
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return MenuBuilder.currentScreen == MenuBuilder.findScreen(MenuBuilder.ALERT_WINDOW); } });
        int tracked = quest.tracked;
        GameHarness.press(-6);
        assertFalse(MenuBuilder.hasScreen(MenuBuilder.ALERT_WINDOW));
        assertEquals(tracked, quest.tracked);

        openRow(0);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_TURN_IN);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.findTask(2) != null; } });
        assertNull(GameState.findTask(1));
        levelUp(2);
        final Task next = GameState.findTask(2);
        assertEquals(Task.TRACKED, next.tracked);
        assertEquals("Report back", ResourceStore.texts[805]);

        // Back in the log, its left soft key stops tracking the selected row's task (506).
        MenuBuilder.processCommand(MenuBuilder.COMMAND_CLOSE);
        assertEquals(MenuBuilder.findScreen(MenuBuilder.QUEST_LOG), MenuBuilder.currentScreen);
        assertEquals(MenuBuilder.QUEST_ROW, MenuBuilder.currentScreen.selected);
        GameHarness.press(-6);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return next.tracked == 0; } });

        // The follow-up is done by talking to the Guide, and turned in: with no follow-up of its
        // own, its text stays in an alert under the level's note.
        GameState.sendTalk(1, (short) 0);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return next.state == Task.DONE; } });
        MenuBuilder.hide();
        MenuBuilder.showWindowById(MenuBuilder.QUEST_LOG);
        openRow(0);
        MenuBuilder.processCommand(MenuBuilder.COMMAND_TURN_IN);
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return GameState.findTask(2) == null; } });
        levelUp(3);
        assertEquals(MenuBuilder.findScreen(MenuBuilder.ALERT_WINDOW), MenuBuilder.currentScreen);
    }

    /** A turn-in raises the player's level (235, stat 0): its note shows and goes by itself. */
    private static void levelUp(final int level) throws InterruptedException {
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() {
            return Player.statValues[0] == level && MenuBuilder.hasScreen(MenuBuilder.NOTE_WINDOW); } });
        GameHarness.waitUntil(new GameHarness.Check() { public boolean ok() { return !MenuBuilder.hasScreen(MenuBuilder.NOTE_WINDOW); } });
    }
}
