/*
 * Builds every resource the game reads into src/main/resources from code alone: placeholder PNG
 * images, one-note MIDI sounds, a bitmap font and its metrics, a sprite table, animation
 * archetypes, eight level maps with stage scripts, the key sets listing tiles, maps and stages,
 * and the script messages in strings.txt. The steps share static tables and must run in main's
 * order: building archetypes registers the image and rect sprites, sprite maps and lookupFlip rows
 * that writeSprites then writes, and only after that is each archetype saved. Levels are assembled
 * through a small builder (units with preset parameters, decorations, templates, triggers and
 * scripts of encoded steps), checked for reachability and script consistency, then written, and a
 * last check confirms that each sequence index the tables or levels name exists. A failed check
 * throws IllegalStateException and stops the run; writers count files for the closing line.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.function.*;
import javax.imageio.ImageIO;

/**
 * TITANS data generator: writes every data file of src/main/resources in the binary formats that
 * GameMap.loadMapData/loadStageData, SpriteAnimation.paintPass (via GameCore's tables) and
 * TextRenderer.loadFont read. Run by hand from the repository root:   java tools/DataGen.java
 *
 * Resource files are named by the id's 16-bit index (e.g. HUD top: code 33555072 -> /640).
 */
public class DataGen {
    /**
     * Resolved against the working directory, so the files land in the repository only when the
     * tool runs from its root.
     */
    static final Path OUT = Paths.get("src/main/resources");
    /**
     * Type tags ORed above a 16-bit file index to form the ids stored in key sets and the sprite
     * table: IMG | 1460 is 0x020005B4 and names image file 1460.
     */
    static final int IMG = 0x02000000, DAT = 0x0A000000;
    /**
     * Counts every file written by bin, png, sounds and strings for the summary main prints.
     */
    static int files = 0;

    public static void main(String[] args) throws Exception {
        // Set before any AWT image or font is made so rendering works without a display.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        uiImages();
        sounds();
        font();
        tilesAndThemes();
        buildArchetypes();
        // Follows buildArchetypes because building archetypes is what fills the sprite lists, the
        // sprite maps and FLIP that this writes.
        writeSprites();
        // ARCH iterates in key order, so archetype files are written in ascending archetype
        // number.
        for (Arch a : ARCH.values()) a.save();
        spriteImages();
        levels();
        strings();
        System.out.println("DataGen: wrote " + files + " files to " + OUT);
    }

    // ================================================================ output helpers
    interface Body { void put(DataOutputStream o) throws IOException; }

