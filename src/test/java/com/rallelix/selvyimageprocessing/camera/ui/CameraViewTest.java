/*
 * Exercises CameraView against Robolectric's shadow camera. setUp registers one back-facing
 * camera, puts the view in an activity, runs pending main-looper work and resumes it, so each test
 * starts with a camera open and previewing. Tests reach the preview SurfaceView as child 0 and the
 * overlay as child 1, read the private mCamera field by reflection, and fire surface and camera
 * callbacks through the shadows. The view callback records surface events as strings in events, so
 * their order can be asserted.
 */
package com.rallelix.selvyimageprocessing.camera.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
    private Activity activity;
    private CameraView cameraView;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registers camera id 0 with sensor orientation 90, the value the orientation tests read
        // back.
        ShadowCamera.addCameraInfo(0, info);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cameraView = new CameraView(activity);
        cameraView.setCameraViewCallback(new CameraView.CameraViewCallback() {
            @Override
            public void viewCreated() {
                events.add("created");
            }

            @Override
            public void viewChanged(int width, int height) {
                events.add("changed " + width + "x" + height);
            }

            @Override
            public void viewDestroyed() {
                events.add("destroyed");
            }
        });
        activity.setContentView(cameraView);
        // Runs the main looper's queued tasks so work posted by setContentView is done before
        // onResume opens the camera.
        shadowOf(Looper.getMainLooper()).idle();
        cameraView.onResume();
    }

    @After
    public void resetMinimumSize() {
        // Puts back the 2,000,000 pixel minimum, so a lower value set by one test cannot leak into
        // the size choice of another.
        cameraView.setMinimumCameraSize(2000000);
    }

    private Camera camera() {
        // The camera is held in the private mCamera field of the preview SurfaceView and is read
        // by reflection.
        return ReflectionHelpers.getField(cameraView.getChildAt(0), "mCamera");
    }

    private ShadowSurfaceView.FakeSurfaceHolder holder() {
        return shadowOf((SurfaceView) cameraView.getChildAt(0)).getFakeSurfaceHolder();
    }

    private void createSurface() {
        // Iterates a copy, so a callback that adds or removes holder callbacks inside
        // surfaceCreated cannot cause a ConcurrentModificationException.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder().getCallbacks())) {
            callback.surfaceCreated(holder());
        }
    }

    @Test
    public void onResumeOpensAndStartsTheCamera() {
        // onResume in setUp alone must have started the preview.
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void surfaceEventsPickTheSizesAndReachTheCallback() {
        createSurface();
        // A format of 0 and a 320x240 size reach viewChanged; the events must show created first,
        // then changed.
        holder().emitSurfaceChanged(0, 320, 240);

        assertEquals(List.of("created", "changed 320x240"), events);
        // The camera must preview into the same fake holder the surface events came from.
        assertSame(holder(), shadowOf(camera()).getPreviewDisplay());
        // No size is above the 2,000,000 pixel minimum, so the largest picture size is taken and the
        // preview size of its aspect ratio and nearest height.
        assertEquals(800, cameraView.getPictureSize().width);
        assertEquals(640, cameraView.getPreviewSize().width);
        // The height is checked as well, since the width alone would not show that the aspect
        // ratio matched.
        assertEquals(480, cameraView.getPreviewSize().height);
    }

    @Test
    public void minimumCameraSizePicksTheSmallestSizeAboveIt() {
        // With a 300,000 pixel minimum, 640x480 = 307,200 is the smallest size above it, so it
        // wins over the 800-wide size.
        cameraView.setMinimumCameraSize(300000);
        createSurface();
        assertEquals(640, cameraView.getPictureSize().width);
    }

    @Test
    public void previewFramesReachTheCallbackAndTheLastFrame() {
        List<byte[]> frames = new ArrayList<>();
        // The call answers true while a camera is open; the lambda keeps every frame it is given.
        assertTrue(cameraView.setPreviewCallback((data, camera) -> frames.add(data)));
        byte[] frame = new byte[]{1, 2, 3};

        // The shadow delivers the bytes as if the camera produced them, so they reach the user
        // callback and the view's stored last frame.
        shadowOf(camera()).invokePreviewCallback(frame);

        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
        assertArrayEquals(frame, cameraView.getCameraFrame());
    }

    @Test
    public void takePictureCallsTheUsersCallbackAndPreviewRestarts() {
        List<Camera> cameras = new ArrayList<>();
        // The shadow runs the picture callback before takePicture returns, so the list is already
        // filled.
        assertTrue(cameraView.takePicture((bitmap, camera) -> cameras.add(camera)));
        assertEquals(List.of(camera()), cameras);

        // After a picture, startPreview must leave the camera previewing again.
        cameraView.startPreview();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void autoFocusAndFocusArea() {
        boolean[] focused = new boolean[1];
        assertTrue(cameraView.autoFocus((success, camera) -> focused[0] = success));
        // The shadow calls the registered auto-focus callback with true, which the lambda stores.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertTrue(focused[0]);

        assertTrue(cameraView.setFocusArea(0, 0));
        // Camera focus areas use coordinates from -1000 to 1000, so the view point (0, 0) maps to
        // the left edge, -1000.
        assertEquals(-1000, camera().getParameters().getFocusAreas().get(0).rect.left);
        assertTrue(cameraView.cancelAutoFocus());
    }

    @Test
    public void settersTakeSupportedValuesAndRefuseOthers() {
        assertTrue(cameraView.setFlashMode(Camera.Parameters.FLASH_MODE_ON));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, cameraView.getFlashMode());
        // The answers show what the shadow's parameters support: flash on is taken, while torch,
        // macro focus, RGB_565 preview, a 1x1 picture, night scene and zoom are refused.
        assertFalse(cameraView.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH));
        assertFalse(cameraView.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO));
        assertFalse(cameraView.setPreviewFormat(android.graphics.ImageFormat.RGB_565));
        // Camera.Size is an inner class, so it is built from a camera instance.
        assertFalse(cameraView.setPictureSize(camera().new Size(1, 1)));
        assertFalse(cameraView.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT));
        assertFalse(cameraView.setZoom(1));
        // A maximum zoom of 0 means zoom is not supported.
        assertEquals(0, cameraView.getMaxZoom());
        assertFalse(cameraView.setCameraRotation(45));
        // 45 degrees is refused, while 180 is accepted and written into the camera parameters.
        assertTrue(cameraView.setCameraRotation(180));
        assertEquals(180, shadowOf(camera().getParameters()).getRotation());
    }

    @Test
    public void orientationsFollowTheWindow() {
        // A back camera with sensor orientation 90 and the window at its default rotation gives a
        // display orientation of 90.
        assertEquals(90, cameraView.getCameraOrientation(activity));
        assertTrue(cameraView.setCameraDisplayOrientationByWindow(activity.getWindowManager()));
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        assertTrue(cameraView.setCameraRotationByWindow(activity.getWindowManager()));
        // The picture rotation also works out to 90 from the same window.
        assertEquals(90, shadowOf(camera().getParameters()).getRotation());
    }

    @Test
    public void overlayShowsDrawingAtTheLayoutScale() {
        createSurface();
        View preview = cameraView.getChildAt(0);
        View overlay = cameraView.getChildAt(1);
        // A portrait view shows the 640x480 preview turned, at its 3:4 aspect ratio.
        assertEquals(0.75f, (float) overlay.getWidth() / overlay.getHeight(), 0.01f);
        assertEquals(overlay.getWidth(), preview.getWidth());

        PointF scale = cameraView.getOverlayCanvasScaleValue();
        // The scale maps preview pixels onto the overlay: the turned preview is 480 wide and 640
        // tall, so x is divided by 480 and y by 640.
        assertEquals(overlay.getWidth() / 480f, scale.x, 0.001f);
        assertEquals(overlay.getHeight() / 640f, scale.y, 0.001f);

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // In the 480x640 preview space, 240 by 320 is the top-left quarter. After scaling, the
        // sample at one quarter of the overlay falls inside the red and the sample at three
        // quarters falls outside.
        cameraView.getOvelayCanvas().drawRect(0, 0, 240, 320, paint);
        cameraView.invalidateOvelay();
        Bitmap shown = render(overlay);
        assertEquals(Color.RED, shown.getPixel(overlay.getWidth() / 4, overlay.getHeight() / 4));
        assertEquals(Color.TRANSPARENT, shown.getPixel(overlay.getWidth() * 3 / 4, overlay.getHeight() * 3 / 4));

        cameraView.clearOvelayCanvas();
        // Clearing must erase to transparent rather than paint over with a colour.
        assertEquals(Color.TRANSPARENT, render(overlay).getPixel(overlay.getWidth() / 4, overlay.getHeight() / 4));
    }

    private static Bitmap render(View view) {
        // Draws the view into an ARGB bitmap of its own size so single pixels can be sampled;
        // pixels nothing draws on stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void onPauseStopsAndReleasesTheCamera() {
        // Read before onPause so the released camera itself can still be checked afterwards.
        Camera camera = camera();
        cameraView.onPause();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(cameraView.getPreviewSize());
        assertFalse(cameraView.takePicture(null));
    }

    @Test
    public void afterDetachEveryCallAnswersFalseOrNull() {
        assertNotNull(cameraView.getPreviewSize());
        // Replacing the content view detaches the CameraView; from then on the getters answer null
        // or 0 and the actions answer false.
        activity.setContentView(new View(activity));

        assertNull(cameraView.getPreviewSize());
        assertNull(cameraView.getSupportedPictureSizes());
        assertNull(cameraView.getOvelayCanvas());
        assertNull(cameraView.getCameraFrame());
        assertFalse(cameraView.setFlashMode(Camera.Parameters.FLASH_MODE_ON));
        assertFalse(cameraView.setPreviewCallback(null));
        assertFalse(cameraView.takePicture(null));
        assertFalse(cameraView.autoFocus(null));
        assertEquals(0, cameraView.getMaxZoom());
        assertNull(cameraView.getOverlayCanvasScaleValue());
        // Layout, reattaching and a second detach have no asserts; the test fails only if one of
        // them throws once the camera is gone.
        cameraView.layout(0, 0, 300, 200);
        activity.setContentView(cameraView);
        activity.setContentView(new View(activity));
    }
}
