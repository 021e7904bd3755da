/*
 * Reads one entry of a table vector held in a buffer-backed root table and exposes that entry's
 * int id and int codepoints vector. Each getter calls accessor, which repositions a per-thread
 * TableAccessor onto the entry at index. Values read through an accessor are valid only until the
 * next accessor call on the same thread. Fields are found through readShort slots, and a zero
 * offset means the field is absent, which reads as 0.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class IntVectorReader {
    /**
     * One reusable accessor per thread avoids an allocation per read, and threads never share a
     * mutable cursor.
     */
    public static final ThreadLocal<TableAccessor> accessorCache = new ThreadLocal<>();
    public volatile int cachedValue = 0;
    public final TableProvider tableSource;
    public final int index;

    public IntVectorReader(TableProvider holderSource, int index) {
        this.tableSource = holderSource;
        this.index = index;
    }

    public final TableAccessor accessor() {
        TableAccessor accessor = accessorCache.get();
        if (accessor == null) {
            accessor = new TableAccessor();
            accessorCache.set(accessor);
        }
        BufferTable holder = tableSource.holder;
        // Slot 6 holds the root table's vector field. If it is absent, the accessor is returned
        // unmoved.
        int offset = holder.readShort(6);
        if (offset != 0) {
            int fieldPosition = offset + holder.rootOffset;
            int vectorOffset = holder.buffer.getInt(fieldPosition);
            // The field position plus its stored relative offset gives the vector start, and +4
            // skips the length prefix.
            int tablePosition = vectorOffset + fieldPosition + 4;
            int elementPosition = tablePosition + (index * 4);
            // Elements are 4-byte relative offsets. With index 2 and tablePosition 100, the int at
            // 108 is read and 108 is added to it.
            int entryPosition = holder.buffer.getInt(elementPosition) + elementPosition;
            ByteBuffer byteBuffer = holder.buffer;
            accessor.buffer = byteBuffer;
            if (byteBuffer != null) {
                accessor.rootOffset = entryPosition;
                // The table start minus the signed int stored there locates its vtable. The
                // vtable's first short is its length.
                accessor.vtableOffset = entryPosition - byteBuffer.getInt(entryPosition);
                accessor.vtableLength = accessor.buffer.getShort(accessor.vtableOffset);
            } else {
                accessor.rootOffset = 0;
                accessor.vtableOffset = 0;
                accessor.vtableLength = 0;
            }
        }
        return accessor;
    }

    private int getId() {
        BufferTable table = accessor();
        // Slot 4 is the id field, and a missing field reads as 0.
        int offset = table.readShort(4);
        return offset != 0 ? table.buffer.getInt(offset + table.rootOffset) : 0;
    }

    private int getCodepointsLength() {
        BufferTable table = accessor();
        int offset = table.readShort(16);
        if (offset != 0) {
            int fieldPosition = offset + table.rootOffset;
            int vectorStart = table.buffer.getInt(fieldPosition) + fieldPosition;
            // The vector's element count is the int stored at its start.
            return table.buffer.getInt(vectorStart);
        }
        return 0;
    }

    /**
     * i is not checked against the vector length, so callers must keep it below
     * getCodepointsLength().
     */
    public final int getCodepoints(int i) {
        BufferTable table = accessor();
        int offset = table.readShort(16);
        if (offset != 0) {
            ByteBuffer buffer = table.buffer;
            int fieldPosition = offset + table.rootOffset;
            // skip the vector's length prefix
            return buffer.getInt(i * 4 + (buffer.getInt(fieldPosition) + fieldPosition + 4));
        }
        return 0;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        // Values print in lowercase hex without padding, so 255 prints as "ff".
        builder.append(super.toString()).append(", id:").append(Integer.toHexString(getId())).append(", codepoints:");
        int count = getCodepointsLength();
        for (int i = 0; i < count; i++) {
            // Each element call re-runs accessor, so the table is located again for every
            // codepoint.
            builder.append(Integer.toHexString(getCodepoints(i))).append(" ");
        }
        return builder.toString();
    }
}
