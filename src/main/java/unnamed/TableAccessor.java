/*
 * One emoji metadata entry: slot 4 is the id, slot 16 the codepoints vector.
 */
package unnamed;

public final class TableAccessor extends BufferTable {
}
