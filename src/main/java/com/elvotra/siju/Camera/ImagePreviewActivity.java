/*
 * Displays a list of images full screen, either as files or as Base64 text, and returns the list
 * to the caller when the user confirms it. For posts on a first launch, it crops the first file to
 * a square with uCrop, and the cropped path comes back through onActivityResult. After that,
 * showImages renders the first image and the combined file size. The imagePaths list is the shared
 * state: the intent or saved state fills it, a crop replaces it, the apply button returns it, and
 * the back button deletes its files unless they are captures. Rotation keeps it via
 * onSaveInstanceState and onRestoreInstanceState.
 */
package com.elvotra.siju.Camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.elvotra.siju.StorageUtils;
import com.elvotra.siju.ColorPalette;
import com.elvotra.siju.nauta.R;
import com.wang.avi.AVLoadingIndicatorView;
import com.yalantis.ucrop.UCrop;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.ArrayList;

public class ImagePreviewActivity extends AppCompatActivity {
    /**
     * Holds file paths, or Base64 image data when isBase64 is set. Only the first entry is ever
     * drawn.
     */
    private ArrayList<String> imagePaths;
    private ImageButton backButton;
    private int actionType;
    private TextView sizeText;
    private String sizeLabel = "0";
    private ImageViewTouch imageView;
    private boolean isCaptura, isWebm, isForCamera, loaded, isForSend, isForPost;
    private Boolean confirmed;
    private int color;
    private FloatingActionButton applyButton;
    private FrameLayout bottomToolbar;
    private AVLoadingIndicatorView loadingIndicator;
    private VideoView videoView;
    private final String cameraFolder = "camara";
    private Drawable sendIcon, checkIcon;
    private boolean isBase64 = false;
    private boolean onlyPreview = false;

    /**
     * Returns null when external storage is not mounted. Otherwise it joins the directory and name
     * without checking that the file exists.
     */
    public static File getFileInDirectory(String name, String directory){
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
            return null;
        return new File(directory + File.separator + name);
    }

    /**
     * Opens a preview-only screen in which each entry of savedPaths is Base64 image data. The
     * bottom toolbar stays hidden and the result arrives under request code 30.
     */
    public static void startPreview(Activity c, ArrayList<String> savedPaths){
        Intent intent = new Intent(c, ImagePreviewActivity.class);
        intent.putExtra("IMAGE_PATH", savedPaths);
        intent.putExtra("COLOR", ColorPalette.brandCyan);
        intent.putExtra("ISFORSEND", true);
        intent.putExtra("IS_GIF", false);
        intent.putExtra("IS_CAPTURA", false);
        intent.putExtra("IS_FOR_POST", false);
        intent.putExtra("ONLY_PREVIEW", true);
        intent.putExtra("ISFORCAMERA", false);
        intent.putExtra("isBASE64", true);
        c.startActivityForResult(intent, 30);
    }

    private void showBase64Image(String base64Path){
        // Flag 0 is Base64.DEFAULT. Glide loads the decoded bytes directly, and the size text is
        // hidden because there is no file to measure.
        byte[] decodedString = Base64.decode(base64Path, 0);
        Glide.with(this).load(decodedString).into(imageView);
        loadingIndicator.hide();
        imageView.setVisibility(View.VISIBLE);
        applyButton.show();
        sizeText.setVisibility(View.GONE);
    }

    private void finishWithResult(ArrayList<String> imagePaths) {
        Intent intent = new Intent();
        // The extra takes the current list object, so the reassignment below leaves the returned
        // paths intact.
        intent.putStringArrayListExtra("PATH_IMAGEN_FINAL", imagePaths);
        setResult(RESULT_OK, intent);
        this.imagePaths = new ArrayList<>();
        sizeLabel = "0";
        finish();
    }

