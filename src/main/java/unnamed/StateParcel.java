/*
 * Parcelable holding a flag and a count, written as two tagged fields inside a length header and
 * read back by ParcelCreator kind 1.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class StateParcel extends ParcelableBase {
    public static final Parcelable.Creator<StateParcel> CREATOR = new ParcelCreator((byte) 1);
    public final boolean flag;
    public final int count;

    public StateParcel(int count, boolean flag) {
        this.flag = flag;
        this.count = count;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        int beginHeader = ParcelWriter.beginHeader(dest, 20293);
        // Field 1 is the flag as a 4-byte int, 1 or 0, and field 2 is the count, so the reader
        // must use the same ids. finishHeader fills in the length after both are written.
        ParcelWriter.writeHeaderInt(dest, 1, 4);
        dest.writeInt(this.flag ? 1 : 0);
        ParcelWriter.writeHeaderInt(dest, 2, 4);
        dest.writeInt(this.count);
        ParcelWriter.finishHeader(dest, beginHeader);
    }
}
