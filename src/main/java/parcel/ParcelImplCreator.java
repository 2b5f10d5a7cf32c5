/*
 * Parcelable creator that rebuilds ParcelImpl instances from a Parcel and allocates ParcelImpl
 * arrays.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class ParcelImplCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    return new ParcelImpl(in);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ParcelImpl[size];
  }
}
