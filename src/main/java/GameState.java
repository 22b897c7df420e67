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
    /** Soft-key labels, and the progress text and the bar's width (0 hides the bar) */
    private static String softLeft;
    private static String softRight;
    /** The commands of the soft keys (MenuBuilder.processCommand ids), -1 none */
    private static int softLeftCommand = -1;
    private static int softRightCommand = -1;
    private static String progressText;
    private static int progressWidth;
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
    public static Player player;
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
    /** The view the map is drawn in, and the eight directions clockwise from left */
    static final int VIEW_WIDTH = 240;
    static final int VIEW_HEIGHT = 320;
    private static final int[] TURNS = {1, 9, 8, 12, 4, 6, 2, 3};
    /** True when the view moved since the last frame: units near it may load their looks */
    private static boolean viewMoved;
    /** The map's table of placed-object shapes (15 bytes each: int animation key, byte frame, byte
     * width in cells, byte draw type, short left, top, width, height of its box), and the placed
     * objects by owner: {shape, resource} */
    public static byte[] shapeTable = new byte[0];
    private static Hashtable placedUnits = new Hashtable();
    /** The unit fire walks to and talks to; a tap on the map, in view coordinates */
    public static GameUnit selectedUnit;
    private static int tapX;
    private static int tapY;
    private static boolean tapped;
    /** The press of the pointer was on a soft-key label */
    private static boolean softKeyTapped;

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

    /** A walking key (arrows, 2 4 6 8) hit in this frame. */
    public static boolean isWalkKeyHit() {
        return isKeyHit(61780);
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
        tapX = x;
        tapY = y;
        int held = keysDown;
        // A tap on a soft-key label that the bar shows is that soft key, hit in one frame; the
        // windows and the map see neither its press nor its release.
        int softKey = 0;
        if (y >= getHeight() - MenuBuilder.lineHeight) {
            softKey = softLeft != null && x < 4 + MenuBuilder.font.stringWidth(softLeft) ? KEY_SOFT_LEFT
                    : softRight != null && x > getWidth() - 4 - MenuBuilder.font.stringWidth(softRight) ? KEY_SOFT_RIGHT : 0;
        }
        softKeyTapped = softKey != 0;
        if (softKeyTapped) {
            keysHitPending |= softKey;
        } else if (MenuBuilder.currentScreen != null) {
            MenuBuilder.currentScreen.pressStart(x, y);
        } else {
            tapped = true;
        }
        // A key that a tap passes on (Screen calls keyPressed) is hit in one frame, not held.
        keysDown = held;
    }

    protected void pointerReleased(int x, int y) {
        int held = keysDown;
        if (MenuBuilder.currentScreen != null && !softKeyTapped) {
            MenuBuilder.currentScreen.pressEnd(x, y);
        }
        keysDown = held;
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
        // The pets of the character in the game (Player.clearState empties it).
        Player.pets = new Vector();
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
        if ((state == 8 || state == 9) && GameUnit.objects != null) {
            paintMap(g);
            // The low-durability warning while an equipped item is worn down.
            if (Player.hasWornItem) {
                g.setColor(0xFF0000);
                MenuBuilder.drawText(g, ResourceStore.texts[MenuBuilder.WORN_WARNING], 2, 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        MenuBuilder.paintWindows(g);
        TextInputBox.paint(g);
        paintBars(g, getWidth(), getHeight());
    }

    /** The progress bar above the soft-key bar, and the soft-key labels. */
    private static void paintBars(Graphics g, int width, int height) {
        int barY = height - MenuBuilder.lineHeight;
        if (progressWidth > 0) {
            // The bar fills as loadStep goes to 96, the data install's last step.
            int barX = width - progressWidth >> 1;
            g.setColor(0x404040);
            g.fillRect(barX, barY - 14, progressWidth, 8);
            g.setColor(0xF4BE19);
            g.fillRect(barX, barY - 14, Math.min(loadStep, 96) * progressWidth / 96, 8);
            if (progressText != null) {
                g.setColor(0xFFFFFF);
                g.setFont(MenuBuilder.font);
                g.drawString(progressText, width >> 1, barY - 16, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (softLeft != null || softRight != null) {
            g.setColor(0x202020);
            g.fillRect(0, barY, width, MenuBuilder.lineHeight);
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
    // Receive dispatch and logging in
    // ========================================================================

    /** The first screen and the character window (tools/data/ui.txt), their entries' layout
     * offsets, and their command ids */
    public static final int LOGIN_WINDOW = 120;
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
        int index = 0;
        while (index < NetworkClient.receivedQueue.size()) {
            Packet packet = (Packet) NetworkClient.receivedQueue.elementAt(index);
            if (packet.type == -1009) {
                // The data install runs one step a frame until a step takes the packet; the
                // packets behind it (the download replies) are handled meanwhile.
                ResourceStore.step(packet);
                if (!packet.isAdvanced()) {
                    index++;
                    continue;
                }
            }
            NetworkClient.receivedQueue.removeElement(packet);
            if (packet.type != -1009 && NetworkClient.matchResponse(packet)) {
                dispatch(packet);
            }
        }
        // On the map with no window open the left soft key opens the main menu; a soft
        // key with a command runs it, and the windows do not see that key.
        if ((state == 8 || state == 9) && MenuBuilder.currentScreen == null) {
            setSoftKeys(ResourceStore.texts[MenuBuilder.MENU_LABEL], null, MenuBuilder.COMMAND_MAIN_MENU, -1);
        }
        int command = isKeyHit(KEY_SOFT_LEFT) ? softLeftCommand : isKeyHit(KEY_SOFT_RIGHT) ? softRightCommand : -1;
        if (command != -1) {
            keyFlags &= ~(KEY_SOFT_LEFT | KEY_SOFT_RIGHT);
            MenuBuilder.processCommand(command);
        }
        if (timeTick % GameMIDlet.targetFps == 0) {
            NetworkClient.expireSlots();
        }
        // One idle notice a minute: the count starts again once the notice went out.
        if (idleTicks >= maxIdleTicks) {
            idleTicks = 0;
        }
        if ((state == 8 || state == 9) && GameUnit.objects != null) {
            updateMap();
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
                // A newer key table, when the server has one, is installed first; the install
                // ends with a new login (Packet.reset).
                byte[] keyTable = packet.readBlock();
                if (keyTable.length > 0) {
                    ResourceStore.start(keyTable);
                    break;
                }
                Packet.sendCommand110();
                break;
            case 102: {
                // A requested resource: int key, byte status (0 found), the data, the request's
                // event bytes (EventDispatcher.newPacket: byte 9, short sequence, int key, op).
                int key = packet.readInt();
                byte status = packet.readByte();
                byte[] data = packet.readBlock();
                byte[] event = packet.readBlock();
                if (status != 0) {
                    if (event[7] == 16) {
                        // A refused install download fails the install as an expired one does;
                        // the answer that the match queued (op 17) finds no key left to send.
                        ResourceStore.pendingKeys.removeAllElements();
                        NetworkClient.removeReceivedOfType(-1009);
                        ResourceStore.recoverStores();
                    }
                    break;
                }
                if (event[7] == 16) {
                    // An install download goes to yj_res at once (op 17 follows on the match).
                    ResourceStore.storeResource(key, data, 0, data.length, ResourceStore.isInRange(key));
                    break;
                }
                // A load's data waits in the cache, pinned: loads find it at once, and its first
                // read writes it to yj_res (EventDispatcher kind 2).
                ResourceStore.cacheData(key, data, 0, data.length, true);
                if (event[7] == 19) {
                    EventDispatcher.removeWaiting(key);
                    break;
                }
                // The load that asked is replayed with its palette (op 6 and 8 carry one), then
                // the loads that waited for the same key.
                EventDispatcher.enqueue(1, key, event[7] == 6 ? event[18] : event[7] == 8 ? event[10] : 0, event);
                EventDispatcher.flushWaiting(key);
                break;
            }
            case -1008:
                // A finished load (EventDispatcher): a length, then ops, each a byte and its fields.
                packet.readShort();
                while (packet.remaining() > 0) {
                    int op = packet.readByte();
                    if (op == 9) {
                        EventDispatcher.removePending(packet.readShort());
                        packet.readInt();
                    } else if (op == 8) {
                        packet.readShort();
                        packet.readByte();
                    } else if (op == 6) {
                        GameUnit unit = GameUnit.findByOwner(packet.readShort(), packet.readInt());
                        int key = packet.readInt();
                        int palette = packet.readByte();
                        int frame = packet.readInt();
                        if (unit != null) {
                            unit.setSpriteAt(key, frame, palette);
                        }
                    } else if (op == 7) {
                        GameUnit unit = GameUnit.findByOwner(packet.readShort(), packet.readInt());
                        int slot = packet.readByte();
                        int old = packet.readInt();
                        int res = packet.readInt();
                        if (unit != null) {
                            unit.setSlotValue(slot, old, res);
                        }
                    } else if (op == 10) {
                        // The group of parts that went with a mount or outfit: each part<<12 | ref.
                        GameUnit unit = GameUnit.findByOwner(packet.readShort(), packet.readInt());
                        int[] group = new int[packet.readByte()];
                        packet.readShort();
                        for (int i = 0; i < group.length; i++) {
                            group[i] = packet.readInt();
                        }
                        for (int i = 0; unit != null && i < group.length; i++) {
                            unit.setSlotValue(group[i] >> 12, unit.slotIds[group[i] >> 12], group[i] & 0xfff);
                        }
                    } else if (op == 14) {
                        GameUnit unit = GameUnit.findByOwner(packet.readShort(), packet.readInt());
                        packet.readShort();
                        int morph = packet.readShort() & 0xffff;
                        if (unit != null) {
                            unit.setSprite(morph, 0);
                        }
                    } else if (op == 18) {
                        int key = packet.readInt();
                        GameUnit unit = GameUnit.findByOwner(packet.readShort(), 0);
                        packet.readByte();
                        packet.readShort();
                        if (unit != null) {
                            unit.setSpriteType(key);
                        }
                    } else if (op == 13) {
                        // setOfflineMode's result, the flags and the request's byte: nothing waits on it.
                        packet.readByte();
                        packet.readByte();
                        packet.readByte();
                    } else if (op == 17) {
                        // An install download was answered: the bar moves on, the next key goes.
                        loadStep += ResourceStore.progressWeight;
                        if (ResourceStore.pendingKeys.size() > 0) {
                            ResourceStore.sendPendingKey();
                        } else {
                            loadStep = 96;
                        }
                    }
                    // Op 20 (EventDispatcher kind 4) only marks that the loads before it are done.
                }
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
            case 230:
                enterMap(packet);
                break;
            case 231:
                GameUnit.spawn(packet.readShort(), packet.readShort(), packet.readInt(), packet.readInt(), packet.readShort(),
                    packet.readByte(), packet.readByte(), packet.readString(), packet.readString(), packet.readByte());
                break;
            case 232: {
                int x = packet.readShort();
                int y = packet.readShort();
                String name = packet.readString();
                int color = packet.readInt();
                String label = packet.readString();
                int ownerId = packet.readInt();
                long serial = packet.readLong();
                byte direction = packet.readByte();
                byte[] look = new byte[20];
                packet.readInto(look);
                GameUnit.spawnAvatar(x, y, name, color, label, ownerId, serial, direction, look, packet.readByte() != 0,
                    packet.readInt());
                break;
            }
            case 233:
                GameUnit.queueMove(packet, false);
                break;
            case 234:
                GameUnit.remove(packet.readInt());
                break;
            case 235:
                GameUnit.applyStats(packet.readInt(), null, packet);
                break;
            case 236:
                Player.readPet(packet);
                break;
            // A pet summoned or withdrawn, a pet's skill.
            case 1803:
            case 1806:
                if (packet.readByte() != 0) {
                    MenuBuilder.showAlert(packet.readString());
                    break;
                }
                if (packet.type == 1806) {
                    MenuBuilder.showTimedText(packet.readString(), -1, true);
                }
                Player.readPetUpdate(packet);
                break;
            // A level-up mark, a player's profile, a member's picture.
            case 307:
                NetworkClient.handleLevelUp(packet);
                break;
            case 309:
                NetworkClient.handleProfile(packet);
                break;
            case 310:
                NetworkClient.handlePicture(packet);
                break;
            // The party.
            case 265:
                Player.readParty(packet);
                break;
            case 266:
            case 808:
                Player.removeMember(packet.readLong());
                break;
            case 267:
            case 812:
                Player.setLeader(packet.readLong());
                break;
            case 268:
            case 800:
                Player.readInvitations(packet);
                if (Player.invitationCount() > 0) {
                    MenuBuilder.askParty(Player.invitations[0], MenuBuilder.PARTY_INVITES_YOU, MenuBuilder.COMMAND_PARTY_OPEN + 1);
                }
                break;
            case 269:
                Player.markAskersChanged(packet);
                Packet.sendCommand802();
                break;
            case 802:
                Player.readAskers(packet);
                if (Player.askerCount() > 0) {
                    MenuBuilder.askParty((Record) Player.askers.elementAt(0), MenuBuilder.PARTY_ASKS, MenuBuilder.COMMAND_PARTY_OPEN + 3);
                }
                break;
            case 816:
                Player.readParties(packet);
                MenuBuilder.joinParty();
                break;
            case 240: {
                // A chat line: long sender id, UTF sender name, byte 1 plain (UTF text) or
                // 0 markup (short n + the bytes Packet.sendChatMessage compiled).
                long sender = packet.readLong();
                String name = packet.readString();
                if (packet.readByte() == 0) {
                    MenuBuilder.showChatLine(packet.readBlock());
                    break;
                }
                // A plain line shows the sender's name as a link too.
                String line = "{05}" + ScrollPanel.registerKey(name, "1" + ResourceStore.getText(130)
                        + ScrollPanel.internLong(sender), 1) + "{02}" + ResourceStore.getText(65) + packet.readString();
                MenuBuilder.showChatLine(new ScrollPanel().compileText(line, -1));
                ScrollPanel.resetLinkKeys();
                break;
            }
            case 500:
                NetworkClient.handleTaskUpdate(packet);
                break;
            case 501:
                NetworkClient.handleTaskRemove(packet);
                // The remove reply only resets the log window: its rows are written from the list.
                refreshTasks();
                break;
            case 502:
                NetworkClient.handleTaskList(packet);
                break;
            case 503:
                NetworkClient.handleTaskData(packet);
                break;
            case 504:
                NetworkClient.handleTaskReplace(packet);
                break;
            case 506: {
                // The track reply: int task id, int flag (1 tracked, 0 not).
                Task task = findTask(packet.readInt());
                if (task != null) {
                    task.tracked = packet.readInt() != 0 ? Task.TRACKED : 0;
                    refreshTasks();
                }
                break;
            }
            case 250:
                NetworkClient.handleTaskStatuses(packet);
                break;
            case 211:
            case 220:
                // A battle answer (byte rc, text) or a unit's words (int owner, text).
                if (packet.type == 220) {
                    MenuBuilder.talkedTo = packet.readInt();
                } else {
                    packet.readByte();
                }
                dialogText = packet.readString();
                // A service NPC's words end with its service's two indices; it opens.
                if (packet.remaining() == 2) {
                    MenuBuilder.openService(packet.readByte(), packet.readByte());
                }
                // A shop keeper's words end with its shop's id; its goods are asked for.
                if (packet.remaining() > 0) {
                    NetworkClient.sendShopRequest(packet.readInt(), 0);
                }
                break;
            // The shop's goods, a purchase or sale, the answer to a question.
            case 1100:
                NetworkClient.handleShopGoods(packet);
                break;
            case 1101:
                NetworkClient.handleBytes(packet);
                break;
            case 1102:
                NetworkClient.handleString(packet);
                break;
            // The record browser.
            case 1200:
                NetworkClient.handleDialogList(packet);
                break;
            case 1201:
                NetworkClient.handleItemList(packet);
                break;
            case 1202:
                NetworkClient.handleDialogOpen(packet);
                break;
            case 1203:
                NetworkClient.handleBlob(packet);
                break;
            case 1204:
                NetworkClient.handleRaw(packet);
                break;
            case 1205:
                NetworkClient.handleCombined(packet);
                break;
            case 1206:
                NetworkClient.handleRefresh(packet);
                break;
            case 1207:
                NetworkClient.handleSession(packet);
                break;
            case 1208:
                NetworkClient.handleAck(packet);
                break;
            case 1209:
                NetworkClient.handleItemSync(packet);
                break;
            // The bag and equipment (a 600 also comes as a push when the tables change).
            case 600:
                NetworkClient.handleStatus(packet, packet.readByte());
                break;
            case 601:
                NetworkClient.handleMenuResult(packet);
                break;
            case 602:
                NetworkClient.handleError(packet);
                break;
            case 604:
                NetworkClient.handleText(packet);
                break;
            case 605:
            case 1267:
                NetworkClient.handleInfo(packet);
                break;
            // A service's page (606; on the last page, the entries to pick from), a page's
            // answer (607), the units an NPC offers (1807) and what taking one did (1808).
            case 606:
                if (NetworkClient.currentPage == NetworkClient.pageFour) {
                    NetworkClient.handleLayoutData(packet, true);
                } else {
                    NetworkClient.handlePages(packet);
                }
                break;
            case 607:
                NetworkClient.handleStatusUpdate(packet);
                break;
            case 1807:
                NetworkClient.handleLayoutData(packet, false);
                break;
            case 1808:
                NetworkClient.handleUpdate(packet);
                break;
            // The mall menu, a prompt from the server (the answer to a mall entry picked),
            // a web address to open, and a text the server shows (push 285).
            case 1300:
                NetworkClient.handleMenu(packet);
                break;
            case 1109:
                NetworkClient.handlePrompt(packet);
                break;
            case 1361:
                GameUtils.openUrl(packet.readString());
                break;
            case 285:
                MenuBuilder.showBytes(packet.readBlock(), -1, true);
                break;
        }
    }

    /** Connects to the server address that the MIDlet property Server-URL gives. */
    static void connect() throws IOException {
        NetworkClient.slots = new long[90];
        NetworkClient.receivedQueue.removeAllElements();
        network = new NetworkClient(GameMIDlet.instance.getAppProperty("Server-URL"));
        NetworkClient.connected = true;
        network.start();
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
        // The list is read whole before it replaces the old one.
        Record[] list = new Record[packet.readByte()];
        for (int i = 0; i < list.length; i++) {
            long id = packet.readLong();
            int level = packet.readByte();
            int classType = packet.readByte();
            boolean auto = packet.readByte() != 0;
            list[i] = Record.createPlayerEntry(id, level, classType, auto, packet.readString());
        }
        characters = list;
        // One button a character slot, labelled with the character's name; no old message stays.
        Screen window = MenuBuilder.findScreen(CHARACTER_WINDOW);
        window.setText(CHARACTER_MESSAGE + 22, "");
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
        player = new Player();
        player.serial = packet.readLong();
        player.name = packet.readString();
        int level = packet.readByte();
        player.setPosition(packet.readInt(), packet.readInt());
        // The character's quests (502 for the player's own list).
        taskList.removeAllElements();
        // The game view of the last character goes: its bag and equipment (a new one's come with
        // a 600 push), its pets (235 pushes), the windows; the quest log shows the empty list.
        player.clearState();
        // The player's level, which the items' requirements (Record.getRequirementError) ask for.
        Player.statValues[0] = level;
        setState(8);
        NetworkClient.sendQuestListRequest(0);
    }

    /** The map push (230): the map, the view, the scenery, and the player on it. Body: short map
     * id, int player owner id, short width, short height (pixels), int flag mask, then blocks
     * (short length, bytes) of the cell map (a byte a 16x8 cell, by rows), the scenery table
     * (GameUnit.initPool), its spans (GameUnit.buildSpans) and the shape table. */
    static void enterMap(Packet packet) {
        packet.readShort();
        GameUnit.clearAll();
        player.ownerId = packet.readInt();
        mapWidth = packet.readShort();
        mapHeight = packet.readShort();
        mapStride = mapWidth >> 4;
        Player.flagMask = packet.readInt();
        byte[] cells = packet.readBlock();
        cellMap = new short[cells.length];
        for (int i = 0; i < cells.length; i++) {
            cellMap[i] = (short) (cells[i] & 0xff);
        }
        byte[] scenery = packet.readBlock();
        byte[] spans = packet.readBlock();
        shapeTable = packet.readBlock();
        placedUnits.clear();
        selectedUnit = null;
        dialogText = null;
        if (Player.statValues == null) {
            Player.statValues = new int[43];
        }
        GameUnit.pathBuffer = new byte[2];
        GameUnit.visibleSpans = new short[GameUtils.readShort(scenery, 2) + 1];
        GameUnit.initCellOwners();
        GameUnit.initPool(scenery);
        GameUnit.buildSpans(spans);
        // The selection mark beside a marked unit's name: the selector of the main animation.
        cursorUnit = createEffect(28924, 0, cursorUnit, true);
        player.setSprite(61120, 0);
        player.stopMoving();
        Player.refreshState();
        resetView();
    }

    /** One frame on the map: with no window open, a shown line closes on fire or a tap; fire walks
     * to the selected unit; a tap walks to the unit or the place tapped; the keys walk the player;
     * then every unit takes its step. */
    static void updateMap() {
        if (dialogText != null && MenuBuilder.currentScreen == null) {
            if (tapped || isKeyHit(KEY_FIRE)) {
                dialogText = null;
                resetKeys();
            }
            tapped = false;
        } else if (MenuBuilder.currentScreen == null) {
            if (isKeyHit(KEY_FIRE) && selectedUnit != null && selectedUnit.slot != -1) {
                Player.onNodeClick(selectedUnit);
            }
            if (tapped) {
                GameUnit node = GameUnit.pickAt(tapX + cameraX, tapY + cameraY, GameUnit.objects, false, 1);
                if (node != null && node != player) {
                    Player.onNodeClick(node);
                } else {
                    Player.startMove(tapX + cameraX, tapY + cameraY, null);
                }
                tapped = false;
            }
            player.walkByKeys();
        }
        touchX = cameraX - 50;
        touchY = cameraY - 50;
        // Other players shown or hidden as the flag mask says, and their looks brought up to date;
        // a scroll that the units' steps make (a tap walk, a follower) counts in the next frame.
        GameUnit.flushRecordChanges();
        boolean moved = viewMoved;
        viewMoved = false;
        GameUnit.updateAll(moved);
    }

    /** The map under the windows: scenery and units sorted by depth (scenery alone in a battle),
     * and a line a unit said. */
    static void paintMap(Graphics g) {
        g.setColor(0x2F5F2F);
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        if (state == 9) {
            GameUnit.drawScenery(g);
        } else {
            GameUnit.drawSorted(g);
        }
        if (dialogText != null) {
            g.setFont(MenuBuilder.font);
            GameUtils.drawBubble(g, VIEW_WIDTH >> 1, VIEW_HEIGHT - 40, MenuBuilder.font.stringWidth(dialogText),
                MenuBuilder.fontHeight, false, false);
            g.setColor(0);
            g.drawString(dialogText, VIEW_WIDTH >> 1, VIEW_HEIGHT - 44 - MenuBuilder.fontHeight,
                Graphics.TOP | Graphics.HCENTER);
        }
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
            network.close();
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
        // The key table's three header shorts after the image count are the skins' variant offsets.
        MenuBuilder.skinOffsets = new int[] {ResourceStore.tileWidth, ResourceStore.tileHeight, ResourceStore.tileCount};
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
        MenuBuilder.lineHeight = MenuBuilder.fontHeight + 4;
        setBusy(false);
    }

    public static void setBusy(boolean busy) {
        GameState.busy = busy;
    }

    public static void showProgress(String left, String right, int feedType, int barWidth) {
        progressText = right != null ? right : left;
        progressWidth = barWidth;
    }

    public static void setSoftKeys(String left, String right, int leftCommand, int rightCommand) {
        softLeft = left;
        softRight = right;
        softLeftCommand = leftCommand;
        softRightCommand = rightCommand;
    }

    /** Ends this frame's input: the windows painted after the caller see no key hit; the soft
     * keys stay as the window shown gave them. */
    public static void endInput() {
        keyFlags = 0;
    }

    public static void drawRegion(Graphics g, int slot, int srcX, int srcY, int width, int height,
            int transform, int x, int y) {
        // An image that the event thread is still loading is drawn once it is there.
        if (images[slot] != null) {
            g.drawRegion(images[slot], srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Shows the reset game view: the soft keys of the closed windows go (tick puts the map's
     * back), and the quest log shows the task list. */
    public static void refreshUi() {
        setSoftKeys(null, null, -1, -1);
        refreshTasks();
    }

    // ========================================================================
    // Network
    // ========================================================================

    public static void handleDisconnect() {
        NetworkClient.connected = false;
        if (network != null) {
            network.close();
        }
    }

    public static void cancelRequest(int sequence, long type) {
        // An install download that was never answered fails the install: the old table comes back.
        if (pendingRequests.remove(new Integer(sequence)) != null) {
            NetworkClient.removeReceivedOfType(-1009);
            ResourceStore.recoverStores();
        }
        // A login or character request that timed out leaves the player at the first screen.
        if (type == 2 || type == 108 || type == 109 || type == 110) {
            backToFirstScreen(ResourceStore.getText(494));
        }
    }

    /** A reply matched its request: the bytes registered for it run as a local load result. */
    public static void releaseRequest(short sequence) {
        byte[] reply = (byte[]) pendingRequests.remove(new Integer(sequence));
        if (reply != null) {
            Packet local = Packet.create((short) -1008);
            local.writeShort(reply.length);
            local.writeBytes(reply);
            NetworkClient.deliverLocal(local);
        }
    }

    /** Sets offline mode (only 102, 208 and 1503 go out) and tells whether it changed. */
    public static boolean setOfflineMode(boolean offline) {
        boolean changed = offlineMode != offline;
        offlineMode = offline;
        return changed;
    }

    public static void registerReply(short sequence, byte[] reply) {
        pendingRequests.put(new Integer(sequence), reply);
    }

    /** An item read into a table: the item page that shows the item of that place shows the new one. */
    public static void refreshItemPage(Record slot) {
        Screen page = MenuBuilder.hasScreen(MenuBuilder.PAGE_WINDOW) ? MenuBuilder.findScreen(MenuBuilder.PAGE_WINDOW) : null;
        if (page != null && page.getScript() instanceof Record && ((Record) page.getScript()).getId() == slot.getId()) {
            page.setScript(slot);
        }
    }

    // ========================================================================
    // Tasks
    // ========================================================================

    /** The task of the list with this id, or null. */
    public static Task findTask(int id) {
        for (int i = 0; i < taskList.size(); i++) {
            Task task = (Task) taskList.elementAt(i);
            if (task.id == id) {
                return task;
            }
        }
        return null;
    }

    /** Drops the task with this id from the list, and the quest log shows the list left. */
    public static void removeTask(int id) {
        taskList.removeElement(findTask(id));
        refreshTasks();
    }

    /** The quest log's rows show the list: each row a task's name, its background its state
     * (offered teal, in progress grey, done green), its text yellow when tracked; rows past the
     * list are hidden. */
    public static void refreshTasks() {
        Screen window = MenuBuilder.findScreen(MenuBuilder.QUEST_LOG);
        for (int i = 0; i < MenuBuilder.QUEST_ROWS; i++) {
            int row = MenuBuilder.QUEST_ROW + 32 * i;
            Task task = i < taskList.size() ? (Task) taskList.elementAt(i) : null;
            window.setEntryFlag(row, 9, task != null);
            window.setText(row + 22, task == null ? "" : task.name);
            if (task != null) {
                window.setColor(row + 31, task.state == Task.OFFERED ? 0x008080
                        : task.state == Task.DONE ? 0x00A000 : 0x404040);
                window.setColor(row + 24, task.tracked == Task.TRACKED ? 0xF4BE19 : 0xFFFFFF);
            }
        }
        MenuBuilder.refreshMenu(MenuBuilder.QUEST_LOG);
    }

    // ========================================================================
    // Map, camera, units
    // ========================================================================

    /** The view follows the player: centred on it, held inside the map. */
    public static void resetView() {
        cameraX = Math.max(0, Math.min(player.x - (VIEW_WIDTH >> 1), mapWidth - VIEW_WIDTH));
        cameraY = Math.max(0, Math.min(player.y - (VIEW_HEIGHT >> 1), mapHeight - VIEW_HEIGHT));
        viewMoved = true;
    }

    /** Moves the view by a step of the player's when the player is past the view's centre in that
     * direction, held inside the map. */
    public static void scrollTo(int x, int y) {
        int oldX = cameraX;
        int oldY = cameraY;
        if (x > 0 && player.x - cameraX > VIEW_WIDTH >> 1 || x < 0 && player.x - cameraX < VIEW_WIDTH >> 1) {
            cameraX = Math.max(0, Math.min(cameraX + x, mapWidth - VIEW_WIDTH));
        }
        if (y > 0 && player.y - cameraY > VIEW_HEIGHT >> 1 || y < 0 && player.y - cameraY < VIEW_HEIGHT >> 1) {
            cameraY = Math.max(0, Math.min(cameraY + y, mapHeight - VIEW_HEIGHT));
        }
        viewMoved |= oldX != cameraX || oldY != cameraY;
    }

    /** The footprint of a placed object's shape: its width in cells (a new array: callers count it
     * down). */
    public static int[] shapeWidth(int index) {
        return new int[] {shapeTable[index * 15 + 5]};
    }

    /** The direction `distance` eighth turns clockwise from a direction (left, up, right, down and
     * the diagonals between them); 32 (stand) for no direction. */
    public static int turn(int direction, int distance) {
        for (int i = 0; i < 8; i++) {
            if (TURNS[i] == direction) {
                return TURNS[(i + distance) & 7];
            }
        }
        return 32;
    }

    /** The direction `distance` eighth turns counter-clockwise from a direction. */
    public static int turnBack(int direction, int distance) {
        return turn(direction, -distance);
    }

    /** For a cell: the directions (1 left, 2 down, 4 right, 8 up) whose neighbouring cell can be
     * walked on, and the cell's own value. */
    public static void buildDirections(int x, int y, byte[] directions) {
        int open = 0;
        for (int d = 1; d <= 8; d <<= 1) {
            if (isWalkable(GameUnit.readMap(x + (d == 1 ? -1 : d == 4 ? 1 : 0), y + (d == 8 ? -1 : d == 2 ? 1 : 0)))) {
                open |= d;
            }
        }
        directions[0] = (byte) open;
        directions[1] = (byte) GameUnit.readMap(x, y);
    }

    /** A cell a unit walks on: free, or a slope. */
    static boolean isWalkable(int cell) {
        return cell == 0 || cell == 3 || cell == 6 || cell == 9 || cell == 12;
    }

    /** The next step of a unit towards cell (x, y): a direction, -2 once it stands there (it is set
     * on the cell's corner when less than a step away), 0 when the target cannot be walked on or
     * cannot be reached. `here` is buildDirections of the unit's cell, `target` of the target
     * cell. The way follows GameUnit.stepMap, each cell's direction towards the target. */
    public static byte findStep(GameUnit unit, byte[] here, int x, int y, byte[] target) {
        int dx = (x << 4) - unit.x;
        int dy = (y << 3) - unit.y;
        if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
            unit.setPosition(x << 4, y << 3);
            return -2;
        }
        if (target[1] != 0 && !isWalkable(target[1])) {
            return 0;
        }
        int cellX = unit.x >> 4;
        int cellY = unit.y >> 3;
        if (cellX == x && cellY == y) {
            return (byte) (Math.abs(dx) > 4 ? (dx < 0 ? 1 : 4) : (dy < 0 ? 8 : 2));
        }
        int index = cellY * mapStride + cellX;
        if (GameUnit.stepMap == null || GameUnit.stepMap.length != cellMap.length || fieldX != x || fieldY != y
                || index < 0 || index >= cellMap.length || (here[0] & GameUnit.stepMap[index]) == 0) {
            buildField(x, y);
        }
        return index < 0 || index >= cellMap.length || (here[0] & GameUnit.stepMap[index]) == 0 ? 0
            : GameUnit.stepMap[index];
    }

    /** The cell the direction field leads to */
    private static int fieldX = -1;
    private static int fieldY = -1;

    /** Fills GameUnit.stepMap with each cell's step (1, 2, 4, 8) on a shortest way over
     * walkable cells to cell (x, y), 0 where none; GameUnit.reachedCells marks the cells reached. */
    private static void buildField(int x, int y) {
        fieldX = x;
        fieldY = y;
        GameUnit.stepMap = new byte[cellMap.length];
        GameUnit.reachedCells = new boolean[cellMap.length];
        int[] queue = new int[cellMap.length];
        int head = 0;
        int tail = 0;
        if (x < 0 || y < 0 || x >= mapStride || y * mapStride + x >= cellMap.length) {
            return;
        }
        queue[tail++] = y * mapStride + x;
        GameUnit.reachedCells[y * mapStride + x] = true;
        while (head < tail) {
            int cell = queue[head++];
            int cx = cell % mapStride;
            int cy = cell / mapStride;
            for (int d = 1; d <= 8; d <<= 1) {
                // A neighbour one step in d comes back the other way.
                int nx = cx + (d == 1 ? -1 : d == 4 ? 1 : 0);
                int ny = cy + (d == 8 ? -1 : d == 2 ? 1 : 0);
                int next = ny * mapStride + nx;
                if (nx >= 0 && nx < mapStride && next >= 0 && next < cellMap.length && !GameUnit.reachedCells[next]
                        && isWalkable(GameUnit.readMap(nx, ny))) {
                    GameUnit.reachedCells[next] = true;
                    GameUnit.stepMap[next] = (byte) (d == 1 ? 4 : d == 4 ? 1 : d == 8 ? 2 : 8);
                    queue[tail++] = next;
                }
            }
        }
    }

    /** A placed object (kind 256): its shape's animation frame at the unit's place. */
    public static void drawUnit(Graphics g, GameUnit unit, int offset) {
        if (offset < 0 || unit.sprite == null) {
            return;
        }
        unit.sprite.draw(g, unit.x - cameraX, unit.y - cameraY, shapeTable[offset + 4], null, unit.variant);
    }

    /** The shape a placed object was registered with; -1 for none. */
    public static int getShape(int ownerId) {
        int[] entry = (int[]) placedUnits.get(new Integer(ownerId));
        return entry == null ? -1 : entry[0];
    }

    /** A shape of the map's shape table: animation key, frame, width in cells, table offset, and
     * the draw type (4 sorted by depth with the units). */
    public static int[] unitInfo(int shape) {
        int offset = shape * 15;
        return new int[] {GameUtils.readInt(shapeTable, offset), shapeTable[offset + 4], shapeTable[offset + 5], offset,
            shapeTable[offset + 6]};
    }

    /** Marks (place) or clears the cells under a placed object that is not drawn among the units
     * (type other than 4): its box from the shape table, mirrored when it faces left. */
    public static void placeUnit(int x, int y, int[] info, boolean mirrored, boolean place) {
        if (info[4] == 4) {
            return;
        }
        int left = GameUtils.readShort(shapeTable, info[3] + 7);
        int width = GameUtils.readShort(shapeTable, info[3] + 11);
        if (mirrored) {
            left = -left - width;
        }
        int top = y + GameUtils.readShort(shapeTable, info[3] + 9) >> 3;
        int bottom = y + GameUtils.readShort(shapeTable, info[3] + 9) + GameUtils.readShort(shapeTable, info[3] + 13) - 1 >> 3;
        for (int cellY = top; cellY <= bottom; cellY++) {
            for (int cellX = x + left >> 4; cellX <= x + left + width - 1 >> 4; cellX++) {
                int index = cellY * mapStride + cellX;
                if (cellX >= 0 && cellX < mapStride && index >= 0 && index < cellMap.length) {
                    cellMap[index] = (short) (place ? cellMap[index] | 16 : cellMap[index] & ~16);
                }
            }
        }
    }

    /** Keeps a placed object's shape and the resource it shows, by owner. */
    public static void registerUnit(int ownerId, int shape, int animationKey) {
        placedUnits.put(new Integer(ownerId), new int[] {shape, animationKey});
    }

    /** Gives a unit back when the map is left. */
    public static void releaseUnit(GameUnit unit) {
        if (unit.kind == 256) {
            placedUnits.remove(new Integer(unit.ownerId));
        }
        unit.reset();
    }

    public static void setMode(int newMode, int newSubMode) {
        mode = newMode;
        subMode = newSubMode;
    }

    /** Drops the selection: no unit is marked or chosen. */
    public static void clearSelection() {
        if (selectedUnit != null) {
            selectedUnit.clearBits(128);
        }
        selectedUnit = null;
    }

    /** Makes a unit the selected one: it is marked, and fire walks to it. */
    public static void select(GameUnit unit) {
        selectedUnit = unit;
        unit.addBits(128);
    }

    /** An effect unit showing an animation from a frame; looping or played once. */
    public static GameUnit createEffect(int key, int frame, GameUnit reuse, boolean loop) {
        GameUnit effect = reuse != null ? reuse : new GameUnit();
        effect.setSprite(key, 0);
        effect.setFrame(frame, true);
        if (loop) {
            effect.addBits(16);
        } else {
            effect.clearBits(16);
        }
        return effect;
    }

    /** Talks to a unit (220: its kind and owner). */
    public static void sendTalk(int ownerId, short kind) {
        Packet.sendCommand220(ownerId, kind);
    }

    /** Asks for a battle with a monster (211). */
    public static void sendBattle(int ownerId, long target, int value) {
        Packet.sendCommand211((short) ownerId, (int) target, (short) value);
    }

    /** After a talk request: the keys that led there are spent and the player stands. */
    public static void stopForTalk() {
        resetKeys();
        player.abortMove();
    }
}
