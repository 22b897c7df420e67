/*
 * Serves game resources by 16-bit key, reading their bytes from an in-memory cache, from the
 * record store "yj_res", or from files bundled in the jar that "/lcr" lists. Every lookup first
 * finds the key's 6-byte entry in resourceTable, so openKeys must have filled the table, and
 * resourceIndex must be set by openResources or resetResources. ensureLoaded turns bytes into text
 * arrays, Animations or Images and counts each use; release undoes one use. step runs an update
 * one stage per call through GameState.loadStep. The stages snapshot the old key file, keep stored
 * records whose revision is unchanged, write the new key file, rebuild the store and then request
 * missing keys one at a time, with recoverStores as the path for any failure. Per-character data
 * lives in "yj_acc", where record 1 maps each character type to the id of its own record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class ResourceStore {
    public static byte loadState = 0;
    /**
     * Share of the progress bar given to each downloaded key: 42 divided by the number of pending
     * keys, never below 1. For example, 10 keys give 4 and 100 keys give 1.
     */
    public static byte progressWeight = 1;

    /**
     * Keys listed in the key file header. buildKeyList requests each one that is missing, and
     * containsAnyKey tests a vector against them.
     */
    private static int[] keyIds;
    public static int keyVersion = -1;
    /**
     * Ref of key 16113 plus 1, so image refs start right after that sheet's ref; isImageIndex
     * treats refs from imageBase up to imageBase + imageCount - 1 as images.
     */
    public static int imageBase = -1;
    public static int imageCount = -1;

    /**
     * Each of these fields is the ref that idOf gives for one fixed key, set in openKeys; it is
     * -99 when the key is not in the table.
     */
    public static int bonusIndex;
    public static int iconSheetIndex;
    public static int scoreIndex;
    public static int lifeIndex;
    public static int mainImageIndex;
    public static int menuIndex;
    public static int soundIndex;
    public static int hudIndex;
    public static int bossIndex;
    public static int coinIndex;
    public static int itemIndex;
    public static int helpIndex;

    /**
     * Keys still to request, consumed from the head by sendPendingKey.
     */
    public static Vector pendingKeys;
    /**
     * Separate vector holding the same Integer objects as pendingKeys at build time;
     * sendPendingKey does not remove from it.
     */
    public static Vector pendingKeysCopy;

    /**
     * Key file snapshot taken in step 5, written back by recoverStores and dropped at step 96.
     */
    private static byte[] savedKeys = null;

    private static RecordStore accountStore = null;
    private static RecordStore resourceStore = null;
    private static RecordStore keyStore = null;
    /**
     * Four bytes per resourceTable entry, in table order, so entry i sits at i << 2. The first
     * short is a flag word: bit 15 is the saveFlag, bit 14 is set on store and cleared by
     * flushIndex, and the low 14 bits are a use count. The second short is an unsigned record id
     * in yj_res. Record 1 holds this index itself, so only ids above 1 hold data.
     */
    private static byte[] resourceIndex;
    /**
     * Keys are Integers whose low 16 bits are the resource key, with bit 31 for pinned and bit 30
     * once a pinned entry has been sent. Lookups mask with 0xffff, so the same id can sit under
     * several keys.
     */
    protected static Hashtable cache = new Hashtable();
    /**
     * Six bytes per entry: unsigned short key, type byte, signed short ref and revision byte.
     * Entry i starts at i * 6, and the helpers typeOf, refOf and revisionOf take that byte offset.
     */
    static byte[] resourceTable;

    public static int tileWidth;
    public static int tileHeight;
    public static int tileCount;

    /**
     * 19 bytes from the key file header; containsLevel uses each one as a count of levels.
     */
    private static byte[] levelFlags;

    /**
     * texts is filled from a type 7 resource and tips from a type 8 resource, both by
     * ensureLoaded.
     */
    public static String[] texts;
    private static String[] tips;

    private static final int CACHE_PINNED_FLAG = 0x80000000;

    /**
     * Guards the reference counting in release and ensureLoaded.
     */
    private static final Object lock = new Object();
    /**
     * Use counts indexed like Animation.instances and GameState.images, respectively.
     */
    public static short[] objRefCounts;
    public static short[] imageRefCounts;
    private static byte[] lcrData;
    /**
     * Makes compact run at most once per process.
     */
    private static boolean compacted = false;
    /**
     * Record 1 of yj_acc: 40 bytes holding 20 big-endian record ids, with the id for character
     * type t at byte 2t.
     */
    private static byte[] accountData;
    private static byte[] emptyBytes = new byte[0];

    /**
     * levelFlags[index] is the number of levels in list[index], so valid levels run from 0 to that
     * count minus one. list[index] + level is an image ref, which is turned into a key. If that
     * key is missing, it is requested through requestResource with 0 and false is returned.
     */
    public static boolean containsLevel(int[] list, int index, int level) {
        if (level < 0 || level >= levelFlags[index]) {
            return false;
        }
        int id = resKeyOf(list[index] + level);

        boolean exist;
        // False is returned even though the request was queued, so callers ask again until the key
        // arrives.
        if (!(exist = isAvailable(id))) {
            requestResource(id, 0);
        }

        return exist;
    }

    /**
     * The three fixed keys always count. Any other key must lie, by table position, between two
     * bounding fixed keys chosen by its type. For example, a type 2 key passes when its index is
     * between indexOf(4394) and indexOf(52586), both ends included. An unknown key gets type -1
     * and fails. The result is passed as saveFlag to storeResource, and the bit 15 it sets stops
     * makeRoom's eviction scan.
     */
    public static boolean isInRange(int id) {
        if (id == 36566 || id == 48329 || id == 23855) {
            return true;
        }

        int start, end;

        boolean ok = false;
        switch (typeOfKey(id)) {
            case 2:
                start = indexOf(4394);
                end = indexOf(52586);
                ok = true;
                break;
            case 5:
                start = indexOf(52773);
                end = indexOf(23055);
                ok = true;
                break;
            case 6:
            case 10:
                start = indexOf(17389);
                end = indexOf(16113);
                ok = true;
                break;
            default:
                start = 0;
                end = 0;
                break;
        }

        if (ok == false) {
            return false;
        }

        int index = indexOf(id);
        if (index >= start && index <= end) {
            return true;
        }

        return false;
    }


    /**
     * Requests are ordered as the three fixed keys, then the three key ranges, then any header key
     * not already listed. A key is listed only when it is not cached, not stored under a record id
     * above 1, and not bundled with a matching revision.
     */
    public static Vector buildKeyList() {
        pendingKeys = new Vector();
        if (!isAvailable(36566)) {
            pendingKeys.addElement(new Integer(36566));
        }
        if (!isAvailable(48329)) {
            pendingKeys.addElement(new Integer(48329));
        }
        if (!isAvailable(23855)) {
            pendingKeys.addElement(new Integer(23855));
        }
        addMissingKeys(pendingKeys, 17389, 16113);
        addMissingKeys(pendingKeys, 4394, 52586);
        addMissingKeys(pendingKeys, 52773, 23055);

        for (int i = 0; i < keyIds.length; i++) {
            Integer k = new Integer(keyIds[i]);
            if (!pendingKeys.contains(k) && !isAvailable(keyIds[i])) {
                pendingKeys.addElement(k);
            }
        }

        pendingKeysCopy = new Vector();
        for (int i = 0; i < pendingKeys.size(); i++) {
            pendingKeysCopy.addElement(pendingKeys.elementAt(i));
        }

        return pendingKeys;
    }

    public static boolean containsAnyKey(Vector vector) {

        for (int i = 0; i < keyIds.length; i++) {
            if (vector.contains(new Integer(keyIds[i]))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a request made of byte 16 and the key, with priority. It then registers a reply of
     * byte 17 with GameState under the sequence number that enqueue returns. The key leaves the
     * queue only after the send. An empty queue does nothing.
     */
    public static void sendPendingKey() {
        if (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.elementAt(0)).intValue();

            Packet packet = EventDispatcher.newPacket(false, key);
            packet.writeByte(16);
            packet.writeInt(key);

            short packetSeq = enqueue(key, 0, packet.toBytes(), true);

            packet = new Packet();
            packet.writeByte(17);

            GameState.registerReply(packetSeq, packet.toBytes());

            pendingKeys.removeElementAt(0);
        }
    }

    /**
     * Each call does one stage, sets the next loadStep and returns, so the caller must keep
     * calling it. Steps 10 and 20 both read the same length-prefixed key file from packet, because
     * resetCursor rewinds it after each read. Any failure marks the packet invalid and goes
     * through recoverStores.
     */
    public static void step(Packet packet) {

        byte[] data;
        int keyId;
        int size;

        switch (GameState.loadStep) {
            case 0:
                // The bar of a resumed install (step 51) shows through a fresh one too.
                GameState.showProgress(null, texts[433], -1, 200);
                GameState.loadStep = 5;
                return;

            case 5:

                // Snapshot of the current key file, header and table, as openKeys reads it;
                // recoverStores writes it back to yj_keys.
                Packet file = new Packet();
                // Same layout that openKeys parses: short version, key count byte, the keys, four
                // shorts, 19 level bytes, and then the table.
                file.writeShort(keyVersion);
                file.writeByte(keyIds.length);
                for (int i = 0; i < keyIds.length; i++) {
                    file.writeShort(keyIds[i]);
                }
                file.writeShort(imageCount);
                file.writeShort(tileWidth);
                file.writeShort(tileHeight);
                file.writeShort(tileCount);
                file.writeBytes(levelFlags);
                file.writeBytes(resourceTable);
                savedKeys = file.toBytes();

                GameState.loadStep = 10;
                return;

            case 10:

                // The cache now holds only records kept across the update; they are keyed by bare
                // id with no flag bits.
                cache.clear();

                size = packet.readShort();
                // A negative length means the payload is unusable, so the old key file is restored
                // instead.
                if (size < 0) {
                    packet.markInvalid();
                    recoverStores();
                    return;
                }
                data = new byte[size];
                packet.readInto(data);
                packet.resetCursor();

                byte[] item = null;

                byte revision = 0;

                // The new file's entries start after its header (30 bytes and 2 per extra key).
                int base = 30 + ((data[2] & 0xff) << 1);
                // The 30 bytes are the 2-byte version, the 1-byte count, four 2-byte shorts and 19
                // level bytes. For example, data[2] = 3 gives base 36, and a 636-byte file then
                // holds (636 - 36) / 6 = 100 entries.
                int count = (data.length - base) / 6;

                // An old stored record is kept only when the new table has the same key with the
                // same revision. A changed revision or an absent key drops it, so it gets
                // downloaded or read from the jar later. Kept bytes survive step 30's wipe of
                // yj_res in the cache.
                for (int i = 0; i < resourceTable.length / 6; i++) {

                    keyId = GameUtils.readUnsignedShort(resourceTable, i * 6);
                    revision = GameUtils.readByte(resourceTable, i * 6 + 5);

                    // The record id comes from the old index, read before step 30 replaces it.
                    int ref = GameUtils.readUnsignedShort(resourceIndex, (i << 2) + 2);

                    if (ref != 0) {
                        try {
                            item = resourceStore.getRecord(ref);
                        } catch (Exception e) {
                            item = null;
                        }
                    }
                    if (item != null && item.length > 0) {
                        for (int j = 0; j < count; j++) {
                            int key = GameUtils.readUnsignedShort(data, base + j * 6);
                            int newRevision = GameUtils.readByte(data, base + j * 6 + 5);
                            if (key == keyId) {
                                if (newRevision == revision) {
                                    // The bytes are copied into a new array before going into the
                                    // cache.
                                    byte[] bs = new byte[item.length];
                                    System.arraycopy(item, 0, bs, 0, item.length);
                                    cache.put(new Integer(keyId), bs);
                                }
                                break;
                            }
                        }
                        item = null;
                    }
                }

                GameState.loadStep = 20;
                return;

            case 20:
                size = packet.readShort();
                if (size < 0) {
                    packet.markInvalid();
                    recoverStores();
                    return;
                }
                data = new byte[size];
                packet.readInto(data);
                packet.resetCursor();

                try {
                    // Replaces the key file with the new one; openKeys reads it back at step 25.
                    writeKeys(data);
                } catch (Exception e) {
                    packet.markInvalid();
                    recoverStores();

                    return;
                }

                GameState.loadStep = 25;

                return;

            case 25:
                // With store true, openKeys does not fall back to the bundled file, so a bad new
                // key file leads to recovery.
                if (!openKeys(true)) {
                    packet.markInvalid();
                    recoverStores();
                    return;
                }

                GameState.loadStep = 30;
                return;

            case 30:

                try {
                    // Empties yj_res and sizes a fresh zeroed index to the new table.
                    resetResources();
                } catch (Exception e) {
                    packet.markInvalid();
                    recoverStores();

                    return;
                }

                GameState.loadStep = 40;
                return;

            case 40:
                Enumeration keys = cache.keys();
                Integer oldKey = null;
                while (keys.hasMoreElements()) {
                    oldKey = (Integer) keys.nextElement();

                    data = (byte[]) cache.get(oldKey);

                    // Records are rewritten under the new table's positions, and isInRange is also
                    // evaluated against the new table.
                    storeResource(oldKey.intValue(), data, 0, data.length, isInRange(oldKey.intValue()));
                }

                GameState.loadStep = 50;

                return;

            case 50:
                cache.clear();
                System.gc();

                loadState = 0;

                buildKeyList();

                if (pendingKeys.size() > 0) {
                    // Integer division: 42 / 10 = 4, while 42 / 100 = 0 is raised to 1.
                    progressWeight = (byte) Math.max(42 / pendingKeys.size(), 1);

                    sendPendingKey();

                    GameState.loadStep = 52;

                    return;
                } else {
                    // Nothing is missing, so the next call finishes at step 96 without any
                    // request.
                    GameState.loadStep = 96;
                }
                return;

            // Resume path chosen by start when it gets no data; it continues with the pendingKeys
            // left from an earlier build.
            case 51:
                GameState.showProgress(null, texts[433], -1, 200);

                cache.clear();

                if (pendingKeys != null && pendingKeys.size() > 0) {
                    progressWeight = (byte) Math.max(42 / pendingKeys.size(), 1);
                } else {
                    progressWeight = 1;
                }
                sendPendingKey();
                GameState.loadStep = 52;
                return;

            case 96:

                GameState.showProgress(null, null, -1, -1);

                // The index of what the install stored is written now, so it stays however the
                // game ends.
                flushIndex();

                cache.clear();

                // The snapshot is no longer needed once the update has finished.
                savedKeys = null;

                packet.markInvalid();
                resetAll();
                Packet.reset();
                return;

        }
    }

    /**
     * Loads four fixed resources with palette 0 between beginReload and endReload. ensureLoaded of
     * key 28924 fills the Animation slot at its ref, which openKeys stored as mainImageIndex.
     */
    static void resetAll() {

        GameState.beginReload();

        ensureLoaded(48329, 0, true);

        ensureLoaded(23855, 0, true);

        ensureLoaded(16144, 0, true);

        ensureLoaded(28924, 0, true);

        GameState.mainAnimation = Animation.instances[mainImageIndex];
        GameState.initMainAnimation();

        MenuBuilder.loadLayouts();
        Animation.loadAll();
        GameState.endReload();
    }


    /**
     * First tries to restore the snapshot key file. If the write, the re-read or the store reset
     * throws, it deletes yj_keys and reads the bundled "/keys" instead. On either path
     * resetResources empties yj_res, so every stored record is gone afterwards.
     */
    static void recoverStores() {
        try {
            writeKeys(savedKeys);

            if (!openKeys(true)) {
                throw new Exception();
            }
            resetResources();
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore("yj_keys");
                openKeys(false);
                resetResources();
            } catch (Exception ex) {
            }
        }

        resetAll();

        savedKeys = null;

        GameState.setBusy(false);
        GameState.showProgress(null, null, -1, -1);

        MenuBuilder.showMessage(texts[407]);
        // The login goes on with the old table: the session of the login reply lists the characters.
        Packet.sendCommand110();
    }

    public static void start(byte[] data) {
        Packet packet;
        NetworkClient.removeReceivedOfType(-1009);
        GameState.pendingRequests.clear();
        // Non-empty data is a new key file and starts at step 0; null or empty data resumes
        // downloads at step 51.
        boolean loadOnly = !(data == null || data.length <= 0);

        GameState.loadStep = loadOnly ? 0 : 51;

        MenuBuilder.hide();

        GameState.setState(7);

        // The local -1009 packet carries a short length and then the data, the form that steps 10
        // and 20 read with readShort and readInto. A zero length is written when there is no data.
        packet = Packet.create((short) -1009);

        if (loadOnly) {
            packet.writeShort(data.length);
            packet.writeBytes(data);
        } else {
            packet.writeShort(0);
        }

        NetworkClient.deliverLocal(packet);
    }

    /**
     * Reads to end of stream in 1 KB chunks and closes the stream. It returns null when anything
     * throws, including a null stream.
     */
    private static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * offset is a byte offset into resourceTable, that is, the entry index times 6.
     */
    private static byte typeOf(int offset) {
        return GameUtils.readByte(resourceTable, offset + 2);
    }

    private static short refOf(int offset) {
        return GameUtils.readShort(resourceTable, offset + 3);
    }

    private static byte revisionOf(int offset) {
        return GameUtils.readByte(resourceTable, offset + 5);
    }

    public static void unload(int id) {
        release(id, false, 0);
    }

    public static void unloadWith(int id, int paletteIndex) {
        release(id, false, paletteIndex);
    }

    /**
     * With force true the object is freed whatever its count; otherwise only when decRef
     * reaches zero. An animation still in use only drops paletteIndex. Images sit at slot ref
     * + paletteIndex. A null slot just resets its count to 0.
     */
    public static void release(int objId, boolean force, int paletteIndex) {
        synchronized (lock) {

            // The entry's ref selects the slot in Animation.instances or GameState.images.
            final int pos = offsetOf(objId);
            final short ref = refOf(pos);

            switch (typeOf(pos)) {
                case 2:
                    if (Animation.instances[ref] == null) {
                        objRefCounts[ref] = 0;
                        return;
                    } else if (force || decRef(objRefCounts, ref)) {
                        Animation.instances[ref].release();
                        Animation.instances[ref] = null;
                        objRefCounts[ref] = 0;
                        return;
                    }

                    // The animation is still in use, so only the resources for this palette are
                    // dropped and the object stays.
                    Animation.instances[ref].releaseResources(paletteIndex, false);

                    return;
                case 1:
                case 6:
                case 10:
                    // Each palette of an image has its own slot, at ref + paletteIndex.
                    int idx = paletteIndex + ref;
                    if (GameState.images[idx] == null) {
                        imageRefCounts[idx] = 0;
                        return;
                    } else if (force || decRef(imageRefCounts, idx)) {
                        GameState.images[idx] = null;
                        imageRefCounts[idx] = 0;
                        return;
                    }
            }
        }
    }

    /**
     * Queues a request of byte 19, the int id and the palette byte as an EventDispatcher event of
     * type 5, tagged with the id and the palette.
     */
    private static void requestResource(int id, int paletteIndex) {
        Packet p = EventDispatcher.newPacket(false, id);
        p.writeByte(19);
        p.writeInt(id);
        p.writeByte(paletteIndex);
        EventDispatcher.enqueue(5, id, paletteIndex, p.toBytes());
    }

    /**
     * Checks that id and each non-image dependency are available with paletteIndex, recursing
     * through dependencies. With store set, each missing key is requested through
     * requestResource. An Animation parsed here is not put into Animation.instances.
     */
    public static boolean prepare(int id, int paletteIndex, boolean store) {
        if (!isAvailable(id)) {
            if (store) {
                requestResource(id, paletteIndex);
            }
            return false;
        }
        int offset = offsetOf(id);
        if (typeOf(offset) != 2) {
            return true;
        }
        boolean ok = true;
        short ref = refOf(offset);
        try {
            Animation anim = Animation.instances[ref];
            // Builds a temporary Animation only to read paletteSize and its dependency list.
            if (anim == null) {
                anim = new Animation();
                anim.parseData(id);
            }
            if (paletteIndex < 0 || paletteIndex >= anim.paletteSize) {
                ok = false;
            }

            if (ok && !anim.locked) {
                int depLen = anim.resourceIds.length;
                // The loop goes on after a failure, so every missing dependency is requested in a
                // single pass.
                for (int i = 0; i < depLen; i++) {
                    int dep = anim.resourceIds[i];
                    if (!isImageIndex(dep) && !prepare(dep, paletteIndex, store)) {
                        ok = false;
                    }
                }
            }
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }


    /**
     * Adds one use to the count at index.
     */
    private static void incRef(short[] counts, int index) {
        counts[index]++;

        if (counts[index] > Short.MAX_VALUE) {
            counts[index] = Short.MAX_VALUE;
        }
    }

    /**
     * Removes one use; a result of zero or below is stored as 0 and reports that the object can be
     * freed. For example, 1 becomes 0 and returns true, and 0 becomes -1, is set to 0 and returns
     * true.
     */
    private static boolean decRef(short[] counts, int index) {
        counts[index]--;

        if (counts[index] <= 0) {
            counts[index] = 0;
            return true;
        }
        return false;
    }

    public static int loadImage(int id) {
        return ensureLoaded(id, 0, true);
    }

    /**
     * Runs after an OutOfMemoryError: it writes the cache into the store, drops queued outgoing
     * packets and requests garbage collection.
     */
    private static void collect() {
        flushCache();
        NetworkClient.sendQueue.removeAllElements();
        System.gc();
    }

    /**
     * Returns 2 when the key is not available or an animation palette is not loaded yet, 1 when
     * loaded, and 4 on failure. Types 7 and 8 become string arrays, type 2 an Animation with its
     * dependencies, type 6 an image cut from sheet 16113, and types 1 and 10 standalone images.
     * Any other type returns 1 and loads nothing. After an OutOfMemoryError, collect true allows
     * one retry, made with collect false.
     */
    public static int ensureLoaded(int id, int paletteIndex, boolean collect) {
        int r;
        byte[] bytes;
        synchronized (lock) {
            if (!isAvailable(id)) {
                return 2;
            }
            int offset = offsetOf(id);
            final byte type = typeOf(offset);
            final short ref = refOf(offset);
            switch (type) {
                case 7:
                case 8:
                    String[] array;
                    bytes = loadBytes(id);

                    offset = 0;

                    // Layout: a short count, then the strings back to back, each taking
                    // getUtfLength bytes.
                    short count = GameUtils.readShort(bytes, offset);
                    offset += 2;
                    array = new String[count];

                    for (int i = 0; i < count; i++) {
                        array[i] = GameUtils.readString(bytes, offset);
                        offset += GameUtils.getUtfLength(array[i]);
                    }

                    if (type == 7) {
                        texts = array;
                    } else {
                        tips = array;
                    }
                    return 1;
                case 2:
                    Animation anim;

                    boolean isNew = false;

                    try {

                        // isNew records whether this call created the slot, so a failure clears
                        // only a slot made here.
                        isNew = (anim = Animation.instances[ref]) == null;

                        if (isNew) {
                            anim = new Animation();
                            anim.parseData(id);
                            anim.animId = id;
                            Animation.instances[ref] = anim;
                        }

                        if (paletteIndex < 0 || paletteIndex >= anim.paletteSize) {
                            throw new Exception();
                        }

                        if (!anim.locked) {
                            int depLen = anim.resourceIds.length;
                            // Holds the dependencies that returned 1; if a later one returns 4,
                            // those are unloaded before the whole load fails.
                            int[] refs = new int[depLen];
                            for (int i = 0; i < depLen; i++) {
                                int dep = anim.resourceIds[i];
                                if (!isImageIndex(dep)) {
                                    r = ensureLoaded(dep, paletteIndex, true);
                                    if (r == 4) {
                                        for (int j = 0; j < depLen; j++) {
                                            if (refs[j] != 0) {
                                                unloadWith(refs[j], paletteIndex);
                                            }
                                        }
                                        throw new Exception();
                                    }
                                    if (r == 1) {
                                        refs[i] = dep;
                                    }
                                }
                            }
                        }

                        // The count is raised only after every dependency has loaded.
                        incRef(objRefCounts, ref);

                        // A 2 here still leaves the use counted, so the caller's release balances
                        // it.
                        return anim.isPaletteLoaded(paletteIndex) ? 1 : 2;

                    } catch (OutOfMemoryError error) {
                        collect();
                        if (collect) {
                            return ensureLoaded(id, paletteIndex, false);
                        }
                    } catch (Exception e) {
                    }
                    // Clears the slot so that a later call parses the animation again.
                    if (isNew) {
                        Animation.instances[ref] = null;
                    }
                    return 4;
                case 6:
                    try {
                        int idx = ref + paletteIndex;
                        if (GameState.images[idx] == null) {
                            // Sheet layout: an unsigned short n, then 4n bytes, then one 6-byte
                            // record (int offset, unsigned short length) per image in ref order
                            // from imageBase. The sheet is cached unpinned, so later images do not
                            // read the store again.
                            bytes = loadBytes(16113);
                            if (!cache.containsKey(new Integer(16113))) {
                                cacheData(16113, bytes, 0, bytes.length, false);
                            }

                            // For example, with n = 2 and idx = imageBase + 3, the record starts
                            // at 2 + 8 + 18 = 28.
                            int imgOffset = 2 + (GameUtils.readUnsignedShort(bytes, 0) << 2) + (idx - imageBase) * 6;

                            r = GameUtils.readInt(bytes, imgOffset);

                            imgOffset += 4;

                            GameState.images[idx] = Image.createImage(bytes, r, GameUtils.readUnsignedShort(bytes, imgOffset));
                        }
                        incRef(imageRefCounts, ref + paletteIndex);
                        return 1;
                    } catch (OutOfMemoryError error) {
                        collect();
                        if (collect) {
                            return ensureLoaded(id, paletteIndex, false);
                        }
                    } catch (Exception e) {
                    }
                    return 4;
                // Type 1 is a PNG packed with LZMA, which loadBytes unpacks (isImageType).
                case 1:
                case 10:
                    try {

                        int idx = ref + paletteIndex;
                        if (GameState.images[idx] == null) {
                            bytes = loadBytes(id);
                            // indexed PNG: copy the chosen alternate palette over the PLTE data
                            if (3 == GameUtils.readByte(bytes, 25) && paletteIndex > 0) {
                                int paletteLen = GameUtils.readInt(bytes, 33);
                                // PLTE ends its CRC at paletteLen + 45, which is where the next
                                // chunk's length sits; 4 bytes on is that chunk's type, which must
                                // match a fixed tag. It holds a count byte, then alternate
                                // palettes of paletteLen + 4 bytes each, data plus CRC.
                                int chunkPos = paletteLen + 45 + 4;
                                byte paletteCount;
                                if (GameUtils.readInt(bytes, chunkPos) == 1833976140
                                        && (paletteCount = GameUtils.readByte(bytes, chunkPos + 4)) > 0
                                        && paletteIndex - 1 < paletteCount) {
                                    byte[] palette = new byte[paletteLen + 4];
                                    // For example, with paletteLen 48 and paletteIndex 2 the copy
                                    // starts at chunkPos + 5 + 52. It overwrites the PLTE data and
                                    // its CRC at 41.
                                    System.arraycopy(bytes, chunkPos + 4 + 1 + (paletteIndex - 1) * (paletteLen + 4),
                                            palette, 0, paletteLen + 4);
                                    System.arraycopy(palette, 0, bytes, 41, paletteLen + 4);
                                }
                            }
                            GameState.images[idx] = Image.createImage(bytes, 0, bytes.length);
                        }
                        incRef(imageRefCounts, ref + paletteIndex);
                        return 1;
                    } catch (OutOfMemoryError error) {
                        collect();
                        if (collect) {

                            return ensureLoaded(id, paletteIndex, false);
                        }
                    } catch (Exception exception) {
                    }

                    return 4;
            }

            // Types with no case here return 1 without loading anything.
            return 1;
        }
    }

    /**
     * For example, with imageBase 100 and imageCount 50, a key whose ref is 100 to 149 counts as
     * an image.
     */
    public static boolean isImageIndex(int id) {
        int ref = idOf(id);

        if (imageBase <= ref && ref < imageBase + imageCount) {
            return true;
        }

        return false;
    }

    /**
     * Scans only the leading run of entries whose type is 6 or 10 and stops at the first other
     * type, so image entries have to come first in the table. It returns the key whose ref equals
     * imgId, or -99.
     */
    public static int resKeyOf(int imgId) {
        int offset;
        byte type;

        int limit = resourceTable.length / 6;

        for (int i = 0; i < limit; i++) {
            offset = i * 6;
            type = typeOf(offset);

            if (!(type == 6 || type == 10)) {
                break;
            }

            if (refOf(offset) == imgId) {
                return GameUtils.readUnsignedShort(resourceTable, offset);
            }
        }

        new StringBuffer().append("FETAL ERRORRRRRRRRRR..........NO THIS RES IMAGE IDX: ").append(imgId).toString();

        return -99;
    }

    /**
     * Linear search by key; -99 means not found, and the callers below test for it.
     */
    private static int indexOf(int id) {
        int limit = resourceTable.length / 6;
        for (int i = 0; i < limit; i++) {
            if (GameUtils.readUnsignedShort(resourceTable, i * 6) == id) {
                return i;
            }
        }

        new StringBuffer().append("FETAL ERRORRRRRRRRRR..........NO THIS RES KEY: ").append(id).toString();

        return -99;
    }

    public static int typeOfKey(int id) {
        int index = indexOf(id);
        if (index != -99) {
            return typeOf(index * 6);
        }
        return -1;
    }

    private static int offsetOf(int id) {
        int index = indexOf(id);
        if (index != -99) {
            return index * 6;
        }
        return -99;
    }

    public static int idOf(int id) {
        int index = indexOf(id);
        if (index != -99) {
            return refOf(index * 6);
        }
        return -99;
    }

    /**
     * Must run before isBundled, isAvailable, addMissingKeys or loadBytesOf read lcrData.
     */
    public static void loadLcr() {
        if (lcrData == null) {
            lcrData = readAll(openResource("/lcr"));
        }
    }

    /**
     * lcrData is a list of 3-byte entries: unsigned short key, then a byte. The first entry with
     * the key decides, and the key counts as bundled only when that byte equals revision.
     */
    private static boolean isBundled(int id, int revision) {
        int i = 0;
        while (i < lcrData.length) {
            int k = GameUtils.readUnsignedShort(lcrData, i);
            i += 2;
            int v = GameUtils.readByte(lcrData, i);
            i++;
            if (k == id) {
                if (v == revision) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * With store true, only the yj_keys record store is read and false is returned when it is
     * missing or empty. With store false the bundled "/keys" is the fallback. The fixed-key fields
     * are derived after the table is read, so the order of the reads matters.
     */
    public static boolean openKeys(boolean store) {
        boolean success = true;
        InputStream stream;

        try {
            byte[] bytes = null;

            keyStore = RecordStore.openRecordStore("yj_keys", false);
            bytes = keyStore.getRecord(1);
            if (bytes == null || bytes.length <= 0) {
                throw new Exception();
            }
            stream = new ByteArrayInputStream(bytes);
        } catch (Exception e) {
            if (store) {
                return false;
            }

            stream = openResource("/keys");
        }

        DataInputStream dataStream = new DataInputStream(stream);
        try {
            keyVersion = dataStream.readShort();

            // The count is a single unsigned byte, so the header lists at most 255 keys.
            int keyCount = dataStream.readUnsignedByte();
            keyIds = new int[keyCount];
            for (int i = 0; i < keyIds.length; i++) {
                keyIds[i] = dataStream.readUnsignedShort();
            }

            imageCount = dataStream.readShort();
            tileWidth = dataStream.readShort();
            tileHeight = dataStream.readShort();
            tileCount = dataStream.readShort();

            levelFlags = new byte[19];
            for (int i = 0; i < levelFlags.length; i++) {
                levelFlags[i] = dataStream.readByte();
            }
            // Everything after the 19 level bytes is the 6-byte-entry resource table.
            resourceTable = readAll(dataStream);

            imageBase = idOf(16113) + 1;
            bonusIndex = idOf(47765);
            iconSheetIndex = idOf(44104);
            scoreIndex = idOf(59702);
            lifeIndex = idOf(16144);
            mainImageIndex = idOf(28924);
            menuIndex = idOf(26813);
            soundIndex = idOf(51475);
            hudIndex = idOf(42031);
            bossIndex = idOf(35076);
            coinIndex = idOf(14436);
            itemIndex = idOf(43263);
            helpIndex = idOf(9594);
        } catch (IOException e) {
            success = false;
        } finally {
            // The store is closed whether or not parsing succeeded.
            if (keyStore != null) {
                try {
                    keyStore.closeRecordStore();
                    keyStore = null;
                } catch (Exception ex) {
                }
            }
        }
        return success;
    }

    /**
     * Deleting and recreating the store makes the file the only record, id 1, where openKeys reads
     * it. Failures propagate to the caller.
     */
    private static void writeKeys(byte[] bytes) throws RecordStoreException {
        if (keyStore != null) {
            keyStore.closeRecordStore();
        }

        keyStore = null;
        try {
            RecordStore.deleteRecordStore("yj_keys");
        } catch (Exception e) {
        }

        keyStore = RecordStore.openRecordStore("yj_keys", true);

        if (keyStore.getNumRecords() > 0) {
            keyStore.setRecord(1, bytes, 0, bytes.length);
        } else {
            keyStore.addRecord(bytes, 0, bytes.length);
        }
        keyStore.closeRecordStore();
    }

    /**
     * Opens the existing yj_res and rebuilds it when it is missing, when its next record id is
     * past 60000, or when the index size does not match the table. For example, a 600-byte table
     * has 100 entries and needs a 400-byte index.
     */
    public static void openResources() {
        try {
            resourceStore = RecordStore.openRecordStore("yj_res", false);
            if (resourceStore.getNextRecordID() > 60000) {
                throw new Exception();
            }

            resourceIndex = resourceStore.getRecord(1);

            if (resourceIndex == null || resourceIndex.length != (resourceTable.length / 6) << 2) {
                throw new Exception();
            }
        } catch (Exception e) {
            try {
                resetResources();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Deletes and recreates yj_res, then writes an all-zero index as record 1, which leaves every
     * slot empty.
     */
    private static void resetResources() throws RecordStoreException {
        if (resourceStore != null) {
            resourceStore.closeRecordStore();
        }
        resourceStore = null;
        try {
            RecordStore.deleteRecordStore("yj_res");
        } catch (Exception e) {
        }

        resourceStore = RecordStore.openRecordStore("yj_res", true);

        resourceIndex = new byte[(resourceTable.length / 6) << 2];

        if (resourceStore.getNumRecords() > 0) {
            resourceStore.setRecord(1, resourceIndex, 0, resourceIndex.length);
        } else {
            resourceStore.addRecord(resourceIndex, 0, resourceIndex.length);
        }
    }

    /**
     * Deletes both stores, so the next openKeys(false) reads the bundled key file and
     * openResources builds a fresh yj_res.
     */
    public static void closeAll() {
        if (keyStore != null) {
            try {
                keyStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        keyStore = null;
        try {
            RecordStore.deleteRecordStore("yj_keys");
        } catch (Exception e) {
        }
        if (resourceStore != null) {
            try {
                resourceStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        resourceStore = null;
        try {
            RecordStore.deleteRecordStore("yj_res");
        } catch (Exception e) {
        }
    }

    /**
     * Copies bytes from offset for len bytes into a new array. Only an entry with the same flag
     * bits is replaced. It returns false for null bytes or a zero length.
     */
    public static boolean cacheData(int id, byte[] bytes, int offset, int len, boolean pin) {

        if (bytes == null || len == 0) {
            return false;
        }

        Integer objId = new Integer(id | (pin ? CACHE_PINNED_FLAG : 0));

        if (cache.containsKey(objId)) {
            cache.remove(objId);
        }

        byte[] items = new byte[len];
        System.arraycopy(bytes, offset, items, 0, len);

        cache.put(objId, items);

        return true;
    }

    /**
     * Removes the first entry whose low 16 bits match id, whatever its flags.
     */
    public static void evictCache(int id) {
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            Integer o = (Integer) keys.nextElement();
            int key = o.intValue() & 0xffff;
            if (key == id) {
                cache.remove(o);
                return;
            }
        }
    }

    /**
     * Writes every cached entry to the store, using isInRange as its saveFlag, and saves the index
     * once at the end. The keys are collected first and removed after the enumeration. Entries are
     * removed even when storeResource returned false.
     */
    public static void flushCache() {
        Enumeration keys = cache.keys();

        Vector v = new Vector();

        byte[] bytes;
        while (keys.hasMoreElements()) {
            int idWithFlag = ((Integer) keys.nextElement()).intValue();
            Integer key = new Integer(idWithFlag);
            bytes = (byte[]) cache.get(key);
            storeResource(idWithFlag & 0xffff, bytes, 0, bytes.length, isInRange(idWithFlag & 0xffff));

            v.addElement(key);
        }

        try {
            resourceStore.setRecord(1, resourceIndex, 0, resourceIndex.length);
        } catch (Exception e) {
        }

        for (int i = 0; i < v.size(); i++) {
            cache.remove(v.elementAt(i));
        }
    }

    /**
     * Clears bit 14 in every non-zero flag word; for example, 0xC001 becomes 0x8001 and 0x4001
     * becomes 0x0001. It then saves the index as record 1.
     */
    public static void flushIndex() {
        short rec;
        for (int i = 0; i < resourceIndex.length; i += 4) {
            rec = GameUtils.readShort(resourceIndex, i);
            if (rec != 0) {
                GameUtils.writeShort(resourceIndex, i, rec & 0xBFFF);
            }
        }
        try {
            resourceStore.setRecord(1, resourceIndex, 0, resourceIndex.length);
        } catch (Exception e) {
        }
    }

    private static void clearSlot(int pos) {
        resourceIndex[pos + 1] = resourceIndex[pos] = 0;
        resourceIndex[pos + 3] = resourceIndex[pos + 2] = 0;
    }

    /**
     * The key must be in the table. makeRoom runs before the write and can delete other records.
     * The flag word is reset to a count of 1, with bit 14 set and bit 15 added when saveFlag is
     * true: 0xC001 or 0x4001. Only the in-memory index changes; flushCache, flushIndex or
     * closeStores write it out.
     */
    public static synchronized boolean storeResource(int id, byte[] bytes, int offset, int length, boolean saveFlag) {

        if (bytes == null || length <= 0) {
            return false;
        }

        int index = indexOf(id);
        if (index != -99) {
            int slotPos = index << 2;
            int recordId = GameUtils.readUnsignedShort(resourceIndex, slotPos + 2);

            if (!makeRoom(length)) {
                return false;
            }
            try {
                if (recordId == 0) {
                    recordId = resourceStore.addRecord(bytes, offset, length);
                } else {
                    resourceStore.setRecord(recordId, bytes, offset, length);
                }

                short refCount = 1;
                if (saveFlag) {
                    refCount = (short) (0x8000 | refCount);
                }

                GameUtils.writeShort(resourceIndex, slotPos, 0x4000 | refCount);
                resourceIndex[slotPos + 2] = (byte) ((recordId >> 8) & 0xFF);
                resourceIndex[slotPos + 3] = (byte) (recordId & 0xFF);

                return true;
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Returns the stored bytes and adds one to the slot's 14-bit use count. At 16382 the increment
     * would reach 16383, so nothing is written and the count stops there. A record that cannot be
     * read has its slot cleared.
     */
    private static byte[] readRecord(int id) {
        int index = indexOf(id);
        if (index != -99) {
            int slotPos = index << 2;
            final int recordId = GameUtils.readUnsignedShort(resourceIndex, slotPos + 2);
            if (recordId > 1) {
                short data = GameUtils.readShort(resourceIndex, slotPos);

                int flag = (data >> 14) & 3;

                int refCount = data & 0x3fff;

                if (++refCount < 16383) {
                    GameUtils.writeShort(resourceIndex, slotPos, ((flag << 14) | (refCount & 0x3fff)));
                }

                try {
                    return resourceStore.getRecord(recordId);
                } catch (Exception e) {
                    clearSlot(slotPos);
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 when the store is null or the query throws.
     */
    private static int freeSpace(RecordStore store) {
        if (store != null) {
            try {
                return store.getSizeAvailable() - store.getSize();
            } catch (Exception e) {
            }
        }

        return 0;
    }

    /**
     * Returns true at once when there is enough space. Otherwise it packs each slot as its index
     * in the high 16 bits and its flag word in the low 16. After the sort it frees unflagged slots
     * in order and stops at the first slot with bit 14 or 15 set. Space is checked after 10
     * deletions and then every 2 more, at 12, 14 and so on.
     */
    private static boolean makeRoom(int required) {

        int space = freeSpace(resourceStore);

        if (space > required) {
            return true;
        }

        int sourceId = 0;

        int[] indexes = new int[resourceIndex.length / 4];

        for (int i = 0; i < indexes.length; i++) {
            sourceId = (resourceIndex[i << 2] & 0xff) << 8;
            sourceId |= (resourceIndex[(i << 2) + 1] & 0xff);

            indexes[i] = (i << 16) | (sourceId & 0xffff);
        }

        GameUtils.sortUnsigned(0, indexes.length - 1, indexes);

        int cleaned = 0;

        int minCount = 4 + 6;

        int slotPos;
        int recordId;
        short data;

        for (int i = 0; i < indexes.length; i++) {
            slotPos = ((indexes[i] >> 16) & 0xffff) << 2;

            recordId = GameUtils.readUnsignedShort(resourceIndex, slotPos + 2);
            data = GameUtils.readShort(resourceIndex, slotPos);

            if (((data >> 14) & 3) != 0) {
                break;
            }

            if (recordId > 1) {
                try {
                    // The record is emptied before being deleted; the slot is cleared whether or
                    // not either call throws.
                    resourceStore.setRecord(recordId, emptyBytes, 0, 0);
                    resourceStore.deleteRecord(recordId);
                } catch (Exception e) {
                }

                clearSlot(slotPos);
                cleaned++;
            }

            if (cleaned >= minCount) {
                space = freeSpace(resourceStore);

                if (space > required) {
                    break;
                }

                minCount += 2;
            }
        }

        space = freeSpace(resourceStore);
        if (space > required) {
            return true;
        }

        return false;
    }

    /**
     * Clears slots whose record is missing, empty or unreadable, and slots that point at record 1.
     * The index is saved only when a data record was found missing.
     */
    public static void compact() {
        if (compacted) {
            return;
        }

        compacted = true;

        boolean modified = false;

        int recordId;
        byte[] record;

        for (int i = 0; i < resourceIndex.length; i += 4) {
            recordId = GameUtils.readUnsignedShort(resourceIndex, i + 2);

            if (recordId > 1) {
                try {

                    record = resourceStore.getRecord(recordId);
                    if (record == null || record.length <= 0) {
                        clearSlot(i);
                        modified = true;
                    }
                } catch (Exception e) {
                    clearSlot(i);
                    modified = true;
                }
            } else if (recordId == 1) {
                clearSlot(i);
            }
        }

        if (modified) {
            try {
                resourceStore.setRecord(1, resourceIndex, 0, resourceIndex.length);
            } catch (Exception e) {
            }
        }
    }

    private static boolean isImageType(int id) {
        if (typeOf(offsetOf(id)) == 1) {
            return true;
        }
        return false;
    }

    public static byte[] loadBytes(int id) {
        return loadBytesOf(id, true);
    }

    /**
     * Uses the first cache entry whose low 16 bits match id. A pinned entry that has not been sent
     * yet is re-keyed with bit 30, and its bytes are queued as an EventDispatcher event of type 2,
     * so each pinned entry goes out once. With decompress false the method stops there and returns
     * null.
     */
    public static byte[] loadBytesOf(int id, boolean decompress) {
        byte[] bytes = null;

        Enumeration keys = cache.keys();
        Integer finalKey = null;
        while (keys.hasMoreElements()) {
            Integer oldKey = (Integer) keys.nextElement();

            if ((oldKey.intValue() & 0xffff) == id) {
                finalKey = oldKey;
                break;
            }
        }

        if (finalKey != null && (bytes = (byte[]) cache.get(finalKey)) != null) {
            int idWithFlag = finalKey.intValue();
            if ((idWithFlag & CACHE_PINNED_FLAG) != 0 && (idWithFlag & 0x40000000) == 0) {
                cache.put(new Integer(0x40000000 | idWithFlag), bytes);

                cache.remove(finalKey);

                Packet packet = EventDispatcher.newPacket(true, id);
                packet.writeBytesRange(bytes, 0, bytes.length);
                EventDispatcher.enqueue(2, id, 0, packet.toBytes());
            }
        }

        if (!decompress) {
            return null;
        }

        if (bytes == null) {
            // Falls back to the store, which bumps the use count, and then to the bundled file
            // named by the id in hex (id 255 reads "/ff"), but only when lcr lists the current
            // revision.
            bytes = readRecord(id);
        }
        if (bytes == null && isBundled(id, revisionOf(offsetOf(id)))) {
            bytes = readAll(openResource("/" + Integer.toHexString(id)));
        }

        if (isImageType(id)) {
            if (bytes != null) {
                // Type 1 bytes stay compressed in the cache and the store and are unpacked on
                // every load.
                bytes = LzmaDecoder.decompress(bytes);
            }
        }

        return bytes;
    }

    /**
     * style is not read; the result is true only when the Animation at the key's ref exists and
     * has palette 0 loaded.
     */
    public static boolean isLoaded(int id, int style) {
        int index = idOf(id);

        if (Animation.instances[index] != null) {
            if (Animation.instances[index].isPaletteLoaded(0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the key is cached, stored under a record id above 1, or bundled with the table's
     * revision. It reads no bytes.
     */
    public static boolean isAvailable(int id) {
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            Integer oldKey = (Integer) keys.nextElement();
            int key = oldKey.intValue();
            key &= 0xffff;
            if (key == id) {
                return true;
            }
        }

        int index = indexOf(id);
        if (index != -99) {
            int recordId = GameUtils.readUnsignedShort(resourceIndex, (index << 2) + 2);
            if (recordId > 1) {
                return true;
            }

            return isBundled(id, revisionOf(index * 6));
        }

        return false;
    }

    /**
     * Walks table positions from indexOf(start) to indexOf(end), both ends included, and appends
     * each key that is neither stored nor bundled with a matching revision. It does not check for
     * keys already in the vector.
     */
    private static Vector addMissingKeys(Vector keys, int start, int end) {
        int startIndex = indexOf(start);
        int endIndex = indexOf(end);

        for (int i = startIndex; i <= endIndex; i++) {
            int recordId = GameUtils.readUnsignedShort(resourceIndex, (i << 2) + 2);
            int keyId;
            if (recordId > 1) {
                continue;
            }

            keyId = GameUtils.readUnsignedShort(resourceTable, (i * 6));

            if (!isBundled(keyId, revisionOf(i * 6))) {
                keys.addElement(new Integer(keyId));
            }
        }

        return keys;
    }

    /**
     * Any non-zero record id counts here, including 1, whereas isAvailable needs an id above 1.
     */
    public static boolean hasRecord(int id) {
        int slot = indexOf(id);
        short recordId;

        if (slot != -99 && (recordId = GameUtils.readShort(resourceIndex, (slot << 2) + 2)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps the data in a download-result packet and returns the value that network.send gives
     * back, which sendPendingKey uses as the reply sequence.
     */
    public static short enqueue(int imgId, int palIdx, byte[] data, boolean priority) {
        return GameState.network.send(Packet.createDownloadResult(imgId, palIdx, data), priority);
    }

    /**
     * Saves the index, then closes the resource store and the account store. Anything thrown ends
     * the sequence and is ignored.
     */
    public static void closeStores() {
        try {
            flushIndex();

            resourceStore.closeRecordStore();
            resourceStore = null;

            accountStore.closeRecordStore();
            accountStore = null;
        } catch (Throwable ex) {
        }
    }

    /**
     * characterType is not read. Record 1 must be exactly 40 bytes; otherwise the store is deleted
     * and a zeroed record is added, so every character slot starts unassigned. It returns false
     * only when even that add fails.
     */
    public static boolean openAccount(int characterType) {

        final int UNIT_SIZE = 4 * 10;

        try {
            boolean mismatch = false;

            mismatch = getAccountStore().getNumRecords() == 0;

            if (!mismatch) {
                try {
                    accountData = getAccountStore().getRecord(1);
                    if (accountData.length != UNIT_SIZE) {
                        resetAccount();
                        mismatch = true;
                    }
                } catch (RecordStoreException e) {
                    resetAccount();
                    mismatch = true;
                }
            }

            if (mismatch) {
                accountData = new byte[UNIT_SIZE];
                getAccountStore().addRecord(accountData, 0, accountData.length);
            }
        } catch (Throwable throwable) {
            resetAccount();
            accountData = new byte[UNIT_SIZE];
            try {
                getAccountStore().addRecord(accountData, 0, accountData.length);
            } catch (Exception err) {
                return false;
            }
        }

        return true;
    }

    /**
     * Closes and deletes yj_acc, leaving accountStore null so that getAccountStore reopens a fresh
     * store.
     */
    private static void resetAccount() {
        try {
            if (accountStore != null) {
                accountStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        accountStore = null;
        try {
            RecordStore.deleteRecordStore("yj_acc");
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Returns null for an empty record or a read that throws. allocAccountId may create the record
     * on first use.
     */
    public static byte[] loadAccount(int characterType) {
        byte[] data = null;
        try {
            data = getAccountStore().getRecord(allocAccountId(characterType));
        } catch (RecordStoreException e) {
        }

        if (data == null || data.length == 0) {
            return null;
        }

        return data;
    }

    /**
     * A null data argument stores an empty record. Failures, including a full store, are ignored.
     */
    public static void saveAccount(int characterType, byte[] data) {
        try {
            if (data == null) {
                getAccountStore().setRecord(allocAccountId(characterType), emptyBytes, 0, 0);
            } else {
                getAccountStore().setRecord(allocAccountId(characterType), data, 0, data.length);
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreException e) {
        }
    }

    private static RecordStore getAccountStore() throws RecordStoreException {
        if (accountStore == null) {
            accountStore = RecordStore.openRecordStore("yj_acc", true);
        }

        return accountStore;
    }

    /**
     * Needs accountData from openAccount. For example, character type 3 reads bytes 6 and 7, and
     * the 40 bytes cover types 0 to 19. An id of 0 gets a new empty record, whose id is written
     * back into record 1 immediately.
     */
    private static synchronized int allocAccountId(int characterType) throws RecordStoreException {
        int a = (characterType & 0xffff) << 1;
        int recordId = (accountData[a] & 0xff) << 8;
        recordId |= (accountData[a + 1] & 0xff);

        if (recordId == 0) {
            recordId = getAccountStore().addRecord(emptyBytes, 0, 0);

            accountData[a] = (byte) ((recordId >> 8) & 0xFF);
            accountData[a + 1] = (byte) (recordId & 0xFF);

            getAccountStore().setRecord(1, accountData, 0, accountData.length);
        }

        return recordId;
    }

    public static final String getText(int index) {
        return texts[index];
    }

    /**
     * Picks a random tip. The fixed string is returned while no type 8 resource has been loaded.
     */
    public static final String getTip() {
        if (tips != null) {
            int index = GameUtils.randomInRange(0, tips.length - 1);

            return tips[index];
        }
        return "欢迎进入御剑OL";
    }

    /**
     * A path starting with "/" is resolved from the jar root, and a missing resource gives null.
     */
    private static InputStream openResource(String s) {
        return ResourceStore.class.getResourceAsStream(s);
    }
}
