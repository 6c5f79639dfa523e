/*
 * Captures a photo with the legacy Camera API, or takes images picked from the gallery or passed
 * in by path, and shrinks each one into a smaller file before handing the list to an image preview
 * screen and then back to the caller. The static launchers ask for camera and storage permission
 * and start the activity for result with extras that onCreate reads. After that, onCreate binds
 * the views and, except in the compression action, opens the rear camera through setupCamera. A
 * capture flows from takePicture to pictureCallback, then processPictures (a background task
 * calling compressImageFile), then ImagePreviewActivity as request 30, and finally
 * onActivityResult and returnResult. The orientation listener writes lastOrientation, which drives
 * both the button rotation and the rotation of captured pictures. applyQualityLevel sets the
 * quality fields used by the preview and by compression, and the camera is released in onPause and
 * reopened in onResume.
 */
package com.elvotra.siju.Camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.gun0912.tedpermission.TedPermission;
import com.elvotra.siju.SkipViewAnimator;
import com.elvotra.siju.SijuApplication;
import com.elvotra.siju.StorageUtils;
import org.apache.commons.io.FileUtils;
import com.elvotra.siju.CameraHelper;
import com.elvotra.siju.BitmapUtils;
import com.elvotra.siju.ColorPalette;
import com.elvotra.siju.UserSettings;
import com.elvotra.siju.AnimatorHelper;
import com.elvotra.siju.nauta.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Expects the launching Intent to carry extras, which onCreate reads without a null check, so
 * start it through one of the static launchers below; each of them puts every extra it needs.
 */
public class CaptureActivity extends AppCompatActivity {
    private boolean gifEnabled;
    private OrientationEventListener orientationListener;
    private RelativeLayout buttonsLayout;
    private ImageButton captureButton;
    private ImageButton flashButton;
    private ImageButton changeCameraButton;
    private SkipViewAnimator layoutAnimator;
    private RelativeLayout recordingFrame;
    private boolean isShowingProcessing;
    private ImageButton backButton;
    /**
     * TAKE_PICTURE extra; loadIcons treats 2 as photo mode and 3 as video mode, and each launcher
     * here passes 2.
     */
    private int takePictureMode;
    private int colorTint;
    private boolean lite;
    private boolean isForSend;
    private boolean soundActive;
    private boolean multiSelect;
    /**
     * True from a gallery result until the preview screen returns OK or the reset in
     * onActivityResult runs; onBackPressed reads it.
     */
    private boolean isPicking;
    /**
     * Static, so shared by every instance; startForCompression clears it before launch and
     * onCreate reassigns it from the IS_FOR_POST extra. When true it forces the top quality tier
     * and a 200x200 Compressor limit.
     */
    private static boolean isForPost;

    private AVLoadingIndicatorView loadingIndicator;
    private TextView progressText;
    /**
     * WEBP quality handed to Compressor: 95, 60 or 30 depending on applyQualityLevel.
     */
    private int compressQuality;
    private ImageButton gridButton;
    private ImageButton qualityButton;
    private ImageView galleryButton;
    private FloatingActionButton modeButton;
    private ImageView gridImageView;

    /**
     * Its length, 3, sets how many states the flash button cycles through.
     */
    private static final int[] flashCycle = {2, 1, 3};
    private static final int[] flashIcons = {
            R.drawable.ic_flash_off, R.drawable.ic_flash_on, R.drawable.ic_flash_auto};
    private static final int[] cameraSwitchIcons = {
            R.drawable.ic_camera_front_black_24dp, R.drawable.ic_camera_rear_black_24dp};
    private static final int[] gridIcons = {
            R.drawable.ic_grid_off_white_24dp, R.drawable.ic_grid_on_white_24dp};
    private Drawable cameraIcon;
    private Drawable videoIcon;
    /**
     * Quality used when saving the resized, rotated copy in compressImageFile: 100, 80 or 50.
     */
    private int jpegQuality;
    private boolean isVideoMode;

    private Camera camera;
    private boolean usingFrontCamera = false;
    private SurfaceHolder surfaceHolder;
    private LinearLayout previewContainer;
    private CameraPreview cameraPreview;
    private boolean gridOn = false;
    /**
     * Path of the most recent temp copy from createImageFile, or after a camera capture the
     * compressed result; onActivityResult deletes the file it names when the user backs out.
     */
    private String lastImagePath;
    /**
     * Upper bounds for the Compressor output; onCreate resets them to 640x480, or 200x200 for
     * posts.
     */
    private int photoWidth = 640;
    private int photoHeight = 480;
    /**
     * Preview quality returned by applyQualityLevel and passed to CameraPreview on every start.
     */
    private int qualityLevel = 80;
    /**
     * Last flash mode applied to the rear camera, reapplied by switchCamera when returning from
     * the front camera.
     */
    private String flashModeName = Camera.Parameters.FLASH_MODE_AUTO;
    /**
     * Finger distance at the previous pinch event; handleZoom compares against it to choose the
     * zoom direction.
     */
    private float lastPinchDistance = 0;
    private int flashIndex = 0;
    private String action="";
    private String pathExtra;
    private boolean pendingCapture = false;

    /**
     * Button angle in degrees (0, 90, 180 or 270) chosen by handleOrientation, or -1 before the
     * first reading; decodeAndRotate also uses it to turn captured pictures upright.
     */
    private int lastOrientation = -1;
    /**
     * Inclusive window around center; with the tolerance of 30, center 90 accepts 60 through 120.
     */
    protected boolean isWithinTolerance(int value, int center) {
        return (value >= center - orientationTolerance && value <= center + orientationTolerance);
    }
    private int orientationTolerance = 30;
    private MediaRecorder mediaRecorder;


    // Camera focus areas use a -1000..1000 coordinate space over the preview.
    private Rect focusRectAt(float touchX, float touchY) {
        // 300 units of the 2000-unit span, so the focus square covers 15% of the preview on each
        // axis.
        int focusSize = 300;
        // Example: on a 1000 px wide preview, a touch at x=250 gives 250/1000*2000-1000 = -500,
        // and clampFocusCoord then yields left -650 and right -350.
        int centeredX = (int) (touchX / cameraPreview.getWidth() * 2000 - 1000);
        int centeredY = (int) (touchY / cameraPreview.getHeight() * 2000 - 1000);
        int left = clampFocusCoord(centeredX, focusSize);
        int top = clampFocusCoord(centeredY, focusSize);
        return new Rect(left, top, left + focusSize, top + focusSize);
    }

