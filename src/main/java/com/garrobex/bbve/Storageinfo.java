/*
 * Finds a removable storage volume among the entries of /storage/ and reports total and free space
 * in gigabytes, either for that volume or for the internal data directory. hasStorage must run
 * before any SD-side query, because it is the only caller of findSDcardM, which fills sdpathM.
 * Both space getters use StatFs and return 0 when the lookup throws.
 */
package com.garrobex.bbve;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

class Storageinfo {
    private static final String SDCardpathM = "/storage/";
    private String sdpathM = "";

    public boolean hasStorage() {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable;
        // Only a mounted external state triggers the directory scan; otherwise sdpathM keeps
        // whatever it held.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // find SD card
            findSDcardM();
            mExternalStorageAvailable = true;
        } else {
            // external storage not available
            mExternalStorageAvailable = false;
        }

        return mExternalStorageAvailable;
    }


    private void findSDcardM() {
        File path = new File(SDCardpathM);
        File[] dirs = path.listFiles();
        // null when the folder cannot be listed: sdpathM keeps its previous value then too.
        if (dirs == null) return;

        for (File ff : dirs) {
            // Entries whose path contains any of these four names are passed over; all four checks
            // are evaluated, since & does not short-circuit.
            if ((!ff.getPath().contains("self") & !ff.getPath().contains("emulated") & !ff.getPath().contains("usbotg") & !ff.getPath().contains("uicc"))) {
                StatFs stat = new StatFs(ff.getPath());
                long bytesAvailable = stat.getBlockSizeLong() * stat.getBlockCountLong();
                float localsize = bytesAvailable / (1024.f * 1024.f * 1024.f);
                // The first entry whose total size is nonzero and differs from the internal data
                // total is taken, so a mount reporting the same size as internal storage is
                // skipped.
                if (localsize != gigabytesTotal(false) && localsize != 0.0) {
                    sdpathM = ff.getPath();
                    return;
                }
            }
        }
    }

    public float gigabytesAvailable(boolean SD) {
        File path;
        if (SD)
            path = new File(sdpathM);
        else
            path = Environment.getDataDirectory();
        float f = 0;
        try {

            StatFs stat = new StatFs(path.getAbsolutePath());
            // Example: 4096-byte blocks × 2,000,000 free blocks = 8,192,000,000 bytes, which
            // divided by 1024³ gives about 7.63.
            long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            f = bytesAvailable / (1024.f * 1024.f * 1024.f);
        } catch (Exception ignored) {
        }
        return f;
    }

    public float gigabytesTotal(Boolean SD) {
        File path;
        if (SD)
            path = new File(sdpathM);
        else
            path = Environment.getDataDirectory();
        float f = 0;


        try {
            StatFs stat = new StatFs(path.getPath());
            long bytesAvailable = stat.getBlockSizeLong() * stat.getBlockCountLong();
            f = bytesAvailable / (1024.f * 1024.f * 1024.f);
        } catch (Exception ignored) {
        }
        return f;
    }

}
