/**
 * One quest of the quest log, as NetworkClient.readTask reads it from the quest replies.
 * lifeCount holds its state, one of the constants below, as the server sends it.
 */
public final class Task {
    /** State of a task that comes with the id of a task it replaces */
    public static final byte formatVersion = 3;
    /** State of a task whose objectives are all done */
    public static final byte minorVersion = 2;
    /** State of a task in progress */
    public static final byte revision = 1;
    /** Score value of a task whose details were asked with code 46 */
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
