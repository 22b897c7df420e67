import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollPanel
{
    private static int scrollbarWidth = Math.max(6, 9);
    private String[] strings;
    public boolean circular;
    private boolean selected;
    private byte[] codes;
    private int[] codeOffsets;
    private short[] itemHeights;
    private short[] itemEnds;
    private short[] itemStartIndex;
    private short[] itemEndIndex;
    private int[] blockStarts;
    private int[] blockEnds;
    private short[] itemAlign;
    private int[] stack = new int[5];
    public int focusIndex;
    public int cursor;
    private short count;
    private short[] marks;
    private short markCount;
    private int stackTop = -1;
    private long[] longs;
    public short lastIndex;
    public int scrollOffset;
    public int totalHeight;
    private short originX;
    private short originY;
    public short width;
    public short height;
    public short maxLineWidth;
    private boolean scrollable;
    private ByteArrayOutputStream bodyBytes;
    private DataOutputStream bodyOut;
    private DataInputStream bodyIn;
    private short lineWidth;
    public int alignMode;
    private short colorCode = 0;
    private short bgColor;
    private int textColor;
    private int imageIndex;
    private int imageCount;
    private Image[] images;
    public boolean hasFocus;
    public boolean isSubPanel;
    public boolean highlightChildren;
    public Screen listener;
    public byte[] data;
    public Vector children;
    private boolean colorWritten;
    private boolean[] enabled;
    private int groupCount;
    private int groupDepth;
    private int[] groupStart;
    private int[] groupEnd;
    private static Vector longPool = null;
    private static Hashtable keyMap;
    // The colours of the tags {00}..{0d}, RGB565 as writeColor packs them (red low), high byte first:
    // FFFF00 FFFFFF E0E0E0 00FF00 FF0000 00FFFF FF8000 FF80FF 8080FF 80FF80 FFC080 C080FF 808080 000000
    public static byte[] tagColors = {
        7, -1, -1, -1, -25, 28, 7, -32, 0, 31, -1, -32, 4, 31, -4, 31,
        -4, 16, -121, -16, -122, 31, -4, 24, -124, 16, 0, 0 };
    private Vector stringTable = new Vector();
    private static ByteArrayOutputStream sharedBytes = new ByteArrayOutputStream();
    private static DataOutputStream sharedOut = new DataOutputStream(sharedBytes);
    private static int keyCounter;
    private int stringRefs;
    private int textStart;
    private Vector hitRects;
    private int hitGroup = -1;
    private boolean drawn = true;
    private boolean dragging;
    private int dragStart;
    private int dragPos = -1;
    private int thumbSize;
    private int thumbOffset;
    private static long lastScrollTime;
    private static long lastDragTime;

    public ScrollPanel()
    {
        bgColor = -1;
        cursor = -1;
        focusIndex = -1;
        imageIndex = 0;
        lastIndex = -1;
    }

    public final void setOrigin(short x, short y)
    {
        originX = x;
        originY = y;
    }

    public final void setSize(short w, short h)
    {
        width = w;
        height = h;
    }

    public ScrollPanel(short x, short y, short w, short h)
    {
        this();
        width = w;
        height = h;
        originX = 0;
        originY = 0;
    }

    public ScrollPanel(int itemCount)
    {
        this();
        hasFocus = true;
        children = new Vector(itemCount);
        codes = new byte[itemCount * 3];
        codeOffsets = new int[itemCount + 1];
        itemHeights = new short[itemCount];
        itemEnds = new short[itemCount];
        itemStartIndex = new short[itemCount];
        itemEndIndex = new short[itemCount];
        blockStarts = new int[itemCount];
        blockEnds = new int[itemCount];

        for (byte i = 0; i < itemCount; ++i)
        {
            codes[i * 3] = 123;
            codes[i * 3 + 2] = 0;
            codes[i * 3 + 1] = i;
            itemStartIndex[i] = (short)i;
            itemEndIndex[i] = (short)i;
            blockStarts[i] = i * 3;
            blockEnds[i] = i * 3 + 3;
        }

        reset();
    }

    public final void reset()
    {
        drawn = false;
        stackTop = -1;

        if (hitRects == null)
            hitRects = new Vector();
        else
            hitRects.removeAllElements();
    }

    public final int sumItemCount()
    {
        int total = 0;

        for (int i = 0; i < children.size(); ++i)
        {
            ScrollPanel panel = (ScrollPanel)children.elementAt(i);
            total += panel.lastIndex;
        }

        return total;
    }

    public final int computeOffset(int targetIndex)
    {
        int currentIndex = 0;
        int offset = 0;

        for (int i = 0; i < children.size() && currentIndex < targetIndex; ++i)
        {
            ScrollPanel panel = (ScrollPanel)children.elementAt(i);
            int count = panel.lastIndex;

            for (int j = 0; j <= count && currentIndex < targetIndex; ++j)
            {
                ++currentIndex;
                offset += panel.itemHeights[j];
            }
        }

        return totalHeight - offset;
    }

    public final void removeOutside(int limit, int overflow)
    {
        for (int i = children.size() - 1; i >= 0; --i)
        {
            ScrollPanel panel = (ScrollPanel)children.elementAt(i);

            if (originY + panel.originY + panel.height <= limit || originY + panel.originY >= limit + overflow)
                children.removeElementAt(i);
        }
    }

    public final void addChild(ScrollPanel panel, boolean first)
    {
        if (children.size() >= itemHeights.length)
        {
            int remove;
            if (first)
                remove = children.size() - 1;
            else
                remove = 0;

            if (remove == focusIndex)
            {
                scrollOffset = 0;
                setCursor(nextVisibleItem(), -1);
            }

            children.removeElementAt(remove);

            // Appending drops the first child, so a focus on a later child moves back one.
            if (!first && cursor != -1 && focusIndex > remove)
            {
                --focusIndex;
                cursor -= 3;
            }
        }

        if (first)
            children.insertElementAt(panel, 0);
        else
            children.addElement(panel);

        count = 0;
        int offset = 0;
        int i;

        for (i = 0; i < children.size(); ++i)
        {
            ScrollPanel child = (ScrollPanel)children.elementAt(i);
            child.hasFocus = false;
            child.height = (short)child.totalHeight;
            itemHeights[i] = child.height;
            offset += child.height;
            itemEnds[i] = (short)offset;
            ++count;
        }

        if (i > 0)
        {
            totalHeight = itemEnds[i - 1];
            lastIndex = (short)(i - 1);
        }
        else
        {
            lastIndex = 0;
            totalHeight = 0;
        }

        codeOffsets[i] = i * 3;
        scrollable = totalHeight > height;

        if (cursor != -1 && first)
        {
            ++focusIndex;
            cursor += 3;
            clampScroll();
        }

        reset();
    }

    public final boolean hasItems()
    {
        if (count > 0)
            return true;
        else
            return false;
    }

    public final void clearAll()
    {
        lastIndex = -1;
        images = null;
        strings = null;
        codes = null;
        codeOffsets = null;
        itemHeights = null;
        itemEnds = null;
        itemAlign = null;
        itemStartIndex = null;
        itemEndIndex = null;
        blockStarts = null;
        blockEnds = null;
        marks = null;

        try
        {
            closeStreams();
        }
        catch (IOException ex)
        {
        }
    }

    public final void load(byte[] data)
    {
        loadFrom(data, false);
    }

    public final void loadFrom(byte[] data, boolean includePlainText)
    {
        try
        {
            final int length = data.length;
            bgColor = -1;
            colorCode = 0;
            cursor = -1;
            focusIndex = -1;
            lineWidth = 0;
            lastIndex = 0;
            maxLineWidth = 0;
            imageCount = 0;
            markCount = 0;
            groupDepth = 0;

            if (length > 0)
            {
                bodyIn = new DataInputStream(new ByteArrayInputStream(data, 0, length));
                int stringCount = bodyIn.readShort();
                strings = new String[stringCount];

                for (int i = 0; i < strings.length; ++i)
                    strings[i] = bodyIn.readUTF();

                images = new Image[bodyIn.readShort()];
                count = bodyIn.readShort();
                blockStarts = new int[count];
                blockEnds = new int[count];
                itemStartIndex = new short[count];
                itemEndIndex = new short[count];
                short capacity = bodyIn.readShort();

                if (capacity == -1)
                    capacity = 10;

                codeOffsets = new int[capacity];
                itemHeights = new short[capacity];
                itemAlign = new short[capacity];
                itemEnds = new short[capacity];
                marks = new short[bodyIn.readShort()];
                groupCount = bodyIn.readShort();
                enabled = new boolean[groupCount];

                for (int i = 0; i < groupCount; ++i)
                    enabled[i] = true;

                groupStart = new int[groupCount];
                groupEnd = new int[groupCount];
                count = 0;
                scrollOffset = 0;
                compile(includePlainText);
                totalHeight = itemEnds[lastIndex];
                codes = bodyBytes.toByteArray();
                codeOffsets[lastIndex + 1] = codes.length;
                scrollable = totalHeight > height;
                closeStreams();
                reset();
            }
        }
        catch (Exception ex)
        {
            clearAll();
        }
    }

    private void closeStreams() throws IOException
    {
        if (bodyBytes != null)
        {
            bodyBytes.close();
            bodyBytes = null;
        }

        if (bodyOut != null)
        {
            bodyOut.close();
            bodyOut = null;
        }

        if (bodyIn != null)
        {
            bodyIn.close();
            bodyIn = null;
        }
    }

    private boolean isInView(int pos)
    {
        if (pos < 0 || pos > codes.length)
            return false;

        int item = findItemAt(pos);

        if (!isItemEnabled(item))
            return false;

        if (codes[pos] == 76 && (item < lastIndex && pos + 2 == codeOffsets[item + 1] - 1))
            ++item;

        if (item == -1)
            return false;

        int h = heightAt(pos);
        int itemTop = itemEnds[item] - itemHeights[item];
        int scrollTop = Math.abs(scrollOffset);

        if (itemTop + h > scrollTop && itemTop < scrollTop + height)
            return true;
        else
            return false;
    }

    private int heightAt(int pos)
    {
        if (pos >= 0 && pos < codes.length)
        {
            if (codes[pos] != 76)
            {
                final int item = findItemAt(pos);
                return item < 0 || item > lastIndex ? -1 : itemHeights[item];
            }
            else
            {
                final int idx = findBlockIndex(pos);
                return idx < 0 || idx >= blockStarts.length ? -1 : itemEnds[itemEndIndex[idx]] - itemEnds[itemStartIndex[idx]] + itemHeights[itemStartIndex[idx]];
            }
        }
        else
            return -1;
    }

    private boolean isChildMarker(int pos)
    {
        if (byteAt(pos) == 123 && codes[pos + 2] != 0)
            return true;
        else
            return false;
    }

    private boolean moveCursor(int dir, int steps)
    {
        if (!isInView(cursor))
            cursor = -1;

        int next;
        if (dir == 1)
        {
            if (cursor == -1)
                next = nextVisibleItem();
            else
                next = findNextBlock(cursor, circular);
        }
        else if (cursor == -1 && (!circular || scrollOffset != 0))
            next = previousVisibleItem();
        else
            next = findPrevBlock(cursor, circular);

        if (circular && totalHeight > height && cursor >= 0)
            if (next > cursor && dir == 0 && scrollOffset != 0 || next < cursor && dir == 1 && scrollOffset != height - totalHeight)
                next = -1;

        if (isChildMarker(cursor))
        {
            ScrollPanel child = (ScrollPanel)children.elementAt(codes[cursor + 1]);
            boolean moved = child.moveCursor(dir, steps);

            if (next >= 0 && moved)
                return true;
        }

        boolean reset = false;
        boolean dirty = false;

        if (!circular && next == -1 && (dir == 0 && scrollOffset == 0 || dir == 1 && scrollOffset == height - totalHeight))
            return false;

        if (circular && (scrollOffset == 0 && dir == 0 || scrollOffset == height - totalHeight && dir == 1))
        {
            if (dir == 0 && next > cursor || dir == 1 && next < cursor || cursor < 0)
            {
                // Wrap around to the opposite end of the content
                if (dir == 0)
                {
                    if (totalHeight > height)
                    {
                        scrollOffset = height - totalHeight;
                        setCursorPos(nextVisibleItem());
                    }
                }
                else
                {
                    if (totalHeight > height)
                    {
                        scrollOffset = 0;
                        setCursorPos(nextVisibleItem());
                    }
                }

                setCursor(next, dir);
                reset = true;
            }
        }

        if (!isInView(next))
        {
            if (!reset && !scrollBy(dir, steps, false))
                reset = false;
            else
                reset = true;
        }
        else
        {
            setCursor(next, dir);
            dirty = clampScroll();
        }

        if (reset || dirty)
            reset();

        if (!reset && !dirty)
            return false;
        else
            return true;
    }

    private boolean scrollBy(int dir, int steps, boolean shift)
    {
        int originalOffset = scrollOffset;

        if (totalHeight < height)
            return false;

        if (dir == 0)
        {
            if (scrollOffset == 0)
                return false;

            if (scrollOffset + steps <= 0)
                scrollOffset += steps;
            else
                scrollOffset = 0;
        }
        else
        {
            if (scrollOffset == height - totalHeight)
                return false;

            if (Math.abs(scrollOffset) + height + steps < totalHeight)
                scrollOffset -= steps;
            else
                scrollOffset = height - totalHeight;
        }

        // Stop track paging once the thumb has reached the pressed point
        if (dragPos >= 0)
            if (scrollable)
            {
                final int trackHeight = height - 2;
                final int thumbH = Math.max((height * 1024 / totalHeight * trackHeight >> 10) + 3, height >> 3);
                int thumbY;
                if (Math.abs(scrollOffset) + height < totalHeight)
                    thumbY = Math.min(1024 * Math.abs(scrollOffset) / (totalHeight - height) * (height - thumbH) >> 10, trackHeight - thumbH + 1);
                else
                    thumbY = trackHeight - thumbH + 1;

                final int thumbTop = originY + thumbY;

                if (dragPos >= thumbTop && dir == 0 || dragPos <= thumbTop + thumbSize && dir == 1)
                {
                    dragPos = -1;
                    dragging = true;
                }
            }

        selected = false;

        if (!isInView(cursor))
            setCursor(-1, 1);

        if (shift)
            reset();

        if (originalOffset != scrollOffset)
            return true;
        else
            return false;
    }

    private boolean clampScroll()
    {
        final int idx = findItemAt(cursor);

        if (idx < 0 || idx > itemHeights.length)
            return false;

        final int top = itemEnds[idx] - itemHeights[idx];
        final int bottom = top + heightAt(cursor);
        final int reference = Math.abs(scrollOffset);
        final int originalOffset = scrollOffset;

        if (top < reference && idx != -1)
            scrollOffset = -top;
        else if (bottom > reference + height && idx != -1)
            scrollOffset = -(bottom - height);

        if (totalHeight > height)
            if (scrollOffset > 0)
                scrollOffset = 0;
            else if (scrollOffset < height - totalHeight)
                scrollOffset = height - totalHeight;

        if (originalOffset != scrollOffset)
            return true;
        else
            return false;
    }

    // Translates the loaded markup into the opcode stream used for layout and drawing
    private void compile(boolean includePlainText) throws IOException
    {
        bodyBytes = new ByteArrayOutputStream();
        bodyOut = new DataOutputStream(bodyBytes);
        int expanded = 0;

        while (bodyIn.available() > 0)
        {
            boolean wrapped = false;
            byte code = bodyIn.readByte();

            switch (code)
            {
                case 40:
                    groupStart[groupDepth] = lastIndex + 1;
                    groupEnd[groupDepth] = Integer.MAX_VALUE;
                    continue;

                case 41:
                    int start = groupStart[groupDepth];
                    groupEnd[groupDepth++] = lastIndex - 1 < start ? start : lastIndex - 1;
                    continue;

                case 42:
                case 72:
                case 73:
                case 75:
                    try
                    {
                        short w = bodyIn.readShort();
                        short h = bodyIn.readShort();
                        int imageIdx;

                        if (code == 73)
                        {
                            byte[] imageData = new byte[bodyIn.readShort()];
                            bodyIn.read(imageData);

                            try
                            {
                                images[imageCount] = Image.createImage(imageData, 0, imageData.length);
                            }
                            catch (Exception ex2)
                            {
                            }

                            imageIdx = imageCount++;
                        }
                        else
                            imageIdx = bodyIn.readShort();

                        switch (code)
                        {
                            case 42:
                                w = h = 16;
                                break;

                            case 72:
                                if (imageIdx >= 0 && imageIdx <= 1)
                                    w = h = 14;
                                else
                                    w = h = 16;

                            default:
                                break;
                        }

                        wrapped = w > 38 || h > 38;

                        if (lineWidth + w > width || wrapped)
                            endLine();

                        boolean wordStart = lineWidth == 0 && stackTop < 0;
                        bodyOut.write(code);
                        bodyOut.writeShort(w);
                        bodyOut.writeShort(h);
                        bodyOut.writeShort(imageIdx);
                        bodyOut.write((wrapped ? 1 : 0) | (wordStart ? 2 : 0));
                        extendLastItem(h);
                        lineWidth += w;

                        if (wrapped)
                            endLine();
                    }
                    catch (Exception ex)
                    {
                    }

                    continue;

                case 65:
                    marks[markCount] = lastIndex;
                    ++markCount;
                    continue;

                case 66:
                    endLine();
                    continue;

                case 67:
                    colorCode = bodyIn.readShort();
                    colorWritten = false;
                    continue;

                case 68:
                    short bg = bodyIn.readShort();
                    bodyOut.write(code);
                    bodyOut.writeShort(bg);
                    bgColor = bg;
                    continue;

                case 69:
                    if ((expanded & 1) == 0)
                    {
                        bodyOut.write(code);

                        if (stackTop >= 0 && stackTop < stack.length)
                        {
                            int pos = stack[stackTop];
                            --stackTop;
                            itemEndIndex[pos] = lastIndex;
                            blockEnds[pos] = bodyBytes.size();
                        }
                    }
                    else
                        expanded &= ~1;

                    continue;

                case 76:
                    {
                        short stringIndex = bodyIn.readShort();

                        // Links that point at the current profile are dropped
                        if (includePlainText)
                        {
                            String s = strings[stringIndex];

                            if (isPlainText(s))
                            {
                                Object[] p = parseKeyValue(s);

                                if (p != null)
                                {
                                    int cmd = ((Integer)p[0]).intValue();

                                    if (cmd == 1 && lookupString((String)p[1]).equals("" + GameState.player.serial))
                                        expanded |= 1;
                                }
                            }
                        }

                        if ((expanded & 1) == 0)
                        {
                            ++stackTop;

                            if (stackTop >= 0 && stackTop < stack.length)
                                stack[stackTop] = count;

                            addBlock(bodyBytes.size());
                            bodyOut.write(code);
                            bodyOut.writeShort(stringIndex);
                        }

                        continue;
                    }

                case 82:
                    endLine();
                    bodyOut.write(82);
                    bodyOut.writeShort(bodyIn.readShort());
                    ++lineWidth;
                    extendLastItem(3);
                    endLine();
                    continue;

                case 84:
                    short stringIdx = bodyIn.readShort();

                    if (expanded > 0 && (expanded & 1) != 0)
                        strings[stringIdx] = ResourceStore.getText(75);

                    String text = strings[stringIdx];
                    writeText(84, text.toCharArray(), 0, text.length(), stringIdx, true);
                    continue;

                case 86:
                    endLine();
                    ++lineWidth;
                    extendLastItem(5);
                    endLine();
                    continue;

                case 122:
                    short gap = bodyIn.readShort();
                    lineWidth += gap;
                    bodyOut.write(122);
                    bodyOut.writeShort(gap);
                    continue;

                case 123:
                    endLine();
                    short dataLen = bodyIn.readShort();
                    byte[] panelData = new byte[dataLen];
                    bodyIn.read(panelData);

                    if (children == null)
                        children = new Vector();

                    ScrollPanel child = new ScrollPanel((short)0, (short)0, width, (short)320);
                    child.isSubPanel = true;
                    child.load(panelData);
                    children.addElement(child);
                    final int childIdx = children.size() - 1;

                    if (child.hasItems())
                        addBlock(bodyBytes.size());

                    bodyOut.write(code);
                    bodyOut.write(childIdx);
                    bodyOut.write(1);

                    if (child.hasItems())
                    {
                        int ei = count - 1;
                        itemEndIndex[ei] = lastIndex;
                        blockEnds[ei] = bodyBytes.size();
                    }

                    extendLastItem(child.totalHeight);
                    ++lineWidth;
                    endLine();
                    continue;

                case 124:
                    byte longCount = bodyIn.readByte();
                    longs = new long[longCount];

                    for (int i = 0; i < longCount; ++i)
                        longs[i] = bodyIn.readLong();

                    continue;

                default:
                    continue;
            }
        }

        endLine();
        short acc = 0;

        for (int i = 0; i <= lastIndex; ++i)
        {
            if (isItemEnabled(i))
                acc += itemHeights[i];

            itemEnds[i] = acc;
        }
    }

    private void addBlock(int offset)
    {
        if (count >= blockStarts.length)
        {
            blockStarts = growInts(blockStarts, blockStarts.length + 10);
            itemStartIndex = growShorts(itemStartIndex, itemStartIndex.length + 10);
            itemEndIndex = growShorts(itemEndIndex, itemEndIndex.length + 10);
            blockEnds = growInts(blockEnds, blockEnds.length + 10);
        }

        blockStarts[count] = offset;
        itemStartIndex[count] = lastIndex;
        itemEndIndex[count] = lastIndex;
        ++count;
    }

    private static int[] growInts(int[] original, int newLength)
    {
        if (original == null || newLength < 0)
            return original;

        int[] grown = new int[newLength];
        System.arraycopy(original, 0, grown, 0, original.length);
        return grown;
    }

    private static short[] growShorts(short[] original, int newLength)
    {
        if (original == null || newLength < 0)
            return original;

        short[] grown = new short[newLength];
        System.arraycopy(original, 0, grown, 0, original.length);
        return grown;
    }

    // Emits text runs, wrapping onto new lines where the text does not fit
    private void writeText(int code, char[] chars, int offset, int length, int sourceId, boolean dedup) throws IOException
    {
        while (true)
        {
            if (lineWidth == 0 && chars[offset] == ' ')
            {
                ++offset;
                --length;
            }

            int indentOffset = -lineWidth;
            int fitCount;
            int visibleWidth = width - scrollbarWidth;

            if (lineWidth > visibleWidth)
            {
                fitCount = 0;
            }
            else
            {
                int runWidth = measureText(chars, offset, length);
                lineWidth += runWidth;

                if (lineWidth > visibleWidth)
                {
                    lineWidth -= runWidth;
                    int estimate = length * (visibleWidth * 100 / runWidth) / 100;

                    if (estimate >= length)
                        estimate = length;

                    int guessWidth = measureText(chars, offset, estimate);

                    if (lineWidth + guessWidth > visibleWidth)
                    {
                        while (--estimate >= 0)
                        {
                            guessWidth -= measureText(chars, offset + estimate, 1);

                            if (lineWidth + guessWidth <= visibleWidth)
                                break;
                        }
                    }
                    else
                    {
                        for (; estimate < length; ++estimate)
                        {
                            int charW = measureText(chars, offset + estimate, 1);

                            if (lineWidth + guessWidth + charW > visibleWidth)
                                break;

                            guessWidth += charW;
                        }
                    }

                    lineWidth += guessWidth;
                    fitCount = estimate <= 0 || estimate > length ? 0 : estimate;
                }
                else
                {
                    fitCount = length;
                }
            }

            int segmentWidth = indentOffset + lineWidth;

            if (fitCount > 0)
            {
                extendLastItem(MenuBuilder.lineHeight);

                if (dedup)
                    flushColor();

                bodyOut.write(code);
                bodyOut.writeShort(sourceId);
                bodyOut.writeShort(segmentWidth);
                bodyOut.writeShort(offset);
                bodyOut.writeByte(fitCount);
                offset += fitCount;
            }

            if (fitCount >= length)
                break;

            endLine();
            dedup = false;
            length -= fitCount;
        }
    }

    private void flushColor() throws IOException
    {
        if (!colorWritten)
        {
            bodyOut.write(67);
            bodyOut.writeShort(colorCode);
            colorWritten = true;
        }
    }

    private void endLine() throws IOException
    {
        if (lineWidth == 0)
            return;

        colorWritten = false;

        if (lastIndex >= itemHeights.length - 2)
        {
            itemHeights = growShorts(itemHeights, itemHeights.length + 10);
            codeOffsets = growInts(codeOffsets, codeOffsets.length + 10);
            itemEnds = growShorts(itemEnds, itemEnds.length + 10);
            itemAlign = growShorts(itemAlign, itemAlign.length + 10);
        }

        switch (alignMode)
        {
            case 0:
                itemAlign[lastIndex] = 0;
                break;

            case 1:
                itemAlign[lastIndex] = (short)(width - lineWidth >> 1);
                break;

            case 2:
                itemAlign[lastIndex] = (short)(width - lineWidth);
                break;

            default:
                break;
        }

        ++lastIndex;
        codeOffsets[lastIndex] = bodyBytes.size();

        if (maxLineWidth < lineWidth)
            maxLineWidth = lineWidth;

        lineWidth = 0;
        flushColor();

        if (bodyOut != null && !isSubPanel)
        {
            bodyOut.write(68);
            bodyOut.writeShort(bgColor);
        }
    }

    public final void updateScrollable()
    {
        scrollable = height < totalHeight;
    }

    private static int measureText(char[] chars, int offset, int length)
    {
        return MenuBuilder.font.charsWidth(chars, offset, length);
    }

    public final String[] getCursorStrings()
    {
        return readStringsAt(cursor);
    }

    private static boolean isPlainText(String s)
    {
        if (!s.startsWith(ResourceStore.getText(83)) && !s.startsWith(ResourceStore.getText(84)))
            return true;
        else
            return false;
    }

    private Object[] parseKeyValue(String s)
    {
        int sepIdx;

        if (!isPlainText(s) || (sepIdx = s.indexOf(ResourceStore.getText(130))) == -1)
            return null;

        try
        {
            final String keyPart = s.substring(0, sepIdx);
            final int key = Integer.parseInt(keyPart);
            final String value = s.substring(sepIdx + 1);

            return new Object[] { new Integer(key), value };
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private String[] readStringsAt(int pos)
    {
        if (pos >= 0)
        {
            final int opcode = byteAt(pos);

            if (opcode == 76)
            {
                final String s = getStringAt(pos);

                if (isPlainText(s))
                {
                    Object[] parts = parseKeyValue(s);

                    if (parts != null)
                    {
                        final int cmd = ((Integer)parts[0]).intValue();

                        if (cmd == 1)
                        {
                            String valueStr = lookupString((String)parts[1]);
                            int stringIdx = GameUtils.readShort(codes, pos + 1) + 1;
                            return new String[] { valueStr, strings[stringIdx] };
                        }
                    }
                }
            }
        }

        return null;
    }

    private String lookupString(String s)
    {
        return "" + longs[Integer.parseInt(s)];
    }

    public final long lookupLong(String s)
    {
        return longs[Integer.parseInt(s)];
    }

    public final boolean handleInput()
    {
        boolean moved = false;

        if (!hasFocus)
            return false;

        if (GameState.isKeyDown(GameState.KEY_UP))
            moved = moveCursor(0, height >> 3);
        else if (GameState.isKeyDown(GameState.KEY_DOWN))
            moved = moveCursor(1, height >> 3);
        else if (GameState.isKeyPressed(GameState.KEY_LEFT))
        {
            scrollBy(0, height, true);

            if (cursor == -1)
                setCursor(nextVisibleItem(), -1);
        }
        else if (GameState.isKeyPressed(GameState.KEY_RIGHT))
        {
            scrollBy(1, height, true);

            if (cursor == -1)
                setCursor(nextVisibleItem(), -1);
        }
        else if (GameState.isKeyPressed(65568))
        {
            if (cursor >= 0)
            {
                final int opcode = byteAt(cursor);

                if (opcode == 123)
                {
                    ScrollPanel child = (ScrollPanel)children.elementAt(codes[cursor + 1]);
                    child.hasFocus = true;
                    moved = child.handleInput();
                    child.hasFocus = false;
                }
                else if (opcode != 76)
                    ;
                else
                {
                    moved = true;
                    final String s = getStringAt(cursor);

                    if (s.startsWith(ResourceStore.getText(83)))
                    {
                        final int idx = Integer.parseInt(s.substring(3));
                        setGroupEnabled(idx, !enabled[idx]);
                    }
                    else if (s.startsWith(ResourceStore.getText(84)))
                    {
                        final int id = Integer.parseInt(s.substring(1));

                        if (id != -1)
                        {
                            // Jump to the marked line
                            final short item = marks[id];

                            if (totalHeight > height && itemEnds != null && item > 0 && item <= lastIndex)
                            {
                                for (int g = 0; g < groupCount && !isItemEnabled(item); ++g)
                                    if (item >= groupStart[g] && item <= groupEnd[g])
                                        setGroupEnabled(g, true);

                                scrollOffset = -itemEnds[item - 1];
                                setCursorPos(nextVisibleItem());
                                clampScrollOffset();
                            }
                        }
                    }
                    else
                    {
                        final Object[] parts = parseKeyValue(s);

                        if (parts != null && parts.length >= 2)
                        {
                            final int cmd = ((Integer)parts[0]).intValue();
                            final String value = (String)parts[1];
                            MenuBuilder.handleCommand(this, cmd, value);
                        }
                    }
                }
            }
        }
        else if (GameState.isKeyPressed(1024) && byteAt(cursor) == 123 && codes[cursor + 2] == 0)
        {
            ScrollPanel child = (ScrollPanel)children.elementAt(codes[cursor + 1]);
            child.moveCursor(1, 0);
        }

        return moved;
    }

    public final boolean paint(Graphics g)
    {
        if (lastIndex < 0)
            return false;

        boolean dirty = false;
        final int savedClipX = g.getClipX();
        final int savedClipY = g.getClipY();
        final int savedClipWidth = g.getClipWidth();
        final int savedClipHeight = g.getClipHeight();
        final int clipRight = savedClipX + savedClipWidth;
        final int clipBottom = savedClipY + savedClipHeight;
        final int left = Math.max(savedClipX, originX);
        final int top = Math.max(originY, savedClipY);
        final int right = Math.min(clipRight, width + originX);
        final int bottom = Math.min(clipBottom, height + originY);

        if (left < right && top < bottom)
        {
            g.setClip(left, top, right - left, bottom - top);

            try
            {
                dirty = handleInput();

                // Keep paging while the scrollbar track is held
                if (dragPos >= 0 && System.currentTimeMillis() - lastDragTime > 0L)
                {
                    lastDragTime = System.currentTimeMillis() + 200L;
                    final int target = originY + thumbOffset;
                    scrollBy(target > dragPos ? 0 : 1, height, true);
                }

                drawContent(g, originX, originY);
                drawn = true;

                if (scrollable)
                {
                    final int colorCopy = g.getColor();
                    final int clipX = g.getClipX();
                    final int clipY = g.getClipY();
                    final int panelH = height;
                    final int barX = Math.max(clipX, originX + width - scrollbarWidth);
                    final int barY = Math.max(clipY, originY);
                    final int trackH = panelH - 2;
                    thumbSize = Math.max((height * 1024 / totalHeight * trackH >> 10) + 3, height >> 3);

                    if (Math.abs(scrollOffset) + height < totalHeight)
                        thumbOffset = Math.min(1024 * Math.abs(scrollOffset) / (totalHeight - panelH) * (panelH - thumbSize) >> 10, trackH - thumbSize + 1);
                    else
                        thumbOffset = trackH - thumbSize + 1;

                    g.setColor(0x000000);
                    g.drawLine(barX, barY, barX, barY + panelH - 1);
                    g.drawLine(barX + scrollbarWidth - 1, barY, barX + scrollbarWidth - 1, barY + panelH - 1);
                    int[] scrollbarColors = { 0x4C4C4C, 0x8C8C8C, 0xCCCCCC, 0xE5E5E5 };

                    for (int i = 0; i < 4; ++i)
                    {
                        g.setColor(scrollbarColors[i]);
                        g.drawLine(barX + 1 + i, barY, barX + 1 + i, barY + panelH - 1);
                    }

                    g.fillRect(barX + 1 + 4, barY, scrollbarWidth - 6, panelH);
                    final int boxLeft = barX + 1;
                    final int boxTop = originY + thumbOffset;
                    final int boxRight = barX + scrollbarWidth - 3;
                    final int boxBottom = originY + thumbOffset + Math.max(thumbSize, 4);
                    g.setColor(0x000000);
                    g.drawLine(boxLeft - 1, boxTop, boxRight + 1, boxTop);
                    g.drawLine(boxLeft - 1, boxBottom, boxRight + 1, boxBottom);
                    g.setColor(0xE58D8D);
                    g.drawLine(boxLeft, boxTop + 1, boxLeft, boxBottom - 1);
                    g.drawLine(boxLeft, boxTop + 1, boxRight, boxTop + 1);
                    g.setColor(0x6F0B0B);
                    g.drawLine(boxLeft + 1, boxBottom - 1, boxRight, boxBottom - 1);
                    g.drawLine(boxRight, boxBottom - 1, boxRight, boxTop + 2);
                    g.setColor(0xA03030);
                    g.fillRect(boxLeft + 1, boxTop + 2, boxRight - boxLeft - 1, boxBottom - boxTop - 3);
                    g.setColor(0xA01010);
                    g.drawLine(boxRight - 1, boxTop + 3, boxRight - 1, boxBottom - 2);
                    g.setColor(colorCopy);
                }
            }
            catch (Exception ex)
            {
            }

            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            return dirty;
        }
        else
            return false;
    }

    private void clampScrollOffset()
    {
        if (scrollOffset > 0)
            scrollOffset = 0;
        else if (scrollOffset < height - totalHeight)
            scrollOffset = height - totalHeight;
    }

    private void setGroupEnabled(int groupId, boolean enable)
    {
        if (enabled[groupId] == enable)
            return;

        enabled[groupId] = enable;
        final int groupEndIdx = groupEnd[groupId];
        int delta = 0;

        for (int i = groupStart[groupId]; i <= lastIndex; ++i)
        {
            if (i <= groupEndIdx)
                delta += enable ? itemHeights[i] : -itemHeights[i];

            itemEnds[i] += delta;
        }

        totalHeight = itemEnds[lastIndex];

        if (totalHeight < height)
        {
            scrollOffset = 0;
            scrollable = false;
        }
        else
            scrollable = true;

        if (totalHeight > height)
            clampScrollOffset();
    }

    public final int autoScroll(int offset)
    {
        if (lastIndex >= 0 && totalHeight > height)
        {
            offset -= 1;

            if (Math.abs(offset) > totalHeight + 20 + 6)
                offset = 0;
        }

        scrollOffset = Math.min(0, offset + 20);
        return offset;
    }

    public final void drawContent(Graphics g, int x, int y)
    {
        if (itemEnds == null)
            return;

        int startIdx = findItemIndex(scrollOffset);
        int endIdx = findItemIndex(scrollOffset - height);

        if (startIdx == -1)
            return;

        if (endIdx == -1)
            endIdx = lastIndex;

        int drawY = y;
        y += scrollOffset;

        if (startIdx > 0)
            y += itemEnds[startIdx - 1];

        int i;

        for (i = startIdx; i <= endIdx; ++i)
        {
            if (isItemEnabled(i))
            {
                drawItem(g, i, x, y, false, false);
                y += itemHeights[i];
            }
        }

        if (!isSubPanel && y < height + drawY)
        {
            g.setColor(rgb565ToRgb(bgColor));
            g.fillRect(x, y, width, height + drawY - y);
        }

        if (focusIndex == -1)
            return;

        // Redraw the focused block on top
        i = Math.max(startIdx, itemStartIndex[focusIndex]);
        final int focusEnd = Math.min(endIdx, itemEndIndex[focusIndex]);
        y = drawY + scrollOffset + (i > 0 ? itemEnds[i - 1] : 0);

        for (int j = i; j <= focusEnd; ++j)
        {
            if (isItemEnabled(j))
            {
                drawItem(g, j, x, y, true, false);
                y += itemHeights[j];
            }
        }
    }

    private void drawItem(Graphics g, int idx, int baseX, int baseY, boolean inFocus, boolean flag3)
    {
        int fg = rgb565ToRgb(colorCode);
        int pos = codeOffsets[idx];
        int x = baseX + (0 + (itemAlign != null ? itemAlign[idx] : 0));

        while (codeOffsets != null && pos < codeOffsets[idx + 1])
        {
            final int opcode = (char)codes[pos];

            ++pos;

            // Everything inside the focused block is drawn as selected
            if (focusIndex >= 0 && focusIndex < blockStarts.length && pos >= blockStarts[focusIndex] && pos <= blockEnds[focusIndex])
                selected = true;
            else
                selected = false;

            switch (opcode)
            {
                case 42:
                case 72:
                case 73:
                case 75:
                {
                    final short w = GameUtils.readShort(codes, pos);
                    pos += 2;
                    final short h = GameUtils.readShort(codes, pos);
                    pos += 2;
                    final short res = GameUtils.readShort(codes, pos);
                    pos += 2;

                    final byte imageFlags = codes[pos];
                    pos++;
                    Image img = null;

                    if (opcode == 73 || opcode == 75)
                        img = getImage(res, opcode);

                    if (w > 0)
                    {
                        if ((imageFlags & 1) != 0)
                        {
                            int free = width - (scrollable ? scrollbarWidth : 0) - w;
                            x = baseX + (free >> 1);
                        }

                        if ((imageFlags & 4) != 0 ? !selected : (imageFlags & 8) == 0 || selected)
                        {
                            if ((imageFlags & 16) != 0)
                            {
                                x = baseX + width - w;
                            }
                            else if ((imageFlags & 32) != 0)
                            {
                                x = baseX;
                            }

                            int adjustedY = baseY + ((itemHeights[idx] - h) >> 1);

                            if (selected)
                            {
                                final int dx = x - 1;
                                final int dy = adjustedY - 1;
                                final int dw = w + 2;
                                final int dh = h + 2;

                                g.setColor(0x2E5CBB);
                                g.drawLine(dx - 2, dy - 2, dx - 2, dy - 2);
                                g.drawLine(dx - 2, dy + dh + 1, dx - 2, dy + dh + 1);
                                g.drawLine(dx + dw + 1, dy - 2, dx + dw + 1, dy - 2);
                                g.drawLine(dx + dw + 1, dy + dh + 1, dx + dw + 1, dy + dh + 1);
                                g.drawLine(dx - 1, dy + dh, dx + dw, dy + dh);
                                g.drawLine(dx + dw, dy + dh, dx + dw, dy - 1);
                                g.setColor(0x284FA0);
                                g.drawLine(dx - 2, dy + dh, dx - 2, dy - 1);
                                g.drawLine(dx - 1, dy - 2, dx + dw, dy - 2);
                                g.setColor(0x193268);
                                g.drawLine(dx - 1, dy + dh + 1, dx + dw, dy + dh + 1);
                                g.drawLine(dx + dw + 1, dy + dh, dx + dw + 1, dy - 1);
                                g.drawLine(dx - 1, dy + dh - 1, dx - 1, dy - 1);
                                g.drawLine(dx, dy - 1, dx + dw - 1, dy - 1);
                            }

                            if (opcode == 73 || opcode == 75)
                            {
                                if (img != null)
                                    g.drawImage(img, x, adjustedY, Graphics.TOP | Graphics.LEFT);

                                if (!drawn && img != null)
                                    addHitRect(x, adjustedY, img.getWidth(), img.getHeight(), inFocus);
                            }
                            else if (opcode == 42)
                            {
                                if (res >= 0 && res < 39)
                                    MenuBuilder.drawEmoticon(g, res, x, adjustedY);
                            }
                            else if (opcode == 72)
                            {
                                if (res >= 0 && res <= 1)
                                    GameState.iconSheet.draw(g, x, adjustedY, res, null, 0);
                                else
                                {
                                    final short tile = (short)(res - 2);

                                    if (tile >= 0 && tile < 71)
                                        GameState.drawRegion(g, ResourceStore.iconSheetIndex, tile % 16 << 4, tile >> 4 << 4, 16, 16, 0, x, adjustedY);
                                }
                            }

                            x += w;
                        }
                    }

                    continue;
                }

                case 67:
                    fg = rgb565ToRgb(GameUtils.readShort(codes, pos));
                    pos += 2;
                    continue;

                case 68:
                    if (!isSubPanel && !inFocus)
                    {
                        int bgc = rgb565ToRgb(GameUtils.readShort(codes, pos));
                        int fillWidth = width;

                        if (scrollable)
                            fillWidth -= scrollbarWidth;

                        int fillHeight = Math.min(itemHeights[idx], g.getClipY() + g.getClipHeight() - baseY);
                        textColor = bgc;
                        g.setColor(bgc);
                        g.fillRect(originX, baseY, fillWidth, fillHeight);
                    }

                    pos += 2;
                    continue;

                case 69:
                    selected = false;
                    hitGroup = -1;
                    continue;

                case 76:
                    hitGroup = pos - 1;
                    pos += 2;
                    continue;

                case 82:
                {
                    int color = rgb565ToRgb(GameUtils.readShort(codes, pos));
                    pos += 2;
                    g.setColor(color);
                    g.drawLine(x, baseY + 1, (scrollable ? width - scrollbarWidth : width) - 2, baseY + 1);
                    continue;
                }

                case 84:
                {
                    short stringIdx = GameUtils.readShort(codes, pos);
                    final String s = strings[stringIdx];
                    pos += 2;
                    short segmentWidth = GameUtils.readShort(codes, pos);
                    pos += 2;
                    short charStart = GameUtils.readShort(codes, pos);
                    pos += 2;
                    int charCount = codes[pos] & 0xFF;
                    pos++;
                    int lineHeight = MenuBuilder.lineHeight;
                    g.setColor(fg);
                    int textY = baseY + ((itemHeights[idx] - lineHeight) >> 1);

                    if (inFocus == selected)
                    {
                        int savedColor = textColor;

                        if (selected)
                        {
                            textColor = 0x8899AA;
                            g.setColor(0xA3E1FF);
                            g.drawRect(x - 1, textY, segmentWidth + 1, lineHeight - 1);
                            g.drawLine(x + segmentWidth + 1, textY + 1, x + segmentWidth + 1, textY + lineHeight - 1);
                            g.drawLine(x, textY + lineHeight, x + segmentWidth, textY + lineHeight);
                            g.setColor(0x0000FF);
                            g.fillRect(x, textY + 1, segmentWidth, lineHeight - 2);
                            g.setColor(0xFFFFFF);
                        }

                        MenuBuilder.drawText(g, s.toCharArray(), charStart, charCount, x, textY, Graphics.TOP | Graphics.LEFT);

                        if (selected)
                            textColor = savedColor;
                    }

                    if (!drawn)
                        addHitRect(x, textY, segmentWidth, lineHeight, inFocus);

                    x += segmentWidth;
                    continue;
                }

                case 122:
                    x += GameUtils.readShort(codes, pos);
                    pos += 2;
                    continue;

                case 123:
                {
                    byte childIdx = codes[pos];
                    pos++;
                    pos++;
                    ScrollPanel child = (ScrollPanel)children.elementAt(childIdx);

                    if (highlightChildren && inFocus)
                    {
                        g.setColor(0x4E9D9A);
                        g.fillRect(x, baseY, child.width, child.height);
                    }

                    if (!drawn)
                    {
                        hitGroup = pos - 3;
                        addHitRect(x, baseY, width, child.totalHeight, inFocus);
                        hitGroup = -1;
                        child.drawn = drawn;
                    }

                    if (!child.drawn)
                    {
                        if (child.hitRects == null)
                            child.hitRects = new Vector();
                        else
                            child.hitRects.removeAllElements();

                        child.stackTop = -1;
                    }

                    child.drawContent(g, x, baseY);
                    child.drawn = true;
                    continue;
                }

                default:
                    continue;
            }
        }
    }

    private Image getImage(int idx, int type)
    {
        try
        {
            switch (type)
            {
                case 75:
                case 73:
                    if (idx < 0 || idx >= imageCount)
                        return null;
                    else if (images[idx] != null)
                        return images[idx];
                    else
                        return null;

                default:
                    return null;
            }
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static int rgb565ToRgb(short color)
    {
        final int r = (color & 0x1F) * 255 / 31;
        color = (short)(color >> 5);
        final int g = (color & 0x3F) * 255 / 63;
        color = (short)(color >> 6);
        final int b = (color & 0x1F) * 255 / 31;
        return r << 16 | g << 8 | b;
    }

    // An item outside every collapsible group is always shown
    private boolean isItemEnabled(int id)
    {
        int groupId = -1;

        for (int i = 0; i < groupCount; ++i)
        {
            if (id >= groupStart[i] && id <= groupEnd[i])
            {
                groupId = i;
                break;
            }
        }

        if (groupId == -1)
            return true;
        else
            return enabled[groupId];
    }

    private String getStringAt(int pos)
    {
        if (pos >= 0 && pos < codes.length)
        {
            final int opcode = codes[pos];

            if (opcode == 76)
            {
                final int stringIdx = GameUtils.readShort(codes, pos + 1);
                return strings[stringIdx];
            }
        }

        return null;
    }

    private int findItemIndex(int y)
    {
        final int absY = Math.abs(y);
        short previousEnd = 0;

        for (int i = 0; i <= lastIndex; ++i)
        {
            final short end = itemEnds[i];

            if (absY >= previousEnd && absY <= end)
                return i;

            previousEnd = end;
        }

        return -1;
    }

    private void extendLastItem(int h)
    {
        if (itemHeights[lastIndex] < h)
            itemHeights[lastIndex] = (short)h;
    }

    public final void setCursor(int pos, int dir)
    {
        if (byteAt(cursor) == 123)
        {
            ScrollPanel p = (ScrollPanel)children.elementAt(codes[cursor + 1]);
            p.setCursorPos(-1);
        }

        setCursorPos(pos);

        if (pos >= 0 && isChildMarker(cursor))
        {
            ScrollPanel p = (ScrollPanel)children.elementAt(codes[cursor + 1]);

            if (dir == 0)
                p.setCursorPos(p.previousVisibleItem());
            else
                p.setCursorPos(p.nextVisibleItem());
        }
    }

    private void setCursorPos(int pos)
    {
        cursor = pos;
        focusIndex = findBlockIndex(cursor);

        int opcode = byteAt(pos);

        if (opcode == 76)
        {
            String s = getStringAt(cursor);

            if (isPlainText(s))
            {
                Object[] parts = parseKeyValue(s);

                if (parts != null)
                {
                    int cmd = ((Integer)parts[0]).intValue();
                    MenuBuilder.setMenuHint(listener, cmd);
                }
            }
        }
        else
            MenuBuilder.setMenuHint(listener, -1);
    }

    private int findBlockIndex(int pos)
    {
        if (pos >= 0 && pos <= codes.length)
        {
            int upper = count;
            int lower = -1;

            while (upper - lower > 1)
            {
                final int mid = upper + lower >> 1;

                if (blockStarts[mid] > pos)
                    upper = mid;
                else
                    lower = mid;
            }

            return lower != -1 && blockStarts[lower] == pos ? lower : -1;
        }
        else
            return -1;
    }

    public final int nextVisibleItem()
    {
        if (codeOffsets == null)
            return -1;

        int nextIdx = findItemIndex(scrollOffset);

        if (nextIdx >= codeOffsets.length || nextIdx < 0)
            return -1;

        final int itemTop = itemEnds[nextIdx] - itemHeights[nextIdx];

        if (itemTop < -scrollOffset)
        {
            ++nextIdx;

            if (nextIdx >= codeOffsets.length)
                return -1;
        }

        final int target = codeOffsets[nextIdx] - 1;
        return findNextBlock(target, circular);
    }

    private int previousVisibleItem()
    {
        if (codeOffsets == null)
            return -1;

        int itemIdx = findItemIndex(Math.abs(scrollOffset) + height);

        if (itemIdx < 0)
            itemIdx = lastIndex - 1;

        int start;

        if (itemIdx >= 0 && itemIdx <= lastIndex)
            start = codeOffsets[itemIdx + 1];
        else
            start = codeOffsets[lastIndex];

        int candidate = findPrevBlock(start, circular);
        int candidateIdx = findBlockIndex(candidate);
        int baseline = height + Math.abs(scrollOffset);

        while (candidate >= 0 && candidateIdx >= 0 && itemEnds[itemEndIndex[candidateIdx]] > baseline)
        {
            candidate = findPrevBlock(candidate - 1, false);
            candidateIdx = findBlockIndex(candidate);
        }

        if (candidateIdx >= 0)
            return candidate;
        else
            return -1;
    }

    private int findPrevBlock(int from, boolean wrap)
    {
        while (true)
        {
            for (int i = count - 1; i >= 0; --i)
            {
                int posVal = blockStarts[i];

                if (posVal < from)
                {
                    int itemIdx = findItemAt(posVal);

                    if (isItemEnabled(itemIdx))
                        return posVal;
                }
            }

            if (!wrap || codes == null)
                return -1;

            from = codes.length;
            wrap = false;
        }
    }

    public final String[] getFirstStrings()
    {
        if (blockEnds == null)
            return null;

        for (int i = 0; i < count; ++i)
        {
            int pos = blockStarts[i];

            if (pos > 0)
            {
                int itemIdx = findItemAt(pos);

                if (isItemEnabled(itemIdx))
                {
                    String[] strings = readStringsAt(pos);

                    if (strings != null)
                        return strings;
                }
            }
        }

        return null;
    }

    private int findNextBlock(int from, boolean wrap)
    {
        while (blockEnds != null)
        {
            for (int i = 0; i < count; ++i)
            {
                int posVal = blockStarts[i];

                if (posVal > from)
                {
                    int itemIdx = findItemAt(posVal);

                    if (isItemEnabled(itemIdx))
                        return posVal;
                }
            }

            if (!wrap)
                return -1;

            from = 0;
            wrap = false;
        }

        return -1;
    }

    private int byteAt(int pos)
    {
        if (pos >= 0 && pos < codes.length)
            return codes[pos];
        else
            return -1;
    }

    private int findItemAt(int pos)
    {
        int lower = 0;
        int upper = lastIndex;

        while (upper - lower > 1)
        {
            final int mid = upper + lower >> 1;

            if (codeOffsets[mid] < pos)
                lower = mid;
            else
                upper = mid;
        }

        return codeOffsets[upper] <= pos ? upper : lower;
    }

    public static void resetLinkKeys()
    {
        keyMap = null;
        keyCounter = 0;
        longPool = null;
    }

    public static int internLong(long v)
    {
        if (longPool == null)
            longPool = new Vector();

        Long l = new Long(v);
        int index = longPool.indexOf(l);

        if (index == -1)
        {
            longPool.addElement(l);
            index = longPool.size() - 1;
        }

        return index;
    }

    public static String registerKey(String type, String value, int mode)
    {
        try
        {
            if (keyMap == null)
                keyMap = new Hashtable();

            String key = null;

            switch (mode)
            {
                case 1:
                    key = ResourceStore.getText(321) + GameUtils.formatPadded(keyCounter) + ResourceStore.getText(82);
                    break;

                case 4:
                    key = ResourceStore.getText(292) + GameUtils.formatPadded(keyCounter) + ResourceStore.getText(538);
                    break;
            }

            final String combined = type + '\u0000' + value;

            for (Enumeration keys = keyMap.keys(); keys.hasMoreElements();)
            {
                String old = (String)keys.nextElement();

                if (combined.equals(keyMap.get(old)))
                    return old;
            }

            keyMap.put(key, combined);
            ++keyCounter;
            return key;
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    public static void pruneKeys(String text)
    {
        if (keyMap == null)
            return;

        final char[] chars = text.toCharArray();
        final Vector keep = new Vector();

        for (int i = 0; i < chars.length; ++i)
        {
            final char ch = chars[i];

            if (ch == '(')
            {
                final int end = i + 3;
                boolean valid = end < text.length() ? text.charAt(i + 3) == ')' : false;

                if (valid)
                {
                    final String key = text.substring(i, i + 4);
                    final Object value = keyMap.get(key);

                    if (value != null)
                    {
                        keep.addElement(key);
                        i += 3;
                    }
                }
            }
        }

        for (Enumeration possible = keyMap.keys(); possible.hasMoreElements();)
        {
            final Object key = possible.nextElement();

            if (!keep.contains(key))
                keyMap.remove(key);
        }
    }

    public final byte[] compileText(String text, int color)
    {
        return compileMarkup(text, true, false, color);
    }

    public final byte[] compileMarkup(String text, boolean clearTable, boolean canReplace, int color)
    {
        try
        {
            sharedBytes.reset();

            if (color != 0xFFFFFE)
                writeColor(color);

            char[] chars = text.toCharArray();
            textStart = 0;

            for (int i = 0; i < chars.length; ++i)
            {
                char ch = chars[i];

                if (ch == '(' || ch == '[' || ch == '{' || ch == '<')
                {
                    int nextIdx = compileTag(i, ch + (ch == '(' ? 1 : 2), text, canReplace, color);

                    if (nextIdx != i)
                    {
                        textStart = nextIdx;
                        i = nextIdx - 1;
                    }
                }
                else if (ch == '\n')
                {
                    if (textStart != i)
                        writeStringRef(text.substring(textStart, i), canReplace);

                    sharedOut.writeByte(66);
                    textStart = i + 1;
                }
            }

            if (textStart < text.length())
                writeStringRef(text.substring(textStart, text.length()), canReplace);

            byte[] body = sharedBytes.toByteArray();
            sharedBytes.reset();
            sharedOut.writeShort(stringTable.size());

            for (int i = 0; i < stringTable.size(); ++i)
                sharedOut.writeUTF((String)stringTable.elementAt(i));

            sharedOut.writeShort(0);
            sharedOut.writeShort(stringRefs);
            sharedOut.writeShort(-1);
            sharedOut.writeShort(0);
            sharedOut.writeShort(0);

            if (longPool != null)
            {
                sharedOut.writeByte(124);
                final int poolSize = longPool.size();
                sharedOut.writeByte(poolSize);

                for (int i = 0; i < poolSize; ++i)
                {
                    final long v = ((Long)longPool.elementAt(i)).longValue();
                    sharedOut.writeLong(v);
                }
            }

            sharedOut.write(body);

            if (clearTable)
            {
                stringTable.removeAllElements();
                stringRefs = 0;
                textStart = 0;
            }

            return sharedBytes.toByteArray();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    // Tags are four characters long, including the opening and closing brackets
    private int compileTag(int start, int endChar, String text, boolean canReplace, int color) throws IOException
    {
        boolean tagClosed = false;
        final int tagEnd = start + 3;

        if (tagEnd < text.length())
            tagClosed = text.charAt(start + 3) == endChar;

        if (tagClosed)
        {
            byte[] tagBytes = null;
            String potentialMatch = text.substring(start, start + 4);
            Object match = null;

            if (keyMap != null)
                match = keyMap.get(potentialMatch);

            if (match != null)
            {
                String value = (String)match;
                int sep = value.indexOf(0);
                tagBytes = compileLink(value.substring(sep + 1), value.substring(0, sep), canReplace);
                ++stringRefs;
            }

            if (tagBytes == null && potentialMatch.startsWith(ResourceStore.getText(77)))
            {
                try
                {
                    int idx = Integer.parseInt(potentialMatch.substring(1, potentialMatch.length() - 1), 16);

                    if (idx >= 0 && idx < 14)
                        tagBytes = new byte[]{ 67, tagColors[idx << 1], tagColors[(idx << 1) + 1] };
                }
                catch (Exception ex)
                {
                }
            }
            else if (tagBytes == null && potentialMatch.startsWith(ResourceStore.getText(14)))
            {
                try
                {
                    int idx = Integer.parseInt(potentialMatch.substring(1, potentialMatch.length() - 1));

                    if (idx >= 0 && idx < 39)
                        tagBytes = new byte[]{ 42, 0, 16, 0, 16, 0, (byte)idx };
                    else if ((idx -= 39) >= 0 && idx <= 1)
                        tagBytes = new byte[]{ 72, 0, 14, 0, 14, 0, (byte)idx };
                }
                catch (Exception ex)
                {
                }
            }

            if (tagBytes != null)
            {
                if (textStart < start)
                    writeStringRef(text.substring(textStart, start), canReplace);

                if (endChar == 41)
                    writeColor(0xFFEC19);

                sharedOut.write(tagBytes);

                if (endChar == 41)
                    writeColor(color);

                return start + 4;
            }
        }

        return start;
    }

    public static String iconTag(int v)
    {
        String s = GameUtils.formatPadded(v + 39);
        return ResourceStore.getText(14) + s + ResourceStore.getText(148);
    }

    private int internString(String s, boolean canReplace)
    {
        int idx;

        if (canReplace || (idx = stringTable.indexOf(s)) == -1)
        {
            stringTable.addElement(s);
            idx = stringTable.size() - 1;
        }

        return idx;
    }

    // Writes a color opcode with the color packed as RGB565
    private static void writeColor(int color) throws IOException
    {
        sharedOut.writeByte(67);
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        r &= 248;
        g &= 252;
        b &= 248;
        sharedOut.writeShort((r >> 3 | g << 3 | b << 8) & 0xFFFF);
    }

    private void writeStringRef(String s, boolean canReplace) throws IOException
    {
        sharedOut.writeByte(84);
        sharedOut.writeShort(internString(s, canReplace));
    }

    private byte[] compileLink(String body, String typeStr, boolean canReplace)
    {
        byte[] prefix = new byte[7];
        int prefixLen = 0;
        int sep = body.indexOf(ResourceStore.getText(130));

        try
        {
            if (sep != -1)
            {
                String type = body.substring(0, sep);

                if (type.equals("2") || type.equals("3"))
                {
                    int sepIdx = body.lastIndexOf(ResourceStore.getText(392).charAt(0));

                    if (sepIdx != -1)
                    {
                        int resId = Integer.parseInt(body.substring(sepIdx + 1));

                        if (resId >= 0 && resId < 71)
                        {
                            body = body.substring(0, sepIdx);
                            prefix = new byte[14];
                            prefix[prefixLen++] = 72;
                            GameUtils.writeShort(prefix, prefixLen, 16);
                            prefixLen += 2;
                            GameUtils.writeShort(prefix, prefixLen, 16);
                            prefixLen += 2;
                            prefix[prefixLen++] = 0;
                            prefix[prefixLen++] = (byte)(resId + 2);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            return null;
        }

        prefix[prefixLen++] = 76;
        GameUtils.writeShort(prefix, prefixLen, internString(body, false));
        prefixLen += 2;
        prefix[prefixLen++] = 84;
        GameUtils.writeShort(prefix, prefixLen, internString(typeStr, canReplace));
        prefixLen += 2;
        prefix[prefixLen++] = 69;
        return prefix;
    }

    private void addHitRect(int x, int y, int w, int h, boolean inFocus)
    {
        if (hitGroup != -1 && !inFocus)
            hitRects.addElement(new int[]{x, y, w, h, hitGroup});
    }

    private int hitTest(int x, int y)
    {
        for (int i = 0; i < hitRects.size(); ++i)
        {
            final int[] rect = (int[])hitRects.elementAt(i);

            if (GameUtils.isPointInRect(x, y, rect[0], rect[1], rect[2], rect[3]))
                return rect[4];
        }

        return -1;
    }

    public final void onPointerPressed(int x, int y)
    {
        ScrollPanel panel = this;

        while (true)
        {
            if (panel.lastIndex < 0)
                return;

            panel.dragging = false;
            panel.dragStart = y;

            if (x > panel.originX + panel.width - (panel.scrollable ? scrollbarWidth : 0))
            {
                final int thumbTop = panel.originY + panel.thumbOffset;

                if (y > thumbTop && y < thumbTop + panel.thumbSize)
                    panel.dragging = true;
                else if (y < thumbTop || y > thumbTop + panel.thumbSize)
                {
                    panel.dragPos = y;
                    lastDragTime = System.currentTimeMillis();
                }

                return;
            }

            final int hit = panel.hitTest(x, y);

            if (hit == -1)
                return;

            if (panel.byteAt(panel.cursor) == 123)
            {
                ScrollPanel child = (ScrollPanel)panel.children.elementAt(panel.codes[panel.cursor + 1]);
                child.setCursorPos(-1);
            }

            panel.setCursorPos(hit);

            if (panel.byteAt(hit) != 123)
                break;

            // Continue the hit test inside the embedded panel
            panel = (ScrollPanel)panel.children.elementAt(panel.codes[hit + 1]);
        }
    }

    public final int onPointerReleased(int x, int y)
    {
        if (lastIndex < 0)
            return 0;

        if (!dragging)
        {
            final int hit = hitTest(x, y);

            if (hit != -1 && hit == cursor)
            {
                final int opcode = byteAt(hit);

                if (opcode != 123)
                    return -5;
                else
                {
                    final ScrollPanel child = (ScrollPanel)children.elementAt(codes[hit + 1]);
                    final int childHit = child.hitTest(x, y);

                    if (childHit == -1)
                        ;
                    else if (child.cursor == childHit)
                        return -5;
                }
            }
        }

        dragPos = -1;
        return 0;
    }

    public final void onPointerDragged(int y)
    {
        if (lastIndex < 0)
            return;

        if (dragging && scrollable)
        {
            int delta = y - dragStart;

            if (delta == 0)
                return;

            final int scrollRange = totalHeight - height;
            final int trackable = height - thumbSize;
            int distance = Math.abs(delta * scrollRange / trackable);

            if (y > dragStart)
                scrollBy(1, distance, false);
            else
                scrollBy(0, distance, false);

            dragStart = y;

            if (System.currentTimeMillis() - lastScrollTime > 100L)
            {
                reset();
                lastScrollTime = System.currentTimeMillis();
            }
        }
        else if (dragPos >= 0)
            dragPos = y;
        else
        {
            final int delta = Math.abs(y - dragStart);

            if (delta == 0)
                return;

            if (y < dragStart)
                scrollBy(1, delta, false);
            else
                scrollBy(0, delta, false);

            dragStart = y;

            if (System.currentTimeMillis() - lastScrollTime > 100L)
            {
                reset();
                lastScrollTime = System.currentTimeMillis();
            }
        }
    }
}
