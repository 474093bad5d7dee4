// MathUtil: random numbers, fixed-point trigonometry (1.0 = 1024, degrees), and the readers of the .hy tables.
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class MathUtil {
    private static final Random rnd = new Random();
    private static final int[] SIN = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            // Rounded half up to fixed point, so sin 30 = 512 and sin 90 = 1024.
            SIN[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    // uniform in [min, max], both ends included
    public static int randomRange(int min, int max) {
        // Swapped bounds are accepted; randomRange(5, 2) draws from 2..5.
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        return min + rnd.nextInt(max - min + 1);
    }

    // big-endian signed 16-bit value of two script bytes
    public static int combine(byte hi, byte lo) {
        // The cast to short keeps the sign, e.g. hi 0xFF, lo 0xFE gives -2.
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    public static int sin(int deg) {
        // Java's % keeps the sign of the dividend, so -90 stays -90 here and the next line shifts
        // it to 270.
        deg %= 360;
        return SIN[deg < 0 ? deg + 360 : deg];
    }

    public static int cos(int deg) {
        // cos(d) = sin(d + 90), so no second table is needed.
        return sin(deg + 90);
    }

    // direction of (dx, dy) in degrees 0..359: 0 right, 90 down, 180 left, 270 up
    public static int angleTo(int dx, int dy) {
        // long keeps a coordinate times 1024 from overflowing int in the cross products below.
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // first angle a in 0..90 with tan(a) >= ay/ax, then the nearer of a-1 and a
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            // This tests tan(mid) >= ay/ax without dividing: SIN[90 - mid] is cos(mid). When ax is
            // 0 only mid 90 passes, so a straight vertical gives 90.
            if (ax * SIN[mid] >= ay * SIN[90 - mid]) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        int a = lo;
        // SIN[91 - a] is cos(a - 1); the angle whose cross product is nearer zero is kept.
        if (a > 0 && Math.abs(ax * SIN[a - 1] - ay * SIN[91 - a]) < Math.abs(ax * SIN[a] - ay * SIN[90 - a])) {
            a--;
        }
        // Mirrors the 0..90 result into its quadrant, e.g. dx -1, dy -1: 45 becomes 135, then 225.
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        // A result of 360 (a tiny negative dy with a = 0) wraps to 0.
        return a % 360;
    }

    public static int compare(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    // a stat grown by level: a quarter of the base per level
    public static int scaleByLevel(int base, int level) {
        // The shift applies after the product: base 40, level 3 gives 40 + (120 >> 2) = 70, with
        // the quarter truncated.
        return base + (level * base >> 2);
    }

    public static int[] removeAt(int[] a, int i) {
        // Always returns a new array one shorter; i must be in 0..a.length - 1.
        int[] r = new int[a.length - 1];
        System.arraycopy(a, 0, r, 0, i);
        System.arraycopy(a, i + 1, r, i, a.length - i - 1);
        return r;
    }

    // s16 nRows, nRows x {s16 len, len x s16}
    public static short[][] readTable(DataInputStream dis) throws IOException {
        short[][] t = new short[dis.readShort()][];
        for (int i = 0; i < t.length; i++) {
            t[i] = new short[dis.readShort()];
            for (int j = 0; j < t[i].length; j++) {
                t[i][j] = dis.readShort();
            }
        }
        return t;
    }

    // s32 n, n x {s8 len, len bytes}
    public static byte[][] readBytes(DataInputStream dis) throws IOException {
        byte[][] t = new byte[dis.readInt()][];
        for (int i = 0; i < t.length; i++) {
            // The length byte is signed, so a length of 128 or more reads negative and the
            // allocation throws.
            t[i] = new byte[dis.readByte()];
            dis.readFully(t[i]);
        }
        return t;
    }

    // s16 n, n x readBytes
    public static byte[][][] readEnemies(DataInputStream dis) throws IOException {
        byte[][][] t = new byte[dis.readShort()][][];
        for (int i = 0; i < t.length; i++) {
            t[i] = readBytes(dis);
        }
        return t;
    }

    // s16 n, n x UTF
    public static String[] readStrings(DataInputStream dis) throws IOException {
        String[] t = new String[dis.readShort()];
        for (int i = 0; i < t.length; i++) {
            t[i] = dis.readUTF();
        }
        return t;
    }

    // path + ".png"; null if it cannot be read
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (IOException e) {
            return null;
        }
    }
}
