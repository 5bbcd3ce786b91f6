package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

class c extends b {
   private final SparseIntArray positionLookup = new SparseIntArray();
   private int currentField;
   private final int end;
   private final Parcel parcel;
   private final String prefix;
   private int nextRead;
   private final int offset;

   c(Parcel parcel) {
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
   }

   c(Parcel parcel, int start, int end, String prefix) {
      this.currentField = -1;
      this.nextRead = 0;
      this.parcel = parcel;
      this.offset = start;
      this.end = end;
      this.nextRead = this.offset;
      this.prefix = prefix;
   }

   // Each field is stored as its size, its id, then its data.
   private int readUntilField(int fieldId) {
      int position;
      while(true) {
         position = this.nextRead;
         int end = this.end;
         int result = -1;
         if(position < end) {
            this.parcel.setDataPosition(position);
            position = this.parcel.readInt();
            int id = this.parcel.readInt();
            this.nextRead += position;
            if(id != fieldId) {
               continue;
            }

            result = this.parcel.dataPosition();
         }

         position = result;
         break;
      }

      return position;
   }

   public boolean readField(int fieldId) {
      boolean positioned;
      boolean found = false;
      check: {
         int position = this.readUntilField(fieldId);
         if(position == -1) {
            positioned = false;
         } else {
            this.parcel.setDataPosition(position);
            positioned = true;
         }

         if(!positioned) {
            break check;
         }

         found = true;
      }

      return found;
   }

   public void setOutputField(int fieldId) {
      this.closeField();
      this.currentField = fieldId;
      this.positionLookup.put(fieldId, this.parcel.dataPosition());
      this.writeInt(0);
      this.writeInt(fieldId);
   }

   public void closeField() {
      int offset = this.currentField;
      if(offset >= 0) {
         offset = this.positionLookup.get(offset);
         int position = this.parcel.dataPosition();
         this.parcel.setDataPosition(offset);
         this.parcel.writeInt(position - offset);
         this.parcel.setDataPosition(position);
      }

   }

   protected b createSubParcel() {
      Parcel parcel = this.parcel;
      int start = parcel.dataPosition();
      int end;
      if(this.nextRead == this.offset) {
         end = this.end;
      } else {
         end = this.nextRead;
      }

      return new c(parcel, start, end, this.prefix + "  ");
   }

   public void writeByteArray(byte[] bytes) {
      if(bytes != null) {
         this.parcel.writeInt(bytes.length);
         this.parcel.writeByteArray(bytes);
      } else {
         this.parcel.writeInt(-1);
      }

   }

   public void writeInt(int value) {
      this.parcel.writeInt(value);
   }

   public void writeString(String value) {
      this.parcel.writeString(value);
   }

   public void writeParcelable(Parcelable parcelable) {
      this.parcel.writeParcelable(parcelable, 0);
   }

   public int readInt() {
      return this.parcel.readInt();
   }

   public String readString() {
      return this.parcel.readString();
   }

   public byte[] readByteArray() {
      int length = this.parcel.readInt();
      byte[] bytes;
      if(length < 0) {
         bytes = null;
      } else {
         bytes = new byte[length];
         this.parcel.readByteArray(bytes);
      }

      return bytes;
   }

   public <T extends Parcelable> T readParcelable() {
      return this.parcel.readParcelable(this.getClass().getClassLoader());
   }
}
