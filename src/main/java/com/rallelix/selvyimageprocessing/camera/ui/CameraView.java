/*
 * Builds a camera screen from a preview child and an overlay child stacked in a RelativeLayout,
 * sizing both to the preview's aspect ratio and centring them on a black background. Every
 * constructor runs init, which creates the children and routes the preview's surface events
 * through mDefaultCameraCallback. On the first surface creation that callback picks a picture size
 * and a matching preview size, then forwards each event to the host's CameraViewCallback.
 * takePicture stores the host's callback and hands the camera an internal callback that decodes
 * the captured bytes into a Bitmap. The host drives the camera through onPause and onResume, and
 * the remaining public methods forward camera settings to the preview child.
 */
package com.rallelix.selvyimageprocessing.camera.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.rallelix.selvyimageprocessing.idcard.util.RalleLixLog;

import java.util.Collections;
import java.util.List;

public class CameraView extends RelativeLayout {
    /**
     * Pixel count (width times height) that a supported picture size must exceed to be picked by
     * calcPreviewSize. It is static, so setMinimumCameraSize changes it for every CameraView.
     */
    private static int sMinimumCameraSize = 2000000;
    /**
     * Becomes true once calcPreviewSize succeeds, so sizes are chosen on the first successful
     * viewCreated only; a failed attempt is retried on the next one.
     */
    private boolean mIsInitPreviewSize = false;

    public static final String BUILD_VERSION = "1.0.1980";

    private Context mContext;
    private CameraPreviewView mCameraPreviewView;
    private CameraOverlayView mCameraOverlayView;
    private CameraViewCallback mCameraViewCallback;
    /**
     * Held from takePicture until the camera reports the picture; a second takePicture replaces
     * it, and any result that arrives afterwards goes to the newer callback.
     */
    private PictureCallback mUserPictureCallback;

    /**
     * The bitmap is null when decoding fails or runs out of memory.
     */
    public interface PictureCallback {
        void onPictureTaken(Bitmap bitmap, Camera camera);
    }

    public CameraView(Context context) {
        super(context);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The callbacks are cleared before the child views are dropped. init runs only from the
     * constructors, so a detached view is not rebuilt on reattach. Every delegating method then
     * returns false, null or 0, and a later detach has nothing left to drop.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mCameraPreviewView == null) {
            return;
        }

        mCameraPreviewView.setCameraViewCallback(null);
        mCameraPreviewView.setPreviewCallback(null);

        removeView(mCameraPreviewView);
        removeView(mCameraOverlayView);

