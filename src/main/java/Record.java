/**
 * Stores one game record as a fixed-size byte buffer of numeric fields plus an object array of
 * strings, arrays, nested records and units. The kind of record (timed, info, profile, item,
 * stats, skill, message, quest, event, contact and others) is set only by which byte offsets and
 * object slots its factory and accessors use. Static factories and packet readers write fields at
 * fixed offsets through GameUtils and fill slots, and the accessors read them back from the same
 * places. Packet readers must consume fields in the order the packet carries them, which often
 * differs from the byte layout. Different kinds reuse the same offsets for unrelated fields, so a
 * record should be read only through the accessors that match the way it was built.
 */
public final class Record {
    public static int sharedIndex = 0;
    public static int sharedCount = 0;
    public static String sharedText;
    public static byte sharedFlag;
    /**
     * Numeric fields live here at fixed offsets per record kind, so the buffer size given at
     * construction must cover the highest offset plus width that the kind's accessors touch.
     */
    public byte[] data = null;
    /**
     * Slots for non-numeric parts, indexed per record kind; a record built with too few slots
     * throws on any accessor that reaches past the array, such as setNote, which needs at least
     * seven slots.
     */
    private Object[] values = null;
    private static int baseOffset = 0;
    private static int longSize = 8;
    private static int offset9;
    private static int offset17;
    private static int offset18;
    private static int offset19;
    private static int offset21;
    private static int offset23;
    private static int offset27;
    private static int offset31;
    private static int offset35;
    /**
     * The nested assignment fills each offset from the one before plus a field width, giving 9,
     * 17, 18, 19, 21, 23, 27, 31, 35 and finally 39.
     */
    private static int offset39 = (offset35 = (offset31 = (offset27 = (offset23 = (offset21 = (offset19 = (offset18 = (offset17 = (offset9 = 8
            + 1) + 8) + 1) + 1) + 2) + 2) + 4) + 4) + 4) + 4;
    private static int secondBaseOffset = 0;
    private static int secondStartOffset = 0;
    private static int secondLongSize = 8;
    private static int secondOffset9 = 8 + 1;

    /**
     * Leaves the slot array null, so factories that use this constructor and need slots assign
     * values themselves.
     */
    private Record(int size) {
        this.data = new byte[size];
    }

    public Record(int size, int valueCount) {
        this.data = new byte[size];
        this.values = new Object[valueCount];
    }

    /**
     * The byte buffer is duplicated, but the slot array is shared, so writing a slot through the
     * copy also changes the original record.
     */
    public static Record copy(Record record) {
        Record copy = new Record(record.data.length);
        System.arraycopy(record.data, 0, copy.data, 0, copy.data.length);
        copy.values = record.values;
        return copy;
    }

    /**
     * Resets GameUnit slots and recurses into nested Record slots; arrays of records, such as
     * member or skill lists, are not instances of either type and are passed over.
     */
    public final void releaseAll() {
        if (this.values != null) {
            for (int i = 0; i < this.values.length; i++) {
                if (this.values[i] instanceof GameUnit) {
                    ((GameUnit) this.values[i]).reset();
                } else if (this.values[i] instanceof Record) {
                    ((Record) this.values[i]).releaseAll();
                }
            }
        }
    }

    public final void setValue(int index, Object value) {
        this.values[index] = value;
    }

    public final Object getValue(int index) {
        return this.values[index];
    }

    /**
     * Ten bytes hold a two-byte code at offset 0 followed by an eight-byte time at offset 2, and
     * the single slot carries the packet.
     */
    public static Record createTimed(int code, long time, Packet packet) {
        Record record = new Record(10, 1);
        GameUtils.writeShort(record.data, 0, code);
        GameUtils.writeLong(record.data, 2, time);
        record.values[0] = packet;
        return record;
    }

    public final int getTimedCode() {
        return GameUtils.readShort(this.data, 0);
    }

    public final long getTimedTime() {
        return GameUtils.readLong(this.data, 2);
    }

    /**
     * Sixteen bytes: id int at 0, value int at 4 and time long at 8, with the text in slot 0.
     */
    public static Record createInfo(int id, int value, long time, String text) {
        Record record = new Record(16);
        record.values = new Object[1];
        GameUtils.writeInt(record.data, 0, id);
        GameUtils.writeInt(record.data, 4, value);
        GameUtils.writeLong(record.data, 8, time);
        record.values[0] = text;
        return record;
    }

    public final int getInfoId() {
        return GameUtils.readInt(this.data, 0);
    }

    public final int getInfoValue() {
        return GameUtils.readInt(this.data, 4);
    }

    public final long getInfoTime() {
        return GameUtils.readLong(this.data, 8);
    }

    public final String getInfoText() {
        return (String) this.values[0];
    }

    /**
     * Profile flag bytes 0 to 3 are written by readProfile; the appearance flag counts as set for
     * any positive value, while the other three flags must equal exactly 1.
     */
    public final boolean hasAppearance() {
        return GameUtils.readByte(this.data, 0) > 0;
    }

    public final boolean hasDetails() {
        return GameUtils.readByte(this.data, 1) == 1;
    }

    public final boolean hasStats() {
        return GameUtils.readByte(this.data, 2) == 1;
    }

    public final boolean hasMembers() {
        return GameUtils.readByte(this.data, 3) == 1;
    }

    public final int getDetailsCode() {
        return GameUtils.readInt(this.data, 4);
    }

    public final int getDetailsAmount() {
        return GameUtils.readInt(this.data, 8);
    }

    /**
     * Copies twenty raw bytes from the packet into a fresh unit and stores the unit in slot 10, so
     * the record needs at least eleven slots.
     */
    private GameUnit readUnit(Packet packet) {
        GameUnit gameUnit = new GameUnit();
        gameUnit.kind = 32;
        gameUnit.setSpriteType(52586);
        byte[] unitData = new byte[20];
        packet.readInto(unitData);
        gameUnit.applyRecord(-1, unitData, true, -1);
        this.values[10] = gameUnit;
        return gameUnit;
    }

