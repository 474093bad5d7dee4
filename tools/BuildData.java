// BuildData: writes every .hy data file and placeholder PNG the game reads into the given folder (run: java tools/BuildData.java src/main/resources).
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

// Formats are those of the game's readers: MapManager.load (maps), MapStage.loadSheet (sheets), GameData.init/prepareStage (gd.hy, objects), MathUtil (tables).
public class BuildData {
    /**
     * main sets this before anything is written; every output path is relative to it.
     */
    static File root;

    // ================= output helpers =================
    static class Out {
        /**
         * Each Out collects one file in memory; nothing reaches the disk until save.
         */
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(bos);
        /**
         * writeByte keeps the low 8 bits, so -24 and 232 write the same byte. IOException is
         * rethrown unchecked so calls can chain.
         */
        Out b(int v) { try { d.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        /**
         * Big-endian with the low 16 bits kept: 65535 and -1 write the same two bytes.
         */
        Out s(int v) { try { d.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out i(int v) { try { d.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out z(boolean v) { return b(v ? 1 : 0); }
        /**
         * writeUTF puts a 2-byte length before modified UTF-8; text over 65535 encoded bytes
         * throws.
         */
        Out utf(String v) { try { d.writeUTF(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out raw(byte[] v) { try { d.write(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        // MathUtil.readTable: s16 nRows, nRows x {s16 len, len x s16}
        Out table(short[]... rows) { s(rows.length); for (short[] r : rows) { s(r.length); for (short v : r) s(v); } return this; }
        /**
         * An empty list writes just the row count 0.
         */
        Out table(List<short[]> rows) { return table(rows.toArray(new short[0][])); }
        // MathUtil.readStrings: s16 n, n x UTF
        Out strings(String... v) { s(v.length); for (String x : v) utf(x); return this; }
        // MathUtil.readBytes (scripts, records): s32 n, n x {s8 len, len bytes}
        Out records(List<byte[]> recs) { i(recs.size()); for (byte[] r : recs) { b(r.length); raw(r); } return this; }
        /**
         * Creates missing folders under root first, then overwrites any earlier file at the path.
         */
        void save(String path) {
            File f = new File(root, path);
            f.getParentFile().mkdirs();
            try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(bos.toByteArray()); } catch (IOException e) { throw new RuntimeException(e); }
            // Every save and png adds one entry, so the printed count is the number of writes; a
            // path written twice counts twice.
            written.add(path);
        }
    }
    static List<String> written = new ArrayList<>();

    /**
     * The cast keeps the low 16 bits, so values must lie in -32768..32767 to survive.
     */
    static short[] row(int... v) { short[] r = new short[v.length]; for (int k = 0; k < v.length; k++) r[k] = (short) v[k]; return r; }
    /**
     * The cast keeps the low 8 bits: 255 becomes -1, so both signed and unsigned byte values can
     * be given.
     */
    static byte[] bytes(int... v) { byte[] r = new byte[v.length]; for (int k = 0; k < v.length; k++) r[k] = (byte) v[k]; return r; }
    /**
     * High byte of a 16-bit value: 330 gives 1 and -24 gives 255.
     */
    static int H(int v) { return (v >> 8) & 0xFF; }
    /**
     * Low byte: 330 gives 74 and -24 gives 232.
     */
    static int L(int v) { return v & 0xFF; }

    // ================= glyph text (/u/font.hy) =================
    static final Map<Character, Integer> glyphIds = new HashMap<>();
    static final List<Character> glyphChars = new ArrayList<>(); // index = glyph id, null = blank
    static {
        // The 181 blank slots let set() place the fixed ids 0..180 in any order.
        for (int k = 0; k <= 180; k++) glyphChars.add(null);
        // hard-coded ids of GameScreen.labelIds / GameCanvas.iconTable whose label is clear from its use
        Object[] fixed = { 0, "状态", 2, "装备", 4, "技能", 8, "任务", 10, "地图", 12, "商城", 14, "级", 15, "生命", 17, "怒气",
            19, "经验", 24, "等", 25, "游戏", 30, "栏", 36, "化", 37, "费", 38, "用", 39, "强", 41, "数", 42, "需", 43, "回", 55, "量", 56, "魂", 58, "捷",
            59, "防御", 64, "设置", 66, "升", 67, "出", 68, "售", 69, "总价", 71, "快", 72, "购买", 77, "得", 78, "返", 82, "武器", 84, "防具", 86, "头盔", 90, "道", 136, "具",
            88, "饰品", 92, "打孔", 94, "镶嵌", 96, "使", 97, "世界", 99, "存档", 101, "帮助", 103, "退", 110, "是", 111, "否",
            112, "？", 113, "音", 114, "开始", 116, "读取", 118, "新", 152, "不足", 154, "冷却中", 161, "获", 162, "金钱", 164, "药",
            165, "！", 173, "攻击", 180, "龙" };
        // Multi-character labels fill consecutive ids: 状态 at 0 gives 状 0 and 态 1. If two entries
        // claimed the same id, the later character would stay there.
        for (int k = 0; k < fixed.length; k += 2) {
            int id = (Integer) fixed[k];
            // putIfAbsent keeps the first id a repeated character got. 防 sits at both 59 and 84,
            // and g() gives 59, the first one in this list.
            for (char c : ((String) fixed[k + 1]).toCharArray()) { glyphChars.set(id, c); glyphIds.putIfAbsent(c, id); id++; }
        }
    }
    // a Java String as a row of glyph ids (new characters are appended after id 180)
    static short[] g(String s) {
        short[] r = new short[s.length()];
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            Integer id = glyphIds.get(c);
            if (id == null) { id = glyphChars.size(); glyphChars.add(c); glyphIds.put(c, id); }
            r[k] = (short) (int) id;
        }
        return r;
    }
    // 11x11 bitmaps, 18 bytes each, bit layout of TextRenderer.drawGlyph
    static void writeFont() {
        Font f = new Font("Droid Sans Fallback", Font.PLAIN, 11);
        Font latin = new Font(Font.SANS_SERIF, Font.PLAIN, 11); // for what the CJK font lacks (ASCII, dashes)
        // Every id gets 18 bytes, blank ones included, so glyph n starts at n*18. Null ids stay
        // all zero.
        byte[] data = new byte[glyphChars.size() * 18];
        for (int id = 0; id < glyphChars.size(); id++) {
            Character c = glyphChars.get(id);
            if (c == null) continue;
            // A fresh TYPE_INT_RGB image is all black, so only pixels the glyph touches come out
            // set.
            BufferedImage im = new BufferedImage(11, 11, BufferedImage.TYPE_INT_RGB);
            Graphics2D gr = im.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            gr.setFont(f.canDisplay(c) ? f : latin);
            gr.setColor(Color.WHITE);
            FontMetrics fm = gr.getFontMetrics();
            // The glyph is centred by its advance width at baseline 10 of the 11-pixel cell: a
            // 6-pixel-wide character starts at x 2.
            gr.drawString(String.valueOf(c), (11 - fm.charWidth(c)) / 2, 10);
            gr.dispose();
            // Two 11-pixel rows share 3 bytes, using 22 of the 24 bits. Rows 0..9 use bytes 0..14
            // and row 10 uses bytes 15..16, so byte 17 stays zero.
            int p = id * 18;
            for (int y = 0; y < 11; y++) {
                for (int x = 0; x < 11; x++) {
                    // Only the blue channel is tested. With antialiasing off, the white text gives
                    // 255 and the black background 0.
                    if ((im.getRGB(x, y) & 0xFF) < 128) continue;
                    if ((y & 1) == 0) { // even row: byte p bits 7..0 = x0..7, byte p+1 bits 7..5 = x8..10
                        if (x < 8) data[p] |= 1 << (7 - x); else data[p + 1] |= 1 << (7 - (x - 8));
                    } else {            // odd row: byte p+1 bits 3..0 = x0..3, byte p+2 bits 7..1 = x4..10
                        if (x < 4) data[p + 1] |= 1 << (3 - x); else data[p + 2] |= 1 << (7 - (x - 4));
                    }
                }
                // Advancing only after an odd row keeps both rows of a pair at the same p.
                if ((y & 1) == 1) p += 3;
            }
        }
        // The file is a 4-byte byte count, then the bitmaps; 200 glyphs give 3600.
        new Out().i(data.length).raw(data).save("u/font.hy");
    }

    // ================= pictures =================
    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }
    /**
     * No clipping here: every pixel must lie inside the image, or setRGB throws. A zero width or
     * height draws nothing.
     */
    static void fill(BufferedImage im, int x, int y, int w, int h, int argb) {
        for (int yy = y; yy < y + h; yy++) for (int xx = x; xx < x + w; xx++) im.setRGB(xx, yy, argb);
    }
    static void frame(BufferedImage im, int x, int y, int w, int h, int argb) {
        // Draws a one-pixel outline on the rectangle's edge; w and h must be at least 1.
        fill(im, x, y, w, 1, argb); fill(im, x, y + h - 1, w, 1, argb); fill(im, x, y, 1, h, argb); fill(im, x + w - 1, y, 1, h, argb);
    }
    /**
     * Unlike fill, drawing through Graphics2D clips, so text may run off the image. Color(argb,
     * true) keeps the alpha byte.
     */
    static void text(BufferedImage im, String s, int x, int baseline, int size, int argb) {
        Graphics2D gr = im.createGraphics();
        gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        gr.setFont(new Font("Droid Sans Fallback", Font.BOLD, size));
        gr.setColor(new Color(argb, true));
        gr.drawString(s, x, baseline);
        gr.dispose();
    }
    static void textCentered(BufferedImage im, String s, int cx, int baseline, int size, int argb) {
        Graphics2D gr = im.createGraphics();
        gr.setFont(new Font("Droid Sans Fallback", Font.BOLD, size));
        // The string is measured with the same font text() uses, so its centre lands on cx.
        int w = gr.getFontMetrics().stringWidth(s);
        gr.dispose();
        text(im, s, cx - w / 2, baseline, size, argb);
    }
    static void png(BufferedImage im, String path) {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try { ImageIO.write(im, "png", f); } catch (IOException e) { throw new RuntimeException(e); }
        written.add(path);
    }
    // a person seen from above-front, 16x24, with a light mark on the side it faces (0 up 1 down 2 left 3 right)
    static void person(BufferedImage im, int x, int y, int dir, int body, int head) {
        // The body spans y+8..y+23 and the head y..y+7, exactly filling the 24-pixel-high cell.
        fill(im, x + 3, y + 8, 10, 16, body);
        fill(im, x + 4, y, 8, 8, head);
        int mark = 0xFFFFFFFF;
        // Facing up shows only a light patch on the back of the head; the other facings draw black
        // eyes on the side faced.
        switch (dir) {
            case 0: fill(im, x + 6, y, 4, 2, mark); break;
            case 1: fill(im, x + 5, y + 3, 2, 2, 0xFF000000); fill(im, x + 9, y + 3, 2, 2, 0xFF000000); break;
            case 2: fill(im, x + 4, y + 3, 2, 2, 0xFF000000); break;
            default: fill(im, x + 10, y + 3, 2, 2, 0xFF000000); break;
        }
    }

    // ================= sprite sheet writers =================
    // 8-bit 3-block (AnimatedSprite) or 4-block (MapStage.loadSheet, boxes != null) format
    static Out sheet8(int[][] regions, int[][][] frames, int[][] seqs, int[][] boxes) {
        Out o = new Out();
        // Every value here goes out as one byte, so coordinates, sizes and offsets must fit in a
        // byte. Regions carry no length, so each must hold exactly four values.
        o.b(regions.length);
        for (int[] r : regions) for (int v : r) o.b(v);
        o.b(frames.length);
        for (int[][] f : frames) { o.b(f.length); for (int[] p : f) for (int v : p) o.b(v); }
        o.b(seqs.length);
        for (int[] q : seqs) { o.b(q.length); for (int v : q) o.b(v); }
        // Only the 4-block format has boxes; they are 16-bit, with a length for each row.
        if (boxes != null) {
            o.s(boxes.length);
            for (int[] r : boxes) { o.s(r.length); for (int v : r) o.s(v); }
        }
        return o;
    }
    // 16-bit ImageLoader format (seqs == null: ResourceLoader /c/ format, regions and frames only)
    static Out sheet16(int[][] regions, int[][][] frames, int[][] seqs) {
        Out o = new Out();
        o.s(regions.length);
        for (int[] r : regions) for (int v : r) o.s(v);
        o.s(frames.length);
        for (int[][] f : frames) { o.s(f.length); for (int[] p : f) for (int v : p) o.s(v); }
        // With seqs null, the sequence block is left out entirely rather than written as a zero
        // count.
        if (seqs != null) {
            o.s(seqs.length);
            for (int[] q : seqs) { o.s(q.length); for (int v : q) o.s(v); }
        }
        return o;
    }
    /**
     * Height comes before width.
     */
    static int[] reg(int h, int w, int x, int y) { return new int[] { h, w, x, y }; }
    /**
     * The offset places the region relative to the point the frame is drawn at: -10, -10 centres a
     * 20x20 icon.
     */
    static int[] part(int region, int transform, int dx, int dy) { return new int[] { region, transform, dx, dy }; }
    static int[][] parts(int[]... p) { return p; }
    /**
     * A sequence lists its step counts, then the same number of frame ids. So {4, 3, 1, 2} is 4
     * steps of frame 1 and 3 of frame 2: the 7-step chest opening.
     */
    static int[] one(int frameId) { return new int[] { 1, frameId }; } // RLE: one step of frameId

    // ================= game content ids =================
    // item kinds: 1 weapon, 2 armour, 3 helmet, 4 accessory, 5 consumable/special, 6 gold, 8 skill
    static final String[][] ITEM_NAMES = {
        null,
        { "木剑", "铁剑", "青釭剑", "龙魂剑" },
        { "布衣", "皮甲", "铁甲", "龙魂甲" },
        { "布帽", "铁盔", "龙魂盔" },
        { "玉佩", "龙魂佩" },
        { "小还丹", "大还丹", "红宝石", "令牌", "龙魂" } };
    // itemStats rows: icon frame, level, base price, quality 0..4, sockets (kind 5: 0 potion 1 gem 2 special), n bonuses, (stat, value)...
    static final int[][][] ITEM_STATS = {
        null,
        { { 5, 1, 5, 0, 0, 1, 6, 5 }, { 6, 1, 20, 1, 1, 1, 6, 10 }, { 7, 3, 60, 2, 1, 2, 6, 20, 2, 5 }, { 8, 5, 200, 3, 2, 2, 6, 30, 2, 10 } }, // 龙魂剑 needs level 5: the SMS 龙魂套装 goes to the bag below it
        { { 9, 1, 5, 0, 0, 1, 8, 3 }, { 10, 1, 20, 1, 0, 1, 8, 6 }, { 11, 3, 60, 2, 1, 1, 8, 12 }, { 12, 1, 200, 3, 2, 2, 8, 20, 5, 50 } },
        { { 13, 1, 5, 0, 0, 1, 5, 10 }, { 14, 1, 25, 1, 0, 1, 5, 30 }, { 15, 1, 200, 3, 1, 1, 5, 80 } },
        { { 16, 1, 10, 0, 0, 1, 1, 3 }, { 17, 1, 200, 3, 0, 2, 2, 5, 1, 5 } },
        { { 18, 1, 2, 0, 0, 1, 17, 80 }, { 19, 1, 6, 1, 0, 1, 17, 200 }, { 20, 1, 30, 2, 1, 1, 6, 5 }, { 21, 1, 0, 2, 2, 0, 0, 0 }, { 22, 1, 0, 3, 2, 0, 1, 0 } } };
    /**
     * The index is the icon frame in ITEM_STATS column 0 and the cell in /u/p. The array's length
     * sets how many icons iconSheet draws.
     */
    static final String[] ICON_CHARS = { null, null, null, null, null, // 0..4 quality backgrounds
        "剑", "剑", "剑", "剑", "衣", "甲", "甲", "甲", "帽", "盔", "盔", "佩", "佩", "丹", "丹", "宝", "令", "魂", // 5..22 items
        "斩", "壁", "雷" }; // 23..25 skills
    /**
     * Indexed by the quality column, 0..4.
     */
    static final int[] QUALITY = { 0xFFFFFFFF, 0xFF1F791C, 0xFF5532D4, 0xFFFFA502, 0xFF000000 }; // GameData.palette

    public static void main(String[] args) throws Exception {
        // Defaults to src/main/resources when no folder is given.
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        root.mkdirs();
        startup();
        stages();
        writeFont(); // last: every string above has taken its glyph ids
        System.out.println("wrote " + written.size() + " files into " + root + ", " + glyphChars.size() + " glyphs");
    }

    // ================= start-up, title, menus, hero, battle =================
    static void startup() {
        // /config.hy (ShopMenu.loadConfig): appId, ignored, channel, partner, background colour, mode flag, ignored byte, no extra block
        new Out().utf("").utf("").utf("").utf("").i(0).z(true).b(0).z(false).save("config.hy");
        // /s/h.hy: GameScreen.tileData, never used
        new Out().table().save("s/h.hy");
        // /s/nh.hy (TextTyper.recordTable, readBytes): {speaker type, speaker id, portrait /f/<n>, side 0 left 1 right}
        List<byte[]> nh = new ArrayList<>();
        // Speaker types 5 and 6 match the first byte of the scripts' op 20: 5 for NPCs, 6 for the
        // hero.
        nh.add(bytes(5, 0, 0, 0)); // NPC 0 (村长) -> /f/0 on the left
        nh.add(bytes(6, 0, 1, 1)); // the hero -> /f/1 on the right
        new Out().records(nh).save("s/nh.hy");
        // portraits, ImageLoader format, drawn at (0,246) or (240,246): 64x80 picture above that point
        for (int n = 0; n < 2; n++) {
            BufferedImage im = img(64, 80);
            fill(im, 0, 0, 64, 80, n == 0 ? 0xFF2E5E2E : 0xFF2E3E7E);
            fill(im, 16, 10, 32, 36, 0xFFE8C8A0);
            fill(im, 10, 50, 44, 30, n == 0 ? 0xFF4CAF50 : 0xFF3F6FD0);
            fill(im, 22, 22, 4, 4, 0xFF000000); fill(im, 38, 22, 4, 4, 0xFF000000); fill(im, 26, 36, 12, 2, 0xFF802020);
            if (n == 0) fill(im, 18, 40, 28, 8, 0xFFDDDDDD); // the elder's beard
            frame(im, 0, 0, 64, 80, 0xFFFFD700);
            png(im, "f/" + n + ".png");
            // Part 0 has dx 0 for n 0 and -64 for n 1, and dy -80 for both. At (0,246) the picture
            // spans x 0..63; at (240,246) it spans x 176..239; both span y 166..245.
            sheet16(new int[][] { reg(80, 64, 0, 0) }, new int[][][] { parts(part(0, 0, n == 0 ? 0 : -64, -80)) }, new int[][] { one(0) }).save("f/" + n + ".hy");
        }
        // /u/wmi.hy: world-map rectangles per stage id {x, y, w, h, state}, then road blocks {x, y, w, h}
        new Out().table(row(60, 200, 100, 80, 0), row(80, 40, 100, 80, 0)).table(row(120, 120, 20, 80)).save("u/wmi.hy");
        // /d/sms.hy: system-menu labels, row = menu value (1 save, 2 volume, 3 help, 4 exit, 10+n SMS item n)
        String[] sms = { "", "存档", "音量设置", "帮助", "退出游戏", "", "", "", "", "", "开启剧情", "双倍经验", "金钱礼包", "复活送等级",
            "连升五级", "龙魂套装", "武器一", "武器二", "武器三", "武器四", "怒气无限" };
        List<short[]> smsRows = new ArrayList<>();
        // Empty strings give empty rows, keeping row numbers equal to menu values.
        for (String s : sms) smsRows.add(g(s));
        new Out().table(smsRows).save("d/sms.hy");
        // /d/t.hy (QuestLog.headers): start, help, exit, game title, help title
        new Out().table(g("开始游戏"), g("帮助"), g("退出"), g("真三国-武斗乾坤"), g("操作说明")).save("d/t.hy");

        uiSheet();
        iconSheet();
        smallSheets();
        digitStrips();

        // /d/i.hy: for kinds 1..5: names (glyph rows), then stat rows
        Out items = new Out();
        // Only kinds 1..5 are written. Within a kind, name i and stat row i describe item id i, so
        // both lists must have the same length.
        for (int k = 1; k <= 5; k++) {
            List<short[]> names = new ArrayList<>();
            for (String s : ITEM_NAMES[k]) names.add(g(s));
            items.table(names);
            List<short[]> stats = new ArrayList<>();
            // Each row is 6 fixed values plus 2 per bonus. 木剑 { 5, 1, 5, 0, 0, 1, 6, 5 } has one
            // bonus: stat 6 +5.
            for (int[] r : ITEM_STATS[k]) stats.add(row(r));
            items.table(stats);
        }
        items.save("d/i.hy");
        // /d/task.hy: descriptions of special kind-5 items, row = the item's column 6
        new Out().table(g("凭此令牌可以通过关卡。"), g("龙魂，可以在商人处兑换宝物。")).save("d/task.hy");
        // /d/we.hy (readBytes): row = weapon id, byte 2 = /ai/ script of the basic attack
        List<byte[]> we = new ArrayList<>();
        // Every weapon row has byte 2 = 1, so all weapons swing with /ai/1.hy.
        for (int k = 0; k < ITEM_NAMES[1].length; k++) we.add(bytes(k, 0, 1));
        new Out().records(we).save("d/we.hy");
        // /d/es.hy (readEnemies): 5 equipment sets {kind, id} for SMS items 5..9; set 0 = 龙魂套装
        Out es = new Out().s(5);
        // Set 0 is 龙魂剑, 龙魂甲, 龙魂盔 and 龙魂佩, the last id of each kind.
        es.records(List.of(bytes(1, 3), bytes(2, 3), bytes(3, 2), bytes(4, 1)));
        es.records(List.of(bytes(1, 1)));
        es.records(List.of(bytes(1, 2)));
        es.records(List.of(bytes(2, 2)));
        es.records(List.of(bytes(3, 1)));
        es.save("d/es.hy");
        // /d/init.hy: level, gold, equipped {kind, id}, bag {kind, id, count}, action bar {kind, id}
        Out init = new Out().s(1).i(1000);
        // Each list starts with a one-byte count, followed by 2-byte fields.
        init.b(2).s(1).s(0).s(2).s(0);                                     // 木剑, 布衣 equipped
        init.b(4).s(5).s(0).s(5).s(5).s(1).s(2).s(5).s(2).s(1).s(1).s(1).s(1); // 小还丹 x5, 大还丹 x2, 红宝石 x1, 铁剑 x1
        init.b(2).s(5).s(0).s(8).s(0);                                     // slot 0 (key 1) 小还丹, slot 1 (key 3) skill 0
        init.save("d/init.hy");

        gameData();
        aiScripts();
        hero();
    }

    // /u/ut (ImageLoader): menu tabs 1..5, menu frames 17/18/21/24/27-29, panel regions; every other frame/region is empty.
    // /u/hud (GameData.uiSprites, the play HUD): the same picture, HUD frames 0..5 (GameCanvas draws frames 0..7 of it)
    static void uiSheet() {
        BufferedImage im = img(256, 176);
        fill(im, 16, 0, 16, 16, 0xFF3A2A1A);   // background tile
        fill(im, 32, 0, 8, 16, 0xFF8A6A30);    // border strip
        fill(im, 40, 0, 8, 12, 0xFFFFD700);    // arrow
        fill(im, 48, 0, 6, 8, 0xFFFFD700);     // scroll thumb
        fill(im, 56, 0, 8, 8, 0xFFE04040);     // socket filled
        frame(im, 64, 0, 8, 8, 0xFFAAAAAA);    // socket empty
        fill(im, 72, 0, 6, 6, 0xFFFF3030);     // map marker a
        fill(im, 80, 0, 6, 6, 0xFFFFFF60);     // map marker b
        fill(im, 88, 0, 8, 8, 0xFF40C040);     // mark
        fill(im, 0, 16, 110, 30, 0xC0202020); frame(im, 0, 16, 110, 30, 0xFFC0A060); // top HUD panel
        fill(im, 120, 16, 110, 30, 0xC0602020); frame(im, 120, 16, 110, 30, 0xFFFF4040); // top HUD panel, hurt
        fill(im, 0, 48, 72, 6, 0xFFE02020);    // HP fill
        fill(im, 0, 56, 66, 5, 0xFF2060E0);    // rage fill
        fill(im, 0, 64, 240, 28, 0xC0202020); frame(im, 0, 64, 240, 28, 0xFFC0A060); // bottom bar
        frame(im, 0, 92, 100, 22, 0xFFFFD700); frame(im, 1, 93, 98, 20, 0xFFFFD700); // selected row
        frame(im, 100, 92, 100, 22, 0xFF807050);                                    // plain row
        frame(im, 200, 92, 24, 24, 0xFF909090);                                     // cell
        frame(im, 224, 92, 28, 28, 0xFFFFFF00); frame(im, 225, 93, 26, 26, 0xFFFFFF00); // cell cursor
        fill(im, 0, 116, 84, 6, 0xFFE02020); fill(im, 84, 116, 84, 6, 0xFF2060E0); fill(im, 0, 122, 144, 6, 0xFF40C040); // status HP, rage, exp bars
        String[] tabs = { "状态", "装备", "技能", "任务", "系统" };  // character-menu tabs (GameScreen cursor 0..4)
        for (int k = 0; k < 5; k++) {
            fill(im, k * 48, 128, 48, 22, 0xFF3A2A1A); frame(im, k * 48, 128, 48, 22, 0xFF807050);
            textCentered(im, tabs[k], k * 48 + 24, 144, 12, 0xFFFFE0A0);
        }
        frame(im, 0, 150, 48, 22, 0xFFFFD700); frame(im, 1, 151, 46, 20, 0xFFFFD700); // the chosen tab
        png(im, "u/ut.png");
        png(im, "u/hud.png");
        // There are 83 ids so every region a frame names exists. Unused ones point at the 8x8
        // corner at (0,0), which no fill touches, so it stays transparent.
        int[][] regions = new int[83][];
        for (int k = 0; k < regions.length; k++) regions[k] = reg(8, 8, 0, 0); // transparent
        regions[39] = reg(16, 16, 16, 0);
        regions[4] = reg(16, 8, 32, 0);
        regions[62] = reg(12, 8, 40, 0);
        regions[40] = reg(8, 6, 48, 0);
        regions[34] = reg(8, 8, 56, 0);
        regions[35] = reg(8, 8, 64, 0);
        // Even ids 50..56 use marker a at x 72; odd ids 51..57 use marker b at x 80.
        for (int k = 50; k <= 57; k++) regions[k] = reg(6, 6, (k & 1) == 0 ? 72 : 80, 0);
        regions[37] = reg(8, 8, 88, 0);
        regions[69] = reg(30, 110, 0, 16);
        regions[70] = reg(6, 72, 0, 48);
        regions[71] = reg(5, 66, 0, 56);
        regions[72] = reg(28, 240, 0, 64);
        regions[73] = reg(30, 110, 120, 16);
        regions[74] = reg(22, 100, 0, 92);
        regions[75] = reg(22, 100, 100, 92);
        regions[76] = reg(24, 24, 200, 92);
        regions[77] = reg(28, 28, 224, 92);
        regions[78] = reg(6, 84, 0, 116);
        regions[79] = reg(6, 84, 84, 116);
        regions[80] = reg(6, 144, 0, 122);
        regions[81] = reg(22, 240, 0, 128);
        regions[82] = reg(22, 48, 0, 150);
        // All 34 frames start empty, so a frame id filled in nowhere below still reads as a frame
        // with no parts.
        int[][][] frames = new int[34][][];
        for (int k = 0; k < frames.length; k++) frames[k] = parts();
        // Drawn at x 120, dx -120 puts the 240-wide bar at x 0..239.
        frames[0] = parts(part(72, 0, -120, -30)); // bottom action bar, drawn at (120, bottomPanelY + 2)
        frames[2] = parts(part(70, 0, 33, 8));     // HP fill (clipped to the HP ratio)
        frames[3] = parts(part(71, 0, 36, 20));    // rage fill
        frames[4] = parts(part(69, 0, 0, 0));      // top panel
        frames[5] = parts(part(73, 0, 0, 0));      // top panel, just hurt
        frames[17] = parts(part(74, 0, -50, -11)); // selected list row
        frames[18] = parts(part(75, 0, -50, -11)); // list row
        frames[21] = parts(part(76, 0, -12, -12)); // item cell
        frames[24] = parts(part(77, 0, -14, -14)); // cell cursor
        frames[27] = parts(part(78, 0, 9, 2));     // status tab: HP bar (clipped to the HP ratio), drawn at (120, 75)
        frames[28] = parts(part(79, 0, 9, 2));     // rage bar, at (120, 98)
        frames[29] = parts(part(80, 0, 8, 2));     // exp bar, at (60, 136)
        // This is saved before frames 1..5 are filled in below, so hud.hy keeps them empty. Moving
        // this save after that loop would put the tabs into the HUD too.
        sheet16(regions, frames, new int[][] { { 4, 1 } }).save("u/hud.hy");
        // The tab strip at dx -120 covers x 0..239 from the draw point at 120. The chosen-tab mark
        // for tab k sits at (k-1)*48, so tab 3 is at 96.
        for (int k = 1; k <= 5; k++) frames[k] = parts(part(81, 0, -120, 0), part(82, 0, -120 + (k - 1) * 48, 0)); // tabs, drawn at (120, 0)
        sheet16(regions, frames, new int[][] { { 4, 1 } }).save("u/ut.hy"); // sequence 0: menu opening, 4 steps of the tabs
    }

    // /u/p (AnimatedSprite): frame i = icon i, sequence i = {frame i}; 0..4 quality backgrounds, 5..22 items, 23..25 skills
    static void iconSheet() {
        int n = ICON_CHARS.length;
        BufferedImage im = img(200, 60);
        int[][] regions = new int[n][];
        int[][][] frames = new int[n][][];
        int[][] seqs = new int[n][];
        for (int k = 0; k < n; k++) {
            // Ten 20-pixel cells per row, so icon 23 sits at (60, 40). The 200x60 picture holds 30
            // icons; a 31st would make fill throw.
            int x = (k % 10) * 20, y = (k / 10) * 20;
            if (k < 5) {
                fill(im, x, y, 20, 20, 0xFF303030);
                // Black quality 4 gets a magenta frame instead, so the frame still shows on the
                // dark cell.
                frame(im, x, y, 20, 20, QUALITY[k] == 0xFF000000 ? 0xFFFF40FF : QUALITY[k]);
            } else {
                int col = k >= 23 ? 0xFF8040C0 : (k >= 18 ? 0xFF40A040 : 0xFF806040);
                fill(im, x + 3, y + 3, 14, 14, col);
                textCentered(im, ICON_CHARS[k], x + 10, y + 15, 12, 0xFFFFFFFF);
            }
            regions[k] = reg(20, 20, x, y);
            frames[k] = parts(part(k, 0, -10, -10));
            seqs[k] = one(k);
        }
        png(im, "u/p.png");
        sheet8(regions, frames, seqs, null).save("u/p.hy");
    }

    // /u/re (system-menu cursor), /u/mon (HUD corner mark), /u/zi (script overlay marker), /u/ef (effect animations)
    static void smallSheets() {
        BufferedImage re = img(8, 8);
        fill(re, 0, 0, 8, 8, 0xFFFFD700);
        png(re, "u/re.png");
        sheet16(new int[][] { reg(8, 8, 0, 0) }, new int[][][] { parts(part(0, 0, -4, -4)) }, new int[][] { one(0) }).save("u/re.hy");
        BufferedImage mon = img(12, 12);
        fill(mon, 0, 0, 12, 12, 0xFF806040); frame(mon, 0, 0, 12, 12, 0xFFFFD700);
        png(mon, "u/mon.png");
        sheet8(new int[][] { reg(12, 12, 0, 0) }, new int[][][] { parts(part(0, 0, -12, -12)) }, new int[][] { one(0) }, null).save("u/mon.hy");
        BufferedImage zi = img(12, 12);
        fill(zi, 4, 0, 4, 8, 0xFFFF3030); fill(zi, 0, 6, 12, 2, 0xFFFF3030); fill(zi, 2, 8, 8, 2, 0xFFFF3030); fill(zi, 4, 10, 4, 2, 0xFFFF3030);
        png(zi, "u/zi.png");
        sheet16(new int[][] { reg(12, 12, 0, 0) }, new int[][][] { parts(part(0, 0, -6, -12)) }, new int[][] { one(0) }).save("u/zi.hy");
        // effect sheet: frames 0 stun, 1 potion, 2 level up, 3 chest burst, 4 talk; sequences 4 stun 5 potion 6 level up 7 chest 8 talk
        BufferedImage ef = img(60, 12);
        fill(ef, 0, 4, 12, 4, 0xFFFFFF00); fill(ef, 4, 0, 4, 12, 0xFFFFFF00);  // stun star
        fill(ef, 12, 4, 12, 4, 0xFF30FF30); fill(ef, 16, 0, 4, 12, 0xFF30FF30); // potion +
        fill(ef, 24, 0, 12, 12, 0xFFFFD700); fill(ef, 28, 2, 4, 10, 0xFFFFFFFF); // level up arrow
        frame(ef, 36, 0, 12, 12, 0xFFFFFFFF); fill(ef, 40, 4, 4, 4, 0xFFFFFFFF); // chest burst
        fill(ef, 48, 0, 12, 9, 0xFFFFFFFF); fill(ef, 50, 9, 3, 3, 0xFFFFFFFF);   // talk bubble
        png(ef, "u/ef.png");
        int[][] efRegions = new int[5][];
        int[][][] efFrames = new int[5][][];
        // dy -40 draws each 12-pixel effect 29..40 pixels above the point, over the 24-pixel-high
        // figures.
        for (int k = 0; k < 5; k++) { efRegions[k] = reg(12, 12, k * 12, 0); efFrames[k] = parts(part(k, 0, -6, -40)); }
        // Sequences 0..3 show one frame once each; 4..8 hold a frame for 8, 8, 10, 7 and 6 steps.
        int[][] efSeqs = { one(0), one(1), one(2), one(3), { 8, 0 }, { 8, 1 }, { 10, 2 }, { 7, 3 }, { 6, 4 } };
        sheet8(efRegions, efFrames, efSeqs, null).save("u/ef.hy");
    }

    // /u/n0..n6: digit strips, cell sizes of TextRenderer.metrics; n1 cells 10.. hold / + - x %; n0 has "MISS" (40x21) at x=190
    static void digitStrips() {
        int[][] m = { { 19, 21 }, { 6, 8 }, { 6, 7 }, { 17, 16 }, { 8, 12 }, { 5, 7 }, { 24, 31 } };
        int[] col = { 0xFFFFD700, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFF4040, 0xFFFFFFFF, 0xFFFFD700 };
        for (int k = 0; k < 7; k++) {
            int w = m[k][0], h = m[k][1];
            String cells = k == 1 ? "0123456789/+-x%" : "0123456789";
            // Strip 0 is 230 wide, not 10x19 = 190, which leaves x 190..229 for the 40-pixel MISS.
            BufferedImage im = img(k == 0 ? 230 : w * cells.length(), h);
            for (int c = 0; c < cells.length(); c++) {
                Graphics2D gr = im.createGraphics();
                gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                // The font is one pixel taller than the cell, and the baseline sits one pixel
                // above the cell's bottom.
                Font f = new Font(Font.MONOSPACED, Font.BOLD, h + 1);
                gr.setFont(f);
                FontMetrics fm = gr.getFontMetrics();
                gr.setColor(new Color(col[k], true));
                String s = String.valueOf(cells.charAt(c));
                gr.drawString(s, c * w + (w - fm.stringWidth(s)) / 2, h - 1);
                gr.dispose();
            }
            if (k == 0) text(im, "MISS", 191, 17, 14, 0xFFFFFFFF);
            png(im, "u/n" + k + ".png");
        }
    }

    // /d/gd.hy: the global tables, in GameData.init order
    static void gameData() {
        Out o = new Out();
        o.s(40); // flagCount: flags 0..39 (quest q = flags[q]; the other flags: see "flags used" above stage0Script)
        o.s(8);  // chestCount: chest ids 0..7
        // heroStats[0]: max rage, rage regen, walk step, evasion, crit, stun, lifesteal, HP, attack, magic, defence (scaled), 9-11, 12 (scaled), 13-16
        o.table(row(200, 2, 4, 5, 5, 0, 0, 200, 20, 20, 10, 0, 0, 0, 0, 0, 0, 0, 0));
        // actionParams[0]: (sequence base, facing mode 3 = four directions) per action: 0 idle, 1 walk, 2 attack, 3 cast
        o.table(row(0, 3, 4, 3, 8, 3, 12, 3));
        // monsterStats[0] 黄巾兵: level, exp factor, 1-4, HP, attack, magic, defence (scaled), unused, 9-11, 12, 13-14
        o.table(row(1, 1, 0, 0, 0, 0, 60, 12, 0, 5, 0, 0, 0, 0, 0, 0, 0));
        // moveTable[0]: idle 0.., walk 4.., attack 8.. of sheet /o/s2, four directions
        o.table(row(0, 3, 4, 3, 8, 3));
        // skillInfo: ac label (in /ai/0.hy), level (<0 learned by script bit), base, per level, rage, icon, cooldown, upgrade cost
        o.table(row(3, 1, 10, 5, 20, 23, 50, 100),   // 0 旋风斩: active, from level 1
                row(-1, 2, 8, 5, 3, 24, 0, 100),     // 1 铁壁: passive, defence (stat 8) +5 +3/level, from level 2
                row(4, -1, 20, 10, 30, 25, 80, 150)); // 2 雷霆一击: active, learned from the story (learnedSkills bit 1)
        // Names and descriptions are separate tables; row i of each belongs to skill i.
        o.table(g("旋风斩"), g("铁壁"), g("雷霆一击"));
        o.table(g("挥刀横扫，伤害周围所有敌人。"), g("被动：提高防御力。"), g("召唤雷霆，重创所有敌人。"));
        o.table(row(100, 100, 1, 17, 120)); // buffTable[0]: 100%, 100 ticks, defence x120% (unused by the content)
        o.table(); // summonStats: none
        // spawnTable: loot variants {kind, id, amount, chance per 1000: drops when randomRange(0, 999) < chance, so 1000 always}
        o.s(5);
        o.table(row(5, 0, 2, 1000), row(6, 0, 50, 1000), row(1, 1, 1, 500)); // 0 normal chest: 小还丹 2+, gold 50+, 铁剑 (50%)
        o.table(row(5, 4, 3, 1000));                                     // 1 龙魂 chest: 龙魂 3+
        o.table(row(2, 1, 1, 1000), row(3, 1, 1, 1000));                 // 2 locked chest: 皮甲 + 铁盔, price (20+25)*20 = 900
        o.table(row(6, 0, 20, 1000), row(5, 0, 1, 300));                 // 3 monster: gold 20+, 小还丹 (30%)
        o.table(row(5, 1, 1, 1000), row(6, 0, 100, 1000));               // 4 stage-1 chest: 大还丹, gold 100+
        // shopStock: shop lists {kind, id}; 0 = bag shop tab, 1 = script gold shop, 2 = script 龙魂 shop
        o.s(3);
        o.table(row(5, 0), row(5, 1), row(1, 1), row(2, 1), row(3, 1), row(4, 0));
        o.table(row(5, 0), row(5, 1), row(1, 2), row(2, 2));
        o.table(row(5, 0), row(1, 3), row(2, 3), row(3, 2), row(4, 1)); // 小还丹 for 2 龙魂, the 龙魂 set for 200 each
        o.table(row(0, 160, 400), row(1, 160, 420)); // partyData: waypoints {stage, x, y}
        o.table(g("桃园村"), g("黄巾营地"));          // slotNames per stage id
        o.table(g("无"), g("初入江湖"), g("讨伐黄巾")); // questNames per quest id (0 unused)
        o.table(g("无"), g("与村长交谈，了解黄巾贼的动向。"), g("前往北边的黄巾营地，击败黄巾兵。"));
        o.strings("赵云");            // heroNames
        o.strings("黄巾兵");          // enemyNames
        o.strings("村长", "商人");    // npcNames (1 商人 sells 开启剧情 by SMS in the stage-0 script)
        // stages: startX, startY, facing, minLevel, maxLevel, sheet ids (object byte 1 indexes this list)
        o.table(row(160, 400, 0, 1, 10, 0, 1, 2, 3), // stage 0: sheets s0 NPC, s1 chest, s2 monster, s3 zone
                row(160, 420, 0, 1, 10, 1, 2));       // stage 1: sheets s1 chest, s2 monster
        o.strings("桃园村", "黄巾营地"); // stage titles (caption on entry)
        o.save("d/gd.hy");
    }

    // /ai/ scripts (ScriptRunner, labels op 23) and /ai/ac.hy (ScriptInterpreter, labels op 20 hi lo)
    static void aiScripts() {
        List<byte[]> ac = new ArrayList<>();
        // label 1: hero sword swing (hits what the hero's attack box touches)
        ac.add(bytes(20, 0, 1));
        ac.add(bytes(21, 2));                 // attack pose
        ac.add(bytes(23, 2));                 // wait 2 frames
        // -24 goes out as 255, 232 and 270 as 1, 14, filling two-byte fields of the hit record.
        ac.add(bytes(25, 0, 0, 0, 0, 100, 0, 0, H(-24), L(-24), 2, H(270), L(270), 0, 12)); // hit: attack box, physical, 100%, floater 12 frames rising
        ac.add(bytes(23, 4));                 // wait 4 frames
        ac.add(bytes(21, 0));                 // idle pose
        ac.add(bytes(31));                    // end
        // label 2: monster bite
        ac.add(bytes(20, 0, 2));
        ac.add(bytes(21, 2));                 // attack pose
        ac.add(bytes(23, 6));                 // wind-up 6 frames
        ac.add(bytes(25, 0, 0, 0, 0, 100, 0, 0, H(-24), L(-24), 2, H(270), L(270), 0, 12)); // hit the hero if in the attack box
        ac.add(bytes(23, 6));
        ac.add(bytes(21, 0));
        ac.add(bytes(31));
        // label 3: skill 旋风斩 (white flash, magic hit on every hostile creature on screen)
        ac.add(bytes(20, 0, 3));
        ac.add(bytes(21, 3));                 // cast pose
        ac.add(bytes(27, 3, 255, 255, 255));  // screen fill white
        ac.add(bytes(23, 2));
        ac.add(bytes(27, -3));                // fill off
        ac.add(bytes(25, 1, 1, 0, 0, 100, 0, 0, H(-24), L(-24), 2, H(270), L(270), 0, 12));
        ac.add(bytes(23, 4));
        ac.add(bytes(21, 0));
        ac.add(bytes(31));
        // label 4: skill 雷霆一击 (yellow flash, 150% magic hit on every hostile)
        ac.add(bytes(20, 0, 4));
        ac.add(bytes(21, 3));
        ac.add(bytes(27, 3, 255, 255, 0));
        ac.add(bytes(23, 3));
        ac.add(bytes(27, -3));
        ac.add(bytes(25, 1, 1, 0, 0, 150, 0, 0, H(-24), L(-24), 2, H(270), L(270), 0, 12));
        ac.add(bytes(23, 4));
        ac.add(bytes(21, 0));
        ac.add(bytes(31));
        new Out().records(ac).save("ai/ac.hy");

        // /ai/1.hy: hero basic attack (weapon script; GameState state 1 jumps to label 0)
        List<byte[]> a1 = new ArrayList<>();
        a1.add(bytes(23, 0));     // label 0
        a1.add(bytes(31, 1, 1));  // run ac.hy label 1 (swing)
        a1.add(bytes(32));        // stop: back to free movement
        new Out().records(a1).save("ai/1.hy");

        // /ai/0.hy: hero skill runner (GameState state 3 jumps to skillInfo[s][0])
        List<byte[]> a0 = new ArrayList<>();
        a0.add(bytes(23, 0));     // label 0
        a0.add(bytes(32));        // stop
        a0.add(bytes(23, 3));     // label 3: skill 0
        a0.add(bytes(31, 3, 3));  // ac.hy label 3
        a0.add(bytes(32));
        a0.add(bytes(23, 4));     // label 4: skill 2
        a0.add(bytes(31, 4, 4));  // ac.hy label 4
        a0.add(bytes(32));
        new Out().records(a0).save("ai/0.hy");

        // /ai/2.hy: monster (黄巾兵) AI
        List<byte[]> a2 = new ArrayList<>();
        a2.add(bytes(23, 1));                        // label 1: think
        // This is checked before the 100-pixel test, which a hero within 24 pixels also meets.
        a2.add(bytes(24, 10, -1, 24, 24, 0, 0, 3));  // hero within 24 px -> label 3
        a2.add(bytes(24, 10, -1, 100, 100, 0, 0, 2)); // hero within 100 px -> label 2
        a2.add(bytes(28, 10, 20));                   // idle 10..20 frames
        a2.add(bytes(24, -1, 0, 0, 0, 0, 0, 1));     // goto label 1
        a2.add(bytes(23, 2));                        // label 2: approach
        a2.add(bytes(20, 4, 2, 8, 16));              // walk toward the hero, 2 px/frame, 8..16 frames
        a2.add(bytes(24, -1, 0, 0, 0, 0, 0, 1));     // goto label 1
        a2.add(bytes(23, 3));                        // label 3: attack
        a2.add(bytes(20, 4, 2, 0, 0));               // turn to the hero (one step, no walk)
        a2.add(bytes(31, 2, 2));                     // ac.hy label 2 (bite)
        a2.add(bytes(28, 15, 25));                   // rest 15..25 frames
        a2.add(bytes(24, -1, 0, 0, 0, 0, 0, 1));     // goto label 1
        a2.add(bytes(23, 0));                        // label 0: hp reached 0
        a2.add(bytes(35));                           // exp and loot (object byte 14)
        // Every 黄巾兵 in both stages runs this script, so the first one killed ends quest 2.
        a2.add(bytes(36, 2, 2, 0, -1));              // flags[2] = -1: quest 2 (讨伐黄巾) done
        a2.add(bytes(44));                           // remove from the stage, stop
        new Out().records(a2).save("ai/2.hy");
    }

    // the hero: /n/hero0.hy (cells, sequences, boxes) and part sheets /c/h0 (body), /c/w0 (sword), /c/s0, /c/e0 (empty)
    static final int[][] HERO_ATTACK_BOX = { { -40, -8, -10, 10 }, { -8, 20, -10, 10 }, { -22, -2, -28, 0 }, { -22, -2, 0, 28 } };
    static final int[][] SWORD_AT = { { -2, -40 }, { -2, 0 }, { -24, -14 }, { 8, -14 } };
    static void hero() {
        BufferedImage h = img(64, 24);
        for (int d = 0; d < 4; d++) person(h, d * 16, 0, d, 0xFF3F6FD0, 0xFFE8C8A0);
        png(h, "c/h0.png");
        int[][] hr = new int[4][];
        int[][][] hf = new int[4][][];
        // The region offsets are 0 here; the cells below add -8, -24, which puts the 16x24 body's
        // bottom centre on the draw point.
        for (int d = 0; d < 4; d++) { hr[d] = reg(24, 16, d * 16, 0); hf[d] = parts(part(d, 0, 0, 0)); }
        sheet16(hr, hf, null).save("c/h0.hy");
        BufferedImage w = img(20, 16);
        fill(w, 0, 0, 4, 16, 0xFFE0E0E0); fill(w, 4, 0, 16, 4, 0xFFE0E0E0);
        png(w, "c/w0.png");
        // Region 0 is the upright blade for facings 0 and 1; region 1 is the flat one for facings
        // 2 and 3.
        sheet16(new int[][] { reg(16, 4, 0, 0), reg(4, 16, 4, 0) },
                new int[][][] { parts(part(0, 0, 0, 0)), parts(part(0, 0, 0, 0)), parts(part(1, 0, 0, 0)), parts(part(1, 0, 0, 0)) }, null).save("c/w0.hy");
        for (String p : new String[] { "s0", "e0" }) {
            // An empty sheet still gets a 1x1 picture and a file with zero counts, so both paths
            // exist.
            png(img(1, 1), "c/" + p + ".png");
            sheet16(new int[0][], new int[0][][], null).save("c/" + p + ".hy");
        }
        // cells: 0..3 stand (dir), 4..7 stride, 8..11 swing, 12..15 cast; part = {sheet 0 h / 2 w, frame, dx, dy}
        Out o = new Out().s(16);
        for (int c = 0; c < 16; c++) {
            int d = c & 3;
            switch (c >> 2) {
                // One part: sheet 0, frame d, at -8, -24.
                case 0: o.b(1).b(0).b(d).b(-8).b(-24); break;
                // Stride differs from stand only by lifting the body one pixel.
                case 1: o.b(1).b(0).b(d).b(-8).b(-25); break;
                // Swing adds the sword, sheet 2 frame d, at that facing's SWORD_AT offset.
                case 2: o.b(2).b(0).b(d).b(-8).b(-24).b(2).b(d).b(SWORD_AT[d][0]).b(SWORD_AT[d][1]); break;
                // Cast holds the upright sword above the head whatever the facing.
                default: o.b(2).b(0).b(d).b(-8).b(-24).b(2).b(0).b(-2).b(-40); break;
            }
        }
        // sequences: 0..3 stand {1 x cell d}, 4..7 walk {3 x d, 3 x 4+d} (6 steps; 7 is the loading-screen run), 8..11 swing, 12..15 cast
        o.s(16);
        for (int s = 0; s < 16; s++) {
            int d = s & 3;
            switch (s >> 2) {
                case 0: o.s(2).s(1).s(d); break;
                // Length 4: counts 3 and 3, then frames d and 4+d, so stand and stride alternate
                // every 3 steps.
                case 1: o.s(4).s(3).s(3).s(d).s(4 + d); break;
                case 2: o.s(2).s(4).s(8 + d); break;
                default: o.s(2).s(4).s(12 + d); break;
            }
        }
        // boxes per cell: attack box of the facing, body box {-10, 0, -6, 6}
        o.s(16);
        for (int c = 0; c < 16; c++) {
            int[] a = HERO_ATTACK_BOX[c & 3];
            // Each cell gets 8 values: the facing's attack box, then the same body box for every
            // cell.
            o.s(8).s(a[0]).s(a[1]).s(a[2]).s(a[3]).s(-10).s(0).s(-6).s(6);
        }
        o.save("n/hero0.hy");
    }

    // ================= stages 0 and 1 =================
    static final int[][] MONSTER_ATTACK_BOX = { { -34, 2, -12, 12 }, { -10, 14, -12, 12 }, { -20, 8, -22, 4 }, { -20, 8, -4, 22 } }; // the AI's 24 px bite range and its own spot
    static void stages() {
        objectSheets();
        // Exit code 9 is what stage 0's op 16 9 tests; stage 1 uses 10 the same way. 20x30 tiles
        // of 16 pixels make 320x480.
        map(0, 0, 20, 30, 9, true);
        map(1, 1, 20, 30, 10, false);
        // /o/<stage>.hy object records: type, sheet slot, x, y, id, group, dataIndex, facing, flags (1 hidden 2 collidable), b12, b13, b14
        List<byte[]> o0 = new ArrayList<>();
        o0.add(obj(5, 0, 100, 330, 0, 0, 0, 1, 0, 0, 0, 0));  // NPC 0 村长
        o0.add(obj(4, 1, 60, 260, 0, 0, 0, 1, 0, 0, 0, 0));   // chest 0: normal, loot variant 0, open with key 5
        o0.add(obj(4, 1, 260, 360, 1, 0, 0, 1, 0, 1, 2, 0));  // chest 1: 龙魂 chest, variant 1, opens by itself
        o0.add(obj(4, 1, 260, 260, 2, 0, 0, 1, 0, 2, 1, 0));  // chest 2: locked, variant 2, buy with gold (900)
        o0.add(obj(7, 2, 200, 120, 0, 2, 0, 1, 2, 2, 1, 3));  // monster 黄巾兵 (enemy id 0), stats row 0, AI /ai/2, blocks, loot 3
        o0.add(obj(2, 3, 60, 140, 0, 0, 0, 1, 0, 0, 0, 0));   // zone 0 (32x32 around its point): story block
        o0.add(obj(5, 0, 40, 430, 1, 0, 0, 1, 0, 0, 0, 0));   // NPC 1 商人: SMS purchase step (op 8 1) of 开启剧情
        new Out().records(o0).save("o/0.hy");
        List<byte[]> o1 = new ArrayList<>();
        // Slot 0 in stage 1 is the chest sheet s1.
        o1.add(obj(4, 0, 160, 100, 3, 0, 0, 1, 0, 4, 0, 0));  // chest 3: normal, variant 4
        // Slot 1 is sheet s2 in stage 1's sheet list in gd.hy, so this monster uses slot 1 where
        // stage 0 uses 2.
        o1.add(obj(7, 1, 100, 200, 0, 2, 0, 1, 2, 2, 1, 3));  // monster 黄巾兵
        o1.add(obj(7, 1, 220, 160, 0, 2, 0, 1, 2, 2, 1, 3));  // monster 黄巾兵
        new Out().records(o1).save("o/1.hy");
        stage0Script();
        stage1Script();
        storyPage();
    }
    /**
     * Each record is 15 bytes. x, y and id take two bytes each, high byte first; the rest take one
     * byte. The record length byte that records() writes is 15.
     */
    static byte[] obj(int type, int slot, int x, int y, int id, int group, int dataIndex, int facing, int flags, int b12, int b13, int b14) {
        return bytes(type, slot, H(x), L(x), H(y), L(y), H(id), L(id), group, dataIndex, facing, flags, b12, b13, b14);
    }

    // /o/s0 NPC, /o/s1 chest, /o/s2 monster, /o/s3 zone (4-block format, MapStage.loadSheet; NPCs read its first 3 blocks)
    static void objectSheets() {
        BufferedImage npc = img(16, 24);
        person(npc, 0, 0, 1, 0xFF4CAF50, 0xFFE8C8A0);
        fill(npc, 5, 5, 6, 3, 0xFFDDDDDD);
        png(npc, "o/s0.png");
        sheet8(new int[][] { reg(24, 16, 0, 0) }, new int[][][] { parts(part(0, 0, -8, -24)) }, new int[][] { one(0) },
               new int[][] { { 0, 0, 0, 0, -12, 0, -8, 8 } }).save("o/s0.hy");
        BufferedImage ch = img(60, 16);
        for (int k = 0; k < 3; k++) {
            // Chest states from left to right: tall lid, low lid, open with gold showing.
            fill(ch, k * 20, 4, 20, 12, 0xFF8B5A2B);
            frame(ch, k * 20, 4, 20, 12, 0xFFFFD700);
            if (k == 0) fill(ch, k * 20, 0, 20, 5, 0xFF6B3A1B);
            if (k == 1) fill(ch, k * 20, 0, 20, 3, 0xFF6B3A1B);
            if (k == 2) fill(ch, k * 20 + 3, 5, 14, 4, 0xFFFFE060);
        }
        png(ch, "o/s1.png");
        sheet8(new int[][] { reg(16, 20, 0, 0), reg(16, 20, 20, 0), reg(16, 20, 40, 0) },
               new int[][][] { parts(part(0, 0, -10, -16)), parts(part(1, 0, -10, -16)), parts(part(2, 0, -10, -16)) },
               new int[][] { one(0), { 4, 3, 1, 2 }, one(2) }, // 0 closed, 1 opening (7 steps), 2 open
               new int[][] { { 0, 0, 0, 0, -12, 0, -10, 10 }, { 0, 0, 0, 0, -12, 0, -10, 10 }, { 0, 0, 0, 0, -12, 0, -10, 10 } }).save("o/s1.hy");
        BufferedImage mo = img(80, 24);
        for (int d = 0; d < 4; d++) person(mo, d * 16, 0, d, 0xFFC03030, 0xFFFFE040);
        fill(mo, 64, 0, 4, 12, 0xFFB0B0B0); fill(mo, 68, 0, 12, 4, 0xFFB0B0B0);
        png(mo, "o/s2.png");
        int[][][] mf = new int[8][][];
        int[][] claw = { { 4, -2, -36 }, { 4, -2, 0 }, { 5, -20, -14 }, { 5, 8, -14 } };
        int[][] mb = new int[8][];
        for (int d = 0; d < 4; d++) {
            mf[d] = parts(part(d, 0, -8, -24));
            // Attack frames 4..7 add the claw: region 4 upright for facings 0 and 1, region 5 flat
            // for facings 2 and 3.
            mf[4 + d] = parts(part(d, 0, -8, -24), part(claw[d][0], 0, claw[d][1], claw[d][2]));
            int[] a = MONSTER_ATTACK_BOX[d];
            mb[d] = mb[4 + d] = new int[] { a[0], a[1], a[2], a[3], -10, 0, -6, 6 };
        }
        int[][] ms = new int[12][];
        // Sequences 0..7 use the stand frames, walking included; 8..11 use the attack frames, so
        // sequence 9 shows frame 5.
        for (int s = 0; s < 12; s++) ms[s] = one(s < 8 ? (s & 3) : 4 + (s & 3)); // 0..3 stand, 4..7 walk, 8..11 attack
        sheet8(new int[][] { reg(24, 16, 0, 0), reg(24, 16, 16, 0), reg(24, 16, 32, 0), reg(24, 16, 48, 0), reg(12, 4, 64, 0), reg(4, 12, 68, 0) },
               mf, ms, mb).save("o/s2.hy");
        png(img(1, 1), "o/s3.png");
        // No regions and one empty frame, so the zone draws nothing; only its box, 32x32 around
        // the point, has an effect.
        sheet8(new int[0][], new int[][][] { parts() }, new int[][] { one(0) }, new int[][] { { 0, 0, 0, 0, -16, 16, -16, 16 } }).save("o/s3.hy");
    }

    // /m/<stage>.hy + /m/t<set>.png: border wall, grass inside, a path, and a 2-tile exit in the top (stage 0) or bottom (stage 1) wall
    static void map(int stage, int set, int cols, int rows, int exitCode, boolean exitTop) {
        BufferedImage t = img(64, 16);
        int[] c = set == 0 ? new int[] { 0xFF3C8C3C, 0xFF6E5A46, 0xFFFF9020, 0xFFC8B478 } : new int[] { 0xFF8C7850, 0xFF5A3C28, 0xFFFF9020, 0xFFB4A078 };
        for (int k = 0; k < 4; k++) fill(t, k * 16, 0, 16, 16, c[k]);
        for (int k = 0; k < 4; k++) { fill(t, k * 16 + 3, 5, 2, 2, 0x30000000); fill(t, k * 16 + 11, 12, 2, 2, 0x30000000); }
        frame(t, 16, 0, 16, 16, 0xFF3A2A1A);
        frame(t, 32, 0, 16, 16, 0xFFFFFF00);
        png(t, "m/t" + set + ".png");
        // One byte per tile, row-major, with tile (r, q) at r*cols+q: 600 bytes for 20x30.
        byte[] pic = new byte[cols * rows];
        byte[] col = new byte[cols * rows];
        int exitRow = exitTop ? 0 : rows - 1;
        for (int r = 0; r < rows; r++) {
            for (int q = 0; q < cols; q++) {
                int i = r * cols + q;
                boolean wall = r == 0 || q == 0 || r == rows - 1 || q == cols - 1;
                // The exit is the two middle columns, 9 and 10 for 20 columns. These are also the
                // path columns, so the path leads straight to it.
                boolean exit = r == exitRow && (q == cols / 2 - 1 || q == cols / 2);
                // Exit wins over wall and wall over path, so the exit replaces two wall tiles.
                pic[i] = (byte) (exit ? 2 : wall ? 1 : (q == cols / 2 - 1 || q == cols / 2) ? 3 : 0);
                // In the collision bytes, exit tiles carry exitCode, walls 0 and everything else
                // -1.
                col[i] = (byte) (exit ? exitCode : wall ? 0 : -1);
            }
        }
        // The file holds set, columns and rows as 2 bytes each, then the picture bytes, then the
        // collision bytes.
        new Out().s(set).s(cols).s(rows).raw(pic).raw(col).save("m/" + stage + ".hy");
    }

    // ----- stage scripts (ScriptRunner2): /s/e<n>.hy opcodes, /s/d<n>.hy texts -----
    static List<byte[]> ops;
    /**
     * Both stage scripts share these lists; each script resets them before adding its ops and
     * texts.
     */
    static List<String> texts;
    static void op(int... v) { ops.add(bytes(v)); }
    /**
     * Returns the text's index, which op() then writes as one byte.
     */
    static int text(String s) { texts.add(s); return texts.size() - 1; }
    static void saveScript(int stage) {
        new Out().strings(texts.toArray(new String[0])).save("s/d" + stage + ".hy");
        new Out().records(ops).save("s/e" + stage + ".hy");
    }
    // flags used: 1 quest 1, 2 quest 2, 5 intro seen, 6 story zone done, 7 yes/no answer, 10 stage-1 intro seen, 11 开启剧情 bought
    static void stage0Script() {
        ops = new ArrayList<>();
        texts = new ArrayList<>();
        // --- entry, first visit (flags[5] == 0)
        op(10, 1, 0, 5, 0);                      // entry block when flags[5] == 0
        op(26, 0, 5, 0, 1);                      //   flags[5] = 1
        op(26, 0, 1, 0, 1);                      //   flags[1] = 1: quest 1 active
        op(20, 0, 9, 0, 0, 0, text("黄巾贼四处作乱，桃园村也不太平。去找村长问问吧。")); // narration, no speaker
        op(12);                                  //   back to play
        // --- entry, every later visit
        op(10, 0);                               // entry block, no condition
        op(12);                                  //   back to play
        // --- talk to NPC 0 while quest 1 is active: a choice on the soft keys
        op(18, 5, 0, 1, 0, 1, 1);                // NPC 0, flags[1] == 1
        op(21, 5, 0, 0, 6, 0, 0);                //   NPC faces the hero
        op(20, 5, 0, 0, 0, 0, text("年轻人，黄巾贼在北边扎营，你愿意去讨伐他们吗？")); // NPC speaks (portrait /f/0)
        op(37, 0, text("愿意"), 0, 60);          //   left soft key "愿意" -> label 60
        op(37, 0, text("再想想"), 1, 61);        //   right soft key "再想想" -> label 61
        op(24, 62);                              //   label 62: wait for a soft key
        op(11, 0, 1);                            //   wait 1 frame
        op(25, 62, 1);                           //   goto label 62 (backward)
        op(24, 60);                              //   label 60 (yes)
        op(38, 0);                               //   clear the left caption
        op(38, 1);                               //   clear the right caption
        op(20, 6, 0, 0, 0, 0, text("交给我吧！"));                                   // hero speaks (portrait /f/1)
        op(20, 5, 0, 0, 0, 0, text("好！营地就在北边的出口外，小心行事。"));          // NPC
        op(26, 0, 1, 0, -1);                     //   flags[1] = -1: quest 1 done
        op(26, 0, 2, 0, 1);                      //   flags[2] = 1: quest 2 active
        op(12);                                  //   back to play
        op(24, 61);                              //   label 61 (no)
        op(38, 0);                               //   clear the captions
        op(38, 1);
        op(20, 5, 0, 0, 0, 0, text("那你准备好了再来找我。")); // NPC
        op(12);                                  //   back to play
        // --- talk to NPC 0 after quest 2 is done: the ending
        op(18, 5, 0, 1, 0, 2, -1);               // NPC 0, flags[2] == -1
        op(20, 5, 0, 0, 0, 0, text("你击败了黄巾贼！桃园村终于太平了。"));
        op(17);                                  //   ending scene (KeyQuestLog)
        // --- talk to NPC 0 any other time
        op(18, 5, 0, 0);                         // NPC 0, no condition
        op(20, 5, 0, 0, 0, 0, text("北边的出口通往黄巾营地。"));
        op(12);                                  //   back to play
        // --- story zone 0, first time: cutscene, story page, choice with rewards, shops, world map
        op(19, 0, 1, 0, 6, 0);                   // zone 0, flags[6] == 0
        op(26, 0, 6, 0, 1);                      //   flags[6] = 1
        op(6, 0, 0);                             //   fade in from black (waits)
        op(6, 2, 1);                             //   rain on
        op(6, 3, 0x30, 0x10, 0x10);              //   screen colour (dark red) drawn instead of the map
        op(11, 0, 10);                           //   for 10 frames
        op(6, -3);                               //   screen colour off
        // 330 goes out as 1, 74.
        op(1, 0, 0, 100, H(330), L(330), 0, 20); //   camera pans to the NPC (100,330) over 20 frames
        // Two bytes per coordinate, high byte first: 0, 90 and 0, 180.
        op(2, 0, 5, 0, 0, 90, 0, 180, 0, 30, 0, 0); // NPC 0 walks to (90,180) over 30 frames, facing up
        op(21, 5, 0, 0, 6, 0, 0);                //   NPC faces the hero
        op(20, 5, 0, 0, 0, 0, text("等等！这块石碑上刻着桃园结义的故事。"));
        op(20, 6, 0, 0, 0, 0, text("让我看看。"));
        op(55, 0, 0, 0, 0, 6, 0, 3, 0, 30);     //   wave picture /n/b0 (amplitude 6, phase step 3) drawn instead of the map for 30 frames
        op(11, 0, 30);                           //   wait 30 frames
        op(55, 1, 0, 0, 0, 0, 0, 0, 0, 0);       //   drop the wave picture
        op(8, 3, 0, 0);                          //   story page /s/tt0.hy + /u/tt0.png (waits)
        // The two option texts must come right after the question, so they take its next two
        // indices.
        op(8, 0, 0, 7, 0, text("你愿意继承他们的遗志吗？")); text("愿意"); text("不愿意"); // yes/no -> flags[7] 1/0
        op(29, 1, 1, 0, 7, 1);                   //   if flags[7] == 1 (block 1)
        op(5, 0, 6, 0, 0, 5);                    //     give 500 gold
        op(5, 0, 5, 1, 0, 3);                    //     give 大还丹 x3
        op(5, 0, 8, 2, 0, 1);                    //     learn skill 2 雷霆一击
        op(4, 2, 0, 0, 4);                       //     exp +4 (x50)
        op(30, 1);                               //   else
        op(5, 0, 5, 0, 0, 1);                    //     give 小还丹 x1
        op(31, 1);                               //   endif
        op(20, 5, 0, 0, 0, 0, text("我这里有些货物，你看看吧。"));
        op(8, 2, 1, 2);                          //   script shop: 龙魂, shopStock list 2 (right soft key closes)
        op(8, 2, 0, 1);                          //   script shop: gold, shopStock list 1
        op(28, 0);                               //   unlock waypoint 0 (桃园村)
        op(28, 1);                               //   unlock waypoint 1 (黄巾营地)
        op(6, 2, -1);                            //   rain off
        op(2, 0, 5, 0, 0, 100, H(330), L(330), 0, 0, 1, 0); // NPC back to (100,330) at once, facing down
        op(20, 5, 0, 0, 0, 0, text("拿着这张地图，可以直接前往去过的地方。"));
        op(8, 4);                                //   world map (choosing the other place reloads the stage)
        op(12);                                  //   back to play
        // --- talk to NPC 1 商人: SMS purchase of item 0 开启剧情 (8 1), its test (7 1 -> flags[11]), a branch on it
        op(18, 5, 1, 0);                         // NPC 1, no condition
        op(20, 5, 1, 0, 0, 0, text("想知道黄巾之乱的真相吗？开启剧情吧。"));
        op(8, 1, 0);                             //   SMS shop for item 0 (pay screen; waits until the shop closes)
        op(7, 1, 0, 11, 0);                      //   flags[11] = 1 if item 0 is bought, else 0
        op(29, 2, 1, 0, 11, 1);                  //   if flags[11] == 1 (block 2)
        op(20, 5, 1, 0, 0, 0, text("剧情已开启，去揭开真相吧！"));
        op(30, 2);                               //   else
        op(20, 5, 1, 0, 0, 0, text("想好了再来找我。"));
        op(31, 2);                               //   endif
        op(12);                                  //   back to play
        // --- exit tiles (collision 9, top wall) -> stage 1 at (160,420)
        op(16, 9, 1, 0, 0, 160, H(420), L(420), 1);
        saveScript(0);
    }
    static void stage1Script() {
        ops = new ArrayList<>();
        texts = new ArrayList<>();
        op(10, 1, 0, 10, 0);                     // entry block when flags[10] == 0
        op(26, 0, 10, 0, 1);                     //   flags[10] = 1
        op(20, 0, 9, 0, 0, 0, text("这里就是黄巾营地，到处都是黄巾兵。")); // narration
        op(12);                                  //   back to play
        op(10, 0);                               // entry block, no condition
        op(12);                                  //   back to play
        // exit tiles (collision 10, bottom wall) -> stage 0 at (160,60)
        op(16, 10, 1, 0, 0, 160, 0, 60, 0);
        saveScript(1);
    }
    // story page: /s/tt0.hy (4 lines per page, <= 17 glyphs a line), /u/tt0.png (240x120 at the top)
    static void storyPage() {
        // Eight lines make 2 pages of 4; each line holds at most 17 glyphs.
        new Out().table(g("东汉末年，天下大乱。"), g("刘备、关羽、张飞三人"), g("于桃园之中焚香结拜，"), g("誓同生死，共扶汉室。"),
                        g("黄巾贼起，百姓流离。"), g("今日你亦踏上征途，"), g("讨伐黄巾，保卫家园。"), g("——桃园石碑")).save("s/tt0.hy");
        BufferedImage im = img(240, 120);
        // Red runs 40..159, green 60..119 and blue 120..179, so no channel passes 255 and spills
        // into the next.
        for (int y = 0; y < 120; y++) fill(im, 0, y, 240, 1, 0xFF000000 | ((40 + y) << 16) | ((60 + y / 2) << 8) | (120 + y / 2));
        fill(im, 0, 90, 240, 30, 0xFF2E6E2E);
        for (int k = 0; k < 6; k++) { fill(im, 20 + k * 38, 60, 8, 30, 0xFF5A3C28); fill(im, 10 + k * 38, 40, 28, 24, 0xFFFFA0C0); }
        textCentered(im, "桃园结义", 120, 30, 20, 0xFFFFFFFF);
        png(im, "u/tt0.png");
        // /n/b0.png: the wave picture of script op 55 (the stone tablet), drawn full screen in wavy rows
        BufferedImage b = img(240, 320);
        fill(b, 0, 0, 240, 320, 0xFF203048);
        fill(b, 70, 60, 100, 200, 0xFF707070);
        frame(b, 70, 60, 100, 200, 0xFFC0C0C0);
        textCentered(b, "桃园", 120, 150, 30, 0xFFFFFFFF);
        png(b, "n/b0.png");
    }
}
