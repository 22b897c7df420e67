import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's window manager and UI drawing helpers. Windows are Screens built from layout bytes
 * (Screen.loadData), one per window id; this class finds, opens, pushes, closes and clears them,
 * runs a layout's command ids (processCommand), shows the alert, text, data page and record list
 * windows that the packet handlers ask for, and paints the per-type overlays of ItemMenu. It also
 * holds the UI font and line height that text drawing everywhere uses, and the chat input state.
 * All state is static and shared by every caller.
 */
public final class MenuBuilder {

    // ========== Windows, commands and texts of tools/data/ui.txt ==========

    public static final int MAIN_MENU = 100;
    public static final int ALERT_WINDOW = 101;
    /** The note at the top of the screen that closes itself (the quest progress note) */
    public static final int NOTE_WINDOW = 8;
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
    /** The topics window: a list of topics (row template window 108, callback id 3; confirming
     * a row opens its text page) over a grid of the equipment slots (table 2) */
    public static final int TOPICS_WINDOW = 140;
    public static final int TOPICS_LIST = 82;
    public static final int COMMAND_TOPICS = 20;
    public static final int CHOICE_TOPIC = 3;
    /** Text slots: the topic labels, their text pages, the row template's line, titles and
     * attribute names (a one-based byte less one indexes them) */
    public static final int TOPIC_LABELS = 601;
    public static final int TOPIC_COUNT = 6;
    public static final int TOPIC_PAGES = 611;
    public static final int ROW_TEXT = 608;
    public static final int TITLE_NAMES = 620;
    public static final int ATTRIBUTE_NAMES = 640;

    // ========== The bag, the equipment and the item selection ==========

    /** The bag (grid of table 1), the equipment (table 2), the data items (table 3) and the
     * selection window (0, the grid of the category a hand-in or a sale asks for) */
    public static final int BAG = 16;
    public static final int EQUIPMENT = 160;
    public static final int DATA_ITEMS = 161;
    public static final int SELECTION = 0;
    /** Layout offset of the grid of each of these windows */
    public static final int ITEM_GRID = 29;
    public static final int COMMAND_OPEN_BAG = 40;
    public static final int COMMAND_OPEN_EQUIPMENT = 41;
    public static final int COMMAND_ITEM_DETAILS = 42;
    public static final int COMMAND_ITEM_USE = 43;
    public static final int COMMAND_ITEM_TAKE_OFF = 44;
    public static final int COMMAND_ITEM_DROP = 45;
    public static final int COMMAND_HAND_IN = 46;
    public static final int COMMAND_SELL = 47;
    public static final int COMMAND_SELECTION_DONE = 48;
    public static final int COMMAND_SELECTION_TOGGLE = 49;
    /** Text slot of the low-durability warning */
    public static final int WORN_WARNING = 700;
    /** The id a hand-in goes to (604, 605); the category and kind (605 or 1267) of the selection */
    public static long offerId;
    public static int selectionType;
    public static boolean selectionFormal;

    // ========== The shop (windows 81, 170 and 171 of tools/data/ui.txt) ==========

    public static final int SHOP = 81;
    public static final int TRADE = 170;
    public static final int SELL_LIST = 171;
    /** Entry offsets: the shop's title, discount line and first goods row; the trade window's
     * title, text panel and count field; the sell list's first row. Rows are buttons of 32 bytes. */
    public static final int SHOP_TITLE = 53;
    public static final int SHOP_STATUS = 82;
    public static final int SHOP_ROWS = 107;
    public static final int TRADE_TITLE = 53;
    public static final int TRADE_PANEL = 82;
    public static final int TRADE_COUNT = 107;
    public static final int SELL_ROWS = 82;
    public static final int ROW_SIZE = 32;
    public static final int ROW_COUNT = 6;
    public static final int COMMAND_GOODS = 50;
    public static final int COMMAND_TRADE = 51;
    public static final int COMMAND_ASK = 52;
    public static final int COMMAND_SELL_LIST = 53;
    public static final int COMMAND_BAG_ITEM = 54;
    /** Labels of the trade window's text: the price, the count the money buys */
    public static final int PRICE_LABEL = 773;
    public static final int AFFORD_LABEL = 774;

    /** The open shop's goods, the items the sell list shows, and the one the trade window trades */
    private static Record[] goods = new Record[0];
    private static Record[] bagRows = new Record[0];
    private static Record traded;
    /** True while the trade window sells an item of the bag, false while it buys goods */
    private static boolean selling;

    /** Labels the shop's rows: each goods' name, price and how many the money buys. */
    private static void showGoods(Screen shop) {
        for (int i = 0; i < ROW_COUNT; i++) {
            int row = SHOP_ROWS + i * ROW_SIZE;
            shop.setEntryFlag(row, 9, i < goods.length);
            if (i < goods.length) {
                shop.setText(row + 22, goods[i].getName() + " " + goods[i].getPrice() + " ("
                        + Player.computeRate(goods[i]) + ")");
            }
        }
    }

    /** Fills the sell list: the items of the bag (table 0), one a row. */
    private static void showBagRows() {
        Vector items = new Vector();
        Record[] bag = Player.slotTables[0];
        for (int i = 0; bag != null && i < bag.length && items.size() < ROW_COUNT; i++) {
            if (bag[i] != null) {
                items.addElement(bag[i]);
            }
        }
        bagRows = new Record[items.size()];
        items.copyInto(bagRows);
        Screen list = findScreen(SELL_LIST);
        for (int i = 0; i < ROW_COUNT; i++) {
            int row = SELL_ROWS + i * ROW_SIZE;
            list.setEntryFlag(row, 9, i < bagRows.length);
            if (i < bagRows.length) {
                list.setText(row + 22, bagRows[i].getName() + " x" + bagRows[i].getVolume());
            }
        }
    }

    /** Opens the trade window on goods of the shop or an item of the bag, with a count of 1. */
    private static void openTrade(Record record, boolean sell) {
        traded = record;
        selling = sell;
        Screen trade = findScreen(TRADE);
        trade.setText(TRADE_TITLE + 22, record.getName());
        trade.setText(TRADE_COUNT + 22, "1");
        String text = record.getDescription() == null ? "" : record.getDescription();
        if (!sell) {
            text = ResourceStore.getText(PRICE_LABEL) + record.getPrice() + "\n" + ResourceStore.getText(AFFORD_LABEL)
                    + Player.computeRate(record) + "\n" + text;
        }
        trade.getItem(TRADE_PANEL).load(new ScrollPanel().compileText(text, -1));
        openWindowAt(currentScreen, trade);
    }

    // ========== The mall (tools/data/ui.txt window 82) ==========

    public static final int MALL = 82;
    /** Entry offsets: the discount line, the type cycler, the first of six rows (ROW_SIZE apart) */
    public static final int MALL_STATUS = 82;
    public static final int MALL_TYPES = 107;
    public static final int MALL_ROWS = 135;
    /** Commands: open the mall (the type last shown), a row; the cycler's callback id */
    public static final int COMMAND_MALL = 140;
    public static final int COMMAND_MALL_ROW = 141;
    public static final int CHOICE_MALL_TYPE = 18;
    /** The entries of the menu shown and its type */
    private static Record[] mallItems = new Record[0];
    private static int mallType;

    // ========== The quest log (tools/data/ui.txt window 62) ==========

    public static final int QUEST_LOG = 62;
    /** The log's task rows (buttons, 32 bytes each from offset QUEST_ROW), commands 60 and on */
    public static final int QUEST_ROW = 82;
    public static final int QUEST_ROWS = 5;
    public static final int COMMAND_QUEST_ROW = 60;
    /** Commands on the task shown: take up (500), abandon (501), turn in (504), its details; and
     * on the log's selected row: track or stop tracking (506) */
    public static final int COMMAND_TAKE_UP = 65;
    public static final int COMMAND_ABANDON = 66;
    public static final int COMMAND_TURN_IN = 67;
    public static final int COMMAND_TRACK = 68;
    public static final int COMMAND_QUEST_DETAILS = 69;
    /** Text slots of the soft keys of a task's page: take up, abandon, turn in, details */
    public static final int QUEST_LABELS = 801;
    /** The task whose page is shown (its details, or a turn-in's follow-up) */
    public static Task shownTask;

    // ========== A player's profile (views of 309, pictures of 310) ==========

