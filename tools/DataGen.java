/*
 * DataGen: makes every bundled binary data file of the game from the readable descriptions in
 * tools/data, and writes them to src/main/resources. Run from the project root:
 *
 *     java tools/DataGen.java
 *
 * It writes:
 *   keys            the key table (ResourceStore.openKeys), from data/keys.txt
 *   lcr             the bundle list: for each bundled key a u16 key and the u8 revision of its
 *                   key-table entry (ResourceStore.isBundled), from data/keys.txt
 *   <hex key>       each bundled resource, named Integer.toHexString(key) (loadBytesOf):
 *                   string tables (data/texts.txt, data/tips.txt), animations (data/anims.txt),
 *                   blank PNG images and the empty image pack
 *   ui              window layouts (MenuBuilder.loadLayouts), from data/ui.txt
 * and, to stubs/data, the server stand-in's own resources (the stub lines of data/keys.txt).
 *
 * Formats, all big-endian:
 *   keys     s16 version, u8 n, n x u16 extra keys, s16 image count, s16 tile width, s16 tile
 *            height, s16 tile count, 19 level-count bytes, then 6-byte entries: u16 key, u8
 *            type, s16 ref, u8 revision.
 *   texts    s16 count, then count strings as GameUtils.readString reads them: a length byte
 *            (below 128 chars) or two bytes with the top bit set (15-bit length), then the
 *            chars as u16 each.
 *   pack     u16 n = 0 (no packed images).
 *   PNG      a 1-bit indexed image with one palette entry (transparent, or a colour given),
 *            in stored (not compressed) deflate blocks, so the bytes never depend on a zlib
 *            version.
 *   anim     see data/anims.txt (Animation.parseData).
 *   ui       records [u8 window id][u16 length][layout], where layout is Screen.loadData's
 *            format: int layout length, the layout bytes (a 29-byte header, then entries of
 *            ColorPalette.entrySizes[type & 63] bytes; see data/ui.txt for each field), then s16
 *            extraData length + bytes, s16 sprite count + int keys, s16 animation count + int
 *            keys, s16 indexData length + bytes, s16 image count, s16 panel count + (s16
 *            width, s16 height, s16 0 data length) each, u8 release-flag count + flags.
 *
 * The output depends only on the descriptions, so running it twice gives identical bytes.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class DataGen {

    static final File DATA = new File("tools/data");
    static final File OUT = new File("src/main/resources");

    /** Entry sizes by type & 63, as ColorPalette.entrySizes. */
    static final int[] WIDTHS = {29, 24, 27, 27, 29, 42, 30, 34, 28, 30, 29, 25, 32, 32, 24, 27, 25, 24, 29, 23, 28};

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        Map<String, byte[]> anims = readAnims(new File(DATA, "anims.txt"));
        writeKeys(new File(DATA, "keys.txt"), anims);
        write("ui", readUi(new File(DATA, "ui.txt")));
    }

    // ========== Key table, bundle list and resources ==========

    static void writeKeys(File file, Map<String, byte[]> anims) throws IOException {
        // Builds the key table and the bundle list in memory while reading the description once.
        // Entry lines are held back, stub files are written as soon as they are seen, and every
        // other line is stored as a header value by its first word. Header fields are then emitted
        // in a fixed order, whatever their order in the file, and entries follow in file order.
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(keys);
        ByteArrayOutputStream lcr = new ByteArrayOutputStream();
        DataOutputStream lcrOut = new DataOutputStream(lcr);
        // put replaces earlier values, so a header name given twice keeps only its last line;
        // names the code never asks for are stored and ignored.
        Map<String, List<String>> header = new LinkedHashMap<>();
        List<List<String>> entries = new ArrayList<>();
        for (List<String> line : lines(file)) {
            if (line.get(0).equals("entry")) {
                entries.add(line);
            } else if (line.get(0).equals("stub")) {
                // A stub line is "stub KEY source...", and its file is named by the key in hex, so
                // key 0x1A2 or 418 both give "1a2".
                Files.write(new File("stubs/data", Integer.toHexString(number(line.get(1)))).toPath(),
                        resource(line.subList(2, line.size()), anims));
            } else {
                header.put(line.get(0), line.subList(1, line.size()));
            }
        }
        // one() throws unless the name has exactly one value, so a missing or multi-valued
        // version, imageCount or tile field stops the run.
        out.writeShort(number(one(header, "version")));
        List<String> extra = header.get("extraKeys");
        // writeByte keeps only the low 8 bits, so the number of extra keys must stay below 256 for
        // the count to match the keys that follow.
        out.writeByte(extra.size());
        for (String key : extra) {
            out.writeShort(number(key));
        }
        out.writeShort(number(one(header, "imageCount")));
        out.writeShort(number(one(header, "tileWidth")));
        out.writeShort(number(one(header, "tileHeight")));
        out.writeShort(number(one(header, "tileCount")));
        List<String> levels = header.get("levels");
        // The level bytes have no count in the file, so exactly 19 values are required here.
        if (levels.size() != 19) {
            throw new IOException("levels needs 19 values");
        }
        for (String level : levels) {
            out.writeByte(number(level));
        }
        // An entry line is "entry KEY TYPE REF REVISION source...": words 1 to 4 fill the 6-byte
        // record and the remaining words name the resource.
        for (List<String> entry : entries) {
            int key = number(entry.get(1));
            int revision = number(entry.get(4));
            out.writeShort(key);
            out.writeByte(number(entry.get(2)));
            out.writeShort(number(entry.get(3)));
            out.writeByte(revision);
            byte[] data = resource(entry.subList(5, entry.size()), anims);
            // Only entries whose source yields bytes go into lcr (3 bytes each) and get their own
            // file; a "-" source appears in the key table alone.
            if (data != null) {
                lcrOut.writeShort(key);
                lcrOut.writeByte(revision);
                // The file name is the key in lower-case hex without padding, for example key 300
                // becomes "12c".
                write(Integer.toHexString(key), data);
            }
        }
        // Both outputs are written after the loop, so each file holds every entry in one piece.
        write("keys", keys.toByteArray());
        write("lcr", lcr.toByteArray());
    }

    /** The bytes of an entry's source, or null when the key is not bundled. */
    static byte[] resource(List<String> source, Map<String, byte[]> anims) throws IOException {
        // The first source word picks the kind, and the words after it are its arguments.
        switch (source.get(0)) {
            case "-":
                return null;
            case "png": {
                // "png 16x8 0x336699" gives a 16 by 8 image of that colour; with no third word rgb
                // is -1, which png() turns into a transparent image.
                String[] size = source.get(1).split("x");
                return png(number(size[0]), number(size[1]), source.size() > 2 ? number(source.get(2)) : -1);
            }
            case "pack":
                // Two zero bytes are the u16 count 0 of an empty pack.
                return new byte[2];
            case "texts":
                // The table file is named relative to tools/data, for example "texts texts.txt".
                return stringTable(new File(DATA, source.get(1)));
            case "anim": {
                // The animation map is built in main before writeKeys runs, so any name defined in
                // anims.txt can be looked up here.
                byte[] data = anims.get(source.get(1));
                if (data == null) {
                    throw new IOException("no animation " + source.get(1));
                }
                return data;
            }
            default:
                throw new IOException("unknown source " + source);
        }
    }

    // ========== String tables ==========

    /**
     * texts.txt has "size N" and "INDEX text" lines, other indexes getting "T" + index; tips.txt
     * has one text a line.
     */
    static byte[] stringTable(File file) throws IOException {
        // Texts are built in order: "size N" pads the list with placeholders up to N (on an empty
        // list, size 3 adds T0, T1, T2), "INDEX text" then overwrites that slot, and any other
        // line appends its first word. Because words split on spaces, a text with spaces must be
        // quoted.
        List<String> texts = new ArrayList<>();
        for (List<String> line : lines(file)) {
            if (line.get(0).equals("size")) {
                // A size smaller than the current list adds nothing and removes nothing.
                for (int i = texts.size(); i < number(line.get(1)); i++) {
                    texts.add("T" + i);
                }
            } else if (line.size() == 2) {
                // set throws IndexOutOfBoundsException for an index at or past the list size, so a
                // "size" line must come before the indexed lines it covers.
                texts.set(number(line.get(0)), line.get(1));
            } else {
                texts.add(line.get(0));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count is written as s16, matching the format in the file header.
        out.writeShort(texts.size());
        for (String text : texts) {
            // Short texts get a one-byte length, longer ones a two-byte length with the top bit
            // set: 5 chars give 05, while 200 chars give 80 C8.
            if (text.length() < 128) {
                out.writeByte(text.length());
            } else {
                out.writeShort(0x8000 | text.length());
            }
            // writeChars writes each UTF-16 unit as two big-endian bytes, so the length counts
            // chars, not bytes.
            out.writeChars(text);
        }
        return bytes.toByteArray();
    }

    // ========== Animations ==========

    static Map<String, byte[]> readAnims(File file) throws IOException {
        // Each "anim NAME" line opens a fresh map of part lines, grouped by their first word in
        // the order first seen, and "end" turns that map into bytes stored under NAME.
        Map<String, byte[]> anims = new LinkedHashMap<>();
        Map<String, List<List<String>>> parts = null;
        String name = null;
        for (List<String> line : lines(file)) {
            String word = line.get(0);
            if (word.equals("anim")) {
                name = line.get(1);
                parts = new LinkedHashMap<>();
            } else if (word.equals("end")) {
                anims.put(name, animation(parts));
                parts = null;
            } else {
                int repeat = 1;
                String last = line.get(line.size() - 1);
                // A last word such as "x3" is a repeat count, so "box 0 0 8 8 x3" stores three
                // identical box lines; any last word of that shape is taken as a count.
                if (last.matches("x[0-9]+")) {
                    repeat = number(last.substring(1));
                    // The count word is removed first so it is not written as a value.
                    line = line.subList(0, line.size() - 1);
                }
                List<List<String>> list = parts.computeIfAbsent(word, k -> new ArrayList<>());
                for (int i = 0; i < repeat; i++) {
                    // Only the words after the part name are stored; every repeat adds the same
                    // sublist view.
                    list.add(line.subList(1, line.size()));
                }
            }
        }
        return anims;
    }

    /**
     * Writes the parts in a fixed order whatever their order in the file: images, boxes, parts,
     * groups, records, header values, frames, the char map, palettes, locked and a final zero
     * byte. Missing optional parts give a count of 0, while images, header, palettes and locked
     * must be present, and only their first line is read.
     */
    static byte[] animation(Map<String, List<List<String>>> parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> images = parts.get("images").get(0);
        out.writeInt(images.size());
        for (String key : images) {
            out.writeInt(number(key));
        }
        List<List<String>> boxes = list(parts, "box");
        out.writeInt(boxes.size());
        // Every value on a box line becomes one s16, and the count written is the number of box
        // lines, not of values.
        for (List<String> box : boxes) {
            for (String value : box) {
                out.writeShort(number(value));
            }
        }
        List<List<String>> placed = list(parts, "part");
        out.writeInt(placed.size());
        // Each part record takes 9 bytes: s16, s16, u8, int.
        for (List<String> part : placed) {
            out.writeShort(number(part.get(0)));
            out.writeShort(number(part.get(1)));
            out.writeByte(number(part.get(2)));
            out.writeInt(number(part.get(3)));
        }
        List<List<String>> groups = list(parts, "group");
        out.writeInt(groups.size());
        // Each group record takes 5 bytes: u8 then int.
        for (List<String> group : groups) {
            out.writeByte(number(group.get(0)));
            out.writeInt(number(group.get(1)));
        }
        List<List<String>> records = list(parts, "record");
        out.writeInt(records.size());
        // Each record takes 10 bytes: u8, u8, s16, s16, int.
        for (List<String> record : records) {
            out.writeByte(number(record.get(0)));
            out.writeByte(number(record.get(1)));
            out.writeShort(number(record.get(2)));
            out.writeShort(number(record.get(3)));
            out.writeInt(number(record.get(4)));
        }
        // The header values are written as s16 each with no count before them, so the reader must
        // know how many to expect.
        for (String value : parts.get("header").get(0)) {
            out.writeShort(number(value));
        }
        List<List<String>> frames = list(parts, "frame");
        out.writeInt(frames.size());
        // Each frame takes 8 bytes: s16, s16, int.
        for (List<String> frame : frames) {
            out.writeShort(number(frame.get(0)));
            out.writeShort(number(frame.get(1)));
            out.writeInt(number(frame.get(2)));
        }
        List<List<String>> chars = list(parts, "chars");
        // A zero byte marks an animation without a char map; otherwise a 1 is followed by the pair
        // count and the pairs.
        if (chars.isEmpty()) {
            out.writeByte(0);
        } else {
            ByteArrayOutputStream map = new ByteArrayOutputStream();
            int count = 0;
            for (List<String> run : chars) {
                String text = run.get(0);
                // "chars ABC 10" maps A to box 10, B to 11 and C to 12, each pair written as two
                // bytes (char code, box index).
                int box = number(run.get(1));
                for (int i = 0; i < text.length(); i++) {
                    // The char code must fit in one byte, so anything from 128 up is refused
                    // rather than cut to its low bits.
                    if (text.charAt(i) >= 128) {
                        throw new IOException("charMap covers codes below 128 only: " + text);
                    }
                    map.write(text.charAt(i));
                    map.write(box + i);
                    count++;
                }
            }
            out.writeByte(1);
            // The pair count is written as one byte, so all chars lines together should give fewer
            // than 256 pairs.
            out.writeByte(count);
            out.write(map.toByteArray());
        }
        // The palette count is one byte and the locked value an s16, each read from the first
        // value of its line.
        out.writeByte(number(parts.get("palettes").get(0).get(0)));
        out.writeShort(number(parts.get("locked").get(0).get(0)));
        out.writeByte(0);
        return bytes.toByteArray();
    }

    // ========== Images ==========

    /** A 1-bit indexed PNG of one colour (fully transparent when rgb is below 0), with stored
     * deflate blocks. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This is the fixed 8-byte PNG signature that every PNG file starts with.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(ihdr);
        // The IHDR data is width, height, bit depth 1, colour type 3 (indexed), then compression,
        // filter and interlace methods all 0.
        header.writeInt(width);
        header.writeInt(height);
        header.writeByte(1);
        header.writeByte(3);
        header.writeByte(0);
        header.writeByte(0);
        header.writeByte(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        // The palette holds one entry: 0x336699 becomes the bytes 33 66 99, and a transparent
        // image gets a black entry instead.
        chunk(out, "PLTE", rgb < 0 ? new byte[3] : new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        if (rgb < 0) {
            // A one-byte tRNS of 0 sets alpha 0 for palette index 0, so every pixel is fully
            // transparent.
            chunk(out, "tRNS", new byte[1]);
        }
        // Each row: filter byte 0, then (width + 7) / 8 bytes of index 0.
        byte[] raw = new byte[height * (1 + (width + 7) / 8)];
        chunk(out, "IDAT", storedZlib(raw));
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /**
     * Writes one PNG chunk as length, type, data, then a CRC-32 taken over type and data only, as
     * PNG requires.
     */
    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        // getValue returns the unsigned CRC as a long; the cast keeps its low 32 bits, which
        // writeInt stores unchanged.
        out.writeInt((int) crc.getValue());
    }

    /**
     * Wraps raw bytes in a zlib stream without compressing them, so the result depends only on the
     * input.
     */
    static byte[] storedZlib(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0x78 0x01 is a zlib header for deflate with a 32K window; 0x7801 is 30721 = 31 × 991,
        // which satisfies the header check.
        out.write(0x78);
        out.write(0x01);
        int offset = 0;
        // Stored blocks hold at most 65535 bytes each. A do-while runs at least once, so even
        // empty input still gets one final block of length 0.
        do {
            int length = Math.min(65535, raw.length - offset);
            boolean last = offset + length == raw.length;
            // The first byte carries BFINAL in bit 0 and block type 00 (stored) in the next two
            // bits.
            out.write(last ? 1 : 0);
            // LEN and then its ones' complement NLEN are little-endian; a 6-byte block gives 06 00
            // F9 FF.
            out.write(length & 0xff);
            out.write(length >> 8);
            out.write(~length & 0xff);
            out.write((~length >> 8) & 0xff);
            out.write(raw, offset, length);
            offset += length;
        } while (offset < raw.length);
        // Adler-32 over the uncompressed bytes ends the stream. For six zero bytes, a stays 1 and
        // b reaches 6, giving 0x00060001.
        int a = 1;
        int b = 0;
        for (byte value : raw) {
            a = (a + (value & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        int adler = (b << 16) | a;
        // The checksum is stored big-endian, unlike LEN and NLEN above.
        out.write(adler >>> 24);
        out.write(adler >> 16 & 0xff);
        out.write(adler >> 8 & 0xff);
        out.write(adler & 0xff);
        return out.toByteArray();
    }

    // ========== Window layouts ==========

    /** A named field of a layout entry: its offset and size (1, 2 or 4 bytes). */
    record Field(int offset, int size) {
    }

    /**
     * COMMON holds the fields at offsets 0 to 21 that every entry shares. KINDS gives each kind
     * those plus its own fields, and KIND_TYPES gives the type code that both selects the entry
     * width from WIDTHS and is stored in the type field. Bytes not named by any field stay zero.
     */
    static final Map<String, Field> COMMON = new LinkedHashMap<>();
    static final Map<String, Map<String, Field>> KINDS = new LinkedHashMap<>();
    static final Map<String, Integer> KIND_TYPES = new LinkedHashMap<>();
    static final Map<String, Integer> HEADER_FLAGS = new LinkedHashMap<>();
    static final Map<String, Integer> ENTRY_FLAGS = new LinkedHashMap<>();

    static {
        // The type field is filled by readUi from KIND_TYPES, so a description does not need to
        // set it.
        COMMON.put("type", new Field(0, 2));
        COMMON.put("flags", new Field(2, 4));
        COMMON.put("x", new Field(6, 2));
        COMMON.put("y", new Field(8, 2));
        COMMON.put("width", new Field(10, 2));
        COMMON.put("height", new Field(12, 2));
        COMMON.put("parent", new Field(14, 2));
        COMMON.put("dialog", new Field(16, 2));
        COMMON.put("target", new Field(18, 2));
        COMMON.put("command", new Field(20, 2));

        // Each kind copies COMMON first, so its map lists shared fields before its own, and a kind
        // field with a shared name would replace the shared one.
        Map<String, Field> header = new LinkedHashMap<>(COMMON);
        header.put("style", new Field(22, 1));
        header.put("timer", new Field(23, 1));
        header.put("scrollText", new Field(24, 2));
        header.put("state", new Field(28, 1));
        KINDS.put("header", header);
        KIND_TYPES.put("header", 0);

        Map<String, Field> box = new LinkedHashMap<>(COMMON);
        box.put("color", new Field(22, 1));
        box.put("arc", new Field(23, 1));
        KINDS.put("box", box);
        KIND_TYPES.put("box", 1);

        Map<String, Field> text = new LinkedHashMap<>(COMMON);
        text.put("text", new Field(22, 2));
        text.put("color", new Field(24, 1));
        text.put("shadow", new Field(25, 1));
        text.put("align", new Field(26, 2));
        text.put("outline", new Field(28, 1));
        KINDS.put("text", text);
        KIND_TYPES.put("text", 4);

        Map<String, Field> field = new LinkedHashMap<>(COMMON);
        field.put("text", new Field(22, 2));
        field.put("input", new Field(24, 1));
        field.put("cellWidth", new Field(25, 1));
        field.put("style", new Field(26, 1));
        field.put("limit", new Field(27, 2));
        field.put("multiLine", new Field(29, 1));
        KINDS.put("field", field);
        KIND_TYPES.put("field", 9);

        Map<String, Field> button = new LinkedHashMap<>(COMMON);
        button.put("text", new Field(22, 2));
        button.put("color", new Field(24, 1));
        button.put("shadow", new Field(25, 1));
        button.put("align", new Field(26, 2));
        button.put("outline", new Field(28, 1));
        button.put("selectedColor", new Field(29, 1));
        button.put("selectedBackground", new Field(30, 1));
        button.put("background", new Field(31, 1));
        KINDS.put("button", button);
        KIND_TYPES.put("button", 12);

        Map<String, Field> cycler = new LinkedHashMap<>(COMMON);
        cycler.put("count", new Field(22, 1));
        cycler.put("choice", new Field(23, 1));
        cycler.put("background", new Field(24, 1));
        cycler.put("color", new Field(25, 1));
        cycler.put("selectedColor", new Field(26, 1));
        cycler.put("id", new Field(27, 1));
        KINDS.put("cycler", cycler);
        KIND_TYPES.put("cycler", 8);

        Map<String, Field> panel = new LinkedHashMap<>(COMMON);
        panel.put("panel", new Field(22, 1));
        panel.put("option", new Field(23, 2));
        KINDS.put("panel", panel);
        KIND_TYPES.put("panel", 11);

        Map<String, Field> item = new LinkedHashMap<>(COMMON);
        item.put("opens", new Field(22, 1));
        item.put("text", new Field(23, 2));
        item.put("color", new Field(26, 1));
        KINDS.put("item", item);
        KIND_TYPES.put("item", 15);

        Map<String, Field> tabs = new LinkedHashMap<>(COMMON);
        tabs.put("option", new Field(22, 1));
        tabs.put("choice", new Field(23, 1));
        KINDS.put("tabs", tabs);
        KIND_TYPES.put("tabs", 16);

        Map<String, Field> dropdown = new LinkedHashMap<>(COMMON);
        dropdown.put("count", new Field(22, 1));
        dropdown.put("row", new Field(23, 1));
        dropdown.put("color", new Field(24, 1));
        dropdown.put("id", new Field(25, 1));
        dropdown.put("first", new Field(26, 1));
        dropdown.put("choice", new Field(27, 1));
        dropdown.put("borderColor", new Field(28, 1));
        KINDS.put("dropdown", dropdown);
        KIND_TYPES.put("dropdown", 18);

        Map<String, Field> checkbox = new LinkedHashMap<>(COMMON);
        checkbox.put("text", new Field(22, 2));
        checkbox.put("color", new Field(24, 1));
        checkbox.put("checked", new Field(25, 1));
        checkbox.put("id", new Field(26, 1));
        checkbox.put("value", new Field(27, 1));
        KINDS.put("checkbox", checkbox);
        KIND_TYPES.put("checkbox", 20);

        Map<String, Field> grid = new LinkedHashMap<>(COMMON);
        grid.put("bar", new Field(22, 2));
        grid.put("columns", new Field(24, 1));
        grid.put("rows", new Field(25, 1));
        grid.put("value", new Field(26, 1));
        grid.put("choice", new Field(27, 2));
        grid.put("cell", new Field(29, 1));
        grid.put("gap", new Field(30, 1));
        grid.put("align", new Field(31, 1));
        grid.put("visibleRows", new Field(33, 1));
        grid.put("table", new Field(34, 1));
        KINDS.put("grid", grid);
        KIND_TYPES.put("grid", 5);

        Map<String, Field> scrollbar = new LinkedHashMap<>(COMMON);
        scrollbar.put("total", new Field(22, 2));
        scrollbar.put("offset", new Field(24, 2));
        KINDS.put("scrollbar", scrollbar);
        KIND_TYPES.put("scrollbar", 6);

        Map<String, Field> list = new LinkedHashMap<>(COMMON);
        list.put("bar", new Field(22, 2));
        list.put("row", new Field(24, 1));
        list.put("id", new Field(25, 1));
        list.put("choice", new Field(26, 2));
        list.put("count", new Field(28, 2));
        list.put("limit", new Field(30, 1));
        list.put("first", new Field(31, 1));
        KINDS.put("list", list);
        KIND_TYPES.put("list", 13);

        // Header and entry flags have separate name sets, and some names map to the same bits in
        // both (dialogLeft, dialogRight, wrap).
        HEADER_FLAGS.put("visible", 0x1);
        HEADER_FLAGS.put("dialogLeft", 0x2);
        HEADER_FLAGS.put("dialogRight", 0x4);
        HEADER_FLAGS.put("wrap", 0x40);
        HEADER_FLAGS.put("sideKeys", 0x80);
        HEADER_FLAGS.put("keepDialog", 0x200);
        HEADER_FLAGS.put("scrollText", 0x2000);
        HEADER_FLAGS.put("keepOption", 0x4000);

        ENTRY_FLAGS.put("focusable", 0x1);
        ENTRY_FLAGS.put("dialogLeft", 0x2);
        ENTRY_FLAGS.put("dialogRight", 0x4);
        ENTRY_FLAGS.put("shown", 0x8);
        ENTRY_FLAGS.put("wrap", 0x40);
        ENTRY_FLAGS.put("highlight", 0x1000);
        ENTRY_FLAGS.put("pressSelect", 0x100000);
        ENTRY_FLAGS.put("openOnSelect", 0x10000);
        ENTRY_FLAGS.put("closeIfEmpty", 0x40000);
        ENTRY_FLAGS.put("multiLineInput", 0x200000);
    }

    static byte[] readUi(File file) throws IOException {
        // Reads ui.txt as a small state machine. "window ID" starts a layout, "header" or "entry
        // KIND" starts a zeroed entry of its kind's width, field lines fill that entry, section
        // lines record lists, and "end" wraps the window with screen() and appends [u8 id][u16
        // length][data].
        ByteArrayOutputStream ui = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ui);
        ByteArrayOutputStream layout = null;
        Map<String, List<String>> sections = null;
        String kind = null;
        byte[] entry = null;
        int window = -1;
        for (List<String> line : lines(file)) {
            String word = line.get(0);
            if (word.equals("window") || word.equals("header") || word.equals("entry") || word.equals("end")
                    || word.equals("extra") || word.equals("index") || word.equals("sprites")
                    || word.equals("animations") || word.equals("images") || word.equals("panels")) {
                // The pending entry is flushed into the layout as soon as any structural word
                // appears, so field lines always apply to the most recent header or entry.
                if (entry != null) {
                    layout.write(entry);
                    entry = null;
                }
            }
            switch (word) {
                case "window":
                    window = number(line.get(1));
                    layout = new ByteArrayOutputStream();
                    sections = new LinkedHashMap<>();
                    break;
                case "header":
                case "entry":
                    // A header always has kind "header"; an entry takes its kind from the second
                    // word.
                    kind = word.equals("header") ? "header" : line.get(1);
                    if (!KINDS.containsKey(kind)) {
                        throw new IOException("unknown entry kind " + kind);
                    }
                    // A header is allowed only while the layout is empty, and an entry only after
                    // that. For example, "entry box" straight after "window 3" finds the layout
                    // empty and throws, as does a second header.
                    if (word.equals("header") != (layout.size() == 0)) {
                        throw new IOException("the header must come first, once");
                    }
                    int type = KIND_TYPES.get(kind);
                    // The entry starts as WIDTHS[type] zero bytes, for example 29 for a header
                    // (type 0) and 42 for a grid (type 5).
                    entry = new byte[WIDTHS[type]];
                    put(entry, COMMON.get("type"), type);
                    break;
                case "extra":
                case "index":
                case "sprites":
                case "animations":
                case "images":
                case "panels":
                    // Each section keeps the words after its name; repeating a section name in one
                    // window keeps only the last line.
                    sections.put(word, line.subList(1, line.size()));
                    break;
                case "end":
                    byte[] data = screen(layout.toByteArray(), sections);
                    // The window id is one byte and the length two, so only the low 8 and 16 bits
                    // are kept.
                    out.writeByte(window);
                    out.writeShort(data.length);
                    out.write(data);
                    break;
                default: {
                    Field field = KINDS.get(kind).get(word);
                    // After a section line the entry is null, so a stray field line there fails
                    // here with "unknown field".
                    if (field == null || entry == null) {
                        throw new IOException("unknown field " + word + " of " + kind);
                    }
                    // The flags field accepts names joined by |: for a header,
                    // "visible|wrap|0x100" gives 0x1 | 0x40 | 0x100 = 0x141.
                    int value = word.equals("flags")
                            ? flags(line.get(1), kind.equals("header") ? HEADER_FLAGS : ENTRY_FLAGS)
                            : number(line.get(1));
                    put(entry, field, value);
                    break;
                }
            }
        }
        return ui.toByteArray();
    }

    /** One window in Screen.loadData's format. */
    static byte[] screen(byte[] layout, Map<String, List<String>> sections) throws IOException {
        // Writes the layout with its int length, then the sections in a fixed order (extra,
        // sprites, animations, index, images, panels) with missing sections empty and the image
        // count 0.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(layout.length);
        out.write(layout);
        List<String> extra = sections.getOrDefault("extra", List.of());
        out.writeShort(extra.size());
        for (String value : extra) {
            out.writeByte(number(value));
        }
        List<String> sprites = sections.getOrDefault("sprites", List.of());
        out.writeShort(sprites.size());
        for (String key : sprites) {
            out.writeInt(number(key));
        }
        List<String> animations = sections.getOrDefault("animations", List.of());
        out.writeShort(animations.size());
        for (String key : animations) {
            out.writeInt(number(key));
        }
        List<String> index = sections.getOrDefault("index", List.of());
        out.writeShort(index.size());
        for (String value : index) {
            out.writeByte(number(value));
        }
        // Only the first word of the images line is used, as the count.
        List<String> images = sections.getOrDefault("images", List.of("0"));
        int imageCount = number(images.get(0));
        out.writeShort(imageCount);
        // Panels: "panels W H W H ...", each an empty ScrollPanel of that size.
        List<String> panels = sections.getOrDefault("panels", List.of());
        // Words are taken in pairs, so "panels 10 20 30" gives one 10 by 20 panel and drops the
        // 30.
        out.writeShort(panels.size() / 2);
        for (int i = 0; i + 1 < panels.size(); i += 2) {
            out.writeShort(number(panels.get(i)));
            out.writeShort(number(panels.get(i + 1)));
            out.writeShort(0);
        }
        // Every sprite, animation, image and panel gets one release flag set to 1; the count is
        // written as a byte, so the total should stay below 256.
        int released = sprites.size() + animations.size() + imageCount + panels.size() / 2;
        out.writeByte(released);
        for (int i = 0; i < released; i++) {
            out.writeByte(1);
        }
        return bytes.toByteArray();
    }

    /**
     * Stores the low size bytes of value big-endian at the field offset. Field(2, 4) with 0x141
     * gives 00 00 01 41, while a 1-byte field given 300 keeps only 0x2C.
     */
    static void put(byte[] entry, Field field, int value) {
        for (int i = 0; i < field.size(); i++) {
            entry[field.offset() + i] = (byte) (value >> (8 * (field.size() - 1 - i)));
        }
    }

    static int flags(String text, Map<String, Integer> names) throws IOException {
        int value = 0;
        // The | is escaped because split takes a regex. A word that is not a known name is parsed
        // as a number and OR-ed in as is.
        for (String name : text.split("\\|")) {
            Integer bit = names.get(name);
            value |= bit != null ? bit : number(name);
        }
        return value;
    }

    // ========== Reading descriptions ==========

    /**
     * The lines of a description as words, without comments (# to the end of the line, outside
     * quotes) and blank lines. A quoted word may hold spaces and Java escapes.
     */
    static List<List<String>> lines(File file) throws IOException {
        // Splits each line into words on spaces and tabs. A # outside quotes ends the line, while
        // inside quotes it is an ordinary char.
        List<List<String>> result = new ArrayList<>();
        for (String text : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            List<String> words = new ArrayList<>();
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (c == '#') {
                    break;
                } else if (c == ' ' || c == '\t') {
                    i++;
                } else if (c == '"') {
                    StringBuilder word = new StringBuilder();
                    i++;
                    // Every quote must be closed on its own line, since charAt past the end throws
                    // StringIndexOutOfBoundsException.
                    while (text.charAt(i) != '"') {
                        c = text.charAt(i++);
                        if (c == '\\') {
                            c = text.charAt(i++);
                            switch (c) {
                                case 'n':
                                    c = '\n';
                                    break;
                                case 't':
                                    c = '\t';
                                    break;
                                case 'u':
                                    c = (char) Integer.parseInt(text.substring(i, i + 4), 16);
                                    i += 4;
                                    break;
                                default:
                                    break;
                            }
                        }
                        word.append(c);
                    }
                    // Skips the closing quote, so "ab"cd yields the two words ab and cd, and ""
                    // yields an empty word.
                    i++;
                    words.add(word.toString());
                } else {
                    int start = i;
                    while (i < text.length() && text.charAt(i) != ' ' && text.charAt(i) != '\t') {
                        i++;
                    }
                    words.add(text.substring(start, i));
                }
            }
            // Blank and comment-only lines are dropped, so every line callers get has at least one
            // word and get(0) is safe to call.
            if (!words.isEmpty()) {
                result.add(words);
            }
        }
        return result;
    }

    /**
     * A part name that never appeared gives an empty list, so its count is written as 0.
     */
    static List<List<String>> list(Map<String, List<List<String>>> parts, String name) {
        return parts.getOrDefault(name, List.of());
    }

    static String one(Map<String, List<String>> header, String name) throws IOException {
        List<String> values = header.get(name);
        if (values == null || values.size() != 1) {
            throw new IOException(name + " needs one value");
        }
        return values.get(0);
    }

    /**
     * Only a lower-case "0x" prefix means hex ("0x1F" is 31); everything else goes to parseInt, so
     * "0X1F" or "-0x10" throw NumberFormatException.
     */
    static int number(String text) {
        return text.startsWith("0x") ? Integer.parseInt(text.substring(2), 16) : Integer.parseInt(text);
    }

    static void write(String name, byte[] data) throws IOException {
        // The file in src/main/resources is replaced whole, and try-with-resources closes it even
        // when the write fails.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }
}
