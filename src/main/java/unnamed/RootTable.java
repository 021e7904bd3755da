/*
 * The emoji metadata list at a buffer's root: slot 4 is the version, slot 6 the vector of entries.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RootTable extends BufferTable {

    /** Reads the root table whose offset is stored at the buffer's position. */
    public static RootTable getRoot(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        RootTable root = new RootTable();
        root.buffer = bb;
        root.rootOffset = bb.getInt(bb.position()) + bb.position();
        root.vtableOffset = root.rootOffset - bb.getInt(root.rootOffset);
        root.vtableLength = bb.getShort(root.vtableOffset);
        return root;
    }

    public int listLength() {
        return vectorLength(6);
    }
}
