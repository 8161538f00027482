/*
 * Checks that BitmapEdit keeps one stored image between calls. saveBitmapToNative loads it;
 * rotate, crop, resize, perspective and find each work on the current stored result;
 * getBitmapFromNativeImage reads it back; and releaseNativeImage empties it. Each step's
 * assertions depend on the steps before it.
 */
package com.rallelix.selvyimageprocessing;

import static com.rallelix.selvyimageprocessing.TestImages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapEditTest {
    /**
     * The type and orientation flags are added into one id, here a horizontal ID card.
     */
    private static final int LANDSCAPE_ID = DocumentArea.FIND_IDCARD + DocumentArea.FIND_ORIENTATION_HORIZONTAL;

    /** A 40x30 dark image with a red pixel at (1, 2). */
    private static Bitmap marked() {
        Bitmap bitmap = bitmap(40, 30, null);
        bitmap.setPixel(1, 2, Color.RED);
        return bitmap;
    }

    @Test
    public void editsTheStoredImage() {
        BitmapEdit edit = new BitmapEdit();
        edit.saveBitmapToNative(marked());

        // A clockwise quarter turn sends (x, y) to (height - 1 - y, x): 40x30 becomes 30x40, and
        // the red pixel at (1, 2) lands at (27, 1).
        edit.rotateNativeImage(90);
        Bitmap rotated = edit.getBitmapFromNativeImage();
        assertEquals(30, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        assertEquals(Color.RED, rotated.getPixel(27, 1));

        // Cropping to x 20..30 and y 0..10 moves (27, 1) to (7, 1), which shows that the crop acts
        // on the rotated image.
        edit.cropNativeImage(new Rect(20, 0, 30, 10));
        assertEquals(Color.RED, edit.getBitmapFromNativeImage().getPixel(7, 1));

        // The 10x10 crop is stretched to 20x5, so the aspect ratio is not kept.
        edit.resizeNativeImage(20, 5);
        Bitmap resized = edit.getBitmapFromNativeImage();
        assertEquals(20, resized.getWidth());
        assertEquals(5, resized.getHeight());

        edit.releaseNativeImage();
        // After release, both reading and finding see no image: the result is null and FIND_FAIL.
        assertNull(edit.getBitmapFromNativeImage());
        assertEquals(DocumentArea.FIND_FAIL, edit.findNativeImage(LANDSCAPE_ID, new int[8], false, false));
    }

    @Test
    public void otherAnglesTurnOntoACanvasThatHoldsTheResult() {
        BitmapEdit edit = new BitmapEdit();
        edit.saveBitmapToNative(bitmap(100, 100, null));
        edit.rotateNativeImage(45);
        // A 100x100 image turned by 45 degrees needs 100 * (cos 45 + sin 45), about 141.4 pixels,
        // hence 141 within 2.
        assertEquals(141, edit.getBitmapFromNativeImage().getWidth(), 2);
        edit.releaseNativeImage();
    }

    @Test
    public void perspectiveMapsTheQuadOntoTheWholeImage() {
        BitmapEdit edit = new BitmapEdit();
        edit.saveBitmapToNative(cardBitmap());
        edit.perspectiveNativeImage(corners(CARD), 200, 126);
        Bitmap card = edit.getBitmapFromNativeImage();
        assertEquals(200, card.getWidth());
        assertEquals(126, card.getHeight());
        // Both the centre and a point 3 pixels in from the corner are light, so the quad fills the
        // whole 200x126 output.
        assertEquals(LIGHT, card.getPixel(100, 63));
        assertEquals(LIGHT, card.getPixel(3, 3));
        edit.releaseNativeImage();
    }

    @Test
    public void findsTheCardInTheStoredImage() {
        BitmapEdit edit = new BitmapEdit();
        edit.saveBitmapToNative(cardBitmap());
        int[] plain = new int[8];
        int[] compare = new int[8];
        int[] histogram = new int[8];
        // The three finders fill separate arrays, and all of them must match the card's corners.
        assertEquals(DocumentArea.FIND_SUCCESS, edit.findNativeImage(LANDSCAPE_ID, plain, true, true));
        assertEquals(DocumentArea.FIND_SUCCESS, edit.findCompareNativeImage(LANDSCAPE_ID, compare, false, false, true));
        assertEquals(DocumentArea.FIND_SUCCESS, edit.findCompareUseHistogramNativeImage(LANDSCAPE_ID, histogram, false));
        assertQuad(corners(CARD), plain);
        assertQuad(corners(CARD), compare);
        assertQuad(corners(CARD), histogram);
        edit.releaseNativeImage();
    }
}
