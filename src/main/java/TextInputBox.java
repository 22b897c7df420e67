import javax.microedition.lcdui.Graphics;

/**
 * Text entry for the text fields (entry type 9) of a Screen. Selecting a field opens the box at
 * the field's absolute bounds with the field's text; leaving the field reads the text back into
 * the field's text slot and closes the box. Only one box is open at a time, so the box state is
 * static; MenuBuilder.console is the instance whose input type and text a field sets. The phone
 * keys type letters by repeated presses (2 = a, b, c, 2), a keyboard's characters go in as they
 * are, and * (or the clear key) deletes the last character.
 */
public final class TextInputBox {

    /** True when the open field takes several lines (entry flag 0x200000). */
    public static boolean multiLine;

    private static final String[] PHONE_KEYS = {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6",
        "pqrs7", "tuv8", "wxyz9"};

    private static boolean active;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int maxLength;
    private static int inputType;
    private static int cellWidth;
    private static StringBuffer text = new StringBuffer();
    /** The phone key pressed last and when, for repeated presses */
    private static int lastKey = -1;
    private static long lastKeyTime;
    private static int lastKeyIndex;

    /**
     * Opens the box over x, y, width, height. lines is the field's multi-line flag (+29); style
     * and limit are the field's byte at +26 and short at +27.
     */
    public static void open(int x, int y, int width, int height, boolean lines, int style, int limit) {
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        maxLength = limit > 0 ? limit : Integer.MAX_VALUE;
        text.setLength(0);
        lastKey = -1;
        active = true;
    }

    /** True while the box is open. */
    public static boolean isActive() {
        return active;
    }

    /** The text typed so far. */
    public static String getText() {
        return text.toString();
    }

    /** Closes the box. */
    public static void close() {
        active = false;
    }

    /** Width of one character cell in pixels (the field's byte at +25), 0 for the font's. */
    public static void setCharCellWidth(int width) {
        cellWidth = width;
    }

    /** Sets the kind of input the field takes (the field's byte at +24): 1 digits only. */
    public void setInputType(int type) {
        inputType = type;
    }

    /** Sets the text being edited. */
    public void setText(String value) {
        text.setLength(0);
        if (value != null) {
            text.append(value);
        }
    }

    /** Takes a key while the box is open; true when the key was used. */
    public static boolean keyTyped(int keyCode) {
        if (!active) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (keyCode == '*' || keyCode == -8 || keyCode == 8) {
            if (text.length() > 0) {
                text.setLength(text.length() - 1);
            }
            lastKey = -1;
        } else if (keyCode >= '0' && keyCode <= '9') {
            String letters = inputType == 1 ? String.valueOf((char) keyCode) : PHONE_KEYS[keyCode - '0'];
            if (keyCode == lastKey && now - lastKeyTime < 1000L && text.length() > 0) {
                lastKeyIndex = (lastKeyIndex + 1) % letters.length();
                text.setCharAt(text.length() - 1, letters.charAt(lastKeyIndex));
            } else if (text.length() < maxLength) {
                lastKeyIndex = 0;
                text.append(letters.charAt(0));
            }
            lastKey = keyCode;
            lastKeyTime = now;
        } else if (keyCode >= 32 && keyCode < 127 && inputType != 1) {
            if (text.length() < maxLength) {
                text.append((char) keyCode);
            }
            lastKey = -1;
        } else {
            return false;
        }
        return true;
    }

    /** Draws the box and its text with a cursor over the field. */
    public static void paint(Graphics g) {
        if (!active) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0x000000);
        g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        String shown = getText();
        int textX = boxX + 2;
        int textY = boxY + (boxHeight - MenuBuilder.font.getHeight() >> 1);
        g.setFont(MenuBuilder.font);
        int width = cellWidth > 0 ? cellWidth * shown.length() : MenuBuilder.font.stringWidth(shown);
        if (cellWidth > 0) {
            for (int i = 0; i < shown.length(); i++) {
                g.drawChar(shown.charAt(i), textX + i * cellWidth, textY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.drawString(shown, textX, textY, Graphics.TOP | Graphics.LEFT);
        }
        if ((GameState.timeTick & 4) == 0) {
            g.drawLine(textX + width, textY, textX + width, textY + MenuBuilder.font.getHeight());
        }
    }
}
