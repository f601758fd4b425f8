/*
 * Feeds RecordTable.readFrom byte streams built with DataOutputStream, in the layout written by
 * table(). One test checks the returned count, headerValue, names and values, and that a later
 * smaller table keeps the same names array while a larger one replaces it. The other test checks
 * that a stream ending early, or an empty one, makes readFrom return -1.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class RecordTableTest {

    /** A table as the server sends it: header, count, then id, name, value, description. */
    static byte[] table(int header, String[] names, int[] values, int count) throws IOException {
        // Writes the UTF string "table" and the int 7, then the header, a 0 and the count. Each
        // record follows as id (1 up), name, value and an empty description. The count is written
        // separately from names.length, so a caller can make the two differ.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("table");
        out.writeInt(7);
        out.writeInt(header);
        out.writeInt(0);
        out.writeInt(count);
        for (int i = 0; i < names.length; i++) {
            out.writeInt(i + 1);
            out.writeUTF(names[i]);
            out.writeInt(values[i]);
            out.writeUTF("");
        }
        return bytes.toByteArray();
    }

    static DataInputStream in(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void readsRecordsAndReusesArraysUntilTheyMustGrow() throws IOException {
        RecordTable t = new RecordTable();
        // readFrom returns the number of records read, 3 here.
        assertEquals(3, t.readFrom(in(table(42, new String[] {"ann", "bob", "cy"}, new int[] {30, 20, 10}, 3))));
        assertEquals(42, t.headerValue);
        assertEquals(3, t.count);
        assertArrayEquals(new String[] {"ann", "bob", "cy"}, t.names);
        assertArrayEquals(new int[] {30, 20, 10}, t.values);

        String[] names = t.names;
        assertEquals(1, t.readFrom(in(table(1, new String[] {"dee"}, new int[] {5}, 1))));
        // One record fits in the 3-slot array, so the same array object is kept.
        assertSame(names, t.names);
        assertEquals(1, t.count);
        assertEquals("dee", t.names[0]);

        // Four records do not fit in 3 slots, and the replaced array has length 4, exactly the
        // count.
        assertEquals(4, t.readFrom(in(table(1, new String[] {"a", "b", "c", "d"}, new int[] {4, 3, 2, 1}, 4))));
        assertEquals(4, t.names.length);
        assertEquals("d", t.names[3]);
    }

    @Test
    public void aShortStreamGivesMinusOne() throws IOException {
        RecordTable t = new RecordTable();
        byte[] whole = table(1, new String[] {"ann", "bob"}, new int[] {2, 1}, 2);
        // Dropping the last 3 bytes removes the final record's 2-byte empty description and the
        // last byte of its value, so the read ends inside a record.
        byte[] cut = new byte[whole.length - 3];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        assertEquals(-1, t.readFrom(in(cut)));
        // An empty stream fails at the very first read and also gives -1.
        assertEquals(-1, t.readFrom(in(new byte[0])));
    }
}
