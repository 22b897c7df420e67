import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and its thread: key and pointer state for each frame, the game state machine,
 * the receive dispatch, the map and camera, and the progress and soft-key bars.
 */
public final class GameState extends Canvas implements Runnable {

    public GameState() {
        setFullScreenMode(true);
    }

    // ========================================================================
    // Keys: bit masks used by the files (digits 0-9 are bits 0-9, * 1024, # 2048)
    // ========================================================================

    public static final int KEY_LEFT = 4096;
    public static final int KEY_RIGHT = 8192;
    public static final int KEY_UP = 16384;
    public static final int KEY_DOWN = 32768;
    public static final int KEY_FIRE = 65536;
    public static final int KEY_SOFT_LEFT = 131072;
    public static final int KEY_SOFT_RIGHT = 262144;

    /** Keys hit in this frame; a closed window keeps only the lowest three bits */
    public static int keyFlags;
    /** Keys held down */
    private static int keysDown;
    /** Keys hit since the last frame began */
    private static int keysHitPending;
    /** A key mask that the next frame sees as hit */
    public static int nextAction;
    /** Soft-key labels, and the progress text and its full value (0 hides the bar) */
    private static String softLeft;
    private static String softRight;
    private static String progressText;
    private static int progressMax;
    /** True while the tables are being reloaded */
    public static boolean busy;
    /** Frames for which the held keys have been down */
    private static int heldFrames;
    /** Frames counted by the game loop */
    public static long timeTick;

    // ========================================================================
    // State machine and network
    // ========================================================================

    public static int state;
    public static int loadStep;
    public static int sendState;
    public static NetworkClient network;
    public static boolean offlineMode;
    public static long minTimestamp;
    public static Hashtable pendingRequests = new Hashtable();
    public static Vector queue = new Vector();
    public static Vector waiting = new Vector();
    public static Vector taskList = new Vector();
    public static byte[] pendingAuth;
    /** The event thread counts its 300 ms passes that last over maxWait ms while nothing is
     * pressed; at maxIdleTicks (about a minute) it sends the idle notice (911). */
    public static int maxWait = 250;
    public static int idleTicks;
    public static int maxIdleTicks = 200;
    public static boolean paused;
    public static boolean ready;
    public static boolean movePending;
    public static boolean pendingRefresh;
    public static boolean menuDirty;
    public static Screen activeItem;
    public static int defaultItem;
    public static String dialogText;
    public static String errorMessage;
    public static byte[] flags;
    public static int rowCount;
    public static byte[][] entryData;
    public static int currentEntryId;

    // ========================================================================
    // Drawing, map and units
    // ========================================================================

    /** Images by slot: a resource's ref plus its palette */
    public static Image[] images;
    public static Animation mainAnimation;
    public static Animation iconSheet;
    public static Animation selectorAnim;
    public static Animation arrowAnim;
    public static Animation checkIcon;
    public static GameUnit cursorUnit;
    public static GameState2 player;
    public static short[] cellMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapStride;
    public static int cameraX;
    public static int cameraY;
    public static int touchX;
    public static int touchY;
    public static int mode;
    public static int subMode;

    // ========================================================================
    // Keys
    // ========================================================================

    public static boolean isKeyHit(int mask) {
        return (keyFlags & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        // A held key repeats after three frames.
        return isKeyHit(mask) || (heldFrames > 3 && isKeyDown(mask));
    }

    public static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    public static boolean hasKey(int mask) {
        return ((keysDown | keyFlags) & mask) != 0;
    }

    public static boolean isSoftKeyPressed() {
        return isKeyHit(KEY_SOFT_LEFT | KEY_SOFT_RIGHT);
    }

    public static boolean hasPendingKey() {
        throw new IllegalStateException("job 5");
    }

    public static void resetKeys() {
        keyFlags = 0;
        keysDown = 0;
        keysHitPending = 0;
    }

    /** The key mask of a key code: the device's codes, and the codes -5 (fire), 2 and 5 (left,
     * right) that Screen sends for taps. */
    private int maskOf(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 1024;
            case KEY_POUND:
                return 2048;
            case -5:
                return KEY_FIRE;
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
        }
        return 0;
    }

