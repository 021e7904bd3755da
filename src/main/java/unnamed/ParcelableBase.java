/*
 * Base of the safe parcels: they describe no special contents and write themselves.
 */
package unnamed;

import android.os.Parcelable;

public abstract class ParcelableBase implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
