package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A RecordTable is a generic container for records. Each record is composed of
 * four fields: an integer, a string, an integer and a string.
 */
public final class RecordTable {

    /**
     * An integer value stored in the table header.
     */
    public int headerValue;
    /**
     * The number of records in the table
     */
    public int count;
    /**
     * First string in a record
     */
    public String[] names;
    /**
     * Second integer in a record
     */
    public int[] values;
    private int[] ids;
    private String[] descriptions;

    /**
     * Clears the contents of the table, replacing its values with those stored
     * in a data stream. The stream is closed afterwards.
     *
     * @param stream The input data stream
     * @return the number of records read, or -1 on a read error
     */
    public final int readFrom(DataInputStream stream) {
        // Header: a string and an int are skipped, then headerValue, another skipped int and the
        // record count.
        int recordCount = -1;
        int index = 0;
        try {
            stream.readUTF();
            stream.readInt();
            this.headerValue = stream.readInt();
            stream.readInt();
            recordCount = stream.readInt();
            // Arrays are reallocated only when they must grow, so they may be longer than count;
            // loops must use count. A negative count reads no records.
            if (recordCount > this.count) {
                this.ids = new int[recordCount];
                this.names = new String[recordCount];
                this.values = new int[recordCount];
                this.descriptions = new String[recordCount];
            }
            this.count = recordCount;
            for (int i = 0; i < this.count; ++i) {
                this.ids[i] = stream.readInt();
                this.names[i] = stream.readUTF();
                this.values[i] = stream.readInt();
                this.descriptions[i] = null;
                this.descriptions[i] = stream.readUTF();
            }
        } catch (IOException e) {
            // count may already hold the new value with only part of the records filled.
            return -1;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        return recordCount;
    }
}