    /** The profile (ItemMenu kind 32766), the pet page (kind 6208) and a player's actions */
    public static final int PROFILE_WINDOW = 4;
    public static final int PET_WINDOW = 49;
    public static final int PLAYER_ACTIONS = 200;
    /** Commands: 70 + a view kind of 309 (0 details, 1 members, 2 pet) for the player whose
     * actions are open; 73 the next member's picture (310); 74 the own player's actions */
    public static final int COMMAND_PROFILE = 70;
    public static final int COMMAND_PICTURE = 73;
    public static final int COMMAND_OWN_PROFILE = 74;
    /** Entry offsets: profile name 53, looks 82, member name 106, panel 135; pet looks 125 (the
     * offset ItemMenu kind 6208 paints at), name 149, panel 178; actions title 53 */
    public static final int PROFILE_NAME = 53;
    public static final int PROFILE_LOOKS = 82;
    public static final int PROFILE_MEMBER = 106;
    public static final int PROFILE_PANEL = 135;
    public static final int PET_NAME = 149;
    public static final int PET_PANEL = 178;
    /** Text slots: soft keys members (852) and picture (853); labels of the details code and
     * amount (859, 860), of attributes 0-27 (862-889), 37 and 38 (890, 891), of a member's
     * short (898) and a skill's level (899) */
    public static final int TEXT_MEMBERS = 852;
    public static final int TEXT_PICTURE = 853;
    public static final int TEXT_DETAILS = 859;
    public static final int TEXT_ATTRIBUTES = 862;
    public static final int TEXT_MEMBER_SHORT = 898;
    public static final int TEXT_SKILL_LEVEL = 899;

    /** The player whose actions window is open */
    public static long profileId;
    public static String profileName;
    /** The member of the members view whose picture shows (-1 none), and the picture */
    private static int memberIndex = -1;
    private static Image memberPicture;

    // ========== Pets (Player.pets, each a Record.readStats record) ==========

    /** The pets (ItemMenu kind 6144: it paints the chosen pet at offset 128); its list's rows
     * are the topics' row template */
    public static final int PETS_WINDOW = 47;
    /** Entry offset of the pets list */
    public static final int PETS_LIST = 181;
    /** Commands: 130 the pets, 131 summon or withdraw the chosen pet (1803), 132 its next
     * skill (1806), 133 its page (window 49) */
    public static final int COMMAND_PETS = 130;
    public static final int COMMAND_PET_ACTIVE = 131;
    public static final int COMMAND_PET_SKILL = 132;
    public static final int COMMAND_PET_PAGE = 133;
    /** The list's id (+25) */
    public static final int CHOICE_PET = 4;
    /** Text of the mark of the pet that follows */
    public static final int PET_MARK = 941;
    /** The skill the next 1806 uses, in turn */
    private static int petSkill;

    // ========== The record browser (windows 25, 92 and 28) ==========

    /** The browser (its first entry, the category cycler, holds the group option), a record's
     * page, the players a record can go to (1201) */
    public static final int RECORDS = 25;
    public static final int RECORD_PAGE = 92;
    public static final int RECIPIENTS = 28;
    /** Entry offsets: the browser's page line, records list and search field; the title (also
     * the recipients'), panel, rating and data fields of a record's page; the recipients list */
    public static final int RECORD_LINE = 57;
    public static final int RECORD_ROWS = 86;
    public static final int RECORD_SEARCH = 212;
    public static final int RECORD_TITLE = 53;
    public static final int RECORD_PANEL = 82;
    public static final int RECORD_RATING = 107;
    public static final int RECORD_DATA = 169;
    public static final int RECIPIENT_ROWS = 82;
    /** Commands: the browser, previous and next page, search by name (1207) and by text (1204);
     * on a record's page: rate (1205), delete (1206), attach the data typed (1208), act (1203),
     * the players it can go to (1201) */
    public static final int COMMAND_RECORDS = 120;
    public static final int COMMAND_RECORD_PREVIOUS = 121;
    public static final int COMMAND_RECORD_NEXT = 122;
    public static final int COMMAND_RECORD_BY_NAME = 123;
    public static final int COMMAND_RECORD_BY_TEXT = 124;
    public static final int COMMAND_RECORD_RATE = 125;
    public static final int COMMAND_RECORD_DELETE = 126;
    public static final int COMMAND_RECORD_ATTACH = 127;
    public static final int COMMAND_RECORD_ACT = 128;
    public static final int COMMAND_RECIPIENTS = 129;
    /** Callback ids: the category cycler, the records list (a row opens its record, 1202), the
     * recipients list (a row chooses that player, 1209) */
    public static final int CHOICE_CATEGORY = 15;
    public static final int CHOICE_RECORD = 16;
    public static final int CHOICE_RECIPIENT = 17;

    // ========== Fonts and text metrics ==========

    /** The font every UI text is measured and drawn with. */
    public static Font font;
    /** Height of one text line in pixels (rows, bubbles and list entries step by it). */
    public static int lineHeight;
    /** Height of the scrolling text strip at the bottom of the screen. */
    public static int fontHeight;

    // ========== Windows ==========

    /** The window that has the input focus; a screen is focused only while it is this one. */
    public static Screen currentScreen;
    /** The text entry that a type 9 field of the current window writes into, null if none. */
    public static TextInputBox console = new TextInputBox();
    /** The unit that ItemMenu type 7936 paints, or null. */
    public static GameUnit activeUnit;

    // ========== Chat ==========

    /** Chat channel of the line being sent (2 also carries whisperId and whisperName). */
    public static int mode;
    /** Channel of the last line sent (1 after a reset of the game view). */
    public static int currentMode;
    /** Texts that open a chat line, indexed by mode. */
    public static String[] channelTags;
    /** Texts that follow channelTags in a chat line, indexed by mode. */
    public static String[] channelNames;
    /** Id of the player that a mode 2 line goes to (the link target of whisperName). */
    public static long whisperId;
    /** Name of the player that a mode 2 line goes to. */
    public static String whisperName;
    /** A name kept by the chat window; cleared when the game view resets. */
    public static String savedName;

    // ========== The chat window (tools/data/ui.txt window 1) ==========

    public static final int CHAT_WINDOW = 1;
    /** Offsets of the channel cycler, the line field and the panel of the lines received */
    public static final int CHAT_CHOICE = 29;
    public static final int CHAT_FIELD = 57;
    public static final int CHAT_PANEL = 87;
    /** Commands: open the chat, send the field's line, whisper to the player of the actions page */
    public static final int COMMAND_CHAT = 30;
    public static final int COMMAND_SEND = 31;
    public static final int COMMAND_WHISPER = 32;
    /** Text slots: the cycler labels, the channel names, the whisper soft key, the actions page */
    public static final int CHAT_LABELS = 650;
    public static final int CHAT_CHANNELS = 653;
    public static final int CHAT_HINT = 660;
    /** The lines the chat window keeps */
    public static final int CHAT_LINES = 20;
    /** The lines received (compiled markup), the newest last */
    private static Vector chatLines = new Vector();
    /** Id of the player of the actions page (a tapped name), savedName its name */
    private static long savedId;

    // ========== Other state ==========

    /** Animation variant offset for each skin; a part's slot adds twice the offset plus the tone. */
    public static int[] skinOffsets;
    /** Cleared when a 1300 menu reply fails; the present code neither fills nor reads it. */
    public static Vector battleUnits;

