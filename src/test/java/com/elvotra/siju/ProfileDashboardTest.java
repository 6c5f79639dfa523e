/*
 * Exercises the profile features under Robolectric with CameraWithPicture installed: the dashboard
 * page of the home screen BlackListScreen and ProfileActivity, each on an account stored through
 * CaptureTest. setUp prepares the device before every test; each test builds its screen, drives a
 * dialog or the camera flow, then checks the stored settings, the profile-change broadcast and the
 * redrawn views. dashboard() finds the page by walking the view tree to the first ViewPager and
 * moving to its last page, and adds a DashboardFragment itself when the home screen holds none.
 * The dialog helpers act on the latest dialog, so they must follow the click that opens it.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.amulyakhare.textdrawable.TextDrawable;
import com.elvotra.siju.Camera.CaptureActivity;
import com.elvotra.siju.Camera.ImagePreviewActivity;
import com.elvotra.siju.nauta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The profile jobs: the dashboard page of the home screen (DashboardFragment in BlackListScreen)
 * and ProfileActivity, on a stored account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraWithPicture.class)
public class ProfileDashboardTest {

    @Before
    public void setUp() {
        // Runs before each test so every test starts from the same prepared device.
        CaptureTest.device();
    }

    /** The home screen with its dashboard page (added to the screen where the home does not host it yet). */
    private static View dashboard(String email) throws Exception {
        // The account is stored before the home screen is built, so the screen reads it on setup.
        CaptureTest.storeAccount(email);
        AppCompatActivity home = Robolectric.buildActivity(BlackListScreen.class).setup().get();
        // Where the home screen pages with a pager, its last page is the dashboard.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        // A breadth-first walk from the decor view; it stops at the first ViewPager that has an
        // adapter.
        views.add(home.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof android.support.v4.view.ViewPager && ((android.support.v4.view.ViewPager) view).getAdapter() != null) {
                android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) view;
                // The last index, count minus one, selects the dashboard page, and idling lets
                // that page attach.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                CaptureTest.idle();
                break;
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
                views.add(((ViewGroup) view).getChildAt(i));
        }
        DashboardFragment page = null;
        // If several DashboardFragments are present, the last one in the list is used.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DashboardFragment) page = (DashboardFragment) fragment;
        }
        if (page == null) {
            page = new DashboardFragment();
            // commitNow attaches the page at once, so its view exists when it is returned.
            home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        }
        CaptureTest.idle();
        return page.getView();
    }

    private static Dialog typeInDialog(String text) {
        // Types into the latest dialog and presses OK; the dialog is returned so the caller can
        // check whether it stayed open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_name)).setText(text);
        dialog.findViewById(R.id.okButton).performClick();
        return dialog;
    }

    /** Picks the colour of the chooser's cell at index and confirms it. */
    private static int chooseColour(AppCompatActivity activity, int index) throws Exception {
        // Idling first lets the chooser finish showing before it is looked up by its primary tag.
        CaptureTest.idle();
        ColorChooserDialog chooser = ColorChooserDialog.findVisible(activity, ColorChooserDialog.TAG_PRIMARY);
        MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
        GridView grid = dialog.getCustomView().findViewById(com.afollestad.materialdialogs.commons.R.id.md_grid);
        View cell = grid.getAdapter().getView(index, null, grid);
        cell.performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        CaptureTest.idle();
        // The cell's tag is split at the colon, and its second part is parsed as the colour
        // chosen.
        return Integer.parseInt(((String) cell.getTag()).split(":")[1]);
    }

    private static UserSettings settings() {
        return new UserSettings(RuntimeEnvironment.getApplication(), SijuApplication.getInstance().getPrefs());
    }

    private static boolean broadcastProfileChange() {
        // Any broadcast with the profile-change action counts; earlier broadcasts are not cleared.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (MainActivity.actionPCH().equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void dashboardRenameRefusesAnEmptyNameAndRedrawsTheHeader() throws Exception {
        View page = dashboard("ana@nauta.cu");
        ViewGroup nameArea = page.findViewById(R.id.ll_name);
        // With no name set, the header shows the email; its second child opens the rename dialog.
        assertTrue(AppStart.texts(nameArea).contains("ana@nauta.cu"));
        nameArea.getChildAt(1).performClick();

        // A name of only spaces is refused: the dialog stays open with its error and the stored
        // name is unchanged.
        Dialog dialog = typeInDialog("   ");
        assertTrue(dialog.isShowing());
        assertTrue(AppStart.texts(dialog.getWindow().getDecorView()).contains("Debes un nombre"));
        assertEquals("ana@nauta.cu", settings().getDisplayName());

        // A valid name closes the dialog, is stored, is broadcast, and becomes the header's first
        // text.
        typeInDialog("Ana María");
        CaptureTest.idle();
        assertFalse(dialog.isShowing());
        assertEquals("Ana María", settings().getDisplayName());
        assertTrue(broadcastProfileChange());
        assertEquals("Ana María", AppStart.texts(nameArea).get(0));
    }

    @Test
    public void dashboardColourRowStoresTheColourAndRedraws() throws Exception {
        View page = dashboard("ana@gmail.com");
        List<String> rows = AppStart.texts(page.findViewById(R.id.item_content));
        assertTrue(rows.contains("ana@gmail.com"));
        assertTrue(rows.contains("Mi color preferido"));
        ((ViewGroup) page.findViewById(R.id.item_content)).getChildAt(3).performClick();
        int colour = chooseColour((AppCompatActivity) page.getContext(), 3);

        assertEquals(colour, settings().getColor());
        View colourRow = ((ViewGroup) page.findViewById(R.id.item_content)).getChildAt(3);
        // The row's background is redrawn in the stored colour.
        assertEquals(colour, ((ColorDrawable) colourRow.getBackground()).getColor());

        // A dashboard refresh reaches the page of an account without post tabs and keeps it.
        EventBroadcastReceiver.sendRefreshDashboard(page.getContext());
        CaptureTest.idle();
        assertTrue(AppStart.texts(page.findViewById(R.id.item_content)).contains("Mi color preferido"));
    }

    @Test
    public void dashboardAvatarAsksForStorageThenOpensTheCamera() throws Exception {
        View page = dashboard("ana@nauta.cu");
        Activity home = (Activity) page.getContext();
        // With storage denied, the first avatar option requests permission with code 4, which the
        // shadow records as a started REQUEST_PERMISSIONS activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.image_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(4, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());

        // Once storage is granted, the same option starts CaptureActivity for result code 3 with
        // the profile image action.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.image_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(3, capture.requestCode);
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals("com.elvotra.siju.nauta.actions.profile_image", capture.intent.getAction());
    }

    @Test
    public void profileShowsItsRowsAndChangesPasswordAndColour() throws Exception {
        CaptureTest.storeAccount("ana@nauta.cu");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        CaptureTest.idle();
        // With no photo, the avatar is a TextDrawable letter.
        assertTrue(((ImageView) profile.findViewById(R.id.avatar_image)).getDrawable() instanceof TextDrawable);
        PreferenceFragment rows = (PreferenceFragment) profile.getFragmentManager().findFragmentByTag("setting_fragment");
        Preference email = rows.findPreference(MainActivity.emailKey());
        assertEquals("ana@nauta.cu", email.getSummary());
        // The email row shows the address and is disabled, like the phone row.
        assertFalse(email.isEnabled());
        assertFalse(rows.findPreference(SettingsActivity.getKeyPho()).isEnabled());

        Preference password = rows.findPreference(SettingsActivity.getKeyPassword());
        // The click listener is called directly rather than through a click on the list row.
        password.getOnPreferenceClickListener().onPreferenceClick(password);
        // An empty password is refused with its message; a valid one closes the dialog and is
        // stored under the password key.
        Dialog dialog = typeInDialog("");
        assertTrue(AppStart.texts(dialog.getWindow().getDecorView()).contains("Entre una contraseña válida"));
        typeInDialog("nueva-clave");
        assertFalse(dialog.isShowing());
        assertEquals("nueva-clave", SijuApplication.getInstance().getPrefs().getString(SettingsActivity.getKeyPassword(), ""));

        // The colour row is found by its key; the sixth cell is picked and broadcast as a profile
        // change.
        Preference colourRow = rows.findPreference("myColorKey");
        colourRow.getOnPreferenceClickListener().onPreferenceClick(colourRow);
        int colour = chooseColour(profile, 5);
        assertEquals(colour, settings().getColor());
        assertTrue(broadcastProfileChange());
    }

    @Test
    public void profilePhotoFromTheCameraBecomesTheAvatar() throws Exception {
        CaptureTest.storeAccount("ana@nauta.cu");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        CaptureTest.idle();
        profile.findViewById(R.id.avatar_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Each one-element array receives the intent that CaptureTest.open starts the next screen
        // with.
        Intent[] capture = new Intent[1];
        CaptureActivity camera = CaptureTest.open(profile, CaptureActivity.class, capture);
        CaptureTest.idle();
        camera.findViewById(R.id.button_capture).performClick();
        CaptureTest.idle();
        Intent[] preview = new Intent[1];
        ImagePreviewActivity previewActivity = CaptureTest.open(camera, ImagePreviewActivity.class, preview);
        CaptureTest.idle();
        previewActivity.findViewById(R.id.button_apply).performClick();
        // Results go back in reverse order: preview to camera, then camera to profile.
        CaptureTest.deliver(previewActivity, camera, preview[0]);
        CaptureTest.deliver(camera, profile, capture[0]);

        // The preview intent's IMAGE_PATH holds the photo file, which must exist, be non-empty and
        // be stored as the avatar.
        String photo = preview[0].getStringArrayListExtra("IMAGE_PATH").get(0);
        assertTrue(new java.io.File(photo).length() > 0);
        assertEquals(photo, settings().getAvatar());
        assertTrue(broadcastProfileChange());
        // The header hands the stored photo to the image loader in place of the letter (the
        // pictures of Robolectric's legacy graphics are not decodable, so no pixels are checked).
        ImageView avatar = profile.findViewById(R.id.avatar_image);
        assertFalse(avatar.getDrawable() instanceof TextDrawable);
        // A Glide request as the view's tag shows the image loader was given the photo.
        assertTrue(avatar.getTag() instanceof com.bumptech.glide.request.Request);
    }

    @Test
    public void postsPageDownloadCardIsDismissedWithIgnore() throws Exception {
        // The preferences are set before the page is built: 2 posts pending and no request sent,
        // so the card offers download and ignore.
        UserSettings.putIntPref(RuntimeEnvironment.getApplication(), "isPostPendingForDownloadKey", 2);
        UserSettings.putBooleanPref(RuntimeEnvironment.getApplication(), "isRequestPostPendingForDownloadKeySend", false);
        View page = dashboard("ana@nauta.cu");
        View ignore = page.findViewById(R.id.btn_cancelar);
        assertNotNull(page.findViewById(R.id.notification_description));
        assertTrue(AppStart.texts(page.findViewById(R.id.ll_notifications)).contains("DESCARGAR"));
        // Ignore removes the whole notifications area from the page.
        ignore.performClick();
        assertNull(page.findViewById(R.id.ll_notifications));

        // Once the download is requested, the card only tells to wait: no buttons.
        UserSettings.putBooleanPref(RuntimeEnvironment.getApplication(), "isRequestPostPendingForDownloadKeySend", true);
        // With the request marked as sent, a rebuilt page shows only the wait message and no
        // download button.
        page = dashboard("ana@nauta.cu");
        assertTrue(AppStart.texts(page.findViewById(R.id.ll_notifications)).contains("En breve te enviaremos tus post activos"));
        assertNull(page.findViewById(R.id.btn_ok));
    }
}
