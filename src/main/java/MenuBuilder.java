import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's window manager and UI drawing helpers. Windows are Screens built from layout bytes
 * (Screen.loadData), one per window id; this class finds, opens, pushes, closes and clears them,
 * runs a layout's command ids (processCommand), shows the alert, text, data page and record list
 * windows that the packet handlers ask for, and paints the per-type overlays of ItemMenu. It also
 * holds the UI font and line height that text drawing everywhere uses, and the chat input state.
 * All state is static and shared by every caller.
 */
public final class MenuBuilder {

    // ========== Fonts and text metrics ==========

    /** The font every UI text is measured and drawn with. */
    public static Font font;
    /** Height of one text line in pixels (rows, bubbles and list entries step by it). */
    public static int bubbleWidth;
    /** Height of the scrolling text strip at the bottom of the screen. */
    public static int fontHeight;

    // ========== Windows ==========

    /** The window that has the input focus; a screen is focused only while it is this one. */
    public static Screen currentScreen;
    /** The text entry that a type 9 field of the current window writes into, null if none. */
    public static TextInputBox console = new TextInputBox();
    /** The unit that ItemMenu type 7936 paints, or null. */
    public static GameUnit activeRecord;

    // ========== Chat ==========

    /** Chat channel of the line being sent (2 also carries lastTime and currentTitle). */
    public static int mode;
    /** Channel of the last line sent (1 after a reset of the game view). */
    public static int currentMode;
    /** Texts that open a chat line, indexed by mode. */
    public static String[] statusTexts;
    /** Texts that follow statusTexts in a chat line, indexed by mode. */
    public static String[] choices;
    /** Id of the player that a mode 2 line goes to (the link target of currentTitle). */
    public static long lastTime;
    /** Name of the player that a mode 2 line goes to. */
    public static String currentTitle;
    /** A name kept by the chat window; cleared when the game view resets. */
    public static String savedName;

    // ========== Other state ==========

    /** Animation variant offset for each skin; a part's slot adds twice the offset plus the tone. */
    public static int[] skinOffsets;
    /** Cleared when a 1300 menu reply fails; the present code neither fills nor reads it. */
    public static Vector battleUnits;

    /** Windows built so far, by id; the open ones in order, the top one last */
    private static Hashtable windows = new Hashtable();
    private static Vector openWindows = new Vector();
    /** The layout table read by loadItemTable */
    private static byte[] layouts = new byte[0];

    private MenuBuilder() {
    }

    /** A message shown over the windows for three seconds, in its colour */
    private static String messageText;
    private static int messageColor;
    private static long messageEnd;
    /** True from a sequenced request until a reply frees a slot: a wait mark shows */
    private static boolean waiting;