    /**
     * The leading type byte selects the branch: any value other than 1 reads the appearance,
     * details and stats sections, and 1 reads only the members section. Each section starts with a
     * flag byte that is stored in the buffer and decides whether the section's body follows.
     */
    public final int readProfile(Packet packet) {
        byte type;
        if ((type = packet.readByte()) != 1) {
            byte appearanceFlag = packet.readByte();
            GameUtils.writeByte(this.data, 0, appearanceFlag);
            if (appearanceFlag == 1) {
                // Within the appearance body the packet order is name, then 43 stats, then the
                // unit bytes; attribute 0 is overwritten afterwards with a value from the unit.
                this.values[0] = packet.readString();
                int[] attributes = new int[43];
                GameUnit.applyStats(-1, attributes, packet);
                this.values[7] = attributes;
                attributes[0] = readUnit(packet).record[15];
            }
            byte detailsFlag = packet.readByte();
            GameUtils.writeByte(this.data, 1, detailsFlag);
            if (detailsFlag == 1) {
                GameUtils.writeInt(this.data, 4, packet.readInt());
                // The wire carries a one-based title index, so 1 selects title 0.
                this.values[1] = MenuBuilder.getTitle(packet.readByte() - 1);
                this.values[2] = packet.readString();
                this.values[3] = packet.readString();
                this.values[4] = packet.readString();
                this.values[5] = packet.readString();
                this.values[6] = packet.readString();
                GameUtils.writeInt(this.data, 8, packet.readInt());
            }
            byte statsFlag = packet.readByte();
            GameUtils.writeByte(this.data, 2, statsFlag);
            if (statsFlag == 1) {
                // Stats go into a nested 154-byte record; passing false keeps readStats from
                // showing a popup or renaming the pet while the profile loads.
                Record record = new Record(154, 3);
                record.readStats(packet, false);
                this.values[8] = record;
            }
        } else {
            byte membersFlag = packet.readByte();
            GameUtils.writeByte(this.data, 3, membersFlag);
            if (membersFlag == 1) {
                readUnit(packet);
                // Members are placed by their id byte, so slots without a member stay null, ids
                // outside 0 to 15 are dropped, and a repeated id overwrites the earlier member.
                Record[] members = new Record[16];
                byte memberCount = packet.readByte();
                // A negative count byte makes this loop run zero times.
                for (int i = 0; i < memberCount; i++) {
                    Record member = createItem();
                    GameUtils.writeByte(member.data, 0, packet.readByte());
                    GameUtils.writeShort(member.data, 1, packet.readShort());
                    member.values[0] = packet.readString();
                    int memberId = member.getId();
                    if (memberId >= 0 && memberId < members.length) {
                        members[memberId] = member;
                    }
                }
                this.values[9] = members;
            }
        }
        return type;
    }

    public static Record createGroup(Record[] first, Record[] second) {
        return createGroup(first, second, null);
    }

    /**
     * The group record has an empty byte buffer and keeps the two lists and the extra value in
     * slots 0, 1 and 2.
     */
    public static Record createGroup(Record[] first, Record[] second, Object extra) {
        Record record = new Record(0);
        record.values = new Object[3];
        record.values[0] = first;
        record.values[1] = second;
        record.values[2] = extra;
        return record;
    }

    /**
     * The cast requires the extra value to be a Record or null.
     */
    public final Record getGroupExtra() {
        return (Record) this.values[2];
    }

    /**
     * Index 0 or 1 replaces one of the two lists; index 2 would overwrite the extra value.
     */
    public final void setGroupList(int index, Record[] records) {
        this.values[index] = records;
    }

    /**
     * The second value goes at offset 0 and the first at offset 2, matching getPairSecond and
     * getPairFirst.
     */
    public static Record createPair(int first, int second) {
        Record record = new Record(6);
        GameUtils.writeShort(record.data, 0, second);
        GameUtils.writeShort(record.data, 2, first);
        return record;
    }

    public final int getPairSecond() {
        return GameUtils.readShort(this.data, 0);
    }

    public final int getPairFirst() {
        return GameUtils.readShort(this.data, 2);
    }

    /**
     * Six bytes: short id at 0 and int value at 2, with the text in slot 0.
     */
    public static Record createLabel(String text, int id, int value) {
        Record record = new Record(6);
        record.values = new Object[1];
        record.values[0] = text;
        GameUtils.writeShort(record.data, 0, id);
        GameUtils.writeInt(record.data, 2, value);
        return record;
    }

    public final int getLabelValue() {
        return GameUtils.readInt(this.data, 2);
    }

    public final String getLabelText() {
        return (String) this.values[0];
    }

    public final int getLabelId() {
        return GameUtils.readShort(this.data, 0);
    }

    /**
     * Entry layout over fourteen bytes: type byte 0, value int 1 to 4, level byte 5 and time long
     * 6 to 13.
     */
    public final long getEntryTime() {
        return GameUtils.readLong(this.data, 6);
    }

    public final int getEntryType() {
        return GameUtils.readByte(this.data, 0);
    }

    public final int getEntryLevel() {
        return GameUtils.readByte(this.data, 5);
    }

    public final int getEntryValue() {
        return GameUtils.readInt(this.data, 1);
    }

    public final String getEntryText() {
        return (String) this.values[0];
    }

    /**
     * The packet sends type, level, value, time and text in that order, which differs from the
     * byte layout. In mode 1 the type is raised by 2, so a wire type of 0 is stored as 2, keeping
     * mode-1 types apart from those read in other modes.
     */
    public static final Record readEntry(Packet packet, int mode) {
        Record record = new Record(14);
        record.values = new Object[1];
        if (mode == 1) {
            GameUtils.writeByte(record.data, 0, packet.readByte() + 2);
        } else {
            GameUtils.writeByte(record.data, 0, packet.readByte());
        }
        GameUtils.writeByte(record.data, 5, packet.readByte());
        GameUtils.writeInt(record.data, 1, packet.readInt());
        GameUtils.writeLong(record.data, 6, packet.readLong());
        record.values[0] = packet.readString();
        return record;
    }

    /**
     * Message layout over twenty bytes: int at 4, time long at 8, flagged byte 16, state byte 17
     * and version bytes 18 and 19; slots hold the text, the attached data and the sender.
     */
    public final int getMessageState() {
        return GameUtils.readByte(this.data, 17);
    }

    public final void setMessageRead(int state) {
        GameUtils.writeByte(this.data, 17, 1);
    }

