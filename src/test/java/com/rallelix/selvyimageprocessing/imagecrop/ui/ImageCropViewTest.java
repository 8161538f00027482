/*
 * Drives ImageCropView with a solid-colour 600x300 image in a 400x400 view, sending synthetic
 * touches straight to onTouchEvent. Tests read the image matrix, the crop rect and the quad
 * points, and check what getCroppedBitmap returns in each CROP_MODE. Screen points map to image
 * points as image = (screen - (0, 100)) * 1.5, the inverse of the fit in the class comment.
 */
package com.rallelix.selvyimageprocessing.imagecrop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.rallelix.selvyimageprocessing.imagecrop.ui.ImageCropView.CROP_MODE;

/**
 * A 600x300 image in a 400x400 view: fitted at scale 2/3 to 400x200, 100 px from the top.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCropViewTest {
    private static final int COLOR = 0xFF3366CC;
    private ImageCropView view;

    @Before
    public void setUp() {
        Bitmap image = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        // With one colour, any opaque pixel in a crop must equal COLOR, and areas outside a shape
        // show up as transparent.
        image.eraseColor(COLOR);
        view = new ImageCropView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(image);
        // Layout after setting the bitmap fits the image; the view is never attached to a window.
        view.layout(0, 0, 400, 400);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Calls onTouchEvent directly, so touches reach the view without a window or event
        // dispatch.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private float[] imageMatrix() {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void imageIsFittedCentredAndPansOnlyWithinTheView() {
        float[] values = imageMatrix();
        // 400 / 600 = 2/3 is smaller than 400 / 300, so the width fills the view; the height
        // becomes 300 * 2/3 = 200, leaving (400 - 200) / 2 = 100 above.
        assertEquals(2f / 3, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(0, values[Matrix.MTRANS_X], 0.01f);
        assertEquals(100, values[Matrix.MTRANS_Y], 0.01f);

        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // The drag of (150, 180) must not move a fitted image.
        touch(MotionEvent.ACTION_MOVE, 350, 380);
        assertEquals(0, imageMatrix()[Matrix.MTRANS_X], 0.01f);
        assertEquals(100, imageMatrix()[Matrix.MTRANS_Y], 0.01f);
        touch(MotionEvent.ACTION_UP, 350, 380);
    }

    @Test
    public void rectModeGivesTheDefaultCropRect() {
        view.setCropMode(CROP_MODE.RECT, null);
        assertEquals(new RectF(100, 100, 300, 200), view.getCropRect());
        // The crop is exactly the rect's 200x100 size, so the rect is in image pixels.
        Bitmap cropped = view.getCroppedBitmap();
        assertEquals(200, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        assertEquals(COLOR, cropped.getPixel(10, 10));
    }

    @Test
    public void rectEntireModeGivesTheWholeImage() {
        view.setCropMode(CROP_MODE.RECT_ENTIRE, null);
        Bitmap cropped = view.getCroppedBitmap();
        // The full 600x300 source comes back, not its 400x200 size on screen.
        assertEquals(600, cropped.getWidth());
        assertEquals(300, cropped.getHeight());
    }

    @Test
    public void modeChosenBeforeTheFirstLayoutFitsTheImage() {
        view = new ImageCropView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        // The mode is set before any layout, and the first layout must still fit the image so the
        // entire-image crop covers it.
        view.setCropMode(CROP_MODE.RECT_ENTIRE, null);
        view.layout(0, 0, 400, 400);
        assertEquals(600, view.getCroppedBitmap().getWidth());
    }

    @Test
    public void lassoDrawnByTouchCropsToItsShape() {
        view.setCropMode(CROP_MODE.LASSO, null);
        // A diamond around the view's centre (200, 200), the image's (300, 150), radius 60 on screen.
        float[][] corners = {{200, 140}, {260, 200}, {200, 260}, {140, 200}, {200, 140}};
        // Starts at the top corner, then moves in five equal steps along each side.
        touch(MotionEvent.ACTION_DOWN, 200, 140);
        for (int side = 0; side < 4; side++) {
            for (int step = 1; step <= 5; step++) {
                float t = step / 5f;
                float x = corners[side][0] + (corners[side + 1][0] - corners[side][0]) * t;
                float y = corners[side][1] + (corners[side + 1][1] - corners[side][1]) * t;
                // The last step would land back on the start; instead the gesture ends at (160,
                // 180), a third of the way along the fourth side.
                if (side == 3 && step == 5) {
                    touch(MotionEvent.ACTION_UP, 160, 180);
                } else {
                    touch(MotionEvent.ACTION_MOVE, x, y);
                }
            }
        }

        Bitmap cropped = view.getCroppedBitmap();
        // The 60 px screen radius becomes 90 image pixels at scale 2/3, so the crop, the diamond's
        // bounding box, is 180x180.
        assertEquals(180, cropped.getWidth(), 2);
        assertEquals(180, cropped.getHeight(), 2);
        // The box's corners lie outside the diamond and are transparent, while its centre is
        // COLOR.
        assertEquals(Color.TRANSPARENT, cropped.getPixel(5, 5));
        assertEquals(Color.TRANSPARENT, cropped.getPixel(cropped.getWidth() - 5, cropped.getHeight() - 5));
        assertEquals(COLOR, cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2));
    }

    @Test
    public void quadrangleDefaultsToTheMiddleTwoThirds() {
        view.setCropMode(CROP_MODE.QUADRANGLE, null);
        // The default corners sit at 1/6 and 5/6 of each side: 600 / 6 = 100 and 500 across, 300 /
        // 6 = 50 and 250 down, clockwise from the top-left.
        PointF[] points = view.getCroppedQuadPoints();
        assertPoint(100, 50, points[0]);
        assertPoint(500, 50, points[1]);
        assertPoint(500, 250, points[2]);
        assertPoint(100, 250, points[3]);

        Bitmap cropped = view.getCroppedBitmap();
        // The crop spans 500 - 100 = 400 pixels, and (200, 100) lies inside the quad.
        assertEquals(400, cropped.getWidth());
        assertEquals(COLOR, cropped.getPixel(200, 100));
    }

    @Test
    public void quadranglePointsAreKeptAndCornersDrag() {
        PointF[] given = {new PointF(60, 30), new PointF(540, 45), new PointF(510, 270), new PointF(90, 255)};
        view.setCropMode(CROP_MODE.QUADRANGLE, given);
        // The points passed in are kept as image coordinates.
        assertPoint(540, 45, view.getCroppedQuadPoints()[1]);

        // Corner 0 is on screen at (40, 120); a drag of (20, 20) moves it 30 image pixels each way.
        touch(MotionEvent.ACTION_DOWN, 40, 120);
        touch(MotionEvent.ACTION_MOVE, 60, 140);
        touch(MotionEvent.ACTION_UP, 60, 140);

        PointF[] points = view.getCroppedQuadPoints();
        // 60 + 30 = 90 and 30 + 30 = 60, while the other three corners stay where they were.
        assertPoint(90, 60, points[0]);
        assertPoint(540, 45, points[1]);
        assertPoint(510, 270, points[2]);
        assertPoint(90, 255, points[3]);
        // Outside the quad the cropped bitmap is transparent.
        assertEquals(Color.TRANSPARENT, view.getCroppedBitmap().getPixel(2, 220));
    }

    @Test
    public void untouchableViewKeepsItsShape() {
        view.setCropMode(CROP_MODE.QUADRANGLE, null);
        view.setTouchable(false);
        // (66.7, 133.3) is corner 0 on screen: 100 * 2/3 and 50 * 2/3 + 100. With touch off,
        // dragging it must leave the corner at (100, 50).
        touch(MotionEvent.ACTION_DOWN, 66.7f, 133.3f);
        touch(MotionEvent.ACTION_MOVE, 120, 180);
        touch(MotionEvent.ACTION_UP, 120, 180);
        assertPoint(100, 50, view.getCroppedQuadPoints()[0]);
    }

    @Test
    public void switchingModesDropsTheOldShape() {
        view.setCropMode(CROP_MODE.QUADRANGLE, null);
        // Each mode switch drops the previous shape. With no lasso drawn, the crop is the whole
        // 600-wide image.
        view.setCropMode(CROP_MODE.RECT, null);
        assertNull(view.getCroppedQuadPoints());
        assertNotNull(view.getCropRect());
        view.setCropMode(CROP_MODE.LASSO, null);
        assertNull(view.getCropRect());
        assertEquals(600, view.getCroppedBitmap().getWidth());
    }

    private static void assertPoint(float x, float y, PointF point) {
        // One pixel of tolerance per axis allows for rounding in the float screen-to-image
        // mapping.
        assertEquals(x, point.x, 1f);
        assertEquals(y, point.y, 1f);
    }
}
