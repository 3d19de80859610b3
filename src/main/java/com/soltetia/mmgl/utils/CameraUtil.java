package com.soltetia.mmgl.utils;

import android.hardware.Camera;
import android.util.Log;

public class CameraUtil {

    /**
     * Id of the first front camera, or -1.
     */
    public static int getFrontCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Id of the first back camera, or -1.
     */
    public static int getBackCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Largest supported picture size of the camera as "W*H", or "无" for -1 or on failure.
     */
    public static String getDescription(int id) {
        if (id == -1) {
            return "无";
        }
        try {
            // Opening fails while another app holds the camera; that reaches the catch and gives
            // "无".
            Camera camera = Camera.open(id);
            try {
                Camera.Size largest = null;
                for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
                    // Compares by pixel count, e.g. 4000x3000 (12,000,000) beats 4608x2592
                    // (11,943,936).
                    if (largest == null || size.width * size.height > largest.width * largest.height) {
                        largest = size;
                    }
                }
                return largest.width + "*" + largest.height;
            } finally {
                // Released in finally so the camera is freed even when reading the parameters
                // fails.
                camera.release();
            }
        } catch (Exception e) {
            LogUtil.logError("CameraUtil", "getDescription error:" + Log.getStackTraceString(e));
            return "无";
        }
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Ids run from 0 to count-1, and the lowest matching id is returned.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}