    /** Windows built so far, by id; the open ones in order, the top one last */
    private static Hashtable windows = new Hashtable();
    private static Vector openWindows = new Vector();
    /** The layout table read by loadLayouts */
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
        // Only the top window sees the soft keys, so a soft key closes the top window only.
        int softKeys = GameState.keyFlags & (GameState.KEY_SOFT_LEFT | GameState.KEY_SOFT_RIGHT);
        for (int i = 0; i < open.length; i++) {
            GameState.keyFlags = i < open.length - 1 ? GameState.keyFlags & ~softKeys : GameState.keyFlags | softKeys;
            open[i].paintFrame(g);
        }
        if (messageText != null && System.currentTimeMillis() < messageEnd) {
            g.setColor(0x202020);
            g.fillRect(0, 0, g.getClipWidth(), lineHeight);
            g.setColor(messageColor);
            drawText(g, messageText, g.getClipWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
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
        return findScreen(RECORDS);
    }

    // ========== Opening and closing windows ==========

    /** Puts the game screen's windows back to their first state (the game view reset): every
     * window closes (a tab window's option goes back to 0 unless it keeps it), and the chat
     * window keeps no line of the last character's. */
    public static void initWidgets() {
        hide();
        chatLines.removeAllElements();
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
            case COMMAND_CHAT:
                openChat();
                break;
            case COMMAND_SEND: {
                String line = GameState.fieldText(findScreen(CHAT_WINDOW), CHAT_FIELD);
                if (line.length() > 0) {
                    Packet.sendChatMessage(line);
                    console.setText("");
                }
                break;
            }
            case COMMAND_WHISPER:
                // The whisper goes to the player of the actions page (mode 2).
                closeScreen();
                mode = 2;
                whisperId = savedId;
                whisperName = savedName;
                openChat();
                break;
            case COMMAND_TOPICS: {
                // The grid loads the equipment table once there is one; the list starts at its top.
                Screen window = findScreen(TOPICS_WINDOW);
                window.setScript(new Record(0, 1));
                if (Player.tablesReady) {
                    window.runEntriesOfType(5);
                }
                window.scrollEntry(TOPICS_LIST, TOPIC_COUNT, 0);
                pushWindow(window);
                break;
            }
            case COMMAND_QUEST_ROW:
            case COMMAND_QUEST_ROW + 1:
            case COMMAND_QUEST_ROW + 2:
            case COMMAND_QUEST_ROW + 3:
            case COMMAND_QUEST_ROW + 4:
                // A row of the log: its task's details (503).
                if (command - COMMAND_QUEST_ROW < GameState.taskList.size()) {
                    NetworkClient.sendTaskDetailsRequest(((Task) GameState.taskList.elementAt(command - COMMAND_QUEST_ROW)).id);
                }
                break;
            case COMMAND_TAKE_UP:
            case COMMAND_ABANDON:
            case COMMAND_TURN_IN:
                // The task's page closes; the reply brings the task's new state.
                closeScreen(PAGE_WINDOW);
                if (command == COMMAND_TAKE_UP) {
                    NetworkClient.sendTakeUp(shownTask.id);
                } else if (command == COMMAND_ABANDON) {
                    NetworkClient.sendAbandon(shownTask.id);
                } else {
                    NetworkClient.sendTurnIn(shownTask.id);
                }
                break;
            case COMMAND_TRACK: {
                int row = (findScreen(QUEST_LOG).selected - QUEST_ROW) / ROW_SIZE;
                if (row >= 0 && row < GameState.taskList.size()) {
                    Task task = (Task) GameState.taskList.elementAt(row);
                    NetworkClient.sendTrack(task.id, task.tracked == Task.TRACKED ? 0 : 1);
                }
                break;
            }
            case COMMAND_QUEST_DETAILS:
                showReport(shownTask);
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
            case COMMAND_OPEN_BAG:
            case COMMAND_OPEN_EQUIPMENT:
                // The grid lists the table as it is; the 600 reply brings it up to date.
                showItemWindow(command == COMMAND_OPEN_BAG ? BAG : EQUIPMENT);
                NetworkClient.sendSelectRequest(0, 0, true);
                break;
            case COMMAND_ITEM_DETAILS: {
                // A bag item's page (601 type 7: its count, its place) offers its use; an
                // equipped item's page is 601 type 2 with its place.
                Record item = currentScreen.getCurrentScript();
                if (item != null && currentScreen == findScreen(BAG)) {
                    NetworkClient.sendItemPageRequest(7, item.getId(), item.getVolume());
                } else if (item != null) {
                    NetworkClient.sendItemPageRequest(2, item.getId(), 0);
                }
                break;
            }
            case COMMAND_ITEM_USE:
            case 1126: {
                // The bag's item (the grid's chosen cell; 1126: the one on its page) is equipped
                // when it has a place on the body, else used; a requirement it fails shows instead.
                Record item = command == 1126 ? (Record) findScreen(PAGE_WINDOW).getScript() : cellRecord(currentScreen, ITEM_GRID);
                if (command == 1126) {
                    closeScreen();
                }
                if (item != null && Record.getRequirementError(item) != null) {
                    showError(Record.getRequirementError(item));
                } else if (item != null) {
                    NetworkClient.sendAction(item.getEquipSlot() >= 0 ? 3 : 2, 1, item.getId(), 0);
                }
                break;
            }
            case COMMAND_ITEM_TAKE_OFF:
            case COMMAND_ITEM_DROP: {
                // The item of the grid's chosen cell.
                Record item = cellRecord(currentScreen, ITEM_GRID);
                if (item != null && command == COMMAND_ITEM_DROP) {
                    NetworkClient.sendAction(1, 1, item.getId(), item.getVolume());
                } else if (item != null) {
                    NetworkClient.sendAction(4, 2, item.getId(), 0);
                }
                break;
            }
            case COMMAND_HAND_IN:
                // To the NPC the player talked to last (its owner id), which answers with the
                // category of items it takes.
                offerId = talkedTo;
                NetworkClient.sendHandInOffer(offerId);
                break;
            case COMMAND_SELL:
                requestItems(6, false);
                break;
            case COMMAND_SELECTION_TOGGLE: {
                // Mark 4 of an item (cleared when the grid loads again) chooses it.
                Record item = currentScreen.getCurrentScript();
                if (item != null && item.hasFlags(4)) {
                    item.clearFlags(4);
                } else if (item != null) {
                    item.setFlags(4);
                }
                break;
            }
            case COMMAND_SELECTION_DONE: {
                Record[] items = findScreen(SELECTION).getScriptArray(ITEM_GRID);
                Record[] chosen = new Record[items == null ? 0 : items.length];
                int count = 0;
                for (int i = 0; i < chosen.length; i++) {
                    if (items[i] != null && items[i].hasFlags(4)) {
                        chosen[i] = items[i];
                        count++;
                    }
                }
                NetworkClient.sendItems(offerId, selectionType, chosen, count, selectionFormal);
                break;
            }
            case COMMAND_PROFILE:
            case COMMAND_PROFILE + 1:
            case COMMAND_PROFILE + 2: {
                // A view of the player's profile (309); the pet view names the pet that follows
                // the player on the map (0 when none does).
                GameUnit avatar = GameUnit.findBySerial(profileId, 32);
                NetworkClient.sendProfileRequest(profileId, command - COMMAND_PROFILE,
                        avatar != null && avatar.hasBits(256) ? avatar.parentSerial : 0L);
                break;
            }
            case COMMAND_PICTURE:
                showMembers(true);
                break;
            case COMMAND_OWN_PROFILE:
                showPlayerActions(GameState.player.serial, GameState.player.name);
                break;
            case COMMAND_PETS: {
                // The list of the player's pets, each with its looks, the first chosen.
                Screen window = findScreen(PETS_WINDOW);
                for (int i = 0; i < Player.petCount(); i++) {
                    Record.applyAppearance((Record) Player.pets.elementAt(i));
                }
                window.scrollEntry(PETS_LIST, Player.petCount(), 0);
                break;
            }
            case COMMAND_PET_ACTIVE:
            case COMMAND_PET_SKILL:
            case COMMAND_PET_PAGE: {
                Record pet = getSelectedPet();
                Record[] skills = pet == null ? null : pet.getSkills();
                if (pet == null) {
                    break;
                } else if (command == COMMAND_PET_ACTIVE) {
                    // The pet that follows is withdrawn; another is summoned in its place.
                    Player.sendSummon(pet.getStatsTime(), pet == Player.selectedEntry ? 0 : 1);
                } else if (command == COMMAND_PET_PAGE) {
                    showEntry(pet, false);
                } else if (skills != null && skills.length > 0) {
                    // On the unit chosen on the map, else on the player: a player by its
                    // character id, any other unit by its owner id.
                    GameUnit target = GameState.selectedUnit != null ? GameState.selectedUnit : GameState.player;
                    long targetId = target == GameState.player || target.kind == 32 ? target.serial : target.ownerId;
                    Packet.sendCommand1806(pet.getStatsTime(), targetId, skills[petSkill++ % skills.length].getSkillId());
                }
                break;
            }
            case COMMAND_SERVICE_PAGE:
            case COMMAND_SERVICE_PAGE + 1:
            case COMMAND_SERVICE_PAGE + 2:
            case COMMAND_SERVICE_PAGE + 3:
            case COMMAND_SERVICE_UNITS:
            case 113:
            case 1001:
            case 1036:
            case 3045:
            case 3080:
                serviceCommand(command);
                break;
            case 3071:
            case 3072: {
                // The server's prompt (NetworkClient.handlePrompt) on the data page, whose script is
                // its 16-byte token: yes (3071) answers 1, no (3072) 0, with 1215.
                Screen page = findScreen(PAGE_WINDOW);
                byte[] token = (byte[]) page.getScript();
                closeWindow(page);
                NetworkClient.sendPromptAnswer(3072 - command, token);
                break;
            }
            case COMMAND_MALL:
                NetworkClient.sendMallMenuRequest(mallType);
                break;
            case COMMAND_MALL_ROW: {
                // An entry of the 1300 menu (id 104: its value is the entry's id, which goes out
                // with the menu's type in 1109), or one of the menu's own commands.
                Record entry = mallItems[(currentScreen.selected - MALL_ROWS) / ROW_SIZE];
                if (entry.getLabelId() == 104) {
                    Packet.sendCommand1109(entry.getLabelValue(), mallType);
                } else {
                    processCommand(entry.getLabelId());
                }
                break;
            }
            case COMMAND_PARTY_INVITE:
            case COMMAND_PARTY_JOIN:
            case COMMAND_PARTY_MEMBER:
            case COMMAND_PARTY_LEAVE:
            case COMMAND_PARTY_OPEN:
            case COMMAND_PARTY_OPEN + 1:
            case COMMAND_PARTY_OPEN + 2:
            case COMMAND_PARTY_OPEN + 3:
            case COMMAND_PARTY_OPEN + 4:
            case COMMAND_PARTY_LEAD:
                partyCommand(command);
                break;
            case 3093:
                closeScreen(MALL);
                break;
            case COMMAND_RECORDS:
                dispatchWindow(getSelectedGroup().getSelectedOption());
                break;
            case COMMAND_RECORD_PREVIOUS:
            case COMMAND_RECORD_NEXT: {
                // A page within the pages of the list shown: a category's (1200) or a search's
                // (1207, by name: request type 0).
                Record group = NetworkClient.currentDialog;
                int page = group.getScore(0) + (command == COMMAND_RECORD_NEXT ? 1 : -1);
                if (page >= 0 && page < group.getScore(1) && group.getSortOrder() == 1) {
                    NetworkClient.sendCategoryList(group.getSortKey(), page, false);
                } else if (page >= 0 && page < group.getScore(1)) {
                    NetworkClient.sendSearchByName(group.getOwnerName(), group.getSortKey(), 0, page, false, 0);
                }
                break;
            }
            case COMMAND_RECORD_BY_NAME:
            case COMMAND_RECORD_BY_TEXT: {
                // By name within the category chosen, from its first page; by text in them all.
                String typed = GameState.fieldText(findScreen(RECORDS), RECORD_SEARCH);
                if (typed != null && typed.trim().length() > 0 && command == COMMAND_RECORD_BY_NAME) {
                    NetworkClient.sendSearchByName(typed.trim(), getSelectedGroup().getSelectedOption(), 0, 0, true, 0);
                } else if (typed != null && typed.trim().length() > 0) {
                    NetworkClient.sendText(typed.trim());
                }
                break;
            }
            case COMMAND_RECORD_RATE: {
                String typed = GameState.fieldText(findScreen(RECORD_PAGE), RECORD_RATING);
                if (typed != null && typed.length() > 0) {
                    NetworkClient.sendRate(getCurrentRecord().getMessageTime(), Integer.parseInt(typed));
                }
                break;
            }
            case COMMAND_RECORD_DELETE:
                // The record opened last.
                NetworkClient.sendDelete();
                break;
            case COMMAND_RECORD_ATTACH: {
                // The text typed, as bytes, goes with the record opened last.
                String typed = GameState.fieldText(findScreen(RECORD_PAGE), RECORD_DATA);
                if (typed != null && typed.length() > 0) {
                    NetworkClient.sendPayload(typed.getBytes());
                }
                break;
            }
            case COMMAND_RECORD_ACT:
                NetworkClient.sendDeliver(getCurrentRecord().getMessageTime(), 0);
                break;
            case COMMAND_RECIPIENTS:
                NetworkClient.sendBind(getCurrentRecord().getMessageTime(), 0);
                break;
            case COMMAND_GOODS:
                openTrade(goods[(currentScreen.selected - SHOP_ROWS) / ROW_SIZE], false);
                break;
            case COMMAND_BAG_ITEM:
                openTrade(bagRows[(currentScreen.selected - SELL_ROWS) / ROW_SIZE], true);
                break;
            case COMMAND_SELL_LIST:
                showBagRows();
                openWindowAt(currentScreen, findScreen(SELL_LIST));
                break;
            case COMMAND_TRADE: {
                // Goods of the shop (set 0: the goods id a byte) or an item of the bag (set 1: its
                // bag slot), and the count typed; the reply (1101) says how it went.
                String typed = GameState.fieldText(findScreen(TRADE), TRADE_COUNT);
                int count = typed == null || typed.length() == 0 ? 0 : Integer.parseInt(typed);
                if (count > 0) {
                    closeScreen(TRADE);
                    NetworkClient.sendBatch(selling ? 1 : 0, new int[] {Record.sharedCount, traded.getId(), count});
                }
                break;
            }
            case COMMAND_ASK:
                // What the shop says of its goods (0) or pays for an item of the bag (1).
                NetworkClient.sendIndexedValue(selling ? 1 : 0, traded.getId());
                break;
            default:
                // 3088 + a resource type: an entry of the 1300 menu.
                // It asks for the web address of that type (1361), which the reply opens.
                if (command >= 3088 && command < 3093) {
                    Packet.sendCommand1361(command - 3088);
                }
                break;
        }
    }

