package app.lamp.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManagerState;

/**
 * Rebuilds FragmentManagerState from a parcel; newArray returns an array of the given length with
 * null entries.
 */
public final class FragmentManagerStateCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        return new FragmentManagerState(parcel);
    }

    public final Object[] newArray(int i) {
        return new FragmentManagerState[i];
    }

    public FragmentManagerStateCreator() {
        super();
    }
}
