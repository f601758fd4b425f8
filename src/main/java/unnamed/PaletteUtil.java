/*
 * Builds a new palette chunk whose bytes lie alpha percent of the way from base's bytes to
 * patch's. It keeps patch's first four bytes and rewrites the last four with a CRC-32; the CRC
 * table is built on the first call and kept for later ones.
 */
package unnamed;

/**
 * Blends two palette chunks of a PNG image, so that an image can be recoloured between two
 * palettes.
 */
public final class PaletteUtil {
    private static long[] crcTable;

    public static byte[] blend(final byte[] base, final byte[] patch, final int alpha) {
        int blockSize = 3;
        int len = patch.length;
        int lenBlocks = (len - 8) / blockSize;
        // A chunk with fewer than 3 bytes past its 8 of header and CRC, or no base, gives null;
        // base must be at least as long as patch.
        if (base == null || lenBlocks <= 0) {
            return null;
        }
        final byte[] patched = new byte[len];
        int i = 0;
        while (i < 4) {
            patched[i] = patch[i];
            ++i;
        }
        while (i < (len - 4)) {
            final int d1 = base[i] & 255;
            int d2 = patch[i] & 255;
            final int s = d2 - d1;
            if (s != 0) {
                // Example: base 100, patch 200 and alpha 25 give 100 + 25 * 100 / 100 = 125.
                d2 = d1 + (alpha * s) / 100;
            }
            patched[i] = (byte) d2;
            ++i;
        }
        long crc = 0xffffffffL;
        if (crcTable == null) {
            crcTable = new long[256];
            for (int t = 0; t < 256; ++t) {
                long c = t;
                for (long k = 0; k < 8; ++k) {
                    if ((c & 1) == 0) {
                        c >>= 1;
                    } else {
                        c = 0xedb88320L ^ c >> 1;
                    }
                }
                crcTable[t] = c;
            }
        }
        // The CRC covers every byte before the last four, the first four included, and is stored
        // most significant byte first.
        for (int k = 0, count = len - 4; k < count; k = k + 1) {
            crc = crcTable[(int) (crc ^ patched[k]) & 0xff] ^ crc >> 8;
        }
        crc ^= 0xffffffffL;
        final int crcBits = (int) crc;
        patched[i++] = (byte) (crcBits >> 24);
        patched[i++] = (byte) (crcBits >> 16);
        patched[i++] = (byte) (crcBits >> 8);
        patched[i++] = (byte) crcBits;
        return patched;
    }
}