    /** Paints the open windows, the top one last, and the message over them. */
    public static void paintWindows(Graphics g) {
        for (int i = 0; i < openWindows.size(); i++) {
            ((Screen) openWindows.elementAt(i)).paintFrame(g);
        }
        if (messageText != null && System.currentTimeMillis() < messageEnd) {
            g.setColor(0x202020);
            g.fillRect(0, 0, g.getClipWidth(), bubbleWidth);
            g.setColor(messageColor);
            drawTiled(g, messageText, g.getClipWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (waiting) {
            g.setColor(0xF4BE19);
            g.fillArc(g.getClipWidth() - 14, 4, 10, 10, (int) (GameState.timeTick * 45 % 360), 270);
        }
    }

    // ========== Finding windows ==========

    /** The window with this id. */
    public static Screen findScreen(int id) {
        Integer key = new Integer(id);
        Screen screen = (Screen) windows.get(key);
        // Each record of the layout table is a byte window id, a short length and the bytes
        // that Screen.loadData reads.
        for (int i = 0; screen == null && i < layouts.length; i += 3 + GameUtils.readUnsignedShort(layouts, i + 1)) {
            if ((layouts[i] & 0xff) == id) {
                screen = new Screen();
                screen.loadData(layouts, i + 3);
                windows.put(key, screen);
            }
        }
        return screen;
    }

    /** True while the window with this id is open. */
    public static boolean hasScreen(int id) {
        Screen screen = (Screen) windows.get(new Integer(id));
        return screen != null && openWindows.contains(screen);
    }

    /** The selected tab group window, whose selected option picks the record list shown. */
    public static Screen getSelectedGroup() {
        throw new IllegalStateException("job 9");
    }

    // ========== Opening and closing windows ==========

    /** Builds the windows and widgets that the game screen starts with. */
    public static void initWidgets() {
        throw new IllegalStateException("job 9");
    }

    /** Opens the window with this id. */
    public static void showWindowById(int id) {
        throw new IllegalStateException("job 9");
    }

    /** Puts an opened window on top and gives it the focus. */
    public static void pushWindow(Screen screen) {
        openWindows.removeElement(screen);
        openWindows.addElement(screen);
        currentScreen = screen;
        screen.reset();
    }

    /** Opens target from an entry of the window owner. */
    public static void openWindowAt(Screen owner, Screen target) {
        throw new IllegalStateException("job 9");
    }

    /** Closes a window. */
    public static void closeWindow(Screen screen) {
        screen.destroy();
        openWindows.removeElement(screen);
        currentScreen = openWindows.isEmpty() ? null : (Screen) openWindows.lastElement();
        if (currentScreen != null) {
            currentScreen.reset();
        }
    }

    /** Closes the window with this id. */
    public static void closeScreen(int id) {
        closeWindow(findScreen(id));
    }

    /** Closes the current window. */
    public static void closeScreen() {
        throw new IllegalStateException("job 9");
    }

    /** Closes a window with the back key (entry type 15). */
    public static void dismissWindow(Screen screen) {
        throw new IllegalStateException("job 9");
    }

    /** Closes every open window. */
    public static void clearWindows() {
        throw new IllegalStateException("job 9");
    }

    /** Hides the windows (the end of a data install). */
    public static void hide() {
        while (currentScreen != null) {
            closeWindow(currentScreen);
        }
    }

    // ========== Commands and input ==========

    /** Runs a layout's command id. */
    public static void processCommand(int command) {
        switch (command) {
            case GameState.COMMAND_LOGIN:
                GameState.login();
                break;
            case GameState.COMMAND_CREATE_CHARACTER:
                GameState.createCharacter();
                break;
            case GameState.COMMAND_PICK_CHARACTER:
            case GameState.COMMAND_PICK_CHARACTER + 1:
            case GameState.COMMAND_PICK_CHARACTER + 2:
            case GameState.COMMAND_PICK_CHARACTER + 3:
                GameState.pickCharacter(command - GameState.COMMAND_PICK_CHARACTER);
                break;
            default:
                throw new IllegalStateException("job 9");
        }
    }

    /** True when the current window offers this command. */
    public static boolean hasCommand(int command) {
        throw new IllegalStateException("job 9");
    }

    /** Gives the window manager the first chance at a window's input; true when handled. */
    public static boolean dispatchWindow(Screen screen) {
        // The windows of the start and the login take their input themselves.
        return false;
    }

    /** Shows the record list of the group option selected. */
    public static void dispatchWindow(int option) {
        throw new IllegalStateException("job 9");
    }

    /** Cursor keys of the ItemMenu types with their own cursor; true when handled. */
    public static boolean handleCursorMove(Screen screen) {
        throw new IllegalStateException("job 9");
    }

    /** A drop-down or selector (id at +27 or +25) changed to value. */
    public static void handleAction(int id, int value) {
        throw new IllegalStateException("job 9");
    }

    /** A list or grid (id at +25) chose value. */
    public static void handleSelect(int id, int value) {
        throw new IllegalStateException("job 9");
    }

    /** A list (id at +25) was confirmed on value. */
    public static void handleEvent2(int id, int value) {
        throw new IllegalStateException("job 9");
    }

    /** An option of a screen changed from previous (-1 when just set up) to option. */
    public static void handleEvent(Screen screen, int previous, int option) {
        throw new IllegalStateException("job 9");
    }

    /** A checkbox (id at +26, byte at +27) changed to checked. */
    public static void updateToggle(int id, boolean checked, int value) {
        throw new IllegalStateException("job 9");
    }

    /** A grid entry of dialog chose record, or null to drop the choice. */
    public static void selectRecord(Screen dialog, int entry, Record record) {
        throw new IllegalStateException("job 9");
    }

    /** Runs a tapped link of a text panel. */
    public static void handleCommand(ScrollPanel panel, int command, String value) {
        throw new IllegalStateException("job 8");
    }

    /** Shows the soft-key hint of the link under a panel's cursor (-1 for none). */
    public static void setMenuHint(Screen listener, int command) {
        throw new IllegalStateException("job 9");
    }

    /** Resets a window state list (header byte 28) when its window closes. */
    public static void resetState(int index) {
        throw new IllegalStateException("job 9");
    }

    // ========== Refreshing ==========

    /** Fills an entry of type 5 (grid) or an entry with flag 0x10000 of a screen. */
    public static void refreshItem(Screen screen, int entry) {
        throw new IllegalStateException("job 9");
    }

    /** Opens an entry with flag 0x10000 when it is selected. */
    public static void openItem(Screen screen, int entry) {
        throw new IllegalStateException("job 9");
    }

    /** Fills the option row template for row index before it is drawn. */
    public static void drawOption(int id, Screen row, int index, boolean selected, boolean changed) {
        throw new IllegalStateException("job 9");
    }

    /** Refreshes the menu of ItemMenu type 4992. */
    public static void refreshMenu() {
        throw new IllegalStateException("job 9");
    }

    /** Refreshes the window with this id. */
    public static void refreshMenu(int id) {
        throw new IllegalStateException("job 9");
    }

    /** A request slot was freed (timed out, answered or replayed from the cache). */
    public static void refreshView() {
        waiting = false;
    }

    /** A sequenced request went out and waits for its reply. */
    public static void refreshPending() {
        waiting = true;
    }

    /** Refreshes every open window (stats changed). */
    public static void refreshAll() {
        throw new IllegalStateException("job 9");
    }

    /** Refreshes the windows showing the data items. */
    public static void refreshDisplay() {
        throw new IllegalStateException("job 9");
    }

    /** Sets a flag of an entry of the window with this id. */
    public static void setScreenFlag(int id, int entry, boolean value) {
        throw new IllegalStateException("job 9");
    }

    /** Sets the text of an entry of the window with this id. */
    public static void setText(int id, int entry, String text) {
        throw new IllegalStateException("job 9");
    }

    // ========== Alerts and text ==========

    /** Shows a text in an alert. */
    public static void showAlert(String text) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a text in an alert in an RGB colour. */
    public static void showAlert(String text, int color) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a text in an RGB colour. */
    public static void showColoredAlert(String text, int color) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a message in an RGB colour. */
    public static void showColorMessage(String text, int color) {
        messageText = text;
        messageColor = color;
        messageEnd = System.currentTimeMillis() + 3000L;
    }

    /** Shows an error text. */
    public static void showError(String text) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a message (the install failure text). */
    public static void showMessage(String text) {
        showColorMessage(text, 0xFFFFFF);
    }

    /** Shows a task's compiled text, with the task that replaces it or null. */
    public static void showMessage(byte[] data, Task task) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a text page. */
    public static void showText(String text) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a text for a while. */
    public static void showTimedText(String text, int color, boolean flag) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a text entry page. */
    public static void showTextEntry(String text, int color, boolean flag) {
        throw new IllegalStateException("job 9");
    }

    /** Shows compiled text (ScrollPanel markup). */
    public static void showItem(int color, byte[] data, boolean flag) {
        throw new IllegalStateException("job 9");
    }

    /** Shows compiled text (ScrollPanel markup). */
    public static void showPanel(int color, byte[] data, boolean flag) {
        throw new IllegalStateException("job 9");
    }

    /** Shows compiled text (ScrollPanel markup). */
    public static void showBytes(byte[] data, int color, boolean flag) {
        throw new IllegalStateException("job 9");
    }

    /** Shows compiled text in the window part given by index. */
    public static void showIndexedBytes(int index, byte[] data, boolean flag) {
        throw new IllegalStateException("job 9");
    }

    // ========== Pages with soft keys ==========

    /** A page of compiled text with a title, two soft keys (text, command) and a record. */
    public static void showDataMessage(byte[] data, int color, String title, String leftText,
                                       int leftCommand, Record record, int flags) {
        throw new IllegalStateException("job 9");
    }

    /** A page of compiled text with a title and two soft keys (text, command) and a key. */
    public static void showDataDialog(byte[] data, int color, String title, String leftText,
                                      int leftCommand, String rightText, int rightCommand,
                                      byte[] key, int flags) {
        throw new IllegalStateException("job 9");
    }

    /** A service page of compiled text with a title and two soft keys (text, command). */
    public static void showDialogPage(byte[] data, int color, String title, String leftText,
                                      int leftCommand, String rightText, int rightCommand,
                                      byte[] key, boolean flag, int windowId, int flags) {
        throw new IllegalStateException("job 9");
    }

    /** A service page of plain text with a title and two soft keys (text, command). */
    public static void showTextPage(String text, int color, String title, String leftText,
                                    int leftCommand, String rightText, int rightCommand,
                                    byte[] key, int flags) {
        throw new IllegalStateException("job 9");
    }

    // ========== Data, records and tasks ==========

    /** Shows the data item list (table 2). */
    public static void showDataList() {
        throw new IllegalStateException("job 9");
    }

    /** Requests the items of a type for the window that lists them. */
    public static void requestItems(int type, boolean flag) {
        throw new IllegalStateException("job 9");
    }

    /** Shows the menu items of a resource type (the 1300 menu). */
    public static void sendItemsWithType(Record[] items, int type) {
        throw new IllegalStateException("job 9");
    }

    /** Text code of a resource type (texts 69 and on). */
    public static int getTypeCode(int type) {
        throw new IllegalStateException("job 9");
    }

    /** Title for a one-based title byte less one. */
    public static String getTitle(int index) {
        throw new IllegalStateException("job 9");
    }

    /** Name of an attribute for a one-based stats byte less one. */
    public static String getAttributeName(int index) {
        throw new IllegalStateException("job 9");
    }

    /** The record of the selected entry, or null. */
    public static Record getSelectedItem() {
        throw new IllegalStateException("job 9");
    }

    /** The record of the selected entry of a record window, or null. */
    public static Record getSelectedRecordItem() {
        throw new IllegalStateException("job 9");
    }

    /** The record that the record windows show. */
    public static Record getCurrentRecord() {
        throw new IllegalStateException("job 9");
    }

    /** Drops a record from the record windows. */
    public static void removeRecord(Record record) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a record entry. */
    public static void showEntry(Record record, boolean flag) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a record's details. */
    public static void showRecordDetail(Record record) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a record for editing. */
    public static void showRecordEditor(Record record) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a record's information. */
    public static void showRecordInfo(Record record) {
        throw new IllegalStateException("job 9");
    }

    /** Shows the current record's text again. */
    public static void showRecordText(boolean flag) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a list of records with an expiry hint and a name. */
    public static void showRecordList(Record[] records, int expiry, String name) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a page of records of a group under a title. */
    public static void showRecordGroup(Record[] records, String title, Record group, int decoration) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a set of records under a title. */
    public static void showRecordSet(String title, Record[] records) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a task's data. */
    public static void showDownload(Task task, byte[] data) {
        throw new IllegalStateException("job 9");
    }

    /** Shows a task's report. */
    public static void showReport(Task task) {
        throw new IllegalStateException("job 9");
    }

    /** Reads the item table that the item windows use (at a data reload). */
    public static void loadItemTable() {
        windows.clear();
        try {
            DataInputStream in = new DataInputStream(MenuBuilder.class.getResourceAsStream("/ui"));
            layouts = new byte[in.available()];
            in.readFully(layouts);
            in.close();
        } catch (Exception e) {
            layouts = new byte[0];
        }
    }

    // ========== Drawing ==========

    /** Draws a string with the UI font. */
    public static void drawTiled(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    /** Draws a character with the UI font. */
    public static void drawTiled(Graphics g, char c, int x, int y, int anchor) {
        g.setFont(font);
        g.drawChar(c, x, y, anchor);
    }

    /** Draws characters with the UI font. */
    public static void drawTiled(Graphics g, char[] chars, int offset, int length, int x, int y,
                                 int anchor) {
        g.setFont(font);
        g.drawChars(chars, offset, length, x, y, anchor);
    }

    /** Draws a line of text in the colour already set on g. */
    public static void drawTextLine(Graphics g, String text, int x, int y, int anchor) {
        drawTiled(g, text, x, y, anchor);
    }

    /** Draws characters of a text panel. */
    public static void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y,
                                 int anchor) {
        throw new IllegalStateException("job 9");
    }

    /** Draws icon id over width x height in an RGB colour. */
    public static void drawIcon(Graphics g, int x, int y, int id, int width, int height, int frame,
                                int color) {
        // The frame art is a plain panel of the colour.
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /** Draws emoticon index (0..38) of a text panel. */
    public static void drawEmoticon(Graphics g, int index, int x, int y) {
        throw new IllegalStateException("job 8");
    }

    // ========== ItemMenu overlays ==========

    /** Paints a unit in the entry at offset of the window with this id. */
    public static void paintItem(Graphics g, int id, GameUnit unit, int offset, boolean flag) {
        throw new IllegalStateException("job 9");
    }

    /** Paints the overlay of a window's entry at offset. */
    public static void paintWindow(Graphics g, Screen screen, int offset, boolean flag) {
        throw new IllegalStateException("job 9");
    }

    /** Overlay of ItemMenu type 4096. */
    public static void paintFooter(Graphics g) {
        throw new IllegalStateException("job 9");
    }

    /** Overlay of ItemMenu type 4800. */
    public static void paintList(Graphics g) {
        throw new IllegalStateException("job 9");
    }

    /** Overlay of ItemMenu type 4928. */
    public static void paintHeader(Graphics g) {
        throw new IllegalStateException("job 9");
    }

    /** Overlay of ItemMenu type 5120. */
    public static void paintDataList(Graphics g) {
        throw new IllegalStateException("job 9");
    }

    /** Overlay of ItemMenu type 5632. */
    public static void paintEntryPanel(Graphics g) {
        throw new IllegalStateException("job 9");
    }

    /** Overlay of ItemMenu type 8064. */
    public static void paintPreview(Graphics g) {
        throw new IllegalStateException("job 9");
    }

    /** Overlay of ItemMenu type 32766. */
    public static void paintRecordDetail(Graphics g) {
        throw new IllegalStateException("job 9");
    }

    /** Overlay of ItemMenu type 32767. */
    public static void paintOverview(Graphics g) {
        throw new IllegalStateException("job 9");
    }
}
