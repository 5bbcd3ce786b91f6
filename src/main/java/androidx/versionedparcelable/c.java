package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

class c extends b {
   private final SparseIntArray a = new SparseIntArray();
   private int f;
   private final int d;
   private final Parcel b;
   private final String e;
   private int g;
   private final int c;

   c(Parcel parcel) {
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
   }

   c(Parcel parcel, int start, int end, String prefix) {
      this.f = -1;
      this.g = 0;
      this.b = parcel;
      this.c = start;
      this.d = end;
      this.g = this.c;
      this.e = prefix;
   }

   // Each field is stored as its size, its id, then its data.
   private int d(int fieldId) {
      int position;
      while(true) {
         position = this.g;
         int end = this.d;
         int result = -1;
         if(position < end) {
            this.b.setDataPosition(position);
            position = this.b.readInt();
            int id = this.b.readInt();
            this.g += position;
            if(id != fieldId) {
               continue;
            }

            result = this.b.dataPosition();
         }

         position = result;
         break;
      }

      return position;
   }

   public boolean b(int fieldId) {
      boolean positioned;
      boolean found = false;
      check: {
         int position = this.d(fieldId);
         if(position == -1) {
            positioned = false;
         } else {
            this.b.setDataPosition(position);
            positioned = true;
         }

         if(!positioned) {
            break check;
         }

         found = true;
      }

      return found;
   }

   public void c(int fieldId) {
      this.b();
      this.f = fieldId;
      this.a.put(fieldId, this.b.dataPosition());
      this.a(0);
      this.a(fieldId);
   }

   public void b() {
      int offset = this.f;
      if(offset >= 0) {
         offset = this.a.get(offset);
         int position = this.b.dataPosition();
         this.b.setDataPosition(offset);
         this.b.writeInt(position - offset);
         this.b.setDataPosition(position);
      }

   }

   protected b c() {
      Parcel parcel = this.b;
      int start = parcel.dataPosition();
      int end;
      if(this.g == this.c) {
         end = this.d;
      } else {
         end = this.g;
      }

      return new c(parcel, start, end, this.e + "  ");
   }

   public void a(byte[] bytes) {
      if(bytes != null) {
         this.b.writeInt(bytes.length);
         this.b.writeByteArray(bytes);
      } else {
         this.b.writeInt(-1);
      }

   }

   public void a(int value) {
      this.b.writeInt(value);
   }

   public void a(String value) {
      this.b.writeString(value);
   }

   public void a(Parcelable parcelable) {
      this.b.writeParcelable(parcelable, 0);
   }

   public int d() {
      return this.b.readInt();
   }

   public String e() {
      return this.b.readString();
   }

   public byte[] f() {
      int length = this.b.readInt();
      byte[] bytes;
      if(length < 0) {
         bytes = null;
      } else {
         bytes = new byte[length];
         this.b.readByteArray(bytes);
      }

      return bytes;
   }

   public <T extends Parcelable> T g() {
      return this.b.readParcelable(this.getClass().getClassLoader());
   }
}