    public final boolean isMessageFlagged() {
        return GameUtils.readByte(this.data, 16) == 1;
    }

    /**
     * An unset text slot yields an empty string instead of null.
     */
    public final String getMessageText() {
        String str;
        return (str = (String) this.values[0]) == null ? "" : str;
    }

    public final int getSummaryId() {
        return GameUtils.readInt(this.data, 0);
    }

    public final int getSummaryValue() {
        return GameUtils.readInt(this.data, 4);
    }

    public final byte[] getMessageData() {
        return (byte[]) this.values[1];
    }

    public final void setMessageData(byte[] messageData) {
        this.values[1] = messageData;
    }

    public final String getMessageSender() {
        return (String) this.values[2];
    }

    public final void setMessageSender(String str) {
        this.values[2] = str;
    }

    /**
     * Joins the major byte, resource text 22 and the minor byte into one string.
     */
    public final String getMessageVersion() {
        return new StringBuffer().append(GameUtils.readByte(this.data, 18)).append(ResourceStore.getText(22)).append(GameUtils.readByte(this.data, 19)).toString();
    }

    public final void setMessageMajor(int major) {
        GameUtils.writeByte(this.data, 18, major);
    }

    public final long getMessageTime() {
        return GameUtils.readLong(this.data, 8);
    }

    /**
     * The packet order is id, time, value and text, so the time is written to offset 8 before the
     * value at offset 4.
     */
    public static Record readSummary(Packet packet) {
        Record record = new Record(20);
        record.values = new Object[3];
        GameUtils.writeInt(record.data, 0, packet.readInt());
        GameUtils.writeLong(record.data, 8, packet.readLong());
        GameUtils.writeInt(record.data, 4, packet.readInt());
        record.values[0] = packet.readString();
        return record;
    }

    /**
     * Reading order on the wire is sender, both version bytes, int, flag, text, data block, time
     * and state; every step must follow this order or later fields are read from the wrong bytes.
     */
    public static Record readMessage(Packet packet) {
        Record record = new Record(20);
        record.values = new Object[3];
        record.values[2] = packet.readString();
        GameUtils.writeByte(record.data, 18, packet.readByte());
        GameUtils.writeByte(record.data, 19, packet.readByte());
        GameUtils.writeInt(record.data, 4, packet.readInt());
        GameUtils.writeByte(record.data, 16, packet.readByte());
        record.values[0] = packet.readString();
        byte[] messageData = packet.readBlock();
        // An empty data block is stored as null, so getMessageData returns null for a message
        // without attached data.
        if (messageData.length == 0) {
            record.values[1] = null;
        } else {
            record.values[1] = messageData;
        }
        GameUtils.writeLong(record.data, 8, packet.readLong());
        GameUtils.writeByte(record.data, 17, packet.readByte());
        return record;
    }

    /**
     * True only when bit value 2 is set in byte 5, the state byte equals 1 and the kind is 3 or 4.
     */
    public final boolean isUsable() {
        return hasBits(2) && GameUtils.readByte(this.data, 6) == 1 && (getKind() == 3 || getKind() == 4);
    }

    public final void setName(String str) {
        this.values[0] = str;
    }

    /**
     * Returns an empty string when no name has been stored.
     */
    public final String getName() {
        String str;
        return (str = (String) this.values[0]) == null ? "" : str;
    }

    /**
     * Item layout over 43 bytes: id 0, volume short 1, width 3, height 4, slot bits 5, state 6,
     * required level 7, kind2 8, allowed mask 9, grade 10, tradable 11, stackable 12, kind 13,
     * subkind 14, a short at 15, quantity 17, expiry 21, price 29, buy price 33, sell price 37,
     * equip slot 41 and flags 42.
     */
    public final int getSellPrice() {
        return GameUtils.readInt(this.data, 37);
    }

    public final int getBuyPrice() {
        return GameUtils.readInt(this.data, 33);
    }

    public final int getPrice() {
        return GameUtils.readInt(this.data, 29);
    }

    public final long getExpiry() {
        return GameUtils.readLong(this.data, 21);
    }

    public final void setQuantity(int quantity) {
        GameUtils.writeInt(this.data, 17, quantity);
    }

    public final int getQuantity() {
        return GameUtils.readInt(this.data, 17);
    }

    public final int getSubKind() {
        return GameUtils.readByte(this.data, 14);
    }

    public final int getKind() {
        return GameUtils.readByte(this.data, 13);
    }

    public final boolean isStackable() {
        return GameUtils.readByte(this.data, 12) == 1;
    }

    /**
     * Flags byte 42 collects the bits set by readItemFields for mask bits 25 to 31 and the bit
     * cleared by updateAvailability.
     */
    public final boolean hasFlags(int mask) {
        return (GameUtils.readByte(this.data, 42) & mask) != 0;
    }

    public final void clearFlags(int mask) {
        GameUtils.writeByte(this.data, 42, GameUtils.readByte(this.data, 42) & ~mask);
    }

    public final void setFlags(int mask) {
        GameUtils.writeByte(this.data, 42, GameUtils.readByte(this.data, 42) | mask);
    }

    public final boolean isTradable() {
        return GameUtils.readByte(this.data, 11) == 1;
    }

    public final int getGrade() {
        return GameUtils.readByte(this.data, 10);
    }

    private int getAllowedMask() {
        return GameUtils.readByte(this.data, 9);
    }

    int getKind2() {
        return GameUtils.readByte(this.data, 8);
    }

    public final void setState(int state) {
        GameUtils.writeByte(this.data, 6, state);
    }

    public final int getState() {
        return GameUtils.readByte(this.data, 6);
    }

    public final boolean hasBits(int mask) {
        return (GameUtils.readByte(this.data, 5) & mask) != 0;
    }

    public final int getHeight() {
        return GameUtils.readByte(this.data, 4);
    }

    public final int getWidth() {
        return GameUtils.readByte(this.data, 3);
    }

    public final void setWidth(int width) {
        GameUtils.writeByte(this.data, 3, width);
    }

    public final void setVolume(int volume) {
        GameUtils.writeShort(this.data, 1, volume);
    }

    public final int getVolume() {
        return GameUtils.readShort(this.data, 1);
    }

    public final void setDescription(String str) {
        this.values[1] = str;
    }