    // ========== The service (window 10) and the pick list (windows 36, 37) ==========

    public static final int SERVICE = 10;
    public static final int PICK_PAGE = 36;
    public static final int PICK_LIST = 37;
    /** Entry offset of window 36's text panel */
    public static final int PICK_PANEL = 112;
    /** Commands: the four pages (606), the units the NPC offers (1807) */
    public static final int COMMAND_SERVICE_PAGE = 100;
    public static final int COMMAND_SERVICE_UNITS = 104;
    /** Texts: the page titles, then the messages of a page that is not open (four each) */
    public static final int SERVICE_TITLES = 900;
    /** The owner id of the unit whose words came last (220): the NPC of 1807, 1808 and a hand-in */
    public static int talkedTo;

    /** Opens a service NPC's service (its two indices from its words) on its first page. */
    public static void openService(int first, int second) {
        NetworkClient.pageTitles = new String[4];
        NetworkClient.pageMessages = new String[4];
        for (int i = 0; i < 4; i++) {
            NetworkClient.pageTitles[i] = ResourceStore.getText(SERVICE_TITLES + i);
            NetworkClient.pageMessages[i] = ResourceStore.getText(SERVICE_TITLES + 4 + i);
        }
        NetworkClient.sendServicePage(NetworkClient.indexBase, first, second);
    }

    /** Runs a command of the service's windows. */
    static void serviceCommand(int command) {
        Screen list = findScreen(PICK_LIST);
        int[] ids = (int[]) list.getScript();
        switch (command) {
            case 3045:
                // The page's action (607); window 10's flag 1024 holds it back until the answer.
                if ((findScreen(SERVICE).getFlags(0) & 1024) == 0) {
                    findScreen(SERVICE).setEntryFlag(0, 1024, true);
                    NetworkClient.sendPageAction(0);
                }
                break;
            case 1036:
                // The entry picked goes out with 607: first to be asked about, then (from the
                // question's page) confirmed.
                if (currentScreen == findScreen(PAGE_WINDOW)) {
                    closeScreen();
                }
                NetworkClient.sendPageAction(ids[list.getSelectedOption()]);
                break;
            case 113:
                // The question is turned down: the next pick is asked about again.
                closeScreen();
                NetworkClient.phase = 4;
                break;
            case 1001:
                closeScreen(SERVICE);
                break;
            case 3080:
                NetworkClient.sendTakeUnit(talkedTo, ids[list.getSelectedOption()]);
                break;
            case COMMAND_SERVICE_UNITS:
                NetworkClient.sendUnitsRequest(talkedTo);
                break;
            default:
                NetworkClient.sendServicePage(NetworkClient.indexBase + command - COMMAND_SERVICE_PAGE,
                        NetworkClient.serviceIndexA, NetworkClient.serviceIndexB);
                break;
        }
    }

    // ========== The party window (60) and its answers ==========

    public static final int PARTY = 60;
    /** Entry offsets of window 60: the name field, the first of five member rows (32 apart) */
    public static final int PARTY_NAME = 111;
    public static final int PARTY_ROWS = 237;
    /** Commands: invite, ask to join, a member row, leave, open the window, then accept and turn
     * away an invitation, take and turn away an asker (OPEN + 1 to + 4), make leader */
    public static final int COMMAND_PARTY_INVITE = 90;
    public static final int COMMAND_PARTY_JOIN = 91;
    public static final int COMMAND_PARTY_MEMBER = 92;
    public static final int COMMAND_PARTY_LEAVE = 93;
    public static final int COMMAND_PARTY_OPEN = 94;
    public static final int COMMAND_PARTY_LEAD = 99;
    /** Texts: after a name on the answer pages (invites you, asks to join), the errors (no such
     * player here, cannot invite, cannot join), the soft keys (yes, no) */
    public static final int PARTY_INVITES_YOU = 962;
    public static final int PARTY_ASKS = 967;
    public static final int PARTY_NO_PLAYER = 968;
    public static final int PARTY_NO_INVITE = 969;
    public static final int PARTY_NO_JOIN = 970;
    public static final int PARTY_YES = 971;
    /** The name typed when asking to join, until the party list (816) comes */
    static String joinName;

    /** The player of this name on the map, or null. */
    static GameUnit findPlayer(String name) {
        for (int i = 1; GameUnit.objects != null && i < GameUnit.objects.length; i++) {
            GameUnit unit = GameUnit.objects[i];
            if (unit.slot != -1 && unit.kind == 32 && name.equals(unit.name)) {
                return unit;
            }
        }
        return null;
    }

    /** The party member of this name, or null. */
    static Record findMember(String name) {
        for (int i = 0; Player.getMember(i) != null; i++) {
            if (Player.getMember(i).getMemberName().equals(name)) {
                return Player.getMember(i);
            }
        }
        return null;
    }

    /** Asks about the first record of a list: its name and the text, yes runs accept, no the next. */
    static void askParty(Record who, int text, int accept) {
        showTextPage(who.getMemberName() + ResourceStore.getText(text), -1, ResourceStore.getText(570),
                ResourceStore.getText(PARTY_YES), accept, ResourceStore.getText(PARTY_YES + 1), accept + 1, null, 0);
    }

    /** Invites a player (the player's actions): one not in a party while there is room. */
    public static void invitePlayer(GameUnit unit) {
        if (Player.canInvite(unit.readExtra())) {
            Packet.sendLongCommand(unit.serial);
        } else {
            showError(ResourceStore.getText(PARTY_NO_INVITE));
        }
    }

