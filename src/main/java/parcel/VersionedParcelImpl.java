/*
 * Reads and writes the fields of a versioned object in an android.os.Parcel. Each field is framed
 * as a size int, an id int, then the payload. Writing reserves the size slot and fills it in when
 * the next field begins. Reading hops from frame to frame until it reaches the requested id or
 * passes it.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import cache.SimpleCache;

public final class VersionedParcelImpl extends ParcelBase {
  public final Parcel mParcel;
  public final int mParcelEnd;
  public final int mParcelStart;
  public int mParcelPosition;
  public final String mPrefix;
  public final SparseIntArray offsetMap = new SparseIntArray();
  public int mFieldId = -1;
  public int nextFieldId = -1;

  public VersionedParcelImpl(Parcel parcel) {
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new SimpleCache(), new SimpleCache(), new SimpleCache());
  }

  public VersionedParcelImpl(Parcel parcel, int start, int end, String prefix,
      SimpleCache inputCache, SimpleCache outputCache, SimpleCache serializerCache) {
    super(inputCache, outputCache, serializerCache);
    mParcel = parcel;
    mParcelStart = start;
    mParcelEnd = end;
    mParcelPosition = start;
    mPrefix = prefix;
  }

  @Override
  public final VersionedParcelImpl createSubParcel() {
    // The child shares the Parcel and caches. It starts at the current data position and ends at
    // mParcelPosition, or at this parcel's end if nothing has been read yet.
    return new VersionedParcelImpl(mParcel, mParcel.dataPosition(), mParcelPosition == mParcelStart
        ? mParcelEnd : mParcelPosition, mPrefix + "  ", inputCache, outputCache, serializerCache);
  }

  @Override
  public final void setOutputField(int fieldId) {
    if (mFieldId >= 0) {
      // Write the size of the previous field into its reserved slot
      int fieldStart = offsetMap.get(mFieldId);
      int currentPosition = mParcel.dataPosition();
      mParcel.setDataPosition(fieldStart);
      // The size counts from the slot itself, so it includes the 8 header bytes: a slot at 100
      // with the cursor now at 120 records 20.
      mParcel.writeInt(currentPosition - fieldStart);
      mParcel.setDataPosition(currentPosition);
    }
    mFieldId = fieldId;
    offsetMap.put(mFieldId, mParcel.dataPosition());
    mParcel.writeInt(0);
    mParcel.writeInt(mFieldId);
  }

  @Override
  public final boolean seekField(int fieldId) {
    while (mParcelPosition < mParcelEnd) {
      if (nextFieldId == fieldId) {
        return true;
      }

      // Gives up once the last id read sorts after the wanted one as decimal text. With 5 read and
      // 10 wanted, "5" sorts after "10", so it returns false.
      if (String.valueOf(nextFieldId).compareTo(String.valueOf(fieldId)) > 0) {
        return false;
      }

      mParcel.setDataPosition(mParcelPosition);
      int size = mParcel.readInt();
      nextFieldId = mParcel.readInt();
      // The stored size covers the header, so the position lands on the next frame's size slot.
      mParcelPosition += size;
    }
    return nextFieldId == fieldId;
  }

}
