/*
 * Keeps an off-screen ARGB bitmap the size of the camera preview, lets callers draw into it
 * through getOverlayCanvas, and paints it over the preview scaled by the matrix. setMatrix must
 * run after layout, because it derives the bitmap size from the view's size. Callers then draw,
 * clear with clearOverlayCanvas and call invalidateOverlay to show the result.
 */
package com.rallelix.selvyimageprocessing.camera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;

/**
 * A transparent view laid over the camera preview. Callers draw on its canvas in preview pixels;
 * the drawing is shown scaled by the matrix CameraView sets (laid-out size over preview size).
 */
public class CameraOverlayView extends View {
    private Matrix mCanvasMatrix;
    private Bitmap mOverlayBitmap;
    private Canvas mOverlayCanvas;

    public CameraOverlayView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Sets the preview-to-screen matrix. The canvas is sized to the laid-out size over the scale,
     * that is the preview size, and is made anew when that size changes.
     */
    public void setMatrix(Matrix matrix) {
        mCanvasMatrix = matrix;

        float[] values = new float[9];
        matrix.getValues(values);
        // Dividing the laid-out size by the scale recovers the preview size: a view 1080 pixels
        // wide with a scale of 1.6875 gives a bitmap 640 pixels wide.
        int width = Math.round(getWidth() / values[Matrix.MSCALE_X]);
        int height = Math.round(getHeight() / values[Matrix.MSCALE_Y]);
        // Before layout getWidth is 0, so no bitmap is made, but the matrix is still kept.
        if (width <= 0 || height <= 0) {
            return;
        }

        // A call with the same size keeps the bitmap and what was drawn on it. A new size replaces
        // the canvas, so callers should fetch getOverlayCanvas again rather than keep the old one.
        if (mOverlayBitmap == null || mOverlayBitmap.getWidth() != width || mOverlayBitmap.getHeight() != height) {
            mOverlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mOverlayCanvas = new Canvas(mOverlayBitmap);
        }
        invalidate();
    }

    public Matrix getCanvasMatrix() {
        return mCanvasMatrix;
    }

    /**
     * Null until the view has been laid out.
     */
    public Canvas getOverlayCanvas() {
        return mOverlayCanvas;
    }

    public void clearOverlayCanvas() {
        // Erasing does not redraw; invalidateOverlay is still needed to show the cleared overlay.
        if (mOverlayBitmap != null) {
            mOverlayBitmap.eraseColor(Color.TRANSPARENT);
        }
    }

    /**
     * Redraws the overlay; callable from the camera's preview thread.
     */
    public void invalidateOverlay() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOverlayBitmap != null) {
            canvas.drawBitmap(mOverlayBitmap, mCanvasMatrix, null);
        }
    }
}
