/*
 * Checks the blur scores of BlurDetection. For every variant (bitmap or raw bytes, built-in or
 * given 3x3 kernel), the sharp card must score lower than its blurred copy, scores must stay above
 * 0 and at most 1, and an image without edges must score 1.
 */
package com.rallelix.selvyimageprocessing;

import static com.rallelix.selvyimageprocessing.TestImages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlurDetectionTest {
    /**
     * A 4-neighbour Laplacian whose weights sum to 0, so flat areas give no response and only
     * edges do.
     */
    private static final int[] LAPLACIAN = {0, 1, 0, 1, -4, 1, 0, 1, 0};

    private static Bitmap blurred(Bitmap sharp) {
        // Shrinking by ten with filtering and scaling back drops detail finer than about ten
        // pixels while keeping the size, so both images are scored at the same dimensions.
        Bitmap small = Bitmap.createScaledBitmap(sharp, sharp.getWidth() / 10, sharp.getHeight() / 10, true);
        return Bitmap.createScaledBitmap(small, sharp.getWidth(), sharp.getHeight(), true);
    }

    /** The bitmap as interleaved RGB bytes. */
    private static byte[] rgb(Bitmap bitmap) {
        // Assumes a bitmap of WIDTH x HEIGHT.
        int[] pixels = new int[WIDTH * HEIGHT];
        bitmap.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        byte[] bytes = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            // Each ARGB int gives three bytes: red, green, then blue. The cast keeps the low 8
            // bits and alpha is dropped, so 0xFF20E0C0 becomes 0x20, 0xE0, 0xC0.
            bytes[i * 3] = (byte) (pixels[i] >> 16);
            bytes[i * 3 + 1] = (byte) (pixels[i] >> 8);
            bytes[i * 3 + 2] = (byte) pixels[i];
        }
        return bytes;
    }

    private static void assertSharper(double sharp, double blurred) {
        // A lower score means sharper; the message shows both values on failure.
        assertTrue(sharp + " < " + blurred, sharp < blurred);
        assertTrue(sharp > 0 && blurred <= 1);
    }

    @Test
    public void aSharpImageScoresLowerThanABlurredCopy() {
        Bitmap sharp = cardBitmap();
        Bitmap blurred = blurred(sharp);
        assertSharper(BlurDetection.getBlurValue(sharp, false, false), BlurDetection.getBlurValue(blurred, false, false));
        assertSharper(BlurDetection.getBlurValue(sharp, true, false), BlurDetection.getBlurValue(blurred, true, false));
        assertSharper(BlurDetection.getBlurValue(sharp, false, true), BlurDetection.getBlurValue(blurred, false, true));
        assertSharper(BlurDetection.getBlurValue_convolve3x3(sharp, LAPLACIAN),
                BlurDetection.getBlurValue_convolve3x3(blurred, LAPLACIAN));

        byte[] sharpBytes = rgb(sharp);
        byte[] blurredBytes = rgb(blurred);
        assertSharper(BlurDetection.getBlurValue2(sharpBytes, WIDTH, HEIGHT), BlurDetection.getBlurValue2(blurredBytes, WIDTH, HEIGHT));
        assertSharper(BlurDetection.getBlurValue2_convolve3x3(sharpBytes, WIDTH, HEIGHT, LAPLACIAN),
                BlurDetection.getBlurValue2_convolve3x3(blurredBytes, WIDTH, HEIGHT, LAPLACIAN));
    }

    @Test
    public void aPlainImageOrAZeroMaskIsFullyBlurred() {
        assertEquals(1.0, BlurDetection.getBlurValue(bitmap(WIDTH, HEIGHT, null), false, false), 1e-9);
        // An all-zero kernel gives no response anywhere, which scores as fully blurred even on the
        // sharp card.
        assertEquals(1.0, BlurDetection.getBlurValue_convolve3x3(cardBitmap(), new int[9]), 1e-9);
        // A preview frame is read by its luminance plane.
        assertTrue(BlurDetection.getBlurValue2(nv21(WIDTH, HEIGHT, CARD), WIDTH, HEIGHT) < 1.0);
    }
}
