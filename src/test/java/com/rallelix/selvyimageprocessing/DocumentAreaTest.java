package com.rallelix.selvyimageprocessing;

import static com.rallelix.selvyimageprocessing.TestImages.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentAreaTest {
    private static final int LANDSCAPE_ID = DocumentArea.FIND_IDCARD + DocumentArea.FIND_ORIENTATION_HORIZONTAL;

    @Test
    public void findsTheCardInABitmap() {
        int[] out = new int[8];
        assertEquals(DocumentArea.FIND_SUCCESS, DocumentArea.find(LANDSCAPE_ID, cardBitmap(), false, true, out));
        assertQuad(corners(CARD), out);
        System.out.println(java.util.Arrays.toString(out));
    }
}
