/*
 * Writes a long or an object for a FieldDescriptor, returning a FieldWriter for chained calls.
 */
package unnamed;

import java.io.IOException;

public interface FieldWriter {
  FieldWriter writeLong(FieldDescriptor field, long value) throws IOException;
  FieldWriter writeObject(FieldDescriptor field, Object value) throws IOException;
}