    /** The party list (816) came: asks to join the party led by the name typed. */
    static void joinParty() {
        for (int i = 0; joinName != null && i < Player.partyCount(); i++) {
            Record party = Player.parties[i];
            if (party.getMemberName().equals(joinName) && Player.canAskToJoin((int) party.getMemberId())) {
                Packet.sendIdCommand((int) party.getMemberId());
                joinName = null;
                return;
            }
        }
        if (joinName != null) {
            showError(ResourceStore.getText(PARTY_NO_JOIN));
        }
        joinName = null;
    }

    static void partyCommand(int command) {
        Screen window = findScreen(PARTY);
        String name = GameState.fieldText(window, PARTY_NAME).trim();
        long self = GameState.player.serial;
        switch (command) {
            case COMMAND_PARTY_INVITE: {
                // From a player's actions the player shown there, from the party window the name typed.
                GameUnit unit = currentScreen == findScreen(PLAYER_ACTIONS) ? GameUnit.findBySerial(profileId, 32) : findPlayer(name);
                if (unit == null) {
                    showError(ResourceStore.getText(PARTY_NO_PLAYER));
                } else {
                    invitePlayer(unit);
                }
                break;
            }
            case COMMAND_PARTY_JOIN:
                joinName = name;
                Packet.sendCommand816();
                break;
            case COMMAND_PARTY_MEMBER: {
                // A row: one's own leaves, another's is kicked by the leader.
                Record member = Player.getMember(window.getSelectedPosition() - 4);
                if (member != null && (member.getMemberId() == self || Player.isLeader())) {
                    Packet.sendCommand808(member.getMemberId());
                }
                break;
            }
            case COMMAND_PARTY_LEAVE:
                if (Player.inParty()) {
                    Packet.sendCommand808(self);
                }
                break;
            case COMMAND_PARTY_LEAD: {
                Record member = findMember(name);
                if (member != null && Player.isLeader()) {
                    Packet.sendCommand812(member.getMemberId());
                }
                break;
            }
            case COMMAND_PARTY_OPEN:
                // The rows show the members (name and level); the invitations and, for the leader,
                // the askers are asked for again.
                for (int i = 0; i < 5; i++) {
                    Record member = Player.getMember(i);
                    window.setText(PARTY_ROWS + ROW_SIZE * i + 22, member == null ? ""
                            : member.getMemberName() + " " + member.getMemberStatus());
                }
                Packet.sendCommand800();
                if (Player.inParty() && Player.isLeader()
                        && (Player.askers == null || Player.listDirty)) {
                    Packet.sendCommand802();
                }
                break;
            default: {
                // The answer pages: OPEN + 1/+ 2 an invitation (805), + 3/+ 4 an asker (804).
                closeScreen();
                int answer = (command - COMMAND_PARTY_OPEN) & 1;
                if (command <= COMMAND_PARTY_OPEN + 2 && Player.invitationCount() > 0) {
                    Packet.sendTimedValueChecked(Player.invitations[0].getMemberId(), answer);
                } else if (command > COMMAND_PARTY_OPEN + 2 && Player.askerCount() > 0) {
                    long id = ((Record) Player.askers.elementAt(0)).getMemberId();
                    Packet.sendTimedValue(id, answer);
                    Player.removeAsker(id);
                }
                break;
            }
        }
    }

