package androidx.versionedparcelable;

import android.os.Parcelable;

/**
 * The fields-by-id store that c implements over a Parcel: each field is opened with c(id) and its
 * writers, closed with b(), and found again with b(id) and its readers.
 */
public abstract class b {
   public abstract boolean b(int fieldId);

   public abstract void c(int fieldId);

   public abstract void b();

   protected abstract b c();

   public abstract void a(byte[] bytes);

   public abstract void a(int value);

   public abstract void a(String value);

   public abstract void a(Parcelable parcelable);

   public abstract int d();

   public abstract String e();

   public abstract byte[] f();

   public abstract <T extends Parcelable> T g();
}