    public void keyPressed(int keyCode) {
        if (TextInputBox.keyTyped(keyCode)) {
            return;
        }
        int mask = maskOf(keyCode);
        keysHitPending |= mask;
        keysDown |= mask;
        heldFrames = 0;
        idleTicks = 0;
    }

    protected void keyReleased(int keyCode) {
        keysDown &= ~maskOf(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        idleTicks = 0;
        touchX = x;
        touchY = y;
        if (MenuBuilder.currentScreen != null) {
            MenuBuilder.currentScreen.pressStart(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (MenuBuilder.currentScreen != null) {
            MenuBuilder.currentScreen.pressEnd(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        if (MenuBuilder.currentScreen != null) {
            MenuBuilder.currentScreen.dragTo(x, y);
        }
    }

    /** The game loop: the start sequence, then one frame each 1000 / targetFps ms until the
     * MIDlet is destroyed. */
    public void run() {
        start();
        while (GameMIDlet.gameScreen == this) {
            long frameStart = System.currentTimeMillis();
            keyFlags = keysHitPending | nextAction;
            keysHitPending = 0;
            nextAction = 0;
            tick();
            repaint();
            serviceRepaints();
            if (keysDown != 0) {
                heldFrames++;
            }
            timeTick++;
            GameUtils.sleep(Math.max(1L, 1000L / GameMIDlet.targetFps - (System.currentTimeMillis() - frameStart)));
        }
    }

    /** Opens the stores and bundled tables, allocates the tables they size, reloads texts and
     * animations, and opens the first screen. */
    static void start() {
        EventDispatcher.initQueues();
        new EventDispatcher().start();
        ResourceStore.loadLcr();
        ResourceStore.openKeys(false);
        ResourceStore.openResources();
        ResourceStore.compact();
        int entries = ResourceStore.resourceTable.length / 6;
        Animation.instances = new Animation[entries];
        ResourceStore.objRefCounts = new short[entries];
        images = new Image[ResourceStore.imageBase + ResourceStore.imageCount];
        ResourceStore.imageRefCounts = new short[images.length];
        ResourceStore.resetAll();
        setState(5);
        // The account of the last login fills the first screen's field.
        Screen window = MenuBuilder.findScreen(LOGIN_WINDOW);
        if (ResourceStore.openAccount(0)) {
            byte[] account = ResourceStore.loadAccount(0);
            try {
                window.setText(LOGIN_ACCOUNT + 22, account == null ? "" : new String(account, "UTF-8"));
            } catch (IOException e) {
                window.setText(LOGIN_ACCOUNT + 22, new String(account));
            }
        }
        MenuBuilder.pushWindow(window);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        MenuBuilder.paintWindows(g);
        TextInputBox.paint(g);
        paintBars(g, getWidth(), getHeight());
    }

    /** The progress bar above the soft-key bar, and the soft-key labels. */
    private static void paintBars(Graphics g, int width, int height) {
        int barY = height - MenuBuilder.bubbleWidth;
        if (progressMax > 0) {
            int fill = Math.min(loadStep, progressMax) * (width - 20) / progressMax;
            g.setColor(0x404040);
            g.fillRect(10, barY - 14, width - 20, 8);
            g.setColor(0xF4BE19);
            g.fillRect(10, barY - 14, fill, 8);
            if (progressText != null) {
                g.setColor(0xFFFFFF);
                g.setFont(MenuBuilder.font);
                g.drawString(progressText, width >> 1, barY - 16, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (softLeft != null || softRight != null) {
            g.setColor(0x202020);
            g.fillRect(0, barY, width, MenuBuilder.bubbleWidth);
            g.setColor(0xFFFFFF);
            g.setFont(MenuBuilder.font);
            if (softLeft != null) {
                g.drawString(softLeft, 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (softRight != null) {
                g.drawString(softRight, width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    // ========================================================================
    // Receive dispatch and logging in (job 2)
    // ========================================================================

    /** The first screen and the character window (tools/data/ui.txt), their entries' layout
     * offsets, and their command ids */
    public static final int LOGIN_WINDOW = 0;
    public static final int LOGIN_ACCOUNT = 58;
    public static final int LOGIN_MESSAGE = 120;
    public static final int CHARACTER_WINDOW = 2;
    public static final int[] CHARACTER_SLOTS = {58, 90, 122, 154};
    public static final int CHARACTER_NAME = 186;
    public static final int CHARACTER_MESSAGE = 248;
    public static final int COMMAND_LOGIN = 2;
    public static final int COMMAND_CREATE_CHARACTER = 3;
    public static final int COMMAND_PICK_CHARACTER = 10;

    /** The characters of the account, as the login and character replies list them */
    public static Record[] characters = new Record[0];

    /** One frame of game logic on the game thread: the received packets, then the timers. */
    static void tick() {
        while (!NetworkClient.receivedQueue.isEmpty()) {
            Packet packet = (Packet) NetworkClient.receivedQueue.elementAt(0);
            if (packet.type == -1009) {
                // The data install runs one step a frame until a step takes the packet.
                ResourceStore.step(packet);
                if (!packet.isAdvanced()) {
                    break;
                }
            }
            NetworkClient.receivedQueue.removeElement(packet);
            if (packet.type != -1009 && NetworkClient.matchResponse(packet)) {
                dispatch(packet);
            }
        }
        if (timeTick % GameMIDlet.targetFps == 0) {
            NetworkClient.expireSlots();
        }
        // One idle notice a minute: the count starts again once the notice went out.
        if (idleTicks >= maxIdleTicks) {
            idleTicks = 0;
        }
        // In the game, a heartbeat every 30 seconds keeps the session.
        if (network != null && (state == 8 || state == 9) && timeTick % (30 * GameMIDlet.targetFps) == 0) {
            network.send(Packet.createHeartbeat(), true);
        }
    }

    /** Hands a received packet to the handler of its type. */
    static void dispatch(Packet packet) {
        switch (packet.type) {
            case -1005:
                backToFirstScreen(packet.readString());
                break;
            case 2:
                if (packet.readByte() != 0) {
                    backToFirstScreen(packet.readString());
                    break;
                }
                Packet.sessionId = packet.readInt();
                Packet.sendCommand110();
                break;
            case 108:
            case 110:
                if (packet.type == 108 && packet.readByte() != 0) {
                    showCharacterMessage(packet.readString());
                    break;
                }
                readCharacters(packet);
                break;
            case 109:
                if (packet.readByte() != 0) {
                    showCharacterMessage(packet.readString());
                    break;
                }
                enterGame(packet);
                break;
        }
    }

    /** Connects to the server address that the MIDlet property Server-URL gives. */
    static void connect() throws IOException {
        NetworkClient.slots = new long[90];
        NetworkClient.receivedQueue.removeAllElements();
        network = new NetworkClient(GameMIDlet.instance.getAppProperty("Server-URL"));
        NetworkClient.connected = true;
        network.start2();
    }

    /** The login command of the first screen: the account typed there becomes the login blob,
     * is kept for the next start, and goes out with the login request. */
    static void login() {
        String account = fieldText(MenuBuilder.findScreen(LOGIN_WINDOW), LOGIN_ACCOUNT);
        Packet.payload = null;
        if (account != null && account.trim().length() > 0) {
            try {
                Packet.payload = account.trim().getBytes("UTF-8");
            } catch (IOException e) {
                Packet.payload = account.trim().getBytes();
            }
        }
        if (Packet.payload != null) {
            ResourceStore.saveAccount(0, Packet.payload);
            if (network == null || !network.running) {
                try {
                    connect();
                } catch (IOException e) {
                    backToFirstScreen(e.toString());
                    return;
                }
            }
        }
        Packet.sendLogin();
    }

    /** Reads a character list and shows it in the character window. */
    static void readCharacters(Packet packet) {
        characters = new Record[packet.readByte()];
        for (int i = 0; i < characters.length; i++) {
            long id = packet.readLong();
            int level = packet.readByte();
            int classType = packet.readByte();
            boolean auto = packet.readByte() != 0;
            characters[i] = Record.createPlayerEntry(id, level, classType, auto, packet.readString());
        }
        // One button a character slot, labelled with the character's name.
        Screen window = MenuBuilder.findScreen(CHARACTER_WINDOW);
        for (int i = 0; i < CHARACTER_SLOTS.length; i++) {
            window.setText(CHARACTER_SLOTS[i] + 22, i < characters.length ? characters[i].getPlayerName() : "-");
        }
        MenuBuilder.hide();
        MenuBuilder.pushWindow(window);
        setState(6);
    }

    /** The create command of the character window: the typed name and the chosen class. */
    static void createCharacter() {
        Packet.sendCommand108(fieldText(MenuBuilder.findScreen(CHARACTER_WINDOW), CHARACTER_NAME), 0, 0);
    }

    /** The text of a window's text field, with what is being typed into it. */
    static String fieldText(Screen window, int field) {
        if (window.selected == field && TextInputBox.isActive()) {
            return TextInputBox.getText();
        }
        return ResourceStore.texts[window.getShort(field + 22)];
    }

    /** The command of a character slot's button: picks that character. */
    static void pickCharacter(int slot) {
        if (slot < characters.length) {
            Packet.sendCommand109(characters[slot].getPlayerId(), (byte) 0);
        }
    }

    /** The pick reply: the character enters the game. */
    static void enterGame(Packet packet) {
        player = new GameState2();
        player.serial = packet.readLong();
        player.name = packet.readString();
        packet.readByte();
        player.setPosition(packet.readInt(), packet.readInt());
        MenuBuilder.hide();
        setState(8);
    }

    /** Shows a message on the character window. */
    static void showCharacterMessage(String message) {
        Screen window = MenuBuilder.findScreen(CHARACTER_WINDOW);
        window.setText(CHARACTER_MESSAGE + 22, message);
    }

    /** Closes the connection and every window, and shows the first screen with a message. */
    static void backToFirstScreen(String message) {
        if (network != null) {
            network.running = false;
            network.close2();
            network = null;
        }
        NetworkClient.connected = false;
        MenuBuilder.hide();
        setState(5);
        Screen window = MenuBuilder.findScreen(LOGIN_WINDOW);
        window.setText(LOGIN_MESSAGE + 22, message);
        MenuBuilder.pushWindow(window);
    }

    // ========================================================================
    // Start, reload, progress
    // ========================================================================

    public static void setState(int newState) {
        state = newState;
    }

    public static void beginReload() {
        setBusy(true);
    }

    public static void initMainAnimation() {
        // The selector, arrow and check marks are frames of the main animation.
        selectorAnim = mainAnimation;
        arrowAnim = mainAnimation;
        checkIcon = mainAnimation;
        iconSheet = mainAnimation;
    }

    public static void endReload() {
        MenuBuilder.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        MenuBuilder.fontHeight = MenuBuilder.font.getHeight();
        MenuBuilder.bubbleWidth = MenuBuilder.fontHeight + 4;
        setBusy(false);
    }

    public static void setBusy(boolean busy) {
        GameState.busy = busy;
    }

    public static void showProgress(String left, String right, int feedType, int barType) {
        progressText = right != null ? right : left;
        progressMax = barType;
    }

    public static void showDialog(String left, String right, int feedType, int barType) {
        softLeft = left;
        softRight = right;
    }

    public static void closeDialog() {
        softLeft = null;
        softRight = null;
    }

    public static void drawRegion(Graphics g, int slot, int srcX, int srcY, int width, int height,
            int transform, int x, int y) {
        g.drawRegion(images[slot], srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void refreshUi() {
        throw new IllegalStateException("job 1");
    }

    // ========================================================================
    // Network
    // ========================================================================

    public static void handleDisconnect() {
        NetworkClient.connected = false;
        if (network != null) {
            network.close2();
        }
    }

    public static void cancelRequest(int sequence, long type) {
        pendingRequests.remove(new Integer(sequence));
        // A login or character request that timed out leaves the player at the first screen.
        if (type == 2 || type == 108 || type == 109 || type == 110) {
            backToFirstScreen(ResourceStore.getText(494));
        }
    }

    public static void releaseRequest(short sequence) {
        pendingRequests.remove(new Integer(sequence));
    }

    public static boolean applyFlag(boolean flag) {
        throw new IllegalStateException("job 4");
    }

    public static void registerReply(short sequence, byte[] reply) {
        pendingRequests.put(new Integer(sequence), reply);
    }

    public static void registerItem(Record slot) {
        throw new IllegalStateException("job 10");
    }

    // ========================================================================
    // Tasks
    // ========================================================================

    public static Task findTask(int id) {
        throw new IllegalStateException("job 13");
    }

    public static void removeTask(int id) {
        throw new IllegalStateException("job 13");
    }

    public static void refreshTasks() {
        throw new IllegalStateException("job 13");
    }

    // ========================================================================
    // Map, camera, units
    // ========================================================================

    public static void resetView() {
        throw new IllegalStateException("job 5");
    }

    public static void scrollTo(int x, int y) {
        throw new IllegalStateException("job 5");
    }

    public static int[] cellOffsets(int index) {
        throw new IllegalStateException("job 5");
    }

    public static int tileValue(int direction, int distance) {
        throw new IllegalStateException("job 5");
    }

    public static int tileFallback(int direction, int distance) {
        throw new IllegalStateException("job 5");
    }

    public static void buildDirections(int x, int y, byte[] directions) {
        throw new IllegalStateException("job 5");
    }

    public static byte findStep(GameUnit unit, byte[] directions, int x, int y, byte[] pathDir) {
        throw new IllegalStateException("job 5");
    }

    public static void drawUnit(Graphics g, GameUnit unit, int layer) {
        throw new IllegalStateException("job 5");
    }

    public static int getSpriteLayer(int ownerId) {
        throw new IllegalStateException("job 5");
    }

    public static int[] unitInfo(int shape) {
        throw new IllegalStateException("job 6");
    }

    public static void placeUnit(int x, int y, int[] info, boolean flag, boolean place) {
        throw new IllegalStateException("job 6");
    }

    public static void registerUnit(int ownerId, int shape, int targetId) {
        throw new IllegalStateException("job 6");
    }

    public static void releaseUnit(GameUnit unit) {
        throw new IllegalStateException("job 6");
    }

    public static void setMode(int newMode, int newSubMode) {
        throw new IllegalStateException("job 6");
    }

    public static void clearSelection() {
        throw new IllegalStateException("job 6");
    }

    public static void setMaster(GameUnit unit) {
        throw new IllegalStateException("job 6");
    }

    public static GameUnit createEffect(int key, int frame, GameUnit reuse, boolean loop) {
        throw new IllegalStateException("job 6");
    }

    public static void sendEntry(int ownerId, short kind) {
        throw new IllegalStateException("job 7");
    }

    public static void sendSpecial(int ownerId, long target, int value) {
        throw new IllegalStateException("job 7");
    }

    public static void commitAll() {
        throw new IllegalStateException("job 7");
    }
}
