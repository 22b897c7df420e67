import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Network client for the game. Manages the stream connection, packet send/receive queues,
 * pending request slots, and dispatches received packets.
 * Implements Runnable to run sender/receiver loops.
 */
public final class NetworkClient implements Runnable {

    // ========================================================================
    // Static state
    // ========================================================================

    public static boolean connected;

    /** Thread running the top-level client */
    private Thread thread = null;

    // ========================================================================
    // Instance variables
    // ========================================================================

    /** Input stream from connection */
    private DataInputStream input;

    /** Output stream to connection */
    private DataOutputStream output;

    /** Stream connection */
    private StreamConnection connection;

    /** Worker started with role 0 */
    private NetworkClient receiveWorker;

    /** Worker started with role 1 */
    private NetworkClient sendWorker;

    /** Whether client is running */
    public boolean running;

    // ========================================================================
    // Static packet queues and slots
    // ========================================================================

    /** Auto-incrementing packet sequence counter */
    private static short sequence = 1;

    /** Outgoing packet queue */
    static Vector sendQueue;

    /** Received packet queue (to be dispatched to UI) */
    public static Vector receivedQueue = new Vector(10);

    /** Cached responses */
    public static Vector responseCache = new Vector();

    /** Pending request slots: each entry has 3 longs: key (type | sequence | cache flag), content hash, timestamp */
    public static long[] slots;

    /** Number of active slots */
    private static byte slotCount = 0;

    /** Parent client (null for top-level client) */
    private NetworkClient parent;

    /** Role: 0 = receiver, 1 = sender */
    private byte role;

    // ========================================================================
    // UI paging / selector state
    // ========================================================================

    /** State sent with request 607 */
    public static int phase = 4;

    /** Current page number */
    public static int currentPage = 0;

    /** Selected index A and B */
    static int serviceIndexA = 0;
    static int serviceIndexB = 0;

    /** Base index offset */
    public static int indexBase = 1;

    /** Page selection levels */
    public static int pageTwo = indexBase + 1;
    /**
     * These levels are computed once at class load. With indexBase 1 they are 2, 3 and 4, and they
     * do not follow later changes to indexBase.
     */
    public static int pageThree = pageTwo + 1;
    public static int pageFour = pageThree + 1;

    /** Page titles and messages arrays */
    public static String[] pageTitles;
    public static String[] pageMessages;

    /**
     * The id is set before request 309 is queued, even if sending then fails.
     */
    private static long lastId = 0L; // id sent with request 309 and reused by request 310
    public static Record currentDialog; // record created by requests 1200 and 1207

    // ========================================================================
    // Payload buffer for pending send
    // ========================================================================

    private static byte[] pendingData = null;

    /**
     * Constructor for top-level client (connects to URL)
     */
    public NetworkClient(String url) throws IOException {
        System.currentTimeMillis();
        System.currentTimeMillis();
        this.connection = (StreamConnection) Connector.open(url);
        this.input = this.connection.openDataInputStream();
        this.output = this.connection.openDataOutputStream();
        this.running = true;
        // The queue is static and is replaced by each top-level client built here. Sending before
        // any client exists has no queue.
        sendQueue = new Vector(16);
    }

    /**
     * Constructor for sub-client (role-based)
     */
    private NetworkClient(NetworkClient parent, byte role) {
        System.currentTimeMillis();
        System.currentTimeMillis();
        this.parent = parent;
        this.role = role;
    }

    /**
     * Main run method - either starts sub-threads or runs the actual loops
     */
    public final void run() {
        // A client with no parent only spawns the two workers and returns. Role 0 runs receiveLoop
        // and role 1 runs sendLoop.
        if (this.parent == null) {
            // Top-level: start the role 0 and role 1 workers
            this.receiveWorker = new NetworkClient(this, (byte) 0);
            // Each worker runs on its own thread, and each loop checks the parent's running flag.
            new Thread(this.receiveWorker).start();
            this.sendWorker = new NetworkClient(this, (byte) 1);
            new Thread(this.sendWorker).start();
        } else if (this.role == 0) {
            this.receiveLoop();
        } else {
            this.sendLoop();
        }
    }

    /**
     * Starts the top-level client thread
     */
    public final void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    // ========================================================================
    // Slot management
    // ========================================================================