    public final String getDescription() {
        return (String) this.values[1];
    }

    public final byte getId() {
        return GameUtils.readByte(this.data, 0);
    }

    public final void setId(int id) {
        GameUtils.writeByte(this.data, 0, id);
    }

    public final void setIconData(byte[] iconData) {
        this.values[2] = iconData;
    }

    public final byte[] getIconData() {
        return (byte[]) this.values[2];
    }

    public final byte getEquipSlot() {
        return GameUtils.readByte(this.data, 41);
    }

    /**
     * The equip slot starts at -1 and the four slots hold name, description, icon data and packed
     * stats.
     */
    public static Record createItem() {
        Record record = new Record(43);
        record.values = new Object[4];
        GameUtils.writeByte(record.data, 41, -1);
        return record;
    }

    /** Reads the fields whose bits (2 to 31) are set in the mask. */
    public static void readItemFields(Packet packet, Record record, int mask) {
        // Bits are handled in rising order, so the packet must carry fields in bit order; bits 0
        // and 1 are never examined.
        int bit = 2;
        while (bit < 32) {
            if ((mask & (1 << bit)) != 0) {
                switch (bit) {
                    case 2:
                        record.values[0] = packet.readString();
                        break;
                    case 3:
                        GameUtils.writeShort(record.data, 1, packet.readShort());
                        break;
                    case 4:
                        GameUtils.writeInt(record.data, 29, packet.readInt());
                        break;
                    case 5: {
                        // The byte is a shift count, so a wire value of 2 gives 4, which also
                        // forces width and height to 1. Because bits 14 and 15 come later, an
                        // explicit width or height in the same mask overrides those forced values.
                        int slotBits = 1 << packet.readByte();
                        if (slotBits == 4) {
                            GameUtils.writeByte(record.data, 3, 1);
                            GameUtils.writeByte(record.data, 4, 1);
                        }
                        GameUtils.writeByte(record.data, 5, slotBits);
                        break;
                    }
                    case 6:
                        GameUtils.writeByte(record.data, 7, packet.readByte());
                        break;
                    case 7:
                        GameUtils.writeByte(record.data, 8, packet.readByte());
                        break;
                    case 8:
                        GameUtils.writeByte(record.data, 9, packet.readByte());
                        break;
                    case 9:
                        GameUtils.writeByte(record.data, 10, packet.readByte());
                        break;
                    case 10:
                        GameUtils.writeByte(record.data, 11, packet.readByte());
                        break;
                    case 11:
                        GameUtils.writeByte(record.data, 12, packet.readByte());
                        break;
                    case 12:
                        record.values[1] = packet.readString();
                        break;
                    case 13:
                        GameUtils.writeShort(record.data, 15, packet.readShort());
                        break;
                    case 14:
                        GameUtils.writeByte(record.data, 3, packet.readByte());
                        break;
                    case 15:
                        GameUtils.writeByte(record.data, 4, packet.readByte());
                        break;
                    case 16:
                        GameUtils.writeInt(record.data, 17, packet.readInt());
                        break;
                    case 17: {
                        long expiry = packet.readLong();
                        GameUtils.writeLong(record.data, 21, expiry);
                        break;
                    }
                    case 18:
                        GameUtils.writeByte(record.data, 6, packet.readByte());
                        break;
                    case 19:
                        GameUtils.writeByte(record.data, 13, packet.readByte());
                        break;
                    case 20:
                        GameUtils.writeByte(record.data, 14, packet.readByte());
                        break;
                    case 21:
                        GameUtils.writeInt(record.data, 33, packet.readInt());
                        break;
                    case 22:
                        GameUtils.writeInt(record.data, 37, packet.readInt());
                        break;
                    case 23:
                        readItemStats(record, packet);
                        break;
                    case 24:
                        GameUtils.writeByte(record.data, 41, packet.readByte());
                        break;
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        // These bits read nothing from the packet: bit 25 sets flag value 1 and
                        // bit 31 sets flag value 64 in byte 42. Flags already set stay set, since
                        // this path only adds bits.
                        record.setFlags(1 << (bit - 25));
                        break;
                    default:
                        break;
                }
            }
            bit++;
        }
    }

    /** Reads up to 16 masked stat values and packs them as (index byte, value int) pairs. */
    private static void readItemStats(Record record, Packet packet) {
        // Only the low sixteen bits of the stat mask are examined, and each set bit is followed on
        // the wire by one int. A mask of binary 101, for example, reads two ints, recorded as stat
        // indices 0 and 2.
        int[] indices = new int[16];
        int[] amounts = new int[16];
        int count = 0;
        int statMask = packet.readInt();
        for (int i = 0; i < 16; i++) {
            if ((statMask & (1 << i)) != 0) {
                indices[count] = i;
                amounts[count] = packet.readInt();
                count++;
            }
        }
        // With no bits set, slot 3 is left as it was instead of being cleared.
        if (count > 0) {
            // Each entry uses five bytes, one for the index and four for the value, while eight
            // bytes are reserved per entry, so readers must go by the leading count byte rather
            // than the array length. For two entries the buffer is 17 bytes, with the entries
            // starting at offsets 1 and 6.
            byte[] packed = new byte[1 + (count << 3)];
            GameUtils.writeByte(packed, 0, count);
            int position = 1;
            for (int i = 0; i < count; i++) {
                GameUtils.writeByte(packed, position, indices[i]);
                position++;
                GameUtils.writeInt(packed, position, amounts[i]);
                position += 4;
            }
            record.values[3] = packed;
        }
    }

    public final byte[] getExtra() {
        return (byte[]) this.values[3];
    }

    /**
     * Reads a full item in the fixed packet order, with no field mask; the quantity is read before
     * the volume and price, and the height and equip slot come last, just before the stats.
     */
    public static void readItem(Packet packet, Record record) {
        GameUtils.writeByte(record.data, 0, packet.readByte());
        record.values[0] = packet.readString();
        GameUtils.writeInt(record.data, 17, packet.readInt());
        GameUtils.writeShort(record.data, 1, packet.readShort());
        GameUtils.writeInt(record.data, 29, packet.readInt());
        record.values[1] = packet.readString();
        GameUtils.writeByte(record.data, 7, packet.readByte());
        GameUtils.writeByte(record.data, 8, packet.readByte());
        GameUtils.writeByte(record.data, 9, packet.readByte());
        GameUtils.writeByte(record.data, 4, packet.readByte());
        GameUtils.writeByte(record.data, 41, packet.readByte());
        readItemStats(record, packet);
    }