        mCameraPreviewView = null;
        mCameraOverlayView = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The layout is only recomputed when the bounds change, and not once the child views are
        // detached. Without a preview size yet, it fills the whole view.
        if (changed == true && mCameraPreviewView != null) {
            Camera.Size previewSize = mCameraPreviewView.getPreviewSize();
            if (previewSize != null) {
                setOptimalLayout(r - l, b - t, previewSize.width, previewSize.height);
            } else {
                setOptimalLayout(r - l, b - t, 0, 0);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Fits the largest rectangle with the preview's aspect ratio inside the view, centres it, lays
     * out both children in it and gives the overlay a scale from preview pixels to view pixels.
     */
    private void setOptimalLayout(int viewWidth, int viewHeight, int previewWidth, int previewHeight) {
        int width = viewWidth;
        int height = viewHeight;

        // Without a context the rotation stays 0.
        int deviceRotation = 0;
        if (getContext() != null) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            deviceRotation = wm.getDefaultDisplay().getRotation();
        }

        // Both branches apply the same swap: whenever the view is taller than wide, the preview's
        // width and height trade places so the ratio is compared in the view's own orientation.
        if (deviceRotation == Surface.ROTATION_0 || deviceRotation == Surface.ROTATION_180) {
            if (width < height) {
                int tempWidth = previewHeight;
                previewHeight = previewWidth;
                previewWidth = tempWidth;
            }
        } else {
            if (width < height) {
                int tempWidth = previewHeight;
                previewHeight = previewWidth;
                previewWidth = tempWidth;
            }
        }

        // A zero size means no preview size is known yet; using the view's own dimension makes the
        // ratios equal, so the children fill the view with a scale of 1, and avoids dividing by
        // zero below.
        if (previewWidth == 0)
            previewWidth = viewWidth;

        if (previewHeight == 0)
            previewHeight = viewHeight;

        float previewRatio = (float) previewWidth / previewHeight;
        float viewRatio = (float) viewWidth / viewHeight;

        // Example: view 1080x2220, preview 1920x1080 swapped to 1080x1920, so previewRatio 0.5625
        // is above viewRatio 0.486; height becomes 1080 / 0.5625 = 1920 and the top offset (2220 -
        // 1920) / 2 = 150.
        if (previewRatio > viewRatio) {
            height = (int) (viewWidth / previewRatio);
        } else {
            width = (int) (viewHeight * previewRatio);
        }

        // Integer division rounds an odd leftover down, so the extra pixel falls on the right or
        // bottom.
        int l = (viewWidth - width) / 2;
        int t = (viewHeight - height) / 2;

        mCameraOverlayView.layout(l, t, l + width, t + height);
        // setScale overwrites every value copied from the overlay's matrix, so the overlay ends up
        // with a pure scale, 1 by 1 in the example above.
        Matrix matrix = new Matrix(mCameraOverlayView.getMatrix());
        matrix.setScale((float) width / previewWidth, (float) height / previewHeight);
        mCameraOverlayView.setMatrix(matrix);

        // The preview gets the same rectangle as the overlay, so overlay drawing lines up with the
        // camera image.
        mCameraPreviewView.layout(l, t, l + width, t + height);
    }

    /**
     * mDefaultCameraCallback is already assigned here because field initializers run before the
     * constructor body. The preview is added first, so the overlay is drawn above it.
     */
    private void init(Context context) {
        mContext = context;

        RalleLixLog.i("CameraView", "CameraView Version : " + BUILD_VERSION);

        mCameraPreviewView = new CameraPreviewView(mContext);
        addView(mCameraPreviewView);
        mCameraPreviewView.setCameraViewCallback(mDefaultCameraCallback);

        mCameraOverlayView = new CameraOverlayView(mContext);
        addView(mCameraOverlayView);

        // The black background shows in the bars left around the centred children.
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Stops and releases the camera and hides the preview; onResume reverses these steps.
     */
    public void onPause() {
        if (mCameraPreviewView != null) {
            mCameraPreviewView.cameraStop();
            mCameraPreviewView.cameraRelease();
            mCameraPreviewView.setVisibility(View.GONE);
        }
    }

    /**
     * Re-prepares the holder and shows the preview before opening and starting the camera, the
     * reverse of onPause.
     */
    public void onResume() {
        if (mCameraPreviewView != null) {
            mCameraPreviewView.initHolder();
            mCameraPreviewView.setVisibility(View.VISIBLE);
            mCameraPreviewView.cameraOpen();
            mCameraPreviewView.cameraStart();
        }
    }

    public void setCameraViewCallback(CameraViewCallback cameraViewCallback) {
        mCameraViewCallback = cameraViewCallback;
    }

    public boolean setCameraRotation(int rotation) {
        if (mCameraPreviewView == null) {
            return false;
        }

        return mCameraPreviewView.setCameraRotation(rotation);
    }

    public boolean setCameraRotationByWindow(WindowManager windowManager) {
        if (mCameraPreviewView == null) {
            return false;
        }

        return mCameraPreviewView.setCameraRotationByWindow(windowManager);
    }

    public boolean setCameraDisplayOrientation(int headingDegree) {
        if (mCameraPreviewView == null) {
            return false;
        }

        return mCameraPreviewView.setCameraDisplayOrientation(headingDegree);
    }

    public boolean setCameraDisplayOrientationByWindow(WindowManager windowManager) {
        if (mCameraPreviewView == null) {
            return false;
        }

        return mCameraPreviewView.setCameraDisplayOrientationByWindow(windowManager);
    }

    /**
     * Returns true whenever the child exists, whatever the preview view does with the callback.
     */
    public boolean setPreviewCallback(Camera.PreviewCallback previewCallback) {
        if (mCameraPreviewView == null) {
            return false;
        }
        mCameraPreviewView.setPreviewCallback(previewCallback);

        return true;
    }

    public boolean takePicture(PictureCallback pictureCallback) {
        if (mCameraPreviewView == null) {
            return false;
        }

        // Stored before the capture is requested, so it is in place when the camera's callback
        // runs.
        mUserPictureCallback = pictureCallback;

        return mCameraPreviewView.takePicture(mDefaultPictureCallback);
    }

    public boolean autoFocus(Camera.AutoFocusCallback autoFocusCallback) {
        if (mCameraPreviewView == null) {
            return false;
        }
        return mCameraPreviewView.autoFocus(autoFocusCallback);
    }

    public boolean cancelAutoFocus() {
        if (mCameraPreviewView == null) {
            return false;
        }
        return mCameraPreviewView.cancelAutoFocus();
    }

    public byte[] getCameraFrame() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getCameraFrame();
    }

    public Camera.Size getPreviewSize() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getPreviewSize();
    }

