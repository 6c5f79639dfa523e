/*
 * Collects static helpers the app uses for image work, text highlighting, the soft keyboard, the
 * status bar, snackbars, locale and small file tasks. When the class first loads, a static block
 * reads the display density from the application context and fills the shared screen fields
 * through loadDisplayInfo(). SijuApplication.appContext must therefore be set before any member of
 * this class is first touched. dpToPx depends on that density, and scanMediaFile sends its
 * broadcast through the same context. scanFile turns a path into a uri and hands it to
 * scanMediaFile. Several helpers catch their own exceptions and return a fallback such as null, an
 * empty string or their input unchanged.
 */
package com.elvotra.siju;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains helpful functions for bitmap manipulations and functions that are contextual.
 */
public class BitmapUtils
{

    //used for pixel density calculations
    public static float density = 1;

    public static int sdkVersionFlag;
    private static int defaultOffset = -10;

    /**
     * Converts density-independent pixels to whole pixels, rounding up. With density 2.75, 10 dp
     * gives ceil(27.5) = 28. Zero returns 0 at once. Negative input rounds toward zero, so -10 dp
     * gives -27.
     */
    public static int dpToPx(float dp)
    {
        if (dp == 0) {
            return 0;
        }
        return (int)Math.ceil(density * dp);
    }


    /**
     * Crops a bitmap to a circle and draws a border around it.
     *
     * @param bitmap      The Source bitmap
     * @param context     A valid Context object.
     * @param borderColor The color of the border.
     * @return A bitmap with border drawn, or the source bitmap if drawing fails.
     */
    public static Bitmap createCircleBorderedBitmap(Bitmap bitmap, Context context, int borderColor)
    {
        try {
            //calculate the coordinates at which to begin and end the clip and the radius values
            int bitmapContainerWidth = bitmap.getWidth();
            // Only the width is read, so the source is treated as square. left, right and radius
            // all equal half the width, and the output is width + 8 pixels on both sides whatever
            // the source height.
            int left = bitmapContainerWidth / 2;
            int right = bitmapContainerWidth / 2;
            int radius = Math.min(left, right);
            //used to define the size in pixels on each side of the expand circle. It will be used to offset the bitmap and create space for the border
            int borderPxOnOneSide = 4;
            int borderPxOnBothSides = borderPxOnOneSide * 2;
            int adjustedBitmapWidth = bitmapContainerWidth + borderPxOnBothSides;
            int adjustedBitmapHeight = bitmapContainerWidth + borderPxOnBothSides;

            // For a 100 px wide source the canvas is 108 by 108, the circle sits at (54, 54) with
            // radius 50, and the source is drawn at offset (4, 4).
            Bitmap expandedBitmap = Bitmap.createBitmap(adjustedBitmapWidth, adjustedBitmapHeight, Bitmap.Config.ARGB_8888);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Canvas canvas = new Canvas(expandedBitmap);
            // Clears the new bitmap to fully transparent so everything outside the circle stays
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);
            // The filled circle acts as a mask: it is the only opaque area in the destination
            // before the source is drawn.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((bitmapContainerWidth / 2) + borderPxOnOneSide, (bitmapContainerWidth / 2) + borderPxOnOneSide, radius, paint);
            // SRC_IN keeps source pixels only where the destination is already opaque, which crops
            // the image to the circle.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, borderPxOnOneSide, borderPxOnOneSide, paint);
            // The transfer mode is cleared before the border. Otherwise the stroke would also be
            // composited with SRC_IN and show only where the cropped image already has pixels.
            paint.setXfermode(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            // The 3 px stroke is centred on the circle's edge, so it reaches 1.5 px past the
            // radius, inside the 4 px margin.
            paint.setStrokeWidth(3);
            canvas.drawCircle((bitmapContainerWidth / 2) + borderPxOnOneSide, (bitmapContainerWidth / 2) + borderPxOnOneSide, radius, paint);
            return expandedBitmap;
        } catch (Exception ex) {
            // Any Exception, such as a null source failing at getWidth(), returns the input as is.
            // The result alone does not show whether a border was drawn.
            return bitmap;
        }
    }


