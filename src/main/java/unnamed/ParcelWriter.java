/*
 * Writes fields into a Parcel, each introduced by an int that carries its field id.
 * Variable-length fields open with beginHeader, which leaves a zero length slot. They close with
 * finishHeader, which rewinds to patch that slot with the byte count written in between. Each
 * finishHeader must receive the position its matching beginHeader returned. Null values write no
 * header, so the field is simply absent.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class ParcelWriter {
    public static void writeParcelable(Parcel parcel, int fieldId, Parcelable parcelable, int flags) {
        if (parcelable == null) {
            return;
        }
        int beginHeader = beginHeader(parcel, fieldId);
        parcelable.writeToParcel(parcel, flags);
        finishHeader(parcel, beginHeader);
    }

    public static void writeString(Parcel parcel, int fieldId, String value) {
        if (value == null) {
            return;
        }
        int beginHeader = beginHeader(parcel, fieldId);
        parcel.writeString(value);
        finishHeader(parcel, beginHeader);
    }

    public static void writeParcelableArray(Parcel parcel, int fieldId, Parcelable[] parcelables, int flags) {
        if (parcelables == null) {
            return;
        }
        int beginHeader = beginHeader(parcel, fieldId);
        int length = parcelables.length;
        parcel.writeInt(length);
        for (int index = 0; index < length; index++) {
            Parcelable parcelable = parcelables[index];
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                // Presence marker, then a length slot that is patched after the element is written.
                int markerPosition = parcel.dataPosition();
                parcel.writeInt(1);
                int elementStart = parcel.dataPosition();
                parcelable.writeToParcel(parcel, flags);
                int elementEnd = parcel.dataPosition();
                parcel.setDataPosition(markerPosition);
                // The 1 written above is overwritten here with the element's byte length, so a
                // present element reads as its size and a null one as 0.
                parcel.writeInt(elementEnd - elementStart);
                parcel.setDataPosition(elementEnd);
            }
        }
        finishHeader(parcel, beginHeader);
    }

    public static void writeParcelableList(Parcel parcel, int fieldId, List list) {
        if (list == null) {
            return;
        }
        int beginHeader = beginHeader(parcel, fieldId);
        int size = list.size();
        parcel.writeInt(size);
        for (int index = 0; index < size; index++) {
            Parcelable parcelable = (Parcelable) list.get(index);
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                int markerPosition = parcel.dataPosition();
                parcel.writeInt(1);
                int elementStart = parcel.dataPosition();
                // List elements are always written with flags 0, while the array form passes the
                // caller's flags.
                parcelable.writeToParcel(parcel, 0);
                int elementEnd = parcel.dataPosition();
                parcel.setDataPosition(markerPosition);
                parcel.writeInt(elementEnd - elementStart);
                parcel.setDataPosition(elementEnd);
            }
        }
        finishHeader(parcel, beginHeader);
    }

    public static int beginHeader(Parcel parcel, int fieldId) {
        // ORing with -65536 fills the upper 16 bits, unlike writeHeaderInt's packed size; the 0
        // after it is the length slot.
        parcel.writeInt(fieldId | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void finishHeader(Parcel parcel, int headerEnd) {
        int dataPosition = parcel.dataPosition();
        // headerEnd - 4 is the length slot: a header opened at 100 returns 108, and after 24 bytes
        // of data the position is 132, so 24 goes at 104 and writing resumes at 132.
        parcel.setDataPosition(headerEnd - 4);
        parcel.writeInt(dataPosition - headerEnd);
        parcel.setDataPosition(dataPosition);
    }

    public static void writeHeaderInt(Parcel parcel, int fieldId, int size) {
        // Packs size into the upper 16 bits and the id into the lower 16: id 1 with size 4 gives
        // 0x00040001.
        parcel.writeInt((size << 16) | fieldId);
    }
}