    /**
     * Builds the whole body in memory and writes the file only after put returns, so a Body that
     * throws leaves no partial file and is not counted.
     */
    static void bin(String name, Body b) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        b.put(o);
        o.flush();
        Files.write(OUT.resolve(name), bo.toByteArray());
        files++;
    }

    /**
     * The file name is the bare decimal index with no extension, the same naming the ids use.
     */
    static void png(int index, BufferedImage im) throws IOException {
        ImageIO.write(im, "png", OUT.resolve(Integer.toString(index)).toFile());
        files++;
    }

    /**
     * ARGB images start fully transparent, so whatever paint leaves untouched stays clear; the
     * empty overlay tiles use a painter that draws nothing.
     */
    static BufferedImage image(int w, int h, Consumer<Graphics2D> paint) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        paint.accept(g);
        g.dispose();
        return im;
    }

    static void fill(Graphics2D g, int rgb, int x, int y, int w, int h) { g.setColor(new Color(rgb)); g.fillRect(x, y, w, h); }

    /**
     * A stroke of width t is centred on its path, so the rectangle is inset by t / 2 to keep the
     * whole line inside w x h; with t 2 it is drawn at x + 1, y + 1, size w - 2 by h - 2.
     */
    static void outline(Graphics2D g, int rgb, int x, int y, int w, int h, int t) {
        g.setColor(new Color(rgb));
        g.setStroke(new BasicStroke(t));
        g.drawRect(x + t / 2, y + t / 2, w - t, h - t);
    }

    /**
     * Varargs shorthand for an int array, used for frame durations and small tables.
     */
    static int[] D(int... v) { return v; }

    // ================================================================ HUD, icons, bars (flat or outline placeholders)
    static BufferedImage flat(int w, int h, int rgb) { return image(w, h, g -> fill(g, rgb, 0, 0, w, h)); }

    /**
     * A 24 x 24 square in the given colour with a one-pixel light border.
     */
    static BufferedImage icon(int rgb) { return image(24, 24, g -> { fill(g, rgb, 0, 0, 24, 24); outline(g, 0xE0E0E0, 0, 0, 24, 24, 1); }); }

    static void uiImages() throws IOException {
        png(640, image(240, 40, g -> { fill(g, 0x1C2230, 0, 0, 240, 40);              // HUD top: bars at 34..97 / 34..92
            outline(g, 0x9AA4BC, 32, 10, 67, 8, 1); outline(g, 0x9AA4BC, 32, 16, 62, 7, 1); }));
        png(641, flat(63, 4, 0xD83030));
        png(642, flat(58, 4, 0x2F7FE0));
        // Colours of the ten slot icons written as images 659..668.
        int[] slotCol = {0x3060C0, 0x3070D0, 0x3080E0, 0x30A040, 0x30B048, 0x30C050, 0x7040B0, 0x8048C0, 0x9050D0, 0xC08020};
        for (int i = 0; i < 10; i++) png(659 + i, icon(slotCol[i]));
        png(669, image(20, 20, g -> outline(g, 0xFFFFFF, 0, 0, 20, 20, 2)));
        png(670, image(24, 24, g -> outline(g, 0x202020, 0, 0, 24, 24, 2)));
        png(678, image(26, 26, g -> outline(g, 0xFFE040, 0, 0, 26, 26, 2)));
        png(1447, image(120, 8, g -> outline(g, 0xE0E0E0, 0, 0, 120, 8, 1)));
        png(1448, flat(120, 8, 0xB01818));
        // The six smaller icons reuse every second colour: i * 2 % 10 gives 0, 2, 4, 6, 8 and 0.
        for (int i = 0; i < 6; i++) png(1449 + i, icon(slotCol[i * 2 % 10]));
        png(1456, flat(240, 18, 0x141820));
    }

    // ================================================================ sounds (one-note MIDI)
    static byte[] midi(int note, int program) {
        // The track: program change at delta 0, note on with velocity 0x50, note off after 0x60
        // ticks, then the end-of-track meta event.
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.writeBytes(new byte[]{0, (byte) 0xC0, (byte) program, 0, (byte) 0x90, (byte) note, 0x50,
                0x60, (byte) 0x80, (byte) note, 0x40, 0, (byte) 0xFF, 0x2F, 0});
        byte[] tr = t.toByteArray();
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        // Header: format 0, one track, 96 ticks per quarter note, so the note lasts one quarter;
        // the track length goes only into the last of its four bytes, which holds for this 15-byte
        // track.
        m.writeBytes(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) tr.length});
        m.writeBytes(tr);
        return m.toByteArray();
    }

    static void sounds() throws IOException {
        // code ids 0x0B0002C4.. -> index 708..
        int[] code = {708, 712, 714, 724, 727, 741, 751, 768, 774, 781, 788, 794};
        for (int i = 0; i < code.length; i++) {
            // Each sound is one note three semitones above the last, from 48 up to 81; the first
            // six use program 10 and the rest program 115.
            byte[] m = midi(48 + i * 3, i < 6 ? 10 : 115);
            Files.write(OUT.resolve(Integer.toString(code[i])), m);
            files++;
        }
    }

    // ================================================================ bitmap font 1457 + metrics 1458
    static void font() throws IOException {
        Font f = new Font("DejaVu Sans", Font.PLAIN, 11);
        FontMetrics fm = image(1, 1, g -> {}).createGraphics().getFontMetrics(f);
        int asc = fm.getAscent(), hgt = fm.getAscent() + fm.getDescent();
        // Each cell is the widest advance plus 3 pixels, room for the 1 px left margin and the
        // shadow one pixel right; rows are the text height plus 2.
        int cw = fm.getMaxAdvance() + 3, ch = hgt + 2, perRow = 16;
        StringBuilder codes = new StringBuilder();
        // Printable ASCII 33..126, 94 glyphs, in rows of 16: (94 + 15) / 16 = 6 rows.
        for (char c = 33; c <= 126; c++) codes.append(c);
        int n = codes.length();
        BufferedImage im = image(perRow * cw, (n + perRow - 1) / perRow * ch, g -> {
            g.setFont(f);
            for (int i = 0; i < n; i++) {
                // Glyph i goes to column i % 16 and row i / 16, drawn on its baseline one pixel in
                // from the cell's left edge.
                int x = i % perRow * cw + 1, y = i / perRow * ch + asc;
                String s = String.valueOf(codes.charAt(i));
                // The dark copy goes first, one pixel down and right, so the white glyph covers it
                // and keeps a shadow.
                g.setColor(new Color(0x101010)); g.drawString(s, x + 1, y + 1);
                g.setColor(Color.WHITE); g.drawString(s, x, y);
            }
        });
        png(1457, im);
        // For glyph i the metrics repeat the cell origin the sheet used, give its advance plus 2
        // as width and the height plus 1, so each glyph is cut from the cell it was drawn in.
        bin("1458", o -> {
            o.write(new byte[4]);
            o.writeByte(asc); o.writeByte(hgt + 1); o.writeByte(0); o.writeByte(0);
            o.writeShort(n); o.writeShort(1);
            o.writeUTF(codes.toString());
            for (int i = 0; i < n; i++) {
                int adv = fm.charWidth(codes.charAt(i));
                o.writeShort(i % perRow * cw); o.writeShort(i / perRow * ch);
                o.writeByte(adv + 2); o.writeByte(hgt + 1); o.writeByte(-1); o.writeByte(0); o.writeByte(adv); o.writeByte(0);
            }
            // The space has no glyph in the sheet, since codes start at 33, so only its advance is
            // written, after the glyph table.
            o.writeUTF(" ");
            o.writeByte(' '); o.writeByte(fm.charWidth(' '));
        });
    }

    // ================================================================ tiles and the three theme key sets
    // tile index in every theme: 0 floor, 1 floor 2 (the floor's colour), 2 wall, 3 water (lava in theme 1), 4 low wall,
    // 5 safe ground, 6 exit, 7 road/carpet, 8 and 9 overlays (transparent)
    static final int[][] THEME = {
            {0x7A5A3A, 0x3A2418, 0xD0561E, 0x8A6A4A, 0xC8B070, 0x201008, 0x8A3A2A},   // 1 ember temple
            {0x5A5A66, 0x2A2A38, 0x24446A, 0x74747E, 0xB09A60, 0x101018, 0x6A2A2A},   // 2 crypt
            {0x4A7A3A, 0x2E4A2A, 0x2A5A9A, 0x8A6A3A, 0xC8B478, 0x3A3020, 0x9A8A66}};  // 3 outskirts

    /**
     * A key set is a count followed by one 32-bit id per entry.
     */
    static void keyset(int index, int[] ids) throws IOException {
        bin(Integer.toString(index), o -> { o.writeShort(ids.length); for (int id : ids) o.writeInt(id); });
    }

    static void tilesAndThemes() throws IOException {
        for (int t = 1; t <= 3; t++) {
            int[] ids = new int[10];
            for (int i = 0; i < 10; i++) {
                // Tiles 0..7 are flat colours and 8, 9 stay empty; THEME[t - 1][max(0, i - 1)]
                // gives tiles 0 and 1 colour 0, tile 2 colour 1 and so on. Theme 1 uses images
                // 1460..1469.
                png(1450 + 10 * t + i, i < 8 ? flat(32, 32, THEME[t - 1][Math.max(0, i - 1)]) : image(32, 32, g -> { }));
                ids[i] = IMG | 1450 + 10 * t + i;
            }
            // Key sets 681..683 list the ten tile image ids of themes 1..3.
            keyset(680 + t, ids);                 // 0x253B02A9..
        }
    }

    // ================================================================ sprite tables
    static final List<int[]> IMAGE_SPRITES = new ArrayList<>(), RECT_SPRITES = new ArrayList<>();
    /**
     * Maps a text description of a sprite to its id so equal sprites are registered once; image
     * ids count up from 0, rect ids from 2275.
     */
    static final Map<String, Integer> SPRITE_IDS = new HashMap<>();
    /**
     * Colour maps written into the sprite table; an archetype's palette byte 1 holds the index of
     * one of these.
     */
    static final List<TreeMap<Integer, int[]>> SPRITE_MAPS = new ArrayList<>();
    /**
     * One row per unit type: 12 blocks of 4 facings. Every entry starts at -1, and flipRow fills
     * types 1..9.
     */
    static final byte[][] FLIP = new byte[27][48];
    /**
     * Keyed by archetype number; each Arch registers itself here when built, and main saves them
     * all from this map.
     */
    static final TreeMap<Integer, Arch> ARCH = new TreeMap<>();

    /** rect sprite: kind 0 body, 1 attack, 2 hurt, 3 bounds, 4 point (invisible, colour -1), 5 coloured graphics */
    static int rect(int w, int h, int kind, int col) {
        // The first new rect gets 2274 + 1 = 2275 and the next 2276; asking again for the same
        // size, kind and colour returns the id already given.
        return SPRITE_IDS.computeIfAbsent("r" + w + "," + h + "," + kind + "," + col,
                k -> { RECT_SPRITES.add(new int[]{w, h, kind, col}); return 2274 + RECT_SPRITES.size(); });
    }

    /** image sprite: image index (type 0x02), its size and its own Sprite.TRANS_* transform */
    static int imgSprite(int image, int w, int h, int tr) {
        // Keyed only by image and transform, so a later call with the same pair returns the first
        // id and keeps the size first given; ids are list positions from 0.
        return SPRITE_IDS.computeIfAbsent("i" + image + "," + tr,
                k -> { IMAGE_SPRITES.add(new int[]{image, w, h, tr}); return IMAGE_SPRITES.size() - 1; });
    }

    /**
     * Undoes the numbering in rect: id 2275 is list entry 0.
     */
    static int[] rectOf(int id) { return RECT_SPRITES.get(id - 2275); }

    /** one frame of a picture: coloured cells in paint order (first drawn first) and invisible boxes */
    static class Pic {
        /**
         * Each cell is {sprite id, x, y}; vis becomes a frame's picture layer and box its
         * invisible box layer.
         */
        final List<int[]> vis = new ArrayList<>(), box = new ArrayList<>();
        /**
         * Cells with zero or negative width or height are dropped, so callers may compute sizes
         * that shrink to nothing.
         */
        Pic r(int x, int y, int w, int h, int col) { if (w > 0 && h > 0) vis.add(new int[]{rect(w, h, 5, col), x, y}); return this; }
        Pic b(int kind, int x, int y, int w, int h) { if (w > 0 && h > 0) box.add(new int[]{rect(w, h, kind, -1), x, y}); return this; }
        /**
         * Grows box q = {x, y, w, h} by grow on every side: {0, 0, 3, 10} with grow 4 becomes {-4,
         * -4, 11, 18}.
         */
        Pic b(int kind, int[] q, int grow) { return b(kind, q[0] - grow, q[1] - grow, q[2] + 2 * grow, q[3] + 2 * grow); }
        Pic img(int sprite, int x, int y) { vis.add(new int[]{sprite, x, y}); return this; }
        Pic mirror() {   // the same picture facing the other way (x -> -(x + w))
            Pic p = new Pic();
            // For a rect cell, a 4-wide cell at x -10 moves to 6, and a 14-wide one at -7 stays at
            // -7.
            for (int[] c : vis) p.vis.add(new int[]{c[0], -(c[1] + size(c[0])[0]), c[2]});
            for (int[] c : box) p.box.add(new int[]{c[0], -(c[1] + size(c[0])[0]), c[2]});
            return p;
        }
    }

    /**
     * The id alone picks the table: 2275 and up are rect sprites, lower ids image sprites.
     */
    static int[] size(int sprite) { return sprite >= 2275 ? rectOf(sprite) : IMAGE_SPRITES.get(sprite); }

    /** archetype g: sequences of (frame, ms); frames = layers (box layer + picture layer); layers = cells */
    static class Arch {
        /**
         * The archetype number; save writes it as the file "a" + g.
         */
        final int g;
        /**
         * Written first in the archetype file; normals and devices replace it with {-1, sprite map
         * index} to add palette 1.
         */
        byte[] pals = {-1};
        /**
         * Sequence index to its frames, each {frame id, duration in ms}.
         */
        final TreeMap<Integer, int[][]> seqs = new TreeMap<>();
        /**
         * Frames are lists of layer references {layer id, 0, 0}; layers are lists of cells
         * {sprite, x, y}.
         */
        final List<List<int[]>> frames = new ArrayList<>(), layers = new ArrayList<>();
        /**
         * Keys built by intern, so identical frames and layers within one archetype share one id.
         */
        final Map<String, Integer> frameKeys = new HashMap<>(), layerKeys = new HashMap<>();

        Arch(int g) { this.g = g; ARCH.put(g, this); }

        /**
         * A frame gets up to two layer references, picture first and boxes second, each at offset
         * 0, 0; an empty Pic makes a frame with no layers, and equal pictures share a frame id.
         */
        int frame(Pic p) {
            List<int[]> refs = new ArrayList<>();
            if (!p.vis.isEmpty()) refs.add(new int[]{intern(p.vis, layers, layerKeys), 0, 0});
            if (!p.box.isEmpty()) refs.add(new int[]{intern(p.box, layers, layerKeys), 0, 0});
            return intern(refs, frames, frameKeys);
        }

        Arch seq(int idx, int[] ms, IntFunction<Pic> f) {
            int[][] s = new int[ms.length][];
            // f receives the frame position 0..ms.length - 1, so the picture can change from frame
            // to frame.
            for (int i = 0; i < ms.length; i++) s[i] = new int[]{frame(f.apply(i)), ms[i]};
            // A second use of an index throws, so sequences placed by number and those placed by
            // add never overwrite each other.
            if (seqs.put(idx, s) != null) throw new IllegalStateException("a" + g + " sequence " + idx + " twice");
            return this;
        }

        /**
         * Takes the lowest free index: with 0..2 and 12 taken it returns 3, and once 3..11 are
         * filled it skips 12.
         */
        int add(int[] ms, IntFunction<Pic> f) { int i = 0; while (seqs.containsKey(i)) i++; seq(i, ms, f); return i; }

        void save() throws IOException {
            // Every index up to the highest used gets a sequence in the file.
            int n = seqs.lastKey() + 1;
            bin("a" + g, o -> {
                o.writeByte(pals.length);
                for (byte b : pals) o.writeByte(b);
                o.writeShort(n);
                for (int i = 0; i < n; i++) {      // unused indices repeat sequence 0, so every index exists
                    int[][] s = seqs.getOrDefault(i, seqs.get(0));
                    o.writeByte(s.length);
                    for (int[] f : s) { o.writeShort(f[0]); o.writeShort(f[1]); }
                }
                // Frames, then layers, each as a count and then cell lists; writing each list
                // reversed means that, painted from its end, a Pic's first rect is painted first
                // and a frame's picture layer before its box layer.
                for (List<List<int[]>> list : List.of(frames, layers)) {
                    o.writeShort(list.size());
                    for (List<int[]> cells : list) {   // the reader paints the last entry first
                        o.writeByte(cells.size());
                        for (int j = cells.size() - 1; j >= 0; j--) for (int v : cells.get(j)) o.writeShort(v);
                    }
                }
            });
        }
    }

    /**
     * The key joins the cells' Arrays.toString texts, such as "[2275, -7, -20][2276, 0, 0]"; only
     * an unseen key stores v, whose position becomes its id.
     */
    static int intern(List<int[]> v, List<List<int[]>> store, Map<String, Integer> keys) {
        StringBuilder k = new StringBuilder();
        for (int[] c : v) k.append(Arrays.toString(c));
        return keys.computeIfAbsent(k.toString(), x -> { store.add(v); return store.size() - 1; });
    }

    static void writeSprites() throws IOException {
        bin("sprites", o -> {
            // Image sprites as IMG-tagged image id, width, height and transform byte; then rects
            // as width, height, kind byte and colour int, with -1 for invisible boxes; then the
            // sprite maps and FLIP rows.
            o.writeShort(IMAGE_SPRITES.size());
            for (int[] s : IMAGE_SPRITES) { o.writeInt(IMG | s[0]); o.writeShort(s[1]); o.writeShort(s[2]); o.writeByte(s[3]); }
            o.writeShort(RECT_SPRITES.size());
            for (int[] s : RECT_SPRITES) { o.writeShort(s[0]); o.writeShort(s[1]); o.writeByte(s[2]); o.writeInt(s[3]); }
            o.writeByte(SPRITE_MAPS.size());
            for (TreeMap<Integer, int[]> m : SPRITE_MAPS) {
                o.writeShort(m.size());
                // Each map entry is the original rect id, a mode byte and the replacement sprite
                // id, in ascending id order.
                for (Map.Entry<Integer, int[]> e : m.entrySet()) { o.writeShort(e.getKey()); o.writeByte(e.getValue()[0]); o.writeShort(e.getValue()[1]); }
            }
            o.writeByte(FLIP.length);
            for (byte[] t : FLIP) { o.writeByte(t.length); o.write(t); }
        });
    }

    // ================================================================ figures: one plain rect per frame and the boxes the code reads
    // poses: logical blocks of BattleUnit.selectAnimation (0..11 = lookupFlip block / 4) and the other box layouts
    static final int IDLE = 0, WALK = 1, ATK = 2, STUN = 3, HIT = 4, DEATH = 5, CHARGE = 6, B28 = 7, LAND = 8, LANDDEAD = 9,
            LAUNCH = 10, B44 = 11, THROW = 12, CAST = 13, BLOCK = 14, LATCH = 15, SWING = 16, SPIN = 17, GLOW = 18, DODGE = 19,
            SPECIAL = 20, KNEEL = 21, SLAM = 22;
    /**
     * Unit step per facing d: up (0, -1), down (0, 1) and side (-1, 0), since side poses are drawn
     * facing left.
     */
    static final int[] FX = {0, 0, -1}, FY = {-1, 1, 0};    // d: 0 up, 1 down, 2 side (drawn facing left)
    static final int YELLOW = 0xFFE040, CORE = 0xFF6020;

    /**
     * A figure's size and colour, plus the poses that play blocks ATK, CHARGE and B44; by default
     * ATK, CHARGE and ATK.
     */
    static class Style {
        final int w, h, col;
        int atk = ATK, chg = CHARGE, b44 = ATK;
        Style(int w, int h, int col) { this.w = w; this.h = h; this.col = col; }
        Style poses(int atk, int chg, int b44) { this.atk = atk; this.chg = chg; this.b44 = b44; return this; }
    }

    /** rect sticking out of a body (top-left of the body at ox - w/2, top; bh high) toward d */
    static int[] front(int d, int ox, int top, int w, int bh, int len, int thick, int across) {
        // Up: a strip above the head, right of centre; down: one below the feet, left of centre,
        // overlapping the body by 3 px.
        if (d == 0) return new int[]{ox + w / 4 - thick / 2 + across, top - len, thick, len};
        if (d == 1) return new int[]{ox - w / 4 - thick / 2 + across, top + bh - 3, thick, len};
        // Side: to the left of the body at mid height; with ox 0, top -22, w 14, bh 22, len 10,
        // thick 3 and across 0 this is {-17, -12, 10, 3}.
        return new int[]{ox - w / 2 - len, top + bh / 2 - thick / 2 + across, len, thick};
    }

    /** a figure facing d in pose, frame i: its body as one rect (colour k while it glows) and its boxes; k = variant */
    static Pic fig(Style s, int d, int pose, int i, int k) {
        // ox and oy shift the body and sq squashes it from the top; the body always stands on y =
        // oy.
        int w = s.w, h = s.h, ox = 0, oy = 0, sq = 0;
        switch (pose) {
            // Idle poses bob by one pixel on odd frames.
            case IDLE: case B28: sq = i % 2; break;
            // Walk frames 0..3 lift one pixel on odd frames and shift 0, 1, 0, -1 in x.
            case WALK: oy = -(i % 2); ox = i == 1 ? 1 : i == 3 ? -1 : 0; break;
            // A hit knocks the body 2 px against its facing.
            case HIT: ox = -FX[d] * 2; oy = -FY[d] * 2; break;
            case STUN: sq = 2; break;
            // Dying sinks a quarter of the height per frame but keeps at least 4 px: h 20 gives 5,
            // 10, 15 and then 16 instead of 20.
            case DEATH: case LANDDEAD: sq = Math.min(h - 4, (i + 1) * h / 4); break;
            // Launch rises 6, 12, 18 px; land comes down from 12 to 0.
            case LAUNCH: oy = -6 * (i + 1); break;
            case LAND: oy = -6 * (2 - i); break;
            case CHARGE: ox = FX[d] * 3; oy = FY[d] * 3; break;
            // A dodge moves back 2, 4, 6 px against the facing; up and down dodges also drift
            // right 2 px per frame.
            case DODGE: ox = -FX[d] * (2 + 2 * i) + (d == 2 ? 0 : i * 2); oy = -FY[d] * (2 + 2 * i); break;
            case KNEEL: sq = k; break;
            // Frame 1 is 2 px taller and 6 px higher, frame 2 squashed by 6 px for the impact.
            case SLAM: sq = i == 2 ? 6 : i == 1 ? -2 : 0; oy = i == 1 ? -6 : 0; break;
            default: break;
        }
        // With h 20, sq 5 and oy 0 the drawn body spans y -15..0.
        int top = oy - h + sq, bh = h - sq;
        // GLOW draws in colour k, KNEEL turns to the core colour once k reaches 10, and every
        // other pose uses the style's colour.
        Pic p = new Pic().r(ox - w / 2, top, w, bh, pose == GLOW ? k : pose == KNEEL && k >= 10 ? CORE : s.col);
        switch (pose) {
            case ATK:                                                      // wind-up, strike, strike, recover
                // Wind-up and recovery have no attack box; frames 1 and 2 reach 10 and 13 px,
                // grown 4 px on every side.
                if (i == 1 || i == 2) p.b(1, front(d, ox, top, w, bh, i == 1 ? 10 : 13, 3, 0), 4);
                break;
            case SWING:                                                    // hero combo step k (1..5), 5 frames
                if (i == 1 || i == 2 || k >= 4 && i == 3) {
                    // For k 2 the sweep is -6, -3, 3, 6, 0 over frames 0..4, and odd k run it the
                    // other way; reach grows with k, only steps 4 and 5 keep a box on frame 3, and
                    // step 5's is thicker and grown 7 px.
                    int len = new int[]{3, 11 + k, 14 + k, 8, 3}[i], sweep = new int[]{-6, -3, 3, 6, 0}[i] * (k % 2 == 0 ? 1 : -1);
                    p.b(1, front(d, ox, top, w, bh, len, k == 5 ? 5 : 3, sweep), k == 5 ? 7 : 4);
                }
                break;
            case THROW: case CAST:                                         // muzzle box = where the shot starts
                // Only frame 2 gets a box, ungrown, just in front of the body.
                if (i == 2) p.b(1, front(d, ox, top, w, bh, 6, 4, 0), 0);
                break;
            case SPECIAL:                                                  // grab point (kind 4) in frames 4-5
                // Kind 4 here is a 1 x 1 point 40 px above the feet.
                if (i >= 4) p.b(4, 0, -40, 1, 1);
                break;
            // Latch and charge boxes are as thick as the body is wide.
            case LATCH: p.b(1, front(d, ox, top, w, bh, 4 + i % 2 * 2, w, 0), 3); break;
            case CHARGE: p.b(1, front(d, ox, top, w, bh, 6, w, 0), 3); break;
            // One box around the whole figure: 14 px beyond each side, 12 above the head and 4
            // below the feet.
            case SPIN: p.b(1, -w / 2 - 14, -h - 12, w + 28, h + 16); break;
            // Impact frame only: twice the body width, from 10 px above to 2 px below the feet.
            case SLAM: if (i == 2) p.b(1, -w, -10, 2 * w, 12); break;
            default: break;
        }
        // Every figure gets a body box over the lower half of its standing area, a hurt box on the
        // drawn body except while dying, and a bounds box 2 px wider each side, 4 above and 2
        // below.
        p.b(0, -w / 2, -h / 2, w, h / 2);
        if (pose != DEATH && pose != LANDDEAD) p.b(2, ox - w / 2, top, w, bh);
        return p.b(3, -w / 2 - 2, -h - 4, w + 4, h + 6);
    }

    // frame durations of the logical blocks
    static int[] blockMs(int pose) {
        // The array lengths set how many frames fig draws; poses without an entry, such as SWING,
        // throw, so only listed poses can pass through normalUnit.
        switch (pose) {
            case IDLE: return D(300, 300);
            case WALK: return D(110, 110, 110, 110);
            case ATK: case THROW: return D(100, 90, 90, 130);
            case CAST: return D(120, 120, 90, 140);
            case LATCH: return D(110, 110, 110, 110, 110, 110);
            case STUN: return D(150, 150, 150);
            case HIT: return D(80, 160);
            case DEATH: return D(120, 150, 200, 400);
            case CHARGE: return D(90, 90, 90, 90);
            case B28: return D(200, 200);
            case LAND: case LAUNCH: return D(100, 100, 120);
            case LANDDEAD: return D(120, 150, 400);
            case BLOCK: return D(90, 150, 120);
            default: throw new IllegalArgumentException("pose " + pose);
        }
    }

    /** the sequences of a normal enemy (types 1..9) and their lookupFlip rows; 'fixed' = blocks drawn elsewhere */
    static int[][] normalUnit(Arch a, Style s, Map<Integer, Integer> fixed) {
        int[][] blk = new int[12][];
        for (int b = 0; b < 12; b++) {
            if (fixed.containsKey(b)) { int q = fixed.get(b); blk[b] = D(q, q, q); continue; }
            // Block numbers equal the pose constants 0..11, except that the style may swap the
            // pose of ATK, CHARGE and B44.
            int pose = b == ATK ? s.atk : b == CHARGE ? s.chg : b == B44 ? s.b44 : b;
            if (b == LAND || b == LANDDEAD || b == LAUNCH) {                     // played without a facing
                // One downward-facing sequence serves all three directions.
                int q = a.add(blockMs(pose), i -> fig(s, 1, pose, i, 0));
                blk[b] = D(q, q, q);
                continue;
            }
            blk[b] = new int[3];
            // dd copies d because the lambda needs an effectively final value.
            for (int d = 0; d < 3; d++) { int dd = d; blk[b][d] = a.add(blockMs(pose), i -> fig(s, dd, pose, i, 0)); }
        }
        return blk;
    }

    /** lookupFlip(type, block * 4 + facing): facing 0 up, 1 right (= side, drawn mirrored), 2 down, 3 left */
    static void flipRow(int type, int[][] blk) {
        for (int b = 0; b < 12; b++) {
            int[] t = blk[b];
            // Entry b * 4 + facing: up takes t[0], down t[1], right and left both t[2], so block 1
            // of type 1 fills entries 4..7; indices of 128 or more turn negative in the byte cast.
            FLIP[type][b * 4] = (byte) t[0]; FLIP[type][b * 4 + 1] = (byte) t[2];
            FLIP[type][b * 4 + 2] = (byte) t[1]; FLIP[type][b * 4 + 3] = (byte) t[2];
        }
    }

    // ================================================================ archetypes
    static void buildArchetypes() {
        // Every entry starts at -1, so a row flipRow never fills fails checkArchetypes for types
        // 1..9.
        for (byte[] row : FLIP) Arrays.fill(row, (byte) -1);
        hero();
        normals();
        effects();
        bosses();
        devices();
        decor();
    }

    static void hero() {
        Arch a = new Arch(12);
        Style s = new Style(14, 22, 0x2E6FD8);
        int glow = 0x80C0FF;
        // d is 0 up, 1 down, 2 side, and each range of sequence indices below is laid out in that
        // order.
        int[] map = {0, 1, 2};                                           // sequence order up, down, side
        for (int d : map) {
            a.seq(d, D(300, 300), i -> fig(s, d, IDLE, i, 0));
            a.seq(3 + d, D(90, 90, 90, 90), i -> fig(s, d, WALK, i, 0));
            // Combo step k of direction d sits at 6d + 5 + k: up 6..10, down 12..16, side 18..22,
            // which leaves 11, 17 and 23 for the fillers below.
            for (int k = 1; k <= 5; k++) { int kk = k; a.seq(6 * d + 5 + k, D(50, 60, 70, 70, 150), i -> fig(s, d, SWING, i, kk)); }
            a.seq(24 + d, D(80, 170), i -> fig(s, d, HIT, i, 0));
            a.seq(27 + d, D(80, 120, 100), i -> fig(s, d, DODGE, i, 0));
            a.seq(38 + d, D(120, 120, 120), i -> fig(s, d, GLOW, i, glow));
            // Three sequences per direction from 41: up 41..43, down 44..46, side 47..49.
            a.seq(41 + 3 * d, D(60, 60), i -> fig(s, d, CHARGE, i, 0));       // dash: hits end it (attackPhase 1)
            // Frames 1, 2 and 3 of combo step 4, each with an attack box.
            a.seq(42 + 3 * d, D(60, 80, 100), i -> fig(s, d, SWING, Math.min(i + 1, 3), 4));
            a.seq(43 + 3 * d, D(100, 150), i -> fig(s, d, IDLE, i, 0));
        }
        // Per-direction indices, listed up, down, side.
        int[] death = {31, 30, 32}, counter = {36, 37, 35}, dash2 = {61, 63, 62};
        for (int d : map) {
            a.seq(death[d], D(120, 150, 200, 600), i -> fig(s, d, DEATH, i, 0));
            a.seq(counter[d], D(50, 60, 80, 70, 150), i -> fig(s, d, SWING, i, 4));
            a.seq(dash2[d], D(60, 60, 60, 60), i -> fig(s, d, CHARGE, i, 0));
        }
        a.seq(33, D(60, 60, 60, 60), i -> fig(s, 1, SPIN, i, 0));                     // spin (states 19, 21)
        a.seq(34, D(100, 150), i -> fig(s, 1, IDLE, i, 0));
        a.seq(50, D(80, 80, 80, 80, 80, 80), i -> fig(s, 1, GLOW, i, YELLOW));       // boss blast (state 28)
        a.seq(51, D(80, 160), i -> fig(s, 1, HIT, i, 0));
        a.seq(53, D(120, 150, 200, 600), i -> fig(s, 1, DEATH, i, 0));
        a.seq(55, D(100, 100, 100), i -> new Pic().r(-4, -30 - 4 * i, 9, 9, 0x40E060));          // heal
        a.seq(56, D(100, 100, 100), i -> new Pic().r(-3, -42 - 3 * i, 6, 5 - i, 0x90FF90));
        a.seq(57, D(80, 80, 80, 80, 80), i -> new Pic().r(-8 + 4 * i, -26 - 2 * i, 3, 3, 0x60A0FF));
        a.seq(58, D(100, 100, 100, 120, 120, 300), i -> fig(s, 1, SPECIAL, i, 0));
        a.seq(59, D(120, 120, 120), i -> fig(s, 1, GLOW, i, glow));
        a.seq(60, D(120, 160), i -> fig(s, 1, IDLE, i, 0));
        // One-frame idle fillers; with them every index 0..63 is defined, the 64 sequences
        // checkArchetypes asks of archetype 12.
        for (int q : new int[]{11, 17, 23, 52, 54}) a.seq(q, D(300), i -> fig(s, 1, IDLE, 0, 0));
    }

    static void normals() {
        // types 1 and 2 share archetype 13 (palette 1 = type 2, recoloured by sprite map 0)
        Style grunt = new Style(14, 20, 0x3C8C3C);
        Arch a13 = new Arch(13);
        // death: type 1 stays on 12; type 2 chains 12 -> 25 -> 26 (loops; its attack box shocks the hero) -> 27
        IntFunction<Pic> corpse = c -> new Pic().r(-7, -5, 14, 5, c).b(0, -7, -5, 14, 5).b(3, -9, -8, 18, 9);
        a13.seq(12, blockMs(DEATH), i -> fig(grunt, 1, DEATH, i, 0));
        a13.seq(25, D(100, 100, 100), i -> corpse.apply(grunt.col));
        // The yellow corpse adds a 28 x 18 attack box around itself.
        a13.seq(26, D(90, 90), i -> corpse.apply(YELLOW).b(1, -14, -16, 28, 18));
        a13.seq(27, D(150, 150, 300), i -> new Pic().r(-7, -4, 14, 4, grunt.col).b(0, -7, -4, 14, 4));
        // Both grunt types take death sequence 12 in all three directions.
        int[][] blk = normalUnit(a13, grunt, Map.of(DEATH, 12));
        flipRow(1, blk);
        flipRow(2, blk);
        // Palette 1 maps each rect in the grunt colour, at mode 0, to a same-size rect in another
        // colour; other cells get no entry.
        a13.pals = new byte[]{-1, spriteMap(a13, r -> r[3] == grunt.col ? D(0, rect(r[0], r[1], 5, 0x8C3CA8)) : null)};   // palette 1: purple

        // Shield bearers play the BLOCK pose for block B44.
        flipRow(3, normalUnit(new Arch(15), new Style(16, 22, 0x4A6E9C).poses(ATK, CHARGE, BLOCK), Map.of()));   // shield

        Style archer = new Style(12, 20, 0x9C7A3C);
        Arch a16 = new Arch(16);
        for (int j = 0; j <= 6; j++) {           // state 15 aim sequences 12..18: aim 90 + 30j degrees (down, left, up); frame 2: muzzle box
            double an = Math.toRadians(90 + 30 * j);
            // The 4 x 4 muzzle box sits 18 px from the body centre along the aim: for j 0, at 90
            // degrees, it lands at (-2, 6).
            int mx = (int) Math.round(Math.cos(an) * 18) - 2, my = -archer.h / 2 + (int) Math.round(Math.sin(an) * 18) - 2;
            a16.seq(12 + j, D(100, 120, 90, 150), i -> i == 2 ? fig(archer, 2, IDLE, 0, 0).b(1, mx, my, 4, 4) : fig(archer, 2, IDLE, 0, 0));
        }
        // Sequences 12..18 exist before normalUnit runs, so its add calls fill 0..11 first and
        // then continue from 19.
        flipRow(4, normalUnit(a16, archer, Map.of()));
        flipRow(5, normalUnit(new Arch(25), new Style(14, 20, 0xC8782A).poses(THROW, CHARGE, ATK), Map.of()));
        flipRow(6, normalUnit(new Arch(26), new Style(20, 26, 0xA83232), Map.of()));
        flipRow(7, normalUnit(new Arch(14), new Style(14, 20, 0x2A9C8C), Map.of()));
        // The bat plays the latch for both attack blocks.
        flipRow(8, normalUnit(new Arch(39), new Style(10, 10, 0xD07AA8).poses(LATCH, CHARGE, LATCH), Map.of()));
        flipRow(9, normalUnit(new Arch(40), new Style(12, 22, 0x5A4AC8).poses(ATK, CAST, ATK), Map.of()));
    }

    /** a sprite map over the rect sprites archetype a uses: f(w, h, kind, colour) -> {mode, sprite} or null */
    static byte spriteMap(Arch a, Function<int[], int[]> f) {
        TreeMap<Integer, int[]> m = new TreeMap<>();
        // Walks every cell of every layer, boxes included; image cells are skipped, each rect goes
        // to f as {w, h, kind, colour}, and a non-null result becomes the entry for that rect id.
        for (List<int[]> layer : a.layers)
            for (int[] c : layer) {
                int[] e = c[0] < 2275 ? null : f.apply(rectOf(c[0]));
                if (e != null) m.put(c[0], e);
            }
        SPRITE_MAPS.add(m);
        // The returned byte is this map's index, which callers store as palette 1.
        return (byte) (SPRITE_MAPS.size() - 1);
    }

    /**
     * A 6 x 6 shot whose body, attack and hurt boxes are the same 8 x 8 square.
     */
    static Pic shot(int col) { return new Pic().r(-3, -3, 6, 6, col).b(0, -4, -4, 8, 8).b(1, -4, -4, 8, 8).b(2, -4, -4, 8, 8); }

    static void effects() {
        new Arch(1).seq(0, D(60, 60, 60), i -> new Pic().r(-12 + 8 * i, -28 + 7 * i, 4, 2, YELLOW));   // HUD shock effect around the hero
        Arch light = new Arch(2);
        // A box and no picture: kind 0 marks the lit area.
        light.seq(0, D(500), i -> new Pic().b(0, -80, -96, 160, 160));      // the lit area of a lamp (level 4)
        lamp(light);
        // Archetype 35 gets the lamp's sequences 1 and 2 plus its own sequence 0 that alternates
        // lit and unlit.
        lamp(new Arch(35)).seq(0, D(120, 120), i -> lampPic(i == 0, i));     // sequence 0 = GameMap.trapActive

        Arch sp = new Arch(3);                                              // hit sparks, drawn 32 px above their point
        int[] col = {0xFF4040, 0xFF9090, 0, 0, 0x60A0FF, 0xA060FF};
        for (int q = 0; q < 6; q++) {
            int qq = q;
            // Kinds 2 and 3 use the 12 x 12 star image with transform 0 or 3; the others are
            // squares growing 3, 5, 7 px wide.
            sp.seq(q, D(50, 60, 70), i -> qq == 2 || qq == 3 ? new Pic().img(imgSprite(1605, 12, 12, qq == 2 ? 0 : 3), -6 + i, 26 + i)   // metal: star image
                    : new Pic().r(-1 - i, 31 - i, 3 + 2 * i, 3 + 2 * i, col[qq]));
        }

        Arch orb = new Arch(4);                                             // 0..4 HP, 5..9 coins, 10..14 stamina
        int[] sizes = {9, 8, 7, 5, 4};
        for (int q = 0; q < 15; q++) {
            // q % 5 picks the size, 9 down to 4, and for coins the image 1600 + q % 5 of that same
            // size; q / 5 picks the kind.
            int s = sizes[q % 5], kind = q / 5, img = 1600 + q % 5;
            // Frame 1 draws the coin image with transform 2.
            orb.seq(q, D(100, 100), i -> kind == 1 ? new Pic().img(imgSprite(img, s, s, i == 0 ? 0 : 2), -s / 2, -s / 2)   // coin, mirrored = spin
                    : new Pic().r(-s / 2, -s / 2, s, s, kind == 0 ? 0xE83838 : 0x3890F0));
        }

        Arch pr = new Arch(5);                                              // type 12 projectiles, sequence per spawnFromPool
        pr.seq(0, D(80, 80), i -> shot(0xC0C0C0));
        pr.seq(1, D(70, 70), i -> shot(0x8A6A4A));                          // type 5 rock
        // k runs 0..12: thirteen arrow sequences 5..17 and thirteen fire sequences 18..30.
        for (int k = 0; k <= 12; k++) {                                      // 5..17: arrows of type 4; 18..30: boss 10 fire
            pr.seq(5 + k, D(100), i -> shot(0xD8C8A0));
            pr.seq(18 + k, D(70, 70), i -> shot(0xFF8020));
        }
        pr.seq(31, D(90, 90), i -> shot(0xA060FF));                         // type 9 homing orb
    }

    static Pic lampPic(boolean lit, int i) {
        // Lit lamps are yellow with a flame image above whose transform switches every other
        // frame; unlit ones are grey.
        Pic p = new Pic().r(-6, -24, 12, 24, lit ? 0xFFD040 : 0x505058);
        if (lit) p.img(imgSprite(1606, 6, 10, i % 2 == 0 ? 0 : 2), -3, -34);
        // Body, hurt and bounds boxes are the same lit or unlit.
        return p.b(0, -6, -8, 12, 8).b(2, -7, -26, 14, 26).b(3, -8, -36, 16, 38);
    }

    static Arch lamp(Arch a) {                                              // type 18: 1 unlit, 2 lit (hit it to light)
        // Sequence 0 is left to the caller: archetype 2 holds the light area there and 35 its
        // alternating pair.
        a.seq(1, D(1000), i -> lampPic(false, 0));
        a.seq(2, D(150, 150), i -> lampPic(true, i));
        return a;
    }

    static void bosses() {
        Style golem = new Style(34, 40, 0x7A2A20);                          // type 10, archetype 27 (BattleUnit.playAction)
        Arch a = new Arch(27);
        a.seq(0, D(300, 300), i -> fig(golem, 1, IDLE, i, 0));
        a.seq(1, D(150, 120, 100, 150), i -> fig(golem, 2, THROW, i, 0));         // shoots facing left (muzzle box, frame 2)
        // Sequence 1 mirrored, boxes included.
        a.seq(2, D(150, 120, 100, 150), i -> fig(golem, 2, THROW, i, 0).mirror()); // shoots facing right
        a.seq(4, D(150, 150, 150, 150), i -> fig(golem, 2, WALK, i, 0));          // walks (mirrored when going right)
        a.seq(5, D(200, 200, 200), i -> fig(golem, 1, GLOW, i, 0xFFF080));        // state 17: the blast charges
        // The kneel squash is 3 and then 5 px.
        a.seq(6, D(250, 250), i -> fig(golem, 1, KNEEL, i, 3 + 2 * i));           // state 5: resting
        a.seq(7, D(200, 200, 200), i -> fig(golem, 1, GLOW, i, 0xA050FF));        // state 7: calls its minions
        a.seq(8, D(80, 160), i -> fig(golem, 1, HIT, i, 0));
        a.seq(9, D(150, 150, 200, 200, 800), i -> fig(golem, 1, DEATH, i, 0));
        // Indices 3, 10 and 11 stay unused and save fills them with sequence 0; index 12 makes the
        // 13 sequences checkArchetypes needs.
        a.seq(12, D(300), i -> fig(golem, 1, IDLE, 0, 0));

        Style titan = new Style(44, 48, 0x3E5A46);                          // type 25, archetype 28 (selectAnimation)
        Arch t = new Arch(28);
        // Squash 4, 8, 12 while kneeling and 12, 8, 4 while rising; k 12 reaches the core colour,
        // so the open-core sequence is drawn in it throughout.
        t.seq(0, D(150, 150, 200), i -> fig(titan, 1, KNEEL, i, 4 + 4 * i));      // state 12: kneels
        t.seq(1, D(150, 150, 200), i -> fig(titan, 1, KNEEL, i, 12 - 4 * i));     // state 10: rises
        t.seq(2, D(250, 250), i -> fig(titan, 1, KNEEL, i, 12));                  // state 5: core open (special hurts)
        int[] speed = {100, 80, 65};
        for (int st = 0; st < 3; st++) {                                          // state 17 slam by stage; box frame 80 ms
            int pc = speed[st];
            // Durations scale with the stage: at 65 the 220 and 160 ms frames become 143 and 104
            // ms, while the 80 ms impact frame, the only one with the attack box, stays fixed.
            t.seq(4 + st, D(220 * pc / 100, 160 * pc / 100, 80, 160 * pc / 100, 220 * pc / 100), i -> fig(titan, 1, SLAM, i, 0));
        }
        t.seq(10, D(150, 150, 200, 200, 800), i -> fig(titan, 1, DEATH, i, 0));
        t.seq(11, D(300, 300), i -> fig(titan, 1, GLOW, i, CORE));               // state 3: summons, places spikes
        // Indices 7..9 stay unused; save fills them with sequence 0.
        t.seq(3, D(300), i -> fig(titan, 1, IDLE, 0, 0));
    }

    static Pic boxes(Pic p, int w, int h, boolean hurt) {
        // Body box over the lower half, bounds box 2 px around with 4 above and 2 below, and a
        // hurt box over the whole rect only when asked.
        p.b(0, -w / 2, -h / 2, w, h / 2).b(3, -w / 2 - 2, -h - 4, w + 4, h + 6);
        return hurt ? p.b(2, -w / 2, -h, w, h) : p;
    }

    /** one w x h rect standing on the point, with its body, bounds and (if hurt) hurt box */
    static Pic block(int w, int h, int col, boolean hurt) { return boxes(new Pic().r(-w / 2, -h, w, h, col), w, h, hurt); }

    static void devices() {
        Arch c = new Arch(8);                                               // type 15 chest / checkpoint: brown, gold once open
        c.seq(0, D(1000), i -> block(20, 16, 0x8A5A2A, true));
        // Frames 2 and 3 turn gold, and frame 2 adds a hurt box and a small attack box above the
        // lid.
        c.seq(1, D(100, 100, 150, 250), i -> { Pic p = block(20, 16, i >= 2 ? 0xF0D040 : 0x8A5A2A, false);   // frame 2: reward box
            return i == 2 ? p.b(2, -10, -16, 20, 16).b(1, -3, -28, 6, 6) : p; });
        c.seq(2, D(1000), i -> block(20, 16, 0xF0D040, false));

        Arch g = new Arch(17);                                              // type 14: a crystal that breaks (0-2 cyan, 3/4 amber)
        int[] gem = {0x40C8E0, 0xE0A030};
        for (int v = 0; v < 2; v++) {
            int col = gem[v];
            // v 0 fills indices 0 and 1, v 1 fills 3 and 4; index 2 is set after the loop in the
            // first colour.
            g.seq(3 * v, D(400, 400), i -> block(16, 28, col, true));
            g.seq(3 * v + 1, D(100, 120, 150, 400), i -> block(16, 8, col, false));
        }
        g.seq(2, D(400), i -> block(16, 28, gem[0], true));

        new Arch(24).seq(0, D(1000), i -> new Pic().r(-13, -16, 26, 20, 0x8A8A9A)
                .b(1, -11, -14, 22, 16).b(0, -13, -8, 26, 8).b(3, -14, -18, 28, 22));                  // type 26 plate: area = attack box

        Arch r = new Arch(29);                                              // type 21 rolling boulder
        int rock = 0x8A7A66;
        r.seq(0, D(1000), i -> block(22, 22, rock, true));
        r.seq(1, D(80, 80, 80, 80), i -> block(22, 22, rock, true).b(1, -11, -22, 22, 22));
        r.seq(2, D(80, 120), i -> block(22, 22, rock, true));
        r.seq(3, D(80, 100, 120, 200), i -> block(22, 8, rock, false));
        // The growing rock keeps 22 x 22 body and bounds boxes; indices 4..6 stay unused and take
        // sequence 0 when saved.
        r.seq(7, D(100, 100, 100), i -> boxes(new Pic().r(-5 - 3 * i, -10 - 6 * i, 10 + 6 * i, 10 + 6 * i, rock), 22, 22, false));

        Arch b = new Arch(30);                                              // type 16 beetle: 0-3 vertical, 4-7 horizontal
        int[] mode = {0, 3, 2, 1};                                          // seq 0 idle, 1 death, 2 hit, 3 charge
        int[][] ms = {D(300, 300), D(100, 120, 150, 300), D(80, 160), D(80, 80)};
        for (int v = 0; v < 2; v++) {
            int w = v == 0 ? 18 : 24, h = v == 0 ? 22 : 16;
            // Horizontal beetles use 4, 6, 7, 5 for the same four modes, so 4 idles, 5 charges, 6
            // dies and 7 is hit.
            int[] idx = v == 0 ? D(0, 1, 2, 3) : D(4, 6, 7, 5);
            for (int m = 0; m < 4; m++) {
                int md = mode[m];
                b.seq(idx[m], ms[m], i -> {
                    // Mode 3 is the flat dying block, mode 1 adds an attack box 6 px beyond the
                    // body, and the others are the plain body with its hurt box.
                    if (md == 3) return block(w, 6, 0x2A4A6A, false);
                    Pic p = new Pic().r(-w / 2, -h, w, h, 0x2A4A6A);
                    return boxes(md == 1 ? p.b(1, -w / 2 - 6, -h - 6, w + 12, h + 10) : p, w, h, true);
                });
            }
        }

        Arch w = new Arch(31);                                              // type 19 barrier: 0..6 by HP quarter, 7 falls
        IntFunction<Pic> wall = h -> new Pic().r(-16, -h, 32, h, 0x8A8070).b(0, -16, -20, 32, 22);
        // Seven identical sequences; sequence 7 sinks from 20 to 2 px high over its four frames.
        for (int q = 0; q < 7; q++) w.seq(q, D(500), i -> wall.apply(28).b(2, -16, -28, 32, 28).b(3, -18, -30, 36, 32));
        w.seq(7, D(100, 120, 150, 300), i -> wall.apply(20 - 6 * i).b(3, -18, -30, 36, 32));
        // Palette 1 maps hurt-box rects to a kind 5 rect with colour -1, and wall-coloured rects
        // to a blue one.
        w.pals = new byte[]{-1, spriteMap(w, q -> q[2] == 2 ? D(0, rect(q[0], q[1], 5, -1))   // palette 1: powered (blue) and without
                : q[3] == 0x8A8070 ? D(0, rect(q[0], q[1], 5, 0x5A70A0)) : null)};          // a hurt box: only its generator opens it

        Arch gen = new Arch(32);                                            // type 20 generator (regenerates, feeds its child)
        gen.seq(0, D(200, 200, 200), i -> block(16, 34, 0x8050C0, true));
        gen.seq(1, D(100, 100), i -> block(16, 34, 0x8050C0, true));
        // Only the first frame of sequence 2 keeps a hurt box.
        gen.seq(2, D(100, 150, 200, 400), i -> block(16, 34, 0x8050C0, i == 0));

        Arch tr = new Arch(33);                                             // type 22 falling rocks: 0 cracks, 1 fall, 2 rubble
        tr.seq(0, D(500, 500), i -> new Pic().r(-10, -10, 20, 6, 0x202020).b(0, -12, -12, 24, 12).b(3, -14, -16, 28, 18));
        tr.seq(1, D(300, 300, 150, 150, 400), i -> {                        // a shadow, the rock in the air, the rock down
            // Frames 0 and 1 are a growing shadow, frame 2 the rock 48 px up, frames 3 and 4 the
            // rock on the floor; only frame 3 has the attack box.
            Pic p = i < 2 ? new Pic().r(-4 - 3 * i, -6, 8 + 6 * i, 5, 0x181818) : new Pic().r(-12, i == 2 ? -48 : -16, 24, 14, 0x7A6A5A);
            if (i == 3) p.b(1, -14, -20, 28, 22);
            return p.b(0, -12, -12, 24, 12).b(3, -14, -50, 28, 52);
        });
        tr.seq(2, D(1000), i -> new Pic().r(-12, -16, 24, 14, 0x7A6A5A).b(0, -14, -16, 28, 18).b(3, -14, -22, 28, 24));

        Arch sk = new Arch(34);                                             // type 17 spikes: 0 down, 1 rising, 2 up, 3 going down
        // up != 0 draws the raised light plate, 0 the lowered dark one.
        IntFunction<Pic> plate = up -> new Pic().r(-13, -20, 26, 20, up != 0 ? 0xD0D0E0 : 0x4A4A52).b(0, -13, -10, 26, 10).b(3, -14, -32, 28, 34);
        sk.seq(0, D(400, 400), i -> plate.apply(0));
        // Only the last rising frame is raised and has an attack box.
        sk.seq(1, D(80, 80, 80), i -> i == 2 ? plate.apply(1).b(1, -12, -22, 24, 22) : plate.apply(0));
        sk.seq(2, D(150, 150), i -> plate.apply(1).b(1, -12, -22, 24, 22));
        sk.seq(3, D(100, 100, 100), i -> plate.apply(i == 0 ? 1 : 0));

        Arch hs = new Arch(37);                                             // type 23: spikes boss 25 raises next to the hero
        hs.seq(0, D(1000), i -> new Pic().r(-3, -2, 6, 2, 0x202020).b(0, -6, -4, 12, 4));
        hs.seq(1, D(200, 200, 100, 150, 150), i -> i < 2 ? new Pic().r(-12, -6, 24, 8, 0xFF3020).b(0, -12, -6, 24, 8)   // red warning, then up
                : new Pic().r(-12, -20, 24, 20, 0xD8D0C0).b(1, -12, -20, 24, 22).b(0, -12, -6, 24, 8));
        hs.seq(3, D(100, 100, 100), i -> new Pic().r(-8, -8, 16, 8, 0x8A8070).b(0, -12, -6, 24, 8));

        Arch dr = new Arch(38);                                             // type 24: falling rocks of boss 25's drop rows
        dr.seq(0, D(100, 100), i -> new Pic().r(-7, -16, 14, 14, 0x6A5A4A).b(1, -8, -16, 16, 16).b(0, -7, -8, 14, 8));
        dr.seq(1, D(80, 80, 120), i -> new Pic().r(-8, -6, 16, 4, 0x6A5A4A).b(0, -7, -8, 14, 8));
    }

    static void decor() {                                                   // type 13 / plain sprites: x, y, w, h, colour, ms (0: one frame)
        int[][] d = {{-7, -16, 14, 16, 0x7A4A22, 0}, {-9, -18, 18, 18, 0x9A7040, 0}, {-8, -38, 16, 38, 0x909090, 0}, {-10, -16, 20, 16, 0x2E6A2A, 700},
                {-2, -18, 4, 18, 0x5A4030, 150}, {-8, -6, 16, 6, 0xE0E0D0, 0}, {-9, -36, 18, 36, 0x8A8A92, 0}, {-24, -24, 48, 32, 0x9A3A3A, 0},
                {-1, -40, 14, 40, 0xA83232, 400}};
        Arch a = new Arch(0);
        for (int q = 0; q < 9; q++) {
            int[] e = d[q];
            // Duration 0 means one 1000 ms frame; otherwise two frames of that length.
            a.seq(q, e[5] == 0 ? D(1000) : D(e[5], e[5]), i -> {
                Pic p = new Pic().r(e[0], e[1], e[2], e[3], e[4]);
                // Duration 150 marks the torch, whose flame image switches transform between its
                // two frames.
                return e[5] == 150 ? p.img(imgSprite(1606, 6, 10, i == 0 ? 0 : 2), -3, -28) : p;   // a torch's flame
            });
        }
    }

    static void spriteImages() throws IOException {
        int[] sizes = {9, 8, 7, 5, 4};
        // Same sizes and order as the orb coins, which reference images 1600..1604.
        for (int q = 0; q < 5; q++) png(1600 + q, flat(sizes[q], sizes[q], 0xF0C020));   // coins
        png(1605, flat(12, 12, 0xFFE040));                                             // metal spark
        png(1606, flat(6, 10, 0xFF7010));                                              // flame
    }

    // ================================================================ unit parameters (the 32 shorts of readFromBytes)
    static final List<String> PN = List.of("behaviorFlags", "range", "phase", "hitFlags", "cooldownLimit", "maxDamage", "minDamage",
            "fastSpeed", "slowSpeed", "variant2", "coinDrop", "hpDrop", "staminaDrop", "aggroChance", "probLow", "probBase", "probCap",
            "probMid", "probHigh", "probMax", "probTop", "maxAggression", "aggression", "hp", "variant", "visible", "moveSpeed",
            "wanderSpeed", "guardRadius", "leashRange", "durationBase", "state");

    // fastSpeed/slowSpeed: stop distance for ranged/melee approach, % of 32 px; speeds: % of 32/256 px per tick;
    // prob*: bands of pickNextState's 0..99 roll (attack, flank, reposition, wait [probTop], approach [probMax])
    static final String NORMAL = "range=128 hitFlags=1 maxDamage=60 minDamage=40 fastSpeed=300 slowSpeed=55 coinDrop=20 hpDrop=2 "
            + "staminaDrop=2 probLow=60 probBase=100 probMid=15 probHigh=10 probMax=5 probTop=10 maxAggression=40 aggression=10 hp=300 "
            + "visible=1 moveSpeed=10 wanderSpeed=4 leashRange=48 state=0";
    /**
     * Base parameters by unit type; levels append overrides after these, and since params applies
     * tokens in order, the later value wins: type 2 gets hp 260 over NORMAL's 300.
     */
    static final Map<Integer, String> PRESET = new HashMap<>();
    static {
        PRESET.put(1, NORMAL);
        PRESET.put(2, NORMAL + " phase=1 aggroChance=30 hp=260 hitFlags=4");                 // charge shocks; corpse sparks
        PRESET.put(3, NORMAL + " hp=400 hitFlags=2 moveSpeed=8");                           // shield (blocks from the front)
        PRESET.put(4, NORMAL + " probBase=0 fastSpeed=350 range=176 hp=220 behaviorFlags=8 guardRadius=224");   // archer
        PRESET.put(5, NORMAL + " probBase=40 aggroChance=20 variant2=1 wanderSpeed=10 hp=320");  // thrower / dasher
        PRESET.put(6, NORMAL + " hp=600 maxDamage=90 minDamage=60 moveSpeed=7 aggroChance=25 variant2=2 hitFlags=2 slowSpeed=70");
        PRESET.put(7, NORMAL + " aggroChance=60 variant2=1 wanderSpeed=16 moveSpeed=12 hp=280");  // dashes at the hero
        PRESET.put(8, NORMAL + " hp=120 maxDamage=20 minDamage=10 moveSpeed=14 slowSpeed=25 range=112 coinDrop=10");  // latches on
        PRESET.put(9, NORMAL + " range=200 fastSpeed=380 hp=240 behaviorFlags=1 hitFlags=4 staminaDrop=6");   // turret mage (homing)
        PRESET.put(10, "hp=2000 wanderSpeed=6 maxDamage=60 minDamage=40 hitFlags=2 coinDrop=500 visible=1 state=0");
        PRESET.put(13, "hp=1 visible=1 state=0");
        PRESET.put(14, "hp=200 coinDrop=40 hpDrop=3 hitFlags=2 visible=1 state=1");
        PRESET.put(15, "coinDrop=150 hpDrop=10 staminaDrop=10 visible=1 state=1");
        PRESET.put(16, "range=128 wanderSpeed=28 maxDamage=90 minDamage=70 hp=150 hitFlags=2 coinDrop=30 visible=1 state=1");
        PRESET.put(17, "maxDamage=60 minDamage=40 durationBase=2000 visible=1 state=1 behaviorFlags=1");
        PRESET.put(18, "hp=1 durationBase=20000 visible=1 state=1");
        PRESET.put(19, "hp=100 visible=1 state=1");
        PRESET.put(20, "hp=100 durationBase=400 hitFlags=4 coinDrop=60 hpDrop=10 visible=1 state=1");
        PRESET.put(21, "wanderSpeed=22 maxDamage=120 minDamage=90 hp=100 hitFlags=2 visible=1 state=5 behaviorFlags=2");
        PRESET.put(22, "durationBase=6000 visible=1 state=5");
        PRESET.put(23, "maxDamage=80 minDamage=60 visible=0 state=0");
        PRESET.put(24, "wanderSpeed=10 maxDamage=80 minDamage=50 visible=1 state=12");
        PRESET.put(25, "hp=3000 durationBase=1500 hitFlags=4 coinDrop=800 visible=1 state=3");
        PRESET.put(26, "visible=1 state=1");
    }

    static short[] params(String spec) {
        // All 32 values start at 0, so unnamed parameters are written as 0.
        short[] v = new short[32];
        for (String t : spec.trim().split("\\s+")) {
            // Splitting a blank spec yields one empty token, which is skipped.
            if (t.isEmpty()) continue;
            String[] kv = t.split("=");
            int i = PN.indexOf(kv[0]);
            if (i < 0) throw new IllegalArgumentException("unknown parameter " + kv[0]);
            // Each value is cast to a short: hp=300 sets v[23], and durationBase=30000 still fits.
            v[i] = (short) Integer.parseInt(kv[1]);
        }
        return v;
    }

    /** GameMap.mapSpriteId */
    static int typeOf(int anim, int pal) {
        int[][] m = {{0, 13}, {2, 18}, {5, 12}, {8, 15}, {12, 0}, {14, 7}, {15, 3}, {16, 4}, {17, 14}, {24, 26}, {25, 5}, {26, 6},
                {27, 10}, {28, 25}, {29, 21}, {30, 16}, {31, 19}, {32, 20}, {33, 22}, {34, 17}, {35, 18}, {37, 23}, {38, 24}, {39, 8}, {40, 9}};
        // Archetype 13 is shared: palette 0 is type 1 and any other palette type 2.
        if (anim == 13) return pal == 0 ? 1 : 2;
        for (int[] e : m) if (e[0] == anim) return e[1];
        // Unmatched archetypes give -1; there is no preset for -1, so Level.unit throws when
        // building its StringBuilder.
        return -1;
    }

    // ================================================================ script steps (FORMATS command table)
    static byte[] step(int cmd, int... a) {
        byte[] b = new byte[1 + 2 * a.length];
        b[0] = (byte) cmd;
        // Each argument is two bytes, high first; negatives keep two's complement, so -160 becomes
        // 0xFF, 0x60.
        for (int i = 0; i < a.length; i++) { b[1 + 2 * i] = (byte) (a[i] >> 8); b[2 + 2 * i] = (byte) a[i]; }
        return b;
    }
    static byte[] waitMs(int ms) { return step(0, ms); }
    static byte[] msg(int s) { return step(1, s); }
    static byte[] focus(int slot) { return step(3, slot); }
    static byte[] offset(int dx, int dy) { return step(4, dx, dy); }
    /**
     * The sixth argument is always 0.
     */
    static byte[] bounds(int on, int l, int t, int r, int b) { return step(5, on, l, t, r, b, 0); }
    static byte[] letterbox(int on) { return step(6, on); }
    static byte[] fade(int on) { return step(7, on); }
    static byte[] freeze(int on) { return step(8, on); }
    static byte[] spawn(int type, int c, int r, int slot) { return step(9, type, px(c), py(r), slot); }
    /**
     * check treats a script whose last step has command 10 as the level's exit.
     */
    static byte[][] exit(int s) { return new byte[][]{msg(s), fade(1), waitMs(800), step(10)}; }

    static int px(int c) { return c * 32 + 16; }
    /**
     * px(3) is 112, the tile's centre; py(3) is 122, 6 px above the tile's bottom edge.
     */
    static int py(int r) { return r * 32 + 26; }      // feet in the lower half of the tile

    // ================================================================ levels
    static class Ent {
        /**
         * Kind 1 is a unit, whose parameters and child indices are written; kind 0 a plain sprite.
         * idx is a unit's 1-based position among statics and objects.
         */
        final int kind, x, y, anim, seq, pal, tr;
        short[] prm;
        int idx;
        /**
         * Children are written as their idx values.
         */
        final List<Ent> kids = new ArrayList<>();
        Ent(int kind, int x, int y, int anim, int seq, int pal, int tr) { this.kind = kind; this.x = x; this.y = y; this.anim = anim; this.seq = seq; this.pal = pal; this.tr = tr; }
        Ent kids(Ent... k) { kids.addAll(List.of(k)); return this; }
    }

    static class Script {
        /**
         * next lists script ids that check requires to exist in the same level.
         */
        final int id; final boolean loops; final int[] next; final byte[][] steps;
        Script(int id, boolean loops, int[] next, byte[][] steps) { this.id = id; this.loops = loops; this.next = next; this.steps = steps; }
    }

    /**
     * Filled by the Level constructor in creation order, the order levels() checks and writes
     * them.
     */
    static final List<Level> LEVELS = new ArrayList<>();

    static class Level {
        final int n, theme, cols, rows;
        final String[] map;
        final byte[][] coll;
        int sx, sy;
        final List<Ent> statics = new ArrayList<>(), objs = new ArrayList<>();
        final List<Object[]> templates = new ArrayList<>();
        final List<int[]> triggers = new ArrayList<>();
        final List<Script> scripts = new ArrayList<>();

        Level(int n, int theme, String... map) {
            this.n = n; this.theme = theme; this.map = map; rows = map.length; cols = map[0].length();
            coll = new byte[rows * 2][cols * 2];
            for (int r = 0; r < rows; r++) {
                // Every row must have the first row's width.
                if (map[r].length() != cols) throw new IllegalStateException("level " + n + " row " + r + " width");
                for (int c = 0; c < cols; c++) {
                    char ch = map[r].charAt(c);
                    // '#' gives 1 and '=' 0, both blocked for walkable; '~' gives 0x30, also
                    // blocked; 's' gives 2 and every other character 0x10.
                    int f = ch == '#' ? 1 : ch == '=' ? 0 : ch == '~' ? 0x30 : ch == 's' ? 2 : 0x10;
                    // k 0..3 covers the tile's four cells at offsets (0, 0), (0, 1), (1, 0) and
                    // (1, 1).
                    for (int k = 0; k < 4; k++) coll[r * 2 + k / 2][c * 2 + k % 2] = (byte) f;
                }
            }
            LEVELS.add(this);
        }

        Level start(int c, int r) { sx = px(c); sy = py(r); return this; }

        /** a unit on tile (c, r): its type's preset overridden by 'extra' ("seq=N" = the initial sequence) */
        Ent unit(int anim, int pal, int c, int r, String extra) {
            int seq = 0;
            // The preset comes first and the extra tokens after it so they override; a seq= token
            // only sets the initial sequence and never reaches params.
            StringBuilder spec = new StringBuilder(PRESET.get(typeOf(anim, pal)));
            for (String t : extra.trim().split("\\s+"))
                if (t.startsWith("seq=")) seq = Integer.parseInt(t.substring(4)); else spec.append(' ').append(t);
            Ent e = new Ent(1, px(c), py(r), anim, seq, pal, 0);
            e.prm = params(spec.toString());
            // Counted before adding: after two statics and three objects the next unit gets 6;
            // focus steps and kids rely on this number.
            e.idx = 1 + statics.size() + objs.size();
            objs.add(e);
            return e;
        }

        /** a plain sprite of archetype 0; solid ones block walking (collision 0) on their cell */
        Level deco(int seq, int c, int r, boolean solid) {
            Ent e = new Ent(0, px(c), py(r), 0, seq, 0, 0);
            // Only the lower row of the tile's four cells becomes 0: tile (6, 1) blocks cells at
            // row 3, columns 12 and 13.
            if (solid) coll[r * 2 + 1][c * 2] = coll[r * 2 + 1][c * 2 + 1] = 0;
            objs.add(e);
            return this;
        }

        /** a floor sprite drawn under everything (static section); add these before any unit */
        Level floor(int seq, int c, int r, int tr) {
            // Statics come first in the written entity list, so one added after an object would
            // shift every idx already handed out.
            if (!objs.isEmpty()) throw new IllegalStateException("statics first");
            statics.add(new Ent(0, px(c), py(r), 0, seq, 0, tr));
            return this;
        }

        Level tpl(int anim, int pal, String extra) {
            // A template keeps the archetype, palette and full parameter set for spawned units of
            // that type.
            templates.add(new Object[]{anim, pal, params(PRESET.get(typeOf(anim, pal)) + " " + extra)});
            return this;
        }

        /**
         * Tile coordinates and size become pixels: a trigger at (1, 12) of 3 x 2 tiles covers x
         * 32, y 384, 96 x 64.
         */
        Level trigger(int script, int c, int r, int w, int h) { triggers.add(new int[]{script, c * 32, r * 32, w * 32, h * 32}); return this; }

        Level script(int id, boolean loops, int[] next, byte[]... steps) { scripts.add(new Script(id, loops, next, steps)); return this; }

        Level script(int id, byte[]... steps) { return script(id, false, D(), steps); }

        /** camera pan so that tile (c, r) is centred (scroll clamped to the map) */
        byte[] pan(int c, int r) {
            // Centres the 240 x 320 view on the tile and clamps it to the map: in a 20 x 15 map
            // pan(2, 7) gives x max(0, 80 - 120) = 0 and y 7 * 32 + 16 - 160 = 80, within the
            // limit 160.
            return step(2, Math.max(0, Math.min(cols * 32 - 240, px(c) - 120)), Math.max(0, Math.min(rows * 32 - 320, r * 32 + 16 - 160)));
        }

        int tile(int r, int c) {
            char ch = map[r].charAt(c);
            // The character's position in "..,#~=sE_" minus 1 gives the tile: '.' and unlisted
            // characters 0, ',' 1, '#' 2, '~' 3, '=' 4, 's' 5, 'E' 6, '_' 7. h is a position hash
            // used to vary the look.
            int t = "..,#~=sE_".indexOf(ch) - 1, h = (r * 31 + c * 17 + n * 7) % 13;
            if (t < 0) t = 0;
            // Floor 2 tiles carry a transform from bit 12 up: 2 for an even hash, 1 for odd. Level
            // 1 at row 1, column 6 has h = 140 % 13 = 10, giving 0x2001.
            return t | (t == 1 && h % 2 == 0 ? 2 : t == 1 ? 1 : 0) << 12;          // floor 2 drawn mirrored / flipped
        }

        int overlay(int r, int c) {
            char ch = map[r].charAt(c);
            int h = (r * 31 + c * 17 + n * 7) % 13;
            // Floor cells with hash 3 get overlay 8; floor or wall cells with hash 7 get overlay 9
            // with a transform; all others 0xFFF.
            if ((ch == '.' || ch == ',') && h == 3) return 8;
            if ((ch == '.' || ch == ',' || ch == '#') && h == 7) return 9 | (h % 2 == 0 ? 0 : 2) << 12;
            return 0xFFF;
        }

        void writeMap(int index) throws IOException {
            if (statics.size() > triggers.size()) throw new IllegalStateException("level " + n + ": more statics than triggers");
            bin(Integer.toString(index), o -> {
                // Templates: a count, then for each a byte 32, archetype, palette and its 32
                // parameters.
                o.writeByte(templates.size());
                for (Object[] t : templates) {
                    o.writeByte(32); o.writeShort((int) t[0]); o.writeShort((int) t[1]);
                    for (short v : (short[]) t[2]) o.writeShort(v);
                }
                o.writeByte(rows); o.writeByte(cols);
                for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) o.writeShort(tile(r, c));
                // Two zero bytes separate the tile grid from the overlay grid, which has the same
                // size.
                o.writeByte(0); o.writeByte(0);
                for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) o.writeShort(overlay(r, c));
                o.writeByte(rows * 2); o.writeByte(cols * 2);
                for (byte[] row : coll) o.write(row);
                // The object count includes the triggers, matching the one kind byte 2 written per
                // trigger after the entities.
                o.writeShort(statics.size()); o.writeShort(objs.size() + triggers.size()); o.writeShort(0);
                List<Ent> all = new ArrayList<>(statics);
                all.addAll(objs);
                for (Ent e : all) {
                    o.writeByte(e.kind); o.writeShort(e.x); o.writeShort(e.y);
                    o.writeByte(e.anim); o.writeByte(e.seq); o.writeByte(e.pal); o.writeByte(e.tr);
                    if (e.kind == 1) {
                        o.writeByte(32);
                        for (short v : e.prm) o.writeShort(v);
                        o.writeByte(e.kids.size());
                        // Children are referenced by idx, which each got when it was created.
                        for (Ent k : e.kids) o.writeShort(k.idx);
                    }
                }
                for (int i = 0; i < triggers.size(); i++) o.writeByte(2);          // the reader subtracts triggerCount
                o.writeShort(sx); o.writeShort(sy);
                o.writeShort(triggers.size());
                // Each trigger: script id, x, y, w, h, then a zero byte.
                for (int[] t : triggers) { for (int v : t) o.writeShort(v); o.writeByte(0); }
            });
        }

        void writeStage(int index) throws IOException {
            bin(Integer.toString(index), o -> {
                // Each script: id, loop flag, next ids, then its steps as length-prefixed byte
                // strings.
                o.writeByte(scripts.size());
                for (Script s : scripts) {
                    o.writeShort(s.id); o.writeBoolean(s.loops);
                    o.writeByte(s.next.length);
                    for (int v : s.next) o.writeShort(v);
                    o.writeByte(s.steps.length);
                    for (byte[] st : s.steps) { o.writeByte(st.length); o.write(st); }
                }
            });
        }
    }

    // anim ids of the units: 13 grunt (pal 1 = type 2), 15 shield, 16 archer, 25 thrower, 26 brute, 14 dasher, 39 bat,
    // 40 mage, 17 crystal, 8 chest, 30 beetle, 34 spikes, 35/2 lamp, 31 barrier, 32 generator, 29 boulder, 33 rockfall,
    // 37 titan spikes, 38 drop row, 24 plate, 27 golem (boss 10), 28 titan (boss 25), 0 decor
    static void levels() throws IOException {
        Level l = new Level(1, 3,
                "####################", "#.....,......#....E#", "#.~~~........#.....#", "#.~~~....,...#..,..#",
                "#............=.....#", "#=====.......=.....#", "#....#...,...=====.#", "#....#.............#",
                "#....#....,....~~..#", "#....=.........~~..#", "#..,...............#", "#......____........#",
                "#......____..,.....#", "#......____........#", "####################");
        // start(2, 13) places the hero at pixel (80, 442); the floor sprites come before any unit,
        // as floor requires.
        l.start(2, 13).floor(5, 8, 12, 0).floor(5, 14, 9, 2);
        l.unit(8, 0, 2, 7, "");
        l.unit(13, 0, 9, 9, ""); l.unit(13, 0, 10, 3, ""); l.unit(13, 0, 16, 10, "state=1");
        l.unit(13, 1, 13, 12, ""); l.unit(13, 1, 17, 4, "");
        // The two rocks are made first so the third unit can list them as children by idx.
        Ent rock1 = l.unit(33, 0, 17, 3, "state=0 durationBase=900"), rock2 = l.unit(33, 0, 18, 4, "state=0 durationBase=900");
        l.unit(33, 0, 18, 3, "durationBase=30000").kids(rock1, rock2);          // on the way up to the gate
        l.unit(33, 0, 16, 2, "state=14");                                         // an earlier fall's rubble
        l.unit(0, 0, 10, 6, "seq=6");
        l.deco(0, 6, 1, true).deco(0, 7, 1, true).deco(1, 12, 1, true).deco(3, 1, 10, false).deco(3, 18, 13, false).deco(4, 17, 1, false);
        l.tpl(13, 0, "state=2");
        l.trigger(1, 1, 12, 3, 2).trigger(2, 8, 6, 4, 3).trigger(3, 18, 1, 1, 1);
        // Script 1 names 4 as its next script; msg(900) shows the first of MESSAGES.
        l.script(1, false, D(4), fade(0), letterbox(1), freeze(1), waitMs(1300), msg(900), l.pan(2, 7), msg(901), focus(0), freeze(0), letterbox(0));
        l.script(4, waitMs(300), msg(928));
        // 50 and 51 become the spawned units' slot ids, which ScriptsTest compares.
        l.script(2, msg(902), spawn(1, 4, 10, 50), spawn(1, 12, 10, 51));
        l.script(3, exit(903));

        l = new Level(2, 3,
                "####################", "#.......#####.....E#", "#.,.....#...#......#", "#.......#...#...,..#",
                "#.......##.##......#", "#......,...........#", "~~~~~~~~~__~~~~~~~~~", "~~~~~~~~~__~~~~~~~~~",
                "#........__........#", "#..=====.__.=====..#", "#........__........#", "#..,.....__.....,..#",
                "#........__........#", "#........__........#", "#########__#########");
        l.start(9, 13).floor(5, 4, 10, 0);
        l.unit(15, 0, 9, 5, "state=1"); l.unit(15, 0, 10, 5, "state=1");
        l.unit(16, 0, 3, 3, ""); l.unit(16, 0, 16, 3, "");
        l.unit(14, 0, 15, 11, "");
        // seq=3 starts this crystal in its second colour variant.
        l.unit(17, 0, 2, 12, ""); l.unit(17, 0, 17, 12, "seq=3");
        l.unit(24, 0, 10, 2, "");
        l.unit(0, 0, 12, 5, "seq=8");
        l.deco(1, 1, 13, true).deco(0, 18, 8, true).deco(3, 5, 10, false).deco(4, 8, 12, false).deco(4, 11, 12, false).deco(3, 1, 5, false);
        l.tpl(13, 0, "state=2");
        l.trigger(1, 8, 12, 4, 2).trigger(4, 8, 8, 4, 1).trigger(2, 10, 2, 1, 1).trigger(3, 18, 1, 1, 1);
        // offset(0, -160) stores -160 in two's complement through step.
        l.script(1, fade(0), letterbox(1), waitMs(1300), msg(904), offset(0, -160), waitMs(1500), offset(0, 0), letterbox(0));
        l.script(4, msg(905));
        l.script(2, msg(906), spawn(1, 3, 2, 50), spawn(1, 16, 1, 51));
        l.script(3, exit(907));

        l = new Level(3, 2,
                "####################", "#....#....E.....#..#", "#....#..........#..#", "#....####.####..#..#",
                "#.......#.#.....#..#", "#..,....#.#..,..#..#", "###.#####.#######..#", "#..................#",
                "#..................#", "#####.#######.####.#", "#.......#......,...#", "#..,....#..........#",
                "#.......=..........#", "#.......#..........#", "####################");
        l.start(2, 12).floor(5, 12, 11, 0).floor(5, 3, 2, 2);
        Ent spikes = l.unit(34, 0, 6, 7, "behaviorFlags=1");
        // Both spike units list the first one as their child.
        l.unit(34, 0, 6, 8, "behaviorFlags=2").kids(spikes);
        l.unit(34, 0, 7, 7, "behaviorFlags=0").kids(spikes);
        l.unit(29, 0, 9, 3, "behaviorFlags=2");
        l.unit(30, 0, 2, 1, "behaviorFlags=2"); l.unit(30, 0, 17, 11, "behaviorFlags=3");
        l.unit(25, 0, 7, 1, ""); l.unit(25, 0, 13, 2, ""); l.unit(26, 0, 14, 8, "state=1");
        l.deco(2, 6, 10, true).deco(2, 11, 4, true).deco(4, 1, 7, false).deco(4, 18, 7, false).deco(0, 17, 13, true);
        l.tpl(13, 0, "state=2");
        l.trigger(1, 1, 12, 3, 2).trigger(4, 3, 6, 1, 1).trigger(2, 13, 9, 1, 1).trigger(3, 10, 1, 1, 1);
        l.script(1, fade(0), letterbox(1), freeze(1), waitMs(1300), msg(908), l.pan(9, 5), waitMs(1000), focus(0), freeze(0), letterbox(0));
        l.script(4, false, D(5), msg(910));
        // Started as script 4's next; it loops, waiting 20 000 ms and spawning once each round.
        l.script(5, true, D(), waitMs(20000), spawn(1, 2, 4, 52));        // the den: one more raider every 20 s
        l.script(2, msg(909));
        l.script(3, exit(911));

        l = new Level(4, 2,                                                  // dark (GameMap.topDown): lamps light the way
                "####################", "#........#........E#", "#........#.........#", "#........#.........#",
                "#...##...=...##....#", "#...##.......##....#", "#..................#", "###.####....####.###",
                "#..................#", "#.........~~.......#", "#.........~~.......#", "#..................#",
                "#....####..####....#", "#..................#", "####################");
        l.start(3, 13);
        // Anim 2 is the light archetype, which typeOf also maps to type 18.
        l.unit(35, 0, 5, 11, ""); l.unit(35, 0, 15, 11, ""); l.unit(2, 0, 10, 8, ""); l.unit(35, 0, 3, 3, ""); l.unit(35, 0, 15, 3, "");
        l.unit(39, 0, 8, 9, ""); l.unit(39, 0, 14, 6, ""); l.unit(39, 0, 6, 2, "");
        l.unit(13, 0, 16, 13, ""); l.unit(13, 0, 11, 5, ""); l.unit(40, 0, 16, 2, "");
        l.deco(2, 5, 8, true).deco(2, 14, 8, true).deco(5, 12, 2, false);
        l.trigger(1, 2, 12, 3, 2).trigger(2, 8, 8, 4, 1).trigger(4, 3, 7, 1, 1).trigger(3, 18, 1, 1, 1);
        l.script(1, fade(0), letterbox(1), waitMs(1300), msg(912), letterbox(0));
        l.script(2, msg(913));
        l.script(4, msg(927));
        l.script(3, exit(914));

        l = new Level(5, 2,                                                  // boss 10 (runes 's' = safe ground)
                "####################", "###......E.......###", "###..............###", "###.s.........s..###",
                "###..............###", "###.....s..s.....###", "###..............###", "###.s.........s..###",
                "###..............###", "#########.##########", "########...#########", "########...#########",
                "#########.##########", "#.......#.#....#...#", "#.......#.#........#", "#..............#####",
                "#..................#", "#......,.....,.....#", "#..................#", "#..................#",
                "#........_.........#", "####################");
        l.start(9, 20).floor(7, 9, 17, 0);
        Ent gate = l.unit(31, 1, 9, 13, "");                                 // palette 1: cannot be struck
        // The generator lists the gate as its child.
        l.unit(32, 0, 3, 14, "").kids(gate);
        l.unit(31, 0, 15, 14, ""); l.unit(8, 0, 17, 13, "coinDrop=250");
        l.unit(15, 0, 5, 17, ""); l.unit(16, 0, 14, 17, "");
        Ent golem = l.unit(27, 0, 9, 2, "");
        l.deco(6, 3, 1, true).deco(6, 16, 1, true).deco(4, 8, 10, false).deco(4, 10, 10, false).deco(2, 4, 16, true).deco(2, 15, 16, true);
        l.tpl(13, 0, "state=2").tpl(13, 1, "state=2").tpl(14, 0, "state=2");
        l.trigger(1, 8, 19, 4, 2).trigger(2, 9, 9, 1, 1).trigger(3, 9, 1, 1, 1);
        l.script(1, fade(0), letterbox(1), freeze(1), waitMs(1300), msg(915), l.pan(9, 13), waitMs(800), l.pan(3, 14), waitMs(600), focus(0), freeze(0), letterbox(0));
        // focus takes the idx the golem got when created.
        l.script(2, freeze(1), letterbox(1), l.pan(9, 3), focus(golem.idx), waitMs(600), msg(916), focus(0), letterbox(0), freeze(0));
        // Scripts 100..102 have no trigger; check requires all three wherever type 10 or 25
        // appears.
        l.script(100, spawn(1, 4, 4, 101), spawn(1, 15, 4, 102));
        l.script(101, spawn(1, 4, 4, 103), spawn(7, 15, 4, 104), spawn(2, 9, 7, 105));
        l.script(102, spawn(2, 4, 4, 106), spawn(2, 15, 4, 107), spawn(7, 4, 7, 108), spawn(1, 15, 7, 109));
        l.script(3, exit(917));

        l = new Level(6, 1,
                "####################", "#...#..........#..E#", "#...#..~~~~....#...#", "#...#..~~~~....=...#",
                "#..................#", "#====..........====#", "#..................#", "#....~~~....~~~....#",
                "#....~~~....~~~....#", "#..................#", "####.########.######", "#..................#",
                "#..,..........,....#", "#..................#", "####################");
        l.start(2, 13).floor(5, 15, 12, 0);
        Ent door = l.unit(34, 0, 4, 10, "behaviorFlags=1 durationBase=1500");
        l.unit(34, 0, 13, 10, "behaviorFlags=2").kids(door);
        Ent r1 = l.unit(33, 0, 14, 4, "state=0 durationBase=700"), r2 = l.unit(33, 0, 16, 4, "state=0 durationBase=700");
        l.unit(33, 0, 15, 4, "durationBase=12000").kids(r1, r2);
        l.unit(40, 0, 12, 1, ""); l.unit(40, 0, 2, 2, "");
        l.unit(25, 0, 9, 6, ""); l.unit(26, 0, 16, 8, ""); l.unit(15, 0, 10, 12, "");
        l.deco(2, 6, 9, true).deco(2, 13, 9, true).deco(4, 1, 11, false).deco(4, 18, 11, false).deco(8, 6, 1, false).deco(8, 13, 1, false);
        l.tpl(13, 0, "state=2").tpl(25, 0, "state=2");
        l.trigger(1, 1, 12, 3, 2).trigger(4, 10, 11, 2, 3).trigger(2, 8, 5, 4, 2).trigger(3, 18, 1, 1, 1);
        l.script(1, fade(0), letterbox(1), freeze(1), waitMs(1300), msg(918), l.pan(9, 3), waitMs(900), focus(0), freeze(0), letterbox(0));
        l.script(4, false, D(5), msg(919));
        l.script(5, true, D(), waitMs(20000), spawn(1, 17, 12, 53));
        l.script(2, msg(929), spawn(5, 2, 6, 54), spawn(5, 17, 6, 55));
        l.script(3, exit(920));

        l = new Level(7, 1,
                "####################", "#......#.....#....E#", "#......#.....#.....#", "#......###.###.....#",
                "#..................#", "#~~~~~~...~~...~~~~#", "#~~~~~~...~~...~~~~#", "#..................#",
                "#...####....####...#", "#...#..........#...#", "#...#..........#...#", "#...####....####...#",
                "#..................#", "#..................#", "####################");
        l.start(3, 13).floor(7, 9, 9, 0);
        l.unit(29, 0, 1, 4, "behaviorFlags=1");
        l.unit(30, 0, 10, 9, "behaviorFlags=2");
        l.unit(17, 0, 2, 9, "seq=3"); l.unit(17, 0, 17, 9, "");
        l.unit(24, 0, 10, 1, "");
        l.unit(39, 0, 7, 7, ""); l.unit(16, 0, 3, 2, ""); l.unit(16, 0, 16, 2, ""); l.unit(14, 0, 13, 12, ""); l.unit(13, 1, 17, 7, "");
        l.deco(2, 6, 9, true).deco(2, 13, 9, true).deco(6, 8, 12, true).deco(6, 11, 12, true).deco(4, 7, 1, false).deco(4, 12, 1, false);
        l.tpl(13, 0, "state=2").tpl(14, 0, "state=2").tpl(16, 0, "state=2");
        l.trigger(1, 2, 12, 3, 2).trigger(2, 10, 1, 1, 1).trigger(3, 18, 1, 1, 1);
        l.script(1, fade(0), letterbox(1), freeze(1), waitMs(1300), msg(921), l.pan(5, 4), waitMs(900), focus(0), freeze(0), letterbox(0));
        l.script(2, msg(922), spawn(7, 9, 4, 56), spawn(4, 11, 4, 57));
        l.script(3, exit(923));

        l = new Level(8, 1,                                                  // boss 25: arena rows 2..11 (bounds), gate north
                "####################", "#.......E..........#", "########.###########", "#..................#",
                "#..................#", "#..................#", "#..................#", "#..................#",
                "#..................#", "#..................#", "#..................#", "#..................#",
                "#########..#########", "#########..#########", "#########..#########", "#.......#..#.......#",
                "#..................#", "#..................#", "#.......,..........#", "#..................#",
                "#....=.......=.....#", "#..................#", "#..................#", "####################");
        l.start(10, 22).floor(7, 10, 18, 0);
        l.unit(26, 0, 4, 17, ""); l.unit(15, 0, 15, 17, ""); l.unit(13, 0, 3, 21, ""); l.unit(13, 0, 16, 21, "");
        l.unit(0, 0, 7, 15, "seq=6"); l.unit(0, 0, 12, 15, "seq=6");
        // The four spike units are made first so the titan can list them as children.
        Ent[] spikes4 = {l.unit(37, 0, 4, 5, ""), l.unit(37, 0, 15, 5, ""), l.unit(37, 0, 4, 9, ""), l.unit(37, 0, 15, 9, "")};
        Ent titan = l.unit(28, 0, 9, 4, "").kids(spikes4);
        l.deco(4, 1, 3, false).deco(4, 18, 3, false).deco(2, 3, 7, true).deco(2, 16, 7, true).deco(8, 7, 3, false).deco(8, 11, 3, false);
        // Template 38 gives type 24, which check requires beside type 25.
        l.tpl(38, 0, "").tpl(13, 0, "state=2").tpl(13, 1, "state=2").tpl(26, 0, "state=2");
        l.trigger(1, 9, 21, 3, 2).trigger(2, 9, 10, 2, 2).trigger(3, 8, 1, 1, 1);
        l.script(1, fade(0), letterbox(1), freeze(1), waitMs(1300), msg(924), l.pan(9, 14), waitMs(900), focus(0), freeze(0), letterbox(0));
        // bounds: spawnDropRow fills the columns boundLeft / 32 .. boundRight / 32, so the right bound is the arena's last pixel
        l.script(2, letterbox(1), freeze(1), bounds(1, 32, 64, 607, 384), l.pan(9, 7), focus(titan.idx), msg(925), focus(0), freeze(0), letterbox(0));
        l.script(100, spawn(1, 3, 4, 110), spawn(1, 16, 4, 111));
        l.script(101, spawn(1, 3, 10, 112), spawn(2, 16, 10, 113), spawn(6, 9, 9, 114));
        // Script 102 ends by switching the bounds off.
        l.script(102, spawn(2, 3, 4, 115), spawn(2, 16, 4, 116), spawn(6, 9, 9, 117), bounds(0, 0, 0, 0, 0));   // gate opens
        l.script(3, exit(926));

        // Index n - 1 holds level n: level 1's map is DAT | 1700 and its stage DAT | 1710.
        int[] maps = new int[8], stages = new int[8];
        for (Level lv : LEVELS) {
            // check runs first, so a failing level stops the run before its files are written.
            check(lv);
            lv.writeMap(1699 + lv.n);
            lv.writeStage(1709 + lv.n);
            maps[lv.n - 1] = DAT | 1699 + lv.n;
            stages[lv.n - 1] = DAT | 1709 + lv.n;
        }
        keyset(690, stages);              // 0x253B02B2: stage scripts of levels 1..8
        keyset(691, maps);                // 0x253B02B3: maps of levels 1..8
        // Runs after every level is built because it also checks each level object's archetype,
        // palette and sequence.
        checkArchetypes();
    }

    // ================================================================ strings 900.. (appended to strings.txt)
    static final String[] MESSAGES = {
            "THE OUTSKIRTS\nRaiders hold the old farm. Reach the east gate.",
            "An old chest stands in the pen. Touch it to take the loot and save your progress.",
            "Ambush! Raiders come out of hiding.",
            "The east gate. The road to the old city lies beyond.",
            "THE OLD ROAD\nArchers watch the river. Cross by the bridge: the water is deep.",
            "Shield bearers block blows from the front. Strike them from the side!",
            "Click! The guardhouse alarm sounds.",
            "The road goes on to the catacombs.",
            "THE CATACOMBS\nSpikes rise from the floor and stones roll down the halls. Watch their rhythm.",
            "Beetles charge when you come close. Step aside!",
            "Something scratches inside the den...",
            "Stairs lead down into the dark.",
            "THE DARK CRYPT\nIt is pitch black. Strike the lamps to light the way.",
            "Bats cling to whoever they bite. Keep moving!",
            "A cold draft: the way out.",
            "THE GOLEM HALL\nA generator feeds the barrier. Destroy it to pass.",
            "The Golem wakes! When it glows, stand on a rune: its blast spares nothing else.",
            "The hall is yours.",
            "THE EMBER GATE\nLava fills the pits. Mages guard the gate from afar.",
            "Alarm! Guards pour out of the barracks.",
            "The gate opens onto the temple.",
            "THE SUNKEN TEMPLE\nBeware the stone that rolls along the middle road.",
            "The plate sinks... the temple guards wake!",
            "Beyond the temple waits the throne.",
            "THE TITAN'S THRONE\nThe Titan rests above. Only your special power can wound it.",
            "THE TITAN\nWhen it kneels its core is open: strike with your special (* selects, 0 uses). Weaken it and the north gate opens.",
            "You escape the throne room. The reign of the Titans is over.",
            "Light more lamps to see what hides in the dark.",
            "Arrows move. 5 or Select attacks, 0 uses the skill, * picks the next skill.",
            "The mages call the guard!"};

    static void strings() throws IOException {
        Path p = OUT.resolve("strings.txt");
        List<String> lines = new ArrayList<>();
        if (Files.exists(p))                    // keep everything but this generator's own block
            for (String s : Files.readAllLines(p, StandardCharsets.UTF_8))
                if (!s.equals("# script messages") && !s.matches("9\\d\\d=.*")) lines.add(s);
        // Every earlier marker and 9dd= line was dropped, so a rerun leaves exactly one block,
        // placed after the kept lines.
        lines.add("# script messages");
        // Message i gets key 900 + i, with each newline stored as a backslash followed by n.
        for (int i = 0; i < MESSAGES.length; i++) lines.add((900 + i) + "=" + MESSAGES[i].replace("\n", "\\n"));
        Files.write(p, lines, StandardCharsets.UTF_8);
        files++;
    }

    // ================================================================ self checks
    static void fail(String s) { throw new IllegalStateException(s); }

    static boolean walkable(Level l, int x, int y) {
        // Pixel to 16 px cell; a cell outside the grid is not walkable.
        int cx = x / 16, cy = y / 16;
        if (cx < 0 || cy < 0 || cy >= l.rows * 2 || cx >= l.cols * 2) return false;
        int f = l.coll[cy][cx];
        // Flags 1 and 0 and any with high nibble 3 (0x30) block; 0x10 and 2 are walkable.
        return f != 1 && f != 0 && f >> 4 != 3;
    }

    static void check(Level l) {
        boolean[][] seen = new boolean[l.rows * 2][l.cols * 2];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        // Breadth-first search over 16 px cells from the start point.
        q.add(new int[]{l.sx / 16, l.sy / 16});
        while (!q.isEmpty()) {                                     // reachable 16 px cells from the start
            int[] c = q.poll();
            // A cell may be queued more than once; it is tested when polled, before being marked
            // seen.
            if (!walkable(l, c[0] * 16, c[1] * 16) || seen[c[1]][c[0]]) continue;
            seen[c[1]][c[0]] = true;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) q.add(new int[]{c[0] + d[0], c[1] + d[1]});
        }
        Map<Integer, Script> byId = new HashMap<>();
        for (Script s : l.scripts) byId.put(s.id, s);
        Set<Integer> types = new HashSet<>(), tpl = new HashSet<>();
        // Two templates may not map to the same type.
        for (Object[] t : l.templates) if (!tpl.add(typeOf((int) t[0], (int) t[1]))) fail("level " + l.n + ": template type twice");
        for (Ent e : l.objs) {
            if (e.kind != 1) continue;
            int t = typeOf(e.anim, e.pal);
            types.add(t);
            // A unit off the reachable floor only prints a note, and types 23 and 13 print none.
            if (!seen[e.y / 16][e.x / 16] && t != 23 && t != 13) System.out.println("  note: level " + l.n + " type " + t + " at " + e.x / 32 + "," + e.y / 32 + " is off the reachable floor");
        }
        boolean exitOk = false;
        for (int[] t : l.triggers) {
            Script s = byId.get(t[0]);
            if (s == null) fail("level " + l.n + ": trigger without script " + t[0]);
            boolean reach = false;
            // A trigger counts as reachable if any 16 px cell of its area is; the last trigger
            // whose script ends in command 10 decides exitOk.
            for (int y = t[2]; y < t[2] + t[4]; y += 16) for (int x = t[1]; x < t[1] + t[3]; x += 16) reach |= seen[y / 16][x / 16];
            if (s.steps[s.steps.length - 1][0] == 10) exitOk = reach;
        }
        if (!exitOk) fail("level " + l.n + ": the exit cannot be reached");
        for (Script s : l.scripts) {
            for (int nx : s.next) if (!byId.containsKey(nx)) fail("level " + l.n + ": next script " + nx);
            // st[2] is the low byte of a spawn's first argument, the type, which needs a template
            // in this level.
            for (byte[] st : s.steps) if (st[0] == 9 && !tpl.contains((int) st[2])) fail("level " + l.n + ": spawn of type " + st[2] + " without template");
        }
        if (types.contains(16) && !tpl.contains(1)) fail("level " + l.n + ": type 16 needs template 1");
        if (types.contains(25) && !tpl.contains(24)) fail("level " + l.n + ": type 25 needs template 24");
        if ((types.contains(10) || types.contains(25)) && !(byId.containsKey(100) && byId.containsKey(101) && byId.containsKey(102)))
            fail("level " + l.n + ": boss without scripts 100..102");
        System.out.println("  level " + l.n + ": " + l.cols + "x" + l.rows + ", types " + new TreeSet<>(types) + ", templates " + tpl + ", scripts " + byId.keySet());
    }

    /** every sequence the code can select exists (a missing index throws in initSequence) */
    static void checkArchetypes() {
        // Pairs of archetype and the fewest sequences it must have: archetype 12 needs 0..63.
        int[][] need = {{0, 9}, {1, 1}, {2, 3}, {3, 6}, {4, 15}, {5, 32}, {8, 3}, {12, 64}, {13, 28}, {16, 19}, {17, 5}, {24, 1},
                {27, 13}, {28, 12}, {29, 8}, {30, 8}, {31, 8}, {32, 3}, {33, 3}, {34, 4}, {35, 3}, {37, 4}, {38, 2}};
        for (int[] n : need) if (ARCH.get(n[0]).seqs.lastKey() + 1 < n[1]) fail("a" + n[0] + " has fewer than " + n[1] + " sequences");
        // Archetype of each normal type 1..9, as normals() built them.
        int[] archOfType = {-1, 13, 13, 15, 16, 25, 26, 14, 39, 40};
        // A negative entry is either an unfilled -1 or an index of 128 or more wrapped by the byte
        // cast; both fail, as does an index the archetype lacks.
        for (int t = 1; t <= 9; t++)
            for (byte s : FLIP[t]) if (s < 0 || !ARCH.get(archOfType[t]).seqs.containsKey((int) s)) fail("lookupFlip " + t + " -> " + s);
        for (Level l : LEVELS)
            for (Ent e : l.objs) {
                Arch a = ARCH.get(e.anim);
                // Each placed object needs its archetype, its palette index and its starting
                // sequence to exist.
                if (a == null || e.pal >= a.pals.length || e.seq > a.seqs.lastKey()) fail("level " + l.n + ": archetype " + e.anim + "/" + e.pal + " seq " + e.seq);
            }
    }
}
