package app.lamp.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentState;

/**
 * Parcelable creator that rebuilds FragmentState from a parcel; newArray must return the matching
 * array type.
 */
public final class FragmentStateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new FragmentState(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FragmentState[size];
    }
}
