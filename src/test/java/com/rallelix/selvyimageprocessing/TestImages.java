/*
 * Draws synthetic inputs for the detector tests: an ARGB bitmap and an NV21 frame holding the same
 * light rectangle on a dark ground. It also gives the rectangle's expected corner list and a
 * tolerant quad comparison. Tests feed the images to the detectors and compare the eight returned
 * values with corners(CARD) through assertQuad.
 */
package com.rallelix.selvyimageprocessing;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;

/** Images the tests draw themselves: a light card-shaped rectangle on a dark ground. */
public final class TestImages {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;
    /** A landscape ID card, 343 x 216 (85.6 : 54). */
    public static final Rect CARD = new Rect(100, 100, 443, 316);
    public static final int LIGHT = 0xFFE0E0E0;
    public static final int DARK = 0xFF202020;

    private TestImages() {
    }

    public static Bitmap bitmap(int width, int height, Rect card) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i lies at column i % width and row i / width; a null card gives an all-dark
            // image.
            pixels[i] = card != null && card.contains(i % width, i / width) ? LIGHT : DARK;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public static Bitmap cardBitmap() {
        return bitmap(WIDTH, HEIGHT, CARD);
    }

    /** An NV21 frame whose luminance plane holds the card. */
    public static byte[] nv21(int width, int height, Rect card) {
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes, so
        // 640x480 needs 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // Chroma bytes are the neutral 128, leaving the frame grey; luma inside the card
            // matches the channel value of LIGHT and outside matches DARK.
            frame[i] = (byte) (i >= width * height ? 128
                    : card != null && card.contains(i % width, i / width) ? 0xE0 : 0x20);
        }
        return frame;
    }

    /** The rect's corners clockwise from the top-left, as the library gives them. */
    public static int[] corners(Rect r) {
        // Rect.contains leaves out the right and bottom edges, so the last lit pixels sit one
        // short of them; CARD gives 100,100 442,100 442,315 100,315.
        return new int[]{r.left, r.top, r.right - 1, r.top, r.right - 1, r.bottom - 1, r.left, r.bottom - 1};
    }

    public static void assertQuad(int[] expected, int[] actual) {
        for (int i = 0; i < 8; i++) {
            // Each coordinate may be off by up to 4 pixels; both arrays must hold at least eight
            // values.
            assertEquals("value " + i, expected[i], actual[i], 4);
        }
    }
}
