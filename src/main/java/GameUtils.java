/*
 * Static helpers used by the game. They cover big-endian reads and writes of numbers and
 * length-prefixed strings in byte arrays, integer math and rectangle tests, and a quicksort keyed
 * on the low 16 bits. A sine table is built once at class load and feeds a row-by-row image warp.
 * Text helpers measure with MenuBuilder.font to truncate, ellipsize and wrap strings into a
 * byte-array line table, and the drawing helpers render text through MenuBuilder.drawTextLine and
 * lay out or draw a speech bubble. The only state shared between calls is the static random
 * generator and the sine table.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils 
{
    // ========== 字段 ==========
    public static Random random = new Random();  // 随机数生成器

    /* ======================= 整数静态成员 ======================= */
    private static short[] sinTable = null;           // 正弦查表（定点数，1024 表示 1）
    /**
     * Sets the table length and the modulus for angle indices; the half and quarter values are
     * derived from it in the static block.
     */
    private static int circleDegrees = 360;                 // 圆周角度数（360）
    private static int halfCircleDegrees = 0;               // 半圆角度数
    private static int quarterCircleDegrees = 0;           // 四分之一圆角度数 (= circleDegrees >> 2)

    // ========== 静态初始化块 ==========
    static 
    {
        halfCircleDegrees = circleDegrees >> 1;           // 180
        quarterCircleDegrees = halfCircleDegrees >> 1;     // 90
        
        // 用递推法构建正弦查找表，数值放大 1024 倍
        sinTable = new short[circleDegrees];
        // The loop is a rotation recurrence: sum tracks sine and cosStep tracks cosine, both
        // scaled by 1024 and by countPerRadian, and each pass turns them by one degree.
        int sum = 0;
        // 3600000 / 2 / 31415 is 57 in integer math, close to the 57.3 degrees in a radian.
        int countPerRadian = circleDegrees * 10000 / 2 / 31415;  // 每弧度对应的条目数
        int cosStep = countPerRadian << 10;
        for (int i = 0; i < circleDegrees; i++) 
        {
            // Trace: cosStep starts at 57 << 10 = 58368, so index 0 gets 0 and sum becomes 58368 /
            // 57 = 1024; index 1 then gets 1024 / 57 = 17, near sin(1°) × 1024 ≈ 17.9.
            int sin = sum / countPerRadian;
            sinTable[i] = (short)sin;               // sin
            cosStep -= sin;
            sum += cosStep / countPerRadian;
        }
        // 修正极值，避免数值误差
        sinTable[halfCircleDegrees] = 0;     // sin(180)
        sinTable[3 * quarterCircleDegrees] = -1024;  // sin(270)
    }
    
    public static final byte readByte(byte[] buffer, int offset)
    {
        return buffer[offset];
    }

    public static final boolean readBoolean(byte[] buffer, int offset)
    {
        return buffer[offset] != 0;
    }

    /**
     * Both bytes are masked, so the result is 0..65535 with the first byte high; readShort, by
     * contrast, keeps the sign.
     */
    public static final int readUnsignedShort(byte[] buffer, int offset)
    {
        return (buffer[offset] & 255) << 8 | buffer[offset + 1] & 255;
    }

    /**
     * Gives the byte size of the layout readString parses: one length byte below 128 characters,
     * two otherwise, plus two bytes per character, so "abc" takes 3 * 2 + 1 = 7.
     */
    public static int getUtfLength(String s)
    {
        final int length;
        if((length = s.length()) >= 128)
        {
            return length * 2 + 2;
        }
        else
        {
            return length * 2 + 1;
        }
    }

    /**
     * A clear high bit makes the first byte the character count 0..127; a set high bit makes its
     * low 7 bits the top of a 15-bit count whose low byte follows, so 0x81 0x02 means 258
     * characters. The number of bytes consumed is not returned.
     */
    public static String readString(byte[] buffer, int offset)
    {
        final int length;
        if(((length = buffer[offset++]) & 128) != 0)
            return readChars(buffer, (length & 127) << 8 | buffer[offset++] & 255, offset);
        else
            return readChars(buffer, length, offset);
    }

    /**
     * Reads length big-endian 16-bit code units, two bytes each, starting at offset.
     */
    private static String readChars(byte[] buffer, int length, int offset)
    {
        final char[] array = new char[length];
        for(int index = 0; index < length; offset += 2)
        {
            array[index++] = (char)readUnsignedShort(buffer, offset);
        }
        return new String(array);
    }

    /**
     * Each byte is masked before shifting, so a negative byte cannot sign-extend into the higher
     * bits.
     */
    public static final int readInt(byte[] buffer, int offset)
    {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    public static final long readLong(byte[] buffer, int offset)
    {
        // The low half is masked to 32 bits; unmasked, a negative low int would sign-extend and
        // set every high bit of the result.
        return ((long)readInt(buffer, offset)) << 32 | readInt(buffer, offset + 4) & 4294967295L;
    }

    public static final void writeInt(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte)(value >>> 24);
        buffer[offset + 1] = (byte)(value >> 16);
        buffer[offset + 2] = (byte)(value >> 8);
        buffer[offset + 3] = (byte)value;
    }

    public static final void writeByte(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte)value;
    }

    /**
     * Writes most significant byte first to match readLong: i = 7 stores bits 56..63 at offset.
     */
    public static final void writeLong(byte[] buffer, int offset, long longValue)
    {
        for(int i = 7; i >= 0; i--)
        {
            buffer[offset + 7 - i] = (byte)(longValue >> (i << 3) & 255L);
        }
    }

    /**
     * dest.length sets how many bytes are copied, and source must hold that many from offset on.
     */
    public static final void copyBytesTo(byte[] source, int offset, byte[] dest)
    {
        System.arraycopy(source, offset, dest, 0, dest.length);
    }

    /**
     * The first byte is not masked, so its sign carries into the result: 0xFF 0xFE gives -2.
     */
    public static final short readShort(byte[] buffer, int offset)
    {
        return (short)(buffer[offset] << 8 | buffer[offset + 1] & 255);
    }

    public static final void writeShort(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte)(value >> 8);
        buffer[offset + 1] = (byte)value;
    }

    /**
     * Expects a two-byte length followed by modified UTF-8, which DataInputStream.readUTF reads
     * from a stream limited to those 2 + length bytes. Any failure, such as a malformed encoding
     * or a short buffer, returns an empty string.
     */
    public static final String readUTF2(byte[] buffer, int offset)
    {
        final int length = 2 + readShort(buffer, offset);
        try
        {
            return new DataInputStream(new ByteArrayInputStream(buffer, offset, length)).readUTF();
        }
        catch(Exception e)
        {
            return "";
        }
    }

    public static int clamp(int value, int min, int max)
    {
        if(value > max)
        {
            return max;
        }
        else if(value < min)
        {
            return min;
        }
        return value;
    }

    /**
     * Maps the absolute value of a random int onto min..max inclusive with a modulo; for min 3 and
     * max 5 the divisor is 3.
     */
    public static int randomInRange(int min, int max)
    {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Binary search over bit positions, raising the tested power wherever x reaches it. For 1000:
     * 1000 ≥ 256 gives n = 8, 4096 and 1024 fail, 512 passes, n = 9. Any x below 2, zero and
     * negatives included, returns 0.
     */
    public static int floorLog2(int x)
    {
        int n = 0;
        int k = 1;
        if(x >= 65536)
        {
            k = 65536;
            n = 16;
        }
        if(x >= k << 8)
        {
            k <<= 8;
            n += 8;
        }
        if(x >= k << 4)
        {
            k <<= 4;
            n += 4;
        }
        if(x >= k << 2)
        {
            k <<= 2;
            n += 2;
        }
        if(x >= k << 1)
        {
            k <<= 1;
            n++;
        }
        return n;
    }

    /**
     * All four comparisons are strict, so a point on any edge counts as outside.
     */
    public static boolean isPointInRect(int pointX, int pointY, int rectX, int rectY, int rectWidth, int rectHeight)
    {
        if(pointX > rectX && pointX < rectX + rectWidth && pointY > rectY && pointY < rectY + rectHeight)
        {
            return true;
        }
        return false;
    }

    /**
     * With non-negative widths the second test of each pair implies the first, so each XOR reads
     * "first ends after second starts and starts before second ends". Touching edges do not count:
     * x1 0, w1 10 and x2 10 give 10 > 10, which is false.
     */
    public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        if(((x1 + w1 > x2) ^ (x1 >= x2 + w2)) && ((y1 + h1 > y2) ^ (y1 >= y2 + h2)))
        {
            return true;
        }
        return false;
    }

    public static final boolean spansOverlap(int x1, int w1, int x2, int unusedW2)
    {
        int width = 320;
        // The same horizontal test as rectsIntersect, with the second span starting at x2 and fixed
        // at width 320.
        return (x1 + w1 > x2) ^ (x1 >= x2 + width);
    }

    /**
     * Sorts arr[l..h] in place, both bounds inclusive, by the low 16 bits of each element only;
     * the upper bits move with their element but are not compared. The last element is the pivot,
     * the left part is sorted by recursion and the right part by looping.
     */
    public static void sortUnsigned(int l, int h, int[] arr)
    {
        int hi = h;
        int lo = l;
        while(hi > lo)
        {
            int i = lo - 1;
            int j = hi;
            final int pivot = arr[hi] & 65535;
            while(true)
            {
                // The pivot sitting at hi stops this scan, so i never passes hi.
                do
                {
                    i = i + 1;
                }
                while((arr[i] & 65535) < pivot);
                // The j != lo test halts the scan at the left bound, where nothing guarantees an
                // element no greater than the pivot.
                do
                {
                    j = j - 1;
                }
                while(pivot < (arr[j] & 65535) && j != lo);
                // Once the scans cross, the pivot is swapped to i, its final place, and only the
                // range after it is left for the loop.
                if(i >= j)
                {
                    swapElements(i, hi, arr);
                    sortUnsigned(lo, i - 1, arr);
                    lo = i + 1;
                    break;
                }
                swapElements(i, j, arr);
            }
        }
    }

    private static void swapElements(int i, int j, int[] arr)
    {
        int temp = arr[i];
        arr[i] = arr[j];
        arr[j] = temp;
    }

    /**
     * Draws one image row per pass: each row is clipped to a one-pixel-high strip amplitude wide,
     * and the whole image is drawn shifted by that row's sine offset, so rows sway sideways. As
     * step rises toward 40 the strip widens and the sway shrinks, reaching zero sway at 40.
     */
    public static void drawWarpedImage(Graphics g, int step, int unusedLeft, int unusedTop, Image img, int x, int y, int unusedAnchor)
    {
        final int imgWidth = img.getWidth();
        final int imgHeight = img.getHeight();
        final int halfWidth = imgWidth / 2;
        int lineCount = imgHeight;
        // With imgWidth 100 and step 10: amplitude 25, adjustedWidth 100 * 30 / 160 = 18, and a
        // starting angle of 10 * 360 / 40 = 90 degrees.
        int amplitude = imgWidth * step / 40;
        int adjustedWidth = imgWidth * (40 - step) / 160;
        int angle = step * circleDegrees / 40;
        // Spreads 1440 degrees, four sine periods, across the rows; the division truncates, so 100
        // rows advance 14 degrees each.
        int angleStep = 1440 / lineCount;
        for(int i = 0; i < lineCount; i++)
        {
            // Wraps the growing angle back into the 360-entry table.
            int indexAngle = angle % circleDegrees;
            
            // 查表取正弦值（放大 1024 倍）
            short sinIndexValue = sinTable[indexAngle];
            int diffX = (adjustedWidth * sinIndexValue) >> 10;  // 右移 10 位还原定点数
            // The strip is centered on the image's middle and shifted by diffX, the same shift
            // applied to the image, so the window moves with the row.
            g.setClip(x + halfWidth - amplitude / 2 + diffX, y + i, amplitude, 1);
            g.drawImage(img, x + diffX, y, 0);
            angle += angleStep;
        }
    }

    public static void drawText(Graphics g, String text, int x, int y)
    {
        drawTextWithColor(g, text, x, y, 0, 16777215, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTextWithSize(Graphics g, String text, int x, int y, int anchor)
    {
        drawTextWithColor(g, text, x, y, 0, 16777215, anchor);
    }

    /**
     * Only the foreground color is set here; drawing and anchoring are left to
     * MenuBuilder.drawTextLine.
     */
    public static void drawTextWithColor(Graphics g, String text, int x, int y, int backColor, int color, int anchor)
    {
        g.setColor(color);
        MenuBuilder.drawTextLine(g, text, x, y, anchor);
    }

    /**
     * The two overlapping rectangles cover everything but the four corner pixels, giving one-pixel
     * rounded corners. At height 2 or less that split would leave gaps, so a plain rectangle is
     * drawn instead.
     */
    public static void fillRoundedRect(Graphics g, int x, int y, int width, int height)
    {
        if(height <= 2)
        {
            g.fillRect(x, y, width, height);
        }
        else
        {
            g.fillRect(x, y + 1, width, height - 2);
            g.fillRect(x + 1, y, width - 2, height);
        }
    }

    /**
     * An interrupt ends the sleep early and is swallowed; Thread.sleep clears the interrupted
     * status when it throws.
     */
    public static void sleep(long sleepTime)
    {
        try
        {
            Thread.sleep(sleepTime);
        }
        catch(InterruptedException e)
        {
            return;
        }
    }

    /**
     * New length is 1.5 times the old, rounded down, with the old contents at the front: 10
     * becomes 15, but length 1 stays 1 and an empty array stays empty.
     */
    public static int[] growArray(int[] oldArray)
    {
        int newLength = oldArray.length / 2 + oldArray.length;
        int[] newArray = new int[newLength];
        System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
        return newArray;
    }

    /**
     * Splits at every separator. Empty pieces are kept and the result always has at least one
     * element: with ',', "a,,b" gives {"a", "", "b"} and "" gives {""}.
     */
    public static String[] split(String str, char separator)
    {
        Vector vector = new Vector();
        int index = str.indexOf(separator);
        while(index >= 0)
        {
            vector.addElement(str.substring(0, index));
            str = str.substring(index + 1);
            index = str.indexOf(separator);
        }
        vector.addElement(str);
        String[] result = new String[vector.size()];
        if(vector.size() > 0)
        {
            for(int i = 0; i < vector.size(); i++)
            {
                result[i] = (String)vector.elementAt(i);
            }
        }
        return result;
    }

    public static final String formatPadded(int value)
    {
        // Values below 10, negatives included, get ResourceStore text 23 in front; larger values
        // are plain decimal.
        return value < 10 ? ResourceStore.getText(23) + value : value + "";
    }

    /**
     * Walks the bytes from last to first, multiplying by 147 and XORing in each sign-extended
     * byte. Overflow wraps, and an empty array gives 147.
     */
    public static final long hashBytes(byte[] data)
    {
        long result = 147L;
        int len = data.length;
        while(len > 0)
        {
            len--;
            result = result * 147L ^ data[len];
        }
        return result;
    }

    /**
     * Text that fits is returned as is; otherwise a binary search finds a prefix narrower than
     * maxWidth minus the width of ResourceStore text 479, and that text is appended.
     */
    public static String truncateText(String text, int maxWidth)
    {
        if(MenuBuilder.font.stringWidth(text) <= maxWidth)
        {
            return text;
        }
        int ellipsisWidth = MenuBuilder.font.stringWidth(ResourceStore.getText(479));
        int availableWidth = maxWidth - ellipsisWidth;
        char[] chars = text.toCharArray();
        int len = chars.length;
        // Clears the low bit, so an odd length rounds down to even and the search never tests the
        // full string.
        len &= -2;
        int start = 0;
        int end = len;
        int mid = 0;
        // The prefix of start characters stays narrower than availableWidth, and end is either too
        // wide or the bound. For 6 characters the first mid is 3, and halving continues until end
        // - start is 1. If no character fits, start stays 0 and only the ellipsis is returned.
        while(end - start > 1)
        {
            mid = (end + start) >> 1;
            if(MenuBuilder.font.charsWidth(chars, 0, mid) >= availableWidth)
            {
                end = mid;
            }
            else
            {
                start = mid;
            }
        }

        return new StringBuffer().append(text.substring(0, start)).append(ResourceStore.getText(479)).toString();
    }

    public static void fillBytes(byte[] data, byte fillValue)
    {
        for(int i = 0; i < data.length; i++)
        {
            data[i] = fillValue;
        }
    }

    public static String formatDuration(int totalSeconds, boolean hhmmssFormat)
    {
        int remainingSeconds = totalSeconds % 60;
        int totalMinutes = totalSeconds / 60;
        if(hhmmssFormat)
        {
            // Minutes are not folded into hours: 125 gives "2:05" and 3725 gives "62:05".
            return totalMinutes + (remainingSeconds < 10 ? ":0" + remainingSeconds : ":" + remainingSeconds);
        }
        else
        {
            // totalMinutes and remainingSeconds each get a fixed suffix, and a part that is zero
            // is dropped, so 0 yields an empty string.
            String hours = totalMinutes > 0 ? totalMinutes + "\u5c0f\u65f6" : "";
            String remainingMinutes = remainingSeconds > 0 ? remainingSeconds + "\u5206\u949f" : "";
            return hours + remainingMinutes;
        }
    }

    public static String formatTime(long timestamp)
    {
        // The hour is on a 24-hour clock, in the default time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date date = new Date();
        date.setTime(timestamp);
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // ResourceStore text 23 pads a single-digit hour or minute, and text 130 goes between
        // them.
        return new StringBuffer()
            .append(hour >= 10 ? "" : ResourceStore.getText(23))
            .append(hour)
            .append(ResourceStore.getText(130))
            .append(minute >= 10 ? "" : ResourceStore.getText(23))
            .append(minute)
            .toString();
    }

    public static String formatDateTime(long timestamp)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date date = new Date();
        date.setTime(timestamp);
        calendar.setTime(date);
        // MONTH is zero-based, hence + 1. Unlike formatTime, nothing here is zero-padded.
        return new StringBuffer()
            .append(calendar.get(Calendar.YEAR)).append(ResourceStore.getText(113))
            .append(calendar.get(Calendar.MONTH) + 1).append(ResourceStore.getText(113))
            .append(calendar.get(Calendar.DAY_OF_MONTH)).append(" ")
            .append(calendar.get(Calendar.HOUR_OF_DAY)).append(ResourceStore.getText(130))
            .append(calendar.get(Calendar.MINUTE))
            .toString();
    }

    /**
     * Text is kept whole only if it fits maxWidth and has at most 10 characters. Otherwise
     * characters are taken while fewer than 10 minus the ellipsis length are taken and the width
     * is under maxWidth minus the ellipsis width. Width is checked before adding, so the last
     * character taken may overshoot.
     */
    public static String ellipsizeText(String text, int maxWidth, int maxLength)
    {
        if(MenuBuilder.font.stringWidth(text) <= maxWidth && text.length() <= 10)
        {
            return text;
        }
        String ellipsis = ResourceStore.getText(479);
        int ellipsisWidth = MenuBuilder.font.stringWidth(ellipsis);
        int width = 0;
        int i = 0;
        while(i < text.length() && i < 10 - ellipsis.length() && width < maxWidth - ellipsisWidth)
        {
            char c = text.charAt(i);
            width += MenuBuilder.font.charWidth(c);
            i++;
        }

        return new StringBuffer().append(text.substring(0, i)).append(ellipsis).toString();
    }

    /**
     * Writes a line table into buffer: a short line count at offset, then per line a short start
     * index and a short character count at offset + 2 + 4 * line. A line breaks before a character
     * that would exceed maxWidth, or at a newline, which is consumed and belongs to neither line.
     */
    public static void wrapTextToBytes(String text, int maxWidth, byte[] buffer, int offset)
    {
        int lineCount = 0;
        int lineStart = 0;
        int charPos = 0;
        int lineWidth = 0;
        while(charPos < text.length())
        {
            char c = text.charAt(charPos);
            int charWidth = MenuBuilder.font.charWidth(c);
            if(lineWidth + charWidth > maxWidth || c == '\n')
            {
                writeShort(buffer, offset + 2 + (lineCount << 2), lineStart);
                writeShort(buffer, offset + 2 + (lineCount << 2) + 2, charPos - lineStart);
                lineCount++;
                // Scanning stops once 20 lines are recorded here; text beyond that point is not
                // examined.
                if(lineCount >= 20)
                {
                    break;
                }
                lineWidth = 0;
                if(c == '\n')
                {
                    charPos++;
                }
                lineStart = charPos;
            }
            else
            {
                lineWidth += charWidth;
                charPos++;
            }
        }

        // Records the final unterminated piece; text ending in a newline gets no empty last line.
        if(lineStart != charPos)
        {
            writeShort(buffer, offset + 2 + (lineCount << 2), lineStart);
            writeShort(buffer, offset + 2 + (lineCount << 2) + 2, charPos - lineStart);
            lineCount++;
        }

        writeShort(buffer, offset, lineCount);
    }

    /**
     * Places a box of the given size above or below the tip (x, y) and keeps it inside
     * GameState.VIEW_WIDTH by VIEW_HEIGHT. A null Graphics draws nothing and returns {box x + 2,
     * box y, tip x, tip y}; otherwise the box and tail are drawn and null is returned.
     */
    public static short[] drawBubble(Graphics g, int x, int y, int width, int height, boolean below, boolean unusedFlag)
    {
        // Pads the box by 4 each way and raises the tip by 2. Example: x 100, y 50, width 40,
        // height 20, below gives tip y 48 and a 44 by 24 box at (78, 52).
        y -= 2;
        height += 4;
        width += 4;
        int boundsX = x - (width >> 1);
        int boundsY = 0;
        
        if(below)
        {
            boundsY = y + 4;
        }
        else
        {
            boundsY = y - (height + 4);
        }

        // A box off the left edge moves to x 2; one past the right edge moves 2 pixels inside it.
        if(boundsX < 0)
        {
            boundsX = 2;
        }

        if(boundsX + width > GameState.VIEW_WIDTH)
        {
            boundsX = GameState.VIEW_WIDTH - width - 2;
        }

        // Vertical clamping moves the tip by the same amount as the box, so the tail stays
        // attached.
        if(boundsY < 0)
        {
            y += 0 - boundsY;
            boundsY = 0;
        }

        if(boundsY + height > GameState.VIEW_HEIGHT)
        {
            y = y + GameState.VIEW_HEIGHT - boundsY - height;
            boundsY = GameState.VIEW_HEIGHT - height;
        }

        if(g == null)
        {
            return new short[] 
            {
                (short)(boundsX + 2), (short)boundsY, (short)x, (short)y
            };
        }
        else
        {
            g.setColor(12112798);
            g.fillRoundRect(boundsX, boundsY, width, height, 4, 4);
            g.setColor(0);
            g.drawRoundRect(boundsX, boundsY, width, height, 6, 6);
            g.setColor(16777215);
            // The tail leans right for tips past x 120 and left otherwise.
            boolean pointsRight = x > 120;
            // A tip within 8 pixels of the box's left x is moved 8 pixels right before the tail is
            // drawn.
            if(Math.abs(boundsX - x) < 8)
            {
                x += 8;
            }

            // Five rows of length 0 to 4 form a triangle growing from the tip toward the box:
            // downward when below, upward otherwise.
            for(int i = 0; i < 5; i++)
            {
                final int offset;
                if(below)
                {
                    offset = i;
                }
                else
                {
                    offset = -i;
                }
                int lineLength = 0;
                if(pointsRight)
                {
                    lineLength = i;
                }
                else
                {
                    lineLength = -i;
                }
                g.drawLine(x, y + offset, x + lineLength, y + offset);
            }
            // Two dark lines outline the tail from the tip: a diagonal 4 pixels across and 4
            // toward the box, and a vertical edge.
            g.setColor(0);
            int shadowYOffset = 4;
            if(!below)
            {
                shadowYOffset = -shadowYOffset;
            }
            int shadowXOffset = 4;
            if(!pointsRight)
            {
                shadowXOffset = -shadowXOffset;
            }
            g.drawLine(x, y, x + shadowXOffset, y + shadowYOffset);
            g.drawLine(x, y, x, y + shadowYOffset);
            return null;
        }
    }

    /**
     * Null or unparseable input returns -1, so a real "-1" cannot be told apart from a failure.
     */
    public static int parseIntSafe(String str)
    {
        try
        {
            return Integer.parseInt(str);
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public static int percent(int value, int total)
    {
        // The product is taken before dividing, so truncation happens once: percent(50, 30) is
        // 1500 / 100 = 15.
        return value * total / 100;
    }

    /**
     * Both platformRequest's result and any exception are ignored.
     */
    public static void openUrl(String url)
    {
        try
        {
            GameMIDlet.instance.platformRequest(url);
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Drops every dot and parses the remaining digits, so "1.2.3" gives 123 and both "1.10" and
     * "11.0" give 110. Unparseable input gives 0.
     */
    public static int parseVersionNumber(String version)
    {
        StringBuffer stringBuffer = new StringBuffer();
        char[] chars = version.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            if(chars[i] != '.')
            {
                stringBuffer.append(chars[i]);
            }
        }

        int result = 0;
        try
        {
            result = Integer.parseInt(stringBuffer.toString());
        }
        catch(Exception e)
        {
            result = 0;
        }

        return result;
    }
}
