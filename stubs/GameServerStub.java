/*
 * GameServerStub: a plain stand-in for the game's server. The game server itself is not rebuilt
 * here; this stub only answers each request the client sends, from a little state and data of its
 * own (accounts and characters held in memory, lost when it stops).
 *
 * Run:   java -cp target/classes:XZ_JAR GameServerStub [port]   (XZ_JAR: org.tukaani:xz, for type 1)
 *        (or -Dstub.port=N; the argument wins over the property; default 7777)
 * It listens on 127.0.0.1 only. Tests can use start(0), getPort() and stop().
 *
 * Frames, both directions, big-endian: a 16-byte header (int total length including the header,
 * int session id, short type, short sequence, int timestamp) and then the body. A reply carries
 * the sequence of its request and the request's type; pushes would carry sequence 0. The
 * timestamp is the server's seconds since it started. Strings are modified UTF-8 with a 2-byte
 * length (DataOutputStream.writeUTF). The client drops frames with an empty body, so every reply
 * has at least one body byte.
 *
 * Requests answered:
 *   2   login            -> byte rc; 0: int sessionId, short n + n bytes key table (n = 0 when the
 *                           login's key version is the stand-in's; else the client installs the
 *                           table, then logs in again); 1: UTF "empty account"
 *   102 resource         (int key, byte status, short n + n event bytes: byte 9, short sequence,
 *                           int key, op ...) -> int key, byte status (0 found, 1 no such key),
 *                           short n + n bytes of the resource as stored (type 1 LZMA-packed),
 *                           short n + n event bytes of the request, echoed
 *   110 character list   -> character list
 *   108 create character -> byte rc; 0: character list; 2 "name taken"; 3 "too many characters";
 *                           4 "empty name" (1 "not logged in" before a login)
 *   109 pick character   -> byte rc; 0: long id, UTF name, byte level, int x, int y, short map;
 *                           1 "no such character"
 *   201 heartbeat        -> long server time in ms
 *   208 move             (int owner id, short x, short y, byte direction, short 0) -> no reply;
 *                           the player's place is kept and 233 goes to the others on the map
 *   211 battle           (short monster owner id, int target, short value) -> byte rc (0 the
 *                           monster is on the map, 1 no such monster), UTF text
 *   220 talk             (byte kind, int owner id) -> push 220: int owner id, UTF the unit's line
 *                           (nothing for a unit that does not talk)
 *   1504 settings        (int flag mask: bit 1 names shown, bit 2 other players shown) -> no
 *                           reply; kept with the character and sent again in 230
 *   911 idle notice      -> no reply
 * Any other type is logged and not answered.
 *
 * Pushes (sequence 0) on the map, after a 109 pick: 230 the map, then 231 for each NPC and
 * monster, 232 for each other player on the map (and 232 of the new player to them); 233 a
 * player moved; 234 a player left (connection closed or another pick).
 *   230 map    short map id, int the player's owner id, short width, short height (pixels),
 *              int flag mask, then four blocks (short n + n bytes): the cell map (a byte a
 *              16x8 cell by rows: 0 free, 16 wall, 3/6/9/12 slopes), the scenery table
 *              (short count, short n, n 15-byte entries: short index, byte draw type, byte 0,
 *              byte palette, int animation key, byte frame, byte state bits, short x, short y;
 *              sorted by x), the scenery spans (n times short x, y, width, height) and the
 *              placed-object shapes (none here)
 *   231 unit   short x, short y, int owner id, int animation key, short shape, byte direction,
 *              byte kind bit (0 NPC, 2 monster), UTF name, UTF label, byte palette
 *   232 player short x, short y, UTF name, int colour, UTF label, int owner id, long id,
 *              byte direction, 20 look bytes (18-19: the morph, the placeholder avatar 61120),
 *              byte marked, int group (-1 none)
 *   233 move   int owner id, short x, short y
 *   234 leave  int owner id
 * A player's owner id is its character id.
 *
 * Character list: byte count, then per character: long id, byte level, byte classType,
 * byte auto (0/1), UTF name.
 *
 * Key table (keyTable()): the bundled /keys read from the class path, its version one higher,
 * and one more key, NEW_KEY (type 5), in its extra keys and its entries; last, ANIM_KEY, an
 * animation in the next free animation slot that no install fetches (the client loads it on
 * demand), served as the bundled default animation 52586. A resource is the bundled file
 * /<hex key> when there is one, else the file stubs/data/<hex key>; type 1 keys are
 * packed per request in the LZMA "alone" format with the size known (org.tukaani:xz).
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GameServerStub {

    public static final int DEFAULT_PORT = 7777;
    static final int HEADER_LENGTH = 16;
    static final int MAX_BODY = 204800;
    static final int MAX_CHARACTERS = 4;
    static final int START_X = 160;
    static final int START_Y = 160;
    static final short START_MAP = 1;

    static final short T_LOGIN = 2;
    static final short T_CREATE = 108;
    static final short T_PICK = 109;
    static final short T_LIST = 110;
    static final short T_HEARTBEAT = 201;
    static final short T_IDLE = 911;
    static final short T_MOVE = 208;
    static final short T_BATTLE = 211;
    static final short T_TALK = 220;
    static final short T_SETTINGS = 1504;
    static final short P_MAP = 230;
    static final short P_UNIT = 231;
    static final short P_PLAYER = 232;
    static final short P_MOVE = 233;
    static final short P_LEAVE = 234;
    static final int MAP_WIDTH = 480;
    static final int MAP_HEIGHT = 640;
    static final int PLACEHOLDER_AVATAR = 61120;
    static final int SCENERY_ANIMATION = 16144;
    /** The map's NPCs and monsters: owner id, kind bit, x, y, name, line (null: no talk) */
    static final Object[][] UNITS = {
        {1, 0, 224, 120, "Guide", "Welcome."},
        {2, 2, 288, 248, "Slime", null},
    };
    /** Scenery: x, y of each object, sorted by x */
    static final int[][] SCENERY = {{64, 96}, {128, 320}, {352, 200}};
    static final short T_RESOURCE = 102;
    /** The key the stand-in's table has and the bundled one lacks. */
    static final int NEW_KEY = 24301;
    /** An animation of the stand-in's table outside the ranges an install fetches. */
    static final int ANIM_KEY = 24302;

    // ------------------------------------------------------------------------
    // Shared state (guarded by this stub's lock)
    // ------------------------------------------------------------------------

    static final class GameCharacter {
        final long id;
        final String name;
        final int level;
        final int classPlus1;
        final int genderPlus1;
        final boolean auto;
        int x = START_X;
        int y = START_Y;
        int direction = 4;
        int flagMask = 6;

        GameCharacter(long id, String name, int classPlus1, int genderPlus1) {
            this.id = id;
            this.name = name;
            this.level = 1;
            this.classPlus1 = classPlus1;
            this.genderPlus1 = genderPlus1;
            this.auto = false;
        }
    }

    static final class Account {
        final String name;
        final List<GameCharacter> characters = new ArrayList<GameCharacter>();

        Account(String name) {
            this.name = name;
        }
    }

    private final Object lock = new Object();
    /** The connections whose player is on the map */
    private final Set<Connection> onMap = new HashSet<Connection>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private int nextSessionId = 1;
    private long nextCharacterId = 1000;

    // ------------------------------------------------------------------------
    // Server plumbing
    // ------------------------------------------------------------------------

    private final ServerSocket serverSocket;
    private final long startMillis = System.currentTimeMillis();
    private final Set<Socket> clients = new HashSet<Socket>();
    private final Thread acceptThread;
    private volatile boolean running = true;
    private int nextConnectionId = 1;

    private GameServerStub(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "stub-accept");
        acceptThread.setDaemon(true);
    }

    /** Starts a stub on 127.0.0.1:port (0 picks a free port) and returns it listening. */
    public static GameServerStub start(int port) throws IOException {
        GameServerStub stub = new GameServerStub(port);
        stub.acceptThread.start();
        log("listening on 127.0.0.1:" + stub.getPort());
        return stub;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every open connection, then waits for the accept thread. */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        List<Socket> open;
        synchronized (clients) {
            open = new ArrayList<Socket>(clients);
            clients.clear();
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        if (Thread.currentThread() != acceptThread) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        log("stopped");
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String value = args.length > 0 ? args[0] : System.getProperty("stub.port");
        if (value != null && value.trim().length() > 0) {
            try {
                port = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                System.err.println("bad port: " + value);
                System.exit(2);
            }
        }
        final GameServerStub stub = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                if (stub.running) {
                    stub.stop();
                }
            }
        }));
        stub.acceptThread.join();
    }

    private void acceptLoop() {
        while (running) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e);
                }
                break;
            }
            final int connId;
            synchronized (clients) {
                if (!running) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    break;
                }
                clients.add(socket);
                connId = nextConnectionId++;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    new Connection(connId, socket).run();
                }
            }, "stub-conn-" + connId);
            t.setDaemon(true);
            t.start();
        }
    }

    int timestamp() {
        return (int) ((System.currentTimeMillis() - startMillis) / 1000L);
    }

    static void log(String line) {
        System.out.println(line);
    }

    // ------------------------------------------------------------------------
    // One connection
    // ------------------------------------------------------------------------

    private final class Connection {
        final int id;
        final Socket socket;
        DataOutputStream out;
        int sessionId;        // 0 until a login succeeds on this connection
        Account account;      // null until a login succeeds
        GameCharacter picked; // the character chosen with 109, if any

        Connection(int id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }

        void run() {
            log("connect conn=" + id + " from " + socket.getRemoteSocketAddress());
            String reason = "closed by client";
            try {
                socket.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                byte[] header = new byte[HEADER_LENGTH];
                while (running) {
                    if (!readHeader(in, header)) {
                        break;
                    }
                    int length = readInt(header, 0);
                    int session = readInt(header, 4);
                    short type = (short) (((header[8] & 255) << 8) | (header[9] & 255));
                    short seq = (short) (((header[10] & 255) << 8) | (header[11] & 255));
                    int bodyLength = length - HEADER_LENGTH;
                    if (bodyLength < 0 || bodyLength > MAX_BODY) {
                        log("in  " + type + " seq=" + seq + " len=" + length + " session=" + session
                                + " conn=" + id + " refused: body length " + bodyLength
                                + " outside 0.." + MAX_BODY);
                        reason = "bad frame length";
                        break;
                    }
                    byte[] body = new byte[bodyLength];
                    in.readFully(body);
                    log("in  " + type + " seq=" + seq + " len=" + length + " session=" + session
                            + " conn=" + id);
                    try {
                        handle(type, seq, body);
                    } catch (WriteFailed e) {
                        throw e.error;
                    } catch (IOException e) {
                        // Only reading the request body gets here (short or malformed body).
                        log("conn=" + id + " type " + type + " seq=" + seq
                                + ": malformed body (" + e + "), not answered");
                    }
                }
            } catch (EOFException e) {
                reason = "closed by client mid-frame";
            } catch (SocketException e) {
                reason = running ? "socket error: " + e.getMessage() : "server stopped";
            } catch (IOException e) {
                reason = "io error: " + e;
            } finally {
                synchronized (clients) {
                    clients.remove(socket);
                }
                leaveMap();
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                log("disconnect conn=" + id + " (" + reason + ")");
            }
        }

        /** Reads a full header; false on a clean end of stream before its first byte. */
        boolean readHeader(InputStream in, byte[] header) throws IOException {
            int n = 0;
            while (n < header.length) {
                int r = in.read(header, n, header.length - n);
                if (r < 0) {
                    if (n == 0) {
                        return false;
                    }
                    throw new EOFException();
                }
                n += r;
            }
            return true;
        }

        void handle(short type, short seq, byte[] body) throws IOException {
            DataInputStream req = new DataInputStream(new ByteArrayInputStream(body));
            switch (type) {
                case T_LOGIN:
                    login(seq, req, body.length);
                    break;
                case T_LIST:
                    reply(type, seq, characterList());
                    break;
                case T_CREATE:
                    create(seq, req);
                    break;
                case T_PICK:
                    pick(seq, req);
                    break;
                case T_HEARTBEAT: {
                    Body b = new Body();
                    b.writeLong(System.currentTimeMillis());
                    reply(type, seq, b);
                    break;
                }
                case T_IDLE:
                    log("conn=" + id + " idle notice (no reply)");
                    break;
                case T_MOVE:
                    move(req);
                    break;
                case T_BATTLE:
                    battle(seq, req);
                    break;
                case T_TALK:
                    talk(req);
                    break;
                case T_SETTINGS:
                    synchronized (lock) {
                        if (picked != null) {
                            picked.flagMask = req.readInt();
                        }
                    }
                    break;
                case T_RESOURCE:
                    resource(seq, req);
                    break;
                default:
                    log("conn=" + id + " type " + type + " not handled by the stub (no reply)");
                    break;
            }
        }

        void login(short seq, DataInputStream req, int bodyLength) throws IOException {
            String runtimeTag = req.readUTF();
            String appVersion = req.readUTF();
            String platform = req.readUTF();
            int fps = req.readShort();
            int keyVersion = req.readShort();
            int payloadLength = req.readUnsignedByte();
            // The client writes every payload byte even when the length byte wraps (over 255),
            // so whatever follows the length byte is taken as the payload when there is more.
            int rest = req.available();
            byte[] payload = new byte[Math.max(payloadLength, rest)];
            req.readFully(payload);
            String accountName = new String(payload, StandardCharsets.UTF_8);
            log("conn=" + id + " login runtime=" + runtimeTag + " version=" + appVersion
                    + " platform=" + platform + " fps=" + fps + " keyVersion=" + keyVersion
                    + " account=\"" + accountName + "\"");
            Body b = new Body();
            if (payload.length == 0) {
                b.writeByte(1);
                b.writeUTF("empty account");
                reply(T_LOGIN, seq, b);
                return;
            }
            synchronized (lock) {
                Account acc = accounts.get(accountName);
                if (acc == null) {
                    acc = new Account(accountName);
                    accounts.put(accountName, acc);
                    log("conn=" + id + " new account \"" + accountName + "\"");
                }
                account = acc;
                picked = null;
                sessionId = nextSessionId++;
                b.writeByte(0);
                b.writeInt(sessionId);
            }
            byte[] table = keyTable();
            if (keyVersion < readShort(table, 0)) {
                log("conn=" + id + " offers key table version " + readShort(table, 0));
                b.writeShort(table.length);
                b.write(table);
            } else {
                b.writeShort(0);
            }
            reply(T_LOGIN, seq, b);
        }

        void create(short seq, DataInputStream req) throws IOException {
            String name = req.readUTF();
            int classPlus1 = req.readUnsignedByte();
            int genderPlus1 = req.readUnsignedByte();
            Body b = new Body();
            synchronized (lock) {
                if (account == null) {
                    b.writeByte(1);
                    b.writeUTF("not logged in");
                } else if (name.trim().length() == 0) {
                    b.writeByte(4);
                    b.writeUTF("empty name");
                } else if (account.characters.size() >= MAX_CHARACTERS) {
                    b.writeByte(3);
                    b.writeUTF("too many characters");
                } else if (findByName(name) != null) {
                    b.writeByte(2);
                    b.writeUTF("name taken");
                } else {
                    GameCharacter c = new GameCharacter(nextCharacterId++, name, classPlus1,
                            genderPlus1);
                    account.characters.add(c);
                    log("conn=" + id + " created character " + c.id + " \"" + name
                            + "\" classPlus1=" + classPlus1 + " genderPlus1=" + genderPlus1);
                    b.writeByte(0);
                    writeCharacterList(b, account);
                }
            }
            reply(T_CREATE, seq, b);
        }

        void pick(short seq, DataInputStream req) throws IOException {
            long characterId = req.readLong();
            int size = req.readByte();
            Body b = new Body();
            synchronized (lock) {
                GameCharacter c = null;
                if (account != null) {
                    for (GameCharacter each : account.characters) {
                        if (each.id == characterId) {
                            c = each;
                            break;
                        }
                    }
                }
                if (c == null) {
                    b.writeByte(1);
                    b.writeUTF("no such character");
                } else {
                    picked = c;
                    log("conn=" + id + " picked character " + c.id + " \"" + c.name + "\" size="
                            + size);
                    b.writeByte(0);
                    b.writeLong(c.id);
                    b.writeUTF(c.name);
                    b.writeByte(c.level);
                    b.writeInt(c.x);
                    b.writeInt(c.y);
                    b.writeShort(START_MAP);
                }
            }
            reply(T_PICK, seq, b);
            if (picked != null) {
                enterMap();
            }
        }

        /** The map pushes after a pick (see the top comment). */
        void enterMap() throws IOException {
            List<Connection> others;
            Body map = new Body();
            synchronized (lock) {
                onMap.remove(this);
                others = new ArrayList<Connection>(onMap);
                onMap.add(this);
                map.writeShort(START_MAP);
                map.writeInt((int) picked.id);
                map.writeShort(MAP_WIDTH);
                map.writeShort(MAP_HEIGHT);
                map.writeInt(picked.flagMask);
            }
            writeMap(map);
            send(P_MAP, (short) 0, map.toByteArray());
            for (Object[] u : UNITS) {
                Body b = new Body();
                b.writeShort((Integer) u[2]);
                b.writeShort((Integer) u[3]);
                b.writeInt((Integer) u[0]);
                b.writeInt(PLACEHOLDER_AVATAR);
                b.writeShort(0);
                b.writeByte(4);
                b.writeByte((Integer) u[1]);
                b.writeUTF((String) u[4]);
                b.writeUTF("");
                b.writeByte(0);
                send(P_UNIT, (short) 0, b.toByteArray());
            }
            for (Connection other : others) {
                send(P_PLAYER, (short) 0, other.playerBody());
                other.push(P_PLAYER, playerBody());
            }
        }

        /** A 232 body for this connection's character. */
        byte[] playerBody() {
            Body b = new Body();
            synchronized (lock) {
                b.writeShort(picked.x);
                b.writeShort(picked.y);
                b.writeUTF(picked.name);
                b.writeInt(0xFFFFFF);
                b.writeUTF("");
                b.writeInt((int) picked.id);
                b.writeLong(picked.id);
                b.writeByte(picked.direction);
                // tone 1, no outfit, hat, parts; skin 1, no mount, morph the placeholder avatar
                int[] look = {1, 255, 255, 255, 255, 255, 255, 255, 0, 0, 0, 0, 0, 0, 0, 0, 1, 255,
                    PLACEHOLDER_AVATAR >> 8, PLACEHOLDER_AVATAR & 255};
                for (int v : look) {
                    b.writeByte(v);
                }
                b.writeByte(0);
                b.writeInt(-1);
            }
            return b.toByteArray();
        }

        /** Sends a push; a failed write is left to that connection's own thread. */
        void push(short type, byte[] body) {
            try {
                send(type, (short) 0, body);
            } catch (IOException e) {
                log("conn=" + id + " push " + type + " failed: " + e);
            }
        }

        /** Pushes to every other player on the map. */
        void pushOthers(short type, byte[] body) {
            List<Connection> others;
            synchronized (lock) {
                others = new ArrayList<Connection>(onMap);
            }
            for (Connection other : others) {
                if (other != this) {
                    other.push(type, body);
                }
            }
        }

        /** Takes this connection's player off the map and tells the others. */
        void leaveMap() {
            Body b = new Body();
            synchronized (lock) {
                if (!onMap.remove(this)) {
                    return;
                }
                b.writeInt((int) picked.id);
            }
            pushOthers(P_LEAVE, b.toByteArray());
        }

        void move(DataInputStream req) throws IOException {
            int owner = req.readInt();
            int x = req.readShort();
            int y = req.readShort();
            int direction = req.readByte();
            Body b = new Body();
            synchronized (lock) {
                if (picked == null || owner != (int) picked.id || !onMap.contains(this)) {
                    log("conn=" + id + " move of " + owner + " refused");
                    return;
                }
                picked.x = x;
                picked.y = y;
                picked.direction = direction;
                b.writeInt(owner);
                b.writeShort(x);
                b.writeShort(y);
            }
            log("conn=" + id + " " + owner + " moved to " + x + "," + y);
            pushOthers(P_MOVE, b.toByteArray());
        }

        void talk(DataInputStream req) throws IOException {
            int kind = req.readByte();
            int owner = req.readInt();
            for (Object[] u : UNITS) {
                if ((Integer) u[0] == owner && u[5] != null) {
                    Body b = new Body();
                    b.writeInt(owner);
                    b.writeUTF(u[4] + ": " + u[5]);
                    send(T_TALK, (short) 0, b.toByteArray());
                    return;
                }
            }
            log("conn=" + id + " talk to " + owner + " (kind " + kind + "): no such unit");
        }

        void battle(short seq, DataInputStream req) throws IOException {
            int owner = req.readShort();
            Body b = new Body();
            for (Object[] u : UNITS) {
                if ((Integer) u[0] == owner && (Integer) u[1] == 2) {
                    b.writeByte(0);
                    b.writeUTF(u[4] + "!");
                    reply(T_BATTLE, seq, b);
                    return;
                }
            }
            b.writeByte(1);
            b.writeUTF("no such monster");
            reply(T_BATTLE, seq, b);
        }

        void resource(short seq, DataInputStream req) throws IOException {
            int key = req.readInt();
            req.readByte();
            byte[] event = new byte[req.readShort()];
            req.readFully(event);
            int type = typeOf(keyTable(), key);
            byte[] data = type < 0 ? null : resourceData(key);
            Body b = new Body();
            b.writeInt(key);
            b.writeByte(data == null ? 1 : 0);
            if (data != null && type == 1) {
                data = lzma(data);
            }
            b.writeShort(data == null ? 0 : data.length);
            if (data != null) {
                b.write(data);
            }
            b.writeShort(event.length);
            b.write(event);
            log("conn=" + id + " resource " + key + " type " + type + ": "
                    + (data == null ? "none" : data.length + " bytes"));
            reply(T_RESOURCE, seq, b);
        }

        /** Format C for this connection's account; an empty list before login. */
        Body characterList() {
            Body b = new Body();
            synchronized (lock) {
                writeCharacterList(b, account);
            }
            return b;
        }

        /** Sends a reply: the request's type and sequence, this connection's session id. */
        void reply(short type, short seq, Body body) throws IOException {
            send(type, seq, body.toByteArray());
        }

        /** Writes one frame; pushes would pass sequence 0. */
        void send(short type, short seq, byte[] body) throws IOException {
            if (body.length == 0) {
                throw new IllegalStateException("the client drops empty bodies; type " + type);
            }
            if (body.length > MAX_BODY) {
                throw new IllegalStateException("body over " + MAX_BODY + " bytes; type " + type);
            }
            int length = HEADER_LENGTH + body.length;
            byte[] frame = new byte[length];
            writeInt(frame, 0, length);
            writeInt(frame, 4, sessionId);
            frame[8] = (byte) (type >> 8);
            frame[9] = (byte) type;
            frame[10] = (byte) (seq >> 8);
            frame[11] = (byte) seq;
            writeInt(frame, 12, timestamp());
            System.arraycopy(body, 0, frame, HEADER_LENGTH, body.length);
            synchronized (this) {
                try {
                    out.write(frame);
                    out.flush();
                } catch (IOException e) {
                    throw new WriteFailed(e);
                }
            }
            log("out " + type + " seq=" + seq + " len=" + length + " session=" + sessionId
                    + " conn=" + id);
        }
    }

    /** The map's cells, scenery table, spans and (no) shapes, as 230 carries them. */
    static void writeMap(Body b) {
        int columns = MAP_WIDTH >> 4;
        int rows = MAP_HEIGHT >> 3;
        byte[] cells = new byte[columns * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                boolean border = x == 0 || y == 0 || x == columns - 1 || y == rows - 1;
                // a wall across the middle from column 4 to 12, its ends slopes
                boolean wall = y == 40 && x >= 4 && x <= 12;
                cells[y * columns + x] = (byte) (border || wall ? 16 : 0);
            }
        }
        cells[40 * columns + 4] = 3;
        cells[40 * columns + 12] = 6;
        b.writeShort(cells.length);
        b.write(cells);
        Body table = new Body();
        table.writeShort(SCENERY.length);
        table.writeShort(SCENERY.length);
        Body spans = new Body();
        for (int i = 0; i < SCENERY.length; i++) {
            table.writeShort(i);
            table.writeByte(4);
            table.writeByte(0);
            table.writeByte(0);
            table.writeInt(SCENERY_ANIMATION);
            table.writeByte(0);
            table.writeByte(16);
            table.writeShort(SCENERY[i][0]);
            table.writeShort(SCENERY[i][1]);
            spans.writeShort(SCENERY[i][0] - 8);
            spans.writeShort(SCENERY[i][1] - 16);
            spans.writeShort(16);
            spans.writeShort(16);
        }
        byte[] t = table.toByteArray();
        b.writeShort(t.length);
        b.write(t);
        byte[] sp = spans.toByteArray();
        b.writeShort(sp.length);
        b.write(sp);
        b.writeShort(0);
    }

    // Callers hold lock.
    private GameCharacter findByName(String name) {
        for (Account acc : accounts.values()) {
            for (GameCharacter c : acc.characters) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
        }
        return null;
    }

    // Callers hold lock. A null account writes an empty list.
    private static void writeCharacterList(Body b, Account acc) {
        List<GameCharacter> list = acc == null ? new ArrayList<GameCharacter>() : acc.characters;
        b.writeByte(list.size());
        for (GameCharacter c : list) {
            b.writeLong(c.id);
            b.writeByte(c.level);
            b.writeByte(c.classPlus1 - 1);
            b.writeByte(c.auto ? 1 : 0);
            b.writeUTF(c.name);
        }
    }

    // ------------------------------------------------------------------------
    // Key table and resources
    // ------------------------------------------------------------------------

    /** The stand-in's key table, from the bundled one (see the top comment). */
    static byte[] keyTable() throws IOException {
        byte[] bundled = readResource("/keys");
        int extra = bundled[2] & 255;
        int entries = 30 + 2 * extra;
        Body b = new Body();
        b.writeShort(readShort(bundled, 0) + 1);
        b.writeByte(extra + 1);
        b.writeBytes(bundled, 3, 2 * extra);
        b.writeShort(NEW_KEY);
        b.writeBytes(bundled, 3 + 2 * extra, 27);
        b.writeBytes(bundled, entries, bundled.length - entries);
        b.writeShort(NEW_KEY);
        b.writeByte(5);
        b.writeShort(0);
        b.writeByte(1);
        int slot = 0;
        for (int i = entries; i + 6 <= bundled.length; i += 6) {
            if (bundled[i + 2] == 2) {
                slot = Math.max(slot, readShort(bundled, i + 3) + 1);
            }
        }
        b.writeShort(ANIM_KEY);
        b.writeByte(2);
        b.writeShort(slot);
        b.writeByte(1);
        return b.toByteArray();
    }

    /** The type of a key in a key table, or -1 when the table lacks it. */
    static int typeOf(byte[] table, int key) {
        for (int i = 30 + 2 * (table[2] & 255); i + 6 <= table.length; i += 6) {
            if (readShort(table, i) == key) {
                return table[i + 2];
            }
        }
        return -1;
    }

    /** A resource's bytes: the bundled file, else the stand-in's own file, else null. */
    static byte[] resourceData(int key) throws IOException {
        String name = Integer.toHexString(key == ANIM_KEY ? 52586 : key);
        InputStream in = GameServerStub.class.getResourceAsStream("/" + name);
        if (in != null) {
            in.close();
            return readResource("/" + name);
        }
        File file = new File("stubs/data", name);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** Packs data in the LZMA "alone" format with its size in the header. */
    static byte[] lzma(byte[] data) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        org.tukaani.xz.LZMAOutputStream out = new org.tukaani.xz.LZMAOutputStream(packed,
                new org.tukaani.xz.LZMA2Options(), data.length);
        out.write(data);
        out.close();
        return packed.toByteArray();
    }

    static byte[] readResource(String name) throws IOException {
        InputStream in = GameServerStub.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no " + name + " on the class path");
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            all.write(buffer, 0, n);
        }
        in.close();
        return all.toByteArray();
    }

    static int readShort(byte[] b, int off) {
        return ((b[off] & 255) << 8) | (b[off + 1] & 255);
    }

    // ------------------------------------------------------------------------
    // Bytes
    // ------------------------------------------------------------------------

    /** A socket write failure, kept apart from failures to parse a request body. */
    static final class WriteFailed extends IOException {
        private static final long serialVersionUID = 1L;
        final IOException error;

        WriteFailed(IOException error) {
            super(error);
            this.error = error;
        }
    }

    /** A reply body under construction; in-memory writes cannot fail. */
    static final class Body {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        void writeByte(int v) {
            try {
                out.writeByte(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void writeShort(int v) {
            try {
                out.writeShort(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void writeInt(int v) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void writeLong(long v) {
            try {
                out.writeLong(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void write(byte[] b) {
            writeBytes(b, 0, b.length);
        }

        void writeBytes(byte[] b, int off, int len) {
            bytes.write(b, off, len);
        }

        void writeUTF(String s) {
            try {
                out.writeUTF(s);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }

    static int readInt(byte[] b, int off) {
        return ((b[off] & 255) << 24) | ((b[off + 1] & 255) << 16) | ((b[off + 2] & 255) << 8)
                | (b[off + 3] & 255);
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
