/*
 * A flatbuffers table positioned in a little-endian buffer. The vtable starts with its own length
 * and the table's inline size, then holds one 16-bit offset per field, counted from the table
 * start; 0 marks an absent field. readShort reads the vtable entry at a byte slot, 0 past its end.
 */
package unnamed;

import java.nio.ByteBuffer;

public class BufferTable {
    public ByteBuffer buffer;
    public int rootOffset;
    public int vtableOffset;
    public int vtableLength;

    public int readShort(int slot) {
        return slot < vtableLength ? buffer.getShort(vtableOffset + slot) : 0;
    }

    /** The element count of the vector field at slot, 0 when the field is absent. */
    public int vectorLength(int slot) {
        int offset = readShort(slot);
        if (offset == 0) {
            return 0;
        }
        int field = offset + rootOffset;
        return buffer.getInt(buffer.getInt(field) + field);
    }
}