    /**
     * Nineteen bytes are reserved, of which only the id long at 0 and the level, class and auto
     * bytes at 8, 9 and 10 are written here.
     */
    public static Record createPlayerEntry(long id, int level, int classType, boolean auto, String str) {
        Record record = new Record(19, 1);
        GameUtils.writeLong(record.data, 0, id);
        GameUtils.writeByte(record.data, 8, level);
        GameUtils.writeByte(record.data, 9, classType);
        GameUtils.writeByte(record.data, 10, auto ? 1 : 0);
        record.values[0] = str;
        return record;
    }

    public final int getLevel() {
        return GameUtils.readByte(this.data, 8);
    }

    public final boolean isAuto() {
        return GameUtils.readByte(this.data, 10) != 0;
    }

    public final long getPlayerId() {
        return GameUtils.readLong(this.data, 0);
    }

    public final int getClassType() {
        return GameUtils.readByte(this.data, 9);
    }

    public final String getPlayerName() {
        return (String) this.values[0];
    }

    /**
     * Stats layout: a table of 36 ints filling bytes 0 to 143, a time long at 144 and a skill
     * count short at 152, with the name in slot 0, skills in slot 1 and a unit in slot 2.
     */
    public final void readStats(Packet packet, boolean notify) {
        byte maskLength = packet.readByte();
        long mask = 0L;
        // The field mask arrives as little-endian bytes
        for (int i = 0; i < maskLength; i++) {
            mask |= (long) (packet.readByte() & 0xff) << (i << 3);
        }
        // Fields 38 to 63 may be set in the mask, but none of them consumes any bytes from the
        // packet.
        for (int field = 0; field < 64; field++) {
            if ((mask & 1L << field) != 0L) {
                if (field == 0) {
                    int previous = GameUtils.readInt(this.data, 0 + (field << 2));
                    int current = packet.readInt();
                    GameUtils.writeInt(this.data, 0 + (field << 2), current);
                    // A popup appears only when notifying, when a positive earlier value exists
                    // and the new value is higher, so the first fill from zero stays silent; going
                    // from 4 to 5 shows it.
                    if (notify && previous > 0 && current > previous) {
                        ScrollPanel panel = new ScrollPanel();
                        MenuBuilder.showBytes(panel.compileText(new StringBuffer().append(ResourceStore.getText(133)).append(this.values[0]).append(ResourceStore.getText(129)).append(current).append(ResourceStore.getText(128)).toString(), -1), -1, false);
                    }
                } else if (field == 21) {
                    // Field 21 does not replace the whole table entry: a positive value sets bit 0
                    // of entry 21, and zero or below clears it.
                    setBitValue(0, packet.readInt());
                } else if (field == 34) {
                    // Field 34 also makes sure slot 2 holds a unit, because applyAppearance uses
                    // that unit together with table entries 34 and 35.
                    setTableEntry(34, packet.readInt());
                    GameUnit gameUnit = (GameUnit) this.values[2];
                    if (gameUnit == null) {
                        gameUnit = new GameUnit();
                    }
                    this.values[2] = gameUnit;
                } else if (field < 36) {
                    setTableEntry(field, packet.readInt());
                } else if (field == 36) {
                    byte skillCount = packet.readByte();
                    GameUtils.writeShort(this.data, 152, packet.readShort());
                    // A negative count gives an empty array and no skill reads.
                    Record[] skills = new Record[Math.max(0, skillCount)];
                    for (int i = 0; i < skillCount; i++) {
                        // Each skill takes eight raw bytes: id short at 0, cost short at 2, type
                        // byte 4, level byte 5 and state byte 6, followed by a name and a data
                        // block.
                        Record skill = new Record(8);
                        skill.values = new Object[2];
                        packet.readInto(skill.data);
                        skill.values[0] = packet.readString();
                        skill.values[1] = packet.readBlock();
                        skills[i] = skill;
                    }
                    this.values[1] = skills;
                } else if (field == 37) {
                    String name = packet.readString();
                    this.values[0] = name;
                    // The name goes to the player's pet on the map only when notifying and the pet
                    // is there.
                    if (notify && Player.petUnit != null) {
                        Player.petUnit.name = name;
                    }
                }
            }
        }
    }

    /**
     * Each entry is four bytes wide, so index 34 covers bytes 136 to 139.
     */
    public final int getTableEntry(int index) {
        return GameUtils.readInt(this.data, 0 + (index << 2));
    }

    public final void setTableEntry(int index, int value) {
        GameUtils.writeInt(this.data, 0 + (index << 2), value);
    }

    public final long getStatsTime() {
        return GameUtils.readLong(this.data, 144);
    }

    public final int getSkillCount() {
        return GameUtils.readShort(this.data, 152);
    }

    public final String getVersion() {
        return (String) this.values[0];
    }

    /**
     * The colour and pattern are table entries 34 and 35. When ResourceStore cannot prepare the
     * colour, fixed fallback values are used instead, and slot 2 must already hold a unit.
     */
    public static void applyAppearance(Record record) {
        int color = GameUtils.readInt(record.data, 136);
        GameUnit gameUnit = (GameUnit) record.values[2];
        int pattern = GameUtils.readInt(record.data, 140);
        if (!ResourceStore.prepare(color, 0, false)) {
            color = 61120;
            pattern = 0;
        }
        gameUnit.setSprite(color, pattern);
    }

    /**
     * Searches the skills in order and returns the first one whose id short matches, or null when
     * no skill list has been read.
     */
    public final Record findSkill(int id) {
        Record[] skills = (Record[]) this.values[1];
        if (skills == null) {
            return null;
        }
        for (Record skill : skills) {
            if (GameUtils.readShort(skill.data, 0) == id) {
                return skill;
            }
        }
        return null;
    }

    public final Record[] getSkills() {
        return (Record[]) this.values[1];
    }

    public final void setSkillState(int state) {
        GameUtils.writeByte(this.data, 6, state);
    }

