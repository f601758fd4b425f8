/*
 * Tests PaletteUtil.blend on hand-built 14-byte palette chunks. One test checks that the RGB
 * entries are mixed by percentage from the first chunk toward the second, that the chunk type is
 * kept, and that the last four bytes hold a big-endian CRC-32 of everything before them. The other
 * test checks that a missing base or a chunk too short for one entry gives null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.zip.CRC32;

import org.junit.Test;

public class PaletteUtilTest {

    /** A palette chunk as a .pal holds it: type, two RGB entries, CRC. */
    static byte[] chunk(int r, int g, int b) {
        // Bytes 0-3 hold the type, 4-6 and 7-9 two equal RGB entries, and 10-13 a zeroed CRC that
        // blend must fill.
        return new byte[] {'P', 'L', 'T', 'E', (byte) r, (byte) g, (byte) b, (byte) r, (byte) g, (byte) b, 0, 0, 0, 0};
    }

    @Test
    public void blendsTheEntriesAndRewritesTheCrc() {
        // At 25 percent: red 0 toward 200 gives 50, green 100 stays 100, and the second entry's
        // blue 200 toward 0 gives 150.
        byte[] out = PaletteUtil.blend(chunk(0, 100, 200), chunk(200, 100, 0), 25);
        assertEquals(50, out[4] & 0xff);
        assertEquals(100, out[5] & 0xff);
        assertEquals(150, out[9] & 0xff);
        assertEquals('E', out[3]);
        CRC32 crc = new CRC32();
        crc.update(out, 0, out.length - 4);
        // Rebuilds the stored CRC from bytes 10-13, most significant first.
        long stored = (out[10] & 0xffL) << 24 | (out[11] & 0xff) << 16 | (out[12] & 0xff) << 8 | (out[13] & 0xff);
        assertEquals(crc.getValue(), stored);
        // At 100 percent the second chunk's value, 200, is taken whole.
        assertEquals(200, PaletteUtil.blend(chunk(0, 0, 0), chunk(200, 0, 0), 100)[4] & 0xff);
    }

    @Test
    public void noBaseOrNoEntryGivesNull() {
        assertNull(PaletteUtil.blend(null, chunk(1, 2, 3), 50));
        // Ten bytes leave only 2 between the 4-byte type and the 4-byte CRC, less than one 3-byte
        // entry.
        assertNull(PaletteUtil.blend(new byte[10], new byte[10], 50));
    }
}
