/*
 * Covers ClientFactory's choice of backend and a headered parcel format. ParcelWriter writes
 * numbered fields, and the CREATOR readers of StateParcel and AccountInfoParcel read them back,
 * skipping unknown fields and rejecting malformed input. It also checks how
 * LifecycleCallbackFragment saves and restores its callbacks. Raw parcel words are compared
 * through ints, which reads the whole parcel and rewinds it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.internal.LifecycleCallback;
import java.util.Arrays;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParcelsTest {

    private static Object backend(ClientOptions options) {
        Context context = RuntimeEnvironment.getApplication();
        // The factory takes a supplier of the context; the test reaches into the built client for
        // its backend.
        return ((ClientWrapper) new ClientFactory(() -> context).create(options)).backend;
    }

    @Test
    public void clientFactoryPicksLegacyWithoutPlayServices() {
        // With no services package installed, the option flag alone picks the backend.
        assertTrue(backend(new ClientOptions("k", false)) instanceof LegacyClientBackend);
        assertTrue(backend(new ClientOptions("k", true)) instanceof ServicesClientBackend);
        // forKey returns one shared instance per key.
        assertSame(SharedStates.forKey("k"), SharedStates.forKey("k"));
        assertNotSame(SharedStates.forKey("k"), SharedStates.forKey("j"));
    }

    @Test
    public void playServicesVersionThreshold() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        for (int version : new int[]{204699999, 204700000}) {
            info.versionCode = version;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            Object backend = backend(new ClientOptions("k", false));
            // An installed package below 204700000 keeps the legacy backend. At 204700000 the
            // services backend is used even though the flag is false.
            assertEquals(version == 204700000, backend instanceof ServicesClientBackend);
        }
    }

    private static int[] ints(Parcel p) {
        // Rewinding after the read lets the caller parse the same parcel from the start.
        int[] out = new int[p.dataSize() / 4];
        p.setDataPosition(0);
        for (int i = 0; i < out.length; i++) {
            out[i] = p.readInt();
        }
        p.setDataPosition(0);
        return out;
    }

    @Test
    public void stateParcelRoundTrips() {
        Parcel p = Parcel.obtain();
        new StateParcel(7, true).writeToParcel(p, 0);
        assertArrayEquals(new int[]{-45243, 16, 262145, 1, 262146, 7}, ints(p));
        StateParcel back = StateParcel.CREATOR.createFromParcel(p);
        assertEquals(7, back.count);
        assertTrue(back.flag);
        // Reading consumes exactly the 24 bytes written, the six words above.
        assertEquals(24, p.dataPosition());
    }

    @Test
    public void accountInfoParcelRoundTripsWithAndWithoutObjects() {
        Account account = new Account("a@b.c", "com.example");
        GoogleSignInAccount gsa = GoogleSignInAccount.createDefault();
        Parcel p = Parcel.obtain();
        new AccountInfoParcel(3, account, 5, gsa).writeToParcel(p, 0);
        p.writeInt(99);
        p.setDataPosition(0);
        AccountInfoParcel back = AccountInfoParcel.CREATOR.createFromParcel(p);
        // The extra 99 after the object is still readable, so the reader stops at the object's
        // end.
        assertEquals(99, p.readInt());
        assertEquals(Arrays.asList(3, account, 5, gsa), Arrays.asList(back.accountType, back.account, back.flags, back.signInAccount));
        Parcel empty = Parcel.obtain();
        new AccountInfoParcel(1, null, 0, null).writeToParcel(empty, 0);
        // 24 bytes is the size of a two-int object, so the null account and null sign-in account
        // write no fields.
        assertEquals(24, empty.dataSize());
        empty.setDataPosition(0);
        back = AccountInfoParcel.CREATOR.createFromParcel(empty);
        assertEquals(1, back.accountType);
        assertNull(back.account);
        assertNull(back.signInAccount);
    }

    @Test
    public void arraysAndListsKeepNullElements() {
        Parcel p = Parcel.obtain();
        ParcelWriter.writeParcelableArray(p, 5, new Parcelable[]{new StateParcel(1, false), null}, 0);
        Parcel q = Parcel.obtain();
        ParcelWriter.writeParcelableList(q, 5, Arrays.asList(new StateParcel(1, false), null));
        // None of these null values writes anything; that is why q's words match p's words below.
        ParcelWriter.writeString(q, 3, null);
        ParcelWriter.writeParcelable(q, 3, null, 0);
        ParcelWriter.writeParcelableArray(q, 3, null, 0);
        ParcelWriter.writeParcelableList(q, 3, null);
        assertArrayEquals(new int[]{-65531, 36, 2, 24, -45243, 16, 262145, 0, 262146, 1, 0}, ints(p));
        // Writing an array or a list gives the same words. The null element keeps its place
        // instead of being dropped.
        assertArrayEquals(ints(p), ints(q));
    }

    @Test
    public void readerSkipsUnknownFieldsAndRefusesBadInput() {
        Parcel p = Parcel.obtain();
        // beginHeader returns the start position so finishHeader can patch the length once the
        // fields are written.
        int start = ParcelWriter.beginHeader(p, 20293);
        ParcelWriter.writeString(p, 9, "zz");
        ParcelWriter.writeHeaderInt(p, 2, 4);
        p.writeInt(5);
        ParcelWriter.finishHeader(p, start);
        p.setDataPosition(4);
        // The patched length word is the data size minus the two header words.
        assertEquals(p.dataSize() - 8, p.readInt());
        p.setDataPosition(0);
        // Field 9 is unknown and skipped; field 2 is read as 5; the flag field is absent, so flag
        // keeps false. Reading ends exactly at the end of the data.
        StateParcel s = StateParcel.CREATOR.createFromParcel(p);
        assertEquals(5, s.count);
        assertFalse(s.flag);
        assertEquals(p.dataSize(), p.dataPosition());
        int[][] bad = {{-65531, 0}, {-45243, 100}, {-45243, 8, 524289, 0, 0}, {-45243, 4, 262145, 1}};
        for (int[] words : bad) {
            Parcel b = Parcel.obtain();
            for (int w : words) {
                b.writeInt(w);
            }
            b.setDataPosition(0);
            // Each of these short word sequences must be rejected with BadParcelableException.
            assertThrows(BadParcelableException.class, () -> StateParcel.CREATOR.createFromParcel(b));
        }
    }

    @Test
    public void callbacksAreSavedAndRestoredAsPerKeyBundles() {
        LifecycleCallbackFragment f = new LifecycleCallbackFragment();
        f.callbacks.put("k", new LifecycleCallback(null) {});
        f.callbacks.put("j", new LifecycleCallback(null) {});
        Bundle saved = new Bundle();
        f.onSaveInstanceState(saved);
        // Each callback's key gets its own Bundle in the saved state, and these callbacks save
        // nothing into theirs.
        assertEquals(Set.of("k", "j"), saved.keySet());
        assertTrue(saved.getBundle("k").isEmpty());
        LifecycleCallbackFragment restored = new LifecycleCallbackFragment();
        restored.callbacks.putAll(f.callbacks);
        // Restoring from the saved bundle and then from null does not throw.
        restored.onCreate(saved);
        restored.onCreate(null);
        restored.callbacks.put("n", null);
        // A null callback under "n" makes onResume throw.
        assertThrows(NullPointerException.class, restored::onResume);
    }
}
