package app.lamp.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentTabHost$SavedState;

/**
 * Parcelable creator that rebuilds FragmentTabHost saved state from a parcel.
 */
public final class TabHostStateCreator implements Parcelable.Creator {
	public final Object createFromParcel(Parcel parcel) {
		return new FragmentTabHost$SavedState(parcel, (byte) 0);
	}

	public final Object[] newArray(int size) {
		return new FragmentTabHost$SavedState[size];
	}
}
