/*
 * Small string joins shared by the address parser, the GATT callback and the voice code, and the
 * field descriptions and error of the encoders that have no encoder for a type. A description is
 * a tag type with its number; register records it. annotate, withTag, finish and unsupportedType
 * are the serializers' names for describe, renumber, register and newError.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DigitJoiner {
    /** The registered descriptions, each a Map.Entry of tag type and number. */
    public static final List<Object> REGISTERED = Collections.synchronizedList(new ArrayList<>());

    private DigitJoiner() {}

    public static String join(String prefix, String middle, String suffix) {
        return prefix + middle + suffix;
    }

    /** prefix first, then the number, as in "write_133". */
    public static String join(int n, String prefix) {
        return prefix + n;
    }

    /** Attaches a tag, or the number of another description, to a tag type. */
    public static Object describe(Class<?> type, Object tag) {
        int number = tag instanceof Map.Entry ? (Integer) ((Map.Entry<?, ?>) tag).getValue() : ((FieldTag) tag).tag();
        return new AbstractMap.SimpleImmutableEntry<Class<?>, Integer>(type, number);
    }

    public static Object renumber(Object description, int number) {
        return new AbstractMap.SimpleImmutableEntry<>(((Map.Entry<?, ?>) description).getKey(), number);
    }

    public static void register(Object description) {
        REGISTERED.add(description);
    }

    public static RuntimeException newError(Object value) {
        return new RuntimeException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }

    public static Object annotate(Class<?> type, Object tag) {
        return describe(type, tag);
    }

    public static Object withTag(Object description, int number) {
        return renumber(description, number);
    }

    public static void finish(Object description) {
        register(description);
    }

    public static RuntimeException unsupportedType(Object value) {
        return newError(value);
    }
}
