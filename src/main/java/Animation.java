/*
 * Holds one parsed animation resource, or with a character map a bitmap font, and draws it through
 * GameState.drawRegion. parseData unpacks a flat byte stream into fixed-size record tables:
 * bounds, part entries, groups, part records and frames. Drawing walks from a group to its part
 * entries to their bounds, so parseData must run before any getter or draw call. Parsed instances
 * are cached in the static instances array by resource slot, and ResourceStore tracks the images
 * each one holds per palette.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {
    /**
     * Eight bytes per frame: a short at 0 read by getFrameIndex, a short at 2 read by getFrameX,
     * and an int at 4 giving the frame's first part record. It stays null when the stream has no
     * frames.
     */
    private byte[] frameData = null;
    public byte[] header = null;
    /**
     * One byte list per frame, each naming the flag indices that markActions sets; null when the
     * stream's action flag is zero.
     */
    private byte[][] actionIds = null;
    /**
     * Ten bytes per part record: a value byte at 0, flip flags at 1 (bit 0 for x, bit 1 for y), x
     * and y shift shorts at 2 and 4, and a group index int at 6.
     */
    private byte[] partRecords = null;
    /**
     * Five bytes per group: a part count byte, then the int index of the group's first part entry.
     */
    private byte[] frameRecords = null;
    /**
     * Nine bytes per part entry: x and y offset shorts, a transform byte at 4 and a bounds index
     * int at 5.
     */
    private byte[] partEntries = null;
    /**
     * Ten bytes per bounds entry: resource slot index, source x, source y, width and height, all
     * shorts.
     */
    private byte[] bounds = null;
    /**
     * Resource ids in stream order; resourceSlots holds each one's ResourceStore.idOf slot at the
     * same index.
     */
    public int[] resourceIds = null;
    public int[] resourceSlots = null;
    /**
     * When set, releaseResources does nothing, and isPaletteLoaded reports true once the animation
     * is parsed.
     */
    public boolean locked = false;
    /**
     * Number of palettes that release frees and isPaletteLoaded accepts.
     */
    public byte paletteSize = 0;
    /**
     * Bounds index for each character code below 128; codes absent from the stream stay 0 and so
     * use bounds entry 0.
     */
    private byte[] charMap = null;

    /**
     * Cache of parsed animations, indexed by the ResourceStore.idOf slot of their resource id.
     */
    public static Animation[] instances;

    public int animId;

    /**
     * Drops the parsed tables and frees each palette's resources. releaseResources runs before
     * resourceIds is cleared because it iterates that array. A locked animation keeps its
     * resources but still loses its tables.
     */
    public final void release() {
        this.frameData = null;
        this.partRecords = null;
        this.frameRecords = null;
        this.partEntries = null;
        this.bounds = null;
        this.header = null;
        this.animId = -1;
        for (int i = 0; i < this.paletteSize; i++) {
            releaseResources(i, true);
        }
        this.resourceIds = null;
    }

    /**
     * Releases every non-image resource for one palette through ResourceStore. It does nothing
     * when locked or before parseData has filled resourceIds.
     */
    public final void releaseResources(int paletteIndex, boolean unload) {
        if (this.locked) {
            return;
        }
        if (this.resourceIds != null) {
            for (int i = 0; i < this.resourceIds.length; i++) {
                if (!ResourceStore.isImageIndex(this.resourceIds[i])) {
                    ResourceStore.release(this.resourceIds[i], unload, paletteIndex);
                }
            }
        }
    }

    /**
     * Skips the ResourceStore call when count is zero or negative.
     */
    public static void releaseSlot(int count, int paletteIndex) {
        if (count > 0) {
            ResourceStore.unloadWith(count, paletteIndex);
        }
    }

    /**
     * Reports true only when each non-image resource has its image in GameState.images at the
     * resource's slot plus palIdx; for example, slot 40 with palette 2 checks images[42]. An
     * unparsed animation reports false and a locked one true. A palette index out of range reports
     * false, and the message built there is discarded.
     */
    public final boolean isPaletteLoaded(int palIdx) {
        if (this.resourceIds == null) {
            return false;
        }
        if (this.bounds == null) {
            return false;
        }
        if (this.locked) {
            return true;
        }
        if (palIdx >= this.paletteSize) {
            new StringBuffer().append("Animation isLoaded  palette >= m_palSize: ").append(this.animId).append(" :").append(palIdx).append(" ").append(this.paletteSize).toString();
            return false;
        }
        for (int j = 0; j < this.resourceIds.length; j++) {
            if (!ResourceStore.isImageIndex(this.resourceIds[j]) && GameState.images[palIdx + ResourceStore.idOf(this.resourceIds[j])] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the cached animation for a fixed resource id, loading it at palette 0 and caching
     * the result on first use. A null result leaves the slot empty, so the next call tries again.
     */
    public static Animation getDefault() {
        int i = ResourceStore.idOf(52586);
        Animation anim;
        if ((anim = instances[i]) == null) {
            anim = load(52586, 0);
            instances[i] = anim;
        }
        return anim;
    }

    /**
     * Returns null when ensureLoaded reports status 4, otherwise the instance cached at the id's
     * slot.
     */
    public static Animation load(int resourceId, int palIdx) {
        int i = ResourceStore.idOf(resourceId);
        if (ResourceStore.ensureLoaded(resourceId, palIdx, true) == 4) {
            return null;
        }
        return instances[i];
    }

    /**
     * Reads the first byte of the part record that lies relIdx records after the frame's first
     * part record; for example, start 3 with relIdx 2 reads byte 50.
     */
    public final int getPartValue(int frameIdx, int relIdx) {
        int idx = getPartStart(frameIdx) + relIdx;
        return this.partRecords[idx * 10];
    }

    public final int getPartIndex(int frameIdx, int relIdx) {
        return getPartStart(frameIdx) + relIdx;
    }

    public final int getFrameIndex(int animIdx) {
        return GameUtils.readShort(this.frameData, (animIdx << 3));
    }

    public final int getHeaderValue(int i) {
        return GameUtils.readShort(this.header, i);
    }

    /**
     * The bounds getters multiply the entry index by the 10-byte record size; for example, entry
     * 3's width is the short at byte 36.
     */
    private int getSlotIndex(int entryIdx) {
        return GameUtils.readShort(this.bounds, entryIdx * 10);
    }

    private int getSrcY(int entryIdx) {
        return GameUtils.readShort(this.bounds, entryIdx * 10 + 4);
    }

    private int getSrcX(int entryIdx) {
        return GameUtils.readShort(this.bounds, entryIdx * 10 + 2);
    }

    private int getWidth(int entryIdx) {
        return GameUtils.readShort(this.bounds, entryIdx * 10 + 6);
    }

    private int getHeight(int entryIdx) {
        return GameUtils.readShort(this.bounds, entryIdx * 10 + 8);
    }

    public final int getFrameX(int animIdx) {
        return GameUtils.readShort(this.frameData, (animIdx << 3) + 2);
    }

    /**
     * Reads the int at byte 4 of the frame record; the other frame getters read the shorts at
     * bytes 0 and 2.
     */
    private int getPartStart(int animIdx) {
        return GameUtils.readInt(this.frameData, (animIdx << 3) + 4);
    }

    /**
     * Each table is stored as an int count followed by that many fixed-size records, copied whole.
     * The offset therefore advances by count times record size, and the tables must appear in
     * exactly this order.
     */
    public final void parseData(int resourceId) {
        int off;
        int i;
        byte[] data = ResourceStore.loadBytes(resourceId);
        int off2 = 0 + 4;
        int resCount = GameUtils.readInt(data, 0);
        this.resourceSlots = new int[resCount];
        this.resourceIds = new int[resCount];
        for (i = 0; i < this.resourceIds.length; i++) {
            this.resourceIds[i] = GameUtils.readInt(data, off2);
            off2 += 4;
            this.resourceSlots[i] = ResourceStore.idOf(this.resourceIds[i]);
        }
        int boundsCount = GameUtils.readInt(data, off2);
        off2 += 4;
        this.bounds = new byte[boundsCount * 10];
        GameUtils.copyBytesTo(data, off2, this.bounds);
        off = off2 + this.bounds.length;
        int partEntryCount = GameUtils.readInt(data, off);
        off += 4;
        this.partEntries = new byte[partEntryCount * 9];
        GameUtils.copyBytesTo(data, off, this.partEntries);
        off += this.partEntries.length;
        int groupCount = GameUtils.readInt(data, off);
        off += 4;
        // A zero group count adds no bytes and leaves frameRecords null.
        if (groupCount > 0) {
            this.frameRecords = new byte[groupCount * 5];
            GameUtils.copyBytesTo(data, off, this.frameRecords);
            off += this.frameRecords.length;
        }
        int partRecordCount = GameUtils.readInt(data, off);
        off += 4;
        this.partRecords = new byte[partRecordCount * 10];
        GameUtils.copyBytesTo(data, off, this.partRecords);
        off += this.partRecords.length;
        this.header = new byte[8];
        GameUtils.copyBytesTo(data, off, this.header);
        off += 8;
        int frameCount = GameUtils.readInt(data, off);
        off += 4;
        if (frameCount > 0) {
            this.frameData = new byte[frameCount << 3];
            GameUtils.copyBytesTo(data, off, this.frameData);
            off += this.frameData.length;
        }
        // A positive map type is followed by a character count byte and that many code and
        // bounds-index byte pairs.
        byte mapType = GameUtils.readByte(data, off);
        off++;
        if (mapType > 0) {
            // The map is indexed directly by character code, so it covers codes 0 to 127.
            this.charMap = new byte[128];
            byte charCount = GameUtils.readByte(data, off);
            off++;
            for (int i3 = 0; i3 < charCount; i3++) {
                this.charMap[GameUtils.readByte(data, off)] = GameUtils.readByte(data, off + 1);
                off += 2;
            }
        }
        // The trailing fields are a palette count byte, a short whose positive value marks the
        // animation locked, and an action flag byte. When that flag is positive, one
        // length-prefixed byte list follows for each frame.
        this.paletteSize = GameUtils.readByte(data, off);
        off++;
        this.locked = GameUtils.readShort(data, off) > 0;
        int off3 = off + 2;
        if (GameUtils.readByte(data, off3) > 0) {
            this.actionIds = new byte[frameCount][];
            int off4 = off3 + 1;
            for (int i4 = 0; i4 < frameCount; i4++) {
                byte len = GameUtils.readByte(data, off4);
                off4++;
                this.actionIds[i4] = new byte[len];
                GameUtils.copyBytesTo(data, off4, this.actionIds[i4]);
                off4 += len;
            }
        }
    }

    /**
     * Sets flags[x] to 1 for every x listed under each requested action id; null actions means
     * every frame index. Ids are masked to 0..255, so the non-negative test always passes. Ids
     * past the action table only build a discarded message. flags must be longer than the largest
     * listed index.
     */
    public final void markActions(byte[] actions, byte[] flags) {
        if (this.actionIds == null) {
            return;
        }
        if (actions == null) {
            actions = new byte[this.frameData.length / 8];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = (byte) i;
            }
        }
        int len = actions.length;
        for (int i2 = 0; i2 < len; i2++) {
            int actionId = actions[i2] & 255;
            if (actionId >= 0) {
                if (actionId >= this.actionIds.length) {
                    new StringBuffer().append("###########################################  MISTAKE EFFECT:   action id   ").append(actionId).toString();
                } else {
                    byte[] idSet = this.actionIds[actionId];
                    int len2 = idSet.length;
                    for (int i3 = 0; i3 < len2; i3++) {
                        flags[idSet[i3] & 255] = 1;
                    }
                }
            }
        }
    }

    /**
     * Draws group startIdx at x, y, unflipped and unshifted.
     */
    public final void draw(Graphics g, int x, int y, int startIdx, int[] idMap, int colorOff) {
        drawParts(g, x, y, startIdx, false, false, 0, 0, idMap, colorOff);
    }

    /**
     * Draws each part entry of one group. The image comes either from idMap, where a negative
     * entry skips the part, or from resourceSlots, where ids in ResourceStore's image range drop
     * the colour offset. With idMap the colour offset is always applied.
     */
    private void drawParts(Graphics g, int x, int y, int startIdx, boolean flipX, boolean flipY, int shiftX, int shiftY, int[] idMap, int colorOff) {
        int cnt = this.frameRecords[startIdx * 5];
        int startOff = GameUtils.readInt(this.frameRecords, (startIdx * 5) + 1);
        int appliedColorOff = colorOff;
        for (int i = 0; i < cnt; i++) {
            int boundsIdx = GameUtils.readInt(this.partEntries, ((startOff + i) * 9) + 5);
            int slot = getSlotIndex(boundsIdx);
            int actualId;
            if (idMap != null) {
                if ((actualId = idMap[slot]) < 0) {
                    continue;
                }
            } else {
                actualId = this.resourceSlots[slot];
                // ids inside the shared image range are drawn without the colour offset
                if (colorOff > 0 && ResourceStore.imageBase <= actualId && actualId < ResourceStore.imageBase + ResourceStore.imageCount) {
                    appliedColorOff = 0;
                } else {
                    appliedColorOff = colorOff;
                }
            }
            int offX = GameUtils.readShort(this.partEntries, (startOff + i) * 9);
            int offY = GameUtils.readShort(this.partEntries, ((startOff + i) * 9) + 2);
            int transform = this.partEntries[((startOff + i) * 9) + 4];
            int partX = getSrcX(boundsIdx);
            int partY = getSrcY(boundsIdx);
            int partW = getWidth(boundsIdx);
            int partH = getHeight(boundsIdx);
            // For transforms 4 to 7 the drawn width is the stored height, so a flip mirrors across
            // the other extent and toggles the other low bit.
            boolean swapWH = transform > 3;
            int newOffX = offX;
            int newOffY = offY;
            // Mirroring maps the span offX..offX+w to -offX-w..-offX; for example, offX 5 with
            // width 10 gives -15, so the part covers -15 to -5.
            if (flipX) {
                if (swapWH) {
                    newOffX = (-offX) - partH;
                    transform ^= 1;
                } else {
                    newOffX = (-offX) - partW;
                    transform ^= 2;
                }
            }
            if (flipY) {
                if (swapWH) {
                    newOffY = (-offY) - partW;
                    transform ^= 2;
                } else {
                    newOffY = (-offY) - partH;
                    transform ^= 1;
                }
            }
            // The part-record shift is mirrored with the parts so the whole group flips about x and y.
            int px = x + newOffX + (flipX ? -shiftX : shiftX);
            int py = y + newOffY + (flipY ? -shiftY : shiftY);
            int drawW = (transform & 4) > 0 ? partH : partW;
            int drawH = (transform & 4) > 0 ? partW : partH;
            // A part is skipped unless its drawn rectangle touches the view from 0 to VIEW_WIDTH
            // and from 0 to VIEW_HEIGHT.
            if (px + drawW >= 0 && px <= GameState.VIEW_WIDTH && py + drawH >= 0 && py <= GameState.VIEW_HEIGHT) {
                GameState.drawRegion(g, actualId + appliedColorOff, partX, partY, partW, partH, transform, px, py);
            }
        }
    }

    /**
     * Draws the group named by a part record and passes on the record's shift. The record's flip
     * bits combine with the caller's by XOR, so a flipped record drawn flipped appears unflipped.
     */
    public final void drawPart(Graphics g, int x, int y, boolean flipX, boolean flipY, int partIdx, int[] idMap, int colorOff) {
        int animIdx = 0;
        try {
            // If the group index cannot be read, group 0 is drawn.
            animIdx = GameUtils.readInt(this.partRecords, (partIdx * 10) + 6);
        } catch (Exception e) {
        }
        byte flags = this.partRecords[(partIdx * 10) + 1];
        drawParts(g, x, y, animIdx, ((flags & 1) == 1) ^ flipX, (((flags & 2) >> 1) == 1) ^ flipY,
                GameUtils.readShort(this.partRecords, (partIdx * 10) + 2), GameUtils.readShort(this.partRecords, (partIdx * 10) + 4), idMap, colorOff);
    }

    /**
     * Loads every preload id at palette 0 and discards the results.
     */
    public static void loadAll() {
        for (int i = 0; i < ColorPalette.preloadAnimationIds.length; i++) {
            load(ColorPalette.preloadAnimationIds[i], 0);
        }
    }

    /**
     * Returns the height of bounds entry 0, which drawText also uses for vertical anchoring.
     */
    public final int getAnimHeight() {
        return getHeight(0);
    }

    /**
     * Spaces count 3 pixels and codes 128 and above count 0. For example, "A B" with glyph widths
     * 6 and 7 measures 16. A character map is required.
     */
    public final int measureText(String text) {
        int w = 0;
        for (int ci = 0; ci < text.length(); ci++) {
            char cv = text.charAt(ci);
            if (cv == ' ') {
                w += 3;
            } else {
                w += cv >= 128 ? 0 : getWidth(this.charMap[cv]);
            }
        }
        return w;
    }

    /**
     * The low two anchor bits divide the text width, and the next two divide the height of bounds
     * entry 0. Value 1 shifts by the whole amount and 2 by half; for example, width 30 with low
     * bits 2 moves x left by 15. Glyphs are drawn untransformed without a colour offset, and codes
     * 128 and above are skipped without advancing.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        int ax = (anchor & 1) | (anchor & 2);
        int ay = ((anchor >> 2) & 1) | ((anchor >> 2) & 2);
        if (ax > 0) {
            x += (-measureText(text)) / ax;
        }
        if (ay > 0) {
            y += (-getHeight(0)) / ay;
        }
        for (int ci = 0; ci < text.length(); ci++) {
            char cv = text.charAt(ci);
            if (cv == ' ') {
                x += 3;
            } else if (cv < 128) {
                byte cIdx = this.charMap[cv];
                int slot = getSlotIndex(cIdx);
                int srcX = getSrcX(cIdx);
                int srcY = getSrcY(cIdx);
                int w = getWidth(cIdx);
                int h = getHeight(cIdx);
                GameState.drawRegion(g, this.resourceSlots[slot], srcX, srcY, w, h, 0, x, y);
                x += w;
            }
        }
    }
}
