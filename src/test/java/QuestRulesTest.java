/*
 * Builds quest pushes byte by byte, hands them to GameHarness.dispatch by type, and checks
 * GameState.taskList and the quest log's row texts. Before each test the text table, layouts and
 * task list are reset and a fresh buffer is made, so every test starts from an empty log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** The rules the quest log rests on: a duplicate task id in a list, a task replaced by its
 * follow-up, a removal list; the log's rows follow the list through each. */
public class QuestRulesTest {
    private ByteArrayOutputStream bytes;
    private DataOutputStream body;

    @Before
    public void emptyLog() {
        ResourceStore.texts = new String[1000];
        MenuBuilder.loadLayouts();
        GameState.taskList.removeAllElements();
        bytes = new ByteArrayOutputStream();
        body = new DataOutputStream(bytes);
    }

    /** A task of a list: id, state, [an offer: the id it replaces], one objective. */
    private void task(int id, int state, int replaces, String name) throws IOException {
        body.writeInt(id);
        body.writeByte(state);
        // The replaced id is written only for an offer: task(3, IN_PROGRESS, 0, ...) writes no int
        // there, so the reader must branch on the state to stay aligned.
        if (state == Task.OFFERED) {
            body.writeInt(replaces);
        }
        body.writeByte(1);
        body.writeUTF(name);
        body.writeInt(10);
        body.writeShort(1);
        body.writeByte(1);
        body.writeUTF("Meet");
        body.writeByte(1);
        body.writeByte(0);
    }

    private static String row(int index) {
        // Row i of the log is text 805 + i, so row(1) reads texts[806].
        return ResourceStore.texts[805 + index];
    }

    @Test
    public void aListKeepsTheFirstOfADuplicateIdAndAnOfferDropsTheTaskItReplaces() throws IOException {
        // Traced: task 3 is kept, then 1 "First"; the second 1 is dropped as a duplicate although
        // its replaced id -1 matches nothing; offer 2 removes task 3. That leaves 1 and 2, shown
        // in list order as "First" and "New", with row 2 blanked.
        body.writeShort(4);
        task(3, Task.IN_PROGRESS, 0, "Old");
        task(1, Task.IN_PROGRESS, 0, "First");
        task(1, Task.OFFERED, -1, "Again");
        task(2, Task.OFFERED, 3, "New");
        GameHarness.dispatch(502, bytes);
        assertEquals(2, GameState.taskList.size());
        assertEquals("First", GameState.findTask(1).name);
        assertNull(GameState.findTask(3));
        assertEquals("First", row(0));
        assertEquals("New", row(1));
        assertEquals("", row(2));
    }

    @Test
    public void aTurnInReplacesTheTaskWithItsTrackedFollowUp() throws IOException {
        // Task 1 is listed first so the turn-in has a task to replace; its push names 1 and
        // carries follow-up 2, whose length-prefixed three bytes become its details.
        body.writeShort(1);
        task(1, Task.DONE, 0, "Done");
        GameHarness.dispatch(502, bytes);
        body.writeByte(0);
        body.writeInt(1);
        body.writeShort(0);
        body.writeInt(2);
        body.writeByte(Task.IN_PROGRESS);
        body.writeByte(1);
        body.writeUTF("Next");
        body.writeShort(3);
        body.write(new byte[] {1, 2, 3});
        body.writeInt(20);
        body.writeShort(1);
        body.writeByte(0);
        GameHarness.dispatch(504, bytes);
        assertNull(GameState.findTask(1));
        Task next = GameState.findTask(2);
        assertEquals(3, next.details.length);
        assertEquals(Task.TRACKED, next.tracked);
        assertEquals("Next", row(0));
    }

    @Test
    public void anAbandonDropsTheTaskAndItsRemovalListAndTheLogFollows() throws IOException {
        body.writeShort(3);
        task(1, Task.IN_PROGRESS, 0, "One");
        task(2, Task.IN_PROGRESS, 0, "Two");
        task(3, Task.IN_PROGRESS, 0, "Three");
        GameHarness.dispatch(502, bytes);
        // The abandon names task 1, and the removal list after the empty text (a count of 1, then
        // id 3) takes task 3 too, leaving only "Two" in row 0.
        body.writeByte(0);
        body.writeInt(1);
        body.writeUTF("");
        body.writeByte(1);
        body.writeInt(3);
        GameHarness.dispatch(501, bytes);
        assertEquals(1, GameState.taskList.size());
        assertEquals("Two", row(0));
        assertEquals("", row(1));
        assertEquals("the rows past the list are hidden", 0,
            MenuBuilder.findScreen(MenuBuilder.QUEST_LOG).getFlags(MenuBuilder.QUEST_ROW + 32) & 9);
    }
}
