/*
 * GameServerStub: a plain stand-in for the game's server. The game server itself is not rebuilt
 * here; this stub only answers each request the client sends, from a little state and data of its
 * own (accounts and characters held in memory, lost when it stops).
 *
 * Run:   java -cp target/classes GameServerStub [port]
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
 *   2   login            -> byte rc; 0: int sessionId (the client then asks 110); 1: UTF "empty account"
 *   110 character list   -> character list
 *   108 create character -> byte rc; 0: character list; 2 "name taken"; 3 "too many characters";
 *                           4 "empty name" (1 "not logged in" before a login)
 *   109 pick character   -> byte rc; 0: long id, UTF name, byte level, int x, int y, short map;
 *                           1 "no such character"
 *   201 heartbeat        -> long server time in ms
 *   911 idle notice      -> no reply
 * Any other type is logged and not answered.
 *
 * Character list: byte count, then per character: long id, byte level, byte classType,
 * byte auto (0/1), UTF name.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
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
