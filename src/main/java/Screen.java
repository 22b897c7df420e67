/*
 * Runs one menu window whose whole layout lives in a byte array of fixed-offset entries, which
 * loadData parses once along with the window's sprites, animations, images, scroll panels and
 * string tables. Each frame, paintFrame applies the auto-close rules and held scrolling, then
 * paintContent walks the entries from offset 29 through drawEntry, which reads the entry at the
 * shared cursor field, draws it and consumes keys aimed at it, setting handled so later steps skip
 * that input. The selection is an entry offset kept in selected; moveSelection, changeSelection
 * and onSelectionChanged move it, swap soft-key dialogs and open or close the text input box.
 * Pointer input enters through pressStart, dragTo and pressEnd, which share static touch state and
 * route taps through handleKey to handlePointer, forwarding from a tab host (type 5568) to its
 * active page. Entry accessors add a field offset to an entry's start, so callers must pass the
 * offset where an entry begins, not an index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Screen {

    // layout offset of the drop-down list whose popup is open, -1 if none
    private short focusIndex = -1;
    /**
     * Set when an entry or handler has consumed this frame's input; paintFrame clears it, and each
     * later key check tests it first.
     */
    public boolean handled = false;

    /**
     * Side table of per-entry data, addressed by offsets stored in the layout: string id lists,
     * wrapped-line caches and the mode-2 scroll direction byte.
     */
    protected byte[] indexData = null;
    /**
     * Slots in Animation.instances for the animations loaded by loadData, indexed by the numbers
     * stored in entries.
     */
    protected short[] resourceIds = null;
    /**
     * Sprites owned by this screen; a slot stays null when its id in the blob was -1.
     */
    private GameUnit[] sprites = null;
    /**
     * A 29-byte header followed by the entries; every entry offset used in this class points into
     * this array.
     */
    protected byte[] layout = null;
    /**
     * Soft-key blocks of four shorts, addressed by the short at +16 of an entry or of the header.
     */
    private byte[] extraData = null;
    /**
     * Image slots, filled by setImage and drawn by type 19 entries.
     */
    private Image[] images = null;
    /**
     * Scroll panels for type 11 entries, each named by its entry's byte at +22.
     */
    protected ScrollPanel[] items = null;
    /**
     * Per-resource release switches that destroy reads in a fixed order.
     */
    private boolean[] enabledFlags = null;

    /**
     * paintFrame draws and reacts only while this is true.
     */
    public boolean active = false;
    /**
     * Offset of the entry being drawn. drawEntry and its helpers read fields relative to it, and
     * drawEntries moves it through a group.
     */
    private int cursor;
    /**
     * Offset of the selected entry in layout, or -1 when nothing is selected.
     */
    public int selected = -1;
    /**
     * Starting point of backward searches in moveSelection; refresh sets it to the first entry it
     * selects.
     */
    private int previousSelected;
    /**
     * Screen type from the first short of the header; 5568 marks a tab host whose parentIndex is
     * its active page.
     */
    public short type;
    /**
     * While false, isKeyHit, isKeyDown and isKeyPressed all return false, so the screen ignores
     * keys.
     */
    protected boolean focused;
    /**
     * Set from header flag bit 1; an invisible screen never gains focus in refresh.
     */
    public boolean visible;
    private boolean wrap = false,
            verticalKeys = true;
    public byte timer;
    /**
     * Screen id link: for a tab host, its active page; for a page, the ownerIndex given to
     * setOptions; -1 when there is none.
     */
    public byte parentIndex = -1;
    /**
     * Usually a Record that holds grid record arrays by slot; clearScript releases it.
     */
    private Object script;
    /**
     * Frames left before the bottom ticker moves on. It is static, so one countdown serves every
     * screen.
     */
    public static int scrollTimer;
    /**
     * Index of the state label the ticker shows, shared by all screens.
     */
    private static int textIndex;
    /**
     * True while a custom ticker text set through setScrollText is shown in place of the state
     * labels.
     */
    private static boolean scrolling = false;
    /**
     * Pixel width of the current ticker text, which decides between the centred and the sliding
     * display.
     */
    private static int textWidth;

    /**
     * Direction of a sliding ticker: true while it moves left.
     */
    private static boolean scrollLeft = true;

    /**
     * Horizontal shift of a sliding ticker; it ranges from 131 - textWidth up to 1.
     */
    private static int scrollOffset;

    /**
     * Tab labels of a tab host, set by setOptions and read by drawTabs and handlePointer.
     */
    private String[] labels;
    public byte[] childIds;
    /**
     * Time at which the next hold-scroll step is due.
     */
    private static long lastTapTime;
    /**
     * True once a touch has become a drag of a scroll bar thumb.
     */
    private static boolean swiped;
    /**
     * Last pointer y that dragTo used for scrolling.
     */
    private static int lastY;
    /**
     * Pointer y at the press, measured against the 20-pixel drag threshold.
     */
    private static int startY;
    /**
     * Pointer y that a hold-scroll moves toward, or -1 when no hold is running.
     */
    private static int scrollPos = -1;
    /**
     * Offset of the scroll bar entry under the pointer, or -1 if there is none.
     */
    private static int hotItem = -1;
    /**
     * Selection at the time of the last press, so a release can tell whether the same entry was
     * tapped.
     */
    private static int pressedItem = -1;
    /**
     * True between pressStart and pressEnd.
     */
    private static boolean touching = false;
    private static boolean dragged = false;

    public final Object getScript() {
        return script;
    }

    public final void setScript(Object _script) {
        script = _script;
    }

    /**
     * Releases the contents of a Record script before dropping it; any other object is simply
     * dropped.
     */
    public final void clearScript() {
        if (script instanceof Record) {
            ((Record) script).releaseAll();
        }
        script = null;
    }

    /**
     * Builds the screen from a serialized blob starting at start in menudata, then decodes the
     * header fields that paintContent and the navigation code depend on.
     */
    public final void loadData(byte[] menudata, int start) {
        byte[] bytes;
        short size;
        try {
            int index = start;
            // The blob starts with an int length and the layout bytes. Each later block is a short
            // count or size followed by its data, read in this fixed order: extra data, sprite
            // ids, animation ids, index data, image count, panels, enabled flags.
            layout = new byte[GameUtils.readInt(menudata, index)];
            index += 4;
            GameUtils.copyBytesTo(menudata, index, layout);
            index += layout.length;
            size = GameUtils.readShort(menudata, index);
            index += 2;
            // A size of 0 or less leaves that array null, and later code checks for null before
            // using it.
            if (size > 0) {
                extraData = new byte[size];
                GameUtils.copyBytesTo(menudata, index, extraData);
                index += size;
            }

            size = GameUtils.readShort(menudata, index);
            index += 2;
            if (size > 0) {
                sprites = new GameUnit[size];
                for (int i = 0; i < sprites.length; i++) {
                    int id = GameUtils.readInt(menudata, index);
                    index += 4;
                    if (id != -1) {
                        sprites[i] = new GameUnit();
                        sprites[i].setSpriteType(id);
                        // Bit 512 marks the sprite's frame as still to be applied; drawEntry
                        // applies the frame on the first draw and clears the bit.
                        sprites[i].addBits(512);
                    }
                }
            }

            size = GameUtils.readShort(menudata, index);
            index += 2;
            if (size > 0) {
                resourceIds = new short[size];
                for (int i = 0; i < resourceIds.length; i++) {
                    int resourceId = GameUtils.readInt(menudata, index);
                    index += 4;
                    if (resourceId != -1) {
                        // The animation is loaded and its store slot is kept. An id of -1 leaves
                        // the slot at the short default of 0.
                        Animation.load(resourceId, 0);
                        resourceIds[i] = (short) ResourceStore.idOf(resourceId);
                    }
                }
            }

            size = GameUtils.readShort(menudata, index);
            index += 2;
            if (size > 0) {
                indexData = new byte[size];
                GameUtils.copyBytesTo(menudata, index, indexData);
                index += size;
            }

            size = GameUtils.readShort(menudata, index);
            index += 2;
            if (size > 0) {
                // Images are only allocated here; setImage fills them later.
                images = new Image[size];
            }

            size = GameUtils.readShort(menudata, index);
            index += 2;
            if (size > 0) {
                items = new ScrollPanel[size];
                for (int i = 0; i < items.length; i++) {
                    items[i] = new ScrollPanel();
                    // Each panel reports to this screen and starts marked as a focused sub-panel;
                    // drawEntry rewrites hasFocus on every draw.
                    items[i].listener = this;
                    items[i].hasFocus = true;
                    items[i].isSubPanel = true;
                    short width = GameUtils.readShort(menudata, index);
                    index += 2;
                    short height = GameUtils.readShort(menudata, index);
                    index += 2;
                    items[i].setSize(width, height);
                    size = GameUtils.readShort(menudata, index);
                    index += 2;
                    bytes = new byte[size];
                    // A panel with 0 bytes of data is sized but never loaded.
                    if (bytes.length > 0) {
                        GameUtils.copyBytesTo(menudata, index, bytes);
                        items[i].load(bytes);
                        index += size;
                    }
                }
            }

            // One count byte, then one boolean byte per flag; destroy reads the flags in order.
            enabledFlags = new boolean[GameUtils.readByte(menudata, index)];
            index++;
            for (int i = 0; i < enabledFlags.length; i++) {
                enabledFlags[i] = GameUtils.readBoolean(menudata, index);
                index++;
            }
        } catch (Exception e) {
        }
        // cursor is still 0 on a newly created screen, so type is the first short of the header.
        // Header flags at offset 2: bit 1 makes the screen visible, 0x40 lets navigation wrap, and
        // 0x80 switches navigation from up/down to left/right. The byte at 23 seeds the auto-close
        // timer.
        type = getShort(cursor);
        int flags = getInt(2);
        visible = (flags & 1) != 0;
        wrap = (flags & 0x40) != 0;
        verticalKeys = (flags & 0x80) == 0;
        timer = getByte(23);
    }

    /**
     * Ignored when the blob declared no images; otherwise itemIndex must lie within the declared
     * count.
     */
    public final void setImage(int itemIndex, Image value) {
        if (images == null) {
            return;
        }
        images[itemIndex] = value;
    }

    /**
     * Zeroes the short in indexData at the entry's target (+18); a target of -1 leaves indexData
     * alone.
     */
    public final void clearIndexValue(int entry, int position, int index) {
        short offset;
        if ((offset = getShort(entry + 18)) != -1) {
            GameUtils.writeShort(indexData, offset, 0);
        }
    }

    public final void setByte(int offset, int value) {
        GameUtils.writeByte(layout, offset, value);
    }

    public final void setShort(int offset, int value) {
        GameUtils.writeShort(layout, offset, value);
    }

    public final void setInt(int offset, int value) {
        GameUtils.writeInt(layout, offset, value);
    }

    /**
     * A flag is stored as a whole byte, 1 or 0, and isFlag reads it back with
     * GameUtils.readBoolean.
     */
    public final void setFlag(int offset, boolean value) {
        GameUtils.writeByte(layout, offset, (value ? 1 : 0));
    }

    public final boolean isFlag(int offset) {
        return GameUtils.readBoolean(layout, offset);
    }

    public final byte getByte(int offset) {
        return layout[offset];
    }

    public final short getShort(int offset) {
        return GameUtils.readShort(layout, offset);
    }

    private int getInt(int offset) {
        return GameUtils.readInt(layout, offset);
    }

    /**
     * Recomputes a grid entry's row count and its scroll bar's content height after the number of
     * cells changes. +24 is cells per row and must be positive, +29/+30 are cell size and gap, and
     * +22 holds the offset of the scroll bar entry that takes the new height. E.g. 7 cells at 3
     * per row give 2 + 1 = 3 rows, and with 20-pixel cells and 4-pixel gaps the height is 24 * 3 -
     * 4 = 68.
     */
    public final void setGridItems(int position, int count, int selection) {
        // number of rows needed for the items
        byte rowSize = getByte(position + 24);
        int rows = count / rowSize + ((count % rowSize != 0) ? 1 : 0);
        setByte(position + 25, rows);
        short list = getShort(position + 22);
        // total height: rows of cell plus gap, without the trailing gap
        int totalHeight = (layout[position + 29] + layout[position + 30]) * rows - layout[position + 30];
        // A selection of 0 also scrolls the list back to its top by zeroing the scroll bar's
        // offset at +24.
        if (selection == 0) {
            setShort(list + 22, totalHeight);
            setShort(list + 24, 0);
        }
        setShort(list + 22, totalHeight);
        // A selection past the new count falls back to the first cell; e.g. selection 5 with 3
        // cells becomes 0.
        if (selection >= count) {
            selection = 0;
        }
        setShort(position + 27, selection);
        // Bit 1 (focusable) is set only when the grid has cells, so navigation skips an empty
        // grid. MenuBuilder.refreshItem is then told about the entry.
        setEntryFlag(position, 1, count > 0);
        MenuBuilder.refreshItem(this, position);
    }

    /**
     * Reads +28, where scrollEntry stores a list's row count.
     */
    public final int getCount(int position) {
        return getShort(position + 28);
    }

    public final void scrollIfOutside(int position, int index, int previousIndex, int itemHeight, int viewHeight) {
        // Offsets are stored as 0 or negative, so abs gives the pixels scrolled. previousIndex is the
        // previous row (drawOptions passes oldSelected), so the amount is the number of rows moved
        // times itemHeight. E.g. moving from row 3 to row 4 with 20-pixel rows scrolls 20.
        int scrollOffset = Math.abs(GameUtils.readShort(layout, position + 24));
        // The row's bottom lies below the visible part, so the list scrolls down.
        if ((index + 1) * itemHeight > scrollOffset + viewHeight) {
            setItemBounds(1, Math.abs((index - previousIndex) * itemHeight), position, true);
            return;
        }
        // The row's top lies above the visible part, so the list scrolls up.
        if (index * itemHeight < scrollOffset) {
            setItemBounds(0, Math.abs((index - previousIndex) * itemHeight), position, true);
        }
    }

    /**
     * Refreshes every top-level entry of one type from live game data: grids (5) reload their
     * records, text boxes (7) restart their scroll, counters (10) rewrite their number and
     * checkboxes (20) re-read their flag. A group (17) is stepped over by its stored size, so
     * entries inside groups are never visited.
     */
    public final void runEntriesOfType(int targetType) {
        int offset = 29;
        while (offset < layout.length) {
            int type;
            // type is assigned before the comparison, so it holds this entry's type even when it
            // does not match, and it drives the size step at the end of the loop.
            if ((type = getShort(offset) & 63) == targetType) {
                if (type == 5) {
                    byte slot = getByte(offset + 26);
                    byte table = getByte(offset + 34);
                    // Negative tables and tables 8, 15 and 16 are left alone. For the others the
                    // records come from Player.itemsByCategory, whose second argument is true only
                    // for tables 9 and 10.
                    if (table >= 0 && table != 8 && (table < 15 || table > 16)) {
                        Record parentRecord = (Record) script;
                        Record[] children;
                        if ((children = Player.itemsByCategory(table, (table == 9) || (table == 10))) == null || children.length <= 0) {
                            // An empty or missing table closes the whole window when the entry has
                            // flag 0x40000, and the walk stops there.
                            if ((getInt(offset + 2) & 0x40000) != 0) {
                                MenuBuilder.closeWindow(this);
                                return;
                            }
                            // A table that has not arrived yet is shown as an empty one.
                            if (children == null) {
                                children = new Record[0];
                            }
                        }
                        // The records go into the script Record under the slot byte at +26, where
                        // getScriptArray and getCurrentScript find them, so script must be a
                        // Record at this point.
                        parentRecord.setValue(slot, children);
                        Record.updateAvailability(children);
                        // The grid is resized with its current selection from +27; setGridItems
                        // resets that selection to 0 if it no longer fits.
                        setGridItems(offset, children.length, getShort(offset + 27));
                        // An empty grid has just lost bit 1, so the selection is dropped and moved
                        // to the first focusable entry. onSelectionChanged runs only when that
                        // move found one.
                        if (children.length <= 0) {
                            selected = -1;
                            if (moveSelection(1, false)) {
                                onSelectionChanged(-1, selected);
                            }
                        }
                    }
                } else if (type == 7) {
                    // Zeroing +31 puts the text box's scroll offset back to its start.
                    setShort(offset + 31, 0);
                } else if (type == 10) {
                    byte number;
                    if ((number = getByte(offset + 28)) > 0) {
                        byte[] value = new byte[4];
                        // Counter number n is read from Player.counters[n + 21]; a number of 0
                        // or below leaves the text unchanged. The value passes through a 4-byte
                        // buffer and NetworkClient.readBigEndian before it becomes text.
                        GameUtils.writeInt(value, 0, Player.statValues[number + 22 - 1]);
                        setText(offset + 22, "" + NetworkClient.readBigEndian(value, 0, 4));
                    }
                } else if (type == 20) {
                    // The checkbox state at +25 follows the player flag bit numbered by the byte
                    // at +27.
                    setFlag(offset + 25, Player.hasFlagBit(getByte(offset + 27)));
                }
            }
            // A group is passed as a whole using its size at +22.
            if (type == 17) {
                offset += getShort(offset + 22);
                continue;
            }
            offset += ColorPalette.entrySizes[type];
        }
    }

    /**
     * Sets how many rows a list entry (type 13) holds and which row is current, scrolls the list
     * so that row is visible, and returns the new content height. The row template screen comes
     * from the id at +24 and the list's scroll bar entry from +22. The count goes to +28 and the
     * row to +26, the template's text boxes are reset, and the select handler with id +25 receives
     * the row.
     */
    public final int scrollEntry(int offset, int rowSize, int row) {
        short entryOffset = getShort(offset + 22);
        Screen subMenu;
        // contentHeight is the full content height, the row template's height times rowSize. E.g.
        // 30-pixel rows and 8 rows give 240.
        int contentHeight = (subMenu = MenuBuilder.findScreen(getByte(offset + 24))).getHeight(0) * rowSize;
        setShort(entryOffset + 22, contentHeight);
        // Values of row outside 1..rowSize-1 become 0, which puts
        // the list back at its top.
        if (row >= rowSize || row <= 0) {
            row = 0;
        }
        // Scrolling is worked out only when a row past the first is chosen and the content is
        // taller than the list entry itself; otherwise the list goes to its top.
        if (row > 0 && contentHeight > getHeight(offset)) {
            int scroll;
            int absScroll = Math.abs(scroll = GameUtils.readShort(layout, entryOffset + 24));
            int rowOffset;
            // rowOffset is how far the row's bottom lies below the view. E.g. 30-pixel rows, a
            // view of 100, scroll 0 and row 5 give 6 * 30 - (0 + 100) = 80, so the list scrolls
            // down 80 to offset -80.
            if ((rowOffset = (row + 1) * subMenu.getHeight(0) - (absScroll + GameUtils.readShort(layout, entryOffset + 12))) > 0) {
                setItemBounds(1, Math.abs(rowOffset), entryOffset, true);
            }
            int scrollOffset;
            // scrollOffset is how far the row's top lies above the view. E.g. scroll -200 with
            // 30-pixel rows and row 2 gives 200 - 60 = 140, so the list scrolls up 140.
            if ((scrollOffset = absScroll - row * subMenu.getHeight(0)) > 0) {
                setItemBounds(0, scrollOffset, entryOffset, true);
            }
            scroll = GameUtils.readShort(layout, entryOffset + 24);
            short viewHeight = GameUtils.readShort(layout, entryOffset + 12);
            short totalHeight = GameUtils.readShort(layout, entryOffset + 22);
            // The offset is clamped between viewHeight - totalHeight (view height minus content
            // height, the most negative value) and 0, the same range setItemBounds keeps.
            if (scroll > 0) {
                scroll = 0;
            } else if (scroll < viewHeight - totalHeight) {
                scroll = viewHeight - totalHeight;
            }
            setShort(entryOffset + 24, scroll);
        } else {
            setShort(entryOffset + 24, 0);
        }
        // Count and row are stored only after scrolling. The template's type 7 text boxes are then
        // rewound so they start over for the new content.
        setShort(offset + 28, rowSize);
        setShort(offset + 26, row);
        subMenu.runEntriesOfType(7);
        MenuBuilder.handleSelect(getByte(offset + 25), row);
        return contentHeight;
    }

    public final int getValueIndex(int itemIndex, boolean force) {
        // The value at +26 is returned only for the selected entry, or when force is set, and
        // only while the count at +28 is positive. Otherwise the result is -1.
        if ((itemIndex == selected || force) && getShort(itemIndex + 28) > 0) {
            return getShort(itemIndex + 26);
        }
        return -1;
    }

    /**
     * Changes the bits of mask in the entry's flags at +2 only when they are not already in the
     * wanted state. Clearing subtracts the mask, which equals clearing only for a single-bit mask;
     * e.g. flags 0x9 with mask 1 cleared give 0x8.
     */
    public final void setEntryFlag(int index, int mask, boolean enabled) {
        int flags;
        int maskedValue = (flags = getInt(index + 2)) & mask;
        if (enabled && maskedValue == 0) {
            setInt(index + 2, flags | mask);
            return;
        }
        if (!enabled && maskedValue > 0) {
            setInt(index + 2, flags - mask);
        }
    }

    /**
     * Stores a colour at offset as an index into the shared ColorPalette, reusing an identical
     * colour or appending a new one. E.g. with paletteSize 5 and no match, the colour goes to slot
     * 5, paletteSize becomes 6 and the byte written is 5.
     */
    public final void setColor(int offset, int color) {
        int colorIndex = -1;
        int i;
        for (i = 0; i < ColorPalette.paletteSize; i++) {
            if (ColorPalette.colorPalette[i] == color) {
                colorIndex = i;
                break;
            }
        }
        if (colorIndex != -1) {
            setByte(offset, colorIndex);
            return;
        }
        // The array grows only when the next free slot lies past its end.
        if (i >= ColorPalette.colorPalette.length) {
            ColorPalette.colorPalette = GameUtils.growArray(ColorPalette.colorPalette);
        }
        ColorPalette.colorPalette[i] = color;
        ColorPalette.paletteSize++;
        setByte(offset, i);
    }

    /**
     * The layout holds only a text id at offset; the string goes into the global
     * ResourceStore.texts, so every entry sharing that id shows the new text.
     */
    public final void setText(int offset, String text) {
        ResourceStore.texts[GameUtils.readShort(layout, offset)] = text;
    }

    /**
     * Returns the zero-based rank of the selected entry among entries that are both shown (flag 8)
     * and focusable (flag 1), counted in layout order from 29. The result is -1 when nothing is
     * selected or the walk never lands on the selected offset.
     */
    public final int getSelectedPosition() {
        if (selected == -1) {
            return -1;
        }
        int flags;
        int position = -1;
        for (int i = 29; i < layout.length; i += ColorPalette.entrySizes[getShort(i) & 63]) {
            if (((flags = getInt(i + 2)) & 8) != 0 && (flags & 1) != 0) {
                position++;
            }
            if (selected == i) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Draws the children of a group entry (type 17); they follow the group's 24-byte header and
     * end at the size stored at +22. Children are placed relative to the group's own x/y.
     */
    private int drawEntries(Graphics g, int groupOffset, int dstX, int dstY) {
        short groupSize = getShort(groupOffset + 22);
        int offsetX = getShort(groupOffset + 6);
        int offsetY = getShort(groupOffset + 8);
        cursor = groupOffset + 24;
        int endOffset = groupOffset + groupSize;
        dstX += offsetX;
        dstY += offsetY;
        while (cursor < endOffset) {
            cursor += drawEntry(g, dstX, dstY);
        }
        // cursor already sits at the group's end; drawEntry passes this 0 back, so the caller's
        // loop adds nothing and does not skip past the next entry.
        return 0;
    }

    /**
     * Draws the entry at cursor relative to the given origin, handles any key aimed at it while it
     * is selected, and returns how far cursor must advance. That is the type's size from
     * ColorPalette.entrySizes, a hidden group's full size, or 0 for a shown group that drawEntries
     * has already walked.
     */
    private int drawEntry(Graphics g, int dstX, int dstY) {
        short type = getShort(cursor);
        // Bit 8 of the flags marks an entry as shown; hidden entries are only stepped over.
        boolean visible = (getInt(cursor + 2) & 8) != 0;
        if (!visible) {
            if ((type & 63) == 17) {
                return getShort(cursor + 22);
            }
            return ColorPalette.entrySizes[type & 63];
        }
        // The switch tests the full type short, while sizes use only its low 6 bits, so a type
        // with higher bits set draws nothing but is still stepped over.
        switch (type) {
            case 1:
                drawBox(g, dstX, dstY, false);
                break;
            case 2: {
                int x = dstX + getShort(cursor + 6);
                int y = dstY + getShort(cursor + 8);
                byte id;
                // An icon id of -1 draws nothing; otherwise the box in palette colour +22 fills
                // the entry's width and height.
                if ((id = getByte(cursor + 26)) != -1) {
                    byte colorIndex = getByte(cursor + 22);
                    MenuBuilder.drawIcon(g, x, y, id, getShort(cursor + 10), getShort(cursor + 12), 0, ColorPalette.colorPalette[colorIndex]);
                }
                break;
            }
            case 3: {
                short offsetX = getShort(cursor + 6);
                short offsetY = getShort(cursor + 8);
                short spriteType = getShort(cursor + 22);
                short frame = getShort(cursor + 24);
                // The flag at +26 chooses between a shared animation from resourceIds, drawn
                // directly at frame +24, and this screen's own GameUnit sprite. A negative
                // spriteType or frame -1 draws nothing.
                boolean fixed = isFlag(cursor + 26);
                if (spriteType >= 0 && frame != -1) {
                    if (fixed) {
                        if (resourceIds[spriteType] >= 0) {
                            Animation.instances[resourceIds[spriteType]].draw(g, dstX + offsetX, dstY + offsetY, frame, null, 0);
                        }
                        break;
                    }
                    if (sprites != null
                            && sprites[spriteType] != null && sprites[spriteType].sprite != null) {
                        // Bit 512, set when the sprite was created, means its frame is still
                        // pending. The frame is set on the first draw only; later draws leave the
                        // frame as the sprite has it.
                        if (sprites[spriteType].hasBits(512)) {
                            sprites[spriteType].setFrame(frame, true);
                            sprites[spriteType].clearBits(512);
                        }
                        sprites[spriteType].drawAt(g, dstX + offsetX, dstY + offsetY, false, false, true);
                    }
                }
                break;
            }
            case 4: {
                String s = ResourceStore.texts[getShort(cursor + 22)];
                int eX = dstX + getShort(cursor + 6);
                int eY = dstY + getShort(cursor + 8);
                short width = getShort(cursor + 10);
                short height = getShort(cursor + 12);
                int textColor = ColorPalette.colorPalette[getByte(cursor + 24)];
                int shadowColor = ColorPalette.colorPalette[getByte(cursor + 25)];
                short align = getShort(cursor + 26);
                byte outline = getByte(cursor + 28);
                // The low two bits of align divide the free horizontal space and bits 2-3 do the
                // same vertically: 0 keeps left/top, 1 moves to the far edge, 2 centres. E.g.
                // width 100, a 40-pixel text and alignX 2 shift the text right by 30.
                int alignX = align & 1 | align & 2;
                int alignY = align >> 2 & 1 | align >> 2 & 2;
                if (alignX > 0) {
                    eX += (width - MenuBuilder.font.stringWidth(s)) / alignX;
                }
                if (alignY > 0) {
                    eY += (height - MenuBuilder.lineHeight) / alignY;
                }
                drawText(g, s, shadowColor, textColor, eX, eY, outline);
                break;
            }
            case 6: {
                int px = dstX + GameUtils.readShort(layout, cursor + 6);
                int py = dstY + GameUtils.readShort(layout, cursor + 8);
                short barWidth = GameUtils.readShort(layout, cursor + 10);
                short viewHeight = GameUtils.readShort(layout, cursor + 12);
                short scrollOffset = GameUtils.readShort(layout, cursor + 24);
                short totalHeight;
                // The bar is drawn only while the content (+22) is taller than the view (+12). Its
                // x and y are pushed inside the clip's top-left corner.
                if ((totalHeight = GameUtils.readShort(layout, cursor + 22)) > viewHeight && totalHeight > 0) {
                    int oldColor = g.getColor();
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int sx = Math.max(clipX, px);
                    int sy = Math.max(clipY, py);
                    final int availableSpace = viewHeight - 2;
                    // E.g. a view of 100 and content of 400: 100 * 1024 / 400 = 256, 256 * 98 >>
                    // 10 = 24, plus 3 is 27, above the minimum 100 >> 3 = 12, so the thumb is 27
                    // pixels and gap is 98 - 27 + 1 = 72.
                    final int barHeight = Math.max((((viewHeight * 1024 / totalHeight) * availableSpace) >> 10) + 3, viewHeight >> 3);
                    final int gap = availableSpace - barHeight + 1;
                    // The thumb position scales the scroll amount in 1/1024 steps and sits at gap
                    // once the content's end is in view. E.g. scroll -150 with the numbers above:
                    // 1024 * 150 / 300 = 512, and 512 * 73 >> 10 = 36.
                    int barY = Math.abs(scrollOffset) + viewHeight < totalHeight
                            ? Math.min(((1024 * Math.abs(scrollOffset) / (totalHeight - viewHeight)) * (viewHeight - barHeight)) >> 10, gap)
                            : gap;
                    g.setColor(0x000000);
                    g.drawLine(sx, sy, sx, sy + viewHeight - 1);
                    g.drawLine(sx + barWidth - 1, sy, sx + barWidth - 1, sy + viewHeight - 1);
                    int[] colors = {0x4c4c4c, 0x8c8c8c, 0xcccccc, 0xe5e5e5};
                    for (int c = 0; c < 4; c++) {
                        g.setColor(colors[c]);
                        g.drawLine(sx + 1 + c, sy, sx + 1 + c, sy + viewHeight - 1);
                    }
                    if (totalHeight > viewHeight) {
                        // The track is filled with the last shade set by the loop, starting right
                        // after the four shade columns.
                        g.fillRect(sx + 1 + 4, sy, barWidth - 6, viewHeight);
                        int barLeft = sx + 1;
                        int barTop = barY + py;
                        int barRight = barLeft + barWidth - 3;
                        int barBottom = barY + py + Math.max(barHeight, 4);
                        g.setColor(0x000000);
                        g.drawLine(barLeft - 1, barTop, barRight + 1, barTop);
                        g.drawLine(barLeft - 1, barBottom, barRight + 1, barBottom);
                        g.setColor(0xbcc7e0);
                        g.drawLine(barLeft, barTop + 1, barLeft, barBottom - 1);
                        g.drawLine(barLeft, barTop + 1, barRight, barTop + 1);
                        g.setColor(0x62718f);
                        g.drawLine(barLeft + 1, barBottom - 1, barRight, barBottom - 1);
                        g.drawLine(barRight, barBottom - 1, barRight, barTop + 2);
                        g.setColor(0x9aa9c5);
                        g.fillRect(barLeft + 1, barTop + 2, barRight - barLeft - 1, barBottom - barTop - 3);
                        g.setColor(0x7b89a4);
                        g.drawLine(barRight - 1, barTop + 3, barRight - 1, barBottom - 2);
                        g.setColor(oldColor);
                        // Thumb height and position are saved in the entry so handlePointer and
                        // setItemBounds can hit-test the thumb as drawn this frame.
                        setShort(cursor + 26, barHeight);
                        setShort(cursor + 28, barY);
                    }
                }
                break;
            }
            case 7: {
                String s = ResourceStore.texts[getShort(cursor + 22)];
                int eX = dstX + getShort(cursor + 6);
                int eY = dstY + getShort(cursor + 8);
                short width = getShort(cursor + 10);
                short height = getShort(cursor + 12);
                int textColor = ColorPalette.colorPalette[getByte(cursor + 24)];
                // A selected, focusable text box draws its text in red instead of its own colour.
                if (cursor == selected && (getInt(selected + 2) & 1) != 0) {
                    textColor = 0xFF0000;
                }
                int shadowColor = ColorPalette.colorPalette[getByte(cursor + 25)];
                short align = getShort(cursor + 26);
                byte outline = getByte(cursor + 28);
                byte mode = getByte(cursor + 29);
                // +31 is the scroll offset kept across frames: vertical pixels in modes 0 and 1,
                // horizontal pixels otherwise. getTarget gives the offset of the entry's cache in
                // indexData.
                int offset = getShort(cursor + 31);
                int index = getTarget(cursor);
                int oldX = g.getClipX();
                int oldY = g.getClipY();
                int oldWidth = g.getClipWidth();
                int oldHeight = g.getClipHeight();
                g.clipRect(eX, eY, width, height);
                switch (mode) {
                    case 0:
                    case 1: {
                        // The wrapped line table is cached in indexData at the entry's target
                        // (+18): a short line count, then a start short and a length short per
                        // line. The flag at +30 marks the table as built, and resetTextScroll clears
                        // both.
                        if (!isFlag(cursor + 30)) {
                            setFlag(cursor + 30, true);
                            GameUtils.wrapTextToBytes(s, width, indexData, index);
                        }
                        int topOffset = Math.min(0, offset + 20);
                        int firstLine = Math.abs(topOffset) / MenuBuilder.lineHeight;
                        short lineCount = GameUtils.readShort(indexData, index);
                        g.setColor(textColor);
                        int lineX = eX;
                        int alignX = align & 1 | align & 2;
                        int alignY;
                        // Vertical alignment applies only when all lines fit inside the box.
                        if (lineCount * MenuBuilder.lineHeight < height && (alignY = align >> 2 & 1 | align >> 2 & 2) > 0) {
                            eY += (height - lineCount * MenuBuilder.lineHeight) / alignY;
                        }
                        int localY = eY + firstLine * MenuBuilder.lineHeight;
                        char[] textChars = s.toCharArray();
                        // One extra line is drawn so a partly visible line at the bottom still
                        // shows.
                        int visibleLines = height / MenuBuilder.lineHeight + 1;
                        for (int l = firstLine; l < firstLine + visibleLines && l < lineCount; l++) {
                            short startPos = GameUtils.readShort(indexData, index + 2 + (l << 2));
                            short len = GameUtils.readShort(indexData, index + 2 + (l << 2) + 2);
                            if (alignX > 0) {
                                lineX = eX + (width - MenuBuilder.font.charsWidth(textChars, startPos, len)) / alignX;
                            }
                            MenuBuilder.drawText(g, textChars, startPos, len, lineX, localY + topOffset, Graphics.TOP | Graphics.LEFT);
                            localY += MenuBuilder.lineHeight;
                        }
                        // mode 1 keeps scrolling the text upward and restarts it
                        if (mode == 1 && lineCount * MenuBuilder.lineHeight > height) {
                            offset--;
                            // The text restarts after moving its full height plus 20 pixels; e.g.
                            // 5 lines of 12 pixels reset once offset passes -80.
                            if (Math.abs(offset) > lineCount * MenuBuilder.lineHeight + 20) {
                                offset = 0;
                            }
                            setShort(cursor + 31, offset);
                        }
                        break;
                    }
                    default: {
                        // Other modes show a single line; only mode 2 moves it when it does not
                        // fit.
                        int alignX = align & 1 | align & 2;
                        int alignY = align >> 2 & 1 | align >> 2 & 2;
                        int top = eY;
                        if (alignY > 0) {
                            eY += (height - MenuBuilder.lineHeight) / alignY;
                        }
                        byte style = getByte(cursor + 33);
                        int iconsWidth = 0;
                        // Bits 1 and 2 of the style byte at +33 each add a 14-pixel icon after the
                        // text, and these widths count when deciding whether the text fits.
                        if ((style & 1) != 0) {
                            iconsWidth += 14;
                        }
                        if ((style & 2) != 0) {
                            iconsWidth += 14;
                        }
                        int strWidth;
                        int totalWidth;
                        if ((totalWidth = (strWidth = MenuBuilder.font.stringWidth(s)) + iconsWidth) > width
                                && mode == 2) {
                            // mode 2 moves too wide text back and forth
                            if (GameUtils.readBoolean(indexData, index)) {
                                // The byte at the entry's indexData target holds the direction.
                                // While it is set, the text moves left one pixel per frame until
                                // its right end is inside the box (offset width - totalWidth - 1),
                                // then it turns; moving right ends once offset reaches 1.
                                if (offset + totalWidth >= width) {
                                    offset--;
                                } else {
                                    indexData[index] = 0;
                                }
                            } else if (offset <= 0) {
                                offset++;
                            } else {
                                indexData[index] = 1;
                            }
                            setShort(cursor + 31, offset);
                        } else {
                            // Text that fits, or any text in other modes, is aligned and drawn
                            // with no shift; the stored offset at +31 is left as it was.
                            if (alignX > 0) {
                                eX += (width - totalWidth) / alignX;
                            }
                            offset = 0;
                        }
                        drawText(g, s, shadowColor, textColor, eX + offset, eY, outline);
                        if ((style & 1) != 0) {
                            GameState.checkIcon.draw(g, eX + offset + strWidth, top + (height - 14 >> 1), 1, null, 0);
                            strWidth += 14;
                        }
                        if ((style & 2) != 0) {
                            // The high nibble of style is a number drawn beside the second icon
                            // when it is positive.
                            int num = style >> 4 & 15;
                            GameState.checkIcon.draw(g, eX + offset + strWidth, top + (height - 14 >> 1), 0, null, 0);
                            if (num > 0) {
                                Animation.instances[ResourceStore.hudIndex].drawText(g, "" + num, eX + offset + strWidth + 14, top + (height - 14 >> 1) + 14, 5);
                            }
                        }
                        break;
                    }
                }
                // Restoring the clip keeps the box's clip from cutting the entries drawn after it.
                g.setClip(oldX, oldY, oldWidth, oldHeight);
                break;
            }
            case 8: {
                byte numItems;
                // A spinner shows one of the strings listed in indexData at +18, with the count at
                // +22 and the current index at +23. Nothing is drawn unless the index is in range
                // and the list exists.
                if ((numItems = getByte(cursor + 22)) > 0) {
                    int selectedIndex;
                    short stringId;
                    if ((selectedIndex = getByte(cursor + 23)) >= 0
                            && selectedIndex < numItems && (stringId = getShort(cursor + 18)) >= 0) {
                        boolean isSelected = (selected == cursor);
                        int x = dstX + getShort(cursor + 6);
                        int y = dstY + getShort(cursor + 8);
                        short width = getShort(cursor + 10);
                        short height = getShort(cursor + 12);
                        // Only the selected spinner reacts, and only if no earlier step took the
                        // key this frame. Left and right wrap around and skip blank labels.
                        if (isSelected && !handled) {
                            int previousIndex = selectedIndex;
                            if (isKeyHit(GameState.KEY_LEFT)) {
                                if (--selectedIndex < 0) {
                                    selectedIndex = numItems - 1;
                                }
                                selectedIndex = findNonEmpty(stringId, true, numItems, selectedIndex);
                                handled = true;
                            } else if (isKeyHit(GameState.KEY_RIGHT)) {
                                if (++selectedIndex >= numItems) {
                                    selectedIndex = 0;
                                }
                                selectedIndex = findNonEmpty(stringId, false, numItems, selectedIndex);
                                handled = true;
                            }
                            // The action handler with id +27 receives the new index only when it
                            // actually changed.
                            if (previousIndex != selectedIndex) {
                                setByte(cursor + 23, selectedIndex);
                                MenuBuilder.handleAction(getByte(cursor + 27), selectedIndex);
                            }
                        }
                        short stringOffset = GameUtils.readShort(indexData, stringId + (selectedIndex << 1));
                        String s = ResourceStore.texts[stringOffset];
                        // Background style +24: 0 fills teal, 2 fills grey, other values leave it
                        // clear.
                        switch (getByte(cursor + 24)) {
                            case 0:
                                g.setColor(0x518497);
                                g.fillRect(x, y, width, height);
                                break;
                            case 2:
                                g.setColor(0x999999);
                                g.fillRect(x, y, width, height);
                                break;
                            default:
                                break;
                        }
                        int textColor;
                        if (isSelected) {
                            textColor = ColorPalette.colorPalette[getByte(cursor + 26)];
                        } else {
                            textColor = ColorPalette.colorPalette[getByte(cursor + 25)];
                        }
                        g.setColor(textColor);
                        MenuBuilder.drawText(g, s, x + (width
                                - MenuBuilder.font.stringWidth(s) >> 1), y + (height
                                - MenuBuilder.lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
                        int offsetX = 0;
                        if (isSelected) {
                            // The arrows of a selected spinner move one pixel in or out, switching
                            // every four ticks of timeTick.
                            offsetX = (GameState.timeTick & 7L) > 3L ? -1 : 1;
                        }
                        drawArrow(g, x + 6 + offsetX, y + height / 2, 4, true, isSelected ? 0x43EB96 : 0xFFFFFF);
                        drawArrow(g, x + width - 6 - offsetX, y + height / 2, 4, false, isSelected ? 0x43EB96 : 0xFFFFFF);
                    }
                }
                break;
            }
            case 9:
                drawField(g, GameUtils.readShort(layout, cursor + 6) + dstX, GameUtils.readShort(layout, cursor + 8) + dstY,
                        GameUtils.readShort(layout, cursor + 10), GameUtils.readShort(layout, cursor + 12),
                        ResourceStore.texts[GameUtils.readShort(layout, cursor + 22)], GameUtils.readByte(layout, cursor + 24));
                break;
            case 10: {
                String s = ResourceStore.texts[getShort(cursor + 22)];
                int x = dstX + getShort(cursor + 6);
                int y = dstY + getShort(cursor + 8);
                short imageIndex = getShort(cursor + 26);
                short align;
                int alignX = (align = getShort(cursor + 24)) & 1 | align & 2;
                int alignY = align >> 2 & 1 | align >> 2 & 2;
                // Text is drawn with an animation's bitmap font, chosen by the index at +26 into
                // resourceIds; alignment measures with that font instead of MenuBuilder.font.
                Animation animation = Animation.instances[resourceIds[imageIndex]];
                if (alignX > 0) {
                    x += (getShort(cursor + 10) - animation.measureText(s)) / alignX;
                }
                if (alignY > 0) {
                    y += (getShort(cursor + 12) - animation.getAnimHeight()) / alignY;
                }
                animation.drawText(g, s, x, y, 0);
                break;
            }
            case 11: {
                ScrollPanel item = getItem(cursor);
                item.setOrigin((short) (dstX + getShort(cursor + 6)), (short) (dstY + getShort(cursor + 8)));
                // hasFocus is true only for a focusable panel that is selected on a focused
                // screen. A non-focusable panel writes its option index back to +23 when the panel
                // has changed it.
                if ((getInt(cursor + 2) & 1) != 0) {
                    if (focused) {
                        item.hasFocus = selected == cursor;
                    } else {
                        item.hasFocus = false;
                    }
                } else {
                    item.hasFocus = false;
                    short selectedIndex = getShort(cursor + 23);
                    int offsetIndex = item.autoScroll(selectedIndex);
                    if (selectedIndex != offsetIndex) {
                        setShort(cursor + 23, offsetIndex);
                    }
                }
                // A panel that consumed input marks the frame as handled, but it never clears a
                // true value set earlier.
                boolean paintItem = item.paint(g);
                if (!handled) {
                    handled = paintItem;
                }
                break;
            }
            case 12: {
                // A filled button: background colour +30 when selected and +31 otherwise, text
                // colour +29 when selected and +24 otherwise. A null text draws only the
                // background.
                String tS = ResourceStore.texts[getShort(cursor + 22)];
                int dX = dstX + getShort(cursor + 6);
                int dY = dstY + getShort(cursor + 8);
                short tW = getShort(cursor + 10);
                short tH = getShort(cursor + 12);

                boolean tSelected = selected == cursor;
                int tShadowColor = ColorPalette.colorPalette[getByte(cursor + 25)];
                int tTextColor = tSelected
                        ? ColorPalette.colorPalette[getByte(cursor + 29)]
                        : ColorPalette.colorPalette[getByte(cursor + 24)];
                short tEntryAlignment = getShort(cursor + 26);
                byte tMultiLine = getByte(cursor + 28);
                int tColor = tSelected ? ColorPalette.colorPalette[getByte(cursor + 30)] : ColorPalette.colorPalette[getByte(cursor + 31)];
                g.setColor(tColor);
                g.fillRect(dX, dY, tW, tH);
                g.setColor(tTextColor);
                int tAlignX = tEntryAlignment & 1 | tEntryAlignment & 2;
                int tAlignY = tEntryAlignment >> 2 & 1 | tEntryAlignment >> 2 & 2;
                if (tAlignX > 0 && tS != null) {
                    dX += (tW - MenuBuilder.font.stringWidth(tS)) / tAlignX;
                }
                if (tAlignY > 0) {
                    dY += (tH - MenuBuilder.lineHeight) / tAlignY;
                }
                if (tS != null) {
                    drawText(g, tS, tShadowColor, tTextColor, dX, dY, tMultiLine);
                }
                break;
            }
            case 13:
                drawOptions(g, dstX, dstY);
                break;
            case 14:
                drawBox(g, dstX, dstY, true);
                break;
            case 15: {
                // A window button. When selected, left dismisses this window. The key mask tested
                // below, with a target screen at +22, runs the command at +20 if there is one and
                // then opens that screen. Soft-left is turned into a fire action.
                boolean isSelected = (cursor == selected);
                if (isSelected && !handled) {
                    if (isKeyHit(GameState.KEY_LEFT)) {
                        MenuBuilder.dismissWindow(this);
                        handled = true;
                    } else {
                        byte target;
                        if ((target = getByte(cursor + 22)) != -1 && isKeyHit(204800)) {
                            short targetPointer;
                            if ((targetPointer = getShort(cursor + 20)) != -1) {
                                MenuBuilder.processCommand(targetPointer);
                            }
                            MenuBuilder.openWindowAt(this, MenuBuilder.findScreen(target));
                            handled = true;
                        }
                        if (isKeyHit(GameState.KEY_SOFT_LEFT)) {
                            GameState.nextAction = GameState.KEY_FIRE;
                            triggerAction();
                            handled = true;
                        }
                    }
                }
                int x = dstX + getShort(cursor + 6);
                int y = dstY + getShort(cursor + 8);
                int width = getWidth(cursor);
                short height = getShort(cursor + 12);
                String s = getLabel(cursor + 23);
                boolean state = (getInt(cursor + 2) & 1) != 0;
                byte index;
                int textColor;
                // A colour index below 0 means default: -1 (which setColor takes as white) when
                // focusable (bit 1), grey otherwise. A selected button always uses the dark green.
                if ((index = getByte(cursor + 26)) < 0) {
                    textColor = isSelected ? 0x3D673D : (state ? -1 : 0x808080);
                } else {
                    textColor = isSelected ? 0x3D673D : ColorPalette.colorPalette[index];
                }
                int bgColor = isSelected ? 0x5FF6E6 : 0x518497;
                // Flag 0x1000 gives white text on red, and while selected the background
                // alternates between two amber shades every four ticks.
                if ((getInt(cursor + 2) & 0x1000) != 0) {
                    bgColor = isSelected ? ((GameState.timeTick & 7L) > 3L ? 0xF4BE19 : 0xD2A210) : 0xF42819;
                    textColor = 0xFFFFFF;
                }
                MenuBuilder.drawIcon(g, x, y, 22, width, height, 0, bgColor);
                g.setColor(textColor);
                drawText(g, s, 0, textColor, x + (width - MenuBuilder.font.stringWidth(s) >> 1), y + (height - MenuBuilder.lineHeight >> 1), 20);
                break;
            }
            case 16:
                drawTabs(g, dstX, dstY);
                break;
            case 17:
                // A group draws its children itself and returns 0, because cursor already sits
                // past the group.
                return drawEntries(g, cursor, dstX, dstY);
            case 18: {
                byte count;
                short listPointer;
                // A drop-down needs a positive count at +22 and a string list at +18; it shows the
                // string at the chosen index +27.
                if ((count = getByte(cursor + 22)) > 0 && (listPointer = getShort(cursor + 18)) >= 0) {
                    boolean curSelected = selected == cursor;
                    int curX = dstX + getShort(cursor + 6);
                    int curY = dstY + getShort(cursor + 8);
                    int textHeight = MenuBuilder.lineHeight;
                    short curWidth = getShort(cursor + 10);
                    short curHeight = getShort(cursor + 12);
                    byte curIndex = getByte(cursor + 27);
                    // Opening the popup only records this entry in focusIndex; paintContent draws
                    // the popup after all entries and handles its keys. Keys are reset right after
                    // it opens.
                    if (curSelected && !handled && focusIndex == -1 && isKeyHit(65568)) {
                        focusIndex = (short) cursor;
                        handled = true;
                        GameState.resetKeys();
                    }
                    drawBorderBox(g, curX, curY, curWidth, curHeight, 1);
                    if (curSelected) {
                        g.setColor(ColorPalette.colorPalette[getByte(cursor + 28)]);
                        g.drawRoundRect(curX, curY, curWidth, curHeight, 5, 5);
                    }
                    g.setColor(ColorPalette.colorPalette[getByte(cursor + 24)]);
                    MenuBuilder.drawText(g, ResourceStore.texts[GameUtils.readShort(indexData, listPointer + (curIndex << 1))], curX + 1, curY + (curHeight - textHeight >> 1), Graphics.TOP | Graphics.LEFT);
                    g.setColor(0);
                    int gapX = curX + curWidth - 8;
                    int gapY = curY - 2 + (curHeight >> 1);
                    g.fillTriangle(gapX + 6, gapY, gapX - 6, gapY, gapX, gapY + 6);
                }
                break;
            }
            case 19: {
                // Images draw only after setImage has supplied them. Their position comes from
                // getAbsoluteX/Y rather than dstX/dstY, and a selected image gets a blue frame.
                if (images != null) {
                    byte imgIndex = getByte(cursor + 22);
                    if (images[imgIndex] != null) {
                        int imgX = getAbsoluteX(cursor);
                        int imgY = getAbsoluteY(cursor);
                        g.drawImage(images[imgIndex], imgX, imgY, Graphics.TOP | Graphics.LEFT);
                        if (selected == cursor) {
                            g.setColor(0xFF);
                            g.drawRect(imgX - 1, imgY - 1, getWidth(cursor) + 1, getHeight(cursor) + 1);
                        }
                    }
                }
                break;
            }
            case 20: {
                // Fire toggles a selected checkbox and reports the new state with toggle id +26
                // and flag number +27. The box is frame 20 of selectorAnim, with frame 21 drawn
                // over it when checked.
                boolean isSelected = selected == cursor;
                boolean isChecked = isFlag(cursor + 25);
                if (isSelected && isKeyHit(GameState.KEY_FIRE)) {
                    isChecked = !isChecked;
                    setFlag(cursor + 25, isChecked);
                    handled = true;
                    byte toggle = getByte(cursor + 26);
                    MenuBuilder.updateToggle(toggle, isChecked, getByte(cursor + 27));
                }
                String text = ResourceStore.texts[getShort(cursor + 22)];
                int x = dstX + getShort(cursor + 6);
                int y = dstY + getShort(cursor + 8);
                int height = getHeight(cursor);
                byte colorIndex = getByte(cursor + 24);
                g.setColor(isSelected ? 0xFF0000 : ColorPalette.colorPalette[colorIndex]);
                MenuBuilder.drawText(g, text, x + height, y + (height - MenuBuilder.lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
                GameState.selectorAnim.draw(g, x + 1, y + 1, 20, null, 0);
                if (isChecked) {
                    GameState.selectorAnim.draw(g, x + 1, y + 1, 21, null, 0);
                }
                break;
            }
            default:
                break;
        }
        // Every entry other than a group advances cursor by its type's fixed size.
        return ColorPalette.entrySizes[type & 63];
    }

    /**
     * Per-frame entry point; an inactive screen does nothing. The auto-close rules run first, then
     * handled is cleared, a held scroll bar takes a step, and paintContent draws from the origin.
     */
    public final void paintFrame(Graphics g) {
        if (!active) {
            return;
        }

        byte style;
        // Style bit 1 closes the window on a soft key. keyFlags &= 7 keeps only the low three key
        // bits before closing.
        if (((style = getByte(22)) & 1) != 0 && GameState.isSoftKeyPressed()) {
            GameState.keyFlags &= 7;
            MenuBuilder.closeWindow(this);
            GameState.endInput();
            return;
        }
        // Style bit 2 closes the window once the timer byte, seeded from header offset 23, has
        // counted down to 0 at one step per frame.
        if ((style & 2) != 0) {
            timer--;
            if (timer <= 0) {
                GameState.keyFlags &= 7;
                MenuBuilder.closeWindow(this);
                return;
            }
        }

        // Cleared here so that this frame's entries start with the key unclaimed.
        handled = false;

        // keep scrolling while the pointer is held beside the scroll bar
        if (type != 5568 && focused && hotItem != -1 && scrollPos >= 0
                && System.currentTimeMillis() - lastTapTime > 0L) {
            // lastTapTime serves as the time the next step is due, so a held pointer scrolls one
            // view height every 200 ms. Tab hosts (type 5568) are left out.
            lastTapTime = System.currentTimeMillis() + 200L;
            // Direction 0 (up) is used while the pointer is above the thumb's saved top (+28);
            // otherwise direction 1 (down).
            setItemBounds(getAbsoluteY(hotItem) + getShort(hotItem + 28) > scrollPos ? 0 : 1, getHeight(hotItem), hotItem, true);
        }

        paintContent(g, 0, 0);
    }

    protected void paintContent(Graphics g, int x0, int y0) {
        if (!handled) {
            // MenuBuilder.dispatchWindow gets the input first; if it claims it, the entries draw
            // without reacting.
            handled = MenuBuilder.dispatchWindow(this);
        }

        // cursor starts right after the 29-byte header, and entry positions are added to the
        // screen's own x/y.
        cursor = 29;
        x0 += getX(0);
        y0 += getY(0);
        while (cursor < layout.length) {
            final int entrySize = drawEntry(g, x0, y0);
            cursor += entrySize;
        }

        // An open drop-down popup is drawn after all entries so it lies on top, and it takes the
        // up, down, confirm and cancel keys. +23 is its highlighted row, +26 the first of four
        // visible rows and +27 the chosen value.
        if (focusIndex != -1) {
            int listIndex = focusIndex;
            int x = getAbsoluteX(listIndex);
            int y = getAbsoluteY(listIndex);
            short width = getShort(listIndex + 10);
            short height = getShort(listIndex + 12);
            int selection = getByte(listIndex + 23);
            int r = getByte(listIndex + 26);
            byte chosen = getByte(listIndex + 27);
            byte itemCount = getByte(listIndex + 22);
            short offset = getShort(listIndex + 18);
            int itemHeight = MenuBuilder.lineHeight;

            int previous = selection;
            // Up from row 0 wraps to the last row and shows the last four rows; e.g. 10 items give
            // selection 9 with first row 6. Moving above the first shown row scrolls the window up
            // by one.
            if (isKeyHit(GameState.KEY_UP)) {
                if (--selection < 0) {
                    selection = itemCount - 1;
                    r = itemCount - 4;
                }
                if (selection < r) {
                    r--;
                }
                handled = true;
            } else if (isKeyHit(GameState.KEY_DOWN)) {
                // Down past the end wraps to row 0 with the window at the top. Moving below the
                // fourth shown row scrolls by one; e.g. selection 4 with first row 0 moves the
                // first row to 1.
                if (++selection >= itemCount) {
                    selection = 0;
                    r = 0;
                }
                if (selection > r + 4 - 1) {
                    r++;
                }
                handled = true;
            } else if (isKeyHit(196640)) {
                if (chosen != selection) {
                    MenuBuilder.handleAction(getByte(listIndex + 25), selection);
                }
                setByte(listIndex + 27, selection);
                handled = true;
                focusIndex = -1;
                GameState.resetKeys();
            } else if (isKeyHit(GameState.KEY_SOFT_RIGHT)) {
                handled = true;
                focusIndex = -1;
                GameState.resetKeys();
            }

            if (previous != selection) {
                setByte(listIndex + 23, selection);
            }
            // The first shown row is clamped to 0..count-4, which is 0 for fewer than four items.
            if (r > itemCount - 4) {
                r = itemCount - 4;
            }
            if (r < 0) {
                r = 0;
            }
            setByte(listIndex + 26, r);

            // the popup opens upward in the lower half of the screen
            boolean above = (y + (height >> 1)) > 160;
            // The popup is at most four rows tall plus 4 border pixels, and 2 pixels wider than
            // the drop-down.
            int maxVisibleItems = itemCount > 4 ? 4 : itemCount;
            int popupHeight = maxVisibleItems * itemHeight + 4;
            int popupY = above ? y - popupHeight : y + height;
            int popupWidth = width + 2;

            drawBorderBox(g, x, popupY, popupWidth, popupHeight, 3);
            popupY++;
            for (int i = r; i < r + 4 && i < itemCount; i++) {
                if (i == selection) {
                    g.setColor(0x4464AC);
                    g.fillRect(x + 1, popupY, popupWidth - 4, itemHeight);
                    g.setColor(-1);
                } else {
                    g.setColor(0);
                }
                MenuBuilder.drawText(g, ResourceStore.texts[GameUtils.readShort(indexData, offset + (i << 1))], x + 1, popupY, Graphics.TOP | Graphics.LEFT);
                popupY += itemHeight;
            }
        }
        if (!handled) {
            boolean moved = false;
            // Key navigation runs only when nothing claimed the key: up/down normally, left/right
            // when header flag 0x80 is set.
            boolean back = verticalKeys ? isKeyHit(GameState.KEY_UP) : isKeyHit(GameState.KEY_LEFT);
            if (back) {
                // With wrap on, a failed backward move retries from selected = layout.length,
                // which finds the last focusable entry; if that also fails, the old selection is
                // put back.
                if (!(moved = moveSelection(0, true)) && wrap) {
                    int prevIndex = selected;
                    selected = layout.length;
                    if (!(moved = moveSelection(0, true))) {
                        selected = prevIndex;
                    }
                }
            } else if (verticalKeys ? isKeyHit(GameState.KEY_DOWN) : isKeyHit(GameState.KEY_RIGHT)) {
                moved = moveSelection(1, true);
                if (wrap && !moved) {
                    int prevIndex = selected;
                    // A failed forward move likewise retries from -1, which restarts the search at
                    // offset 29.
                    selected = -1;
                    if (!(moved = moveSelection(1, true))) {
                        selected = prevIndex;
                    }
                }
            }
            // A successful move consumes the input; otherwise fire is checked.
            if (moved) {
                GameState.endInput();
                return;
            }
            triggerAction();
        }
    }

    /**
     * On fire, runs the selected entry's command (+20), else the screen's command at header 20,
     * else the default item when a refresh is pending, an item is active and no text input box is
     * open.
     */
    private void triggerAction() {
        if (isKeyHit(GameState.KEY_FIRE)) {
            handled = true;
            short targetIndex;
            // The selected > 0 check skips the -1 case; an entry command of -1 falls through to
            // the header command.
            if (selected > 0
                    && (targetIndex = getShort(selected + 20)) != -1) {
                MenuBuilder.processCommand(targetIndex);
                return;
            }
            if ((targetIndex = getShort(20)) != -1) {
                MenuBuilder.processCommand(targetIndex);
                return;
            }
            if (GameState.pendingRefresh && GameState.activeItem != null
                    && (MenuBuilder.console == null || !TextInputBox.isActive())) {
                MenuBuilder.processCommand(GameState.defaultItem);
            }
        }
    }

    /**
     * Brings the screen into its active state: marks tab hosts on the way, checks the selection,
     * updates focus, runs the selected entry's enter actions and sets the soft keys.
     */
    private void refresh() {
        Screen screen;
        // Starting from this screen, each tab host (type 5568) is marked focused and active and
        // replaced by its active page, until a screen that is not a host is reached; all later
        // steps act on that screen.
        for (screen = this; screen.type == 5568; screen = MenuBuilder.findScreen(screen.parentIndex)) {
            screen.focused = true;
            screen.active = true;
        }

        if (screen.visible) {
            if (screen.selected != -1) {
                // A selection that is no longer shown (flag 8 clear) is dropped. The first
                // focusable entry is then chosen and kept in previousSelected, which bounds
                // backward moves.
                if ((screen.getInt(screen.selected + 2) & 8) == 0) {
                    screen.selected = -1;
                }
            }
            if (screen.selected == -1 && screen.moveSelection(1, false)) {
                screen.previousSelected = screen.selected;
            }
        }

        // Focus is given only when the screen is visible and MenuBuilder.currentScreen is its
        // parent, or the screen itself when it has no parent.
        Screen currentScreen = screen.parentIndex != -1 ? MenuBuilder.findScreen(screen.parentIndex) : screen;
        boolean wasFocused = screen.focused;
        screen.focused = screen.visible && MenuBuilder.currentScreen == currentScreen;
        // Gaining focus restarts the ticker with a fresh state label.
        if (screen.focused && !wasFocused) {
            screen.setScrollText(null, true);
        }

        screen.active = true;
        // Passing -1 as the old item runs only the enter actions of the selection, such as opening
        // the text input box for a field.
        screen.onSelectionChanged(-1, screen.selected);
        // Header flag 0x200 leaves the dialog as it is, and so does a window under the top one.
        // Otherwise the selected entry's dialog is shown, then the screen's, and the dialog is
        // cleared when neither has one.
        if ((screen.getInt(2) & 0x200) == 0 && MenuBuilder.currentScreen == this) {
            boolean hasDialog;
            if (!(hasDialog = screen.showDialog(screen.selected))) {
                hasDialog = screen.showDialog(0);
            }
            if (!hasDialog) {
                GameState.setSoftKeys(null, null, -1, -1);
            }
        }
    }

    /**
     * Zeroes a text box's scroll offset at +31. With value true it also clears the box's cache in
     * indexData so the next draw rebuilds it; in mode 2 that cache is the one-byte direction flag.
     */
    public final void resetTextScroll(int index, boolean value) {
        if (!value) {
            setShort(index + 31, 0);
            return;
        }
        setShort(index + 31, 0);
        byte mode = getByte(index + 29);

        int offset = getTarget(index);
        if (mode == 2) {
            indexData[offset] = 0;
            return;
        }

        short lineCount = GameUtils.readShort(indexData, offset);
        // Other modes clear the wrapped-line table, 2 bytes of line count plus 4 per line (e.g. 3
        // lines clear 14 bytes), and then the built flag at +30, so drawEntry wraps the text
        // again.
        for (int i = offset; i < offset + (lineCount << 2) + 2; i++) {
            indexData[i] = 0;
        }

        setFlag(index + 30, false);
    }

    /**
     * Runs the leave actions of oldItem and the enter actions of newItem, where -1 means none on
     * either side. Both are entry offsets, and the type is compared as a full short.
     */
    private void onSelectionChanged(int oldItem, int newItem) {
        short type;
        ScrollPanel item;
        if (oldItem != -1 && oldItem < layout.length) {
            if ((type = getShort(oldItem)) == 9) {
                // Leaving a text field copies the input box's text back into the field's text slot
                // and closes the box. For a multi-line field the byte at its indexData target is
                // zeroed, so drawField wraps the new text again.
                if (TextInputBox.isActive()) {
                    setText(oldItem + 22, TextInputBox.getText());
                    if (isFlag(oldItem + 29)) {
                        int offset = getTarget(oldItem);
                        indexData[offset] = 0;
                    }
                    TextInputBox.close();
                }
            } else if (type == 11 && newItem != -1) {
                item = getItem(oldItem);
                item.setCursor(-1, -1);
            } else if (type == 7) {
                // Leaving a text box only rewinds its offset and keeps the wrap cache.
                resetTextScroll(oldItem, false);
            }
        }
        if (newItem != -1) {
            if ((type = getShort(newItem)) == 9) {
                // Entering a field opens the input box over the field's absolute bounds, passing
                // the bytes at +26/+27, multi-line mode from flag 0x200000, input type +24 and
                // cell width +25. The field's text is loaded, its soft keys are shown, and nothing
                // else runs for it.
                if (!TextInputBox.isActive()) {
                    int dstX = getAbsoluteX(newItem);
                    int dstY = getAbsoluteY(newItem);
                    short dstW = getShort(newItem + 10);
                    short dstH = getShort(newItem + 12);
                    boolean multiLine = isFlag(newItem + 29);
                    TextInputBox.open(dstX, dstY, dstW, dstH, multiLine, getByte(newItem + 26), getShort(newItem + 27));
                    TextInputBox.multiLine = (getInt(newItem + 2) & 0x200000) != 0;
                    MenuBuilder.console.setInputType(getByte(newItem + 24));
                    TextInputBox.setCharCellWidth(getByte(newItem + 25));

                    String text = ResourceStore.texts[getShort(newItem + 22)];
                    MenuBuilder.console.setText(text);
                    showDialog(newItem);
                    return;
                }
            } else {
                if (type == 11) {
                    // A panel with no cursor gets its first visible item.
                    if ((item = getItem(newItem)).cursor < 0) {
                        item.setCursor(item.nextVisibleItem(), -1);
                    }
                    return;
                }
                if (type == 5) {
                    MenuBuilder.refreshItem(this, newItem);
                    return;
                }
                // Other entries with flag 0x10000 are opened as soon as they are selected.
                if ((getInt(newItem + 2) & 0x10000) != 0) {
                    MenuBuilder.openItem(this, newItem);
                }
            }
        }
    }

    public final void reset() {
        // This is the static ticker offset. The popup and touch state are cleared too before
        // refresh.
        scrollOffset = 0;
        focusIndex = -1;
        touching = false;
        refresh();
    }

    /**
     * Removes focus, runs the leave actions of the selected entry (e.g. closing a text input box)
     * and closes any popup; the selection is kept unless clearSelection is set.
     */
    public final void unfocus(boolean clearSelection) {
        focused = false;
        onSelectionChanged(selected, -1);
        focusIndex = -1;
        if (clearSelection) {
            selected = -1;
        }
    }

    /**
     * Tears the screen down: deactivates it, runs leave actions, drops its script and frees
     * resources according to enabledFlags.
     */
    public final void destroy() {
        active = false;
        unfocus(true);
        clearScript();
        // The text input box is closed only when this is the current screen.
        if (this == MenuBuilder.currentScreen) {
            TextInputBox.close();
        }
        // A tab host resets its stored tab to 0 unless header flag 0x4000 keeps it, destroys its
        // active page through parentIndex, and forgets its labels and page ids.
        if (type == 5568) {
            if ((getInt(2) & 0x4000) == 0) {
                setOption(0);
            }
            if (parentIndex != -1) {
                MenuBuilder.findScreen(parentIndex).destroy();
            }
            labels = null;
            childIds = null;
        }

        // Header flag 0x200 requests a menu refresh once the window is gone.
        if ((getInt(2) & 0x200) != 0) {
            GameState.pendingRefresh = true;
            GameState.menuDirty = true;
        }
        parentIndex = -1;

        // enabledFlags holds one flag per resource, in the order sprites, animations, images, items
        int flag = 0;
        // enabledFlags needs at least one flag for each sprite, animation, image and panel slot
        // present. A clear flag leaves that resource as it is.
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (enabledFlags[flag++] && sprites[i] != null) {
                    sprites[i].reset();
                }
            }
        }

        if (resourceIds != null) {
            for (int i = 0; i < resourceIds.length; i++) {
                if (enabledFlags[flag++] && Animation.instances[resourceIds[i]] != null) {
                    // A set flag releases the animation slot through its animId; sprites are
                    // reset, images dropped and panels cleared.
                    Animation.releaseSlot(Animation.instances[resourceIds[i]].animId, 0);
                }
            }
        }

        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                if (enabledFlags[flag++]) {
                    images[i] = null;
                }
            }
        }

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (enabledFlags[flag++]) {
                    items[i].clearAll();
                }
            }
        }

        byte stateIndex;
        // A non-negative byte at header 28 names a MenuBuilder state that is reset on close.
        if ((stateIndex = getByte(28)) >= 0) {
            MenuBuilder.resetState(stateIndex);
        }
    }

    /**
     * Returns the current ticker label. At entryOffset in indexData lies a short count followed by
     * one text id per label, and textIndex picks one.
     */
    private String getStateLabel(int entryOffset) {
        return ResourceStore.texts[GameUtils.readShort(indexData, entryOffset + 2 + (textIndex << 1))];
    }

    public final void showScrollText(String text) {
        setScrollText(text, false);
    }

    /**
     * Sets the bottom ticker of a screen with header flag 0x2000. A non-empty text is stored in
     * the text slot named at header 24 and shown for 200 frames. A null or empty text, when a
     * custom text was showing or stateChanged is set, restarts the state labels at a random one
     * for 100 frames.
     */
    private void setScrollText(String text, boolean stateChanged) {
        if ((getInt(2) & 0x2000) == 0) {
            return;
        }
        String scrollText = ResourceStore.texts[getShort(24)] = text;
        if (scrollText != null && scrollText.length() > 0) {
            textWidth = MenuBuilder.font.stringWidth(scrollText);
            scrollTimer = 200;
            scrolling = true;
            return;
        }
        if (scrolling || stateChanged) {
            scrolling = false;
            scrollTimer = 100;
            scrollOffset = 0;
            scrollLeft = true;
            short stateIndex;
            short stateCount = 0;
            if ((stateIndex = getShort(18)) != -1) {
                stateCount = GameUtils.readShort(indexData, stateIndex);
            }
            if (stateCount > 0) {
                textIndex = GameUtils.randomInRange(0, stateCount - 1);
                textWidth = MenuBuilder.font.stringWidth(getStateLabel(getShort(18)));
            }
        }
    }

    /**
     * Draws the ticker along the bottom edge. A tab host uses its active page's data, while
     * textIndex, scrollOffset and the timers are static and so shared by all screens.
     */
    public final void paintScrollText(Graphics g) {
        Screen source = null;
        if (type == 5568 && parentIndex != -1) {
            source = MenuBuilder.findScreen(parentIndex);
        } else {
            source = this;
        }
        String text = null;
        if (source == null) {
            return;
        }
        if ((source.getInt(2) & 0x2000) == 0) {
            return;
        }
        // A custom text is shown while scrolling is set; if its slot is null, the state labels are
        // used instead.
        if (scrolling) {
            text = ResourceStore.texts[source.getShort(24)];
        }
        if (text == null) {
            short stateIndex;
            if ((stateIndex = source.getShort(18)) != -1) {
                short stateCount;
                if ((stateCount = GameUtils.readShort(source.indexData, stateIndex)) <= 0) {
                    text = null;
                } else {
                    // textIndex is wrapped first because another screen may have left it beyond
                    // this screen's label count.
                    if (textIndex >= stateCount) {
                        textIndex = 0;
                    }
                    text = source.getStateLabel(stateIndex);
                    // switch to the next line when the timer runs out
                    if (scrollTimer-- < 0) {
                        scrollTimer = 100;
                        textIndex++;
                        if (textIndex >= stateCount) {
                            textIndex = 0;
                        }
                        text = source.getStateLabel(stateIndex);
                        textWidth = MenuBuilder.font.stringWidth(text);
                        scrollOffset = 0;
                        scrollLeft = true;
                    }
                }
            }
        }
        if (text == null) {
            return;
        }
        if (text.length() <= 0) {
            return;
        }

        g.setColor(0);

        // text that fits is centred, longer text moves back and forth in a 132 pixel area
        if (textWidth <= 132) {
            // Text that fits is centred at x 120 on the bottom line.
            GameUtils.drawTextWithSize(g, text, 120, GameState.VIEW_HEIGHT, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            // Wider text is clipped to x 54..185 and slides left one pixel per frame until its end
            // is inside (offset 131 - textWidth), then right until offset 1. E.g. a width of 200
            // turns at -69.
            g.setClip(54, GameState.VIEW_HEIGHT - MenuBuilder.fontHeight, 132, MenuBuilder.fontHeight);

            if (scrollLeft) {
                if (scrollOffset + textWidth >= 132) {
                    scrollOffset--;
                } else {
                    scrollLeft = false;
                }
            } else if (scrollOffset <= 0) {
                scrollOffset++;
            } else {
                scrollLeft = true;
            }

            GameUtils.drawTextWithSize(g, text, 54 + scrollOffset, GameState.VIEW_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
            // The clip is then reset to the full view.
            g.setClip(0, 0, GameState.VIEW_WIDTH, GameState.VIEW_HEIGHT);
        }
    }

    /**
     * Applies the soft-key block of the entry at position; position 0 is the header. +16 points
     * into extraData at four shorts: left text id, right text id and two values passed on to
     * setSoftKeys. Returns true whenever a block exists, even when the flags hide both labels.
     */
    public final boolean showDialog(int position) {
        if (position < 0) {
            return false;
        }
        short offset;
        if ((offset = getShort(position + 16)) != -1) {
            short index0 = GameUtils.readShort(extraData, offset);
            short index1 = GameUtils.readShort(extraData, offset + 2);
            short feedType = GameUtils.readShort(extraData, offset + 4);
            short barType = GameUtils.readShort(extraData, offset + 6);
            int flags = getInt(position + 2);
            // A label shows only when the entry's flags have bit 2 (left) or bit 4 (right); a
            // negative text id also hides it.
            short leftTextIndex = (flags & 2) != 0 ? index0 : (short) -1;
            short rightTextIndex = (flags & 4) != 0 ? index1 : (short) -1;

            GameState.setSoftKeys(
                    (leftTextIndex >= 0 ? ResourceStore.texts[leftTextIndex] : null),
                    (rightTextIndex >= 0 ? ResourceStore.texts[rightTextIndex] : null),
                    feedType, barType);
            return true;
        }
        return false;
    }

    /**
     * Changes the header's soft-key block: the left side uses text slot 0 and value slot 4, the
     * right side slot 2 and slot 6. Nothing changes when there is no block or that side has no
     * text id.
     */
    public final void setDialogText(boolean left, String text, int value) {
        short offset;
        if ((offset = getShort(16)) == -1) {
            return;
        }
        short parameterIndex;
        if ((parameterIndex = GameUtils.readShort(extraData, offset + (left ? 0 : 2))) < 0) {
            return;
        }
        int parameterOffset = left ? 4 : 6;
        // The text is replaced unless a positive value comes with a null text, so a value alone
        // keeps the old label; the value is always written.
        if (value <= 0 || value > 0 && text != null) {
            ResourceStore.texts[parameterIndex] = text;
        }
        GameUtils.writeShort(extraData, offset + parameterOffset, value);
    }

    public final int getFlags(int offset) {
        return getInt(offset + 2);
    }

    public final void setY(int itemIndex, int value) {
        setShort(itemIndex + 8, value);
    }

    public final void setX(int itemIndex, int value) {
        setShort(itemIndex + 6, value);
    }

    public final int getX(int offset) {
        return getShort(offset + 6);
    }

    public final int getY(int offset) {
        return getShort(offset + 8);
    }

    public final int getWidth(int offset) {
        return getShort(offset + 10);
    }

    public final void setWidth(int offset, int width) {
        setShort(offset + 10, width);
    }

    public final void setHeight(int offset, int height) {
        setShort(offset + 12, height);
    }

    public final int getHeight(int offset) {
        return getShort(offset + 12);
    }

    public final int getTarget(int targetIndex) {
        return getShort(targetIndex + 18);
    }

    /**
     * Screen x of an entry: its own x, plus its parent's x when the short at +14 names one, plus
     * the screen's x. Only one parent level is added.
     */
    public final int getAbsoluteX(int index) {
        short parentIndex = getShort(index + 14);
        int entryX = getShort(index + 6);
        if (parentIndex >= 0) {
            entryX += getShort(parentIndex + 6);
        }
        return entryX + getX(0);
    }

    public final int getAbsoluteY(int index) {
        short parentIndex = getShort(index + 14);
        int entryY = getShort(index + 8);
        if (parentIndex >= 0) {
            entryY += getShort(parentIndex + 8);
        }
        return entryY + getY(0);
    }

    public final String getLabel(int offset) {
        return ResourceStore.texts[getShort(offset)];
    }

    public final boolean isSelected(int offset) {
        if (selected == offset) {
            return true;
        }
        return false;
    }

    /**
     * Moves the selection to the next (direction 1) or previous (any other value) entry that is
     * shown, focusable and not type 0, and returns whether it changed. notify runs
     * changeSelection.
     */
    public final boolean moveSelection(int direction, boolean notify) {
        int previous = selected;
        if (direction == 1) {
            // The forward search starts at the current selection, or at 29 when there is none, and
            // passes over the current entry itself.
            int pos = (selected >= 29) ? selected : 29;
            while (pos < layout.length) {
                int entryType = getShort(pos) & 63;
                int flags;
                boolean focusable = ((flags = getInt(pos + 2)) & 1) != 0;
                boolean selectable = (flags & 8) != 0;
                if (entryType != 0 && selectable && focusable && pos != selected) {
                    selected = pos;
                    break;
                }
                // Hidden groups are jumped over by their size; shown groups step only past their
                // header, so their children are candidates.
                if (entryType == 17 && !selectable) {
                    pos += getShort(pos + 22);
                } else {
                    pos += ColorPalette.entrySizes[entryType];
                }
            }
        } else {
            // The backward search walks forward from previousSelected (or 29) up to the current
            // entry and keeps the last match, so entries before previousSelected are never chosen.
            int pos = (previousSelected >= 29) ? previousSelected : 29;
            int prev = -1;
            while (pos < selected) {
                int entryType = getShort(pos) & 63;
                int flags;
                boolean focusable = ((flags = getInt(pos + 2)) & 1) != 0;
                boolean selectable = (flags & 8) != 0;
                if (entryType != 0 && selectable && focusable) {
                    prev = pos;
                }
                if (entryType == 17 && !selectable) {
                    pos += getShort(pos + 22);
                } else {
                    pos += ColorPalette.entrySizes[entryType];
                }
            }
            if (prev != -1) {
                selected = prev;
            }
        }
        boolean changed = previous != selected;
        if (changed && notify) {
            changeSelection(previous, selected);
        }
        return changed;
    }

    /**
     * Soft keys come from the entry at selected when it has flag 2 or 4, otherwise from the
     * header; then the leave and enter actions run. moveSelection and handleKey update selected
     * before calling this, while setSelection calls it before storing the new entry.
     */
    protected final void changeSelection(int previous, int current) {
        int flags;
        if (((flags = getInt(selected + 2)) & 2) == 0 && (flags & 4) == 0) {
            showDialog(0);
        } else {
            showDialog(current);
        }

        onSelectionChanged(previous, current);
    }

    public final int getPosition(int offset) {
        return getShort(offset + 27);
    }

    public final boolean isGridSelected() {
        if (selected != -1 && getShort(selected) == 5) {
            return true;
        }
        return false;
    }

    /**
     * Returns the record under the grid's cursor: the array stored in the script under the grid's
     * slot +26, indexed by the position at +27. The result is null when no grid is selected or its
     * array is empty.
     */
    public final Record getCurrentScript() {
        if (!isGridSelected()) {
            return null;
        }

        Record[] scripts;
        if ((scripts = getScriptArray(selected)) != null && scripts.length > 0) {
            return scripts[getPosition(selected)];
        }
        return null;
    }

    /**
     * script must be a Record or null for the cast to succeed.
     */
    public final Record[] getScriptArray(int index) {
        Record root;
        if ((root = (Record) script) == null) {
            return null;
        }
        return (Record[]) root.getValue(getByte(index + 26));
    }

    /**
     * Scrolls the scroll bar entry at listIndex by scrollAmount pixels: direction 0 moves the
     * offset toward 0 (top), 1 toward height - totalHeight (bottom). Returns false when the
     * content fits or that end is already reached. With apply false nothing is written, and true
     * only means a scroll is possible.
     */
    public final boolean setItemBounds(int scrollDirection, int scrollAmount, int listIndex, boolean apply) {
        int scrollOffset = GameUtils.readShort(layout, listIndex + 24);
        int height = GameUtils.readShort(layout, listIndex + 12);
        int totalHeight = GameUtils.readShort(layout, listIndex + 22);
        int desiredOffset;
        if (totalHeight < height) {
            return false;
        }
        if (scrollDirection == 0) {
            if (scrollOffset == 0) {
                return false;
            }
            // E.g. offset -30 scrolled up by 50 would pass 0, so it stops at 0.
            desiredOffset = ((scrollOffset + scrollAmount <= 0) ? (scrollOffset + scrollAmount) : 0);
        } else {
            if (scrollOffset == height - totalHeight) {
                return false;
            }
            // E.g. a view of 100, content of 400, offset -250 and amount 80: 250 + 100 + 80 is not
            // below 400, so the offset stops at -300.
            desiredOffset = (Math.abs(scrollOffset) + height + scrollAmount < totalHeight)
                    ? (scrollOffset - scrollAmount) : (height - totalHeight);
        }

        // stop the held scrolling once the thumb reaches the pointer
        if (hotItem != -1 && scrollPos >= 0) {
            int availableSpace = height - 2;
            int barHeight = Math.max((((height * 1024 / totalHeight) * availableSpace) >> 10) + 3, height >> 3);
            int barY = Math.abs(desiredOffset) + height < totalHeight
                    ? Math.min(((1024 * Math.abs(desiredOffset) / (totalHeight - height)) * (height - barHeight)) >> 10, availableSpace - barHeight + 1)
                    : availableSpace - barHeight + 1;
            int thumbY = getAbsoluteY(hotItem) + barY;
            // The thumb is placed as drawEntry would draw it for the new offset. Reaching the
            // pointer while scrolling up (pointer at or below the thumb's top), or while scrolling
            // down (pointer at or above its bottom), ends the hold and switches to thumb dragging.
            if ((scrollPos >= thumbY && scrollDirection == 0) || (scrollPos <= thumbY + getShort(hotItem + 26) && scrollDirection == 1)) {
                scrollPos = -1;
                swiped = true;
            }
        }

        boolean scrolled;
        if ((scrolled = scrollOffset != desiredOffset) && apply) {
            setShort(listIndex + 24, desiredOffset);
        }
        if (!apply) {
            return true;
        }

        return scrolled;
    }

    /**
     * Returns the panel named by the byte at +22, or null when that byte is negative.
     */
    public final ScrollPanel getItem(int offset) {
        byte index;
        if ((index = getByte(offset + 22)) < 0) {
            return null;
        }
        return items[index];
    }

    /**
     * Turns this screen into a tab host: stores the tab labels and page screen ids, makes the
     * stored tab (0 when it is 0 or out of range) the active page in parentIndex, and points every
     * page back at ownerIndex. It then pushes the window and reports the first tab with -1 as the
     * old one.
     */
    public final void setOptions(int ownerIndex, String[] itemNames, byte[] itemIndexes) {
        labels = itemNames;
        childIds = itemIndexes;
        byte selOption;
        // The stored tab lives at +23 of the entry starting at ColorPalette.entrySizes[0], the
        // same byte getSelectedOption reads.
        if ((selOption = getByte(ColorPalette.entrySizes[0] + 23)) == 0 || selOption >= itemIndexes.length) {
            selOption = 0;
            setOption(0);
        }

        parentIndex = itemIndexes[selOption];

        for (int i = 0; i < itemIndexes.length; i++) {
            MenuBuilder.findScreen(itemIndexes[i]).parentIndex = (byte) ownerIndex;
        }

        MenuBuilder.pushWindow(this);
        MenuBuilder.handleEvent(this, -1, selOption);
    }

    public final void setOption(int selection) {
        setByte(ColorPalette.entrySizes[0] + 23, selection);
    }

    public final int getOption() {
        return getByte(ColorPalette.entrySizes[0] + 22);
    }

    public final int getSelectedOption() {
        return getByte(ColorPalette.entrySizes[0] + 23);
    }

    /**
     * Draws a tab host's tab bar and, while focused, switches tabs with left/right (wrapping),
     * reporting each change through MenuBuilder.handleEvent. Unselected tabs are drawn first and
     * the selected one last so it covers its neighbours. The active page is then painted through
     * paintFrame, and its handled state is copied back.
     */
    private void drawTabs(Graphics g, int dstX, int dstY) {
        dstX += getShort(cursor + 6);
        dstY += getShort(cursor + 8);
        int w = getWidth(cursor);
        int h = getHeight(cursor);
        g.setColor(0xbdc0ad);
        g.fillRect(dstX, dstY, w, h);
        int option = getSelectedOption();
        if (focused) {
            int tempOption = option;
            if (GameState.isKeyHit(GameState.KEY_LEFT)) {
                if (--option < 0) {
                    option = labels.length - 1;
                }
            } else if (GameState.isKeyHit(GameState.KEY_RIGHT)) {
                option++;
                if (option >= labels.length) {
                    option = 0;
                }
            }
            if (tempOption != option) {
                MenuBuilder.handleEvent(this, tempOption, option);
            }
        }
        // tabs are at least 40 pixels wide and overlap when they do not fit
        int actualWidth = w / labels.length;
        int offset = 0;
        if (actualWidth < 40) {
            // E.g. width 100 with 4 tabs gives 25, below 40, so each tab is 40 wide and shifted
            // back (160 - 100) / 3 = 20: tabs start at 0, 20, 40 and 60, and the last ends at 100.
            offset = (40 * labels.length - w) / (labels.length - 1);
            actualWidth = 40;
        }
        int tabX = dstX;
        int selectedTabX = 0;
        for (int i = 0; i < labels.length; i++) {
            if (option != i) {
                MenuBuilder.drawIcon(g, tabX, dstY, 22, actualWidth, h, 0, 0x51859b);
                g.setColor(0xb4b4b4);
                MenuBuilder.drawText(g, labels[i], tabX + (actualWidth >> 1), dstY + (h - MenuBuilder.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            } else {
                selectedTabX = tabX;
            }
            tabX -= offset;
            tabX += actualWidth;
        }
        MenuBuilder.drawIcon(g, selectedTabX, dstY, 22, actualWidth, h, 0, 0x4e9d8a);
        g.setColor(-1);
        MenuBuilder.drawText(g, labels[option], selectedTabX + (actualWidth >> 1), dstY + (h - MenuBuilder.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        // The active page paints inside this call and may claim the frame's input.
        if (parentIndex != -1) {
            Screen screen;
            (screen = MenuBuilder.findScreen(parentIndex)).paintFrame(g);
            if (screen.handled) {
                handled = true;
            }
        }
    }

    /**
     * Acts only when a scroll panel (type 11) is selected.
     */
    public final void commitItem() {
        if (selected > 0 && getShort(selected) == 11) {
            getItem(selected).updateScrollable();
        }
    }

    /**
     * Puts a panel back at its start, both in the panel and in the entry's stored index at +23.
     */
    public final void resetItem(int index) {
        ScrollPanel item = getItem(index);
        item.scrollOffset = 0;
        setShort(index + 23, 0);
    }

    /**
     * Steps from value in the given direction, wrapping at count, until it finds a label whose
     * trimmed text is not empty. The list needs at least one such label for the loop to end.
     */
    private int findNonEmpty(int tableIndex, boolean backward, int count, int value) {
        while (ResourceStore.texts[GameUtils.readShort(indexData, tableIndex + (value << 1))].trim().equals("")) {
            if (backward) {
                if (--value < 0) {
                    value = count - 1;
                }
            } else {
                if (++value >= count) {
                    value = 0;
                }
            }
        }
        return value;
    }

    /**
     * Fills a list at fixed layout offsets: the byte at 289 gets the count, 290 is zeroed, and
     * each string goes into the text slot listed in indexData from the short at 285 onward.
     */
    public final void setTexts(int itemIndex, String[] stringArray) {
        setByte(289, stringArray.length);
        setByte(290, 0);
        short index0 = getShort(285);
        for (int i = 0; i < stringArray.length; i++) {
            short offset = GameUtils.readShort(indexData, index0 + (i << 1));
            ResourceStore.texts[offset] = stringArray[i];
        }
    }

    /**
     * Draws a light panel with a dark outline and a bevel borderSize pixels thick on the right and
     * bottom edges; a borderSize of 0 draws nothing.
     */
    private static final void drawBorderBox(Graphics g, int x0, int y0, int w, int h, int borderSize) {
        if (borderSize == 0) {
            return;
        }
        g.setColor(0xEFEFEF);
        g.fillRect(x0, y0, w - borderSize, h - borderSize);
        g.setColor(0x111122);
        g.drawRect(x0, y0, w - borderSize, h - borderSize);
        g.drawLine(x0, y0, x0 + w - borderSize, y0);
        g.drawLine(x0, y0, x0, y0 + h - borderSize);
        // Each bevel line's grey is (3 - i) * 85. For borderSize 3 the innermost line is black and
        // the outermost 170 grey.
        for (int i = borderSize; i > 0; i--) {
            g.setColor(
                    (3 - i) * 85,
                    (3 - i) * 85,
                    (3 - i) * 85);
            g.drawLine(x0 + w - i,
                    y0 + borderSize - i,
                    x0 + w - i,
                    y0 + h - i);
            g.drawLine(x0 + borderSize - i,
                    y0 + h - i,
                    x0 + w - i,
                    y0 + h - i);
        }
    }

    /**
     * Draws a filled triangle 8 pixels tall with a yellow outline; its tip points 4 pixels left
     * when inverted and 4 pixels right otherwise.
     */
    private static void drawArrow(Graphics canvas, int x, int y, int size, boolean inverted, int color) {
        canvas.setColor(color);
        int tipX = x + (inverted ? -4 : 4);
        canvas.fillTriangle(x,
                y - 4,
                x,
                y + 4,
                tipX,
                y);
        canvas.setColor(0xffd800);
        canvas.drawLine(x, y - 4, x, y + 4);
        canvas.drawLine(x, y + 4, tipX, y);
        canvas.drawLine(x, y - 4, tipX, y);
    }

    /**
     * Draws text in textColor: with outline 0 in one call, otherwise one character at a time,
     * advancing by MenuBuilder.font character widths.
     */
    private static void drawText(Graphics g, String s, int shadowColor, int textColor, int x, int y, int outline) {
        if (outline == 0) {
            g.setColor(textColor);
            MenuBuilder.drawText(g, s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char character = s.charAt(i);
            g.setColor(textColor);
            MenuBuilder.drawText(g, character, x, y, Graphics.TOP | Graphics.LEFT);
            x += MenuBuilder.font.charWidth(character);
        }
    }

    /**
     * Draws the text field at cursor: green box, grey frame, text centred vertically. Style bit
     * 0x20 shows stars, single-line fields show the text cut to the width minus 6, and multi-line
     * fields use a wrap table cached in indexData.
     */
    private void drawField(Graphics g, int x, int y, int w, int h, String text, int style) {
        int textY;
        boolean multiLine;
        if (!(multiLine = isFlag(cursor + 29))) {
            h = getHeight(cursor);
        }
        g.setColor(0xc3eba4);
        g.fillRect(x, y, w, h);
        g.setColor(0x808080);
        g.drawRect(x, y, w, h);
        textY = y + (h - MenuBuilder.lineHeight) / 2;

        g.setColor(0);
        // password field: one star per character
        if ((style & 0x20) != 0) {
            // One star is drawn per character that fits in the field width.
            char[] displayText = new char[GameUtils.truncateText(text, w - 6).length()];
            for (int i = 0; i < displayText.length; i++) {
                displayText[i] = '*';
            }
            MenuBuilder.drawText(g, displayText, 0, displayText.length, x + 2, textY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (!multiLine) {
            MenuBuilder.drawText(g, GameUtils.truncateText(text, w - 6), x + 2, textY, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // At the entry's target, one byte marks the table as built and the table itself (a short
        // count, then start/length shorts per line) follows. onSelectionChanged zeroes that byte
        // after an edit.
        int offset = getTarget(cursor);
        if (!GameUtils.readBoolean(indexData, offset)) {
            indexData[offset] = 1;
            GameUtils.wrapTextToBytes(text, w - 6, indexData, offset + 1);
        }

        g.setClip(x, y, w, h);
        short lineCount = GameUtils.readShort(indexData, offset + 1);
        char[] textChars = text.toCharArray();

        int drawLines = h - 4 / MenuBuilder.lineHeight + 1;
        int lineY = y + 2;
        for (int i = 0; i < drawLines + 0 && i < lineCount; i++) {
            short lineStart = GameUtils.readShort(indexData, offset + 3 + (i << 2));
            short lineLength = GameUtils.readShort(indexData, offset + 3 + (i << 2) + 2);
            MenuBuilder.drawText(g, textChars, lineStart, lineLength, x + 3, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += MenuBuilder.lineHeight;
        }

        // The clip is reset to the screen's own bounds, not to the clip in force before.
        g.setClip(getX(0), getY(0), getWidth(0), getHeight(0));
    }

    /**
     * Creates or resets the sprite in the slot named by the short at layout offset 481, where -1
     * means no slot, and marks its frame as pending with bit 512.
     */
    public final void initSprite(int i0, int i1) {
        short index;

        if ((index = getShort(481)) == -1) {
            return;
        }
        if (sprites[index] == null) {
            sprites[index] = new GameUnit();
        } else {
            sprites[index].reset();
        }
        sprites[index].setSpriteType(52586);
        sprites[index].addBits(512);
    }

    public final GameUnit getSprite(int index) {
        short offset;
        if ((offset = getShort(481)) == -1) {
            return null;
        }
        return sprites[offset];
    }

    /**
     * Fills or outlines the entry's rectangle in palette colour +22; a positive byte at +23 rounds
     * the corners with that arc size.
     */
    private void drawBox(Graphics g, int dstX, int dstY, boolean outline) {
        int x = getShort(6 + cursor);
        int y = getShort(8 + cursor);
        int w = getShort(10 + cursor);
        int h = getShort(12 + cursor);
        byte color = getByte(22 + cursor);
        byte style = getByte(23 + cursor);

        g.setColor(ColorPalette.colorPalette[color]);
        if (style <= 0) {
            if (outline) {
                g.drawRect(dstX + x, dstY + y, w, h);
            } else {
                g.fillRect(dstX + x, dstY + y, w, h);
            }
        } else {
            if (outline) {
                g.drawRoundRect(dstX + x, dstY + y, w, h, style, style);
            } else {
                g.fillRoundRect(dstX + x, dstY + y, w, h, style, style);
            }
        }
    }

    /**
     * Selects an entry directly, optionally with change notifications. An action of 0 or more is
     * pushed into the entry: a list (13) takes it as its row and tells select handler +25, and a
     * tab bar (16) reports it through handleEvent.
     */
    public final void setSelection(int selection, boolean notify, int action) {
        if (notify) {
            changeSelection(selected, selection);
        }
        selected = selection;
        if (action >= 0) {
            switch (getShort(selection) & 63) {
                case 13:
                    setShort(selection + 26, action);
                    MenuBuilder.handleSelect(getByte(selection + 25), action);
                    return;
                case 16:
                    MenuBuilder.handleEvent(this, getByte(selection), action);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Selects item, with notifications only when state is true.
     */
    public final void setItemState(int item, boolean state) {
        setSelection(item, state, -1);
    }

    /**
     * Returns x, y, width and height of the given row. E.g. scroll -50 with 20-pixel rows: 2 rows are
     * hidden and y = entry y - 50 + 40 + (row - 2) * 20, which is entry y + row * 20 - 50.
     */
    public final int[] getBounds(int menuIndex, int row) {
        Screen subMenu = MenuBuilder.findScreen(getByte(menuIndex + 24));
        short sliderIndex = getShort(menuIndex + 22);
        int rowHeight = subMenu.getHeight(0);
        int startOffsetRow = -(GameUtils.readShort(layout, sliderIndex + 24) / rowHeight);
        int bX = getAbsoluteX(menuIndex);
        int bY = getAbsoluteY(menuIndex) + GameUtils.readShort(layout, sliderIndex + 24)
                + startOffsetRow * rowHeight + (row - startOffsetRow) * rowHeight;
        return new int[]{bX, bY, subMenu.getWidth(0), subMenu.getHeight(0)};
    }

    /**
     * Draws a list entry (type 13), painting its rows by reusing a row template screen, and moves
     * the current row on keys when selected. +26 is the current row, +28 the row count, +30 a row
     * limit (negative means all), +31 the first allowed row, +22 the scroll bar and +25 the
     * handler id.
     */
    private void drawOptions(Graphics g, int x, int y) {
        int selectedOption = GameUtils.readShort(layout, cursor + 26);
        short rowCount = GameUtils.readShort(layout, cursor + 28);
        short limit = GameUtils.readByte(layout, cursor + 30);
        byte firstAllowed = GameUtils.readByte(layout, cursor + 31);
        int oldSelected = selectedOption;
        if (limit < 0) {
            limit = rowCount;
        }
        // A limit of 0 (or a count of 0 with no limit) draws nothing.
        if (limit <= 0) {
            return;
        }
        // A current row past the limit is reset to the first allowed row.
        if (selectedOption >= limit) {
            selectedOption = firstAllowed;
            setShort(cursor + 26, selectedOption);
        }

        Screen subMenu = MenuBuilder.findScreen(getByte(cursor + 24));
        short sliderIndex = getShort(cursor + 22);
        int rowHeight = subMenu.getHeight(0);
        boolean isSelected = selected == cursor;
        int canvasHeight = getHeight(cursor);
        // rows covers the view plus a partial row at each edge; e.g. a view of 100 with 30-pixel
        // rows gives 3 + 1 + 1 = 5.
        int rows = canvasHeight / rowHeight + ((canvasHeight % rowHeight != 0) ? 1 : 0) + 1;

        if (isSelected && !handled) {
            // At either end without wrap flag 0x40 the row stays put and handled stays false, so
            // paintContent moves the selection to the neighbouring entry instead.
            if (isKeyPressed(16388)) {
                if (--selectedOption < firstAllowed) {
                    if ((getInt(cursor + 2) & 0x40) != 0) {
                        selectedOption = limit - 1;
                        handled = true;
                    } else {
                        selectedOption = firstAllowed;
                    }
                } else {
                    handled = true;
                }
            } else if (isKeyPressed(33024)) {
                if (++selectedOption >= limit) {
                    if ((getInt(cursor + 2) & 0x40) != 0) {
                        selectedOption = firstAllowed;
                        handled = true;
                    } else {
                        selectedOption = limit - 1;
                    }
                } else {
                    handled = true;
                }
            } else if (isKeyHit(65568)) {
                MenuBuilder.handleConfirm(getByte(cursor + 25), selectedOption);
                handled = true;
            }

            // A changed row is stored, scrolled into view and reported to the select handler.
            if (oldSelected != selectedOption) {
                setShort(cursor + 26, selectedOption);
                scrollIfOutside(sliderIndex, selectedOption, oldSelected, rowHeight, canvasHeight);
                MenuBuilder.handleSelect(getByte(cursor + 25), selectedOption);
            }
        }
        // Keys above are handled even when the screen is inactive; only the drawing stops here.
        if (!active) {
            return;
        }
        int dstX = x + getShort(cursor + 6);
        int dstY = y + getShort(cursor + 8);
        subMenu.active = true;
        // rowOffset is the first row reached by the scroll, and scrollOffset is the part of it cut
        // off; e.g. offset -50 with 20-pixel rows gives row 2 and -10.
        int rowOffset = -(GameUtils.readShort(layout, sliderIndex + 24) / rowHeight);
        int scrollOffset = GameUtils.readShort(layout, sliderIndex + 24) + rowOffset * rowHeight;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        g.setClip(dstX, dstY, getWidth(cursor), getHeight(cursor));
        // each visible row is drawn by filling the row template screen
        for (int row = 0, i; row < rows && (i = row + rowOffset) < rowCount; row++) {
            // MenuBuilder.drawOption fills the template for row i, then the template's entries are
            // drawn at this row's y, so one template screen serves every row.
            MenuBuilder.drawOption(getByte(cursor + 25), subMenu, i, isSelected && i == selectedOption, selectedOption != oldSelected);
            subMenu.cursor = 29;
            while (subMenu.cursor < subMenu.layout.length) {
                final int entrySize = subMenu.drawEntry(g, dstX, dstY + scrollOffset);
                subMenu.cursor += entrySize;
            }
            scrollOffset += rowHeight;
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * The key helpers answer only for a focused screen, so an unfocused window still draws but
     * ignores keys.
     */
    public final boolean isKeyPressed(int key) {
        if (focused && GameState.isKeyPressed(key)) {
            return true;
        }
        return false;
    }

    public final boolean isKeyDown(int key) {
        if (focused && GameState.isKeyDown(key)) {
            return true;
        }
        return false;
    }

    private boolean isKeyHit(int key) {
        if (focused && GameState.isKeyHit(key)) {
            return true;
        }
        return false;
    }

    /**
     * Routes a pointer press or release at x, y: close rules on release first, then an open popup,
     * then the first entry under the pointer. From a tab host it moves on to the active page when
     * the point lies outside the host.
     */
    private void handleKey(boolean pressed, int x, int y) {
        Screen currentScreen;
        byte styleMask;
        for (currentScreen = this;;) {
            // On release, style bit 1 turns any tap into key code -5 on the game screen, and bit 4
            // closes the window when the tap lies outside it.
            if (((styleMask = currentScreen.getByte(22)) > 0) && !pressed) {
                if ((styleMask & 1) != 0) {
                    GameMIDlet.gameScreen.keyPressed(-5);
                    return;
                } else if ((styleMask & 4) != 0) {
                    if (!GameUtils.isPointInRect(x, y,
                            currentScreen.getX(0),
                            currentScreen.getY(0),
                            currentScreen.getWidth(0),
                            currentScreen.getHeight(0))) {
                        GameState.keyFlags &= 7;
                        MenuBuilder.closeWindow(currentScreen);
                        return;
                    }
                }
            }
            // An unfocused screen ignores pointer input.
            if (!currentScreen.focused) {
                return;
            }
            // While a drop-down popup is open, every pointer event goes to it.
            if (currentScreen.focusIndex != -1) {
                int focusX = currentScreen.getAbsoluteX(currentScreen.focusIndex);
                int focusY = currentScreen.getAbsoluteY(currentScreen.focusIndex);
                int focusW = currentScreen.getWidth(currentScreen.focusIndex);
                int focusH = currentScreen.getHeight(currentScreen.focusIndex);
                currentScreen.handlePointer(pressed, currentScreen.focusIndex, x, y, focusX, focusY, focusW, focusH);
                return;
            }
            if (GameUtils.isPointInRect(x, y,
                    currentScreen.getX(0),
                    currentScreen.getY(0),
                    currentScreen.getWidth(0),
                    currentScreen.getHeight(0))) {
                // The selection before the press is kept so the release can tell whether the same
                // entry was tapped.
                if (pressed) {
                    pressedItem = currentScreen.selected;
                }
                int itemX = 0,
                        itemY = 0,
                        itemW = 0,
                        itemH = 0;
                int itemIndex = -1;
                int type = -1;
                int i = 29;
                while (i < currentScreen.layout.length) {
                    type = currentScreen.getShort(i) & 63;
                    int flags;
                    boolean focusable = ((flags = currentScreen.getInt(i + 2)) & 1) != 0;
                    boolean selectable;
                    // Candidates must be shown, and scroll bars (6) count even when not focusable.
                    // The first match in layout order wins.
                    if ((selectable = (flags & 8) != 0) && (type == 6 || focusable)
                            && GameUtils.isPointInRect(x, y,
                                    (itemX = currentScreen.getAbsoluteX(i)),
                                    (itemY = currentScreen.getAbsoluteY(i)),
                                    (itemW = currentScreen.getWidth(i)),
                                    (itemH = currentScreen.getHeight(i)))) {
                        itemIndex = i;
                        break;
                    }
                    if (type == 17 && !selectable) {
                        i += currentScreen.getShort(i + 22);
                    } else {
                        i += ColorPalette.entrySizes[type];
                    }
                }
                boolean otherItem = (pressedItem != itemIndex);
                // A scroll bar becomes hotItem and is not selected; a tap on a list's own scroll
                // bar also makes that bar hotItem.
                if (type != 6) {
                    if (type == 13) {
                        short sliderOffset = currentScreen.getShort(itemIndex + 22);
                        if (GameUtils.isPointInRect(x, y,
                                currentScreen.getAbsoluteX(sliderOffset), currentScreen.getAbsoluteY(sliderOffset),
                                currentScreen.getWidth(sliderOffset), currentScreen.getHeight(sliderOffset))) {
                            hotItem = sliderOffset;
                        }
                    }
                    // A press on another entry selects it with full notifications.
                    if (pressed && otherItem && itemIndex != -1) {
                        currentScreen.selected = itemIndex;
                        currentScreen.changeSelection(pressedItem, currentScreen.selected);
                    }
                } else {
                    hotItem = itemIndex;
                }
                // An entry with flag 0x10000 that this press has just selected gets no pointer
                // event, since its selection already ran its enter actions.
                if (((currentScreen.getInt(itemIndex + 2) & 0x10000) == 0) || !otherItem) {
                    currentScreen.handlePointer(pressed, itemIndex, x, y,
                            itemX, itemY, itemW, itemH);
                }
                return;
            }
            // Outside a tab host, the search moves on to its active page; any other screen stops
            // here.
            if ((currentScreen.type == 5568) && (currentScreen.parentIndex != -1)) {
                currentScreen = MenuBuilder.findScreen(currentScreen.parentIndex);
            } else {
                break;
            }
        }
    }

    /**
     * Starts a touch: clears drag and scroll bar state and remembers y for drag distances.
     */
    public final void pressStart(int x, int y) {
        hotItem = -1;
        swiped = false;
        dragged = false;
        lastY = y;
        startY = y;
        touching = true;
        handleKey(true, x, y);
    }

    public final void pressEnd(int x, int y) {
        if (touching) {
            // Moving more than 20 pixels from the press point makes the touch a drag, which
            // suppresses tap actions.
            if (Math.abs(y - startY) > 20) {
                dragged = true;
            }
            // A release is handled only for a plain tap, not after a scroll bar hold or a drag.
            if (hotItem == -1 && !dragged) {
                handleKey(false, x, y);
            }
            scrollPos = -1;

            // After dragging a grid, MenuBuilder.refreshItem is told about it.
            if (dragged && selected > 0
                    && getShort(selected) == 5) {
                MenuBuilder.refreshItem(this, selected);
            }
        }
        touching = false;
        dragged = false;
        hotItem = -1;
        pressedItem = -1;
    }

    /**
     * Handles pointer movement while touching, acting on the active page when this screen is a tab
     * host.
     */
    public final void dragTo(int x, int y) {
        Screen dialog = this;
        while (true) {
            if (!touching) {
                return;
            }
            if (dialog.type != 5568 || dialog.parentIndex == -1) {
                break;
            }
            dialog = MenuBuilder.findScreen(dialog.parentIndex);
        }
        if (hotItem != -1) {
            // In thumb-drag mode the content moves by the drag distance scaled by (content - view)
            // / (view - thumb).
            if (swiped) {
                // dragging the scroll bar thumb
                short thumbHeight = dialog.getShort(hotItem + 26);
                short totalHeight = dialog.getShort(hotItem + 22);
                int viewHeight = dialog.getHeight(hotItem);
                if ((totalHeight > viewHeight)
                        & (totalHeight > 0) & (viewHeight - thumbHeight > 0)) {
                    int diff;
                    if ((diff = y - lastY) == 0) {
                        return;
                    }
                    // E.g. content 400, view 100 and thumb 27: a 10-pixel drag moves 10 * 300 / 73
                    // = 41 pixels.
                    int ratio = Math.abs(diff * (totalHeight - viewHeight) / (viewHeight - thumbHeight));
                    if (y > lastY) {
                        dialog.setItemBounds(1, ratio, hotItem, true);
                    } else {
                        dialog.setItemBounds(0, ratio, hotItem, true);
                    }
                    lastY = y;
                }
                return;
            }
            // During a hold, the new pointer y becomes the hold target.
            if (scrollPos >= 0) {
                scrollPos = y;
            }
            return;
        }
        if (dialog.selected < 0) {
            return;
        }
        short type;
        // A selected scroll panel handles the drag itself.
        if ((type = dialog.getShort(dialog.selected)) == 11) {
            dialog.getItem(dialog.selected).onPointerDragged(y);
            return;
        }
        int diff;
        if ((diff = Math.abs(y - lastY)) == 0) {
            return;
        }
        // Passing 20 pixels from the press marks a drag; over a grid it also calls selectRecord
        // with null.
        if (Math.abs(y - startY) > 20) {
            dragged = true;
            if (type == 5) {
                MenuBuilder.selectRecord(dialog, dialog.selected, null);
            }
        }
        // Only lists (13) and grids (5) scroll directly. Otherwise only an open drop-down popup
        // reacts, moving its first shown row by whole lines within 0..count-4.
        if (type != 13 && type != 5) {
            if (type == 18 && dialog.focusIndex != -1) {
                byte firstShown = dialog.getByte(dialog.focusIndex + 26);
                byte count = dialog.getByte(dialog.focusIndex + 22);
                int steps = diff / MenuBuilder.lineHeight;
                int first;
                if (y < lastY) {
                    if ((first = firstShown + steps) > count - 4) {
                        first = count - 4;
                    }
                } else if ((first = firstShown - steps) < 0) {
                    first = 0;
                }
                dialog.setByte(dialog.focusIndex + 26, first);
            }
            return;
        }
        // The content follows the finger, so moving up scrolls down.
        if (y < lastY) {
            dialog.setItemBounds(1, diff, dialog.getShort(dialog.selected + 22), true);
        } else {
            dialog.setItemBounds(0, diff, dialog.getShort(dialog.selected + 22), true);
        }
        lastY = y;
    }

    /**
     * Acts on a pointer event for the selected entry; x1, y1, w and h are the bounds of the entry
     * found under the pointer (index). Tap results become a game key code, sent at the end unless
     * the touch became a drag.
     */
    private void handlePointer(boolean pressed, int index, int x, int y, int x1, int y1, int w, int h) {
        // With a scroll bar under the pointer, a press on its thumb starts thumb dragging, and a
        // press elsewhere on the bar starts hold-scrolling toward the pointer, stepped from
        // paintFrame.
        if (hotItem != -1) {
            if (pressed) {
                short thumbHeight = getShort(hotItem + 26);
                int thumbTop = getShort(hotItem + 28) + y1;
                if (y > thumbTop && y < thumbTop + thumbHeight) {
                    swiped = true;
                    return;
                }
                if (y < thumbTop || y > thumbTop + thumbHeight) {
                    scrollPos = y;
                    lastTapTime = System.currentTimeMillis();
                    return;
                }
            }
            return;
        }
        if (selected < 0) {
            return;
        }
        short type = getShort(selected);
        int key = 0;
        entries:
        switch (type) {
            case 4:
            case 7:
            case 9:
            case 12:
            case 14:
            case 15:
            case 19:
            case 20:
                // These entries act on a release over the selected entry, sent as key code -5.
                if (!pressed && selected == index) {
                    key = -5;
                }
                break;
            // Hit-tests the grid's cells, but only within the visible rows.
            case 5: {
                Record[] children;
                if ((children = getScriptArray(selected)) == null || children.length == 0) {
                    return;
                }
                short list = getShort(selected + 22);
                byte cellSize = getByte(selected + 29);
                byte cellGap = getByte(selected + 30);
                // The first visible row comes from the scroll offset and is clamped to 0..rowCount
                // - visibleRow. E.g. scroll -90 with 20-pixel cells and 10-pixel gaps gives row 3.
                int firstRow = Math.abs(GameUtils.readShort(layout, list + 24)) / (cellSize + cellGap);
                byte rowCount = getByte(selected + 25);
                byte visibleRow = getByte(selected + 33);
                if (firstRow > rowCount - visibleRow) {
                    firstRow = rowCount - visibleRow;
                }
                if (firstRow < 0) {
                    firstRow = 0;
                }
                byte columns = getByte(selected + 24);
                for (int m = firstRow; m < rowCount && m < firstRow + visibleRow; m++) {
                    for (int n = 0; n < columns; n++) {
                        int cell;
                        if ((cell = m * columns + n) >= children.length) {
                            return;
                        }
                        int rX = x1 + n * (cellSize + cellGap);
                        // the right half of the columns is aligned to the right edge
                        if ((getByte(selected + 31) & 1) != 0 && n >= columns >> 1) {
                            rX = rX - cellGap + (getWidth(selected) - (cellSize + cellGap) * columns);
                        }
                        if (GameUtils.isPointInRect(x, y,
                                rX, y1 + (m - firstRow) * (cellSize + cellGap),
                                cellSize, cellSize)) {
                            // A release on the already selected cell sends -5; a release on
                            // another cell selects that cell and its record.
                            if (!pressed) {
                                if (getShort(selected + 27) == cell) {
                                    key = -5;
                                } else {
                                    setShort(selected + 27, cell);
                                    MenuBuilder.selectRecord(this, selected, children[cell]);
                                }
                            }
                            break entries;
                        }
                    }
                }
                break;
            }
            case 8: {
                // A tap within 8 pixels of the left edge sends key 2, and a tap within 8 pixels of
                // the right edge sends key 5.
                if (GameUtils.isPointInRect(x, y, x1 - 8, y1, 16, h)) {
                    key = 2;
                    break;
                }
                if (GameUtils.isPointInRect(x, y, x1 + w - 16 + 8, y1, 16, h)) {
                    key = 5;
                }
                break;
            }
            case 11: {
                ScrollPanel item = getItem(selected);
                // A press goes to the panel; on release the panel returns the key to send.
                if (pressed) {
                    item.onPointerPressed(x, y);
                    break;
                }
                key = item.onPointerReleased(x, y);
                break;
            }
            case 13: {
                short rowCount = GameUtils.readShort(layout, selected + 28);
                short limit = GameUtils.readByte(layout, selected + 30);
                byte firstAllowed = GameUtils.readByte(layout, selected + 31);
                if (limit < 0) {
                    limit = rowCount;
                }
                if (limit <= 0) {
                    return;
                }
                Screen subMenu;
                int rowHeight = (subMenu = MenuBuilder.findScreen(layout[selected + 24])).getHeight(0);
                short sliderIndex = getShort(selected + 22);
                // Uses the same row geometry as drawOptions, so taps hit the drawn rows. Rows
                // before firstAllowed are passed over and the scan stops at the limit.
                int startOffset = -(GameUtils.readShort(layout, sliderIndex + 24) / rowHeight);
                int scrollOffset = GameUtils.readShort(layout, sliderIndex + 24) + startOffset * rowHeight;
                int rows = h / rowHeight + ((h % rowHeight != 0) ? 1 : 0) + 1;
                for (int row = 0; row < rows; row++) {
                    int realIndex;
                    if ((realIndex = row + startOffset) >= firstAllowed) {
                        if (realIndex >= limit) {
                            break;
                        }
                        if (GameUtils.isPointInRect(x, y, x1, y1 + scrollOffset, subMenu.getWidth(0), rowHeight)) {
                            if (pressed) {
                                // Flag 0x100000 selects a row on press. Otherwise selection
                                // happens on release, where tapping the current value fires
                                // handleConfirm instead. A release after a drag does nothing.
                                if ((getInt(selected + 2) & 0x100000) != 0 && getValueIndex(selected, false) != realIndex) {
                                    setShort(selected + 26, realIndex);
                                    MenuBuilder.handleSelect(getByte(selected + 25), realIndex);
                                }
                                break;
                            }
                            if (!dragged) {
                                if (realIndex == getValueIndex(selected, false)) {
                                    MenuBuilder.handleConfirm(getByte(selected + 25), realIndex);
                                    break;
                                }
                                setShort(selected + 26, realIndex);
                                MenuBuilder.handleSelect(getByte(selected + 25), realIndex);
                            }
                            break;
                        }
                    }
                    scrollOffset += rowHeight;
                }
                break;
            }
            case 16: {
                int itemCount = labels.length;
                int actualWidth = w / itemCount;
                int offset = 0;
                // Same tab geometry as drawTabs, so taps match the drawn tabs.
                if (actualWidth < 40) {
                    offset = (40 * itemCount - w) / (itemCount - 1);
                    actualWidth = 40;
                }
                int optionIndex = getSelectedOption();
                int tabX = x1;
                int j = 0;
                while (j < itemCount) {
                    // The first tab in order that contains the point wins, so where tabs overlap,
                    // the left one takes the tap.
                    if (!GameUtils.isPointInRect(x, y, tabX, y1, actualWidth, h)) {
                        tabX -= offset;
                        tabX += actualWidth;
                        j++;
                        continue;
                    }
                    if (j != optionIndex && !pressed) {
                        MenuBuilder.handleEvent(this, optionIndex, j);
                    }
                    break;
                }
                // A tap that misses every tab is passed on to the active page.
                if (j >= itemCount && this.type == 5568 && parentIndex != -1) {
                    MenuBuilder.findScreen(parentIndex).handleKey(pressed, x, y);
                }
                break;
            }
            case 18: {
                // With no popup open, a drop-down acts like a button on release.
                if (focusIndex == -1) {
                    if (!pressed && selected == index) {
                        key = -5;
                    }
                    break;
                }
                byte fCount = getByte(focusIndex + 22);
                int fY;
                // same placement as the popup drawn in paintContent
                if (y1 + (h >> 1) > 160) {
                    fY = y1 - ((fCount > 4 ? 4 : fCount) * MenuBuilder.lineHeight + 4);
                } else {
                    fY = y1 + h;
                }
                fY++;
                byte r = getByte(focusIndex + 26);
                // A press highlights the touched row. A release on the highlighted row reports it
                // to handler +25, stores it and closes the popup.
                for (int i = r; i < r + 4 && i < fCount; i++) {
                    if (GameUtils.isPointInRect(x, y, x1, fY, w, MenuBuilder.lineHeight)) {
                        if (pressed) {
                            setByte(focusIndex + 23, i);
                            break;
                        }
                        if (i == getByte(focusIndex + 23)) {
                            MenuBuilder.handleAction(getByte(focusIndex + 25), i);
                            setByte(focusIndex + 27, i);
                            focusIndex = -1;
                        }
                        break;
                    }
                    fY += MenuBuilder.lineHeight;
                }
                break;
            }
            default:
                break;
        }
        if (!dragged && key != 0) {
            GameMIDlet.gameScreen.keyPressed(key);
        }
    }
}