    /**
     * Cleans up expired pending request slots (older than 120 seconds)
     */
    public static void expireSlots() {
        // slotCount lets the scan be skipped entirely when nothing is pending.
        if (slotCount > 0) {
            long currentTime = System.currentTimeMillis();

            // Iterate in steps of 3 (each slot has 3 longs)
            for (int i = 0; i < 30; i += 3) {
                // Key 0 marks a free slot.
                if (slots[i] != 0L) {
                    // Check if slot is older than 120 seconds
                    if (currentTime - slots[i + 2] > 120000L) {
                        MenuBuilder.stopWaiting();
                        // The request is cancelled with the sequence first and the type second.
                        GameState.cancelRequest(
                                (int) (slots[i] >> 16) & 65535, // bits 16..31 = sequence
                                slots[i] & 65535L // low 16 bits = packet type
                        );
                        slots[i] = 0L;
                        // The clamp keeps the count from going below zero.
                        if (--slotCount < 0) {
                            slotCount = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes all cached responses with code 601 from responseCache
     */
    public static void removeByKind(int kind) {
        // Only records with code 601 are removed.
        for (int i = 0; i < responseCache.size(); i++) {
            if (((Record) responseCache.elementAt(i)).getTimedCode() == 601) {
                responseCache.removeElementAt(i);
                // Stepping back re-checks the element that shifted into position i.
                i--;
            }
        }
    }

    // ========================================================================
    // Response matching
    // ========================================================================

    /**
     * Matches a received packet with its pending request slot.
     * Returns true if valid (matched or no sequence required).
     */
    public static boolean matchResponse(Packet packet) {
        // Sequence 0 means no request is awaited, so the packet is accepted as is.
        if (packet.sequence > 0) {
            long currentTime = System.currentTimeMillis();

            // A free slot has key 0, whose sequence field never equals a positive sequence. Slots
            // older than 120 s are skipped here and left for expireSlots.
            for (int i = 0; i < 30; i += 3) {
                // Match by sequence (bits 16..31) and not expired
                if ((slots[i] >> 16 & 65535L) == packet.sequence
                        && currentTime - slots[i + 2] <= 120000L) {
                    GameState.releaseRequest(packet.sequence);

                    // Cache the response if bit 62 (cache flag) is set
                    if (slots[i] >> 62 != 0L) {
                        // The cached record is built from the request's type and body hash plus
                        // the reply packet.
                        Record task = Record.createTimed(
                                (int) (slots[i] & 65535L), // packet type from low 16 bits
                                slots[i + 1], // content hash
                                packet);
                        // Newest first; the list is capped at 20, and the oldest entry is dropped.
                        responseCache.insertElementAt(task, 0);
                        if (responseCache.size() > 20) {
                            responseCache.removeElementAt(20);
                        }
                    }

                    slots[i] = 0L;
                    if (--slotCount < 0) {
                        slotCount = 0;
                    }

                    MenuBuilder.stopWaiting();
                    return true;
                }
            }

            // No match found
            packet.markInvalid();
            // Sequenced replies with no live slot (unknown, expired or already matched) are marked
            // invalid.
            return false;
        } else {
            return true;
        }
    }

    // ========================================================================
    // Send operations
    // ========================================================================

    /**
     * Sends a packet (with optional sequence assignment)
     */
    public final short send(Packet packet, boolean assignSequence) {
        return this.sendInternal(packet, assignSequence, false);
    }

    /**
     * Internal send implementation
     */
    private short sendInternal(Packet packet, boolean assignSequence, boolean checkDuplicate) {
        // In offline mode, only allow certain packets
        if (GameState.offlineMode) {
            // In offline mode only types 102, 208 and 1503 pass. Others return -1 without a
            // sequence, a slot or queueing.
            switch (packet.type) {
                case 102:
                case 208:
                case 1503:
                    break;
                default:
                    return -1;
            }
        }

        // Assign sequence number
        if (assignSequence) {
            // The wrap check and the assignment to the packet happen under the same monitor as the
            // increment.
            synchronized (this) {
                sequence++;
                // The first sequence issued is 2, because the counter starts at 1 and is
                // incremented before use. After 32767 the short wraps to -32768 and is reset to 1,
                // so a packet expecting a reply never carries 0 or a negative number.
                if (sequence < 0) {
                    sequence = 1;
                }
                packet.sequence = sequence;
            }
        } else {
            // Sequence 0 marks a packet with no pending slot; matchResponse accepts its reply
            // unconditionally.
            packet.sequence = 0;
        }

        // Finish packet
        packet.finish();

        // If duplicate check enabled, reuse a cached response with the same content
        boolean cacheResponse = assignSequence & checkDuplicate;
        // The hash stays -1 unless both assignSequence and checkDuplicate are true.
        long contentId = -1L;
        if (cacheResponse) {
            // Hashing takes place after finish, on the body exactly as it will be queued.
            contentId = GameUtils.hashBytes(packet.body);
            Packet matchedPacket = null;

            for (int i = 0; i < responseCache.size(); i++) {
                Record task;
                // A cached record is found by comparing its getTime() with the body hash;
                // matchResponse builds it from the hash stored in the slot.
                if ((task = (Record) responseCache.elementAt(i)).getTimedTime() == contentId) {
                    matchedPacket = (Packet) task.getValue(0);
                    break;
                }
            }

            // A cached reply is replayed locally and nothing is sent. Sequence 0 lets
            // matchResponse accept it without a slot, and resetting the cursor lets the handler
            // read the body from the start.
            if (matchedPacket != null) {
                matchedPacket.sequence = 0;
                matchedPacket.resetCursor();
                receivedQueue.addElement(matchedPacket);
                MenuBuilder.stopWaiting();
                // 0 tells callers the request was answered from the cache; sendAndNotifyInternal
                // then skips the pending refresh.
                return 0;
            }
        }

        // Add to pending slots if sequence assigned (awaiting response)
        if (packet.sequence > 0) {
            // Only the first 30 longs (ten slots) are scanned. With all ten busy the packet is
            // still queued but no slot is written, so matchResponse finds no slot for its reply
            // and returns false.
            for (int i = 0; i < 30; i += 3) {
                if (slots[i] == 0L) {
                    // Key: bit 62 = cache flag, bits 16..31 = sequence, low bits = type
                    slots[i] = (cacheResponse ? 4611686018427387904L : 0L)
                            | (packet.sequence << 16)
                            | packet.type;
                    // Slot layout is key, body hash (-1 when not cached), send time. For type 600,
                    // sequence 5, cached: key = (1L<<62) | (5<<16) | 600 = 4611686018427716184.
                    // Here (key>>16)&65535 = 5 and key&65535 = 600.
                    slots[i + 1] = contentId;
                    slots[i + 2] = System.currentTimeMillis();
                    slotCount++;
                    break;
                }
            }
        }

        // Queue for sending
        sendQueue.addElement(packet);
        return packet.sequence;
    }

    /**
     * Sends packet and refreshes pending count
     */
    public final short sendAndNotify(Packet packet, boolean notifyPending) {
        return this.sendAndNotifyInternal(packet, notifyPending, false);
    }

    private short sendAndNotifyInternal(Packet packet, boolean notifyPending, boolean checkDuplicate) {
        // Requests sent this way always get a sequence. The third argument only enables the cache
        // lookup.
        short seq = this.sendInternal(packet, true, checkDuplicate);
        // Neither -1 (offline) nor 0 (cache hit) triggers the pending refresh.
        if (seq > 0 && notifyPending) {
            MenuBuilder.startWaiting();
        }
        return seq;
    }

    /**
     * Directly writes raw bytes to output socket (bypassing queue)
     */
    public final void writeRaw(byte[] data) throws IOException {
        // The bytes are written on the caller's thread, outside the send queue's order.
        this.output.write(data);
    }

    // ========================================================================
    // Receive and dispatch
    // ========================================================================

    /**
     * Handles a locally-generated packet (never sent over network)
     */
    public static void deliverLocal(Packet packet) {
        // Local packets skip the timestamp filter and the merge handling and are queued directly.
        packet.finish();
        String debugStr = new StringBuffer()
                .append(" <<<<<<<<<<<<<<<<<< recv local dp: ")
                .append(packet.type)
                .append("  ")
                .append(packet.length)
                .append("  ")
                .append(packet.sequence)
                .toString();
        receivedQueue.addElement(packet);
    }

    /**
     * Routes a packet to the received queue or drops it if outdated
     */
    private static void dispatchPacket(Packet packet) {
        // Packets stamped before GameState.minTimestamp are dropped.
        if (packet.timestamp >= GameState.minTimestamp) {
            receivedQueue.addElement(packet);
        } else {
            String debugStr = new StringBuffer()
                    .append(packet.timestamp)
                    .append(" , ")
                    .append(GameState.minTimestamp)
                    .append(" and remove ")
                    .append(packet.type)
                    .toString();
        }
    }

    /**
     * Removes all packets of given type from receivedQueue
     */
    public static void removeReceivedOfType(int type) {
        // Walking backwards lets removals not shift entries still to be visited.
        for (int i = receivedQueue.size() - 1; i >= 0; i--) {
            if (((Packet) receivedQueue.elementAt(i)).type == type) {
                receivedQueue.removeElementAt(i);
            }
        }
    }

    /**
     * Finds first packet of given type in receivedQueue
     */
    public static Packet findReceived(int type) {
        // The first match is the oldest queued packet of that type.
        for (int i = 0; i < receivedQueue.size(); i++) {
            Packet packet;
            if ((packet = (Packet) receivedQueue.elementAt(i)).type == type) {
                return packet;
            }
        }
        return null;
    }

    /**
     * Closes the client: clears queues and closes streams
     */
    public final void close() {
        // running is cleared first so both worker loops stop, and any stream error they hit
        // afterwards is not reported as a disconnect.
        this.running = false;

        sendQueue.removeAllElements();
        receivedQueue.removeAllElements();
        responseCache.removeAllElements();
        // A fresh all-zero array marks every slot free. Only the first 30 longs are used by the
        // slot loops.
        slots = new long[90];

        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException e) {
                // Ignored
            }
        }

        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException e) {
                // Ignored
            }
        }

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception e) {
                // Ignored
            }
        }

        this.input = null;
        this.output = null;
        this.connection = null;
    }

    // ========================================================================
    // Receive loop (role 0)
    // ========================================================================

