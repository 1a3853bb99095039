/*
 * Drives a one-camera check through the legacy android.hardware.Camera API. onResume opens the
 * first camera whose facing matches Mode: 1 selects the front camera and any other value the rear
 * one. The preview then starts either in onResume, if the TextureView's surface already exists, or
 * later from onSurfaceTextureAvailable. The picture button is enabled only after a preview has
 * started, and it is disabled while a shot is pending and on pause. onPictureTaken writes the JPEG
 * bytes to a fixed cache file, shows a downsampled thumbnail, enables the pass button through
 * CommonHelperClass and restarts the preview, while onPause stops and releases the camera.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Rear (Mode 0) or front (Mode 1) camera test through the legacy Camera API: shows the preview,
 * takes a picture, saves it in the cache as a JPEG and shows it as a thumbnail.
 */
public class Camera2BasicFragment extends Fragment implements TextureView.SurfaceTextureListener, Camera.PictureCallback {

    /**
     * Holds the open camera, or null. It is null before openCamera succeeds and again after
     * onPause, so startPreview checks it before every use.
     */
    private Camera mCamera = null;
    /**
     * Set once in onCreateView from the fragment arguments and read in openCamera to choose which
     * way the camera faces.
     */
    private int Mode;
    private TextureView mTexture;
    private ImageView mThumb;
    private Button mPictureButton;
    private final CommonHelperClass chc = new CommonHelperClass();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments bundle must be supplied by whoever creates the fragment. The key is a
        // string resource, and a missing entry gives 0, the rear camera.
        Mode = getArguments().getInt(getString(R.string.intent_mode), 0);
        return inflater.inflate(R.layout.fragment_camera2_basic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mTexture = (TextureView) view.findViewById(R.id.texture);
        mThumb = (ImageView) view.findViewById(R.id.iv_picthumb);
        mPictureButton = (Button) view.findViewById(R.id.btn_picture);
        mPictureButton.setOnClickListener(mButtonListener);
        // With this listener in place, onSurfaceTextureAvailable covers the case where the surface
        // appears after onResume has already opened the camera.
        mTexture.setSurfaceTextureListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
        // If the surface already exists, no availability callback will follow, so the preview has
        // to be started here. Otherwise onSurfaceTextureAvailable starts it.
        if (mTexture.isAvailable()) {
            startPreview(mTexture.getSurfaceTexture());
        }
    }

    @Override
    public void onPause() {
        // Release the camera on pause so other apps can open it. onResume reopens it.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Keeps the button off until startPreview succeeds again after the next resume.
        mPictureButton.setEnabled(false);
        super.onPause();
    }

    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Disabled before the capture so a second tap cannot start another one before
            // onPictureTaken turns the button back on.
            mPictureButton.setEnabled(false);
            // Only the JPEG callback is given, so no shutter or raw callback runs and the
            // compressed picture arrives in onPictureTaken.
            mCamera.takePicture(null, null, Camera2BasicFragment.this);
        }
    };

    //---------------------------
    // Open the camera facing the Mode's way
    //---------------------------
    private void openCamera() {
        // For example, Mode 1 searches for a front-facing camera, while Mode 0 or any other value
        // searches for a back-facing one.
        int facing = (Mode == 1) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop also requires mCamera to still be null, so it stops at the first id that opens.
        // With cameras 0 (back) and 1 (front) and Mode 1, id 0 is skipped and id 1 is opened. If
        // no camera matches, or every open fails, mCamera stays null.
        for (int id = 0; id < Camera.getNumberOfCameras() && mCamera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    // Camera.open throws a RuntimeException when the camera cannot be opened, and
                    // the catch lets the loop try later ids. With a sensor orientation of 90, the
                    // rear camera is turned by 90 and the front by (360 - 90) % 360 = 270. The %
                    // 360 keeps an orientation of 0 at 0 instead of 360.
                    mCamera = Camera.open(id);
                    // The activity is portrait. Front images are mirrored, so their turn is reversed.
                    mCamera.setDisplayOrientation((Mode == 1) ? (360 - info.orientation) % 360 : info.orientation);
                } catch (RuntimeException e) {
                    mCamera = null;
                }
            }
        }
        // Reached with mCamera still null, so the later startPreview calls do nothing and the
        // button stays off.
        if (mCamera == null) {
            chc.showToast(getActivity(), getString(R.string.toast_cameraerror), true);
        }
    }

    /**
     * Needs both an open camera and a surface. It is called from onResume and from
     * onSurfaceTextureAvailable, so whichever of the two comes when both are ready actually starts
     * the preview.
     */
    private void startPreview(SurfaceTexture surface) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewTexture(surface);
                mCamera.startPreview();
                // The button is enabled only after startPreview returns without an exception,
                // because taking a picture needs a running preview.
                mPictureButton.setEnabled(true);
            } catch (IOException | RuntimeException e) {
                chc.showToast(getActivity(), getString(R.string.toast_cameraerror), true);
            }
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The file name is fixed, so each new picture overwrites the previous one.
        File picture = new File(getActivity().getCacheDir(), getString(R.string.fns_camerapicfile));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(data);
        } catch (IOException e) {
            chc.showToast(getActivity(), getString(R.string.toast_cameraerror), true);
            // A failed write returns before the thumbnail, the pass button and the preview
            // restart.
            return;
        }
        // Shown at an eighth of its size as a thumbnail.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 8 keeps one pixel in eight along each side. A 4000x3000 JPEG becomes a
        // 500x375 bitmap, one sixty-fourth of the pixels.
        options.inSampleSize = 8;
        mThumb.setImageBitmap(BitmapFactory.decodeFile(picture.getPath(), options));
        mThumb.setVisibility(View.VISIBLE);
        chc.showToast(getActivity(), getString(R.string.toast_savesuccess), false);
        // The pass button is enabled only after a picture has been both saved and decoded.
        chc.enableFragmentPassbutton(getActivity());

        // The preview stops once a picture is taken; restart it for another one.
        camera.startPreview();
        // Re-enabled only after the preview has been restarted, so another shot can follow.
        mPictureButton.setEnabled(true);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // If the camera is not open yet this does nothing, and onResume starts the preview once it
        // has opened the camera.
        startPreview(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // onPause has already released the camera.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