    /** True when the current window offers this command. */
    public static boolean hasCommand(int command) {
        // The entries of the current window (its header first) that run this command on fire.
        Screen screen = currentScreen;
        for (int i = 0; screen != null && i < screen.layout.length; i += ColorPalette.entrySizes[screen.getShort(i) & 63]) {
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
        // A category's list (1200): the page shown while it is that category's, else its first.
        Record group = NetworkClient.currentDialog;
        int page = group != null && group.getSortOrder() == 1 && group.getSortKey() == option ? group.getScore(0) : 0;
        NetworkClient.sendCategoryList(option, page, true);
        NetworkClient.currentDialog.setRank(option);
    }

    /** Cursor keys of the ItemMenu types with their own cursor; true when handled. */
    public static boolean handleCursorMove(Screen screen) {
        // A selected grid (type 5): the keys step between the cells that hold an item, left and
        // right to the one before or after, up and down to the nearest one in the nearest row
        // above or below; a key with no item that way is left for the window to move the
        // selection on, so the chosen cell stays the one the buttons act on.
        int grid = screen.selected;
        Record[] records;
        if (grid < 0 || screen.getShort(grid) != 5 || (records = screen.getScriptArray(grid)) == null) {
            return false;
        }
        int columns = screen.getByte(grid + 24);
        int cell = screen.getPosition(grid);
        int next = cell;
        int step = GameState.isKeyHit(GameState.KEY_LEFT) ? -1 : GameState.isKeyHit(GameState.KEY_RIGHT) ? 1
                : GameState.isKeyHit(GameState.KEY_UP) ? -columns : GameState.isKeyHit(GameState.KEY_DOWN) ? columns : 0;
        for (int i = cell + step; step != 0 && next == cell && i >= 0 && i < records.length; i += step) {
            // Up and down look along the row that i reaches for its item nearest the column.
            for (int j = 0; j < columns && next == cell; j++) {
                int left = i - j;
                int right = i + j;
                if (left / columns == i / columns && left >= 0 && records[left] != null) {
                    next = left;
                } else if (right / columns == i / columns && right < records.length && records[right] != null) {
                    next = right;
                }
                if (step == 1 || step == -1) {
                    break;
                }
            }
        }
        if (next == cell) {
            return false;
        }
        // The grid's scroll bar keeps the row of the chosen cell in view.
        short bar = screen.getShort(grid + 22);
        screen.setShort(grid + 27, next);
        screen.scrollIfOutside(bar, next / columns, cell / columns,
                screen.getByte(grid + 29) + screen.getByte(grid + 30), screen.getHeight(bar));
        selectRecord(screen, grid, records[next]);
        return true;
    }

    /** A drop-down or selector (id at +27 or +25) changed to value. */
    public static void handleAction(int id, int value) {
        switch (id) {
            case CHOICE_CHANNEL:
                mode = value;
                break;
            case CHOICE_MALL_TYPE:
                NetworkClient.sendMallMenuRequest(value);
                break;
            case CHOICE_CATEGORY:
                dispatchWindow(value);
                break;
        }
    }

    /** A list or grid (id at +25) chose value. */
    public static void handleSelect(int id, int value) {
        switch (id) {
            case CHOICE_TOPIC:
                // The footer names the topic chosen.
                findScreen(TOPICS_WINDOW).showScrollText(ResourceStore.texts[TOPIC_LABELS + value]);
                break;
        }
    }

    /** A list (id at +25) was confirmed on value. */
    public static void handleConfirm(int id, int value) {
        switch (id) {
            case CHOICE_TOPIC:
                showText(ResourceStore.texts[TOPIC_PAGES + value]);
                break;
            case CHOICE_RECORD:
                NetworkClient.sendOpenRecord(((Record[]) findScreen(RECORDS).getScript())[value].getMessageTime());
                break;
            case CHOICE_RECIPIENT: {
                // The player's id and the row's type; the list stays open for the reply.
                Record entry = ((Record[]) findScreen(RECIPIENTS).getScript())[value];
                NetworkClient.sendGive(entry.getEntryTime(), entry.getEntryType());
                break;
            }
        }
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
        // The pick list's page shows the text of the entry chosen.
        if (screen == findScreen(PICK_LIST)) {
            findScreen(PICK_PAGE).getItem(PICK_PANEL).load(GameState.entryData[option]);
        }
        screen.reset();
    }

    /** A checkbox (id at +26, byte at +27) changed to checked. */
    public static void updateToggle(int id, boolean checked, int value) {
        switch (id) {
            case TOGGLE_FLAG:
                // A bit of the settings flag mask (1 names shown, 2 other players shown).
                Player.flagMask = checked ? Player.flagMask | 1 << value : Player.flagMask & ~(1 << value);
                if (GameState.network != null) {
                    Packet.sendSyncRequest();
                }
                break;
        }
    }

    /** A grid entry of dialog chose record, or null to drop the choice. */
    public static void selectRecord(Screen dialog, int entry, Record record) {
        // The window's footer (scroll text, header flag 0x2000) names the record chosen.
        dialog.showScrollText(record == null ? "" : record.getName());
    }

    /** Runs a tapped link of a text panel. */
    public static void handleCommand(ScrollPanel panel, int command, String value) {
        switch (command) {
            case 1:
                // A player's name ("1:" + the index of its id): the player's actions, whispering
                // among them.
                savedId = panel.lookupLong(value);
                savedName = panel.getCursorStrings()[1];
                showPlayerActions(savedId, savedName);
                break;
            case 11:
                // The discount line's link (Player.describeStatus, "11:0"): the mall menu of
                // that type, which sets the discount.
                NetworkClient.sendMallMenuRequest(Integer.parseInt(value));
                break;
        }
    }

    /** Opens the chat window on the channel of mode, with the lines received. */
    private static void openChat() {
        // Each line opens with its channel's colour tag and name (Packet.sendChatMessage).
        channelTags = new String[] {"{06}", "{09}", "{07}"};
        channelNames = new String[3];
        for (int i = 0; i < channelNames.length; i++) {
            channelNames[i] = ResourceStore.texts[CHAT_CHANNELS + i];
            // The cycler's labels: the channels, and for mode 2 the whisper target (blank: none).
            ResourceStore.texts[CHAT_LABELS + i] = i < 2 ? channelNames[i] : whisperName == null ? "" : whisperName;
        }
        Screen window = findScreen(CHAT_WINDOW);
        window.setByte(CHAT_CHOICE + 23, mode);
        showChatLines(window);
        pushWindow(window);
    }

    /** Shows a line received (compiled markup) in the chat window. */
    public static void showChatLine(byte[] data) {
        chatLines.addElement(data);
        if (chatLines.size() > CHAT_LINES) {
            chatLines.removeElementAt(0);
        }
        showChatLines(findScreen(CHAT_WINDOW));
    }

    /** Puts the lines kept into the chat window's panel, the newest in view. */
    private static void showChatLines(Screen window) {
        int index = window.getByte(CHAT_PANEL + 22);
        ScrollPanel shown = window.items[index];
        ScrollPanel lines = new ScrollPanel(CHAT_LINES);
        lines.setSize(shown.width, shown.height);
        lines.listener = window;
        lines.isSubPanel = true;
        for (int i = 0; i < chatLines.size(); i++) {
            ScrollPanel line = new ScrollPanel();
            line.setSize((short) (shown.width - 10), shown.height);
            line.listener = window;
            line.isSubPanel = true;
            line.load((byte[]) chatLines.elementAt(i));
            lines.addChild(line, false);
        }
        lines.scrollOffset = Math.min(0, lines.height - lines.totalHeight);
        window.items[index] = lines;
    }

    /** Shows the soft-key hint of the link under a panel's cursor (-1 for none). */
    public static void setMenuHint(Screen listener, int command) {
        // The chat window's left soft key (no command of its own) names the link while one is under
        // the cursor; fire runs the link. Other windows keep their soft keys.
        if (listener == findScreen(CHAT_WINDOW)) {
            listener.setDialogText(true, ResourceStore.texts[CHAT_HINT], -1);
            listener.setEntryFlag(0, 2, command != -1);
        }
    }

    /** A window whose header byte 28 names a game mode ends that mode when it closes. */
    public static void resetState(int gameMode) {
        if (GameState.mode == gameMode) {
            GameState.setMode(0, 0);
        }
    }

    // ========== Refreshing ==========

    /** Shows the chosen cell of a grid (entry type 5) of a screen again (after a load, a select or a drag). */
    public static void refreshItem(Screen screen, int entry) {
        selectRecord(screen, entry, cellRecord(screen, entry));
    }

    /** The record of the chosen cell of a grid of a screen, or null. */
    private static Record cellRecord(Screen screen, int entry) {
        Record[] records = screen.getScriptArray(entry);
        return records == null || records.length == 0 ? null : records[screen.getPosition(entry)];
    }

    /** Opens an entry with flag 0x10000 when it is selected. */
    public static void openItem(Screen screen, int entry) {
        // Selecting the entry runs its command, as fire would.
        short command = screen.getShort(entry + 20);
        if (command != -1) {
            processCommand(command);
        }
    }

    /** Fills the option row template for row index before it is drawn. */
    public static void drawOption(int id, Screen row, int index, boolean selected, boolean changed) {
        switch (id) {
            case CHOICE_TOPIC:
                // The template's one text line (offset 29): the topic's label, green when chosen.
                ResourceStore.texts[ROW_TEXT] = ResourceStore.texts[TOPIC_LABELS + index];
                row.setByte(29 + 24, selected ? 48 : 4);
                break;
            case CHOICE_PET: {
                // The pet's name and level, marked when it follows the player; green when chosen.
                Record pet = (Record) Player.pets.elementAt(index);
                ResourceStore.texts[ROW_TEXT] = (pet == Player.selectedEntry ? ResourceStore.texts[PET_MARK] : "")
                        + pet.getVersion() + " " + pet.getTableEntry(0);
                row.setByte(29 + 24, selected ? 48 : 4);
                break;
            }
            case CHOICE_RECORD: {
                // A record's title and how often it was rated.
                Record record = ((Record[]) findScreen(RECORDS).getScript())[index];
                ResourceStore.texts[ROW_TEXT] = record.getMessageText() + " (" + record.getSummaryValue() + ")";
                row.setByte(29 + 24, selected ? 48 : 4);
                break;
            }
            case CHOICE_RECIPIENT: {
                Record entry = ((Record[]) findScreen(RECIPIENTS).getScript())[index];
                ResourceStore.texts[ROW_TEXT] = entry.getEntryText() + " " + entry.getEntryLevel();
                row.setByte(29 + 24, selected ? 48 : 4);
                break;
            }
        }
    }

    /** Refreshes the menu of ItemMenu type 4992. */
    public static void refreshMenu() {
        // Its counters (entry type 10) follow the stats.
        kindWindow(4992).runEntriesOfType(10);
    }

    /** Refreshes the window with this id. */
    public static void refreshMenu(int id) {
        if (hasScreen(id)) {
            findScreen(id).reset();
        }
    }

    /** A request slot was freed (timed out, answered or replayed from the cache). */
    public static void stopWaiting() {
        waiting = false;
    }

    /** A sequenced request went out and waits for its reply. */
    public static void startWaiting() {
        waiting = true;
    }

    /** Refreshes every open window (stats changed). */
    public static void refreshAll() {
        // The counters (entry type 10) of the open windows show the new stats.
        for (int i = 0; i < openWindows.size(); i++) {
            ((Screen) openWindows.elementAt(i)).runEntriesOfType(10);
        }
        // The shop's rows show how many of each the money now buys.
        if (hasScreen(SHOP)) {
            showGoods(findScreen(SHOP));
        }
    }

    /** Refreshes the windows showing the data items. */
    public static void refreshDisplay() {
        // The grids (entry type 5) of the open windows load their tables again.
        for (int i = 0; i < openWindows.size(); i++) {
            ((Screen) openWindows.elementAt(i)).runEntriesOfType(5);
        }
        // The sell list shows the bag as it is now.
        if (hasScreen(SELL_LIST)) {
            showBagRows();
        }
    }

    /** Sets a flag of an entry of the window with this id. */
    public static void setScreenFlag(int id, int entry, boolean value) {
        // Flag 0x1: the header's visible, an entry's focusable.
        findScreen(id).setEntryFlag(entry, 1, value);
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
        // Alone it is an alert; with a task, a page titled by it whose left soft key shows it.
        if (task == null) {
            showBytes(data, -1, true);
            return;
        }
        shownTask = task;
        showDataDialog(data, -1, task.name, ResourceStore.texts[QUEST_LABELS + 3], COMMAND_QUEST_DETAILS,
                null, -1, null, 0);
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
    public static void showTextEntry(String text, int color, boolean wait) {
        showBytes(new ScrollPanel().compileText(text, color), color, wait);
    }

    /**
     * Shows compiled text (ScrollPanel markup). With wait the alert shows it and keeps the focus
     * until a key closes it; without, the note at the top shows it and closes itself after three
     * seconds, so an alert under it stays to be read. The colours are those the text was
     * compiled with (color is the one it was compiled with, -1 the panel's).
     */
    public static void showBytes(byte[] data, int color, boolean wait) {
        showIndexedBytes(wait ? ALERT_WINDOW : NOTE_WINDOW, data, wait);
    }

    /** Shows compiled text in the window with this id. */
    public static void showIndexedBytes(int id, byte[] data, boolean wait) {
        // The window with that id, laid out like the alert (its text panel at PANEL).
        Screen window = findScreen(id);
        window.getItem(PANEL).load(data);
        showPanelWindow(window, wait);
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
        // Laid out as the data page (title, text panel), in the window with that id.
        Screen window = findScreen(windowId);
        window.setText(PAGE_TITLE + 22, title == null ? "" : title);
        window.getItem(PAGE_PANEL).load(data);
        window.setDialogText(true, leftText, leftCommand);
        window.setDialogText(false, rightText, rightCommand);
        window.setEntryFlag(0, 2, leftText != null);
        window.setScript(key);
        pushWindow(window);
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
        showItemWindow(DATA_ITEMS);
    }

    /** Requests the items of a type for the window that lists them. */
    public static void requestItems(int type, boolean handIn) {
        // The selection window lists the category; its choice goes out with 605 (handIn: a
        // hand-in to offerId) or 1267 (a sale).
        selectionType = type;
        selectionFormal = handIn;
        findScreen(SELECTION).setByte(ITEM_GRID + 34, type);
        showItemWindow(SELECTION);
    }

    /** Opens an item window with its grids filled from the tables. */
    private static void showItemWindow(int id) {
        Screen window = findScreen(id);
        window.setScript(new Record(0, 1));
        window.runEntriesOfType(5);
        pushWindow(window);
    }

    /** Shows the menu items of a resource type (the 1300 menu). */
    public static void showMallItems(Record[] items, int type) {
        // The mall window: the discount line (Player.describeStatus reads the discount the
        // reply set), the type chosen in the cycler, and a row per entry.
        mallItems = items;
        mallType = type;
        Screen mall = findScreen(MALL);
        mall.getItem(MALL_STATUS).load(new ScrollPanel().compileText(Player.describeStatus(), -1));
        mall.setByte(MALL_TYPES + 23, type);
        for (int i = 0; i < ROW_COUNT; i++) {
            int row = MALL_ROWS + i * ROW_SIZE;
            mall.setEntryFlag(row, 9, i < items.length);
            if (i < items.length) {
                mall.setText(row + 22, items[i].getLabelText());
            }
        }
        pushWindow(mall);
    }

    /** Text code of a resource type (texts 69 and on). */
    public static int getTypeCode(int type) {
        // One-based: types 0 to 4 (commands 3088 to 3092) are named by texts 69 to 73.
        return type + 1;
    }

    /** Title for a one-based title byte less one. */
    public static String getTitle(int index) {
        return ResourceStore.getText(TITLE_NAMES + index);
    }

    /** Name of an attribute for a one-based stats byte less one. */
    public static String getAttributeName(int index) {
        return ResourceStore.getText(ATTRIBUTE_NAMES + index);
    }

    /** The record of the selected entry, or null. */
    public static Record getSelectedItem() {
        return currentScreen == null ? null : currentScreen.getCurrentScript();
    }

    /** The record of the selected entry of a record window, or null. */
    public static Record getSelectedPet() {
        // The pet of the row chosen in the pets list.
        int row = findScreen(PETS_WINDOW).getShort(PETS_LIST + 26);
        return row >= 0 && row < Player.petCount() ? (Record) Player.pets.elementAt(row) : null;
    }

    /** The record that the record windows show. */
    public static Record getCurrentRecord() {
        // The record of the record's page (1202).
        return (Record) findScreen(RECORD_PAGE).getScript();
    }

    /** Drops a record from the record windows. */
    public static void removeRecord(Record record) {
        // The list shown loses the record of the same key (its long at 8); its page closes.
        Screen window = findScreen(RECORDS);
        Record[] shown = (Record[]) window.getScript();
        Vector rest = new Vector();
        for (int i = 0; shown != null && i < shown.length; i++) {
            if (shown[i].getMessageTime() != record.getMessageTime()) {
                rest.addElement(shown[i]);
            }
        }
        Record[] kept = new Record[rest.size()];
        rest.copyInto(kept);
        window.setScript(kept);
        window.scrollEntry(RECORD_ROWS, kept.length, 0);
        closeScreen(RECORD_PAGE);
    }

    /** Fills the pet page (window 49) with a stats record (Record.readStats); with open it
     * opens too. */
    public static void showEntry(Record record, boolean open) {
        Screen window = findScreen(PET_WINDOW);
        // Its looks: field 34 of the stats gave slot 2 its unit, which gets the sprite here.
        Record.applyAppearance(record);
        window.setScript(record);
        window.setText(PET_NAME + 22, record.getVersion());
        StringBuffer text = new StringBuffer();
        describeStats(text, record);
        window.getItem(PET_PANEL).load(new ScrollPanel().compileText(text.toString(), -1));
        if (open) {
            pushWindow(window);
        }
    }

    /** Shows a profile's details (309 view 0) in the profile window: the name over the looks,
     * then the title, the texts, the details, the attributes and the stats read. */
    public static void showRecordDetail(Record record) {
        Screen window = showProfile(record, record.hasAppearance() ? (String) record.getValue(0) : profileName);
        StringBuffer text = new StringBuffer();
        if (record.hasDetails()) {
            for (int i = 1; i <= 6; i++) {
                text.append((String) record.getValue(i)).append('\n');
            }
            text.append(ResourceStore.getText(TEXT_DETAILS)).append(record.getDetailsCode()).append('\n');
            text.append(ResourceStore.getText(TEXT_DETAILS + 1)).append(record.getDetailsAmount()).append('\n');
        }
        if (record.hasAppearance()) {
            // The ints (0-27, 0 the level) and the bytes 37 and 38 that GameUnit.applyStats keeps.
            int[] attributes = (int[]) record.getValue(7);
            for (int i = 0; i < 28; i++) {
                text.append(ResourceStore.getText(TEXT_ATTRIBUTES + i)).append(attributes[i]).append('\n');
            }
            text.append(ResourceStore.getText(TEXT_ATTRIBUTES + 28)).append(attributes[37]).append('\n');
            text.append(ResourceStore.getText(TEXT_ATTRIBUTES + 29)).append(attributes[38]).append('\n');
        }
        if (record.hasStats()) {
            describeStats(text, (Record) record.getValue(8));
        }
        window.setDialogText(true, ResourceStore.getText(TEXT_MEMBERS), COMMAND_PROFILE + 1);
        window.getItem(PROFILE_PANEL).load(new ScrollPanel().compileText(text.toString(), -1));
        pushWindow(window);
    }

    /** Shows a profile's members (309 view 1) in the profile window; the left soft key shows
     * one member's picture after another. */
    public static void showProfileMembers(Record record) {
        Screen window = showProfile(record, profileName);
        window.setDialogText(true, ResourceStore.getText(TEXT_PICTURE), COMMAND_PICTURE);
        showMembers(false);
        pushWindow(window);
    }

    /** The profile window with the record as its script (a group whose extra it is, as
     * NetworkClient.handlePicture reads it), the name given and no member shown. */
    private static Screen showProfile(Record record, String name) {
        Screen window = findScreen(PROFILE_WINDOW);
        window.setScript(Record.createGroup(null, null, record));
        window.setText(PROFILE_NAME + 22, name == null ? "" : name);
        memberIndex = -1;
        memberPicture = null;
        return window;
    }

    /** A stats record (Record.readStats): the name, the level (entry 0) and the skills. */
    private static void describeStats(StringBuffer text, Record stats) {
        text.append(stats.getVersion()).append('\n');
        text.append(ResourceStore.getText(TEXT_ATTRIBUTES)).append(stats.getTableEntry(0)).append('\n');
        Record[] skills = stats.getSkills();
        for (int i = 0; skills != null && i < skills.length; i++) {
            text.append(skills[i].getSkillName()).append(ResourceStore.getText(TEXT_SKILL_LEVEL))
                    .append(skills[i].getSkillLevel()).append('\n');
        }
    }

    /** The player's actions (a tapped name in chat, a player chosen on the map): a page for
     * each view kind of 309 (commands 70-72). */
    public static void showPlayerActions(long id, String name) {
        profileId = id;
        profileName = name;
        Screen window = findScreen(PLAYER_ACTIONS);
        window.setText(PROFILE_NAME + 22, name);
        pushWindow(window);
    }

    /** Shows a record's information. */
    public static void showRecordInfo(Record record) {
        // Its title; the panel: whom it is with, its rating of the most (bytes 18 and 19), how
        // often rated, its state (1: given to another player) and the data attached.
        Screen window = findScreen(RECORD_PAGE);
        window.setScript(record);
        window.setText(RECORD_TITLE + 22, record.getMessageText());
        StringBuffer text = new StringBuffer().append(record.getMessageSender()).append('\n').append(record.getMessageVersion())
                .append(' ').append(record.getSummaryValue()).append('\n').append(record.getMessageState());
        if (record.getMessageData() != null) {
            text.append('\n').append(new String(record.getMessageData()));
        }
        window.getItem(RECORD_PANEL).load(new ScrollPanel().compileText(text.toString(), -1));
        if (!hasScreen(RECORD_PAGE)) {
            pushWindow(window);
        }
    }

    /** Shows the members of the profile window again (a picture came with 310); with nextMember the
     * next member present shows, and its picture is asked for (310) when it has none yet. */
    public static void showMembers(boolean nextMember) {
        Screen window = findScreen(PROFILE_WINDOW);
        Record[] members = (Record[]) ((Record) window.getScript()).getGroupExtra().getValue(9);
        if (nextMember) {
            for (int i = 1; i <= members.length; i++) {
                int next = (memberIndex + i) % members.length;
                if (members[next] != null) {
                    memberIndex = next;
                    break;
                }
            }
            if (memberIndex >= 0 && members[memberIndex].getIconData() == null) {
                NetworkClient.sendPictureRequest(memberIndex);
            }
        }
        // A member: its name and short (Record.readProfile), in the order of the ids.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < members.length; i++) {
            if (members[i] != null) {
                text.append(members[i].getName()).append(ResourceStore.getText(TEXT_MEMBER_SHORT))
                        .append(members[i].getVolume()).append('\n');
            }
        }
        window.getItem(PROFILE_PANEL).load(new ScrollPanel().compileText(text.toString(), -1));
        memberPicture = null;
        window.setText(PROFILE_MEMBER + 22, "");
        if (memberIndex >= 0) {
            window.setText(PROFILE_MEMBER + 22, members[memberIndex].getName());
            byte[] picture = members[memberIndex].getIconData();
            if (picture != null) {
                memberPicture = Image.createImage(picture, 0, picture.length);
            }
        }
    }

    /** Shows a list of records with an expiry hint and a name: a shop's goods (1100) in the shop
     * window, under the shop's name and the discount line (Player.describeStatus). */
    public static void showRecordList(Record[] records, int expiry, String name) {
        goods = records;
        Screen shop = findScreen(SHOP);
        shop.setText(SHOP_TITLE + 22, name);
        shop.getItem(SHOP_STATUS).load(new ScrollPanel().compileText(Player.describeStatus(), -1));
        showGoods(shop);
        pushWindow(shop);
    }

    /** Shows a page of records of a group under a title. */
    public static void showRecordGroup(Record[] records, String title, Record group, int decoration) {
        // The page line: the title and the page of the pages (the group's ranges), in the
        // decoration's colour when the reply has one; the list shows the page's records.
        Screen window = findScreen(RECORDS);
        window.setScript(records);
        window.setText(RECORD_LINE + 22, title + " " + (group.getScore(0) + 1) + "/" + group.getScore(1));
        window.setByte(RECORD_LINE + 24, decoration != 0 ? decoration : 4);
        window.scrollEntry(RECORD_ROWS, records.length, 0);
        if (!hasScreen(RECORDS)) {
            pushWindow(window);
        }
    }

    /** Shows a set of records under a title. */
    public static void showRecordSet(String title, Record[] records) {
        Screen window = findScreen(RECIPIENTS);
        window.setScript(records);
        window.setText(RECORD_TITLE + 22, title);
        window.scrollEntry(RECIPIENT_ROWS, records.length, 0);
        if (!hasScreen(RECIPIENTS)) {
            pushWindow(window);
        }
    }

    /** Shows a task's data. */
    public static void showDownload(Task task, byte[] data) {
        showDataDialog(data, -1, task == null ? null : task.name, null, -1, null, -1, null, 0);
    }

    /** Shows a task's report: its details, with the soft key its state offers (take up an offer,
     * abandon a task in progress, turn in a done one). */
    public static void showReport(Task task) {
        shownTask = task;
        int action = task.state == Task.OFFERED ? 0 : task.state == Task.DONE ? 2 : 1;
        showDataDialog(task.details, -1, task.name, ResourceStore.texts[QUEST_LABELS + action],
                COMMAND_TAKE_UP + action, null, -1, null, 0);
    }

    /** Reads the item table that the item windows use (at a data reload). */
    public static void loadLayouts() {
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
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    /** Draws a character with the UI font. */
    public static void drawText(Graphics g, char c, int x, int y, int anchor) {
        g.setFont(font);
        g.drawChar(c, x, y, anchor);
    }

    /** Draws characters with the UI font. */
    public static void drawText(Graphics g, char[] chars, int offset, int length, int x, int y,
                                 int anchor) {
        g.setFont(font);
        g.drawChars(chars, offset, length, x, y, anchor);
    }

    /** Draws a line of text in the colour already set on g. */
    public static void drawTextLine(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, anchor);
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
        // Placeholder art: a 16x16 face whose colour and mouth follow the index.
        g.setColor(0xFFD000 ^ (index * 0x0A1F07 & 0x3F3F3F));
        g.fillArc(x + 1, y + 1, 14, 14, 0, 360);
        g.setColor(0x000000);
        g.fillRect(x + 5, y + 5, 2, 2);
        g.fillRect(x + 9, y + 5, 2, 2);
        g.drawArc(x + 4, y + 6 + index % 3, 8, 6 - index % 3 * 2, 200, 140);
    }

    // ========== ItemMenu overlays ==========

    /** Paints a unit in the entry at offset of the window with this id. */
    public static void paintUnit(Graphics g, int id, GameUnit unit, int offset, boolean flag) {
        // The unit stands on the middle of the entry's bottom edge; flag is drawAt's last flag.
        Screen window = findScreen(id);
        unit.drawAt(g, window.getAbsoluteX(offset) + (window.getWidth(offset) >> 1),
                window.getAbsoluteY(offset) + window.getHeight(offset), false, false, flag);
    }

    /** Paints the overlay of a window's entry at offset. */
    public static void paintGrid(Graphics g, Screen screen, int offset, boolean markChosen) {
        // The grid (type 5) at offset: its visible cells, as the pointer hits them, each a panel
        // with the record's name; the chosen cell is marked while the grid is selected, or always
        // with markChosen, and an item marked for the selection (mark 4) has a green corner.
        Record[] records = screen.getScriptArray(offset);
        if (records == null) {
            return;
        }
        int step = screen.getByte(offset + 29) + screen.getByte(offset + 30);
        int columns = screen.getByte(offset + 24);
        int firstRow = Math.max(0, Math.min(Math.abs(screen.getShort(screen.getShort(offset + 22) + 24)) / step,
                screen.getByte(offset + 25) - screen.getByte(offset + 33)));
        int x = screen.getAbsoluteX(offset);
        int y = screen.getAbsoluteY(offset);
        int size = screen.getByte(offset + 29);
        for (int cell = firstRow * columns; cell < records.length && cell < (firstRow + screen.getByte(offset + 33)) * columns; cell++) {
            int cellX = x + cell % columns * step;
            if ((screen.getByte(offset + 31) & 1) != 0 && cell % columns >= columns >> 1) {
                cellX += screen.getWidth(offset) - step * columns - screen.getByte(offset + 30);
            }
            int cellY = y + (cell / columns - firstRow) * step;
            boolean chosen = cell == screen.getPosition(offset) && (markChosen || screen.selected == offset);
            drawIcon(g, cellX, cellY, 22, size, size, 0, chosen ? 0x5FF6E6 : 0x518497);
            if (records[cell] != null) {
                g.setColor(chosen ? 0x3D673D : 0xFFFFFF);
                drawText(g, GameUtils.truncateText(records[cell].getName(), size), cellX + 1, cellY + 1, Graphics.TOP | Graphics.LEFT);
                if (records[cell].hasFlags(4)) {
                    g.setColor(0x00FF00);
                    g.fillTriangle(cellX + size, cellY + size, cellX + size - 12, cellY + size, cellX + size, cellY + size - 12);
                }
            }
        }
    }

    /** The open window of an ItemMenu kind (a tab page too), or null. */
    private static Screen kindWindow(int kind) {
        for (java.util.Enumeration e = windows.elements(); e.hasMoreElements();) {
            Screen screen = (Screen) e.nextElement();
            if (screen.active && screen.type == kind) {
                return screen;
            }
        }
        return null;
    }

    /** Paints the grids of the open window of an ItemMenu kind. */
    private static void paintGrids(Graphics g, int kind, boolean markChosen) {
        Screen screen = kindWindow(kind);
        for (int i = 29; screen != null && i < screen.layout.length; i += ColorPalette.entrySizes[screen.getShort(i) & 63]) {
            if (screen.getShort(i) == 5) {
                paintGrid(g, screen, i, markChosen);
            }
        }
    }

    /** Overlay of ItemMenu type 4096. */
    public static void paintFooter(Graphics g) {
        paintGrids(g, 4096, false);
        // The footer: the window's scroll text (the record or topic chosen).
        kindWindow(4096).paintScrollText(g);
    }

    /** Overlay of ItemMenu type 4800. */
    public static void paintList(Graphics g) {
        paintGrids(g, 4800, false);
    }

    /** Overlay of ItemMenu type 4928. */
    public static void paintHeader(Graphics g) {
        paintGrids(g, 4928, false);
    }

    /** Overlay of ItemMenu type 5120. */
    public static void paintDataList(Graphics g) {
        paintGrids(g, 5120, false);
    }

    /** Overlay of ItemMenu type 5632. */
    public static void paintEntryPanel(Graphics g) {
        paintGrids(g, 5632, false);
    }

    /** Overlay of ItemMenu type 8064. */
    public static void paintPreview(Graphics g) {
        paintGrids(g, 8064, true);
    }

    /** Overlay of ItemMenu type 32766. */
    public static void paintRecordDetail(Graphics g) {
        paintGrids(g, 32766, false);
        // The profile's looks: the member's picture when one shows, else the player's unit.
        Screen window = findScreen(PROFILE_WINDOW);
        if (window.active && memberPicture != null) {
            g.drawImage(memberPicture, window.getAbsoluteX(PROFILE_LOOKS) + (window.getWidth(PROFILE_LOOKS) >> 1),
                    window.getAbsoluteY(PROFILE_LOOKS) + (window.getHeight(PROFILE_LOOKS) >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        } else if (window.active && ((Record) window.getScript()).getGroupExtra().getValue(10) != null) {
            paintUnit(g, PROFILE_WINDOW, (GameUnit) ((Record) window.getScript()).getGroupExtra().getValue(10),
                    PROFILE_LOOKS, true);
        }
    }

    /** Overlay of ItemMenu type 32767. */
    public static void paintOverview(Graphics g) {
        paintGrids(g, 32767, false);
    }
}
