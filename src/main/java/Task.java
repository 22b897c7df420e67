/**
 * One quest of the quest log, as NetworkClient.readTask reads it from the quest replies.
 * lifeCount holds its state, one of the constants below, as the server sends it; selectedIndex
 * is its id, playerName its name, levelNumber its level, elapsedTime its reward, stageNumber its
 * map; nameTable, scoreTable and timeTable its objectives (name, count needed, count done);
 * savedBytes its details (compiled text, 503) and scoreValue its tracked mark.
 */
public final class Task {
    /** State of a task offered to the player and not yet taken up; in the list (502) it comes with
     * the id of a task it replaces */
    public static final byte formatVersion = 3;
    /** State of a task taken up and in progress (a 500 reply sets it) */
    public static final byte minorVersion = 2;
    /** State of a task whose objectives are all done: it can be turned in (504) */
    public static final byte revision = 1;
    /** Score value of a tracked task (506): details answered with code 46, a turn-in's follow-up */
    public static final int defaultSlot = 1;

    public int selectedIndex;
    public byte lifeCount;
    public byte levelNumber;
    public String playerName;
    public byte[] savedBytes;
    public int elapsedTime;
    public short stageNumber;
    public String[] nameTable;
    public int[] scoreTable;
    public int[] timeTable;
    public int scoreValue;
}
