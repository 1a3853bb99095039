/*
 * Runs a torch test in a fragment. The fragment opens the camera when CAMERA permission is granted
 * and reads how many flashes the device reports, and one button then switches the torch on and
 * off. The mode argument decides which flash index the button lights and which instruction and
 * button text appear. The camera and its parameters are shared fields: onPause releases the
 * camera, and onResume reopens it and re-applies the current index.
 */
package com.garrobex.bbve;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class CameraFlashFragment extends Fragment {

    private android.hardware.Camera mCamera = null;
    private Camera.Parameters params;

    /**
     * Highest flash index the button may select; any index above it wraps back to 0.
     */
    private int mNumFlashes = 0;
    /**
     * 0 means torch off; 1 and up name a flash and become a bit position in applyFlashSettings.
     */
    private int mActiveFlashIndex = 0;
    /**
     * 0 selects flash 1 and the white-flash strings, 1 selects flash 2 and the amber-flash
     * strings; other values change neither.
     */
    private int Mode;
    private final CommonHelperClass chc = new CommonHelperClass();
    private Boolean SingleFlashDUT = true; //default to single flash assume single flash device



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be supplied, since they are dereferenced without a null check; a
        // missing mode key reads as 0.
        Bundle args = getArguments();
        Mode = args.getInt(getString(R.string.intent_mode), 0);
        SingleFlashDUT = TestSuites.SingleFlashDevice();
        return inflater.inflate(R.layout.fragment_camera_flash, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Add a listener to the button bar
        Button mButton = (Button) getActivity().findViewById(R.id.btn_toggleflash);
        mButton.setOnClickListener(mButtonListener);

        // -----------------------
        // Open HAL Camera Service
        // -----------------------
        openCamera();

        // -----------------------
        // Get Supported Flash Mode
        // -----------------------
        // Without CAMERA permission (a view restored after it was revoked) no camera is open.
        if (!SingleFlashDUT && params != null) {
            // The count comes from this camera parameter; single-flash devices, or no open camera,
            // fall back to one.
            mNumFlashes = params.getInt("bbry-num-flashes");
        } else {
            mNumFlashes = 1;
        }

        mActiveFlashIndex = 0;

        applyFlashSettings();

        settext();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {

        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        // On the first resume the camera is still open from onViewCreated, so this runs only after
        // onPause has released it, and it restores the selected index.
        if (mCamera == null) {
            openCamera();
            applyFlashSettings();
        }

        super.onResume();
    }

    //---------------------------
    // On Click Listener
    //---------------------------
    private final View.OnClickListener mButtonListener = new View.OnClickListener() {

        public void onClick(View v) {

            // A press while on always returns to off; a press while off lights the mode's flash.
            // Example on a single-flash device: mode 1 sets index 2, which exceeds mNumFlashes of
            // 1 and wraps to 0, so the torch stays off.
            switch (mActiveFlashIndex) {
                case 0: {
                    // Cycle to the flash of the current mode
                    switch (Mode) {
                        case 0: {
                            mActiveFlashIndex = 1;
                            break;
                        }
                        case 1: {
                            mActiveFlashIndex = 2;
                            break;
                        }
                    }
                    // Posted to the UI thread on every off-to-on press, including one whose index
                    // is then wrapped back to 0.
                    chc.enableFragmentPassbutton(getActivity());

                    break;
                }

                default: {
                    // Turn Off Flash
                    mActiveFlashIndex = 0;
                    break;
                }
            }

            // Cycle to Flash #0 if we over extended flashes
            if (mActiveFlashIndex > mNumFlashes) {
                mActiveFlashIndex = 0;
            }


            // Apply Flash Settings
            applyFlashSettings();
        }

    };

    //---------------------------
    // Instruction Text
    //---------------------------
    private void settext() {
        switch (Mode) {
            case 0: {
                chc.UpdateTextView(getView(), R.id.tv_FlashInstructions, Html.fromHtml(getString(R.string.tvs_html_btn_camerawhiteflashInstruction, getString(R.string.btns_whiteflash))), true);
                chc.UpdateButtontxt(getView(), R.id.btn_toggleflash, getString(R.string.btns_whiteflash), true);
                break;
            }

            case 1: {
                chc.UpdateTextView(getView(), R.id.tv_FlashInstructions, Html.fromHtml(getString(R.string.tvs_html_btn_cameraamberflashInstruction, getString(R.string.btns_amberflash))), true);
                chc.UpdateButtontxt(getView(), R.id.btn_toggleflash, getString(R.string.btns_amberflash), true);
                break;
            }
        }

    }


    //---------------------------
    // Open Camera
    //---------------------------
    private void openCamera() {

        int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) //check to see if permissions have been granted prior to open.
        {
            // params is replaced with fresh values here, so the caller must run applyFlashSettings
            // afterwards to restore the chosen flash.
            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview(); //needed to be calle to allow closing
        }
    }


    //---------------------------
    // Apply Flash Settings
    //---------------------------
    private void applyFlashSettings() {
        // Does nothing without a camera; the index is kept and applied on the next successful
        // open.
        if (mCamera == null) return;

        if (mActiveFlashIndex == 0) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); // off
            mCamera.setParameters(params);
        } else {
            if (!SingleFlashDUT) {
                // Flash N is chosen by bit N-1: index 1 writes 1 and index 2 writes 2.
                // Single-flash devices skip this and rely on the torch mode alone.
                params.set("bbry-torch-source", (1 << (mActiveFlashIndex - 1))); //Set to Flash Pair
            }
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH); // Turn on Torch
            mCamera.setParameters(params);
        }
    }

}