    /**
     * Receives packets from server in a loop.
     * Supports merged packets (type 1 = batch container).
     */
    private void receiveLoop() {
        while (this.parent.running) {
            Packet packet = null;

            try {
                // Read header (16 bytes)
                NetworkClient client = this.parent;
                Packet result = null;
                byte[] headerBuf = new byte[16];
                // readFully returns the full 16 bytes or throws, so a short header only reaches
                // the catch below.
                if (readFully(client.input, headerBuf) != 16) {
                    result = null;
                } else {
                    // The first 4 header bytes are the big-endian total length, header included.
                    // Values of 2^31 or more turn negative in the int cast and fail the range
                    // check below.
                    int totalLength = (int) readBigEndian(headerBuf, 0, 4);
                    byte[] body = null;
                    totalLength -= 16; // subtract header size

                    // Bodies of 0 to 204800 bytes are accepted. Anything else throws, which ends
                    // this receiver thread.
                    if (totalLength >= 0 && totalLength <= 204800) {
                        // A header-only frame (total length 16) leaves result null, so it is
                        // dropped without dispatch.
                        if (totalLength > 0) {
                            body = new byte[totalLength];
                            if (readFully(client.input, body) != totalLength) {
                                throw new IOException(ResourceStore.getText(494));
                            }
                            result = new Packet(headerBuf, body);
                        }
                    } else {
                        throw new IOException(ResourceStore.getText(494));
                    }
                }
                packet = result;
            } catch (Exception e) {
                // Client may have been closed
                try {
                    // After close has cleared running, a read failure ends the loop silently and
                    // no disconnect packet is produced.
                    if (this.parent.running) {
                        GameState.handleDisconnect();
                        // Type -1005 is delivered locally and carries the exception text.
                        Packet errorPacket = Packet.create((short) -1005);
                        errorPacket.writeString(e.toString());
                        deliverLocal(errorPacket);
                    }
                } catch (Exception ex) {
                    // Ignored
                }
                // Returning ends this receiver thread; the loop is not restarted here.
                return;
            }

            if (packet != null) {
                System.currentTimeMillis();
                String debugStr = new StringBuffer()
                        .append(" <<<<<<<<<<<<<<<<<< recv: ")
                        .append(packet.type)
                        .append("  ")
                        .append(packet.length)
                        .append("  ")
                        .append(packet.sequence)
                        .toString();

                // Type 1 = merged packet (batch container)
                if (packet.type == 1) {
                    this.dispatchMerged(packet);
                } else {
                    dispatchPacket(packet);
                }
            }
        }
    }

    /**
     * Dispatches a merged packet (type 1) containing multiple sub-packets
     */
    private void dispatchMerged(Packet containerPacket) {
        boolean firstSeen = false; // first sub-packet keeps the main sequence
        // Example: container length 52 leaves 36. The first sub-header says 20, so 4 body bytes
        // are read and 16 remain. The second says 16, so its body is empty and 0 remain.
        int remaining = containerPacket.length - 16;
        Packet subPacket = null;

        // Fewer than 16 leftover bytes cannot hold a sub-header and are ignored.
        while (remaining >= 16) {
            // Read sub-header (16 bytes)
            byte[] header = new byte[16];
            containerPacket.readInto(header);
            remaining -= 16;

            // Get sub-packet body length
            int subLength = (int) readBigEndian(header, 0, 4) - 16;
            // A sub-length below 0 or past the container's remaining bytes ends unpacking.
            // Sub-packets before it have already been dispatched.
            if (subLength < 0 || subLength > remaining) {
                break;
            }
            byte[] body = new byte[subLength];

            // Read sub-packet body
            containerPacket.readInto(body);
            remaining -= subLength;

            // Create sub-packet
            header[11] = 0;
            // Header bytes 10 and 11 are cleared before the sub-packet is built; its sequence is
            // assigned explicitly below.
            header[10] = 0;
            subPacket = new Packet(header, body);

            // First sub-packet gets the main sequence; others get 0
            if (!firstSeen) {
                // Only the first sub-packet inherits the container's sequence, so the pending slot
                // is matched and released once. Later sub-packets carry 0 and pass matchResponse
                // without a slot.
                firstSeen = true;
                subPacket.sequence = containerPacket.sequence;
            } else {
                subPacket.sequence = 0;
            }

            String debugStr = new StringBuffer()
                    .append("dp merge...  ")
                    .append(subPacket.type)
                    .toString();

            dispatchPacket(subPacket);
        }
    }

    // ========================================================================
    // Send loop (role 1)
    // ========================================================================

    /**
     * Sends packets from sendQueue in a loop (with 100ms delay between sends)
     */
    private void sendLoop() {
        // The finally clause sleeps 100 ms after every pass, including empty ones. At most one
        // packet goes out per pass, about 10 per second.
        while (this.parent.running) {
            try {
                if (sendQueue.size() > 0) {
                    // FIFO: the oldest queued packet is sent first.
                    Packet packet = (Packet) sendQueue.elementAt(0);
                    sendQueue.removeElementAt(0);
                    NetworkClient client = this.parent;

                    // Write header and body
                    client.output.write(packet.header);
                    // The header is written before the body and then flushed, so each packet
                    // leaves as one unit on the stream.
                    client.output.write(packet.body);
                    client.output.flush();

                    String debugStr = new StringBuffer()
                            .append(" >>>>>>>>>>>>>>>>>> send: ")
                            .append(packet.type)
                            .append("  ")
                            .append(packet.sequence)
                            .toString();

                    System.currentTimeMillis();
                }
            } catch (Exception e) {
                // Send error - handle disconnect
                try {
                    if (this.parent.running) {
                        GameState.handleDisconnect();
                        Packet errorPacket = Packet.create((short) -1005);
                        errorPacket.writeString(e.toString());
                        deliverLocal(errorPacket);
                    }
                } catch (Exception ex) {
                    // Ignored
                }
                // An error returns and ends this sender thread; the finally clause still sleeps
                // once first.
                return;
            } finally {
                GameUtils.sleep(100L);
            }
        }
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    /**
     * Reads n bytes from big-endian byte array at offset into a long value
     */
    public static long readBigEndian(byte[] data, int offset, int n) {
        long result = 0L;
        for (int i = 0; i < n; i++) {
            // The mask stops sign extension, so byte 0xFF adds 255, not -1. Example: bytes 00 00
            // 01 02 give 258.
            result = (result <<= 8) + (data[offset + i] & 255);
        }
        return result;
    }

    /**
     * Reads all bytes from stream until buffer is full
     */
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        // Short reads are repeated until the buffer is full.
        int totalRead = 0;
        while (totalRead < buffer.length) {
            int read = in.read(buffer, totalRead, buffer.length - totalRead);
            // A negative read is end of stream; a zero-byte read just loops again.
            if (read < 0) {
                throw new IOException(ResourceStore.getText(494));
            }
            totalRead += read;
        }
        return totalRead;
    }

    // ========================================================================
    // High-level send methods (game protocol)
    // ========================================================================

    /**
     * Sends request 600
     */
    public static int sendSelectRequest(int table, int category, boolean notifyPending) {
        Packet packet = Packet.create((short) 600);
        packet.writeByte(table);
        // Both values go out as single bytes; the result is a positive sequence, or -1 offline.
        packet.writeByte(category);
        return GameState.network.sendAndNotifyInternal(packet, notifyPending, false);
    }

