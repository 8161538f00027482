/*
 * Wraps the first back camera of android.hardware.Camera in a SurfaceView. cameraOpen,
 * cameraStart, cameraStop and cameraRelease are meant to run in that order, while the surface
 * callbacks may come before or after cameraStart; mHasSurface lets either side attach the surface.
 * Each frame passes through mPreviewCallback, which keeps it and then hands it to the caller's
 * callback. Every parameter setter reads the camera's current parameters, checks the value against
 * the supported list, changes it and writes the whole set back through setParameters, which pauses
 * a running preview around the write.
 */
package com.rallelix.selvyimageprocessing.camera.ui;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A SurfaceView that owns the back camera and shows its preview. Surface events are forwarded to
 * the CameraView callback, and the last preview frame is kept for getCameraFrame. Getters return
 * null and setters false while no camera is open or when the camera does not support the value.
 */
public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {
    // Half the side of the focus area, in the camera's -1000..1000 coordinates.
    private static final int FOCUS_AREA_HALF_SIZE = 100;

    /**
     * Null before cameraOpen, after cameraRelease, or when opening failed; every public method
     * checks it before use.
     */
    private Camera mCamera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed, so cameraStart attaches the surface
     * only when one exists.
     */
    private boolean mHasSurface = false;
    /**
     * Tells setParameters whether to stop and restart the preview around a change.
     */
    private boolean mIsPreviewing = false;
    /**
     * The array the camera passed with the last frame, kept as passed; null until the first frame
     * and again after cameraRelease.
     */
    private byte[] mCameraFrame;
    private CameraView.CameraViewCallback mCameraViewCallback;
    private Camera.PreviewCallback mUserPreviewCallback;

    /**
     * Stores the frame before forwarding it, so getCameraFrame already returns this frame while
     * the caller's callback runs. mUserPreviewCallback is read on every frame, so
     * setPreviewCallback takes effect from the next frame without a restart.
     */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            mCameraFrame = data;
            if (mUserPreviewCallback != null) {
                mUserPreviewCallback.onPreviewFrame(data, camera);
            }
        }
    };

    public CameraPreviewView(Context context) {
        super(context);
    }

    public void setCameraViewCallback(CameraView.CameraViewCallback cameraViewCallback) {
        mCameraViewCallback = cameraViewCallback;
    }

    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        mUserPreviewCallback = previewCallback;
    }

    /**
     * Registers this view for surface events; calling it again does not register it twice.
     */
    public void initHolder() {
        // Removing first keeps a repeated call from delivering each surface event twice.
        getHolder().removeCallback(this);
        getHolder().addCallback(this);
    }

    public void cameraOpen() {
        if (mCamera != null) {
            return;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is in use or cannot be
            // reached, and returns null when there is no back camera. Either way mCamera ends null
            // and later calls return early.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
            mCamera = null;
        }
    }

    /**
     * Starts the preview. The surface is attached here when it already exists, otherwise when it
     * is created.
     */
    public void cameraStart() {
        if (mCamera == null) {
            return;
        }
        // Without a surface, the display is attached later in surfaceCreated.
        if (mHasSurface) {
            setPreviewDisplay(getHolder());
        }
        // Registered before startPreview so that the first frame is kept.
        mCamera.setPreviewCallback(mPreviewCallback);
        mCamera.startPreview();
        mIsPreviewing = true;
    }

    public void cameraStop() {
        if (mCamera != null) {
            // Clearing the callback stops frames from reaching mCameraFrame and the caller's
            // callback once the preview is stopped.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
        // Reset even without a camera, so setParameters never restarts a preview that is not
        // running.
        mIsPreviewing = false;
    }

    public void cameraRelease() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        // Cleared so that getCameraFrame returns no frame from a released camera.
        mCameraFrame = null;
    }

    /**
     * Starts the preview again, for example after a picture was taken.
     */
    public void restart() {
        // Stopping first clears the callback and the preview, so cameraStart registers them afresh
        // and sets mIsPreviewing again.
        cameraStop();
        cameraStart();
    }

    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean takePicture(Camera.PictureCallback pictureCallback) {
        if (mCamera == null) {
            return false;
        }
        try {
            // The camera stops its preview to take the picture; restart() starts it again.
            mIsPreviewing = false;
            // The shutter and raw callbacks are null; only the JPEG data reaches pictureCallback.
            mCamera.takePicture(null, null, pictureCallback);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean autoFocus(Camera.AutoFocusCallback autoFocusCallback) {
        if (mCamera == null) {
            return false;
        }
        try {
            mCamera.autoFocus(autoFocusCallback);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean cancelAutoFocus() {
        if (mCamera == null) {
            return false;
        }
        mCamera.cancelAutoFocus();
        return true;
    }

    public byte[] getCameraFrame() {
        return mCameraFrame;
    }

    /**
     * Each call asks the camera for a new Parameters object, so getters show the current state and
     * each setter changes only its own value on top of it.
     */
    private Camera.Parameters getParameters() {
        return mCamera == null ? null : mCamera.getParameters();
    }

    /**
     * Applies the parameters, stopping a running preview around the change. Returns false when
     * the camera refuses them.
     */
    private boolean setParameters(Camera.Parameters parameters) {
        // Callers get here only after getParameters returned non-null, so mCamera is open. The
        // preview is stopped first because the camera does not accept some changes, such as a new
        // preview size, while the preview runs.
        try {
            if (mIsPreviewing) {
                mCamera.stopPreview();
            }
            mCamera.setParameters(parameters);
            if (mIsPreviewing) {
                mCamera.startPreview();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean isRightAngle(int degree) {
        // Accepts exactly 0, 90, 180 and 270. -90 passes the modulo test but fails the sign test,
        // and 360 fails the upper bound.
        return degree % 90 == 0 && degree >= 0 && degree < 360;
    }

    private static boolean isSupported(List<?> supported, Object value) {
        // A null list means the camera reports no support, which counts as false. contains uses
        // equals, and Camera.Size compares width and height, so a Size taken from another list
        // still matches.
        return supported != null && supported.contains(value);
    }

    public Camera.Size getPreviewSize() {
        Camera.Parameters parameters = getParameters();
        return parameters == null ? null : parameters.getPreviewSize();
    }

    public boolean setPreviewSize(Camera.Size previewSize) {
        Camera.Parameters parameters = getParameters();
        if (parameters == null || !isSupported(parameters.getSupportedPreviewSizes(), previewSize)) {
            return false;
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        return setParameters(parameters);
    }

    public List<Camera.Size> getSupportedPreviewSizes() {
        Camera.Parameters parameters = getParameters();
        return parameters == null ? null : parameters.getSupportedPreviewSizes();
    }

    /**
     * Picks the size whose aspect ratio is closest to w / h and, among those, the one whose
     * height is closest to h. Returns null for a null or empty list.
     */
    public Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h) {
        // h must be positive to form the ratio; w is not checked.
        if (sizes == null || sizes.isEmpty() || h <= 0) {
            return null;
        }

        double targetRatio = (double) w / h;
        Camera.Size optimalSize = null;
        double minRatioDiff = Double.MAX_VALUE;
        int minHeightDiff = Integer.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int heightDiff = Math.abs(size.height - h);
            // The ratio decides first, and the height only breaks an exact tie. Example with 1920
            // x 1080 as the target: 640x480 is 0.44 off in ratio, while 1280x720 and 1920x1080 are
            // both exactly 16:9; of those two, 1920x1080 is 0 off in height and is picked. The
            // strict comparisons keep the first of fully equal sizes.
            if (ratioDiff < minRatioDiff || (ratioDiff == minRatioDiff && heightDiff < minHeightDiff)) {
                optimalSize = size;
                minRatioDiff = ratioDiff;
                minHeightDiff = heightDiff;
            }
        }
        return optimalSize;
    }

    public Camera.Size getPictureSize() {
        Camera.Parameters parameters = getParameters();
        return parameters == null ? null : parameters.getPictureSize();
    }

    public boolean setPictureSize(Camera.Size pictureSize) {
        Camera.Parameters parameters = getParameters();
        if (parameters == null || !isSupported(parameters.getSupportedPictureSizes(), pictureSize)) {
            return false;
        }
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        return setParameters(parameters);
    }

    public List<Camera.Size> getSupportedPictureSizes() {
        Camera.Parameters parameters = getParameters();
        return parameters == null ? null : parameters.getSupportedPictureSizes();
    }

    public Integer getPreviewFormat() {
        Camera.Parameters parameters = getParameters();
        return parameters == null ? null : parameters.getPreviewFormat();
    }

    public boolean setPreviewFormat(Integer previewFormat) {
        Camera.Parameters parameters = getParameters();
        if (parameters == null || !isSupported(parameters.getSupportedPreviewFormats(), previewFormat)) {
            return false;
        }
        parameters.setPreviewFormat(previewFormat);
        return setParameters(parameters);
    }

    public List<Integer> getSupportedPreviewFormats() {
        Camera.Parameters parameters = getParameters();
        return parameters == null ? null : parameters.getSupportedPreviewFormats();
    }

    public Integer getPictureFormat() {
        Camera.Parameters parameters = getParameters();
        return parameters == null ? null : parameters.getPictureFormat();
    }

    public boolean setPictureFormat(Integer pictureFormat) {
        Camera.Parameters parameters = getParameters();
        if (parameters == null || !isSupported(parameters.getSupportedPictureFormats(), pictureFormat)) {
            return false;
        }
        parameters.setPictureFormat(pictureFormat);
        return setParameters(parameters);
    }

    public List<Integer> getSupportedPictureFormats() {
        Camera.Parameters parameters = getParameters();
        return parameters == null ? null : parameters.getSupportedPictureFormats();
    }

    public String getFlashMode() {
        Camera.Parameters parameters = getParameters();
        return parameters == null ? null : parameters.getFlashMode();
    }

    public boolean setFlashMode(String flashMode) {
        Camera.Parameters parameters = getParameters();
        if (parameters == null || !isSupported(parameters.getSupportedFlashModes(), flashMode)) {
            return false;
        }
        parameters.setFlashMode(flashMode);
        return setParameters(parameters);
    }

    public List<String> getSupportedFlashModes() {
        Camera.Parameters parameters = getParameters();
        return parameters == null ? null : parameters.getSupportedFlashModes();
    }

    public String getFocusMode() {
        Camera.Parameters parameters = getParameters();
        return parameters == null ? null : parameters.getFocusMode();
    }

    public boolean setFocusMode(String focusMode) {
        Camera.Parameters parameters = getParameters();
        if (parameters == null || !isSupported(parameters.getSupportedFocusModes(), focusMode)) {
            return false;
        }
        parameters.setFocusMode(focusMode);
        return setParameters(parameters);
    }

    public List<String> getSupportedFocusModes() {
        Camera.Parameters parameters = getParameters();
        return parameters == null ? null : parameters.getSupportedFocusModes();
    }

    /**
     * Focuses on the point (x, y) of this view: it is mapped to the camera's -1000..1000
     * coordinates and a square area around it, kept inside that range, is set.
     */
    public boolean setFocusArea(float x, float y) {
        Camera.Parameters parameters = getParameters();
        // getMaxNumFocusAreas is 0 when the camera takes no focus areas. The mapping below divides
        // by the view size, so a view that is not laid out is refused.
        if (parameters == null || parameters.getMaxNumFocusAreas() <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }

        // The view's 0..width maps linearly onto -1000..1000: on a view 1080 wide, x = 540 gives 0
        // and x = 0 gives -1000.
        int centerX = (int) (x / getWidth() * 2000 - 1000);
        int centerY = (int) (y / getHeight() * 2000 - 1000);
        // Clamping the left edge to -1000..800 keeps the 200-wide square inside the range. x = 0
        // gives center -1000 and left -1000; x = 1080 gives center 1000 and left 800, so the area
        // ends at 1000.
        int left = Math.max(-1000, Math.min(1000 - 2 * FOCUS_AREA_HALF_SIZE, centerX - FOCUS_AREA_HALF_SIZE));
        int top = Math.max(-1000, Math.min(1000 - 2 * FOCUS_AREA_HALF_SIZE, centerY - FOCUS_AREA_HALF_SIZE));
        Rect area = new Rect(left, top, left + 2 * FOCUS_AREA_HALF_SIZE, top + 2 * FOCUS_AREA_HALF_SIZE);

        // A single area with weight 1000, the largest weight the camera API accepts.
        parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        return setParameters(parameters);
    }

    public boolean setSceneMode(String mode) {
        Camera.Parameters parameters = getParameters();
        if (parameters == null || !isSupported(parameters.getSupportedSceneModes(), mode)) {
            return false;
        }
        parameters.setSceneMode(mode);
        return setParameters(parameters);
    }

    public boolean setZoom(int value) {
        Camera.Parameters parameters = getParameters();
        // Zoom values are steps from 0 to getMaxZoom, not factors.
        if (parameters == null || !parameters.isZoomSupported() || value < 0 || value > parameters.getMaxZoom()) {
            return false;
        }
        parameters.setZoom(value);
        return setParameters(parameters);
    }

    public int getMaxZoom() {
        Camera.Parameters parameters = getParameters();
        // 0 stands alike for no camera, no zoom support, and a camera whose largest step is 0.
        return parameters == null || !parameters.isZoomSupported() ? 0 : parameters.getMaxZoom();
    }

    /**
     * Sets the clockwise rotation, 0, 90, 180 or 270, of the pictures the camera takes.
     */
    public boolean setCameraRotation(int rotation) {
        Camera.Parameters parameters = getParameters();
        // Only the right-angle check is done here; the camera may still refuse the value, which
        // setParameters reports as false.
        if (parameters == null || !isRightAngle(rotation)) {
            return false;
        }
        parameters.setRotation(rotation);
        return setParameters(parameters);
    }

    /**
     * Sets the picture rotation that makes pictures upright for the window's display rotation.
     */
    public boolean setCameraRotationByWindow(WindowManager windowManager) {
        Integer rotation = getRotationForWindow(windowManager);
        // A null rotation short-circuits to false without touching the camera.
        return rotation != null && setCameraRotation(rotation);
    }

    /**
     * Sets the clockwise rotation, 0, 90, 180 or 270, of the preview on the display.
     */
    public boolean setCameraDisplayOrientation(int headingDegree) {
        if (mCamera == null || !isRightAngle(headingDegree)) {
            return false;
        }
        try {
            // Acts on the camera directly rather than through setParameters, so no preview pause
            // is made.
            mCamera.setDisplayOrientation(headingDegree);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sets the preview rotation that shows the preview upright for the window's display rotation.
     */
    public boolean setCameraDisplayOrientationByWindow(WindowManager windowManager) {
        Integer rotation = getRotationForWindow(windowManager);
        return rotation != null && setCameraDisplayOrientation(rotation);
    }

    /**
     * The back camera's clockwise turn, in degrees, to match the window's display rotation; null
     * without a camera or a window.
     */
    private Integer getRotationForWindow(WindowManager windowManager) {
        if (mCamera == null || windowManager == null) {
            return null;
        }

        int degrees = 0;
        // ROTATION_0 matches none of the cases and leaves degrees at 0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        // Adding 360 keeps the value non-negative before the modulo. With a sensor orientation of
        // 90: display rotation 0 gives 90, rotation 90 gives 0, and rotation 270 gives (90 - 270 +
        // 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        // Covers a cameraStart that ran before the surface existed: the display is attached here
        // instead.
        if (mCamera != null) {
            setPreviewDisplay(holder);
        }
        if (mCameraViewCallback != null) {
            mCameraViewCallback.viewCreated();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCameraViewCallback != null) {
            // The new surface size is passed on unchanged; this view makes no change of its own.
            mCameraViewCallback.viewChanged(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not stopped here; the flag only keeps a later cameraStart from attaching a
        // surface that is gone.
        mHasSurface = false;
        if (mCameraViewCallback != null) {
            mCameraViewCallback.viewDestroyed();
        }
    }
}