    /**
     * Returns a bitmap given a drawable or null if no bitmap can be found.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        try {
            // A BitmapDrawable already wraps a bitmap, so that bitmap is returned without drawing
            // a new one.
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable)drawable).getBitmap();
            }
            int width = drawable.getIntrinsicWidth();
            // Drawables with no intrinsic size, such as a ColorDrawable, report -1. Clamping to 1
            // keeps createBitmap from failing and yields a 1 by 1 bitmap.
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // draw() paints into the drawable's bounds, so the bounds are set to the full canvas
            // first. This changes the bounds of the drawable the caller passed in.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception m) {
            m.printStackTrace();
            // A null drawable fails at getIntrinsicWidth and ends here, returning null.
            return null;
        }
    }


    /**
     * Returns a tinted version of a drawable given a drawable and the desired tint color.
     *
     * @param drawable      The drawable to tint
     */
    public static Drawable tintDrawable(Drawable drawable, int tintColor)
    {
        // From Lollipop the tint goes through DrawableCompat. On older versions, mutate() gives
        // the drawable its own state before the SRC_IN color filter is set, so other drawables
        // from the same resource keep their look. The passed drawable is returned either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(drawable, tintColor);
        } else {
            drawable.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }


    /**
     * Gets a file uri.
     */
    public static Uri getFileUri(Context activity, File file)
    {
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
            } else {
                uri = Uri.parse("file://" + file.getAbsolutePath());
            }

        } catch (NullPointerException ex) {
        }
        return uri;
    }


    /**
     * Gets an uri from an intent that returned to your app.  Only use if sure the caller
     * will return a single item.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static Uri getIntentUri(Intent data)
    {
        Uri ret = null;
        // The intent must not be null. From KitKat the clip data is checked first, and the first
        // item with a uri wins. getData() is the fallback when there is no clip data or no item
        // has a uri, and on older versions it is the only source. The result is null when neither
        // source has a uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                int numItems = clipData.getItemCount();
                for (int i = 0; i < numItems; i++) {
                    ClipData.Item clipDataItem = clipData.getItemAt(i);
                    Uri uri = clipDataItem.getUri();
                    if (uri != null) {
                        ret = uri;
                        break;
                    }
                }
            }
        }
        if (ret == null) {
            Uri uri = data.getData();
            if (uri != null) {
                ret = uri;
            }
        }

        return ret;
    }


    /**
     * Colors every case-insensitive literal match of a search string in a text.
     */
    public static Spannable highlightMatches(Context context, int color, String viewToSpannify, String textWithAppliedSpan)
    {
        Spannable spannableText = null;
        // Null text gives an empty spannable, and a null search term gives the text without spans.
        if (textWithAppliedSpan != null) {
            spannableText = Spannable.Factory.getInstance().newSpannable(textWithAppliedSpan);
            if (viewToSpannify == null) {
                return spannableText;
            }
            // LITERAL makes regex symbols in the search term match as plain characters, and
            // CASE_INSENSITIVE ignores case. Searching "HELLO" in "Hello hello" finds 0 to 5 and 6
            // to 11.
            Matcher matcher = Pattern.compile(viewToSpannify, Pattern.LITERAL | Pattern.CASE_INSENSITIVE).matcher(textWithAppliedSpan);
            while (matcher.find()) {
                spannableText.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                StyleSpan bss = new StyleSpan(Typeface.BOLD_ITALIC);
                // Each match also adds a bold-italic span over the whole text, not just the match.
                // Any hit therefore styles all of it, while text with no match stays plain.
                spannableText.setSpan(bss, 0, spannableText.length(), 0);
            }
        } else {
            spannableText = Spannable.Factory.getInstance().newSpannable("");
        }
        return spannableText;
    }


    /**
     * Colors every case-insensitive literal match of a search string in a text,
     * optionally making the matches bold.
     */
    public static Spannable highlightMatchesStyled(Context context, int color, String viewToSpannify, String textWithAppliedSpan, boolean makeBold)
    {
        Spannable spannableText = null;

        if (textWithAppliedSpan != null) {
            spannableText = Spannable.Factory.getInstance().newSpannable(textWithAppliedSpan);
            if (viewToSpannify == null) {
                return spannableText;
            }
            Matcher matcher = Pattern.compile(viewToSpannify, Pattern.LITERAL | Pattern.CASE_INSENSITIVE).matcher(textWithAppliedSpan);
            while (matcher.find()) {
                spannableText.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Unlike highlightMatches, the bold span here covers only the matched range and is
                // added only when makeBold is set; there is no italic.
                if (makeBold) {
                    spannableText.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), 0);
                }
            }
        } else {
            spannableText = Spannable.Factory.getInstance().newSpannable("");
        }
        return spannableText;
    }


    /**
     * Saves an image resource (such as the stock wallpaper) as a JPEG file in the wallpapers folder.
     * @param resId   The resource to save
     * @return The path to the file that was saved or an empty string if there is a failure.
     */
    public static String saveResourceAsJpeg(Context context, int resId)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        File wallpaperDir = new File(StorageUtils.getWallpapersFolder(context));
        // The result of mkdirs() is ignored. If the folder cannot be made, opening the stream
        // fails and the method returns an empty string.
        wallpaperDir.mkdirs();
        // The file name is the current time in milliseconds, and the JPEG is written at quality
        // 100.
        String fileName = String.format("%d.jpg", System.currentTimeMillis());
        File outFile = new File(wallpaperDir, fileName);
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(outFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            // The absolute path is returned only after flush and close succeed.
            return outFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }


    public static String readFileText(Context context, String fileToRead)
    {
        // A missing or unreadable file logs an error and returns an empty string, as does an empty
        // file.
        String ret = "";
        try {
            FileInputStream inputStream = new FileInputStream(new File(fileToRead));
            // No charset is given, so bytes are decoded with the platform default.
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((receiveString = bufferedReader.readLine()) != null) {
                // readLine() drops line endings and lines are joined with no separator, so a file
                // holding "a" and "b" on two lines gives "ab".
                stringBuilder.append(receiveString);
            }
            inputStream.close();
            ret = stringBuilder.toString();
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return ret;
    }


    public static List<File> listRegularFiles(File root)
    {
        List<File> list = new ArrayList<File>();
        // listFiles() returns null when root is not a readable directory, so root must be an
        // existing directory. The list keeps the unsorted order that listFiles() gives.
        for (File f : root.listFiles()) {
            if (!f.isDirectory()) {
                list.add(f);
            }
        }
        return list;
    }


    public static int defaultDpi = 72;
    /*
     Keyboard Detection
      */
    public static boolean hasHardKeyboard;
    /*
     Screen and Display Density
      */
    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    public static Point screenSize = new Point();

    public static Integer cachedValue = null;
    private static int storedCount = 0;

    static {
        // Runs once when the class is first loaded and overwrites the default density of 1. It
        // must stay below the displayMetrics and screenSize declarations because loadDisplayInfo()
        // writes into those objects.
        density = SijuApplication.appContext.getResources().getDisplayMetrics().density;
        loadDisplayInfo();
    }


    public static void loadDisplayInfo()
    {
        try {
            Configuration config = SijuApplication.appContext.getResources().getConfiguration();
            // hasHardKeyboard is true only when the device reports a keyboard and that keyboard is
            // not hidden.
            hasHardKeyboard = config.keyboard != Configuration.KEYBOARD_NOKEYS && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;

            final WindowManager display = (WindowManager)SijuApplication.appContext.getSystemService(Context.WINDOW_SERVICE);
            if (display != null) {
                Display windowDisplay = display.getDefaultDisplay();
                if (windowDisplay != null) {
                    // Metrics and size are written into the existing shared objects, so any code
                    // holding displayMetrics or screenSize sees the new values, and calling this
                    // again refreshes them. An exception skips the rest and keeps whatever was
                    // already stored.
                    windowDisplay.getMetrics(displayMetrics);
                    windowDisplay.getSize(screenSize);
                }
            }
        } catch (Exception e) {
            // default values already set when the fields were declared
        }
    }


    /**
     * Strips the keyboard from the screen.
     */
    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        if (imm.isActive() && activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }


    /**
     * Notifies the media scanner about a file so it shows up in the gallery.
     */

    public static void scanMediaFile(Uri contentUri)
    {
        if (contentUri == null) {
            return;
        }

        try {
            // The scan broadcast goes through the application context, so no activity is needed. A
            // null uri is ignored, and any exception while sending is swallowed.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(contentUri);
            SijuApplication.appContext.sendBroadcast(mediaScanIntent);
        } catch (Exception p) {
            // ignore defensive exceptions
        }
    }


    /**
     * Changes the statusbar color of an activity.
     */
    public static void setStatusBarColor(AppCompatActivity activity, int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            // The system-bar background flag is cleared only when both the requested color and the
            // current navigation bar color are black; otherwise it is set, which the window needs
            // for setStatusBarColor to take effect. Below Lollipop nothing happens.
            if (color == Color.BLACK && window.getNavigationBarColor() == Color.BLACK) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            window.setStatusBarColor(color);
        }
    }


    /**
     * Shows the keyboard for text entry.
     */
    public static void showKeyboard(View focusView)
    {
        if (focusView == null) {
            Log.d("XXX", "showKeyBoard null");
            return;
        }
        try {
            Context context = focusView.getContext();
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT marks the request as not coming directly from the user. Errors are
            // printed and ignored.
            imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Notifies the media scanner about the file at the given path.
     */
    public static void scanFile(String file)
    {
        if (file == null) {
            return;
        }

        BitmapUtils.scanMediaFile(Uri.fromFile(new File(file)));
    }



    /*
     Snackbar Support
      */

    public static void showSnackbar(String name, View view)
    {
        // setDuration(0) keeps the long duration, since 0 is the value of Snackbar.LENGTH_LONG.
        Snackbar snackbar = Snackbar.make(view, name, Snackbar.LENGTH_LONG).setDuration(0);
        // The message TextView is found by R.id.snackbar_text in the snackbar's layout. Its text
        // becomes ColorPalette.white and may wrap to 5 lines.
        TextView tv = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(ColorPalette.white);
        tv.setMaxLines(5);
        snackbar.show();

    }
    /*
    Themes
     */

    public static boolean isDarkColor(int color)
    {
        // Computes integer weighted brightness from red, green and blue with weights 30, 59 and
        // 11, on a 0 to 255 scale, and treats 200 or below as dark. White gives 255 and is light,
        // #979797 gives 151 and is dark, and #CCCCCC gives 204 and is light. Alpha is ignored.
        return ((30 * Color.red(color) + 59 * Color.green(color) + 11 * Color.blue(color)) / 100) <= 200;
    }

    // encode image to base64 string
    public static String encodeImageToBase64(String imagePath)
    {
        String base64String = "";
        File theFile = new File(imagePath);
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(theFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file returns an empty string.
            return base64String;
        }

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(fileInputStream);
        } finally {
            // The stream is closed whether or not decoding throws.
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The image is decoded and re-encoded as JPEG at quality 100, so the output is JPEG data
        // even for a PNG source, and any transparency is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        byte[] imageBytes = baos.toByteArray();
        // Base64.DEFAULT breaks the output into lines, so the string contains newline characters.
        base64String = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return base64String;
    }


    /*
   Localization
    */

    public static void setLocale(Context context, String localeInput)
    {
        // The argument is used as a language code, such as "es". The resources' configuration is
        // changed in place and applied, so later lookups through these resources use that
        // language.
        Locale locale = new Locale(localeInput);
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, displayMetrics);
    }


    /*
     * Hide virtual keyboard.
     */

    public static void hideKeyboardFromView(View view)
    {
        if (view == null) {
            return;
        }
        try {
            InputMethodManager inputManager = (InputMethodManager)view.getContext().getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            // Returns early when the input method is not active, and any exception is swallowed,
            // so failures are silent.
            if (!inputManager.isActive()) {
                return;
            }
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }


    public static String stripNonAlphaText(Context context, String textToStrip)
    {
        // Keeps only ASCII letters, dots and spaces, so "José 3.5!" becomes "Jos .". The text must
        // not be null.
        textToStrip = textToStrip.replaceAll("[^A-Za-z. ]+", "");
        return textToStrip;
    }


    public static boolean isNumeric(String str)
    {
        boolean numeric = true;

        try {
            // Long.parseLong accepts only an optional sign followed by decimal digits. "-7" is
            // numeric, while "12.5", " 7", an empty string, null and numbers beyond the long range
            // are not.
            Long.parseLong(str);
        } catch (NumberFormatException e) {
            numeric = false;
        }

        return numeric;
    }


}