    /**
     * Reads a header text and slot data; only handled when status is 0
     */
    public static void handleStatus(Packet response, byte status) {
        // For nonzero status the packet is not read at all.
        if (status != 0) {
            return;
        }

        try {
            String header = response.readString();
            // Slots are read before the header text is shown, and any parse error is swallowed.
            Player.readSlots(response);
            if (header != null && header.length() > 0) {
                MenuBuilder.showText(header); // show header text
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Sends request 601; its response is cached
     */
    public static void sendItemPageRequest(int kind, long arg1, long arg2) {
        // The third argument enables the body-hash cache, so an identical 601 body is answered
        // from responseCache; removeByKind clears those entries.
        try {
            Packet packet = Packet.create((short) 601);
            packet.writeByte(kind);

            // Type 6 writes arg2 before arg1, and type 7 writes arg2 as a short before arg1 as a
            // byte. Types not listed send only the type byte.
            switch (kind) {
                case 1:
                case 2:
                case 3:
                    packet.writeByte((int) arg1);
                    break;
                case 5:
                    packet.writeInt((int) arg1);
                    break;
                case 6:
                    packet.writeLong(arg2);
                    packet.writeLong(arg1);
                    break;
                case 7:
                    packet.writeShort((int) arg2);
                    packet.writeByte((int) arg1);
                    break;
            }

            GameState.network.sendAndNotifyInternal(packet, true, true);
        } catch (Exception e) {
        }
    }

    /**
     * Reads a menu result and shows its data
     */
    public static void handleMenuResult(Packet packet) {
        byte rc = packet.readByte();
        if (rc != 0) {
            MenuBuilder.showAlert(ResourceStore.getText(240));
            return;
        }

        byte resultType = packet.readByte();
        byte[] resultData = null;
        Record selectedCard = null;
        int actionType = -1;

        // Types 1 to 3 select a slot table; 5 to 8 carry only a block. Other types show nothing.
        switch (resultType) {
            case 1:
            case 2:
            case 3:
                byte slotIndex = packet.readByte();
                Record[] slotTable = Player.slotTables[resultType - 1];
                // An out-of-range slot index returns without reading the rest of the reply.
                if (slotIndex < 0 || slotIndex >= slotTable.length) {
                    return;
                }
                selectedCard = slotTable[slotIndex];
                resultData = new byte[packet.readShort()];
                packet.readInto(resultData);
                break;
            case 5:
            case 6:
            case 7:
                resultData = new byte[packet.readShort()];
                packet.readInto(resultData);
                break;
            case 8:
                resultData = new byte[packet.readShort()];
                packet.readInto(resultData);
                break;
        }

        if (resultData != null) {
            String title = null;
            int softkey = -1;
            // With window 16 open, type 7 uses that window's current record and softkey 1126.
            if (resultType == 7 && MenuBuilder.hasScreen(MenuBuilder.BAG)) {
                title = ResourceStore.getText(340);
                softkey = 1126;
                selectedCard = MenuBuilder.findScreen(MenuBuilder.BAG).getCurrentScript();
            }
            MenuBuilder.showDataMessage(resultData, -1, ResourceStore.getText(243), title, softkey, selectedCard, 0);
        }
    }

    /**
     * Sends request 602
     */
    public static void sendAction(int action, int table, int place, int count) {
        try {
            Packet packet = Packet.create((short) 602);
            packet.writeByte(action);
            packet.writeByte(table);
            packet.writeByte(place);

            // Only action 1 appends the int, so other actions send 3 bytes.
            if (action == 1) {
                packet.writeInt(count);
            }
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the server text when the status byte is non-zero
     */
    public static void handleError(Packet packet) {
        byte status = packet.readByte();
        if (status != 0) {
            MenuBuilder.showText(packet.readString());
            // A trailing byte follows the text and is consumed.
            packet.readByte(); // extra byte
        }
    }

    /**
     * Sends request 604
     */
    public static void sendHandInOffer(long ownerId) {
        try {
            Packet packet = Packet.create((short) 604);
            packet.writeLong(ownerId);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Requests items or shows the server text
     */
    public static void handleText(Packet packet) {
        try {
            if (packet.readByte() != 0) {
                byte type = packet.readByte();
                // A nonzero first byte means a type byte follows and items are requested.
                MenuBuilder.requestItems(type, true);
            } else {
                String text = packet.readString();
                if (text != null) {
                    MenuBuilder.showText(text);
                } else {
                    MenuBuilder.showAlert(ResourceStore.getText(242));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends item selection request (605 or 1267 packet)
     */
    public static void sendItems(long ownerId, int category, Record[] selectedItems, int selectedCount, boolean handIn) {
        // Request 605 prefixes ownerId and category; request 1267 carries the list alone.
        Packet packet = Packet.create(handIn ? (short) 605 : (short) 1267);
        if (handIn) {
            packet.writeLong(ownerId);
            packet.writeInt(category);
        }

        if (selectedItems == null) {
            packet.writeByte(0); // count = 0
        } else {
            // The count byte is selectedCount as given, but only non-null entries are written. The
            // two must agree or the entry list will not match its count.
            packet.writeByte(selectedCount);
            for (int i = 0; i < selectedItems.length; i++) {
                // Each entry is 2 bytes: key, then speed.
                if (selectedItems[i] != null) {
                    packet.writeByte(selectedItems[i].getId());
                    packet.writeByte(selectedItems[i].getVolume());
                }
            }
        }
        GameState.network.sendAndNotifyInternal(packet, true, false);
    }

    /**
     * Shows a server message
     */
    public static void handleInfo(Packet packet) {
        try {
            if (packet.readByte() == 0) {
                String message = packet.readString();
                if (message != null) {
                    MenuBuilder.showAlert(message);
                } else {
                    MenuBuilder.showAlert(ResourceStore.getText(264));
                }
            } else {
                // Screen 0 is closed before the text is shown.
                if (MenuBuilder.hasScreen(MenuBuilder.SELECTION)) {
                    MenuBuilder.closeWindow(MenuBuilder.findScreen(MenuBuilder.SELECTION));
                }

                String menuText = packet.readString();
                if (menuText != null) {
                    MenuBuilder.showText(menuText);
                } else {
                    MenuBuilder.showAlert(ResourceStore.getText(267));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends page/selection setup (606 packet) - stores pending page selection state
     */
    public static void sendServicePage(int page, int idx1, int idx2) {
        Packet packet = Packet.create((short) 606);

        // Store in static fields for later use (response handling)
        currentPage = page;
        // The page and both indices are kept for sendPageAction and for the reply handlers.
        serviceIndexA = idx1;
        serviceIndexB = idx2;

        packet.writeByte(currentPage);
        packet.writeByte(serviceIndexA);
        packet.writeByte(serviceIndexB);
        GameState.network.sendAndNotifyInternal(packet, true, false);
    }

    /**
     * Shows page data for the current page
     */
    public static void handlePages(Packet packet) {
        if (packet.readByte() > 0) {
            // Titles and messages are indexed by currentPage - indexBase. With indexBase 1, page 1
            // maps to index 0, so currentPage must not be below indexBase.
            MenuBuilder.showAlert(pageMessages[currentPage - indexBase]);
        } else {
            byte dataType = packet.readByte();
            byte[] data = new byte[packet.readShort()];
            packet.readInto(data);

            // If dataType is 2 or 4, no option is shown
            int noOption = (dataType == 2 || dataType == 4) ? 1 : 0;

            MenuBuilder.findScreen(MenuBuilder.SERVICE).setEntryFlag(0, 1024, false);

            MenuBuilder.showDialogPage(
                    data, -1,
                    pageTitles[currentPage - indexBase],
                    noOption != 0 ? null : ResourceStore.getText(435),
                    noOption != 0 ? -1 : 3045,
                    ResourceStore.getText(138), 1001,
                    null, false, MenuBuilder.SERVICE,
                    0
            );
        }
    }

    /**
     * Sends page selection with selected index (607 packet)
     */
    public static void sendPageAction(int selectedValue) {
        Packet packet = Packet.create((short) 607);
        packet.writeByte(currentPage);
        packet.writeByte(serviceIndexA);
        packet.writeByte(serviceIndexB);

        // Only the level-four page appends the selected value and phase.
        if (currentPage == pageFour) {
            packet.writeInt(selectedValue);
            packet.writeByte(phase);
        }
        GameState.network.sendAndNotifyInternal(packet, true, false);
    }

    /**
     * Handles the page selection result
     */
    public static void handleStatusUpdate(Packet packet) {
        if (packet.readByte() != 0) {
            String hintText = packet.readString();
            MenuBuilder.showAlert(hintText);
            // A failure resets phase to 4, the value sent with the next 607.
            phase = 4;
            return;
        }

        byte rc = packet.readByte();
        // On the level-four page only rc 4 and rc 5 read more data; other codes read nothing
        // further.
        if (currentPage == pageFour) {
            // rc 4 moves phase to 5 so the next 607 carries it.
            if (rc == 4) {
                phase = 5;
                MenuBuilder.showTextPage(
                        packet.readString(), -1, pageTitles[currentPage - indexBase], ResourceStore.getText(435), 1036,
                        ResourceStore.getText(433), 113,
                        null, 0);
                return;
            }

            if (rc == 5) {
                phase = 4;
                MenuBuilder.closeScreen(MenuBuilder.PICK_LIST);
                MenuBuilder.showTextEntry(packet.readString(), -1, true);
                return;
            }
        } else {
            // On other pages a length-prefixed block always follows rc.
            short len = packet.readShort();
            byte[] data = new byte[len];
            packet.readInto(data);

            if (rc == 1) {
                MenuBuilder.findScreen(MenuBuilder.SERVICE).setEntryFlag(0, 1024, false);
            }

            MenuBuilder.showDialogPage(
                    data, -1,
                    pageTitles[currentPage - indexBase],
                    rc == 1 ? ResourceStore.getText(435) : null, // option text
                    rc == 1 ? 3045 : -1, // option command
                    ResourceStore.getText(138), 1001,
                    null, false, MenuBuilder.SERVICE, 0);
        }
    }

    /**
     * Sends request 611
     */
    public static void sendFlags(byte action, byte slot) {
        Packet packet = Packet.create((short) 611);
        packet.writeByte(action);
        packet.writeByte(slot);
        GameState.network.sendAndNotifyInternal(packet, true, false);
    }

    /**
     * Sends long request (1807 packet) - request with serial arg
     */
    public static void sendUnitsRequest(long serial) {
        Packet packet = Packet.create((short) 1807);
        packet.writeLong(serial); // serial
        GameState.network.sendAndNotifyInternal(packet, true, false);
    }

    /**
     * Sends request 1808
     */
    public static void sendTakeUnit(long serial, int unitId) {
        Packet packet = Packet.create((short) 1808);
        packet.writeLong(serial);
        packet.writeInt(unitId);
        GameState.network.sendAndNotifyInternal(packet, true, false);
    }

    /**
     * Shows UI update data, clearing windows when the data type is 0
     */
    public static void handleUpdate(Packet packet) {
        byte dataType = packet.readByte();
        // Type 0 clears windows before the bytes are shown.
        if (dataType == 0) {
            MenuBuilder.hide();
        }

        byte[] data = new byte[packet.readShort()];
        packet.readInto(data);
        MenuBuilder.showBytes(data, -1, true);
    }

    /**
     * Reads layout entries and fills windows 36 and 37
     * handleType: true also reads the two settings
     */
    public static void handleLayoutData(Packet packet, boolean handleType) {
        packet.readByte(); // header byte

        // In this mode the reply overwrites the indices stored by sendServicePage.
        if (handleType) {
            serviceIndexA = packet.readByte();
            serviceIndexB = packet.readByte();
        }

        // A count of zero or below shows an alert and leaves previous entries untouched.
        byte count = packet.readByte();
        if (count <= 0) {
            MenuBuilder.showAlert(new StringBuffer()
                    .append(ResourceStore.getText(87))
                    .append(ResourceStore.getText(handleType ? 499 : 103))
                    .toString());
            return;
        }

        GameState.entryData = new byte[count][];
        String[] names = new String[count];
        int[] scripts = new int[count];
        int[] sprites = new int[count];

        for (int i = 0; i < count; i++) {
            names[i] = packet.readString();
            scripts[i] = packet.readInt();

            if (!handleType) {
                // Sprite ids are read as unsigned 0 to 65535 and appear only when handleType is
                // false.
                sprites[i] = packet.readShort() & 65535;
            }

            short len = packet.readShort();
            GameState.entryData[i] = new byte[len];
            packet.readInto(GameState.entryData[i]);
        }

        if (!handleType) {
            ItemMenu.previewUnits = new Vector(count);
            for (int i = 0; i < count; i++) {
                GameUnit unit = new GameUnit();
                unit.setSpriteType(sprites[i]);
                unit.setFrame(0, true);
                ItemMenu.previewUnits.addElement(unit);
            }
        } else {
            // Without sprites the unit list is cleared.
            ItemMenu.previewUnits = null;
        }

        Screen dialog = MenuBuilder.findScreen(MenuBuilder.PICK_LIST);
        byte[] pages = new byte[count];
        for (int i = 0; i < count; i++) {
            pages[i] = MenuBuilder.PICK_PAGE;
        }

        dialog.setScript(scripts);

        Screen window = MenuBuilder.findScreen(MenuBuilder.PICK_PAGE);
        window.setText(105, ResourceStore.getText(handleType ? 547 : 548));
        window.setEntryFlag(137, 8, !handleType);

        int yOffset;
        int heightOffset;
        if (handleType) {
            window.setDialogText(true, ResourceStore.getText(499), 1036);
            yOffset = window.getY(29);
            heightOffset = window.getHeight(29);
        } else {
            window.setDialogText(true, ResourceStore.getText(103), 3080);
            yOffset = window.getY(137) + window.getHeight(137);
            heightOffset = window.getY(29) + window.getHeight(29) - yOffset;
        }

        // The list starts 4 below yOffset and is 12 shorter than heightOffset.
        window.setY(MenuBuilder.PICK_PANEL, yOffset + 4);
        window.setHeight(MenuBuilder.PICK_PANEL, heightOffset - 12);
        // The list's panel takes the same value as the list height.
        window.getItem(MenuBuilder.PICK_PANEL).height = (short) (heightOffset - 12);

        dialog.setOptions(MenuBuilder.PICK_LIST, names, pages);
    }

    /**
     * Sends request 307
     */
    public static void sendLevelUp() {
        try {
            Packet packet = Packet.create((short) 307);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Updates the unit with the given id
     */
    public static void handleLevelUp(Packet packet) {
        int ownerId = packet.readInt();
        byte level = packet.readByte();

        // Both fields are read before the lookup, so the packet is consumed even when no unit
        // matches.
        GameUnit unit = GameUnit.findByOwner(ownerId, 0);
        if (unit != null) {
            unit.showEffect();
            Player.setMemberLevel(unit.serial, level);
        }
    }

    /**
     * Sends record request (309 packet)
     */
    public static void sendProfileRequest(long profileId, int view, long petId) {
        try {
            // Store record id for request 310
            lastId = profileId;

            // The id is stored before sending, so request 310 reuses it even if this send fails.
            Packet packet = Packet.create((short) 309);
            packet.writeLong(profileId);
            packet.writeByte(view); // view

            // Only view 2 appends the extra long.
            if (view == 2) {
                packet.writeLong(petId);
            }

            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Reads a record and shows it according to the returned action
     */
    public static void handleProfile(Packet packet) {
        Record record = new Record(12, 11);
        int view = record.readProfile(packet);

        // The value returned by readBlock selects the view.
        if (view == 2) {
            MenuBuilder.showEntry((Record) record.getValue(8), false);
            MenuBuilder.showWindowById(MenuBuilder.PET_WINDOW);
        } else if (view == 0) {
            MenuBuilder.showRecordDetail(record);
        } else if (record.hasMembers()) {
            MenuBuilder.showProfileMembers(record);
        } else {
            MenuBuilder.showAlert(ResourceStore.getText(482));
        }
    }

    /**
     * Sends request 310 with the id stored by request 309
     */
    public static void sendPictureRequest(int memberId) {
        try {
            Packet packet = Packet.create((short) 310);
            // The id is the one stored by the last sendProfileRequest call, or 0 if none.
            packet.writeLong(lastId);
            packet.writeByte(memberId);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Stores binary data on a child record of the record shown in window 4
     */
    public static void handlePicture(Packet packet) {
        byte status = packet.readByte();
        if (status < 0) {
            String errorMsg = packet.readString();
            MenuBuilder.showAlert(errorMsg);
            return;
        }

        byte memberId = packet.readByte();
        byte[] imageData = new byte[packet.readShort()];
        packet.readInto(imageData);

        Record currentRecord = (Record) MenuBuilder.findScreen(MenuBuilder.PROFILE_WINDOW).getScript();
        Record[] records = (Record[]) currentRecord.getGroupExtra().getValue(9);
        // An out-of-range member index is ignored after the bytes are consumed.
        if (memberId < 0 || memberId >= records.length) {
            return;
        }
        records[memberId].setIconData(imageData);

        MenuBuilder.showMembers(false); // refresh display
    }

    /**
     * Sends request 502 without sequence
     */
    public static void sendQuestListRequest(int ownerId) {
        Packet packet = Packet.create((short) 502);
        packet.writeInt(ownerId);
        // Sent without a sequence, so no slot is kept and no pending refresh occurs.
        GameState.network.sendInternal(packet, false, false);
    }

    /**
     * Reads the task list
     */
    public static void handleTaskList(Packet packet) {
        try {
            short count = packet.readShort();
            for (int i = 0; i < count; i++) {
                int taskId = packet.readInt();
                byte type = packet.readByte();
                int removeId = -1;

                // Only the OFFERED state carries the id of a task to replace.
                if (type == Task.OFFERED) {
                    removeId = packet.readInt();
                }

                Task task = readTask(taskId, type, packet, false);

                // A task whose id is already listed is not added again.
                if (GameState.findTask(task.id) == null) {
                    GameState.taskList.addElement(task);
                } else {
                    String errorMsg = new StringBuffer()
                            .append("PMORROW made a big mistake here!!!!! duplicated task ID :")
                            .append(task.id)
                            .toString();
                }

                // Remove old task if specified
                if (removeId != -1) {
                    Task oldTask = GameState.findTask(removeId);
                    if (oldTask != null) {
                        GameState.taskList.removeElement(oldTask);
                    }
                }
            }
        } catch (Exception e) {
        }

        // Refresh runs even if parsing stopped early, and tasks added before the error stay.
        GameState.refreshTasks();
    }

    /**
     * Reads a task from packet
     */
    private static Task readTask(int id, byte type, Packet packet, boolean readAdditionalData) {
        Task task = new Task();
        task.id = id;
        task.state = type;
        task.level = packet.readByte();
        task.name = packet.readString();

        // Saved bytes sit between the name and elapsed time, so this order must match the reply
        // layout.
        if (readAdditionalData) {
            short dataLen = packet.readShort();
            task.details = new byte[dataLen];
            packet.readInto(task.details);
        }

        task.reward = packet.readInt();
        task.mapId = packet.readShort();
        byte levelCount = packet.readByte();
        task.objectiveNames = new String[levelCount];
        task.objectiveNeeded = new int[levelCount];
        task.objectiveDone = new int[levelCount];

        // Each level entry is a name, a score byte and a time byte.
        for (int i = 0; i < levelCount; i++) {
            task.objectiveNames[i] = packet.readString();
            task.objectiveNeeded[i] = packet.readByte();
            task.objectiveDone[i] = packet.readByte();
        }

        return task;
    }

    /**
     * Sends request 500
     */
    public static void sendTakeUp(int taskId) {
        try {
            Packet packet = Packet.create((short) 500);
            packet.writeInt(taskId); // task id
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Updates a task
     */
    public static void handleTaskUpdate(Packet packet) {
        try {
            byte success = packet.readByte();
            // The task id is read before the status check, so it precedes the error text.
            int taskId = packet.readInt();
            if (success != 0) {
                String errorMsg = packet.readString();
                MenuBuilder.showAlert(errorMsg);
                return;
            }

            Task task = GameState.findTask(taskId);

            byte[] data = new byte[packet.readShort()];
            packet.readInto(data);

            task.state = Task.IN_PROGRESS;
            task.details = null;

            task.reward = packet.readInt();
            task.mapId = packet.readShort();
            byte levelCount = packet.readByte();
            task.objectiveNames = new String[levelCount];
            task.objectiveNeeded = new int[levelCount];
            task.objectiveDone = new int[levelCount];

            // Entries here carry only a name and a score byte, so timeTable is left at zeros.
            for (int i = 0; i < levelCount; i++) {
                task.objectiveNames[i] = packet.readString();
                task.objectiveNeeded[i] = packet.readByte();
            }

            GameState.refreshTasks();

            // Remove old tasks
            byte removeCount = packet.readByte();
            for (int i = 0; i < removeCount; i++) {
                GameState.removeTask(packet.readInt());
            }

            // The task is looked up again after the removals above.
            if (data.length > 0) {
                MenuBuilder.showDownload(GameState.findTask(taskId), data);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends task request (501 packet)
     */
    public static void sendAbandon(int taskId) {
        try {
            Packet packet = Packet.create((short) 501);
            packet.writeInt(taskId);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Removes a task
     */
    public static void handleTaskRemove(Packet packet) {
        try {
            byte status = packet.readByte();
            int oldId = packet.readInt();

            // The message is read before the status check, as the layout places it there.
            String msg = packet.readString();
            if (status != 0) {
                MenuBuilder.showAlert(msg, 16711680);
                return;
            }

            // Remove the specified tasks
            byte removeCount = packet.readByte();
            for (int i = 0; i < removeCount; i++) {
                GameState.removeTask(packet.readInt());
            }

            // Remove the old task
            GameState.taskList.removeElement(GameState.findTask(oldId));

            MenuBuilder.refreshMenu(MenuBuilder.QUEST_LOG);

        } catch (Exception e) {
        }
    }

    /**
     * Sends task action (503 packet)
     */
    public static void sendTaskDetailsRequest(int taskId) {
        try {
            Packet packet = Packet.create((short) 503);
            packet.writeInt(taskId);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Stores data on a task and shows it
     */
    public static void handleTaskData(Packet packet) {
        try {
            byte rc = packet.readByte();
            // Only codes 0 and 46 are handled; 46 also sets the default slot.
            if (rc != 0 && rc != 46) {
                return;
            }

            Task task;
            if ((task = GameState.findTask(packet.readInt())) == null) {
                return;
            }

            short len = packet.readShort();
            task.details = new byte[len];
            packet.readInto(task.details);

            if (rc == 46) {
                task.tracked = Task.TRACKED;
            }

            MenuBuilder.findScreen(MenuBuilder.SERVICE).setEntryFlag(0, 1024, true);
            MenuBuilder.showReport(task);
        } catch (Exception e) {
        }
    }

    /**
     * Sends request 504
     */
    public static void sendTurnIn(int taskId) {
        try {
            Packet packet = Packet.create((short) 504);
            packet.writeInt(taskId);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces a task with a new one
     */
    public static void handleTaskReplace(Packet packet) {
        try {
            byte success = packet.readByte();
            int oldTaskId = packet.readInt();

            if (success != 0) {
                String errorMsg = packet.readString();
                MenuBuilder.showAlert(errorMsg);
                return;
            }

            byte[] message = new byte[packet.readShort()];
            packet.readInto(message);

            // Remove old task from list
            Task oldTask = GameState.findTask(oldTaskId);
            GameState.taskList.removeElement(oldTask);

            // Read and add new task
            int newTaskId = packet.readInt();
            Task newTask = null;

            // An id of 0 or less means no replacement, and showMessage then receives null.
            if (newTaskId > 0) {
                newTask = readTask(newTaskId, packet.readByte(), packet, true);
                newTask.tracked = Task.TRACKED;
                GameState.taskList.addElement(newTask);
            }

            GameState.refreshTasks();

            if (message.length > 0) {
                MenuBuilder.showMessage(message, newTask);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Updates the states of several tasks
     */
    public static void handleTaskStatuses(Packet packet) {
        byte count = packet.readByte();

        int taskId = 0;
        byte state = 0;
        Task task = null;
        byte packedScoreTime = 0;
        int objective = 0;

        for (int i = 0; i < count; i++) {
            taskId = packet.readInt();
            state = packet.readByte();
            packedScoreTime = packet.readByte();

            task = GameState.findTask(taskId);

            if (task != null) {
                // A changed life count discards the saved bytes.
                if (task.state != state) {
                    task.details = null;
                    task.state = state;
                }

                for (int j = 0; j < packedScoreTime; j++) {
                    objective = packet.readByte();
                    int updateData = packet.readByte();
                    // Pair indices are 1-based. Zero, negative or out-of-range indices are read
                    // and ignored.
                    if (objective > 0 && objective - 1 < task.objectiveDone.length) {
                        task.objectiveDone[objective - 1] = updateData;
                    }
                }
            } else {
                // For an unknown task its pairs are skipped: each pair is 2 bytes, so 3 pairs skip
                // 6 bytes.
                packet.cursor += (packedScoreTime << 1);
            }

            byte[] data = new byte[packet.readShort()];
            packet.readInto(data);

            if (data.length > 0) {
                // The data is shown only for the Task.DONE and Task.IN_PROGRESS states.
                if (state == Task.DONE) {
                    MenuBuilder.showMessage(data, null);
                } else if (state == Task.IN_PROGRESS) {
                    MenuBuilder.showIndexedBytes(MenuBuilder.NOTE_WINDOW, data, false);
                }
            }
        }

        GameState.refreshTasks();

        // objective is reused here as the count of trailing task ids to remove.
        objective = packet.readByte();
        for (int j = 0; j < objective; j++) {
            GameState.removeTask(packet.readInt());
        }
    }

    /**
     * Sends request 506
     */
    public static void sendTrack(int taskId, int flag) {
        try {
            Packet packet = Packet.create((short) 506);
            packet.writeInt(taskId);
            packet.writeInt(flag);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Sends request 1100
     */
    public static void sendShopRequest(int shopId, int action) {
        try {
            Packet packet = Packet.create((short) 1100);
            packet.writeInt(shopId);
            packet.writeInt(action); // action
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Reads a record list and shows it
     */
    public static void handleShopGoods(Packet packet) {
        // A nonzero status ignores the rest of the packet.
        if (packet.readByte() == 0) {
            Record.sharedCount = packet.readInt();
            Record.sharedText = packet.readString();
            Record.sharedFlag = packet.readByte();
            int expiryHint = packet.readInt();

            byte entryCount = packet.readByte();
            Record[] entries = new Record[entryCount];

            for (int i = 0; i < entries.length; i++) {
                entries[i] = Record.createItem();
                Record.readItem(packet, entries[i]);
            }

            MenuBuilder.showRecordList(entries, expiryHint, Record.sharedText);
        }
    }

    /**
     * Sends request 1101 with triples of values
     */
    public static void sendBatch(int setIndex, int[] indices) {
        Packet packet = Packet.create((short) 1101);
        packet.writeByte(setIndex);
        packet.writeByte(indices.length / 3);

        // indices holds triples, so its length must be a multiple of 3. Example: 6 values give
        // count 2.
        for (int i = 0; i < indices.length; i += 3) {
            packet.writeInt(indices[i]);

            // The middle value is a byte when setIndex is 0 and an int otherwise.
            if (setIndex == 0) {
                packet.writeByte(indices[i + 1]);
            } else {
                packet.writeInt(indices[i + 1]);
            }

            packet.writeShort(indices[i + 2]);
        }
        GameState.network.sendAndNotifyInternal(packet, true, false);
    }

    /**
     * Shows received bytes
     */
    public static void handleBytes(Packet response) {
        byte doneCount = response.readByte();
        byte[] data = new byte[response.readShort()];
        response.readInto(data);

        // A count of 0 shows plain bytes; otherwise the bytes are shown as a message dialog.
        if (doneCount == 0) {
            MenuBuilder.showBytes(data, -1, true);
        } else {
            MenuBuilder.showDataMessage(data, -1, null, null, -1, null, 0);
        }
    }

    /**
     * Sends request 1102
     */
    public static void sendIndexedValue(int setIndex, int itemId) {
        try {
            Packet packet = Packet.create((short) 1102);
            packet.writeByte(setIndex);
            packet.writeByte(itemId);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the server text or a fallback alert
     */
    public static void handleString(Packet packet) {
        if (packet.readByte() == 0) {
            String info = packet.readString();
            MenuBuilder.showText(info);
        } else {
            MenuBuilder.showAlert(ResourceStore.getText(250));
        }
    }

    /**
     * Sends request 1200, optionally creating a new dialog record
     */
    public static void sendCategoryList(int category, int page, boolean createNewSession) {
        Packet packet = Packet.create((short) 1200);
        packet.writeByte(category);
        packet.writeShort(page);
        GameState.network.sendAndNotifyInternal(packet, true, false);

        // The dialog record is created after the request is queued; the reply fills its ranges.
        if (createNewSession) {
            currentDialog = new Record(13, 1);
        }
    }

    /**
     * Reads a record group for the current dialog
     */
    public static void handleDialogList(Packet packet) {
        byte status = packet.readByte();

        if (status == 0) {
            MenuBuilder.closeScreen(MenuBuilder.RECORDS);
            MenuBuilder.showAlert(ResourceStore.getText(249));
            return;
        }

        if (currentDialog != null) {
            currentDialog.setScore(0, packet.readShort());
            currentDialog.setScore(1, packet.readShort());
            currentDialog.setSortOrder(1);
        } else {
            // With no current dialog, the two short range values are skipped together as one
            // 4-byte int.
            packet.readInt();
        }

        // The status byte also gives the number of records; 0 was handled above.
        Record[] cards = new Record[status];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = Record.readSummary(packet);
        }

        byte decoration = 0;
        // The trailing decoration byte is optional, and a missing byte leaves 0.
        try {
            decoration = packet.readByte();
        } catch (Exception ignored) {
        }

        MenuBuilder.showRecordGroup(cards, ResourceStore.getText(248), currentDialog, decoration);
    }

    /**
     * Sends request 1201
     */
    public static void sendBind(long cardId, int action) {
        try {
            Packet packet = Packet.create((short) 1201);
            packet.writeLong(cardId);
            packet.writeByte(action);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Reads a record list and shows it
     */
    public static void handleItemList(Packet packet) {
        byte type = packet.readByte();

        Record[] cards = new Record[packet.readByte()];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = Record.readEntry(packet, type);
        }

        // Type 0 shows the set even when empty; other types show text 252 for an empty list.
        if (type == 0) {
            MenuBuilder.showRecordSet(ResourceStore.getText(247), cards);
            return;
        } else if (cards.length == 0) {
            MenuBuilder.showText(ResourceStore.getText(252));
            return;
        } else {
            MenuBuilder.showRecordSet(ResourceStore.getText(422), cards);
            return;
        }
    }

    /**
     * Sends request 1202
     */
    public static void sendOpenRecord(long timeId) {
        try {
            Packet packet = Packet.create((short) 1202);
            packet.writeLong(timeId);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Reads a record and shows its info
     */
    public static void handleDialogOpen(Packet packet) {
        Record card = Record.readMessage(packet);
        MenuBuilder.showRecordInfo(card);
    }

    /**
     * Sends request 1203
     */
    public static void sendDeliver(long cardId, int action) {
        try {
            Packet packet = Packet.create((short) 1203);
            packet.writeLong(cardId);
            packet.writeByte(action);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Shows result data, closing window 92 when the flag is 1
     */
    public static void handleBlob(Packet packet) {
        byte flag = packet.readByte();
        // The second byte is read and ignored.
        packet.readByte();
        byte[] resultData = packet.readBlock();

        if (flag == 1) {
            MenuBuilder.closeScreen(MenuBuilder.RECORD_PAGE);
        }

        MenuBuilder.showBytes(resultData, 0, true);
    }

    /**
     * Sends request 1204 with a text
     */
    public static void sendText(String searchText) {
        try {
            Packet packet = Packet.create((short) 1204);
            packet.writeString(searchText);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Shows result data
     */
    public static void handleRaw(Packet packet) {
        packet.readByte(); // skip first byte
        byte[] resultData = packet.readBlock();
        MenuBuilder.showBytes(resultData, 0, true);
    }

    /**
     * Sends request 1205
     */
    public static void sendRate(long cardId, int rating) {
        try {
            Packet packet = Packet.create((short) 1205);
            packet.writeLong(cardId);
            packet.writeByte(rating);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Updates the current record's rating and shows result data
     */
    public static void handleCombined(Packet response) {
        byte success = response.readByte();
        byte[] feedbackData = response.readBlock();

        // The rating bytes follow only when success is 1; fields 0, 2 and 3 update the record.
        if (success == 1) {
            byte field = response.readByte();
            byte rating = response.readByte();
            if (field == 2 || field == 3 || field == 0) {
                Record card = MenuBuilder.getCurrentRecord();
                card.setMessageMajor(rating);
                MenuBuilder.showRecordInfo(card);
                MenuBuilder.dispatchWindow(MenuBuilder.getSelectedGroup().getSelectedOption());
            }
        }
        MenuBuilder.showBytes(feedbackData, 0, true);
    }

    /**
     * Sends request 1206
     */
    public static void sendDelete() {
        try {
            Packet packet = Packet.create((short) 1206);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the current record when the status is positive and shows result data
     */
    public static void handleRefresh(Packet packet) {
        byte status = packet.readByte();
        byte[] data = packet.readBlock();

        // A positive status removes the current record before the data is shown.
        if (status > 0) {
            MenuBuilder.removeRecord(MenuBuilder.getCurrentRecord());
        }
        MenuBuilder.showBytes(data, 0, true);
    }

    /**
     * Sends request 1207, optionally creating a new dialog record
     */
    public static void sendSearchByName(String username, int category, int requestType, int page, boolean createNewSession, int cacheTime) {
        Packet packet = Packet.create((short) 1207);
        packet.writeString(username);
        packet.writeInt(category);
        packet.writeByte(requestType);
        packet.writeInt(page);
        packet.writeShort(cacheTime);
        GameState.network.sendAndNotifyInternal(packet, true, false);

        if (createNewSession) {
            currentDialog = new Record(13, 1);
            currentDialog.setOwnerName(username);
            currentDialog.setRank(category);
        }
    }

    /**
     * Reads a record group for the current dialog
     */
    public static void handleSession(Packet packet) {
        byte cardCount = packet.readByte();

        // Any nonzero count needs currentDialog set, as done by sendCategoryList or sendSearchByName with
        // createNewSession.
        if (cardCount == 0) {
            MenuBuilder.showAlert(ResourceStore.getText(244));
            return;
        } else {
            // Ranges are ints here but shorts in handleDialogList.
            currentDialog.setScore(0, packet.readInt());
            currentDialog.setScore(1, packet.readInt());
            currentDialog.setSortOrder(0);

            Record[] cards = new Record[cardCount];
            for (int i = 0; i < cards.length; i++) {
                cards[i] = Record.readSummary(packet);
            }

            MenuBuilder.showRecordGroup(cards, ResourceStore.getText(241), currentDialog, 0);
            return;
        }
    }

    /**
     * Sends request 1208 with a payload kept until the response arrives
     */
    public static void sendPayload(byte[] data) {
        // The payload is kept before sending so handleAck can apply it. A second call before the
        // reply replaces it.
        pendingData = data;
        try {
            Packet packet = Packet.create((short) 1208);
            packet.writeShort(data.length);
            packet.writeBytes(data);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Applies the pending payload to the current record on success
     */
    public static void handleAck(Packet response) {
        if (response.readByte() == 0) {
            MenuBuilder.showAlert(response.readString());
        } else {
            Record card = MenuBuilder.getCurrentRecord();
            card.setMessageData(pendingData);
            MenuBuilder.showRecordInfo(card);
        }
        // The payload is cleared whether the reply reports success or failure.
        pendingData = null;
    }

    /**
     * Sends request 1209
     */
    public static void sendGive(long characterId, int type) {
        try {
            Packet packet = Packet.create((short) 1209);
            packet.writeLong(characterId);
            packet.writeByte(type);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Updates the record shown in window 92 and shows result data
     */
    public static void handleItemSync(Packet packet) {
        long characterId = packet.readLong();
        byte[] resultData = packet.readBlock();

        // The record is marked done only when the id differs from the local unit's serial.
        if (characterId != GameState.player.serial) {
            MenuBuilder.getCurrentRecord().setMessageRead(1);
        }

        Record[] menuData = (Record[]) MenuBuilder.findScreen(MenuBuilder.RECIPIENTS).getScript();
        Record targetNode = null;
        for (int i = 0; i < menuData.length; i++) {
            // The target is the window-28 record whose id equals the id.
            if (characterId == menuData[i].getEntryTime()) {
                targetNode = menuData[i];
                break;
            }
        }

        if (targetNode != null) {
            Screen sendWin = MenuBuilder.findScreen(MenuBuilder.RECORD_PAGE);
            Record card = (Record) sendWin.getScript();
            card.setSubtitle(targetNode.getEntryText());
        }
        // The record's page shows its new holder and state.
        MenuBuilder.showRecordInfo(MenuBuilder.getCurrentRecord());
        MenuBuilder.showBytes(resultData, 0, true);
    }

    /**
     * Reads a 16-byte key and shows a confirm dialog carrying it
     */
    public static void handlePrompt(Packet response) {
        byte[] keyBytes = new byte[16];

        // Read two longs into the key
        GameUtils.writeLong(keyBytes, 0, response.readLong());
        // The two longs fill offsets 0 and 8 of the 16-byte key.
        GameUtils.writeLong(keyBytes, 8, response.readLong());

        byte[] payload = response.readBlock();
        MenuBuilder.showDataDialog(
                payload, 255,
                ResourceStore.getText(266),
                ResourceStore.getText(263),
                3071,
                ResourceStore.getText(349),
                3072,
                keyBytes, 1
        );
    }

    /**
     * Sends request 1215 with a 16-byte key, without sequence
     */
    public static void sendPromptAnswer(int answer, Object keyData) {
        Packet packet = Packet.create((short) 1215);
        packet.writeByte(answer);
        // Write the 16 bytes as 2 longs
        packet.writeLong(GameUtils.readLong((byte[]) keyData, 0));
        // keyData must be a byte array of at least 16 bytes, read as two longs.
        packet.writeLong(GameUtils.readLong((byte[]) keyData, 8));
        // No sequence is assigned, so no pending slot is kept for this request.
        GameState.network.sendInternal(packet, false, false);
    }

    /**
     * Reads and ignores the status byte
     */
    public static void handleNoop(Packet packet) {
        packet.readByte();
    }

    /**
     * Sends request 1300
     */
    public static void sendMallMenuRequest(int mode) {
        try {
            Packet packet = Packet.create((short) 1300);
            packet.writeByte(mode);
            GameState.network.sendAndNotifyInternal(packet, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Reads a list of named entries and shows it
     */
    public static void handleMenu(Packet response) {
        // Success code = 0
        if (response.readByte() == 0) {
            // defaultKind is set before the entries are read.
            byte resType = response.readByte();
            Record.sharedIndex = response.readByte();

            int count = response.readByte();

            // Two extra entries unless the type is 2
            Record[] items = new Record[count + 2 + ((resType == 2) ? -2 : 0)];

            // Example: count 3 with type 1 gives 5 entries, 3 named plus two commands; type 2
            // gives exactly 3.
            int itemIdx = 0;

            for (int i = 0; i < count; i++) {
                int resId = response.readInt();
                String displayText = response.readString();
                items[itemIdx++] = Record.createLabel(displayText, 104, resId);
            }

            if (resType != 2) {
                // The text id is 69 plus the type code minus 1, and the command is resType + 3088.
                items[itemIdx++] = Record.createLabel(
                        new StringBuffer()
                                .append(ResourceStore.getText(198))
                                .append(ResourceStore.getText(69 + MenuBuilder.getTypeCode(resType) - 1))
                                .toString(), resType + 3088, -1
                );
                items[itemIdx] = Record.createLabel(ResourceStore.getText(429), 3093, -1);
            }

            MenuBuilder.showMallItems(items, resType);
        } else {
            // A failure status clears battleUnits.
            MenuBuilder.battleUnits = null;
        }
    }
}