    /**
     * Reports only failures with a toast; a successful focus is silent.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (!success) {
                Toast.makeText(CaptureActivity.this, "El autofocus no está disponible", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Makes a working copy of imagePath, rewrites that copy as an upright bitmap whose longer side
     * is at most 800 px, and returns either that copy or a WEBP produced from it by Compressor. It
     * returns "" when the copy cannot be made or Compressor produces nothing. When isCPicture is
     * true and the source is large enough to reach Compressor, the source file is deleted
     * afterwards.
     */
    private String compressImageFile(String imagePath, boolean isCPicture) {
        File imageFile = new File(imagePath);
        File copiedFile;
        int appRotation = 0;
        try {
            // createImageFile also stores the copy's path in lastImagePath, so every call here
            // overwrites that field.
            copiedFile = createImageFile();
            FileUtils.copyFile(imageFile, copiedFile);
        } catch (IOException error) {
            error.printStackTrace();
            return "";
        }
        try {
            // EXIF orientations other than the three rotations, including a missing tag read as
            // NORMAL, leave appRotation at 0.
            int exifOrientation = new ExifInterface(copiedFile.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) appRotation = 90;
            else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) appRotation = 180;
            else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) appRotation = 270;
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // This first pass fills outWidth and outHeight without allocating pixels; the same
            // options object is then reused for the real decode.
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(copiedFile.getAbsolutePath(), decodeOptions);
            int B_REQUIRED_SIZE = 800;
            int outWidth = decodeOptions.outWidth;
            int outHeight = decodeOptions.outHeight;
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inPurgeable = true;
            decodeOptions.inInputShareable = true;
            decodeOptions.inTempStorage = new byte[16 * 1024];
            // The sample size comes from StorageUtils using the bound dimensions against 800x800;
            // the exact target size is reached by the canvas scale below, not by sampling alone.
            decodeOptions.inSampleSize = StorageUtils.calculateInSampleSize(decodeOptions, B_REQUIRED_SIZE, B_REQUIRED_SIZE);
            float ratio = (float) outWidth / (float) outHeight;
            // Fit the longer side into 800 px, keeping the aspect ratio
            if (outHeight > 800 || outWidth > 800) {
                // Example: 4000x3000 gives a ratio of 1.33, so outHeight = 800/4000*3000 = 600 and
                // outWidth = 800. A 3000x4000 portrait gives 600x800, and a square image larger
                // than 800 becomes 800x800. Images within 800 on both sides keep their size.
                if (ratio < 1) {
                    outWidth = (int) ((800f / (float) outHeight) * (float) outWidth);
                    outHeight = B_REQUIRED_SIZE;
                } else if (ratio > 1) {
                    outHeight = (int) ((800f / (float) outWidth) * (float) outHeight);
                    outWidth = B_REQUIRED_SIZE;
                } else {
                    outWidth = B_REQUIRED_SIZE;
                    outHeight = B_REQUIRED_SIZE;
                }
            }
            // After this real decode, decodeOptions.outWidth and outHeight hold the size of the
            // sampled bitmap rather than the file's size, and the scale factors below divide by
            // those values.
            FileInputStream srcStream = new FileInputStream(copiedFile);
            Bitmap scaledSrcBmp = BitmapFactory.decodeStream(
                    srcStream, null, decodeOptions);
            srcStream.close();
            Bitmap outputBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            float scaleX = outWidth / (float) decodeOptions.outWidth;
            float scaleY = outHeight / (float) decodeOptions.outHeight;
            float pivotX = outWidth / 2f;
            float pivotY = outHeight / 2f;
            Matrix orientationMatrix = new Matrix();
            orientationMatrix.postRotate(appRotation);
            Matrix matrix = new Matrix();
            // Scaling about the output's centre, together with drawing the sampled bitmap centred
            // on that pivot, stretches it to fill outWidth x outHeight exactly; for example, a
            // 1000x750 sample drawn into 800x600 uses 0.8 on both axes.
            matrix.setScale(scaleX, scaleY, pivotX, pivotY);
            Canvas scaledBmpCanvas = new Canvas(outputBitmap);
            scaledBmpCanvas.setMatrix(matrix);
            scaledBmpCanvas.drawBitmap(scaledSrcBmp,
                    pivotX - (scaledSrcBmp.getWidth() / 2),
                    pivotY - (scaledSrcBmp.getHeight() / 2), null);
            // Rotation is applied after resizing, so a 90 or 270 degree EXIF value swaps the sides
            // of the saved copy, for example 800x600 becomes 600x800.
            Bitmap rotatedBitmap = Bitmap.createBitmap(outputBitmap, 0, 0, outputBitmap.getWidth(),
                    outputBitmap.getHeight(), orientationMatrix, true);
            // Overwrites the copy at jpegQuality. Any exception in this block leaves the copy as
            // the untouched duplicate and processing continues.
            StorageUtils.saveBitmap(rotatedBitmap, copiedFile.getAbsolutePath(), jpegQuality);
        } catch (Exception error) {
            error.printStackTrace();
        }
        // The threshold is 20480 bytes and is checked against the original file, not the rewritten
        // copy; smaller sources return the resized copy and skip Compressor.
        long sizeLimit = 1024 * 20;
        if (imageFile.length() < sizeLimit) {
            return copiedFile.getAbsolutePath();
        }
        File resultFile = null;
        try {
            // Compressor writes a WEBP into the compressed-images directory, bounded by photoWidth
            // x photoHeight at compressQuality; the resized copy in the pictures folder stays
            // where it is.
            resultFile = new id.zelory.compressor.Compressor(this)
                    .setQuality(compressQuality)
                    .setMaxWidth(photoWidth)
                    .setMaxHeight(photoHeight)
                    .setCompressFormat(Bitmap.CompressFormat.WEBP)
                    .setDestinationDirectoryPath(StorageUtils.getCompressedImagesDir())
                    .compressToFile(copiedFile);
        } catch (Exception error) {
            error.printStackTrace();
        }
        // The source is removed only on this path, after Compressor has run, and only for camera
        // captures.
        if (isCPicture) {
            imageFile.delete();
        }
        return resultFile != null ? resultFile.getAbsolutePath() : "";
    }

    /**
     * Maps an OrientationEventListener reading in degrees to one of four button angles and rotates
     * the controls to counter the device turn: readings near 0, 90, 180 and 270 store 0, 270, 180
     * and 90. Each window is ±orientationTolerance, so readings of 31–59, 121–149, 211–239 and
     * 301–359 change nothing, and -1 falls inside the 0 window.
     */
    private void handleOrientation(int orientation) {
        if (isWithinTolerance(orientation, 0)) {
            if (lastOrientation == 0) return;
            // Coming from 90, the buttons turn back from 90; from any other earlier state the
            // animation is asked to run from 0 to 0.
            if (lastOrientation == 90) {
                animateButtonsTo(lastOrientation, 0);
            } else {
                animateButtonsTo(0, 0);
            }
            lastOrientation = 0;
        } else if (isWithinTolerance(orientation, 90)) {
            // The first reading (lastOrientation -1) only records 270 without animating; any other
            // state animates from its current angle.
            if (lastOrientation != 270 && lastOrientation != -1) {
                animateButtonsTo(lastOrientation, 270);
            }
            lastOrientation = 270;
        } else if (isWithinTolerance(orientation, 180)) {
            if (lastOrientation == 180) return;
            animateButtonsTo(lastOrientation, 180);
            lastOrientation = 180;
        } else if (isWithinTolerance(orientation, 270)) {
            // Unlike the 90 window, a first reading here still animates, starting from -1 degrees.
            if (lastOrientation != 90) {
                animateButtonsTo(lastOrientation, 90);
            }
            lastOrientation = 90;
        }
    }

    /**
     * Asks TedPermission for camera and storage access and, once granted, starts this activity for
     * result (request 3) with the compression action and the image path, so the activity
     * compresses that one file instead of opening the camera. A denial does nothing. The context
     * must be an Activity, since it is cast for startActivityForResult.
     */
    public static void startForCompression(final Context context, final int color, final boolean lite, final String path) {
        new TedPermission(context).setPermissionListener(new com.gun0912.tedpermission.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent(context, CaptureActivity.class);
                intent.putExtra("TAKE_PICTURE", 2);
                intent.putExtra("ACTIVO_GIF", false);
                intent.putExtra("COLOR", color);
                intent.putExtra("LITE", lite);
                intent.putExtra("ISFORSEND", true);
                intent.putExtra("ISACTIVESOUND", true);
                intent.putExtra("ISSELECTMULTIPLE", false);
                intent.putExtra("PATH", path);
                intent.setAction("com.elvotra.siju.nauta.actions.compressImage");
                // This launcher puts no IS_FOR_POST extra, so onCreate also reads false and the
                // saved quality setting applies.
                isForPost = false;
                ((Activity) context).startActivityForResult(intent, 3);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> a) {
            }
        }).setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).check();
    }

    /**
     * Same permission flow, but it opens the camera with the caller's action and options and marks
     * the launch as a post through IS_FOR_POST. That makes applyQualityLevel use its top tier and
     * limits Compressor output to 200x200.
     */
    public static void startCapture(final Context context, String action,
                                    final Boolean gifEnabled, final int color,
                                    final boolean lite, final boolean isForSend,
                                    final boolean isActiveSound, final boolean isSelectMultiple) {
        new TedPermission(context).setPermissionListener(new com.gun0912.tedpermission.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent(context, CaptureActivity.class);
                intent.putExtra("TAKE_PICTURE", 2);
                intent.putExtra("ACTIVO_GIF", gifEnabled);
                intent.putExtra("COLOR", color);
                intent.putExtra("LITE", lite);
                intent.putExtra("ISFORSEND", isForSend);
                intent.putExtra("IS_FOR_POST", true);
                intent.putExtra("ISACTIVESOUND", isActiveSound);
                intent.putExtra("ISSELECTMULTIPLE", isSelectMultiple);
                intent.setAction(action);
                ((Activity) context).startActivityForResult(intent, 3);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        }).setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).check();
    }

    /**
     * Sets one focus area of 300 units with weight 800 around the touch when the device reports
     * metering-area support, then starts autofocus in either case. Any driver exception is
     * swallowed, so a tap cannot crash the preview.
     */
    private void focusAtTouch(MotionEvent touch) {
        if (camera == null) return;
        try {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumMeteringAreas() > 0) {
                Rect focusArea = focusRectAt(touch.getX(), touch.getY());
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                List<Camera.Area> areas = new ArrayList<>();
                areas.add(new Camera.Area(focusArea, 800));
                params.setFocusAreas(areas);
                camera.setParameters(params);
            }
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
        }
    }

    /**
     * Moves the zoom one step per move event, in the direction the finger distance changed, kept
     * within 0..getMaxZoom(). Example: zoom 5 of 10 with the distance going from 200 to 210 px
     * becomes 6, and an unchanged distance leaves it at 5. The baseline must first be seeded on
     * ACTION_POINTER_DOWN.
     */
    private void handleZoom(MotionEvent event, Camera.Parameters params) {
        int maxZoom = params.getMaxZoom();
        int currentZoom = params.getZoom();
        float newDistance = pinchDistance(event);
        if (newDistance > lastPinchDistance) {
            if (currentZoom < maxZoom) currentZoom++;
        } else if (newDistance < lastPinchDistance) {
            if (currentZoom > 0) currentZoom--;
        }
        lastPinchDistance = newDistance;
        params.setZoom(currentZoom);
        camera.setParameters(params);
    }

    /**
     * Preselects index getImageQuality()-1, so stored levels 1..3 map to list rows 0..2. Choosing
     * a row saves its text through UserSettings, recomputes the three quality values and restarts
     * the preview with the new level.
     */
    private void showQualityDialog(View anchor) {
        UserSettings settings = new UserSettings(this, SijuApplication.getInstance().getPrefs());
        int currentQuality = settings.getImageQuality();
        new MaterialDialog.Builder(this)
                .title(R.string.imagen_quality_title)
                .items(R.array.image_quality)
                .itemsCallbackSingleChoice(currentQuality - 1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (text == null) return true;
                        settings.setImageQuality(CaptureActivity.this, text.toString());
                        qualityLevel = applyQualityLevel();
                        cameraPreview.startPreview(camera, qualityLevel);
                        return true;
                    }
                })
                .positiveText(R.string.OK).show();
    }

    /**
     * Hands the final paths back under UPLOAD_MODEL with RESULT_OK and clears lastImagePath before
     * the activity finishes.
     */
    private void returnResult(ArrayList<String> data) {
        Intent intent = new Intent();
        intent.putExtra("UPLOAD_MODEL", data);
        setResult(RESULT_OK, intent);
        lastImagePath = "";
        finish();
    }

    /**
     * Runs compression in an AsyncTask and then opens ImagePreviewActivity (request 30) with the
     * resulting list. With camera bytes and an open stream, it writes an upright re-encoded JPEG
     * to paths[0] and compresses that single file; otherwise it compresses every path in order. It
     * must be called on the main thread because it changes views before the task starts.
     */
    private void processPictures(final byte[] finalData, final FileOutputStream outStream,
                                 final List<String> paths, final boolean isForCamera, final boolean isCaptura) {
        recordingFrame.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.INVISIBLE);
        progressText.setText(R.string.compress_image);
        new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected void onPreExecute() {
                showProcessingState();
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                openPreview(result);
            }

            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                ArrayList<String> output = new ArrayList<>();
                if (finalData != null && outStream != null) {
                    // Rotation depends on lastOrientation at the moment the task runs and on
                    // CameraHelper.cameraId; the result is written at JPEG quality 100 so
                    // compression starts from a full-quality upright file.
                    Bitmap cameraBitmap = decodeAndRotate(finalData, CameraHelper.cameraId);
                    ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
                    cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100, tempBuffer);
                    // This local shadows the parameter of the same name; the re-encoded bytes are
                    // what reach the file.
                    byte[] finalData = tempBuffer.toByteArray();
                    try {
                        outStream.write(finalData);
                        outStream.close();
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                    // lastImagePath ends up as the compressed result, replacing the copy path that
                    // createImageFile stored during the call.
                    lastImagePath = compressImageFile(paths.get(0), isCaptura);
                    output.add(lastImagePath);
                    return output;
                } else {
                    for (int i = 0; i < paths.size(); i++) {
                        // A per-iteration copy of i, so the UI-thread runnable shows this item's
                        // number, for example "2/5" after the second of five files.
                        int current = i;
                        // A failed file adds "" rather than being skipped, so the list keeps one
                        // entry per input path.
                        output.add(compressImageFile(paths.get(i), isCaptura));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CharSequence progressLabel = getText(R.string.compress_image);
                                progressText.setText(progressLabel.toString() + " " + (current + 1) + "/" + paths.size());
                            }
                        });
                    }
                    return output;
                }
            }

            private void openPreview(ArrayList<String> result) {
                // Only an empty list, meaning no input paths, skips the preview; entries that are
                // "" are still passed on.
                if (!result.isEmpty()) {
                    // Switches to animator child 2 only while isShowingProcessing is false;
                    // showProcessingState sets that flag in onPreExecute.
                    showProcessingVisible(true);
                    Intent intent = new Intent(CaptureActivity.this, ImagePreviewActivity.class);
                    intent.putExtra("IMAGE_PATH", result);
                    intent.putExtra("COLOR", colorTint);
                    intent.putExtra("ISFORSEND", isForSend);
                    intent.putExtra("IS_GIF", false);
                    intent.putExtra("IS_CAPTURA", isCaptura);
                    intent.putExtra("IS_FOR_POST", isForPost);
                    intent.putExtra("ISFORCAMERA", isForCamera);
                    startActivityForResult(intent, 30);
                } else {
                    Log.d("Camara", "processImage FileNotFoundException");
                }
            }
        }.execute();
    }

    /**
     * Euclidean distance between the first two pointers; the event must hold at least two
     * pointers, which the touch listener checks before calling.
     */
    private float pinchDistance(MotionEvent event) {
        float deltaX = event.getX(0) - event.getX(1);
        float deltaY = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Rotates all nine on-screen controls together over 1200 ms so they stay upright as the device
     * turns; callers pass the previous lastOrientation as the start angle.
     */
    private void animateButtonsTo(int fromDegrees, int toDegrees) {
        int duration = 1200;
        AnimatorHelper.rotateAnimate(captureButton, fromDegrees, toDegrees, duration, null);
        AnimatorHelper.rotateAnimate(galleryButton, fromDegrees, toDegrees, duration, null);
        AnimatorHelper.rotateAnimate(modeButton, fromDegrees, toDegrees, duration, null);
        AnimatorHelper.rotateAnimate(flashButton, fromDegrees, toDegrees, duration, null);
        AnimatorHelper.rotateAnimate(changeCameraButton, fromDegrees, toDegrees, duration, null);
        AnimatorHelper.rotateAnimate(backButton, fromDegrees, toDegrees, duration, null);
        AnimatorHelper.rotateAnimate(gridButton, fromDegrees, toDegrees, duration, null);
        AnimatorHelper.rotateAnimate(qualityButton, fromDegrees, toDegrees, duration, null);
        AnimatorHelper.rotateAnimate(layoutAnimator, fromDegrees, toDegrees, duration, null);
    }

    /**
     * Same as startCapture except that IS_FOR_POST is not put, so onCreate reads false and the
     * saved quality setting and the 640x480 limit apply.
     */
    public static void startCaptureAction(final Context context, String action,
                                          final Boolean gifEnabled, final int color,
                                          final boolean lite, final boolean isForSend,
                                          final boolean isActiveSound, final boolean isSelectMultiple) {
        new TedPermission(context).setPermissionListener(new com.gun0912.tedpermission.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent(context, CaptureActivity.class);
                intent.putExtra("TAKE_PICTURE", 2);
                intent.putExtra("ACTIVO_GIF", gifEnabled);
                intent.putExtra("COLOR", color);
                intent.putExtra("LITE", lite);
                intent.putExtra("ISFORSEND", isForSend);
                intent.putExtra("ISACTIVESOUND", isActiveSound);
                intent.putExtra("ISSELECTMULTIPLE", isSelectMultiple);
                intent.setAction(action);
                ((Activity) context).startActivityForResult(intent, 3);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        }).setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).check();
    }

    /**
     * Disabling the shutter blocks a second takePicture while one is in flight; takePicture
     * re-enables it on error, and onActivityResult and resumeCameraPreview re-enable it on return.
     */
    private void onCaptureClick(View view) {
        captureButton.setEnabled(false);
        takePicture();
    }

    /**
     * Returns value - size/2, the low edge of a span centred on value; -500 with size 300 gives
     * -650. When the span would pass ±1000, the result is pinned to 1000 - size for positive
     * values and size/2 - 1000 for the rest.
     */
    private int clampFocusCoord(int value, int size) {
        int absValue = Math.abs(value);
        int half = size / 2;
        if (absValue + half > 1000) {
            return value > 0 ? 1000 - size : half - 1000;
        }
        return value - half;
    }

    /**
     * Flips isVideoMode, the same flag loadIcons sets from the launch mode.
     */
    private void toggleVideoMode(View view) {
        isVideoMode = !isVideoMode;
    }

    /**
     * Draws a rule-of-thirds grid onto a transparent, display-sized bitmap shown by gridImageView,
     * or clears that view. Positions use the system display metrics with integer division: for
     * 1080x1920 the vertical lines sit at x=360 and 720, and the horizontal lines at y=630 and
     * 1265, shifted up by 10 and 15 px.
     */
    private void showGridOverlay(boolean shouldShow) {
        if (shouldShow) {
            Bitmap overlayBitmap = Bitmap.createBitmap(
                    getWindowManager().getDefaultDisplay().getWidth(),
                    getWindowManager().getDefaultDisplay().getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(overlayBitmap);
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            Paint gridPaint = new Paint();
            gridPaint.setAntiAlias(true);
            gridPaint.setColor(Color.argb(215, 215, 215, 215));
            canvas.drawLine(screenWidth / 3 * 2, 0, screenWidth / 3 * 2, screenHeight, gridPaint);
            canvas.drawLine(screenWidth / 3, 0, screenWidth / 3, screenHeight, gridPaint);
            canvas.drawLine(0, screenHeight / 3 * 2 - 15, screenWidth, screenHeight / 3 * 2 - 15, gridPaint);
            canvas.drawLine(0, screenHeight / 3 - 10, screenWidth, screenHeight / 3 - 10, gridPaint);
            gridImageView.setImageBitmap(overlayBitmap);
        } else {
            gridImageView.setImageBitmap(null);
        }
    }

    /**
     * Maps the saved quality level to three values: the return value goes to CameraPreview,
     * compressQuality to Compressor and jpegQuality to the resized copy. Level 1 or any post
     * launch gives 80/95/100, level 2 gives 60/60/80, and any other level gives 30/30/50.
     */
    private int applyQualityLevel() {
        UserSettings settings = new UserSettings(this, SijuApplication.getInstance().getPrefs());
        int qualityLevel = settings.getImageQuality();
        if (isForPost) {
            compressQuality = 95;
            jpegQuality = 100;
            return 80;
        } else if (qualityLevel == 1) {
            compressQuality = 95;
            jpegQuality = 100;
            return 80;
        } else if (qualityLevel == 2) {
            compressQuality = 60;
            jpegQuality = 80;
            return 60;
        } else {
            compressQuality = 30;
            jpegQuality = 50;
            return 30;
        }
    }

    /**
     * Applies flashIndex to the camera and to the button icon: 0 is off, 1 on and 2 auto, so
     * successive taps go off, on, auto and back to off. With no open camera it returns before
     * changing anything, icon included.
     */
    private void updateFlashMode() {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        switch (flashIndex) {
            case 0:
                flashButton.setImageResource(flashIcons[0]);
                flashModeName = Camera.Parameters.FLASH_MODE_OFF;
                parameters.setFlashMode(flashModeName);
                break;
            case 1:
                flashButton.setImageResource(flashIcons[1]);
                flashModeName = Camera.Parameters.FLASH_MODE_ON;
                parameters.setFlashMode(flashModeName);
                break;
            case 2:
                flashButton.setImageResource(flashIcons[2]);
                flashModeName = Camera.Parameters.FLASH_MODE_AUTO;
                parameters.setFlashMode(flashModeName);
                break;
            default:
                break;
        }
        camera.setParameters(parameters);
    }

    /**
     * Looks up every view, clears the grid and sets the starting icons. In the compression action
     * it stops before setupCamera, so camera and cameraPreview stay null; onPause and onResume
     * check the action before touching them.
     */
    private void bindViews() {
        buttonsLayout = (RelativeLayout) findViewById(R.id.rl_buttons);
        captureButton = (ImageButton) findViewById(R.id.button_capture);
        modeButton = (FloatingActionButton) findViewById(R.id.button_change);
        qualityButton = (ImageButton) findViewById(R.id.btn_quality);
        galleryButton = (ImageView) findViewById(R.id.button_galery);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        flashButton = (ImageButton) findViewById(R.id.btn_flash);
        changeCameraButton = (ImageButton) findViewById(R.id.btn_change_camera);
        layoutAnimator = (SkipViewAnimator) findViewById(R.id.layout_animator);
        recordingFrame = (RelativeLayout) findViewById(R.id.frame_recording);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.ini_loading);
        progressText = (TextView) findViewById(R.id.message_progress_text);
        gridImageView = (ImageView) findViewById(R.id.gridImageView);
        gridButton = (ImageButton) findViewById(R.id.btn_grid);
        previewContainer = (LinearLayout) findViewById(R.id.camera_preview);
        lastImagePath = null;
        showGridOverlay(false);
        loadIcons();
        if (action.equals("com.elvotra.siju.nauta.actions.compressImage")) {
            return;
        }
        setupCamera();
    }

    /**
     * Opens the rear camera, builds the preview with qualityLevel, attaches touch handling and
     * adds the preview to its container, then syncs the button rotation and the flash mode. Any
     * exception finishes the activity.
     */
    private void setupCamera() {
        try {
            camera = CameraHelper.openBackCamera();
            setDisplayOrientation(this);
            cameraPreview = new CameraPreview(this, camera, qualityLevel);
            cameraPreview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The parameters are read again on each touch and handed to handleZoom, which
                    // writes the new zoom back.
                    Camera.Parameters parameters = camera.getParameters();
                    int action = event.getAction();
                    // With two or more fingers, a new finger seeds the pinch baseline, and a move
                    // cancels any running autofocus and zooms one step. With one finger, lifting
                    // it focuses at that point.
                    if (event.getPointerCount() > 1) {
                        if (action == MotionEvent.ACTION_POINTER_DOWN) {
                            try {
                                lastPinchDistance = pinchDistance(event);
                            } catch (Exception e) {
                            }
                            return true;
                        } else if (action == MotionEvent.ACTION_MOVE
                                && parameters.isZoomSupported()) {
                            try {
                                camera.cancelAutoFocus();
                                handleZoom(event, parameters);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        if (action == MotionEvent.ACTION_UP) {
                            focusAtTouch(event);
                        }
                    }
                    // Consuming every event keeps the preview receiving the rest of the gesture.
                    return true;
                }
            });
            previewContainer.addView(cameraPreview);
            surfaceHolder = cameraPreview.getHolder();
            // Seeds the button rotation from CameraHelper before the sensor listener reports
            // anything.
            int displayRotation = CameraHelper.getDisplayOrientation(this);
            handleOrientation(displayRotation);
            // flashIndex starts at 0, so a fresh camera begins with flash off, and the off icon
            // replaces the one loadIcons set.
            updateFlashMode();
        } catch (Exception error) {
            finish();
        }
    }

    /**
     * Toggles between the rear and front camera based on CameraHelper.useFrontCamera; the caller
     * must release the current camera first, as the click handler does. The front side hides the
     * flash button, and the rear side restores the last flash mode. The existing preview is
     * restarted on the new camera before the display orientation is recomputed.
     */
    private void switchCamera() {
        if (CameraHelper.useFrontCamera) {
            changeCameraButton.setImageResource(cameraSwitchIcons[0]);
            flashButton.setVisibility(View.VISIBLE);
            usingFrontCamera = false;
            camera = CameraHelper.openBackCamera();
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(flashModeName);
            camera.setParameters(params);
        } else {
            changeCameraButton.setImageResource(cameraSwitchIcons[1]);
            flashButton.setVisibility(View.GONE);
            usingFrontCamera = true;
            camera = CameraHelper.openFrontCamera();
        }
        cameraPreview.startPreview(camera, qualityLevel);
        setDisplayOrientation(this);
    }

    /**
     * Creates an empty .jpg in the app's external pictures folder, prefixed with JPEG_ and a
     * timestamp to the second; createTempFile adds unique characters, so two calls in the same
     * second do not clash. It also sets lastImagePath to the new file.
     */
    private File createImageFile() throws IOException {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timestamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        lastImagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Resets and releases any MediaRecorder, then locks the camera again so it is back under this
     * app's control before releaseCamera runs; onPause calls the two methods in that order.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    /**
     * Frees the device camera and nulls the field; onResume uses the null to know that it must
     * reopen one.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Fills the gallery button with the newest readable image from the shared media store, shown
     * as a circular thumbnail, or with a plain icon when none is found.
     */
    private void loadLastGalleryImage() {
        String[] projection = new String[]{MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE};
        // Rows arrive newest first by DATE_TAKEN; the loop stops at the first path that can be
        // read and exists, skipping deleted or inaccessible entries.
        final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        String path = "";
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String tempPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                File imageFile = new File(tempPath);
                if (imageFile.canRead()) {
                    if (imageFile.exists()) {
                        path = tempPath;
                        break;
                    }
                }
            }
            cursor.close();
        }
        if (!path.isEmpty()) {
            Glide.with(this)
                    .load(path)
                    .asBitmap()
                    .centerCrop()
                    .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(galleryButton) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // The loaded bitmap gets a white circular border and is set as a
                            // circular drawable, replacing Glide's default square image.
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), BitmapUtils.createCircleBorderedBitmap(resource, CaptureActivity.this, ColorPalette.white));
                            drawable.setCircular(true);
                            galleryButton.setImageDrawable(drawable);
                        }
                    });
        } else {
            // With no usable image, the button falls back to the library icon on a white oval.
            galleryButton.setImageResource(R.drawable.ic_photo_library_white_24dp);
            galleryButton.setBackgroundResource(R.drawable.oval_btn_white_selector);
            galleryButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Reopens the default camera after a failed capture, shows the existing preview view again and
     * re-enables the shutter. It does not start the preview; callers do that right after. A
     * failure finishes the activity.
     */
    private void resumeCameraPreview() {
        lastImagePath = "";
        usingFrontCamera = false;
        isPicking = false;
        try {
            camera = CameraHelper.openDefaultCamera();
            setDisplayOrientation(CaptureActivity.this);
            surfaceHolder = cameraPreview.getHolder();
            cameraPreview.setVisibility(View.VISIBLE);
            captureButton.setEnabled(true);
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Decodes the JPEG bytes and turns them upright using lastOrientation. For the rear camera, 0
     * or 180 rotates by 90, 270 by 180, and 90 leaves the image as is. For the front camera, 0 or
     * 180 rotates by 270 and 270 by 180, and the result is then mirrored. Returns null when
     * building the rotated bitmap fails.
     */
    public Bitmap decodeAndRotate(byte[] data, int cameraId) {
        Matrix rotationMatrix = new Matrix();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (lastOrientation == 0 || lastOrientation == 180) {
                rotationMatrix.postRotate(270);
            } else if (lastOrientation == 270) {
                rotationMatrix.postRotate(180);
            }
        } else {
            if (lastOrientation == 0 || lastOrientation == 180) {
                rotationMatrix.postRotate(90);
            } else if (lastOrientation == 270) {
                rotationMatrix.postRotate(180);
            }
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Mirror horizontally so the front camera picture matches the preview
            Matrix mirror = new Matrix();
            // These values negate x only, so postConcat flips the already rotated image left to
            // right.
            mirror.setValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1});
            rotationMatrix.postConcat(mirror);
        }
        Bitmap rotated = null;
        try {
            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
        } catch (Exception error) {
        }
        return rotated;
    }

    /**
     * Tints the camera and video mode icons with colorTint, using DrawableCompat from Lollipop on
     * and a SRC_IN filter before that, and shows the icon of the other mode: launch mode 2 shows
     * the video icon and 3 the camera icon. It also sets the starting icons of the back, camera
     * switch, grid and flash buttons.
     */
    public void loadIcons() {
        cameraIcon = ContextCompat.getDrawable(this, R.drawable.ic_camera_alt_white_24dp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(cameraIcon, colorTint);
        } else {
            // mutate keeps the colour filter from changing the shared drawable state used wherever
            // this icon appears.
            cameraIcon.mutate().setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
        }
        videoIcon = ContextCompat.getDrawable(this, R.drawable.ic_if_video_camera_322507);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(videoIcon, colorTint);
        } else {
            videoIcon.mutate().setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
        }
        if (takePictureMode == 2) {
            modeButton.setImageDrawable(videoIcon);
            isVideoMode = false;
        } else if (takePictureMode == 3) {
            modeButton.setImageDrawable(cameraIcon);
            isVideoMode = true;
        }
        backButton.setImageResource(R.drawable.ic_siju_icon_flechalante_300px);
        changeCameraButton.setImageResource(cameraSwitchIcons[0]);
        gridButton.setImageResource(gridIcons[0]);
        flashButton.setImageResource(flashIcons[1]);
    }

    /**
     * Computes the preview rotation from the sensor angle of CameraHelper.cameraId and the screen
     * rotation. Rear: (sensor - screen + 360) % 360, so sensor 90 on an unrotated screen gives 90.
     * Front: (sensor + screen) % 360, then reversed because the front preview is mirrored, so
     * sensor 270 gives 270 and then 90. The camera must already be open.
     */
    public void setDisplayOrientation(AppCompatActivity activity) {
        Camera.CameraInfo outputInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(CameraHelper.cameraId, outputInfo);
        int currentRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (currentRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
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
        int targetOrientation;
        if (outputInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            targetOrientation = (outputInfo.orientation + degrees) % 360;
            targetOrientation = (360 - targetOrientation) % 360;
        } else {
            targetOrientation = (outputInfo.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(targetOrientation);
    }

    /**
     * Shows animator child 2 unconditionally when onlyIfIdle is false; otherwise only while
     * isShowingProcessing is false.
     */
    public void showProcessingVisible(boolean onlyIfIdle) {
        if (!onlyIfIdle || !isShowingProcessing) {
            layoutAnimator.setDisplayedChild(2);
        }
    }

    /**
     * Returns the animator to child 0, starts the loading indicator and clears the flag so the
     * next showProcessingState call takes effect.
     */
    public void showCapturePreview() {
        layoutAnimator.setDisplayedChild(0);
        loadingIndicator.show();
        isShowingProcessing = false;
    }

    /**
     * Moves to child 1 once; repeated calls are ignored until showCapturePreview clears the flag.
     */
    public void showProcessingState() {
        if (!isShowingProcessing) {
            layoutAnimator.setDisplayedChild(1);
            isShowingProcessing = true;
        }
    }

    /**
     * Starts an asynchronous capture whose JPEG arrives in pictureCallback. The shutter callback,
     * which plays a key-click effect, is only passed when sound was enabled at launch. If the call
     * throws, for example with a null camera, a toast appears and the shutter is enabled again.
     */
    public void takePicture() {
        try {
            if (soundActive) {
                camera.takePicture(shutterCallback, null, pictureCallback);
            } else {
                camera.takePicture(null, null, pictureCallback);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Ocurrió un error tomando la foto", Toast.LENGTH_SHORT).show();
            captureButton.setEnabled(true);
        }
    }

    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            AudioManager audioManager = (AudioManager) getSystemService(CaptureActivity.this.AUDIO_SERVICE);
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    };
    /**
     * Receives the JPEG bytes, opens an output file from CameraHelper.createMediaFile and passes
     * bytes, stream and path to the camera branch of processPictures. If no file can be made or
     * opened, a dialog shows. Dismissing it releases and reopens the camera, restarts the preview
     * and shows the controls again.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Hides the controls at once so no other button is used while the picture is being
            // saved.
            buttonsLayout.setVisibility(View.INVISIBLE);
            // A null file is reported to the user as lack of storage space.
            File pictureFile = CameraHelper.createMediaFile(1);
            if (pictureFile == null) {
                new MaterialDialog.Builder(CaptureActivity.this)
                        .title("Error")
                        .content("No tienes espacio en el dispositivo. Borra algunos archivos o imágenes.")
                        .positiveText(R.string.OK)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                dialog.dismiss();
                                releaseCamera();
                                resumeCameraPreview();
                                cameraPreview.startPreview(CaptureActivity.this.camera, qualityLevel);
                                buttonsLayout.setVisibility(View.VISIBLE);
                            }
                        })
                        .show();
                return;
            }
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(pictureFile);
            } catch (FileNotFoundException error) {
                new MaterialDialog.Builder(CaptureActivity.this)
                        .title(R.string.Information)
                        .content(R.string.error_loading_image)
                        .positiveText(R.string.OK)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                dialog.dismiss();
                                releaseCamera();
                                resumeCameraPreview();
                                cameraPreview.startPreview(CaptureActivity.this.camera, qualityLevel);
                                buttonsLayout.setVisibility(View.VISIBLE);
                            }
                        })
                        .show();
                return;
            }
            // Clears the processing flag so processPictures can show the processing view again for
            // this capture.
            showCapturePreview();
            List<String> path = new ArrayList<>();
            path.add(pictureFile.getAbsolutePath());
            // The stream is still open here; the background task writes and closes it.
            processPictures(data, outStream, path, true, true);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        recordingFrame.setVisibility(View.VISIBLE);
        // Request 1 is the Matisse gallery picker. The selected URIs become file paths and go
        // through the gallery branch of processPictures with isCaptura false, so the picked files
        // are never deleted.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            isPicking = true;
            List<Uri> uriList = com.zhihu.matisse.Matisse.obtainResult(data);
            List<String> paths = new ArrayList<>();
            for (int i = 0; i < uriList.size(); i++) {
                paths.add(StorageUtils.getPathFromUri(this, uriList.get(i)));
            }
            processPictures(null, null, paths, false, false);
            return;
        } else if (requestCode == 30) {
            if (resultCode == RESULT_OK) {
                isPicking = false;
                Bundle extras = data.getExtras();
                ArrayList<String> uploadData = extras.getStringArrayList("PATH_IMAGEN_FINAL");
                returnResult(uploadData);
                return;
            }
        }
        // In compression mode there is no camera to return to, so any other return ends the
        // activity; the lines below still run before it closes.
        if (action.equals("com.elvotra.siju.nauta.actions.compressImage")) finish();

        isPicking = false;
        captureButton.setEnabled(true);
        buttonsLayout.setVisibility(View.VISIBLE);
        try {
            // Removes the temp file named by lastImagePath; the catch covers a null path, and
            // deleting a missing file just returns false.
            new File(lastImagePath).delete();
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also finishes unless a gallery selection is being processed.
        if (!isPicking) finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.x00100001111);

        // getExtras is read without a null check, so a launch without extras throws here; the
        // static launchers always put them.
        gifEnabled = getIntent().getExtras().getBoolean("ACTIVO_GIF");
        colorTint = getIntent().getExtras().getInt("COLOR");
        lite = getIntent().getExtras().getBoolean("LITE");
        isForSend = getIntent().getExtras().getBoolean("ISFORSEND");
        takePictureMode = getIntent().getExtras().getInt("TAKE_PICTURE");
        soundActive = getIntent().getExtras().getBoolean("ISACTIVESOUND");
        multiSelect = getIntent().getExtras().getBoolean("ISSELECTMULTIPLE");
        action = getIntent().getAction();
        pathExtra = getIntent().getExtras().getString("PATH");
        isForPost = getIntent().getExtras().getBoolean("IS_FOR_POST", false);
        if (isForPost) {
            // Post launches cap Compressor output at 200x200 and other launches at 640x480.
            photoWidth = 200;
            photoHeight = 200;
        } else {
            photoWidth = 640;
            photoHeight = 480;
        }
        // bindViews needs action, set above, and skips opening the camera in compression mode.
        // applyQualityLevel runs first so the preview gets the saved quality, and it sets
        // compressQuality and jpegQuality before any picture is processed.
        qualityLevel = applyQualityLevel();
        bindViews();
        galleryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens Matisse for images only, allowing up to five picks when multiple selection
                // was requested and one otherwise; the result comes back as request 1.
                com.zhihu.matisse.Matisse.from(CaptureActivity.this)
                        .choose(com.zhihu.matisse.MimeType.ofImage())
                        .theme(R.style.Matisse_Dracula)
                        .countable(true)
                        .maxSelectable(multiSelect ? 5 : 1)
                        .capture(false)
                        .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                        .restrictOrientation(-1)
                        .thumbnailScale(0.85f)
                        .captureStrategy(new com.zhihu.matisse.internal.entity.CaptureStrategy(true, getPackageName() + ".provider"))
                        .imageEngine(new com.zhihu.matisse.engine.impl.GlideEngine())
                        .forResult(1);
            }
        });
        // The mode button is hidden in both cases; only whether its click toggles isVideoMode
        // depends on the GIF option.
        if (gifEnabled) {
            modeButton.hide();
            modeButton.setOnClickListener(CaptureActivity.this::toggleVideoMode);
        } else {
            modeButton.hide();
            modeButton.setOnClickListener(null);
        }
        captureButton.setOnClickListener(CaptureActivity.this::onCaptureClick);
        loadLastGalleryImage();
        // Created here but enabled only in onResume and disabled in onPause, so orientation
        // updates stop while the camera is released.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                handleOrientation(orientation);
            }
        };
        qualityButton.setOnClickListener(CaptureActivity.this::showQualityDialog);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 0, 1, 2 and back to 0 before applying the new mode.
                flashIndex = (flashIndex + 1) % flashCycle.length;
                updateFlashMode();
            }
        });
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gridOn) {
                    gridOn = false;
                    gridButton.setImageResource(gridIcons[0]);
                } else {
                    gridOn = true;
                    gridButton.setImageResource(gridIcons[1]);
                }
                showGridOverlay(gridOn);
            }
        });
        changeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current camera is released before switchCamera opens the other one.
                releaseCamera();
                switchCamera();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lastImagePath = "";
    }

    /**
     * Outside compression mode, gives up the recorder, then the camera, and stops orientation
     * updates; the nulled camera field tells onResume to reopen it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!action.equals("com.elvotra.siju.nauta.actions.compressImage")) {
            releaseRecorder();
            releaseCamera();
            orientationListener.disable();
        }
    }

    /**
     * In compression mode, each resume starts compressing the PATH extra and skips all camera
     * work. Otherwise it reopens the camera released in onPause, restarts the existing preview,
     * shows the flash button unless the front camera is in use and re-enables the orientation
     * listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (action.equals("com.elvotra.siju.nauta.actions.compressImage")) {
            List<String> list = new ArrayList<>();
            list.add(pathExtra);
            processPictures(null, null, list, false, false);
            return;
        }
        // After onCreate, setupCamera has already opened a camera, so this block only runs after a
        // pause.
        if (camera == null) {
            camera = CameraHelper.openDefaultCamera();
            setDisplayOrientation(CaptureActivity.this);
            cameraPreview.startPreview(camera, qualityLevel);
        }

        if (!CameraHelper.useFrontCamera) {
            flashButton.setVisibility(View.VISIBLE);
        }
        orientationListener.enable();
    }
}
