/*
 * Runs each ColorEnhancement filter on the card image and checks single pixels. (10, 10) lies in
 * the dark background, of value 0x20, and (300, 200) inside the light card, of value 0xE0, as the
 * brightness and contrast numbers show. The TIFF test writes files and parses their headers with
 * tag and read to check compression, bit depth, resolution and the strip's first bytes.
 */
package com.rallelix.selvyimageprocessing;

import static com.rallelix.selvyimageprocessing.TestImages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ColorEnhancementTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so every test starts from a fresh card and an
     * empty dst.
     */
    private final Bitmap card = cardBitmap();
    private final Bitmap dst = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

    private static int gray(int value) {
        return Color.rgb(value, value, value);
    }

    @Test
    public void binarization() {
        // At threshold 0xE0 the card's 0xE0 pixel turns white, so a value equal to the threshold
        // counts as white, while 0x20 turns black.
        ColorEnhancement.getBinarizationImage(card, dst, 0xE0);
        assertEquals(Color.WHITE, dst.getPixel(300, 200));
        assertEquals(Color.BLACK, dst.getPixel(10, 10));

        // Adaptive: a pixel darker than its 5x5 mean less c turns black, as beside the card's edge.
        ColorEnhancement.imageProcessBinarizationAdaptive(card, dst, 5, 5);
        assertEquals(Color.WHITE, dst.getPixel(300, 200));
        assertEquals(Color.BLACK, dst.getPixel(99, 200));
    }

    @Test
    public void brightnessAndContrast() {
        ColorEnhancement.imageProcessBrightness(card, dst, 20);
        // 0x20 plus 20 is 52, which is 0x34.
        assertEquals(gray(0x34), dst.getPixel(10, 10));

        // Contrast -50 halves the distance from 128: 0x20 becomes 80 and 0xE0 becomes 176.
        ColorEnhancement.imageProcessContrast(card, dst, -50);
        assertEquals(gray(80), dst.getPixel(10, 10));
        assertEquals(gray(176), dst.getPixel(300, 200));
        ColorEnhancement.imageProcessContrastBrightness(card, dst, -50, 10);
        // The same contrast step as above gives 80, and brightness 10 then gives 90.
        assertEquals(gray(90), dst.getPixel(10, 10));
    }

    @Test
    public void softenSharpenAndAuto() {
        // Level 1 is a 3x3 box: on the card's left edge one dark column meets two light ones.
        ColorEnhancement.imageProcessSoften(card, dst, 1);
        // That is (32 + 448) / 3 = 160.
        assertEquals(gray((0x20 + 2 * 0xE0) / 3), dst.getPixel(100, 200));

        ColorEnhancement.imageProcessSharpen(card, dst, 1);
        // Sharpening overshoots on both sides of the edge, past the original 0x20 and 0xE0, while
        // a flat interior pixel keeps its value.
        assertTrue(Color.red(dst.getPixel(99, 200)) < 0x20);
        assertTrue(Color.red(dst.getPixel(100, 200)) > 0xE0);
        assertEquals(LIGHT, dst.getPixel(300, 200));

        ColorEnhancement.imageProcessAuto(card, dst);
        // Auto stretches the range so that the darkest value becomes black and the lightest
        // becomes white.
        assertEquals(Color.BLACK, dst.getPixel(10, 10));
        assertEquals(Color.WHITE, dst.getPixel(300, 200));
    }

    @Test
    public void removeBackgroundTurnsPaperWhiteInPlace() {
        Bitmap page = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        page.eraseColor(gray(0xC0));
        for (int y = 90; y < 110; y++) {
            for (int x = 90; x < 110; x++) {
                page.setPixel(x, y, DARK);
            }
        }
        // Works on the bitmap it is given; there is no separate output bitmap.
        ColorEnhancement.removeBackground(page);
        assertEquals(Color.WHITE, page.getPixel(20, 20));
        assertTrue(Color.red(page.getPixel(100, 100)) < 0x40);
    }

    /** Reads a TIFF tag's value, or for a rational tag numerator / denominator. */
    private static double tag(ByteBuffer tiff, int wanted) {
        // The first IFD's offset sits at byte 4. The IFD starts with its entry count, and each
        // 12-byte entry holds the tag, the type, the count, and then the value or an offset to it.
        int ifd = tiff.getInt(4);
        for (int i = 0; i < tiff.getShort(ifd); i++) {
            int entry = ifd + 2 + i * 12;
            if ((tiff.getShort(entry) & 0xFFFF) != wanted) continue;
            switch (tiff.getShort(entry + 2)) {
                // Type 3 is SHORT, stored in the value field itself. Type 5 is RATIONAL, two
                // 32-bit ints at the offset. Any other type is read as a 32-bit value.
                case 3: return tiff.getShort(entry + 8) & 0xFFFF;
                case 5: int at = tiff.getInt(entry + 8);
                    return (double) tiff.getInt(at) / tiff.getInt(at + 4);
                default: return tiff.getInt(entry + 8);
            }
        }
        // -1 marks a missing tag, which no assertion accepts.
        return -1;
    }

    private static ByteBuffer read(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A TIFF opens with II for little-endian or MM for big-endian, so the two bytes must
        // match.
        assertEquals(bytes[0], bytes[1]);
        return ByteBuffer.wrap(bytes).order(bytes[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    @Test
    public void saveToTiff() throws Exception {
        File binary = folder.newFile("binary.tif");
        // The 300 and 200 end up as the X and Y resolutions.
        assertTrue(ColorEnhancement.imageProcessSaveToTiff(card, binary.getPath(), ColorEnhancement.TIFF_SAVE_BINARY_IMAGE, 300, 200));
        ByteBuffer tiff = read(binary);
        assertEquals(4, tag(tiff, 259), 0);   // CCITT G4
        assertEquals(1, tag(tiff, 258), 0);   // 1 bit a sample
        assertEquals(300, tag(tiff, 282), 0.01);
        assertEquals(200, tag(tiff, 283), 0.01);

        File jpeg2000 = folder.newFile("jpeg2000.tif");
        // With 0, 0 the resolution comes from the bitmap's density, as the assertions below check.
        assertTrue(ColorEnhancement.imageProcessSaveToTiff(card, jpeg2000.getPath(), ColorEnhancement.TIFF_SAVE_JPEG2000, 0, 0));
        tiff = read(jpeg2000);
        assertEquals(34712, tag(tiff, 259), 0);
        assertTrue(card.getDensity() > 0);
        assertEquals(card.getDensity(), tag(tiff, 282), 0.01);
        // The strip is a JPEG 2000 codestream: it opens with the SOC and SIZ markers.
        int strip = (int) tag(tiff, 273);
        // The codestream's markers are big-endian whatever the TIFF's own byte order, so the
        // buffer is switched before reading.
        assertEquals(0xFF4FFF51, tiff.order(ByteOrder.BIG_ENDIAN).getInt(strip));

        // Mode 3 is not a known save mode, and a path in a missing directory cannot be written;
        // both calls return false.
        assertFalse(ColorEnhancement.imageProcessSaveToTiff(card, folder.newFile().getPath(), 3, 0, 0));
        assertFalse(ColorEnhancement.imageProcessSaveToTiff(card, folder.getRoot() + "/missing/x.tif",
                ColorEnhancement.TIFF_SAVE_BINARY_IMAGE, 0, 0));
    }
}
