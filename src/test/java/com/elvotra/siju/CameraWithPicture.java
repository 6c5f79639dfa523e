package com.elvotra.siju;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera device of a run: Robolectric's shadow camera, whose shutter delivers the JPEG the run
 * gives in {@link #picture} (the plain shadow delivers no bytes).
 */
@Implements(Camera.class)
public class CameraWithPicture extends ShadowCamera {

    static byte[] picture;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(picture, camera);
    }
}
