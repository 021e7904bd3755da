/*
 * Parcelable carrying an account type, an Account, flags and a GoogleSignInAccount. writeToParcel
 * lays them out as fields 1 to 4 inside one header, whose length ParcelWriter patches at the end.
 */
package unnamed;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class AccountInfoParcel extends ParcelableBase {
    public static final Parcelable.Creator<AccountInfoParcel> CREATOR = new ParcelCreator((byte) 11);
    public final int accountType;
    public final Account account;
    public final int flags;
    public final GoogleSignInAccount signInAccount;

    public AccountInfoParcel(int accountType, Account account, int flags, GoogleSignInAccount signInAccount) {
        this.accountType = accountType;
        this.account = account;
        this.flags = flags;
        this.signInAccount = signInAccount;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int parcelFlags) {
        int beginHeader = ParcelWriter.beginHeader(parcel, 20293);
        // Fixed-size int field: the id and the 4-byte size share one int, followed by the value
        // itself.
        ParcelWriter.writeHeaderInt(parcel, 1, 4);
        parcel.writeInt(this.accountType);
        // A null account writes nothing, so field 2 is simply absent; field 4 behaves the same
        // way.
        ParcelWriter.writeParcelable(parcel, 2, this.account, parcelFlags);
        ParcelWriter.writeHeaderInt(parcel, 3, 4);
        parcel.writeInt(this.flags);
        ParcelWriter.writeParcelable(parcel, 4, this.signInAccount, parcelFlags);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