    /**
     * Sets every skill to state 1; each array entry must be non-null, which holds for arrays built
     * by readStats.
     */
    public final void resetSkills() {
        Record[] skills = (Record[]) this.values[1];
        if (skills == null) {
            return;
        }
        for (int i = 0; i < skills.length; i++) {
            skills[i].setSkillState(1);
        }
    }

    public final int getSkillLevel() {
        return GameUtils.readByte(this.data, 5);
    }

    /**
     * For example, with entry 21 equal to 5, setBitValue(1, 1) makes it 7, and setBitValue(0, 0)
     * then makes it 6.
     */
    public final void setBitValue(int bit, int value) {
        int tableEntry = getTableEntry(21);
        setTableEntry(21, value > 0 ? tableEntry | (1 << bit) : tableEntry & (~(1 << bit)));
    }

    public final int getBitMask(int bit) {
        return getTableEntry(21) & (1 << bit);
    }

    /**
     * Playable requires table entries 1 and 19 to be positive and bit 1 of entry 21 to be clear.
     */
    public final boolean isPlayable() {
        if (getTableEntry(1) <= 0 || getTableEntry(19) <= 0 || getBitMask(1) > 0) {
            return false;
        }
        return true;
    }

    public final int getSkillState() {
        return GameUtils.readByte(this.data, 6);
    }

    public final int getSkillCost() {
        return GameUtils.readShort(this.data, 2);
    }

    public final String getSkillName() {
        return (String) this.values[0];
    }

    public final byte[] getBlob() {
        return (byte[]) this.values[1];
    }

    public final int getSkillType() {
        return GameUtils.readByte(this.data, 4);
    }

    public final int getSkillId() {
        return GameUtils.readShort(this.data, 0);
    }

    /** Returns the message for the first unmet requirement, or null when the player may use it. */
    public static String getRequirementError(Record record) {
        // Checks run in a fixed order: required level in byte 7 against the player's stat, then
        // kind2 against the player's record, then the allowed mask; a zero or negative kind2 or
        // mask means no restriction.
        if (GameUtils.readByte(record.data, 7) > Player.statValues[0]) {
            return ResourceStore.getText(136);
        }
        if (record.getKind2() <= 0 || record.getKind2() == GameState.player.record[0]) {
            // The mask is tested at the bit given by the player's record entry 16, so entry 3
            // passes only when bit value 8 is set.
            if (record.getAllowedMask() <= 0 || (record.getAllowedMask() & (1 << GameState.player.record[16])) != 0) {
                return null;
            }
            return ResourceStore.getText(131);
        }
        return ResourceStore.getText(135);
    }

    /**
     * Null entries are skipped. Each record loses flag 4, and bit 0 of byte 5 is set when a
     * requirement fails and cleared when all are met.
     */
    public static void updateAvailability(Record[] records) {
        int i = 0;
        while (i < records.length) {
            Record record = records[i];
            if (record != null) {
                record.clearFlags(4);
                if (getRequirementError(record) == null) {
                    GameUtils.writeByte(record.data, 5, GameUtils.readByte(record.data, 5) & ~1);
                } else {
                    GameUtils.writeByte(record.data, 5, GameUtils.readByte(record.data, 5) | 1);
                }
            }
            i++;
        }
    }

    /**
     * Quest-style layout: id short 0, step short 4, an int at 6 and a time short at 10, with the
     * formatted time in slot 5, so these records need at least six slots.
     */
    public final void setQuestId(int id) {
        GameUtils.writeShort(this.data, 0, id);
    }

    public final int getQuestId() {
        return GameUtils.readShort(this.data, 0);
    }

    public final void setHeadline(String headline) {
        this.values[0] = headline;
    }

    public final String getHeadline() {
        return (String) this.values[0];
    }

    public final void setBlob(byte[] blob) {
        this.values[1] = blob;
    }

    public final byte[] getBlobData() {
        return (byte[]) this.values[1];
    }

    public final int getByteAt(int offset) {
        return GameUtils.readByte(this.data, offset + 0);
    }

    public final void setByteAt(int offset, int value) {
        GameUtils.writeByte(this.data, offset + 0, value);
    }

    public final int getQuestStep() {
        return GameUtils.readShort(this.data, 4);
    }

    public final void setQuestStep(int step) {
        GameUtils.writeShort(this.data, 4, step);
    }

    public final void setGap(int value) {
        GameUtils.writeInt(this.data, 6, value);
    }

    public final String getQuestTitle() {
        return (String) this.values[1];
    }

    public final void setQuestTitle(String str) {
        this.values[1] = str;
    }

    public final void setExtra(byte[] extra) {
        this.values[3] = extra;
    }

    public final void setDecoder(GameUnit gameUnit) {
        this.values[2] = gameUnit;
    }

    public final GameUnit getDecoder() {
        return (GameUnit) this.values[2];
    }

    /**
     * Keeps both the raw value and its formatted string, so the stored text always matches the
     * short at offset 10.
     */
    public final void setFormattedTime(int time) {
        GameUtils.writeShort(this.data, 10, time);
        this.values[5] = formatMinutes(time);
    }

    public final String getFormattedTime() {
        return (String) this.values[5];
    }

    public final void setAlias(String alias) {
        this.values[4] = alias;
    }

    public final String getAlias() {
        return (String) this.values[4];
    }

    /**
     * Slot 0 must hold a Long, set through setStoredLong or setCreated; an unset slot throws on
     * unboxing.
     */
    public final long getStoredLong() {
        return ((Long) this.values[0]).longValue();
    }

    public final void setStoredLong(long value) {
        this.values[0] = new Long(value);
    }

    public final void setNote(String note) {
        this.values[6] = note;
    }

    public final String getNote() {
        return (String) this.values[6];
    }

    public final void setByte(int offset, int value) {
        GameUtils.writeByte(this.data, offset, value);
    }

    public final int getByte(int offset) {
        return GameUtils.readByte(this.data, offset);
    }

    public final void setExtraBytes(byte[] extraBytes) {
        this.values[3] = extraBytes;
    }

    public final byte[] getExtraBytes() {
        return (byte[]) this.values[3];
    }

    /**
     * Joins bytes 1 and 2 with a slash, so values 3 and 5 give "3/5".
     */
    public final String getProgressText() {
        return new StringBuffer().append(getByte(1)).append("/").append(getByte(2)).toString();
    }

