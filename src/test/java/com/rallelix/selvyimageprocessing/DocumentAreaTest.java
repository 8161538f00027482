/*
 * Checks how DocumentArea finds a document's corners, in a bitmap or in an NV21 preview frame,
 * whole or within a crop. The found corners must match the drawn card. A wrong shape or
 * orientation gives FIND_RECT_WRONG and leaves the eight-int output zeroed, and an empty image
 * gives FIND_FAIL.
 */
package com.rallelix.selvyimageprocessing;

import static com.rallelix.selvyimageprocessing.TestImages.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentAreaTest {
    /**
     * The type and orientation flags are added into one id.
     */
    private static final int LANDSCAPE_ID = DocumentArea.FIND_IDCARD + DocumentArea.FIND_ORIENTATION_HORIZONTAL;

    @Test
    public void findsTheCardInABitmap() {
        int[] plain = new int[8];
        int[] compare = new int[8];
        int[] histogram = new int[8];
        // Each finder fills its own array, so a value left by one cannot hide a miss by another.
        assertEquals(DocumentArea.FIND_SUCCESS, DocumentArea.find(LANDSCAPE_ID, cardBitmap(), false, true, plain));
        assertEquals(DocumentArea.FIND_SUCCESS, DocumentArea.find_compare(LANDSCAPE_ID, cardBitmap(), true, true, compare));
        assertEquals(DocumentArea.FIND_SUCCESS, DocumentArea.find_compare_useHistogram(LANDSCAPE_ID, cardBitmap(), false, histogram));
        assertQuad(corners(CARD), plain);
        assertQuad(corners(CARD), compare);
        assertQuad(corners(CARD), histogram);
    }

    @Test
    public void typeAndOrientationDecide() {
        int[] out = new int[8];
        // A landscape card asked for as portrait, or a square asked for as any document, is wrong.
        assertEquals(DocumentArea.FIND_RECT_WRONG, DocumentArea.find(
                DocumentArea.FIND_IDCARD + DocumentArea.FIND_ORIENTATION_VERTICAL, cardBitmap(), false, false, out));
        assertEquals(DocumentArea.FIND_RECT_WRONG, DocumentArea.find(
                DocumentArea.FIND_ALL, bitmap(WIDTH, HEIGHT, new Rect(150, 100, 450, 400)), false, false, out));
        assertArrayEquals(new int[8], out);
        // A4 (297:210) is taken by FIND_DOCUMENT and by FIND_ALL, in either orientation.
        Bitmap page = bitmap(WIDTH, HEIGHT, new Rect(150, 50, 447, 260));
        assertEquals(DocumentArea.FIND_SUCCESS, DocumentArea.find(DocumentArea.FIND_DOCUMENT, page, false, false, out));
        assertEquals(DocumentArea.FIND_SUCCESS, DocumentArea.find(DocumentArea.FIND_ALL, page, false, false, out));
        // A plain image holds nothing.
        assertEquals(DocumentArea.FIND_FAIL, DocumentArea.find(LANDSCAPE_ID, bitmap(WIDTH, HEIGHT, null), false, false, out));
    }

    @Test
    public void innerRectangleSkipsShapesThatTouchTheBorder() {
        // 343 wide and 216 tall, starting at x = 0, so it touches the left border.
        Bitmap touching = bitmap(WIDTH, HEIGHT, new Rect(0, 100, 343, 316));
        int[] out = new int[8];
        assertEquals(DocumentArea.FIND_SUCCESS, DocumentArea.find_compare_useHistogram(LANDSCAPE_ID, touching, false, out));
        // With the last flag true, shapes touching the border are dropped, which leaves nothing to
        // find.
        assertEquals(DocumentArea.FIND_FAIL, DocumentArea.find_compare_useHistogram(LANDSCAPE_ID, touching, true, out));
    }

    @Test
    public void findsTheCardInAPreviewFrame() {
        byte[] frame = nv21(WIDTH, HEIGHT, CARD);
        int[] plain = new int[8];
        int[] histogram = new int[8];
        assertEquals(DocumentArea.FIND_SUCCESS, DocumentArea.findOnPreview(LANDSCAPE_ID, frame, WIDTH, HEIGHT, 1, false, false, plain));
        assertEquals(DocumentArea.FIND_SUCCESS, DocumentArea.findOnPreview_compareHistogram(LANDSCAPE_ID, frame, WIDTH, HEIGHT, histogram));
        assertQuad(corners(CARD), plain);
        assertQuad(corners(CARD), histogram);

        // The crop forms give corners relative to the crop area.
        int[] cropped = new int[8];
        int[] croppedHistogram = new int[8];
        // Offsetting CARD by the crop's start of 50, 60 gives where the corners should be
        // reported.
        int[] expected = corners(new Rect(CARD.left - 50, CARD.top - 60, CARD.right - 50, CARD.bottom - 60));
        assertEquals(DocumentArea.FIND_SUCCESS, DocumentArea.findOnPreviewCrop(LANDSCAPE_ID, frame, WIDTH, HEIGHT, 1,
                50, 60, 500, 400, false, false, cropped));
        assertEquals(DocumentArea.FIND_SUCCESS, DocumentArea.findOnPreviewCrop_compareHistogram(LANDSCAPE_ID, frame, WIDTH, HEIGHT,
                50, 60, 500, 400, croppedHistogram));
        assertQuad(expected, cropped);
        assertQuad(expected, croppedHistogram);

        // A crop area that misses the card finds nothing.
        assertEquals(DocumentArea.FIND_FAIL, DocumentArea.findOnPreviewCrop(LANDSCAPE_ID, frame, WIDTH, HEIGHT, 1,
                450, 0, 640, 480, false, false, cropped));
    }

    @Test
    public void perspectiveImageAndAspectRatio() {
        // 100 by 63 stays close to the card's aspect ratio, so the warp fills the output with the
        // card.
        Bitmap output = Bitmap.createBitmap(100, 63, Bitmap.Config.ARGB_8888);
        DocumentArea.getPerspectiveImage(cardBitmap(), output, corners(CARD));
        assertEquals(LIGHT, output.getPixel(2, 2));
        // Light pixels near two opposite corners show that the warp reaches both ends of the
        // output.
        assertEquals(LIGHT, output.getPixel(97, 60));

        // The ratio is width over height of the corner quad, 342 by 215 for the card.
        assertEquals(342f / 215f, DocumentArea.getAspectRatio(corners(CARD), WIDTH, HEIGHT), 0.001f);

        // The model load and release are only checked to complete without throwing.
        DocumentArea.loadIDCardVerticesModel();
        DocumentArea.releaseIDCardVerticesModel();
    }
}
