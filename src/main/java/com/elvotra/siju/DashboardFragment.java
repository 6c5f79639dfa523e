/*
 * Shows the user's profile (avatar, name, email) and, for Nauta accounts, a tab pager of posts and
 * subscriptions with a floating action button. onCreateView inflates the layout, then
 * onViewCreated caches the context, loads UserSettings, builds the views through bindViews and
 * paints them with refreshProfile. refreshProfile runs again whenever the profile changes: on each
 * onResume, from the broadcast receiver and after a color is picked. The fields bindViews assigns
 * are shared by all later methods, so it must run before any of them. The tab pager and the FAB
 * exist only when isNautaAccount is true.
 */
package com.elvotra.siju;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.elvotra.siju.Camera.CaptureActivity;
import com.elvotra.siju.Post.PostCreateActivity;
import com.elvotra.siju.Post.SubscriptionCreateActivity;
import com.elvotra.siju.Post.PostMailSender;
import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Fragment del tablero. Incluye el perfil y las pestañas de posts.
 */

public class DashboardFragment extends Fragment implements ColorChooserDialog.ColorCallback {

    /**
     * Replaced with a fresh UserSettings read from the app prefs in onViewCreated, onResume,
     * onColorSelection and the profile_change broadcast, so every refresh sees stored changes.
     */
    private UserSettings profile;
    private View rootView;
    private View statusView;
    private LinearLayout profileLayout;
    private LinearLayout dashboardLayout;
    private LinearLayout postListLayout;
    private RelativeLayout avatarLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout scrollLayout;
    private RelativeLayout nameLayout;
    private ImageView avatarIcon;
    private ImageButton newPostButton;
    private TextView emailView;
    private EmojiTextView nameView;
    /**
     * Starting delay in milliseconds for animateIn; each call adds 20 before scheduling, so the
     * first animated view appears after 420 ms.
     */
    private int animDelay = 400;
    private boolean visibleOnce = false;
    /**
     * Keeps onResume from registering eventReceiver a second time when the fragment resumes again.
     */
    private boolean receiverRegistered = false;
    private LockableViewPager viewPager;
    private TabLayout tabLayout;
    public FloatingActionButton fabNewPost;
    private TextView titleView;
    private PostMailSender postManager;
    private Context context;
    int pageIndex = 0;