    public final void setCreated(long created) {
        this.values[0] = new Long(created);
    }

    public final long getCreated() {
        return ((Long) this.values[0]).longValue();
    }

    public final void setDuration(int time) {
        this.values[1] = formatMinutes(time);
    }

    /** Formats a value as two-digit "minutes" and "seconds" parts. */
    private static String formatMinutes(int time) {
        // For 125 the result joins 2 and 5 with resource text 130 between them, and each part
        // below 10 is preceded by resource text 23.
        int minutes = time / 60;
        int seconds = time % 60;
        return new StringBuffer().append(minutes > 9 ? "" : ResourceStore.getText(23)).append(minutes).append(ResourceStore.getText(130)).append(seconds > 9 ? "" : ResourceStore.getText(23)).append(seconds).toString();
    }

    public final String getDurationText() {
        return (String) this.values[1];
    }

    public final void setSubtitle(String str) {
        this.values[2] = str;
    }

    public final String getSubtitle() {
        return (String) this.values[2];
    }

    public final void setAltName(String str) {
        this.values[4] = str;
    }

    public final String getAltName() {
        return (String) this.values[4];
    }

    /**
     * This short at offsets 5 and 6 overlaps the quest step and the int at offset 6, so it belongs
     * to a different record kind.
     */
    public final void setCategory(int category) {
        GameUtils.writeShort(this.data, 5, category);
    }

    public final int getCategory() {
        return GameUtils.readShort(this.data, 5);
    }

    public final void setLocation(String location) {
        this.values[5] = location;
    }

    public final String getLocation() {
        return (String) this.values[5];
    }

    /**
     * Seven bytes: id short at 0, value int at 2 and an enabled byte at 6, with the name in slot
     * 0.
     */
    public static Record createOption(int id, String str, int value, boolean enabled) {
        Record record = new Record(7, 1);
        GameUtils.writeShort(record.data, 0, id);
        GameUtils.writeInt(record.data, 2, value);
        GameUtils.writeByte(record.data, 6, enabled ? 1 : 0);
        record.values[0] = str;
        return record;
    }

    public final String getOptionName() {
        return (String) this.values[0];
    }

    public final int getOptionId() {
        return GameUtils.readShort(this.data, 0);
    }

    public final int getOptionValue() {
        return GameUtils.readInt(this.data, 2);
    }

    public final boolean isOptionEnabled() {
        return GameUtils.readByte(this.data, 6) > 0;
    }

    public static Record createEvent(
            long startTime,
            int duration,
            long seed,
            String extra,
            String title,
            int frequency,
            int categoryId,
            String category,
            int hue) {
        // Layout over 24 bytes: duration byte 0, start long 1, seed long 9, frequency byte 17,
        // category id int 18 and hue short 22; the slots hold category, extra and title.
        Record record = new Record(24, 3);
        GameUtils.writeByte(record.data, 0, duration);
        GameUtils.writeLong(record.data, 1, startTime);
        GameUtils.writeLong(record.data, 9, seed);
        GameUtils.writeByte(record.data, 17, frequency);
        GameUtils.writeInt(record.data, 18, categoryId);
        GameUtils.writeShort(record.data, 22, hue);
        record.values[0] = category;
        record.values[1] = extra;
        record.values[2] = title;
        return record;
    }

    public final long getStartTime() {
        return GameUtils.readLong(this.data, 1);
    }

    /**
     * Returns the value stored as seed by createEvent, just as getRating returns the category id
     * and getColor the hue.
     */
    public final long getEndTime() {
        return GameUtils.readLong(this.data, 9);
    }

    public final void setMode(int mode) {
        GameUtils.writeByte(this.data, 0, mode);
    }

    public final int getModeCode() {
        return GameUtils.readByte(this.data, 0);
    }

    public final int getRating() {
        return GameUtils.readInt(this.data, 18);
    }

    public final int getColor() {
        return GameUtils.readShort(this.data, 22);
    }

    /**
     * The event slots map as follows: getOwner returns the category, getGroup the extra text and
     * getComment the title.
     */
    public final String getOwner() {
        return (String) this.values[0];
    }

    public final String getGroup() {
        return (String) this.values[1];
    }

    public final String getComment() {
        return (String) this.values[2];
    }

    public static Record createScore(int capacity, String str, int slot, int repeat, int tempo, int pitch) {
        // Seventeen bytes: capacity int 0, slot byte 4, repeat int 5, tempo int 9 and pitch int
        // 13.
        Record record = new Record(17, 1);
        GameUtils.writeInt(record.data, 0, capacity);
        GameUtils.writeByte(record.data, 4, slot);
        GameUtils.writeInt(record.data, 5, repeat);
        GameUtils.writeInt(record.data, 9, tempo);
        GameUtils.writeInt(record.data, 13, pitch);
        record.values[0] = str;
        return record;
    }

    public final String getSeries() {
        return (String) this.values[0];
    }

    public final int getCapacity() {
        return GameUtils.readInt(this.data, 0);
    }

    public final int getSlot() {
        return GameUtils.readByte(this.data, 4);
    }

    public final int getRepeat() {
        return GameUtils.readInt(this.data, 5);
    }

    public final int getTempo() {
        return GameUtils.readInt(this.data, 9);
    }

    public final int getPitch() {
        return GameUtils.readInt(this.data, 13);
    }

    public final void setCapacity(int capacity) {
        GameUtils.writeInt(this.data, 0, capacity);
    }

    public final void setDisplayTime(int value) {
        String str = "";
        if (value > 0) {
            // The seconds are scaled in long arithmetic, so a large value such as three million
            // seconds does not overflow int before formatting; zero or below stores an empty
            // string.
            str = GameUtils.formatTime(value * 1000L);
        }
        this.values[1] = str;
    }

    public final String getDisplayTime() {
        return (String) this.values[1];
    }

    public final void setSeries(String series) {
        this.values[0] = series;
    }

    public final String getBaseName() {
        return (String) this.values[0];
    }

    /**
     * The rank shares offset 0 with the capacity, and getSortKey reads the same int back.
     */
    public final void setRank(int rank) {
        GameUtils.writeInt(this.data, 0, rank);
    }

