/**
 * Text entry for the text fields (entry type 9) of a Screen. Selecting a field opens the box at
 * the field's absolute bounds with the field's text; leaving the field reads the text back into
 * the field's text slot and closes the box. Only one box is open at a time, so the box state is
 * static; MenuBuilder.console is the instance whose input type and text a field sets.
 */
public final class TextInputBox {

    /** True when the open field takes several lines (entry flag 0x200000). */
    public static boolean multiLine;

    /**
     * Opens the box over x, y, width, height. lines is the field's multi-line flag (+29); style
     * and limit are the field's byte at +26 and short at +27.
     */
    public static void open(int x, int y, int width, int height, boolean lines, int style, int limit) {
        throw new IllegalStateException("job 9");
    }

    /** True while the box is open. */
    public static boolean isActive() {
        throw new IllegalStateException("job 9");
    }

    /** The text typed so far. */
    public static String getText() {
        throw new IllegalStateException("job 9");
    }

    /** Closes the box. */
    public static void close() {
        throw new IllegalStateException("job 9");
    }

    /** Width of one character cell in pixels (the field's byte at +25). */
    public static void setCharCellWidth(int width) {
        throw new IllegalStateException("job 9");
    }

    /** Sets the kind of input the field takes (the field's byte at +24). */
    public void setInputType(int type) {
        throw new IllegalStateException("job 9");
    }

    /** Sets the text being edited. */
    public void setText(String text) {
        throw new IllegalStateException("job 9");
    }
}