    public boolean setPreviewSize(Camera.Size previewSize) {
        if (mCameraPreviewView == null) {
            return false;
        }

        // The children are resized to the new size, using the view's current bounds, even when the
        // preview view then rejects the size; previewSize must not be null.
        setOptimalLayout(getWidth(), getHeight(), previewSize.width, previewSize.height);
        return mCameraPreviewView.setPreviewSize(previewSize);
    }

    public List<Camera.Size> getSupportedPreviewSizes() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getSupportedPreviewSizes();
    }

    public Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h) {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getOptimalSize(sizes, w, h);
    }

    public Camera.Size getPictureSize() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getPictureSize();
    }

    public boolean setPictureSize(Camera.Size pictureSize) {
        if (mCameraPreviewView == null) {
            return false;
        }
        return mCameraPreviewView.setPictureSize(pictureSize);
    }

    public List<Camera.Size> getSupportedPictureSizes() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getSupportedPictureSizes();
    }

    public Integer getPreviewFormat() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getPreviewFormat();
    }

    public boolean setPreviewFormat(Integer previewFormat) {
        if (mCameraPreviewView == null) {
            return false;
        }
        return mCameraPreviewView.setPreviewFormat(previewFormat);
    }

    public List<Integer> getSupportedPreviewFormats() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getSupportedPreviewFormats();
    }

    public Integer getPictureFormat() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getPictureFormat();
    }

    public boolean setPictureFormat(Integer pictureFormat) {
        if (mCameraPreviewView == null) {
            return false;
        }
        return mCameraPreviewView.setPictureFormat(pictureFormat);
    }

    public List<Integer> getSupportedPictureFormats() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getSupportedPictureFormats();
    }

    public String getFlashMode() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getFlashMode();
    }

    public boolean setFlashMode(String flashMode) {
        if (mCameraPreviewView == null) {
            return false;
        }
        return mCameraPreviewView.setFlashMode(flashMode);
    }

    public List<String> getSupportedFlashModes() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getSupportedFlashModes();
    }

    public String getFocusMode() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getFocusMode();
    }

    public boolean setFocusMode(String focusMode) {
        if (mCameraPreviewView == null) {
            return false;
        }
        return mCameraPreviewView.setFocusMode(focusMode);
    }

    public boolean setFocusArea(float x, float y) {
        if (mCameraPreviewView == null) {
            return false;
        }
        return mCameraPreviewView.setFocusArea(x, y);
    }

    public List<String> getSupportedFocusModes() {
        if (mCameraPreviewView == null) {
            return null;
        }
        return mCameraPreviewView.getSupportedFocusModes();
    }

    public void invalidateOvelay() {
        if (mCameraOverlayView != null) {
            mCameraOverlayView.invalidateOverlay();
        }
    }

    public Canvas getOvelayCanvas() {
        if (mCameraOverlayView == null) {
            return null;
        }
        return mCameraOverlayView.getOverlayCanvas();
    }

    public void clearOvelayCanvas() {
        if (mCameraOverlayView != null) {
            mCameraOverlayView.clearOverlayCanvas();
        }
    }

    /**
     * Restarts the preview through the child's restart rather than onResume.
     */
    public void startPreview() {
        if (mCameraPreviewView != null) {
            mCameraPreviewView.restart();
        }
    }

    /**
     * values[0] and values[4] are the X and Y scale entries of the 3x3 matrix. Returns null when
     * the view is detached or the overlay has no canvas matrix.
     */
    public PointF getOverlayCanvasScaleValue() {
        if (mCameraOverlayView == null) {
            return null;
        }
        Matrix matrix = mCameraOverlayView.getCanvasMatrix();
        if (matrix != null) {
            float[] values = new float[9];
            matrix.getValues(values);
            return new PointF(values[0], values[4]);
        }

        return null;
    }

    public boolean setSceneMode(String mode) {
        if (mCameraPreviewView == null) {
            return false;
        }

        return mCameraPreviewView.setSceneMode(mode);
    }

    public boolean setZoom(int value) {
        if (mCameraPreviewView == null) {
            return false;
        }
        return mCameraPreviewView.setZoom(value);
    }

    public int getMaxZoom() {
        if (mCameraPreviewView == null) {
            return 0;
        }
        return mCameraPreviewView.getMaxZoom();
    }

    /**
     * Picks the smallest picture size above sMinimumCameraSize whose shape is closest to the
     * screen's, then a preview size fitted to it; returns false when no picture sizes exist or a
     * size is rejected. The context must be an Activity for the cast below.
     */
    private boolean calcPreviewSize() {
        DisplayMetrics dis = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dis);
        int sh = dis.heightPixels;
        int sw = dis.widthPixels;

        List<Camera.Size> sizes = getSupportedPictureSizes();
        // Returning false leaves mIsInitPreviewSize false, so the next viewCreated tries again.
        if (sizes == null || sizes.size() <= 0) {
            return false;
        }

        Camera.Size targetSize = null;
        float minDiffPercent = Float.MAX_VALUE;

        Configuration config = getResources().getConfiguration();
        // Long side over short side in either orientation, matching the width-over-height of
        // camera sizes; a 1080x1920 portrait screen gives 1.778.
        float screenRatio = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? (float) sw / sh : (float) sh / sw;
        float minSize = Float.MAX_VALUE;

        int index = 0;

        // Comparing the areas of the first and last entries detects an ascending list, which is
        // reversed in place so the loop walks from largest to smallest.
        Camera.Size fSize = sizes.get(0);
        float fTotal = fSize.width * fSize.height;
        Camera.Size lSize = sizes.get(sizes.size() - 1);
        float lTotal = lSize.width * lSize.height;

        // Order the sizes from largest to smallest
        if (fTotal < lTotal) {
            Collections.reverse(sizes);
        }

        // Walking down, each qualifying size lowers minSize and becomes the choice if its ratio
        // error is no worse. Example with minimum 2,000,000 and ratio 1.778: 4000x3000 (error
        // 0.444) is chosen, then 3840x2160 (error 0), 2560x1920 (0.444) is passed over and
        // 1280x720 is below the minimum, leaving 3840x2160.
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size s = sizes.get(i);

            float size = s.width * s.height;
            if (size > sMinimumCameraSize && size < minSize) {
                minSize = size;

                float sizeRatio = (float) s.width / s.height;
                float diffPercent = Math.abs(screenRatio - sizeRatio);

                if (diffPercent <= minDiffPercent) {
                    minDiffPercent = diffPercent;
                    index = i;
                }
            }
        }

        // When no size passes the minimum, index stays 0 and the largest size is used.
        targetSize = sizes.get(index);

        // The preview size is looked up only after the picture size is accepted, matched against
        // the picture's dimensions; setPreviewSize also re-lays out the children.
        boolean ret = setPictureSize(targetSize);
        if (ret == true) {
            targetSize = getOptimalSize(getSupportedPreviewSizes(), targetSize.width, targetSize.height);
            ret = setPreviewSize(targetSize);
        }

        return ret;
    }

    /**
     * Converts the display's Surface rotation constant to degrees, using getOrientation on systems
     * older than FROYO; any other value gives 0.
     */
    private int getDisplayRotation(Activity activity) {
        int rotation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        } else {
            rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
        }

        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }

        return 0;
    }

    /**
     * Returns the degrees the back camera image must be turned to match the display; the facing
     * constant is passed as the camera id, and before GINGERBREAD a sensor mounted at 90 is
     * assumed.
     */
    public int getCameraOrientation(Activity activity) {
        int d = getDisplayRotation(activity);
        Camera.CameraInfo info = new Camera.CameraInfo();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        } else {
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + d) % 360;
        } else {
            // Adding 360 keeps the difference non-negative before the modulo: sensor 90 with
            // display 90 gives 0, with display 0 gives 90.
            result = (info.orientation - d + 360) % 360;
        }

        return result;
    }

    /**
     * Writes the static minimum, so it affects every CameraView, and only size choices made after
     * the call.
     */
    public void setMinimumCameraSize(int size) {
        sMinimumCameraSize = size;
    }

    /**
     * Surface lifecycle events, passed from the preview child through mDefaultCameraCallback to
     * the host's callback when one is set.
     */
    public interface CameraViewCallback {
        void viewCreated();

        void viewChanged(int width, int height);

        void viewDestroyed();
    }

    /**
     * Sizes are chosen before the host's viewCreated runs, so the host already sees the selected
     * picture and preview sizes.
     */
    private final CameraViewCallback mDefaultCameraCallback = new CameraViewCallback() {

        @Override
        public void viewCreated() {
            if (mIsInitPreviewSize == false) {
                mIsInitPreviewSize = calcPreviewSize();
            }

            if (mCameraViewCallback != null) {
                mCameraViewCallback.viewCreated();
            }
        }

        @Override
        public void viewChanged(int width, int height) {
            if (mCameraViewCallback != null) {
                mCameraViewCallback.viewChanged(width, height);
            }
        }

        @Override
        public void viewDestroyed() {
            if (mCameraViewCallback != null) {
                mCameraViewCallback.viewDestroyed();
            }
        }
    };

    /**
     * Decodes the captured bytes into an ARGB_8888 bitmap for the host's PictureCallback.
     */
    private Camera.PictureCallback mDefaultPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // With no host callback the bytes are dropped without decoding.
            if (mUserPictureCallback != null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap capturedImage = null;

                try {
                    capturedImage = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                }

                mUserPictureCallback.onPictureTaken(capturedImage, camera);
            }
        }
    };
}