    //Métodos relacionados con el perfil
    View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The builder is handed the host activity, so getActivity() must be a MainActivity2 or
            // the cast throws ClassCastException. Custom color input is disabled, so only the
            // preset palette can be chosen.
            new ColorChooserDialog.Builder((MainActivity2) getActivity(), R.string.chose_color)
                    .titleSub(R.string.chose_color)
                    .doneButton(R.string.OK)
                    .cancelButton(R.string.CANCEL)
                    .allowUserColorInputAlpha(false)
                    .allowUserColorInput(false)
                    .accentMode(false)
                    .backButton(R.string.BACK)
                    .dynamicButtonColor(false)
                    .show();
        }
    };

    public static boolean hasShownHint;

    View.OnClickListener editNameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After OK the new name is saved, then a profile_change broadcast is sent.
            // eventReceiver picks it up, reloads the profile and calls refreshProfile, so the
            // header is updated through that round trip rather than directly.
            ProtectedDialog.showFull(context, ProtectedDialog.InputType.USERNAME, getText(R.string.public_name).toString(),
                    profile.getDisplayName(), getText(R.string.name).toString(), true, false,
                    profileLayout, new ProtectedDialog.OkValidatedListener() {
                        @Override
                        public void onOkClicked(ProtectedDialog dialog, String input) {
                            dialog.dismiss();
                            profile.setDisplayName(context, input);
                            Intent intent = new Intent();
                            intent.setAction("com.elvotra.siju.nauta.actions.profile_change");
                            context.sendBroadcast(intent);
                        }
                    });
        }
    };

    View.OnClickListener addPictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chosen entry is matched by its text, so only the item equal to the take_photo
            // string does anything; any other entry just closes the dialog.
            final String[] options = context.getResources().getStringArray(R.array.option_add_picture);
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.add_picture);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (options[which].equals(getResources().getString(R.string.take_photo))) {
                            int readPermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
                            int writePermisionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            // Both storage permissions must be granted before the capture screen
                            // starts; otherwise they are requested with code 4, which
                            // onRequestPermissionsResult handles.
                            if (readPermissionCheck == PackageManager.PERMISSION_GRANTED && writePermisionCheck == PackageManager.PERMISSION_GRANTED) {
                                CaptureActivity.startCaptureAction(context, "com.elvotra.siju.nauta.actions.profile_image", false, profile.getColor(), profile.isSijuLiteActive(), false, profile.isSoundTakePicture(), false);
                            } else {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        4);
                            }
                        }
                    }
                });
                builder.show();
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onColorChooserDismissed(ColorChooserDialog dialog) {

    }

    @Override
    public void onColorSelection(ColorChooserDialog dialog, int color) {
        // Saves the color under myColorKey, then rebuilds profile from the app prefs so
        // refreshProfile redraws the avatar and the color row with the new value.
        ProfileActivity.ProfileSettingsFragment.putIntPref(context, "myColorKey", color);
        profile = new UserSettings(context, SijuApplication.getInstance().getPrefs());
        refreshProfile();
    }

    View.OnClickListener openPostListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Used by the FAB on every page except 0 (see updateFab).
            Intent intent = new Intent(context, SubscriptionCreateActivity.class);
            startActivity(intent);
        }
    };
    View.OnClickListener newPostListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, PostCreateActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Handles the three actions that onResume adds to its IntentFilter. Its context parameter
     * hides the fragment's context field, so the receiver's own context is the one passed to
     * UserSettings and updateBanner.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                case "com.elvotra.siju.nauta.actions.profile_change":
                    profile = new UserSettings(context, SijuApplication.getInstance().getPrefs());
                    refreshProfile();
                    break;
                case "com.elvotra.siju.nauta.actions.notifyConection":
                    MainActivity2.updateBanner(context, statusView);
                    break;
                case "com.elvotra.siju.nauta.actions.refreshDashboard":
                    // ONLY_NUMBERS defaults to false when the extra is absent, and a false value
                    // also rebuilds the pager in reloadPosts.
                    boolean onlyNumbers = intent.getBooleanExtra("ONLY_NUMBERS", false);
                    reloadPosts(onlyNumbers);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Inflates one icon, title and content row, adds it to parent at full width, and returns it.
     * The dp values become pixels for the screen: at density 2.0, 20 dp edge padding is 40 px, 16
     * dp vertical padding is 32 px, and the 40 dp icon is 80 px square (casts truncate).
     */
    private RelativeLayout addDetailRow(LinearLayout parent, String headerText, Spannable contentText,
                                        int iconResource, int backgroundColor, int textColor,
                                        View.OnClickListener listener) {
        int edgeSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                context.getResources().getDisplayMetrics());
        RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.x00011100001, parent, false);
        itemLayout.setBackgroundColor(backgroundColor);
        itemLayout.setOnClickListener(listener);
        itemLayout.setPadding(edgeSize, rowHeight, edgeSize, rowHeight);
        TextView headerView = (TextView) itemLayout.findViewById(R.id.contact_detail_header);
        TextView contentView = (TextView) itemLayout.findViewById(R.id.contact_detail_item);
        ImageView iconView = (ImageView) itemLayout.findViewById(R.id.icon_detail);
        TextView titleView = (TextView) itemLayout.findViewById(R.id.contact_detail_name);
        // INVISIBLE rather than GONE, so the header still takes its space in the row layout.
        headerView.setVisibility(View.INVISIBLE);
        contentView.setText(contentText);
        contentView.setTextColor(textColor);
        titleView.setText(headerText);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        iconView.setImageResource(iconResource);
        ViewGroup.LayoutParams iconParams = iconView.getLayoutParams();
        iconParams.width = iconSize;
        iconParams.height = iconSize;
        iconView.setLayoutParams(iconParams);
        parent.addView(itemLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return itemLayout;
    }


    /**
     * Needs scrollLayout, nameView, emailView, avatarLayout and profileLayout from bindViews, so
     * it can only run after onViewCreated has called bindViews. Each color is chosen from the
     * light or non-light branch of the theme.
     */
    public void refreshProfile() {
        int avatarBackground = profile.getThemeStyle() == R.style.AppThemeLight ? ColorPalette.white : ColorPalette.darkText;
        int textColor = profile.getThemeStyle() == R.style.AppThemeLight ? ColorPalette.grayDark : ColorPalette.whiteAlt;
        scrollLayout.setBackgroundColor(profile.getThemeStyle() == R.style.AppThemeLight ? ColorPalette.softWhite : ColorPalette.graphiteAlt);
        int shadowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics());
        // Any earlier shadow is removed by id before a new one is added, so repeated refreshes
        // leave a single shadow instead of stacking them.
        View shadowView = scrollLayout.findViewById(R.id.shadow);
        if (shadowView != null) {
            scrollLayout.removeView(shadowView);
        }
        shadowView = new View(context);
        shadowView.setId(R.id.shadow);
        shadowView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, shadowHeight));
        shadowView.setBackgroundResource(profile.getThemeStyle() == R.style.AppThemeLight ?
                R.drawable.gradiente_text : R.drawable.gradiente_textview_dark);
        // Index 0 puts the shadow first in child order, so it is drawn beneath the other children
        // of scrollLayout.
        scrollLayout.addView(shadowView, 0);
        nameView.setText(profile.getDisplayName());
        nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
        nameView.setTextColor(textColor);
        // Every "@" in the email is highlighted in brandCyan.
        emailView.setText(BitmapUtils.highlightMatchesStyled(context, ColorPalette.brandCyan, "@", profile.getEmail(), false));
        if (!profile.isNautaAccount()) {
            emailView.setVisibility(View.GONE);
        }
        new AvatarBuilder(context, profile.getAvatar(), profile.getColor(), profile.getDisplayName(),
                AvatarBuilder.AvatarSize.LARGE, profile.getEmail(), avatarLayout,
                avatarBackground, false, addPictureListener);
        // Non-Nauta accounts get detail rows in place of the header email. The rows' container is
        // found by the item_content id and replaced each time, so repeated refreshes do not
        // duplicate the rows.
        if (!profile.isNautaAccount()) {
            View contentView = profileLayout.findViewById(R.id.item_content);
            if (contentView != null) {
                profileLayout.removeView(contentView);
            }
            contentView = new LinearLayout(context);
            ((LinearLayout) contentView).setOrientation(LinearLayout.VERTICAL);
            contentView.setId(R.id.item_content);
            contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            profileLayout.addView(contentView);
            addDetailRow((LinearLayout) contentView, "Cuenta SIJ\u00da", BitmapUtils.highlightMatchesStyled(context, ColorPalette.brandCyan, "@", profile.getEmail(), false), R.drawable.ic_siju_icon_perfil_nauta_300px, ContextCompat.getColor(context, R.color.transparent), textColor, null);
            addDetailRow((LinearLayout) contentView, "N\u00famero de tel\u00e9fono", new SpannableString(profile.getPhone()), R.drawable.ic_siju_icon_chat_b_contactos_llamar, ContextCompat.getColor(context, R.color.transparent), textColor, null);
            addDetailRow((LinearLayout) contentView, "Suscripci\u00f3n SIJ\u00da", new SpannableString(profile.getSubscriptionStatus()), R.drawable.ic_siju_icon_subs_blue, ContextCompat.getColor(context, R.color.transparent), textColor, null);
            // The only clickable row: it is filled with the user's color in white text and opens
            // the color chooser.
            addDetailRow((LinearLayout) contentView, "Color", new SpannableString("Mi color preferido"), R.drawable.ic_siju_icon_perfil_color_white, profile.getColor(), ColorPalette.white, colorClickListener);
        }
    }

    /**
     * Clears the given layout but adds the new views to the nameLayout field, so bindViews must
     * assign nameLayout first. At density 2.0 the 35 dp edit button is 70 px square and the 24 dp
     * emoji size is 48 px.
     */
    public void buildProfileHeader(final Context context, LinearLayout layout, UserSettings profile) {

        layout.removeAllViews();
        int smallMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources()
                .getDisplayMetrics());
        int largeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources()
                .getDisplayMetrics());
        int smallPicture = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, context.getResources()
                .getDisplayMetrics());
        int pencilPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources()
                .getDisplayMetrics());
        int nameSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources()
                .getDisplayMetrics());
        EmojiTextView nameView = new EmojiTextView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.setMarginEnd(largeMargin);
        nameView.setLayoutParams(layoutParams);
        nameView.setSingleLine();
        // The id must be set before the edit button and email view reference profile_name in their
        // END_OF and BELOW rules.
        nameView.setId(R.id.profile_name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        nameView.setEmojiSize(nameSize);
        nameView.setTextColor(ColorPalette.iron);
        nameLayout.addView(nameView);
        CalligraphyUtils.applyFontToTextView(context, nameView, "fonts/MyriadPro-Regular.ttf");
        ImageButton changeNameButton = new ImageButton(context);
        changeNameButton.setImageResource(R.drawable.ic_siju_icon_ajustes_00_lapiz);
        changeNameButton.setBackgroundResource(R.drawable.oval_btn_selector);
        changeNameButton.setOnClickListener(editNameListener);
        changeNameButton.setPadding(pencilPadding, pencilPadding, pencilPadding, pencilPadding);
        RelativeLayout.LayoutParams layoutEditButton = new RelativeLayout.LayoutParams(smallPicture, smallPicture);
        layoutEditButton.addRule(RelativeLayout.END_OF, R.id.profile_name);
        changeNameButton.setLayoutParams(layoutEditButton);
        nameLayout.addView(changeNameButton);
        TextView emailView = new EmojiTextView(context);
        RelativeLayout.LayoutParams layoutParamsEmailText = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsEmailText.setMargins(0, smallMargin, 0, 0);
        layoutParamsEmailText.addRule(RelativeLayout.BELOW, R.id.profile_name);
        layoutParamsEmailText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        emailView.setLayoutParams(layoutParamsEmailText);
        emailView.setSingleLine();
        emailView.setId(R.id.profile_email);
        emailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        emailView.setTextColor(ColorPalette.iron);
        emailView.setGravity(Gravity.CENTER);
        nameLayout.addView(emailView);
        CalligraphyUtils.applyFontToTextView(context, emailView, "fonts/MyriadPro-Regular.ttf");
        // The locals hide these fields, so the new views are stored explicitly here;
        // refreshProfile writes to whatever these fields hold.
        this.nameView = nameView;
        this.emailView = emailView;
    }


    /**
     * Pages are kept in two parallel lists that addPage extends together, so a position indexes
     * both the fragment and its title.
     */
    static class DashboardPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();


        public DashboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    private void setupPager(LockableViewPager viewPager) {
        DashboardPagerAdapter adapter = new DashboardPagerAdapter(getChildFragmentManager());
        // Page order sets the FAB state in updateFab: 0 (own posts) shows new-post, 1 (favorites)
        // hides the button, and 2 (following) shows subscribe.
        adapter.addPage(PostsFragment.newInstance(1), "Mis post");
        adapter.addPage(PostsFragment.newInstance(2), "FAVORITOS");
        adapter.addPage(SubscriptionsFragment.newInstance(3), "SIGUIENDO");
        viewPager.setAdapter(adapter);

        // Each change of page updates the FAB icon, visibility and click action for that page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateFab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // setupWithViewPager rebuilds the tab list from the adapter's page titles, so the tabs
        // shown carry the titles given to addPage.
        tabLayout.setupWithViewPager(viewPager);
        int backgroundColor = profile.getThemeStyle() == R.style.AppThemeLight ? ColorPalette.softWhite : ColorPalette.graphiteAlt;
        viewPager.setBackgroundColor(backgroundColor);
        tabLayout.setBackgroundColor(backgroundColor);
    }


    /**
     * Page 0 gets the new-post icon and opens PostCreateActivity. Every other page gets the
     * subscribe icon and opens SubscriptionCreateActivity. Only page 1 takes the hide() branch. It
     * needs createFab to have run, which only happens for Nauta accounts.
     */
    public void updateFab(int page) {
        fabNewPost.setImageResource(page == 0 ? R.drawable.siju_icon_nuevopost : R.drawable.ic_siju_icon_post_suscribirme);
        if (page == 1) {
            fabNewPost.hide();
        } else {
            fabNewPost.show();
        }
        // Page 0 opens PostCreateActivity and every other page opens SubscriptionCreateActivity.
        fabNewPost.setOnClickListener(page == 0 ? newPostListener : openPostListListener);
    }



    /**
     * Hides the view at once and shows it with the expand_in animation after the growing delay.
     * Because animDelay is a field, a later call waits 20 ms longer: 420, then 440, and so on.
     */
    private void animateIn(final View view) {
        view.setVisibility(View.INVISIBLE);
        animDelay += 20;
        // Handler() is tied to the calling thread's looper, so the delayed runnable runs on the UI
        // thread that calls bindViews.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.expand_in));
            }
        }, animDelay);
    }

    private void setupTabs() {
        // These tabs are replaced when setupPager calls setupWithViewPager.
        tabLayout.addTab(tabLayout.newTab().setText("Mis Post"));
        tabLayout.addTab(tabLayout.newTab().setText("Favoritos"));
        tabLayout.addTab(tabLayout.newTab().setText("Alertas"));
        setupPager(viewPager);
    }

    /**
     * Adds a 50 dp accent bar at index 0 of the content layout, finds and stores the shared view
     * fields, builds the profile header and extra-large avatar, then sets up the Nauta-only parts.
     */
    public void bindViews(View rootView) {
        int toolbarBottomHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics());
        RelativeLayout toolbarBottom = new RelativeLayout(getContext());
        toolbarBottom.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                toolbarBottomHeight));
        toolbarBottom.setBackgroundColor(ColorPalette.accentCyan);
        // contentLayout must be assigned before createFab runs, because the FAB is added to it.
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.content);
        contentLayout.addView(toolbarBottom, 0);
        int avatarBackgroundColor = profile.getThemeStyle() == R.style.AppThemeLight ? ColorPalette.white : ColorPalette.darkText;
        dashboardLayout = rootView.findViewById(R.id.ll_dashboard);
        postListLayout = rootView.findViewById(R.id.ll_postList);
        profileLayout = rootView.findViewById(R.id.ll_profile);
        nameLayout = rootView.findViewById(R.id.ll_name);
        scrollLayout = rootView.findViewById(R.id.rl_scrollView);
        buildProfileHeader(context, profileLayout, profile);
        avatarLayout = rootView.findViewById(R.id.rl_avatar);
        RelativeLayout.LayoutParams layoutParamsAvatar = (RelativeLayout.LayoutParams) avatarLayout.getLayoutParams();
        layoutParamsAvatar.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        avatarLayout.setLayoutParams(layoutParamsAvatar);
        new AvatarBuilder(context, profile.getAvatar(), profile.getColor(), profile.getDisplayName(), AvatarBuilder.AvatarSize.EXTRALARGE, profile.getEmail(), avatarLayout, avatarBackgroundColor, false, addPictureListener);
        avatarIcon = rootView.findViewById(R.id.ico_avatar);
        animateIn(avatarIcon);
        // tabLayout and the FAB are assigned only on this branch, so setupTabs, setupPager and
        // updateFab may only run for Nauta accounts.
        if (profile.isNautaAccount()) {
            createFab();
            new DashboardLayout(context, postListLayout);
            // Posts
            newPostButton = rootView.findViewById(R.id.btn_newPost);
            tabLayout = rootView.findViewById(R.id.ll_tab);
        } else {
            dashboardLayout.setVisibility(View.GONE);
            postListLayout.setVisibility(View.GONE);
            postListLayout.setVisibility(View.GONE);
        }
        // Assigned for both account types; statusView is needed by every updateBanner call.
        viewPager = rootView.findViewById(R.id.ll_vpDashboard);
        titleView = rootView.findViewById(R.id.text1);
        statusView = rootView.findViewById(R.id.status_conexion);
    }

    /**
     * The button sits at the bottom-end corner with 16 dp margins. It starts in the page 0 state:
     * the new-post icon and listener, and the show() branch that updateFab uses for any page but 1.
     */
    public void createFab() {
        fabNewPost = new FloatingActionButton(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // At density 2.0 the 16 dp margin is 32 px on every side.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getContext().getResources().getDisplayMetrics());
        layoutParams.setMargins(margin, margin, margin, margin);
        fabNewPost.setLayoutParams(layoutParams);
        int sizeFloatButton = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics());
        // setElevation exists only from API 21, hence the version check; the 4 dp value is used as
        // the elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fabNewPost.setElevation(sizeFloatButton);
        }
        fabNewPost.setRippleColor(ColorPalette.brandCyan);
        fabNewPost.setBackgroundColor(ColorPalette.brandCyan);
        fabNewPost.setId(R.id.fab_new);
        fabNewPost.setImageResource(R.drawable.siju_icon_nuevopost);
        // contentLayout is a RelativeLayout, so the ALIGN_PARENT_END and ALIGN_PARENT_BOTTOM rules
        // apply here.
        contentLayout.addView(fabNewPost);
        fabNewPost.show();
        fabNewPost.setOnClickListener(newPostListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.x00011101110, container, false);
        // All view setup is done later in onViewCreated, once rootView exists.
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (eventReceiver != null) {
            // The receiver was registered on the activity in onResume, so it is unregistered on
            // the same activity.
            getActivity().unregisterReceiver(eventReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] results) {
        switch (requestCode) {
            // Code 4 matches the request made in addPictureListener; only the first result is
            // checked before the capture screen starts.
            case 4:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    CaptureActivity.startCaptureAction(context, "com.elvotra.siju.nauta.actions.profile_image", false, profile.getColor(), profile.isSijuLiteActive(), false, profile.isSoundTakePicture(), false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up profile changes saved while this fragment was not
        // showing.
        profile = new UserSettings(context, SijuApplication.getInstance().getPrefs());
        refreshProfile();
        MainActivity2.updateBanner(getActivity(), statusView);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvotra.siju.nauta.actions.profile_change");
        filter.addAction("com.elvotra.siju.nauta.actions.refreshDashboard");
        filter.addAction("com.elvotra.siju.nauta.actions.notifyConection");
        // The filter is rebuilt on each resume, but it is only registered while receiverRegistered
        // is still false.
        if (!receiverRegistered) {
            getActivity().registerReceiver(eventReceiver, filter);
            receiverRegistered = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cached first because bindViews, refreshProfile and the listeners all read the context
        // field.
        context = getContext();
        // Must be loaded before bindViews, which reads the theme and account type.
        profile = new UserSettings(context, SijuApplication.getInstance().getPrefs());
        // Assigned before reloadPosts, which calls it.
        postManager = PostMailSender.getInstance(context);
        bindViews(view);
        refreshProfile();
        // Tabs and posts are set up only for Nauta accounts, the only case in which bindViews
        // assigns tabLayout.
        if (profile.isNautaAccount()) {
            setupTabs();
            reloadPosts(false);
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The banner is refreshed only while the fragment is visible.
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() is false until the fragment is added and its view is attached and shown, so
        // nothing happens before that.
        if (isVisible()) {
            if (isVisibleToUser && !visibleOnce) {
                visibleOnce = true;
            }
            MainActivity2.updateBanner(getActivity(), statusView);
        }
    }

    /**
     * Recounts sent posts and active subscriptions through the PostMailSender instance. Only when
     * onlyNumbers is false, and only for Nauta accounts, does it also rebuild the pager with a new
     * adapter. For example, a refreshDashboard broadcast with ONLY_NUMBERS=true updates the counts
     * only.
     */
    public void reloadPosts(boolean onlyNumbers) {
        postManager.countSentPosts();
        postManager.countActiveSubscriptions();
        if (!onlyNumbers && profile.isNautaAccount()) {
            setupPager(viewPager);
        }
    }
}
