/*
 * Writes seven fields into one Parcel through c, then reads back six of them by id through a
 * second c on the same Parcel. It covers an int, a string, a byte array, a null byte array, a
 * Parcelable and a nested sub-parcel. It also checks that an unknown id is reported as absent.
 */
package androidx.versionedparcelable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelFieldsTest {

    @Test
    public void fieldsWrittenByIdAreReadBackById() {
        Parcel parcel = Parcel.obtain();
        b out = new c(parcel);
        out.setOutputField(1);
        out.writeInt(42);
        // Field 2 is never read back, so readField(3) has to step over it.
        out.setOutputField(2);
        out.writeString("skipped");
        out.setOutputField(3);
        out.writeString("text");
        out.setOutputField(4);
        out.writeByteArray(new byte[]{1, 2, 3});
        out.setOutputField(5);
        out.writeByteArray(null);
        out.setOutputField(6);
        out.writeParcelable(new Rect(1, 2, 3, 4));
        out.setOutputField(7);
        // The sub-parcel's field 70 is closed before the outer field 7, in nesting order.
        b nested = out.createSubParcel();
        nested.setOutputField(70);
        nested.writeInt(700);
        nested.closeField();
        out.closeField();

        // Rewinding to 0 lets a fresh reader see exactly what the writer produced.
        parcel.setDataPosition(0);
        b in = new c(parcel);
        assertTrue(in.readField(1));
        assertEquals(42, in.readInt());
        assertTrue(in.readField(3));
        assertEquals("text", in.readString());
        assertTrue(in.readField(4));
        assertArrayEquals(new byte[]{1, 2, 3}, in.readByteArray());
        assertTrue(in.readField(5));
        assertNull(in.readByteArray());
        assertTrue(in.readField(6));
        assertEquals(new Rect(1, 2, 3, 4), in.readParcelable());
        assertTrue(in.readField(7));
        b nestedIn = in.createSubParcel();
        assertTrue(nestedIn.readField(70));
        assertEquals(700, nestedIn.readInt());
        // An id that was never written gives false rather than an exception.
        assertFalse(in.readField(9));
        parcel.recycle();
    }
}