    public final int getSortKey() {
        return GameUtils.readInt(this.data, 0);
    }

    public final void setSortOrder(int order) {
        GameUtils.writeByte(this.data, 4, order);
    }

    public final int getSortOrder() {
        return GameUtils.readByte(this.data, 4);
    }

    /**
     * Side 0 uses the repeat int at offset 5 and any other side uses the tempo int at offset 9.
     */
    public final void setScore(int side, int score) {
        GameUtils.writeInt(this.data, side == 0 ? 5 : 9, score);
    }

    public final int getScore(int side) {
        return GameUtils.readInt(this.data, side == 0 ? 5 : 9);
    }

    public final void setOwnerName(String str) {
        this.values[0] = str;
    }

    public final String getOwnerName() {
        return (String) this.values[0];
    }

    public static Record createTrack(String str, int originX, String str2, int originY, int limit, int minLimit, int seed) {
        // Eight bytes: two origin shorts, a limit byte, a minimum limit byte and a seed short,
        // with two strings in the slots.
        Record record = new Record(8, 2);
        GameUtils.writeShort(record.data, 0, originX);
        GameUtils.writeShort(record.data, 2, originY);
        GameUtils.writeByte(record.data, 4, limit);
        GameUtils.writeByte(record.data, 5, minLimit);
        GameUtils.writeShort(record.data, 6, seed);
        record.values[0] = str;
        record.values[1] = str2;
        return record;
    }

    public final int getSeed() {
        return GameUtils.readShort(this.data, 6);
    }

    public final int getOriginX() {
        return GameUtils.readShort(this.data, 0);
    }

    public final int getOriginY() {
        return GameUtils.readShort(this.data, 2);
    }

    public final int getLimit() {
        return GameUtils.readByte(this.data, 4);
    }

    public final int getMinLimit() {
        return GameUtils.readByte(this.data, 5);
    }

    public final String getArtist() {
        return (String) this.values[0];
    }

    public final String getAlbum() {
        return (String) this.values[1];
    }

    public static Record createMedia(int start, int mediaIndex, int volume, int durationSeconds, String trackName, int keyMask, long timestamp, int format) {
        // Twenty-two bytes: start 0, media index 1, volume 2, duration int 5, key mask int 9,
        // timestamp long 13 and format 21; bytes 3 and 4 are not written.
        Record record = new Record(22, 1);
        GameUtils.writeByte(record.data, 0, start);
        GameUtils.writeByte(record.data, 1, mediaIndex);
        GameUtils.writeByte(record.data, 2, volume);
        GameUtils.writeInt(record.data, 5, durationSeconds);
        GameUtils.writeInt(record.data, 9, keyMask);
        GameUtils.writeLong(record.data, 13, timestamp);
        GameUtils.writeByte(record.data, 21, format);
        record.values[0] = trackName;
        return record;
    }

    public final int getFormat() {
        return GameUtils.readByte(this.data, 21);
    }

    public final String getTrackName() {
        return (String) this.values[0];
    }

    /**
     * Returns the byte stored as volume by createMedia, just as getRepeatCount returns the
     * duration int.
     */
    public final int getPlayCount() {
        return GameUtils.readByte(this.data, 2);
    }

    public final short getMediaIndex() {
        return GameUtils.readByte(this.data, 1);
    }

    public final int getRepeatCount() {
        return GameUtils.readInt(this.data, 5);
    }

    public final int getStartValue() {
        return GameUtils.readByte(this.data, 0);
    }

    public final int getKeyMask() {
        return GameUtils.readInt(this.data, 9);
    }

    public final long getTimestamp() {
        return GameUtils.readLong(this.data, 13);
    }

    public static Record createMember(long id, String str, int level, int status, int rank, int flags) {
        Record record = new Record(12, 1);
        GameUtils.writeLong(record.data, 0, id);
        GameUtils.writeByte(record.data, 8, level);
        GameUtils.writeByte(record.data, 9, status);
        GameUtils.writeByte(record.data, 10, rank);
        GameUtils.writeByte(record.data, 11, flags);
        // The name is trimmed before storing, and a null name throws here.
        record.values[0] = str.trim();
        return record;
    }

    public final int getMemberFlags() {
        return GameUtils.readByte(this.data, 11);
    }

    public final long getMemberId() {
        return GameUtils.readLong(this.data, 0);
    }

    public final int getMemberLevel() {
        return GameUtils.readByte(this.data, 8);
    }

    public final String getMemberName() {
        return (String) this.values[0];
    }

    public final void setMemberStatus(int status) {
        GameUtils.writeByte(this.data, 9, status);
    }

    public final int getMemberStatus() {
        return GameUtils.readByte(this.data, 9);
    }

    public final int getMemberRank() {
        return GameUtils.readByte(this.data, 10);
    }

    public static Record createContact(String str, long id, boolean online, int icon) {
        // Eleven bytes: id long at 0, online byte at 8 and icon short at 9, with the trimmed name
        // in slot 0.
        Record record = new Record(11, 1);
        GameUtils.writeLong(record.data, 0, id);
        GameUtils.writeByte(record.data, 8, online ? 1 : 0);
        GameUtils.writeShort(record.data, 9, icon);
        record.values[0] = str.trim();
        return record;
    }

    public final String getContactName() {
        return (String) this.values[0];
    }

    public final long getContactId() {
        return GameUtils.readLong(this.data, 0);
    }

    public final boolean isContactOnline() {
        return GameUtils.readByte(this.data, 8) > 0;
    }

    public final void setContactOnline(boolean online) {
        GameUtils.writeByte(this.data, 8, online ? 1 : 0);
    }

    public final int getContactIcon() {
        return GameUtils.readShort(this.data, 9);
    }

    public static Record createNamePair(String str, String str2, int kind) {
        // The four bytes are zeroed explicitly, and the key and value strings fill the two slots.
        Record record = new Record(4, 2);
        GameUtils.writeInt(record.data, 0, 0);
        record.values[0] = str;
        record.values[1] = str2;
        return record;
    }

    public final String getNamePairKey() {
        return (String) this.values[0];
    }

    public final String getNamePairValue() {
        return (String) this.values[1];
    }

    public final void setNamePairValue(String str) {
        this.values[1] = str;
    }
}
