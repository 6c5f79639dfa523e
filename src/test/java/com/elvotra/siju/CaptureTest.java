/*
 * Robolectric tests of the in-app camera flow, with the CameraWithPicture shadow delivering a
 * fixed JPEG on each shutter press. setUp registers a back and a front camera with picture sizes,
 * mounts storage, grants permissions and stores a signed-in account. Activities are chained by
 * hand: open reads the intent a caller started for a result and builds that activity. deliver
 * hands the callee's result code and data back to the caller. Together they walk CaptureActivity,
 * ImagePreviewActivity and their caller the way Android would. idle mixes real sleeps with main
 * looper time so background compression can finish.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.Camera.CaptureActivity;
import com.elvotra.siju.Camera.ImagePreviewActivity;
import com.elvotra.siju.Post.PostCreateActivity;
import com.elvotra.siju.nauta.R;
import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The in-app camera (CaptureActivity on Robolectric's shadow camera), its gallery pick, the preview
 * and post crop (ImagePreviewActivity) and the in-app preview of a base64 image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraWithPicture.class)
public class CaptureTest {

    /** A device with a back (id 0) and a front (id 1) camera and their picture sizes, mounted storage and the permissions granted. */
    static void device() {
        // The id given to addCameraInfo is the id Camera.open takes: 0 is the back camera with
        // orientation 90, and 1 is the front camera with orientation 270.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Each camera is opened once to store the same three picture sizes in its parameters, then
        // released.
        for (int id = 0; id < 2; id++) {
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            // Width x height pairs, comma-separated, largest first.
            parameters.set("picture-size-values", "2048x1536,1280x960,640x480");
            camera.setParameters(parameters);
            camera.release();
        }
        // Every shutter press and the gallery pick in these tests use this one picture.
        CameraWithPicture.picture = jpeg();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A photo of noise, 400x300, as JPEG bytes (over the 20 KiB under which no second pass runs). */
    static byte[] jpeg() {
        // The fixed seed 7 makes the noise, and so the JPEG bytes, the same on every run.
        Random random = new Random(7);
        int[] pixels = new int[400 * 300];
        // Alpha is forced to 0xff so each pixel is opaque; a random 24-bit colour keeps the
        // compressed size large.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static void storeAccount(String email) {
        AppStart.storeAccount(email, "secreto");
    }

    /** Lets the background compression and the main looper's work run. */
    static void idle() throws Exception {
        // 30 rounds, each a 20 ms real sleep plus 500 ms of looper time, about 0.6 s real and 15 s
        // simulated. The sleeps let background threads progress, and the looper time runs posted
        // and delayed main-thread work.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Opens the activity that caller started for a result, as Android would. */
    static <T extends Activity> T open(Activity caller, Class<T> type, Intent[] started) {
        // started is an out parameter: slot 0 keeps the request intent so the test can later pass
        // it to deliver.
        started[0] = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Fails at once if the caller started some other activity.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Hands callee's result back to caller for the request that started it. */
    static void deliver(Activity callee, Activity caller, Intent request) throws Exception {
        // Robolectric matches the result to the request intent that started the callee, so request
        // must be the intent that open stored.
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    @Before
    public void setUp() {
        device();
        storeAccount("ana@nauta.cu");
    }

    @Test
    @Config(shadows = DisplaySurfaceView.class)
    public void flashGridCameraSwitchAndQualityActOnTheCamera() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .setAction("com.elvotra.siju.nauta.actions.profile_image").putExtra("TAKE_PICTURE", 2);
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        idle();
        View flash = camera.findViewById(R.id.btn_flash);
        // Each press moves camera 0's flash mode from off to on to auto; it is read back through a
        // fresh open of the camera.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters(0).getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, parameters(0).getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, parameters(0).getFlashMode());

        ImageView grid = camera.findViewById(R.id.gridImageView);
        camera.findViewById(R.id.btn_grid).performClick();
        // The grid button toggles the overlay: the first press sets a bitmap, and the second
        // leaves the BitmapDrawable with a null bitmap.
        assertNotNull(((BitmapDrawable) grid.getDrawable()).getBitmap());
        camera.findViewById(R.id.btn_grid).performClick();
        assertNull(((BitmapDrawable) grid.getDrawable()).getBitmap());

        camera.findViewById(R.id.btn_change_camera).performClick();
        // Switching opens camera 1, the front one, and hides the flash button.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, flash.getVisibility());
        camera.findViewById(R.id.btn_change_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Back on camera 0, the auto flash mode chosen before the switch is in force again.
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, parameters(0).getFlashMode());

        // The quality labels map to the stored tier and to the JPEG quality of the camera.
        List<String> labels = Arrays.asList(camera.getResources().getStringArray(R.array.image_quality));
        // JPEG quality by tier, indexed by tier minus one: tier 1 is 80, tier 2 is 60 and tier 3
        // is 30.
        int[] jpegQuality = {80, 60, 30};
        // The dialog index is the tier minus one. For example, tier 3 selects the third label and
        // expects the stored tier 3 and JPEG quality 30.
        for (int tier = 3; tier >= 1; tier--) {
            camera.findViewById(R.id.btn_quality).performClick();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            dialog.setSelectedIndex(tier - 1);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            // The label is the assertion message, naming the option when the stored tier is wrong.
            assertEquals(labels.get(tier - 1), tier, new UserSettings(camera, SijuApplication.getInstance().getPrefs()).getImageQuality());
            assertEquals(jpegQuality[tier - 1], parameters(0).getJpegQuality());
        }
    }

    private static Camera.Parameters parameters(int cameraId) {
        // The camera is opened and released only to read the parameters the activity last set on
        // it.
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    @Test
    public void galleryPickIsCompressedAndReturned() throws Exception {
        Activity caller = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        CaptureActivity.startCaptureAction(caller, "com.elvotra.siju.nauta.actions.profile_image", false, 0, false, false, false, false);
        Intent[] capture = new Intent[1];
        CaptureActivity camera = open(caller, CaptureActivity.class, capture);
        idle();
        camera.findViewById(R.id.button_galery).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // The picker returns the picture this run provides.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(CameraWithPicture.picture);
        }
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        Intent[] preview = new Intent[1];
        ImagePreviewActivity previewActivity = open(camera, ImagePreviewActivity.class, preview);
        idle();
        previewActivity.findViewById(R.id.button_apply).performClick();
        // Apply in the preview sends its result to the camera, which then finishes with the
        // compressed path in UPLOAD_MODEL.
        deliver(previewActivity, camera, preview[0]);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        ArrayList<String> paths = shadowOf(camera).getResultIntent().getStringArrayListExtra("UPLOAD_MODEL");
        File compressed = new File(paths.get(0));
        // The compressed copy goes to the compressed images directory, and the picked original
        // stays on disk.
        assertEquals(new File(StorageUtils.getCompressedImagesDir()), compressed.getParentFile());
        assertTrue(compressed.length() > 0);
        assertTrue("the picked file is kept", picked.exists());
    }

    @Test
    public void postPhotoIsCroppedIntoThePostFolderAndReachesThePost() throws Exception {
        PostCreateActivity post = Robolectric.buildActivity(PostCreateActivity.class).setup().get();
        idle();
        ViewGroup pictures = post.findViewById(R.id.ll_pictures);
        // The post's first picture slot starts the camera for a result with IS_FOR_POST set.
        pictures.getChildAt(0).performClick();
        Intent[] capture = new Intent[1];
        CaptureActivity camera = open(post, CaptureActivity.class, capture);
        assertTrue(capture[0].getBooleanExtra("IS_FOR_POST", false));
        idle();
        camera.findViewById(R.id.button_capture).performClick();
        idle();
        Intent[] preview = new Intent[1];
        ImagePreviewActivity previewActivity = open(camera, ImagePreviewActivity.class, preview);
        idle();

        // uCrop gets a file destination in the post images folder; its crop screen is played here
        // by writing the square picture there and answering RESULT_OK.
        Intent crop = shadowOf(previewActivity).getNextStartedActivityForResult().intent;
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop output is a plain file URI inside the post images folder, so the test can write
        // the cropped picture there directly.
        assertEquals("file", output.getScheme());
        File cropped = new File(output.getPath());
        assertEquals(new File(StorageUtils.getPostImagesFolder()), cropped.getParentFile());
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            // A 200x200 bitmap is the square result that the crop screen would have written.
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(previewActivity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        idle();
        previewActivity.findViewById(R.id.button_apply).performClick();
        // Results go back in two steps, preview to camera and then camera to post, each with the
        // request that started it.
        deliver(previewActivity, camera, preview[0]);
        deliver(camera, post, capture[0]);

        // The post's private pictures list, read by reflection, must hold only the cropped file's
        // absolute path.
        java.lang.reflect.Field field = PostCreateActivity.class.getDeclaredField("pictures");
        field.setAccessible(true);
        assertEquals(Arrays.asList(cropped.getAbsolutePath()), field.get(post));
    }

    @Test
    public void postCoverOpensInTheInAppPreview() throws Exception {
        // The stored post's cover is the test JPEG as base64 text.
        String cover = Base64.encodeToString(CameraWithPicture.picture, Base64.DEFAULT);
        com.elvotra.siju.Post.PostModel stored = new com.elvotra.siju.Post.PostModel("Bicicleta", "c1", false, "Roja", 1, 1, 50f, 1,
                "Pepe", "pepe@nauta.cu", true, false, System.currentTimeMillis(), cover, 0, "s1", 1);
        stored.save();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), com.elvotra.siju.Post.PostActivity.class).putExtra("POST_ID", stored.getId());
        Activity postView = Robolectric.buildActivity(com.elvotra.siju.Post.PostActivity.class, open).setup().get();
        idle();
        ((ViewGroup) postView.findViewById(R.id.ll_pictures)).getChildAt(0).performClick();
        Intent[] preview = new Intent[1];
        ImagePreviewActivity previewActivity = open(postView, ImagePreviewActivity.class, preview);
        idle();
        // The preview receives the base64 text itself under IMAGE_PATH, not a file path.
        assertEquals(Arrays.asList(cover), preview[0].getStringArrayListExtra("IMAGE_PATH"));
        // A view-only preview: the bottom toolbar is invisible, the full photo is visible and the
        // size label is gone.
        assertEquals(View.INVISIBLE, previewActivity.findViewById(R.id.bottom_toolbar).getVisibility());
        assertEquals(View.VISIBLE, previewActivity.findViewById(R.id.ivCameraFullPhoto).getVisibility());
        assertEquals(View.GONE, previewActivity.findViewById(R.id.txtSize).getVisibility());
    }
}