    private void notifyMediaScanner(){
        //Notificar al sistema sobre el nuevo archivo
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // Only the first path is announced to the media scanner, and any failure is silently
            // ignored.
            File f = new File(imagePaths.get(0));
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
        } catch (Exception e){}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // A finished crop replaces the whole list with the single cropped file. A cancelled
            // crop or any other result falls through and shows the list it already had.
            if (requestCode == UCrop.REQUEST_CROP) {
                String path = StorageUtils.getPathFromUri(this, UCrop.getOutput(data));
                imagePaths = new ArrayList<>();
                imagePaths.add(path);
            }
        }
        showImages(imagePaths);
    }

    private void showImages(ArrayList<String> imagePaths){
        Glide.with(this)
                .load(imagePaths.get(0))
                .into(imageView);

        long totalSize = 0;
        // Sums the lengths of all files, not just the one shown. With two files of 300000 and
        // 212000 bytes, formatFileSize receives 512000, and the text shows the count with that
        // label.
        for(int c = 0; c < imagePaths.size(); c++){
            totalSize += new File(imagePaths.get(c)).length();
        }

        loadingIndicator.hide();
        imageView.setVisibility(View.VISIBLE);
        applyButton.show();

        sizeLabel = StorageUtils.formatFileSize(totalSize);
        if(imagePaths.size() > 1) sizeText.setText(imagePaths.size() + " imágenes ( "+sizeLabel+" )" );
        else sizeText.setText(sizeLabel);
    }

    public void loadIcons(){
        sendIcon = ContextCompat.getDrawable(this, R.drawable.ic_siju_icon_chat_enviar_white);
        checkIcon = ContextCompat.getDrawable(this, R.drawable.ic_siju_icon_chat_palomita_white);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A window feature has to be requested before setContentView, so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.preview_imagen);

        View decorView = getWindow().getDecorView();
        // Hides the status bar through the decor view as well as through the window flag above.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        bottomToolbar = (FrameLayout)findViewById(R.id.bottom_toolbar);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        imageView = (ImageViewTouch) findViewById(R.id.ivCameraFullPhoto);
        videoView = (VideoView) findViewById(R.id.webView);
        sizeText = (TextView) findViewById(R.id.txtSize);
        applyButton = (FloatingActionButton) findViewById(R.id.button_apply);

        sizeText.setText("");
        // The apply button stays hidden until an image has actually been rendered.
        applyButton.hide();
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.loading);

        color = getIntent().getExtras().getInt("COLOR");
        isWebm = getIntent().getExtras().getBoolean("IS_WEBM");
        isForSend = getIntent().getExtras().getBoolean("ISFORSEND");
        isForCamera = getIntent().getExtras().getBoolean("ISFORCAMERA");
        isCaptura = getIntent().getExtras().getBoolean("IS_CAPTURA");
        isForPost = getIntent().getExtras().getBoolean("IS_FOR_POST");
        isBase64 = getIntent().getExtras().getBoolean("isBASE64");
        onlyPreview = getIntent().getExtras().getBoolean("ONLY_PREVIEW");

        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        loadIcons();

        loadingIndicator.show();
        // The saved list takes priority over the intent extra, so a recreated activity keeps a
        // cropped result instead of reverting to the original path.
        imagePaths = savedInstanceState != null ? savedInstanceState.getStringArrayList("viewimage") : getIntent().getExtras().getStringArrayList("IMAGE_PATH");
        // This defaults to 0 when the extra is absent. onRestoreInstanceState reloads an image
        // only when this value is 1.
        actionType = getIntent().getExtras().getInt("PREVIEW_IMAGE");

        // Cropping runs only on first creation, so a rotation during preview does not launch the
        // editor again. The cropped file takes the source's name inside the post images folder.
        if(isForPost && savedInstanceState == null && Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
            File croppedFile = getFileInDirectory(new File(imagePaths.get(0)).getName(),  StorageUtils.getPostImagesFolder());
            Uri sourceUri, destinationUri;
            if (Build.VERSION.SDK_INT >= 24) {
                sourceUri = FileProvider.getUriForFile(ImagePreviewActivity.this, getPackageName() + ".provider", new File(imagePaths.get(0)));
                destinationUri = Uri.fromFile(croppedFile); // uCrop writes its output to the Uri path as a file
            } else {
                sourceUri = Uri.parse("file://" + imagePaths.get(0));
                destinationUri = Uri.parse("file://" + croppedFile.getAbsolutePath());
            }

            UCrop.Options options = new UCrop.Options();
            options.setStatusBarColor(ColorPalette.accentCyan);
            options.setActiveWidgetColor(ColorPalette.accentCyan);
            options.setToolbarColor(ColorPalette.accentCyan);
            options.setToolbarTitle("Editando");

            try {
                // The aspect ratio 3:3 gives a square crop. The result is delivered to
                // onActivityResult with UCrop.REQUEST_CROP.
                UCrop.of(sourceUri, destinationUri)
                        .withAspectRatio(3, 3)
                        .withOptions(options)
                        .start(this);
            }catch (Exception e) {
                e.printStackTrace();

                // If the editor cannot start, the uncropped images are shown instead, and the
                // activity closes only when there is nothing to show.
                if (imagePaths.size() > 0) {
                    showImages(imagePaths);
                } else {
                    finish();
                }
            }
        }
        else{
            if(isBase64){
                if (imagePaths.size() > 0) {
                    showBase64Image(imagePaths.get(0));
                } else {
                    finish();
                }
            }else if (imagePaths.size() > 0) {
                showImages(imagePaths);
            } else {
                finish();
            }
        }

        // The apply icon reflects the caller's purpose: a send icon for sending and a check mark
        // otherwise.
        if(isForSend) applyButton.setImageDrawable(sendIcon);
        else applyButton.setImageDrawable(checkIcon);

        if(onlyPreview) bottomToolbar.setVisibility(View.INVISIBLE);
        else bottomToolbar.setVisibility(View.VISIBLE);

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmed = false;

                //Mandar señal de nueva imagen a la memoria
                if(!isWebm && isForCamera && isCaptura){
                    notifyMediaScanner();
                }

                finishWithResult(imagePaths);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmed = false;

                //Borrar las imágenes temporales.
                if(!isCaptura){
                    for(int c = 0; c < imagePaths.size(); c++) {
                        try {
                            File path = new File(imagePaths.get(c));
                            path.delete();
                        } catch (Exception e){}
                    }
                }

                applyButton.setEnabled(false);

                //Salir sin guardar cambios
                imagePaths = new ArrayList<>();
                // This finishes without setResult, so the caller receives RESULT_CANCELED and no
                // paths.
                finish();
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate on recreation and overwrites the list, action type, capture
        // flag and size label with the saved values.
        super.onRestoreInstanceState(savedInstanceState);
        imagePaths = savedInstanceState.getStringArrayList("viewimage");
        actionType = savedInstanceState.getInt("actiontype");
        isCaptura = savedInstanceState.getBoolean("IS_CAPTURA");
        sizeLabel = savedInstanceState.getString("SIZE");

        if(loaded)
            loadingIndicator.hide();
        else {
            if (imageView != null && imagePaths != null) {
                loadingIndicator.show();
                if (imagePaths.size() > 0) {
                    // Only action type 1 redraws here. Captures load through Glide's default path,
                    // and other files are forced to a bitmap.
                    if (actionType == 1) {
                        if(isCaptura){
                            Glide.with(this)
                                    .load(imagePaths.get(0))
                                    .into(imageView);
                        }else {
                            Glide.with(this)
                                    .load(imagePaths.get(0))
                                    .asBitmap()
                                    .into(imageView);
                        }

                        sizeText.setText(sizeLabel);
                        loadingIndicator.hide();
                        imageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An empty saved list shows an error dialog, and its OK button closes the
                    // activity.
                    loadingIndicator.hide();
                    new MaterialDialog.Builder(this)
                            .title(R.string.Information)
                            .content(R.string.error_loading_image)
                            .positiveText(R.string.OK)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .show();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The list is saved under the same key that onCreate and onRestoreInstanceState read, so
        // the current paths survive recreation.
        outState.putStringArrayList("viewimage", imagePaths);
        outState.putBoolean("IS_WEBM", loaded);
        outState.putBoolean("IS_CAPTURA", isCaptura);
        outState.putString("SIZE", sizeLabel);
        outState.putInt("actiontype", actionType);
        super.onSaveInstanceState(outState);
    }
}
