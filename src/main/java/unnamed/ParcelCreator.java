/*
 * Reads back what ParcelWriter wrote: kind 1 a StateParcel, kind 11 an AccountInfoParcel. An
 * object opens with header id 20293 and its length; each field opens with a word whose low 16 bits
 * are its id and whose high 16 bits its size, or 0xFFFF with the size in the next int. Unknown
 * fields are skipped, absent ones stay 0 or null, and reading past the object's end is refused.
 */
package unnamed;

import android.accounts.Account;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class ParcelCreator implements Parcelable.Creator {
    public final byte kind;

    public ParcelCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        int header = parcel.readInt();
        if ((header & 0xFFFF) != 20293) {
            throw new BadParcelableException("Expected object header. Got 0x" + Integer.toHexString(header));
        }
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        int end = start + size;
        if (end < start || end > parcel.dataSize()) {
            throw new BadParcelableException("Size read is invalid start=" + start + " end=" + end);
        }
        int[] ints = new int[5];
        Object[] objects = new Object[5];
        while (parcel.dataPosition() < end) {
            int field = parcel.readInt();
            int id = field & 0xFFFF;
            if (this.kind == 11 && (id == 2 || id == 4)) {
                objects[id] = readParcelable(parcel, field, id == 2 ? Account.CREATOR : GoogleSignInAccount.CREATOR);
            } else if (id == 1 || id == 2 || (this.kind == 11 && id == 3)) {
                int intSize = readSize(parcel, field);
                if (intSize != 4) {
                    throw new BadParcelableException("Expected size 4 got " + intSize);
                }
                ints[id] = parcel.readInt();
            } else {
                int skip = readSize(parcel, field);
                parcel.setDataPosition(parcel.dataPosition() + skip);
            }
        }
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Overread allowed size end=" + end);
        }
        if (this.kind == 1) {
            return new StateParcel(ints[2], ints[1] != 0);
        }
        return new AccountInfoParcel(ints[1], (Account) objects[2], ints[3], (GoogleSignInAccount) objects[4]);
    }

    @Override
    public Object[] newArray(int size) {
        switch (this.kind) {
            case 1:
                return new StateParcel[size];
            case 11:
                return new AccountInfoParcel[size];
            default:
                throw new IllegalStateException("Unknown parcel kind " + this.kind);
        }
    }

    private static int readSize(Parcel parcel, int header) {
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : (header >>> 16) & 0xFFFF;
    }

    private static Object readParcelable(Parcel parcel, int header, Parcelable.Creator creator) {
        int size = readSize(parcel, header);
        int position = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Object value = creator.createFromParcel(parcel);
        parcel.setDataPosition(position + size);
        return value;
    }
}
