/*
 * Robolectric tests for the camera preview and flash screens, run against ShadowCamera. The camera
 * list is cleared before each test, so every test declares its own cameras. showPreview hands the
 * fragment the surface callback that the host never fires, then returns the shadow of the
 * fragment's mCamera, or null if no camera opened. vendorParameters seeds the shared
 * Camera.Parameters that the flash screen later reads and changes. Screens are started by id
 * through TestHost with CAMERA granted.
 */
package com.garrobex.bbve;

import static com.garrobex.bbve.TestHost.idle;
import static com.garrobex.bbve.TestHost.passEnabled;
import static com.garrobex.bbve.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Before
    public void noCameras() {
        // Clears the cameras so no camera info carries over between tests.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void rearAndFrontCameraPreviewThenSaveAndShowAPicture() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Each row gives a test id, the expected camera id and the expected display orientation.
        // Both cameras report an orientation of 90, so the rear gets 90 and the front (360 - 90) %
        // 360 = 270.
        int[][] cases = {{121, 0, 90}, {122, 1, 270}};
        for (int[] c : cases) {
            BaseTestActivity a = TestHost.startTest(c[0], Manifest.permission.CAMERA).get();
            assertEquals(c[1], ShadowCamera.getLastOpenedCameraId());
            View shoot = a.findViewById(R.id.btn_picture);
            // Before the surface exists no preview runs, so the shoot button is still off.
            assertFalse(shoot.isEnabled());
            ShadowCamera camera = showPreview(a);
            assertTrue(camera.isPreviewing());
            assertEquals(c[2], camera.getDisplayOrientation());
            assertTrue(shoot.isEnabled());

            File picture = new File(a.getCacheDir(), a.getString(R.string.fns_camerapicfile));
            // Deleted first so that exists() proves this shot wrote the file.
            picture.delete();
            shoot.performClick();
            // Lets any work posted by the capture run before the checks.
            idle(0);
            assertTrue(picture.exists());
            assertEquals(View.VISIBLE, a.findViewById(R.id.iv_picthumb).getVisibility());
            assertEquals(a.getString(R.string.toast_savesuccess), ShadowToast.getTextOfLatestToast());
            // The preview has been restarted and the button re-enabled, ready for another shot.
            assertTrue(camera.isPreviewing() && shoot.isEnabled());
            assertTrue(passEnabled(a));
        }
    }

    @Test
    public void missingCameraShowsTheErrorAndLeavingReleasesTheCamera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // With only a rear camera, the front test finds no match, shows the camera error, and
        // gives showPreview no camera.
        BaseTestActivity front = TestHost.startTest(122, Manifest.permission.CAMERA).get();
        assertEquals(front.getString(R.string.toast_cameraerror), ShadowToast.getTextOfLatestToast());
        assertNull(showPreview(front));
        assertFalse(front.findViewById(R.id.btn_picture).isEnabled());

        ActivityController<BaseTestActivity> rear = TestHost.startTest(121, Manifest.permission.CAMERA);
        ShadowCamera camera = showPreview(rear.get());
        // Pausing must release the camera and turn the button off.
        rear.pause();
        assertTrue(camera.isReleased());
        assertFalse(rear.get().findViewById(R.id.btn_picture).isEnabled());
    }

    @Test
    public void flashAndAmberFlashLightTheirTorchSourceThenTurnItOff() {
        // The device reports two flashes, set on the same Parameters object the fragment will
        // read.
        Camera.Parameters parameters = vendorParameters("2");
        // Each row gives a test id, the expected torch-source value and the button label.
        int[][] cases = {{123, 1, R.string.btns_whiteflash}, {124, 2, R.string.btns_amberflash}};
        for (int[] c : cases) {
            BaseTestActivity a = TestHost.startTest(c[0], Manifest.permission.CAMERA).get();
            assertEquals(a.getString(c[2]), text(a, R.id.btn_toggleflash));
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
            toggle(a);
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
            // The chosen flash is written as 1 or 2 into the vendor torch-source key.
            assertEquals(String.valueOf(c[1]), parameters.get("bbry-torch-source"));
            assertTrue(passEnabled(a));
            toggle(a);
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
        }
        // CAMERA taken away while the test is open: the rebuilt screen asks for it again.
        ActivityController<BaseTestActivity> open = TestHost.startTest(123, Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        open.recreate();
        assertEquals(Manifest.permission.CAMERA, shadowOf(open.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void singleFlashModelLightsItsTorchWithoutTheVendorKeysAndHasNoAmberFlash() {
        // For this model the flash-count key is absent. The torch still lights with no vendor key,
        // and the amber test ends with code 66.
        ShadowBuild.setModel("STH100-1");
        Camera.Parameters parameters = vendorParameters(null);
        BaseTestActivity white = TestHost.startTest(123, Manifest.permission.CAMERA).get();
        toggle(white);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        assertNull(parameters.get("bbry-torch-source"));
        assertTrue(passEnabled(white));

        BaseTestActivity amber = TestHost.startTest(124, Manifest.permission.CAMERA).get();
        assertEquals(66, shadowOf(amber).getResultCode());
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Every added camera reports an orientation of 90, which is where the 90 and 270
        // expectations come from.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** TextureView never becomes available on the host: hand the fragment its surface as a device would. */
    private static ShadowCamera showPreview(BaseTestActivity a) {
        TextureView texture = a.findViewById(R.id.texture);
        // The fragment uses only the surface, so any width and height work here.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        // Reads the fragment's private mCamera by name to reach the camera it opened.
        Camera camera = ReflectionHelpers.getField(a.getFragmentManager().findFragmentById(R.id.TestFragmentContainer), "mCamera");
        return camera == null ? null : shadowOf(camera);
    }

    /** The camera's parameters as the vendor firmware reports them (the shadow shares one object per camera). */
    private static Camera.Parameters vendorParameters(String flashes) {
        // Opened and released at once; only its Parameters object is kept and edited.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // Both vendor keys are removed first so one test's values cannot carry over. Passing null
        // for flashes leaves the count key absent.
        parameters.remove("bbry-torch-source");
        parameters.remove("bbry-num-flashes");
        if (flashes != null) {
            parameters.set("bbry-num-flashes", flashes);
        }
        camera.release();
        return parameters;
    }

    private static void toggle(BaseTestActivity a) {
        a.findViewById(R.id.btn_toggleflash).performClick();
        idle(0);
    }
}
