package unnamed;

import java.io.DataInputStream;

import com.ixtatec.greenchallenge.GreenChallenge;

/**
 * Integer maths for the game: 16.16 fixed point, a 256-step sine table, angles, colours and a
 * seeded random generator. Angles passed to sin and cos are on a 256-step circle.
 */
public final class MathUtil {
    private static int[] sineTable;
    private static long randomSeed = 0x12345678L;

    /**
     * Loads the sine table from /sin.bin, which holds one quarter of the wave as 64 little-endian
     * shorts; entry 64 is 65536 and the rest is mirrored, the second half negated.
     */
    public static void reset() {
        DataInputStream input = null;
        try {
            sineTable = new int[256];
            byte[] quad = new byte[128];
            input = GreenChallenge.openResource("/sin.bin");
            for (int i = 0; i < 128; i++) {
                quad[i] = input.readByte();
            }
            int index = 0;
            for (int half = 0; half < 2; half++) {
                int signDelta = 2;
                int offset = 0;
                for (int r = 0; r < 128; r++) {
                    int q;
                    if (r != 64) {
                        q = quad[offset] & 0xFF | (quad[offset + 1] & 0xFF) << 8;
                    } else {
                        q = 65536;
                        signDelta = -signDelta;
                    }
                    if (half == 1) {
                        q = -q;
                    }
                    sineTable[index++] = q;
                    offset += signDelta;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }

    public static void setTime(long seed) {
        randomSeed = seed;
    }

    /** A random number from 0 to n - 1; 0 when n is below 2. */
    public static int random(int n) {
        if (n >= 2) {
            return (int) ((randomSeed = randomSeed * 1103515245L + 12345) & 0x7fffffffL) % n;
        }
        return 0;
    }

    /** A random number from a to b - 1. */
    public static int randomRange(int a, int b) {
        return a + random(b - a);
    }

    /** One of the two values, picked at random. */
    public static int mix(int a, int b) {
        return random(2) == 0 ? a : b;
    }

    public static int sin(int i) {
        return sineTable[i & 0xff];
    }

    public static int cos(int i) {
        return sineTable[i + 64 & 0xff];
    }

    public static int sinDegrees(int degrees) {
        return sin((degrees << 8) / 360);
    }

    public static int cosDegrees(int degrees) {
        return cos((degrees << 8) / 360);
    }

    /**
     * The direction of (x, y) on the 256-step circle, counted from the y axis toward the x axis:
     * (0, 1) gives 0 and (1, 0) gives 64.
     */
    public static int angleOf(int x, int y) {
        int absX;
        if (x >= 0) {
            absX = x;
        } else {
            absX = -x;
        }
        if (absX == 0) {
            absX = 1;
        }
        int angle;
        if (y < 0) {
            angle = 24576 - ((y + absX << 8) / (absX - y) * 8192 >> 8);
        } else {
            angle = 8192 - ((y - absX << 8) / (y + absX) * 8192 >> 8);
        }
        int result = angle >> 8;
        if (x >= 0) {
            return result;
        }
        return 256 - result & 0xff;
    }

    /** The direction of (x, y) in degrees, 0 to 359, counted from the x axis toward the y axis. */
    public static int angle(int x, int y) {
        return angleOf(y, x) * 360 >> 8;
    }

    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /** The integer square root: the largest r with r * r <= n. */
    public static int sqrt(int n) {
        int r = 0;
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
        }
        return r;
    }

    public static int abs(int i) {
        return i > 0 ? i : -i;
    }

    public static int sign(int i) {
        return i >= 0 ? 1 : -1;
    }

    public static int clamp(int v, int lo, int hi) {
        if (v < lo) {
            v = lo;
        }
        if (v > hi) {
            v = hi;
        }
        return v;
    }

    /** Rounds up to an even number. */
    public static int scaleValue(int i) {
        return i + 1 & ~1;
    }

    /** The smallest power of two that is not below i. */
    public static int roundUpPow2(int i) {
        int p = 1;
        while (p < i) {
            p <<= 1;
        }
        return p;
    }

    /** The stage of a tuning table with the given number of stages: level, at most stages. */
    public static int stageIndex(int level, int stages) {
        return level < stages ? level : stages;
    }

    /** The bit number of a single-bit mask: 1 gives 0 and 512 gives 9. */
    public static int bitIndex(int mask) {
        int i = 0;
        while ((mask >>>= 1) != 0) {
            i++;
        }
        return i;
    }

    /** Moves each RGB channel of from percent of the way to to. */
    public static int blendColor(int from, int to, int percent) {
        int red = from >> 16 & 0xff;
        int result = red + ((to >> 16 & 0xff) - red) * percent / 100 << 16;
        int green = from >> 8 & 0xff;
        result = result | green + ((to >> 8 & 0xff) - green) * percent / 100 << 8;
        int blue = from & 0xff;
        return result | blue + ((to & 0xff) - blue) * percent / 100;
    }
}
