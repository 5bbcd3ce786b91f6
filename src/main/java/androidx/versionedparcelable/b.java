package androidx.versionedparcelable;

import android.os.Parcelable;

/**
 * The fields-by-id store that c implements over a Parcel: each field is opened with
 * setOutputField(id) and its writers, closed with closeField(), and found again with readField(id)
 * and its readers.
 */
public abstract class b {
   public abstract boolean readField(int fieldId);

   public abstract void setOutputField(int fieldId);

   public abstract void closeField();

   protected abstract b createSubParcel();

   public abstract void writeByteArray(byte[] bytes);

   public abstract void writeInt(int value);

   public abstract void writeString(String value);

   public abstract void writeParcelable(Parcelable parcelable);

   public abstract int readInt();

   public abstract String readString();

   public abstract byte[] readByteArray();

   public abstract <T extends Parcelable> T readParcelable();
}
