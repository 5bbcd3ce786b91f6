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
        out.c(1);
        out.a(42);
        out.c(2);
        out.a("skipped");
        out.c(3);
        out.a("text");
        out.c(4);
        out.a(new byte[]{1, 2, 3});
        out.c(5);
        out.a((byte[]) null);
        out.c(6);
        out.a(new Rect(1, 2, 3, 4));
        out.c(7);
        b nested = out.c();
        nested.c(70);
        nested.a(700);
        nested.b();
        out.b();

        parcel.setDataPosition(0);
        b in = new c(parcel);
        assertTrue(in.b(1));
        assertEquals(42, in.d());
        assertTrue(in.b(3));
        assertEquals("text", in.e());
        assertTrue(in.b(4));
        assertArrayEquals(new byte[]{1, 2, 3}, in.f());
        assertTrue(in.b(5));
        assertNull(in.f());
        assertTrue(in.b(6));
        assertEquals(new Rect(1, 2, 3, 4), in.g());
        assertTrue(in.b(7));
        b nestedIn = in.c();
        assertTrue(nestedIn.b(70));
        assertEquals(700, nestedIn.d());
        assertFalse(in.b(9));
        parcel.recycle();
    }
}
