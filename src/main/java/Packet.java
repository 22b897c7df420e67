/*
 * Builds and parses the messages of a binary protocol, each a 16-byte header followed by a body. A
 * message already held as header and body arrays is wrapped by the two-array constructor, which
 * decodes the header fields, and the read methods then walk the body through cursor, each one
 * advancing it by the width it consumes. Outgoing messages start from create, which stamps the
 * shared sessionId and the type into a new header. The write methods append big-endian fields to
 * an in-memory stream, and finish snapshots that stream into body and fills in the length and
 * sequence bytes. Most static helpers build one request, write its fields in a fixed order and
 * pass it to GameState.network, while the create methods return the packet unsent.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Packet {
    /**
     * Only the writing constructors allocate this and out. A packet built from header and body
     * arrays has both null, so its write methods and toBytes throw NullPointerException.
     */
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;
    /**
     * Sixteen bytes when built by create. The two-array constructor keeps the caller's array as
     * the header.
     */
    public byte[] header;
    public byte[] body;
    /**
     * Decoded from header bytes 0-3 by the two-array constructor. finish writes the total into the
     * header array but never updates this field.
     */
    public int length;
    public short type;
    /**
     * finish copies this into header bytes 10-11, so it has to be assigned before finish runs to
     * reach the header.
     */
    public short sequence;
    public long timestamp;
    public int reserved;
    /**
     * Read offset into body, and also a status flag: resetCursor, isAdvanced, markInvalid and
     * isInvalid interpret 0 and negative values. Marking a packet invalid overwrites the read
     * position.
     */
    public int cursor;
    /**
     * Makes finish run once, so body and the patched header bytes reflect the buffer only as it
     * stood at the first call.
     */
    private boolean finished;

    public final void resetCursor() {
        this.cursor = 0;
    }

    /**
     * Also true after markInvalid, because -1 is non-zero.
     */
    public final boolean isAdvanced() {
        return this.cursor != 0;
    }

    public final void markInvalid() {
        this.cursor = -1;
    }

    public final boolean isInvalid() {
        return this.cursor < 0;
    }

    /**
     * Reads offsets 0, 8, 10 and 12 with widths 4, 2, 2 and 4, matching the layout that create
     * writes. Header bytes 4-7 are not decoded, and the short casts keep only the low 16 bits. The
     * cursor starts at 0.
     */
    public Packet(byte[] header, byte[] body) {
        this.header = header;
        this.length = (int)NetworkClient.readBigEndian(this.header, 0, 4);
        this.type = (short)NetworkClient.readBigEndian(this.header, 8, 2);
        this.sequence = (short)NetworkClient.readBigEndian(this.header, 10, 2);
        this.timestamp = NetworkClient.readBigEndian(this.header, 12, 4);
        this.body = body;
    }

    /**
     * Allocates only the write buffer, so header stays null and type stays 0. finish needs a
     * header, and toBytes returns just the written payload.
     */
    public Packet() {
        this.buffer = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.buffer);
    }

    /**
     * A fresh copy of everything written so far, without any header bytes, taken from
     * ByteArrayOutputStream.toByteArray.
     */
    public final byte[] toBytes() {
        return buffer.toByteArray();
    }

    /**
     * Used only by create, which then attaches the 16-byte header.
     */
    private Packet(short type) {
        this.buffer = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.buffer);
        this.type = type;
    }

    /**
     * Snapshots the buffer into body, writes sequence big-endian into header bytes 10-11, and
     * stores header length plus body length in bytes 0-3. Example: a 16-byte header and 12 written
     * bytes give total 28, stored as 0, 0, 0, 28. A write made after the first call never reaches
     * body.
     */
    public final void finish() {
        if (finished) return;
        finished = true;
        body = buffer.toByteArray();
        header[10] = (byte) (sequence >> 8);
        header[11] = (byte) (sequence);
        int total = header.length + body.length;
        header[0] = (byte) (total >> 24);
        header[1] = (byte) (total >> 16);
        header[2] = (byte) (total >> 8);
        header[3] = (byte) (total);
    }

    public final void writeBytesRange(byte[] data, int offset, int len) {
        // An IOException is swallowed here, as in every write method, so a failed write simply
        // adds nothing.
        try { out.write(data, offset, len); } catch (IOException ignored) {}
    }

    public final void writeBytes(byte[] data) {
        writeBytesRange(data, 0, data.length);
    }

    /**
     * Matches the format readSmallBlock parses: a one-byte length, then the data. Only the low 8
     * bits of the length survive, so a 300-byte array gets the prefix 44 while all 300 bytes
     * follow. Null and empty arrays both produce a single 0 byte.
     */
    public final void writeBlock(byte[] data) {
        if (data != null) {
            writeByte(data.length);
            writeBytesRange(data, 0, data.length);
        } else {
            writeByte(0);
        }
    }

    /**
     * DataOutputStream keeps only the low 8 bits, so 256 writes 0 and -1 writes 255.
     */
    public final void writeByte(int value) {
        try { out.writeByte(value); } catch (IOException ignored) {}
    }

    /**
     * Low 16 bits, high byte first: 1310 goes out as 5, 30.
     */
    public final void writeShort(int value) {
        try { out.writeShort(value); } catch (IOException ignored) {}
    }

    public final void writeInt(int value) {
        try { out.writeInt(value); } catch (IOException ignored) {}
    }

    public final void writeLong(long value) {
        try { out.writeLong(value); } catch (IOException ignored) {}
    }

    public final void writeString(String value) {
        // A null string goes out as an empty string, so the reader gets "" rather than null.
        if (value == null) value = "";
        // writeUTF adds a 2-byte length prefix and uses modified UTF-8. An encoded form over 65535
        // bytes throws UTFDataFormatException, which is swallowed here.
        try { out.writeUTF(value); } catch (IOException ignored) {}
    }

    public final byte[] readBlock() {
        // Expects a 2-byte length before the data, unlike writeBlock's one-byte prefix. Example:
        // cursor 4 and length 3 copy body[6..8] and leave the cursor at 9.
        byte[] data = new byte[GameUtils.readShort(this.body, this.cursor)];
        this.cursor += 2;
        GameUtils.copyBytesTo(this.body, this.cursor, data);
        this.cursor += data.length;
        return data;
    }

    public final byte readByte() {
        // The cursor moves first, and the byte is then read at the old position. The same pattern
        // holds in readInt, readLong and readShort.
        this.cursor++;
        return GameUtils.readByte(this.body, this.cursor - 1);
    }

    public final int remaining() {
        // Counts from the current cursor, so it means something only while the cursor holds a read
        // position and not the -1 mark.
        return this.body.length - this.cursor;
    }

    public final int readInt() {
        // Example: cursor 6 reads body[6..9] and leaves the cursor at 10.
        this.cursor += 4;
        return GameUtils.readInt(this.body, this.cursor - 4);
    }

    public final long readLong() {
        this.cursor += 8;
        return GameUtils.readLong(this.body, this.cursor - 8);
    }

    public final short readShort() {
        this.cursor += 2;
        return GameUtils.readShort(this.body, this.cursor - 2);
    }

    public final String readString() {
        // The prefix is the 2-byte length that writeUTF writes, and 2 is added so the cursor skips
        // both the prefix and the text. Example: cursor 10 with length 5 leaves the cursor at 17.
        int len = GameUtils.readShort(this.body, this.cursor) + 2;
        int start = this.cursor;
        this.cursor += len;
        // Decoding starts at the saved offset, so readUTF2 is handed the length prefix as well as
        // the text.
        return GameUtils.readUTF2(this.body, start);
    }

    public final void readInto(byte[] buf) {
        // The length of buf decides how many bytes are consumed.
        GameUtils.copyBytesTo(this.body, this.cursor, buf);
        this.cursor += buf.length;
    }

    public final byte[] readSmallBlock() {
        // The & 255 gives a length from 0 to 255. A length of 0 returns null after consuming only
        // the prefix byte.
        int len = GameUtils.readByte(this.body, this.cursor) & 255;
        this.cursor++;
        if (len > 0) {
            byte[] data = new byte[len];
            readInto(data);
            return data;
        }
        return null;
    }

    public final String readSmallString() {
        // Raw UTF-8 with a one-byte length, not the 2-byte writeUTF form that readString expects.
        // A length of 0 yields null rather than "".
        int len = GameUtils.readByte(this.body, this.cursor) & 255;
        this.cursor++;
        if (len > 0) {
            try {
                // The cursor advances before decoding, so if the String constructor throws, the
                // bytes still count as consumed and null is returned.
                this.cursor += len;
                return new String(this.body, this.cursor - len, len, "UTF-8");
            } catch (Exception ignored) {}
        }
        return null;
    }

    // 16-byte header: length (0-3), session id (4-7), type (8-9), sequence (10-11), timestamp (12-15)
    public static Packet create(short type) {
        // Reads sessionId at creation time and writes only its low 32 bits, high byte first.
        // Length and sequence stay 0 until finish, and create never writes the timestamp bytes
        // 12-15.
        Packet m = new Packet(type);
        m.header = new byte[16];
        long session = Packet.sessionId;
        m.header[4] = (byte)(session >> 24);
        m.header[5] = (byte)(session >> 16);
        m.header[6] = (byte)(session >> 8);
        m.header[7] = (byte)(session);
        m.header[8] = (byte)(type >> 8);
        m.header[9] = (byte)(type);
        return m;
    }

    public static Packet createWithLong(long value) {
        Packet m = create((short) 101);
        // The body is exactly the 8 big-endian bytes of value.
        m.writeLong(value);
        return m;
    }

    public static Packet createDownloadResult(int id, int status, byte[] data) {
        new StringBuffer().append("createDownRes DP,  called: ").append(id).toString();
        Packet m = create((short) 102);
        // Layout: 4-byte id, 1-byte status, 2-byte length, then the data, so 7 bytes plus the
        // data.
        m.writeInt(id);
        m.writeByte(status);
        // Null data is sent the same way as an empty array: length 0 and no bytes after it.
        if (data == null) {
            m.writeShort(0);
        } else {
            m.writeShort(data.length);
            m.writeBytes(data);
        }
        return m;
    }

    public static void sendRequest1310() {
        // The helpers below differ in type code, field order and whether they call send or
        // sendAndNotify. Fields go onto the wire in call order, so reordering the write calls
        // changes the layout.
        Packet m = create((short) 1310);
        GameState.network.sendAndNotify(m, true);
    }

    public static Packet createHeartbeat() {
        Packet m = create((short) 201);
        // The body is eight zero bytes.
        m.writeLong(0L);
        return m;
    }

    public static Packet createUnitAction(int first, int second, byte action) {
        Packet m = create((short) 208);
        // Uses the player's ownerId at build time, giving a 9-byte body of int, short, short and
        // byte.
        m.writeInt(GameState.player.ownerId);
        m.writeShort(first);
        m.writeShort(second);
        m.writeByte(action);
        return m;
    }

    public static void sendSyncRequest() {
        Packet m = create((short) 1504);
        // Sends whatever Player.flagMask holds at the time of the call.
        m.writeInt(Player.flagMask);
        GameState.network.send(m, false);
    }

    public static void sendChatMessage(String text) {
        // A null text returns before anything is built, so nothing is sent and the input is left
        // as it is.
        if (text == null) return;
        Packet m = create((short) 1001);
        m.writeByte(MenuBuilder.mode);
        // The whisper target's id is included only in mode 2, directly after the mode byte.
        if (MenuBuilder.mode == 2) {
            m.writeLong(MenuBuilder.whisperId);
        }
        // Text that starts with resource string 178 is sent unchanged as a writeUTF string. Any
        // other text is wrapped in channel and sender markup, compiled by ScrollPanel, and sent as
        // a 2-byte length followed by the compiled bytes.
        if (text.startsWith(ResourceStore.getText(178))) {
            m.writeString(text);
        } else {
            try {
                // Assigned before compiling, so currentMode changes even when compilation then
                // fails and nothing is sent.
                MenuBuilder.currentMode = MenuBuilder.mode;
                StringBuffer sb = new StringBuffer();
                // MenuBuilder.mode indexes both channelTags and channelNames, so it must be in range for both
                // arrays.
                sb.append(MenuBuilder.channelTags[MenuBuilder.mode]);
                sb.append(ResourceStore.getText(64));
                sb.append(MenuBuilder.channelNames[MenuBuilder.mode]);
                sb.append(ResourceStore.getText(74));
                sb.append("{05}");
                sb.append(ScrollPanel.registerKey(GameState.player.name, "1" + ResourceStore.getText(130) + ScrollPanel.internLong(GameState.player.serial), 1));
                sb.append(Player.describeFlags());
                sb.append("{02}");
                if (MenuBuilder.mode == 2) {
                    sb.append(ResourceStore.getText(85));
                    sb.append("{05}");
                    sb.append(ScrollPanel.registerKey(MenuBuilder.whisperName, "1" + ResourceStore.getText(130) + ScrollPanel.internLong(MenuBuilder.whisperId), 1));
                    sb.append("{02}");
                    sb.append(ResourceStore.getText(86));
                }
                sb.append(ResourceStore.getText(65) + text);
                ScrollPanel panel = new ScrollPanel();
                byte[] data = panel.compileMarkup(sb.toString(), true, true, 16777214);
                m.writeShort(data.length);
                m.writeBytes(data);
                // resetLinkKeys runs on both the success and the failure path, so the keys
                // registered above are cleared whichever way compilation ends.
                ScrollPanel.resetLinkKeys();
            } catch (Exception e) {
                // A line that fails to compile is not sent and stays in the input.
                ScrollPanel.resetLinkKeys();
                return;
            }
        }
        // The input is cleared and the packet sent only after one of the two branches has built
        // the body.
        MenuBuilder.findScreen(MenuBuilder.CHAT_WINDOW).setText(79, "");
        GameState.network.send(m, false);
    }

    public static void sendRequestStatus() {
        Packet m = create((short) 1503);
        GameState.network.send(m, false);
    }

    public static void sendSetMode(int mode) {
        Packet m = create((short) 806);
        m.writeByte(mode);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendPair(int index, int target) {
        Packet m = create((short) 1021);
        m.writeByte(index);
        m.writeByte(target);
        GameState.network.sendAndNotify(m, true);
    }

    public static int sendQueryResult(int id, boolean notify) {
        Packet m = create((short) 207);
        m.writeInt(id);
        return GameState.network.sendAndNotify(m, notify);
    }

    public static void sendIdCommand(int id) {
        Packet m = create((short) 801);
        m.writeInt(id);
        GameState.network.send(m, false);
    }

    public static void sendTimedValue(long time, int value) {
        Packet m = create((short) 804);
        m.writeLong(time);
        m.writeByte(value);
        GameState.network.send(m, false);
    }

    public static void sendLongCommand(long value) {
        Packet m = create((short) 803);
        m.writeLong(value);
        GameState.network.send(m, false);
    }

    public static void sendTimedValueChecked(long time, int value) {
        // While Player.inParty() holds, the player sees message 524 and nothing is sent.
        // sendTimedValue, for type 804, makes no such check.
        if (Player.inParty()) {
            MenuBuilder.showError(ResourceStore.getText(524));
            return;
        }
        Packet m = create((short) 805);
        m.writeLong(time);
        m.writeByte(value);
        GameState.network.send(m, false);
    }

    public static void sendCommand807(int value) {
        Packet m = create((short) 807);
        m.writeInt(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand809(int value) {
        Packet m = create((short) 809);
        m.writeInt(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand800() {
        Packet m = create((short) 800);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand816() {
        Packet m = create((short) 816);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand802() {
        Packet m = create((short) 802);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand815(int id) {
        Packet m = create((short) 815);
        m.writeInt(id);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand808(long value) {
        Packet m = create((short) 808);
        m.writeLong(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand812(long value) {
        Packet m = create((short) 812);
        m.writeLong(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand813(int id, String name) {
        Packet m = create((short) 813);
        m.writeInt(id);
        m.writeString(name);
        GameState.network.send(m, false);
    }

    public static int sendCommand218(int subCmd, int arg1, int arg2, int arg3) {
        Packet m = create((short) 218);
        // arg1 is written before subCmd and picks the tail: 1 adds the 4-byte arg2, 2 adds arg2
        // and arg3 as shorts, and any other value adds nothing and ignores both. Example: arg1 2
        // gives 1 + 2 + 2 + 2 = 7 body bytes.
        m.writeByte(arg1);
        m.writeShort(subCmd);
        if (arg1 == 1) {
            m.writeInt(arg2);
        } else if (arg1 == 2) {
            m.writeShort(arg2);
            m.writeShort(arg3);
        }
        return GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand217(int id) {
        // Sends only when GameState.flags exists and its entry at rowCount has the 2 bit set.
        // Example: 3 passes and 4 fails, showing errorMessage instead.
        if (GameState.flags == null || (GameState.flags[GameState.rowCount] & 2) == 0) {
            MenuBuilder.showColorMessage(GameState.errorMessage, 255);
            return;
        }
        Packet m = create((short) 217);
        m.writeShort(id);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1803(long itemId, int count) {
        Packet m = create((short) 1803);
        m.writeLong(itemId);
        m.writeByte(count);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand211(short monsterId, int playerId, short battleId) {
        Packet m = create((short) 211);
        m.writeShort(monsterId);
        m.writeInt(playerId);
        m.writeShort(battleId);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand110() {
        Packet m = create((short) 110);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand108(String name, int first, int second) {
        Packet m = create((short) 108);
        m.writeString(name);
        // The two values are written in reverse order and each raised by one. Example: first 0 and
        // second 2 go out as 3, then 1.
        m.writeByte(second + 1);
        m.writeByte(first + 1);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand109(long value, byte size) {
        Packet m = create((short) 109);
        m.writeLong(value);
        m.writeByte(size);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand511(int first, int second) {
        Packet m = create((short) 511);
        m.writeInt(first);
        m.writeShort(second);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand220(int target, int type) {
        Packet m = create((short) 220);
        // The type byte comes before the target int, the reverse of the parameter order.
        m.writeByte(type);
        m.writeInt(target);
        GameState.network.send(m, false);
    }

    public static void sendCommand407() {
        Packet m = create((short) 407);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1806(long first, long second, int value) {
        Packet m = create((short) 1806);
        m.writeLong(first);
        m.writeLong(second);
        m.writeShort(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1505(int mask) {
        Packet m = create((short) 1505);
        m.writeInt(mask);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1066(int first, int second, byte option, int leading, int trailing) {
        Packet m = create((short) 1066);
        // leading is written first, ahead of first and second, even though it comes later among
        // the parameters.
        m.writeShort(leading);
        m.writeShort(first);
        m.writeShort(second);
        m.writeByte(option);
        m.writeInt(trailing);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1069(int cmd) {
        Packet m = create((short) 1069);
        m.writeInt(cmd);
        GameState.network.send(m, false);
    }

    public static void sendCommand1071() {
        Packet m = create((short) 1071);
        GameState.network.send(m, false);
    }

    public static void sendCommand1072() {
        Packet m = create((short) 1072);
        GameState.network.send(m, false);
    }

    public static void sendCommand1070(long value) {
        Packet m = create((short) 1070);
        m.writeLong(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1073(int id, String name) {
        Packet m = create((short) 1073);
        m.writeByte(id);
        m.writeString(name);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1074(int id) {
        Packet m = create((short) 1074);
        m.writeByte(id);
        GameState.network.sendAndNotify(m, true);
    }

    public static int sendCommand224() {
        Packet m = create((short) 224);
        return GameState.network.sendAndNotify(m, false);
    }

    public static void sendCommand1080(int id) {
        Packet m = create((short) 1080);
        m.writeByte(id);
        GameState.network.send(m, false);
    }

    public static void sendCommand1507() {
        Packet m = create((short) 1507);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendLogin() {
        // With no payload, the login is not sent; only the state change and the message happen.
        if (payload == null) {
            GameState.setState(5);
            MenuBuilder.showColorMessage(ResourceStore.getText(88), 16711680);
            return;
        }
        Packet m = create((short) 2);
        m.writeString(GameMIDlet.runtimeTag);
        m.writeString(GameMIDlet.appVersion);
        m.writeString(GameMIDlet.platform);
        m.writeShort(GameMIDlet.targetFps);
        // The key version is sent only in this request, which is why reset goes through sendLogin.
        m.writeShort(ResourceStore.keyVersion);
        // The payload length is one byte, so a payload of 256 bytes or more has only the low 8
        // bits of its length recorded.
        m.writeByte(payload.length);
        m.writeBytes(payload);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1109(int id, int value) {
        Packet m = create((short) 1109);
        m.writeInt(id);
        m.writeByte(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1360() {
        Packet m = create((short) 1360);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1361(int value) {
        Packet m = create((short) 1361);
        m.writeByte(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1506(String text) {
        Packet m = create((short) 1506);
        m.writeString(text);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand911() {
        Packet m = create((short) 911);
        GameState.network.send(m, false);
        // sendState is reset only after the packet has been handed to send.
        GameState.sendState = 0;
    }

    public static void sendCommand614(int first, int second, int third, boolean extra) {
        Packet m = create((short) 614);
        m.writeByte(first);
        m.writeByte(second);
        m.writeByte(third);
        m.writeByte(0);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand612(int first, int second, int third, boolean extra) {
        Packet m = create((short) 612);
        m.writeByte(first);
        m.writeByte(second);
        m.writeByte(third);
        // extra is written as the byte 1 or 0.
        m.writeByte(extra ? 1 : 0);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand613(int first, int second, int third, int fourth, boolean extra) {
        Packet m = create((short) 613);
        m.writeByte(first);
        m.writeByte(second);
        m.writeByte(third);
        m.writeByte(fourth);
        m.writeByte(1);
        GameState.network.sendAndNotify(m, true);
    }

    public static Packet createCommand615(boolean flag, int value, byte opt, boolean extra) {
        Packet m = create((short) 615);
        // flag picks the width of value, 4 bytes when true and 1 byte when false. Example: flag
        // true with value 300 gives 1 + 4 + 1 = 6 bytes. The packet is returned unsent.
        m.writeByte(flag ? 1 : 0);
        if (flag) {
            m.writeInt(value);
        } else {
            m.writeByte(value);
        }
        m.writeByte(opt);
        return m;
    }

    public static void sendCommand0() {
        // Built through createDownloadResult, so this is a type 102 packet whose body is 7 zero
        // bytes: id 0, status 0 and length 0.
        Packet m = createDownloadResult(0, 0, null);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1216(long value) {
        Packet m = create((short) 1216);
        m.writeLong(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand912(String text) {
        Packet m = create((short) 912);
        m.writeString(text);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1092(int first, int second) {
        Packet m = create((short) 1092);
        m.writeByte(first);
        m.writeInt(second);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1093(int value) {
        Packet m = create((short) 1093);
        m.writeByte(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1401(int first, int second) {
        Packet m = create((short) 1401);
        m.writeByte(first);
        m.writeByte(second);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1402(int id) {
        Packet m = create((short) 1402);
        m.writeByte(id);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1403(long value) {
        Packet m = create((short) 1403);
        m.writeLong(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand320(String first, String second) {
        Packet m = create((short) 320);
        m.writeString(first);
        m.writeString(second);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand321(String text) {
        Packet m = create((short) 321);
        m.writeString(text);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand322() {
        Packet m = create((short) 322);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand323(int id) {
        Packet m = create((short) 323);
        m.writeInt(id);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1250(String text) {
        Packet m = create((short) 1250);
        m.writeString(text);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1258(String text) {
        Packet m = create((short) 1258);
        m.writeString(text);
        GameState.network.send(m, false);
    }

    public static void sendCommand1259(int id) {
        Packet m = create((short) 1259);
        m.writeInt(id);
        GameState.network.send(m, false);
    }

    public static void sendCommand1263(long value) {
        Packet m = create((short) 1263);
        m.writeLong(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1262() {
        Packet m = create((short) 1262);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1260() {
        Packet m = create((short) 1260);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1261() {
        Packet m = create((short) 1261);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1252(long value) {
        Packet m = create((short) 1252);
        m.writeLong(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1253(long value) {
        Packet m = create((short) 1253);
        m.writeLong(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1256(String text, int first, int second, int third) {
        Packet m = create((short) 1256);
        m.writeString(text);
        m.writeByte(first);
        m.writeInt(second);
        m.writeByte(third);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1251(int id) {
        Packet m = create((short) 1251);
        m.writeByte(id);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1265(long value) {
        Packet m = create((short) 1265);
        m.writeLong(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1268(long value) {
        Packet m = create((short) 1268);
        m.writeLong(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1271(long value, boolean flag) {
        Packet m = create((short) 1271);
        m.writeLong(value);
        m.writeByte(flag ? 1 : 0);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1264(long value, int id) {
        Packet m = create((short) 1264);
        m.writeLong(value);
        m.writeByte(id);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1272(long value) {
        Packet m = create((short) 1272);
        m.writeLong(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1269(long value) {
        Packet m = create((short) 1269);
        m.writeLong(value);
        GameState.network.sendAndNotify(m, true);
    }

    public static void sendCommand1266(int id) {
        Packet m = create((short) 1266);
        // The int id is widened to a long and written as 8 bytes, with its sign extended, so -1
        // becomes eight 0xFF bytes.
        m.writeLong(id);
        GameState.network.sendAndNotify(m, true);
    }

    /**
     * create copies the low 32 bits of this into header bytes 4-7 of each new packet, so each
     * packet keeps the value current when it was created.
     */
    public static long sessionId = 0;
    public static byte[] keyBytes = null;
    /**
     * sendLogin refuses to send while this is null, and writes its length as a single byte.
     */
    public static byte[] payload;

    /**
     * After an install: the login request is the only one that carries the key version, so the
     * session is dropped and the login goes out again with the new version.
     */
    public static void reset() {
        // Zeroed before sendLogin so that the login packet itself is created with 0 in header
        // bytes 4-7.
        sessionId = 0;
        sendLogin();
    }
}
