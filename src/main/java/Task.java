/**
 * One quest of the quest log, as NetworkClient.readTask reads it from the quest replies.
 * state is one of the constants below, as the server sends it; the objectives are in
 * objectiveNames, objectiveNeeded and objectiveDone (name, count needed, count done); details is
 * compiled text (503).
 */
public final class Task {
    /** State of a task offered to the player and not yet taken up; in the list (502) it comes with
     * the id of a task it replaces */
    public static final byte OFFERED = 3;
    /** State of a task taken up and in progress (a 500 reply sets it) */
    public static final byte IN_PROGRESS = 2;
    /** State of a task whose objectives are all done: it can be turned in (504) */
    public static final byte DONE = 1;
    /** Value of tracked for a tracked task (506): details answered with code 46, a turn-in's follow-up */
    public static final int TRACKED = 1;

    public int id;
    public byte state;
    public byte level;
    public String name;
    public byte[] details;
    public int reward;
    public short mapId;
    public String[] objectiveNames;
    public int[] objectiveNeeded;
    public int[] objectiveDone;
    public int tracked;
}
