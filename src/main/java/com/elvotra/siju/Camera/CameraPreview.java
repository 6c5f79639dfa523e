/*
 * Shows a live camera preview on a surface and applies picture settings whenever the surface
 * changes. The surface callbacks drive it: surfaceCreated attaches the preview once a surface
 * exists, and surfaceChanged calls startPreview. startPreview stops the previously held camera,
 * swaps in the given one, and sets its JPEG quality and the largest picture size that fits
 * CameraHelper's bounds before restarting the preview on this holder. The camera and quality
 * fields are shared state that each later restart reuses.
 */
package com.elvotra.siju.Camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvotra.siju.CameraHelper;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Kept so that surfaceChanged can reapply the last quality given through the constructor or
     * startPreview.
     */
    private int jpegQuality;

    public CameraPreview(Context context, Camera camera, int jpegQuality) {
        super(context);

        this.camera = camera;
        this.holder = getHolder();
        this.jpegQuality = jpegQuality;
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Returns the supported size with the largest area whose width and height both fit within the
     * bounds, or null if none fits or the query throws. With bounds 1920x1080 and sizes 4000x3000,
     * 1280x720 and 1920x1080, the first is skipped, 1280x720 is taken as the first fit, and
     * 1920x1080 (area 2073600 against 921600) replaces it.
     */
    private Camera.Size pickPictureSize(int pictureWidth, int pictureHeight, Camera.Parameters cp) {
        Camera.Size requestedSize = null;

        try {
            List<Camera.Size> sizes = cp.getSupportedPictureSizes();
            for (Camera.Size size : sizes) {
                if (size.width <= pictureWidth && size.height <= pictureHeight) {
                    // The first fitting size seeds the comparison so that the area check below
                    // never reads a null size.
                    if (requestedSize ==null) {
                        requestedSize = size;
                    }
                    if (size.width * size.height>requestedSize.width * requestedSize.height) {
                        requestedSize = size;
                    }
                }
            }
        } catch (Exception e){}

        return(requestedSize);
    }

    public void startPreview(Camera camera, int quality) {
        // The quality is stored before the surface check, so a later surfaceChanged uses it even
        // when this call returns early.
        jpegQuality = quality;
        if (holder.getSurface() == null) {
            return;
        }

        Camera.Size pictureSize;
        Camera.Parameters cp = null;

        // Stop the preview of the camera currently attached
        try {
            // This stops whichever camera was held before the swap, not the argument, so a camera
            // being replaced stops its preview first.
            this.camera.stopPreview();
        }
        catch (Exception e) {
            // ignore
        }

        setCamera(camera);

        try {
            cp = camera.getParameters();
            pictureSize = pickPictureSize(CameraHelper.pictureWidth, CameraHelper.pictureHeight, cp);

            cp.setJpegQuality(jpegQuality);
            cp.setPictureSize(pictureSize.width, pictureSize.height);

            if(CameraHelper.isSamsung()) {
                cp.setPreviewSize(CameraHelper.fallbackWidth, CameraHelper.fallbackHeight);
            }

            camera.setParameters(cp);
        }
        catch (Exception e) {
            // ignore
        }

        try {
            // The display must be bound to this holder before startPreview, or no frames reach the
            // surface.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
        catch (Exception e) {
            Log.d(VIEW_LOG_TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    public void setCamera(Camera myCamera) {
        this.camera = myCamera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                // SurfaceView skips onDraw by default, so this clears that flag.
                setWillNotDraw(false);
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        }catch (Exception e){}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Each format or size change restarts the preview with the current camera and stored
        // quality.
        startPreview(camera, this.jpegQuality);
    }
}
