/*
 * Static camera helpers built on the legacy android.hardware.Camera API. The open methods pick a
 * camera, store its id in the shared static cameraId and its facing in useFrontCamera, and return
 * the opened Camera. getDisplayOrientation later reads that same cameraId to compute the preview
 * rotation, so it must run after the open call for the intended camera. createMediaFile builds
 * timestamped paths for captured images and videos in folders supplied by StorageUtils.
 */
package com.elvotra.siju;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class CameraHelper {

    /**
     * Default sizes in pixels, public and mutable so other code can overwrite them.
     */
    public static int previewWidth = 1024;
    public static int previewHeight = 768;
    public static int pictureWidth = 1600;
    public static int pictureHeight = 1200;
    /**
     * Written by the open methods and read by getDisplayOrientation. cameraId keeps its last value
     * when openCameraFacing finds no matching camera.
     */
    public static boolean useFrontCamera;
    public static int cameraId;

    public static final Integer fallbackWidth = 640;
    public static final Integer fallbackHeight = 480;

    public static boolean isSamsung() {
        // The manufacturer string is lowercased before the comparison, so any letter case matches.
        return "samsung".equals(Build.MANUFACTURER.toLowerCase());
    }

    /**
     *  Get the angle the camera display has to be rotated.
     */
    public static int getDisplayOrientation(AppCompatActivity activty) {

        int rotation = activty.getWindowManager().getDefaultDisplay().getRotation();

        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);

        // Converts the Surface rotation constant to degrees. ROTATION_0 or any other value leaves
        // 0.
        int displayAngle = 0;
        switch (rotation) {
            case Surface.ROTATION_90: ;
                displayAngle = 90;
                break;
            case Surface.ROTATION_180:
                displayAngle = 180;
                break;
            case Surface.ROTATION_270:
                displayAngle = 270;
                break;
        }

        // Worked examples: a back camera with orientation 90 and display at 270 gives
        // (90-270+360)%360 = 180. A front camera with orientation 270 and display at 90 gives
        // (270+90)%360 = 0, then (360-0)%360 = 0. The +360 keeps the back-camera operand
        // non-negative, since Java's % keeps the sign of the left operand.
        int resultAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            resultAngle = (info.orientation + displayAngle) % 360;
            resultAngle = (360 - resultAngle) % 360;  // compensate the mirror
        } else {  // back-facing
            resultAngle = (info.orientation - displayAngle + 360) % 360;
        }

        return resultAngle;
    }

    /**
     * Opens through Camera.open() without an id and records id 0, so getDisplayOrientation then
     * reads the info for camera 0.
     */
    public static Camera openDefaultCamera(){
        CameraHelper.useFrontCamera = false;
        CameraHelper.cameraId = 0;
        return Camera.open();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static Camera openCameraFacing(int facing) {
        int numberOfCameras = android.hardware.Camera.getNumberOfCameras();

        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            android.hardware.Camera.getCameraInfo(cameraId, info);
            if (info.facing == facing) {
                CameraHelper.cameraId = cameraId;
                return android.hardware.Camera.open(cameraId);
            }
        }
        return null;
    }

    /**
     * The flag is set before the search, so it reflects the request even when null is returned.
     */
    public static Camera openBackCamera() {
        CameraHelper.useFrontCamera = false;
        return openCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static Camera openFrontCamera() {
        CameraHelper.useFrontCamera = true;
        return openCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
    /**
     * datatype 1 gives IMG_<yyyyMMdd_HHmmss>.jpg in the sent-images folder, and 2 gives
     * MOV_<timestamp>_.mp4 in the video folder. Any other value, or external storage that is not
     * mounted, gives null. new File only builds a path and writes nothing.
     */
    public static File createMediaFile(int datatype) {

        // the external storage must be mounted before creating the file
        if (!Environment.getExternalStorageState()
                .equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
           Log.d("Enviroment", "false");
            return null;
        }
        // Locale.US keeps the digits ASCII whatever the device locale. With second resolution, two
        // calls within the same second produce the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.US).format(new Date());
        File file = null;
        if (datatype == 1) {
            file = new File(StorageUtils.getSentImagesFolder() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (datatype == 2) {
            String prefix = "MOV_" + timeStamp + "_";
            file = new File(StorageUtils.getVideoFolder()
                    + File.separator + prefix + ".mp4");

        } else {
            return null;
        }
        return file;

    }

}
