/*
 * Runs ImageController's static methods on synthetic cards from TestImages. These cover area
 * search on NV21 frames and bitmaps, similarity tracking across frames, cropping, perspective
 * correction, rotation and a blur score. Type flags OR an orientation with a document type.
 * Returned corners are eight ints, clockwise from the top-left, compared within 4 pixels.
 */
package com.rallelix.selvyimageprocessing.idcard;

import static com.rallelix.selvyimageprocessing.TestImages.*;
import static com.rallelix.selvyimageprocessing.idcard.ImageController.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageControllerTest {
    /**
     * Names both an orientation and a document type; the orientation flag alone is refused below.
     */
    private static final int LANDSCAPE_ID = ORIENTATION_LANDSCAPE | TYPE_ID_CARD;

    @Test
    public void findsTheAreaOnAPreviewFrame() {
        // Without type flags and at rotation 0, the corners come back in frame coordinates.
        assertQuad(corners(CARD), findAreaOnPreview(nv21(WIDTH, HEIGHT, CARD), WIDTH, HEIGHT, 0));

        // At 90 degrees the display is portrait: a card upright on it stands tall in the frame, and
        // its corners come back turned with the frame, (x, y) to (HEIGHT - y, x).
        Rect tall = new Rect(200, 60, 416, 403);
        // The tall rect is 216x343 in the frame; its frame corner (200, 402) becomes (78, 200),
        // the top-left corner on the portrait display.
        int[] turned = findAreaOnPreview(nv21(WIDTH, HEIGHT, tall), LANDSCAPE_ID, WIDTH, HEIGHT, 90);
        assertQuad(new int[]{HEIGHT - 402, 200, HEIGHT - 60, 200, HEIGHT - 60, 415, HEIGHT - 402, 415}, turned);
        // Turned 90 degrees, CARD is 216 wide and 343 tall on the display, the wrong shape for a
        // landscape card, so nothing is found.
        assertNull(findAreaOnPreview(nv21(WIDTH, HEIGHT, CARD), LANDSCAPE_ID, WIDTH, HEIGHT, 90));

        // An orientation without a document type gives null, and so does an empty frame, rather
        // than throwing.
        assertNull(findAreaOnPreview(nv21(WIDTH, HEIGHT, CARD), ORIENTATION_LANDSCAPE, WIDTH, HEIGHT, 0));
        assertNull(findAreaOnPreview(new byte[0], WIDTH, HEIGHT, 0));
    }

    @Test
    public void findsTheAreaInABitmap() {
        assertQuad(corners(CARD), findArea(cardBitmap(), null));
        // With a guide rect only the rect and its margin are searched; corners are in the whole image.
        assertQuad(corners(CARD), findArea(cardBitmap(), new Rect(90, 90, 450, 320)));
        // A guide away from the card finds nothing.
        assertNull(findArea(cardBitmap(), new Rect(450, 300, 600, 400)));
    }

    @Test
    public void checkAreaSimilarComparesWithThePreviousArea() {
        byte[] frame = nv21(WIDTH, HEIGHT, CARD);
        // docInfo carries the previous area from call to call; it starts all zero, so the first
        // call answers different and fills it with the found corners.
        int[] docInfo = new int[SIZE_DOC_AREA_ARRAY];
        assertEquals(FIND_AREA_DIFFERENT, checkAreaSimilar(frame, WIDTH, HEIGHT, 0, docInfo));
        assertQuad(corners(CARD), docInfo);
        // The same frame again matches the stored corners.
        assertEquals(FIND_AREA_SIMILAR, checkAreaSimilar(frame, WIDTH, HEIGHT, 0, docInfo));

        Rect moved = new Rect(CARD);
        moved.offset(150, 150);
        // The similar answer below shows that this call also stored the moved card's corners in
        // docInfo.
        assertEquals(FIND_AREA_DIFFERENT, checkAreaSimilar(nv21(WIDTH, HEIGHT, moved), WIDTH, HEIGHT, 0, docInfo));
        // A guide rect searches its own area; corners come back in the frame.
        assertEquals(FIND_AREA_SIMILAR, checkAreaSimilar(nv21(WIDTH, HEIGHT, moved), LANDSCAPE_ID, WIDTH, HEIGHT, 0,
                docInfo, new Rect(200, 200, 640, 480), false));
        // A frame with no card fails.
        assertEquals(FIND_AREA_FAIL, checkAreaSimilar(nv21(WIDTH, HEIGHT, null), WIDTH, HEIGHT, 0, docInfo));
        // A guide rect reaching outside the frame, left at -10, fails even though the card is in
        // view.
        assertEquals(FIND_AREA_FAIL, checkAreaSimilar(frame, LANDSCAPE_ID, WIDTH, HEIGHT, 0, docInfo,
                new Rect(-10, 0, 100, 100), false));
    }

    @Test
    public void makesTheCroppedImage() {
        Bitmap fromGuide = makeCroppedImage(cardBitmap(), CARD, null, false);
        // Cropped from the guide rect, the result is 2000x1270 and its centre pixel is the card's
        // light colour.
        assertEquals(2000, fromGuide.getWidth());
        assertEquals(1270, fromGuide.getHeight());
        assertEquals(LIGHT, fromGuide.getPixel(1000, 635));

        int[] c = corners(CARD);
        PointF[] quad = {new PointF(c[0], c[1]), new PointF(c[2], c[3]), new PointF(c[4], c[5]), new PointF(c[6], c[7])};
        // From corner points instead, the height is the same, and pixel (20, 20) near the corner
        // is light, so the crop follows the card's edges.
        Bitmap fromQuad = makeCroppedImage(cardBitmap(), null, quad, false);
        assertEquals(1270, fromQuad.getHeight());
        assertEquals(LIGHT, fromQuad.getPixel(20, 20));

        // Neither a rect nor a quad gives null, and so does a rect with no card in it.
        assertNull(makeCroppedImage(cardBitmap(), null, null, false));
        assertNull(makeCroppedImage(cardBitmap(), new Rect(450, 300, 600, 400), null, false));
    }

    @Test
    public void perspectiveRotateCropAndBlur() {
        Bitmap card = perspectiveBitmap(cardBitmap(), corners(CARD), 400, false);
        // At width 400 the ID card comes out 400 * 1270 / 2000 = 254 tall, the same proportions as
        // makeCroppedImage.
        assertEquals(254, card.getHeight());
        Bitmap page = perspectiveBitmap(cardBitmap(), ORIENTATION_PORTRAIT | TYPE_DOCUMENT_A4, corners(CARD), 400, false);
        // Naming portrait A4 gives a different height from the same corners.
        assertEquals(543, page.getHeight());
        // A 640x10 strip is refused.
        assertNull(perspectiveBitmap(cardBitmap(), new int[]{0, 0, WIDTH, 0, WIDTH, 10, 0, 10}, 400, false));

        Bitmap source = cardBitmap();
        // Passing true recycles the source; turning by -90 swaps width and height.
        Bitmap rotated = rotateImage(source, -90, true);
        assertTrue(source.isRecycled());
        assertEquals(HEIGHT, rotated.getWidth());
        assertEquals(WIDTH, rotated.getHeight());

        Bitmap cropped = cropBitmap(cardBitmap(), CARD, false);
        // Cropping to CARD gives its 343 px width, starting on a light pixel.
        assertEquals(CARD.width(), cropped.getWidth());
        assertEquals(LIGHT, cropped.getPixel(0, 0));

        double blur = getBlurValue(nv21(WIDTH, HEIGHT, CARD), WIDTH, HEIGHT);
        // The sharp-edged card frame scores strictly between 0 and 1; a null frame gives exactly
        // 1.0.
        assertTrue(blur > 0 && blur < 1);
        assertEquals(1.0, getBlurValue(null, WIDTH, HEIGHT), 0);
    }
}
