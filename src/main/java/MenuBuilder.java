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

    // ========== Job 9: windows, commands and texts of tools/data/ui.txt ==========

    public static final int MAIN_MENU = 100;
    public static final int ALERT_WINDOW = 101;
    public static final int TEXT_WINDOW = 102;
    public static final int PAGE_WINDOW = 103;
    public static final int SETTINGS = 105;
    /** The settings pages, one a tab */
    public static final byte[] SETTINGS_PAGES = {106, 107};
    /** Offsets of the text panel of the alert and the text page, and of the data page's title
     * and text panel */
    public static final int PANEL = 53;
    public static final int PAGE_TITLE = 53;
    public static final int PAGE_PANEL = 82;
    public static final int COMMAND_CLOSE = 4;
    public static final int COMMAND_MAIN_MENU = 5;
    public static final int COMMAND_SETTINGS = 6;
    /** Text slots: the map's soft key, the data page's two soft keys, the settings tab labels */
    public static final int MENU_LABEL = 561;
    public static final int PAGE_LEFT = 583;
    public static final int PAGE_RIGHT = 584;
    public static final int SETTINGS_LABELS = 575;
    /** Callback ids of the settings entries: the display checkboxes and the channel drop-down */
    public static final int TOGGLE_FLAG = 1;
    public static final int CHOICE_CHANNEL = 2;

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
        Screen[] open = new Screen[openWindows.size()];
        openWindows.copyInto(open);
        for (int i = 0; i < open.length; i++) {
            open[i].paintFrame(g);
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
                // A window whose header names a kind is an ItemMenu, which paints that kind.
                screen = GameUtils.readShort(layouts, i + 7) != 0 ? new ItemMenu() : new Screen();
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
        throw new IllegalStateException("job 15");
    }

    // ========== Opening and closing windows ==========

    /** Builds the windows and widgets that the game screen starts with. */
    public static void initWidgets() {
        throw new IllegalStateException("job 5");
    }

    /** Opens the window with this id. */
    public static void showWindowById(int id) {
        pushWindow(findScreen(id));
    }

    /** Puts an opened window on top and gives it the focus. */
    public static void pushWindow(Screen screen) {
        // The window below keeps its selection but loses the focus.
        if (currentScreen != null && currentScreen != screen) {
            currentScreen.unfocus(false);
        }
        openWindows.removeElement(screen);
        openWindows.addElement(screen);
        currentScreen = screen;
        screen.reset();
    }

    /** Opens target from an entry of the window owner. */
    public static void openWindowAt(Screen owner, Screen target) {
        // The owner stays open under the target; the key that opened it is spent.
        pushWindow(target);
        GameState.resetKeys();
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
        if (currentScreen != null) {
            closeWindow(currentScreen);
        }
    }

    /** Closes a window with the back key (entry type 15). */
    public static void dismissWindow(Screen screen) {
        GameState.keyFlags &= 7;
        closeWindow(screen);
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
            case COMMAND_CLOSE:
                closeScreen();
                break;
            case COMMAND_MAIN_MENU:
                showWindowById(MAIN_MENU);
                break;
            case COMMAND_SETTINGS: {
                // The settings tab window: its checkboxes show the flag mask as it is now.
                String[] labels = new String[SETTINGS_PAGES.length];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = ResourceStore.texts[SETTINGS_LABELS + i];
                    findScreen(SETTINGS_PAGES[i]).runEntriesOfType(20);
                }
                findScreen(SETTINGS).setOptions(SETTINGS, labels, SETTINGS_PAGES);
                break;
            }
            case 1126:
                throw new IllegalStateException("job 10");
            case 113:
            case 1001:
            case 1036:
            case 3045:
            case 3080:
                throw new IllegalStateException("job 11");
            case 3071:
            case 3072:
                throw new IllegalStateException("job 15");
            case 3093:
                throw new IllegalStateException("job 18");
            default:
                // 3088 + a resource type: an entry of the 1300 menu.
                if (command >= 3088 && command < 3093) {
                    throw new IllegalStateException("job 18");
                }
                break;
        }
    }

    /** True when the current window offers this command. */
    public static boolean hasCommand(int command) {
        // The entries of the current window (its header first) that run this command on fire.
        Screen screen = currentScreen;
        for (int i = 0; screen != null && i < screen.layout.length; i += ColorPalette.widths[screen.getShort(i) & 63]) {
            if (screen.getShort(i + 20) == command) {
                return true;
            }
        }
        return false;
    }

    /** Gives the window manager the first chance at a window's input; true when handled. */
    public static boolean dispatchWindow(Screen screen) {
        // The windows of the start and the login take their input themselves.
        return false;
    }

    /** Shows the record list of the group option selected. */
    public static void dispatchWindow(int option) {
        throw new IllegalStateException("job 15");
    }

    /** Cursor keys of the ItemMenu types with their own cursor; true when handled. */
    public static boolean handleCursorMove(Screen screen) {
        throw new IllegalStateException("job 9");
    }

    /** A drop-down or selector (id at +27 or +25) changed to value. */
    public static void handleAction(int id, int value) {
        switch (id) {
            case CHOICE_CHANNEL:
                mode = value;
                break;
        }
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
        // A tab window shows the page of the option chosen, which takes the focus inside it.
        Screen page = findScreen(screen.parentIndex);
        if (previous != -1 && page != null) {
            page.unfocus(false);
            page.active = false;
        }
        screen.setOption(option);
        screen.parentIndex = screen.childIds[option];
        screen.reset();
    }

    /** A checkbox (id at +26, byte at +27) changed to checked. */
    public static void updateToggle(int id, boolean checked, int value) {
        switch (id) {
            case TOGGLE_FLAG:
                // A bit of the settings flag mask (1 names shown, 2 other players shown).
                GameState2.flagMask = checked ? GameState2.flagMask | 1 << value : GameState2.flagMask & ~(1 << value);
                if (GameState.network != null) {
                    Packet.sendSyncRequest();
                }
                break;
        }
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
        if (hasScreen(id)) {
            findScreen(id).reset();
        }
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
        // The counters (entry type 10) of the open windows show the new stats.
        for (int i = 0; i < openWindows.size(); i++) {
            ((Screen) openWindows.elementAt(i)).runEntriesOfType(10);
        }
    }

    /** Refreshes the windows showing the data items. */
    public static void refreshDisplay() {
        // The grids (entry type 5) of the open windows load their tables again.
        for (int i = 0; i < openWindows.size(); i++) {
            ((Screen) openWindows.elementAt(i)).runEntriesOfType(5);
        }
    }

    /** Sets a flag of an entry of the window with this id. */
    public static void setScreenFlag(int id, int entry, boolean value) {
        throw new IllegalStateException("job 17");
    }

    /** Sets the text of an entry of the window with this id. */
    public static void setText(int id, int entry, String text) {
        findScreen(id).setText(entry + 22, text);
    }

    // ========== Alerts and text ==========

    /** Shows a text in an alert. */
    public static void showAlert(String text) {
        showAlert(text, -1);
    }

    /** Shows a text in an alert in an RGB colour. */
    public static void showAlert(String text, int color) {
        showBytes(new ScrollPanel().compileText(text, color), color, true);
    }

    /** Shows a message in an RGB colour. */
    public static void showColorMessage(String text, int color) {
        messageText = text;
        messageColor = color;
        messageEnd = System.currentTimeMillis() + 3000L;
    }

    /** Shows an error text. */
    public static void showError(String text) {
        showAlert(text, 0xFF0000);
    }

    /** Shows a message (the install failure text). */
    public static void showMessage(String text) {
        showColorMessage(text, 0xFFFFFF);
    }

    /** Shows a task's compiled text, with the task that replaces it or null. */
    public static void showMessage(byte[] data, Task task) {
        throw new IllegalStateException("job 13");
    }

    /** Shows a text page. */
    public static void showText(String text) {
        Screen window = findScreen(TEXT_WINDOW);
        window.getItem(PANEL).load(new ScrollPanel().compileText(text, -1));
        showPanelWindow(window, true);
    }

    /** Shows a text for a while. */
    public static void showTimedText(String text, int color, boolean flag) {
        showColorMessage(text, color == -1 ? 0xFFFFFF : color);
    }

    /** Shows a text entry page. */
    public static void showTextEntry(String text, int color, boolean flag) {
        throw new IllegalStateException("job 11");
    }

    /**
     * Shows compiled text (ScrollPanel markup) in the alert. With flag the alert keeps the focus
     * until a key closes it; without, it closes itself after three seconds. The colours are those
     * the text was compiled with (color is the one it was compiled with, -1 the panel's).
     */
    public static void showBytes(byte[] data, int color, boolean flag) {
        Screen window = findScreen(ALERT_WINDOW);
        window.getItem(PANEL).load(data);
        showPanelWindow(window, flag);
    }

    /** Shows compiled text in the window part given by index. */
    public static void showIndexedBytes(int index, byte[] data, boolean flag) {
        throw new IllegalStateException("job 13");
    }

    /** Opens a window of text: with wait, it closes on a key; else after 30 frames. */
    private static void showPanelWindow(Screen window, boolean wait) {
        window.setByte(22, wait ? 1 : 3);
        window.timer = 30;
        pushWindow(window);
    }

    // ========== Pages with soft keys ==========

    /** A page of compiled text with a title, two soft keys (text, command) and a record. */
    public static void showDataMessage(byte[] data, int color, String title, String leftText,
                                       int leftCommand, Record record, int flags) {
        showDataDialog(data, color, title, leftText, leftCommand, null, -1, null, flags);
        findScreen(PAGE_WINDOW).setScript(record);
    }

    /** A page of compiled text with a title and two soft keys (text, command) and a key. */
    public static void showDataDialog(byte[] data, int color, String title, String leftText,
                                      int leftCommand, String rightText, int rightCommand,
                                      byte[] key, int flags) {
        // The data page: the title, the text, and the soft keys with their commands (the right one
        // closes the page when none is given); the page's script holds the key it was given.
        Screen window = findScreen(PAGE_WINDOW);
        window.setText(PAGE_TITLE + 22, title == null ? "" : title);
        window.getItem(PAGE_PANEL).load(data);
        window.setDialogText(true, leftText, leftCommand);
        window.setDialogText(false, rightCommand == -1 ? ResourceStore.texts[574] : rightText,
                rightCommand == -1 ? COMMAND_CLOSE : rightCommand);
        window.setEntryFlag(0, 2, leftText != null);
        window.setScript(key);
        pushWindow(window);
    }

    /** A service page of compiled text with a title and two soft keys (text, command). */
    public static void showDialogPage(byte[] data, int color, String title, String leftText,
                                      int leftCommand, String rightText, int rightCommand,
                                      byte[] key, boolean flag, int windowId, int flags) {
        throw new IllegalStateException("job 11");
    }

    /** A service page of plain text with a title and two soft keys (text, command). */
    public static void showTextPage(String text, int color, String title, String leftText,
                                    int leftCommand, String rightText, int rightCommand,
                                    byte[] key, int flags) {
        showDataDialog(new ScrollPanel().compileText(text, color), color, title, leftText, leftCommand,
                rightText, rightCommand, key, flags);
    }

    // ========== Data, records and tasks ==========

    /** Shows the data item list (table 2). */
    public static void showDataList() {
        throw new IllegalStateException("job 10");
    }

    /** Requests the items of a type for the window that lists them. */
    public static void requestItems(int type, boolean flag) {
        throw new IllegalStateException("job 10");
    }

    /** Shows the menu items of a resource type (the 1300 menu). */
    public static void sendItemsWithType(Record[] items, int type) {
        throw new IllegalStateException("job 18");
    }

    /** Text code of a resource type (texts 69 and on). */
    public static int getTypeCode(int type) {
        throw new IllegalStateException("job 18");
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
        throw new IllegalStateException("job 15");
    }

    /** Drops a record from the record windows. */
    public static void removeRecord(Record record) {
        throw new IllegalStateException("job 15");
    }

    /** Shows a record entry. */
    public static void showEntry(Record record, boolean flag) {
        throw new IllegalStateException("job 14");
    }

    /** Shows a record's details. */
    public static void showRecordDetail(Record record) {
        throw new IllegalStateException("job 14");
    }

    /** Shows a record for editing. */
    public static void showRecordEditor(Record record) {
        throw new IllegalStateException("job 14");
    }

    /** Shows a record's information. */
    public static void showRecordInfo(Record record) {
        throw new IllegalStateException("job 15");
    }

    /** Shows the current record's text again. */
    public static void showRecordText(boolean flag) {
        throw new IllegalStateException("job 14");
    }

    /** Shows a list of records with an expiry hint and a name. */
    public static void showRecordList(Record[] records, int expiry, String name) {
        throw new IllegalStateException("job 15");
    }

    /** Shows a page of records of a group under a title. */
    public static void showRecordGroup(Record[] records, String title, Record group, int decoration) {
        throw new IllegalStateException("job 15");
    }

    /** Shows a set of records under a title. */
    public static void showRecordSet(String title, Record[] records) {
        throw new IllegalStateException("job 15");
    }

    /** Shows a task's data. */
    public static void showDownload(Task task, byte[] data) {
        throw new IllegalStateException("job 13");
    }

    /** Shows a task's report. */
    public static void showReport(Task task) {
        throw new IllegalStateException("job 13");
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
        // The unit stands on the middle of the entry's bottom edge; flag is drawAt's last flag.
        Screen window = findScreen(id);
        unit.drawAt(g, window.getAbsoluteX(offset) + (window.getWidth(offset) >> 1),
                window.getAbsoluteY(offset) + window.getHeight(offset), false, false, flag);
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
