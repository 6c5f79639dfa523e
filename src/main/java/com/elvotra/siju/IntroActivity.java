/*
 * Shows an onboarding pager in which every page is built from one row of a static string table.
 * onCreate records the launching intent's action and copies a table into SlideFragment.slides: the
 * six-row slides when UserSettings reports isNautaAccount, otherwise the four-row shortSlides.
 * Only then does it attach SlidePagerAdapter, whose page count and pages read that static field.
 * Each SlideFragment draws its own row of dots and wires its Next button to advance the activity's
 * pager. On the last page the button finishes the activity, or on a first-time launch runs a setup
 * task and opens BlackListScreen. A first-time launch also asks the launcher for a home-screen
 * shortcut.
 */
package com.elvotra.siju;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.nauta.R;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class IntroActivity extends MainActivity {
    /**
     * Each row holds: [0] page index as text, [1] subtitle string resource, [2] body text
     * resource, [3] background color, [4] image drawable, [5] color of the current page's dot, [6]
     * color of the other dots. Every entry is stored through String.valueOf and parsed back with
     * Integer.valueOf in onCreateView, so each must be a decimal int.
     */
    public static final String[][] slides = { { "0", String.valueOf(R.string.subtitle_slider_0), String.valueOf(R.string.text_slider_0), String.valueOf(ColorPalette.cyanBright), String.valueOf(R.drawable.tips_correo), String.valueOf(ColorPalette.skyLight), String.valueOf(ColorPalette.oceanBlue) },
            { "1", String.valueOf(R.string.subtitle_slider_1), String.valueOf(R.string.text_slider_1), String.valueOf(ColorPalette.lavender), String.valueOf(R.drawable.tips_escribe), String.valueOf(ColorPalette.lilacLight), String.valueOf(ColorPalette.plumDark) },
            { "2", String.valueOf(R.string.subtitle_slider_2), String.valueOf(R.string.text_slider_2), String.valueOf(ColorPalette.rubyRed), String.valueOf(R.drawable.tips_instantaneo), String.valueOf(ColorPalette.bubblegum), String.valueOf(ColorPalette.wineRed) },
            { "3", String.valueOf(R.string.subtitle_slider_3), String.valueOf(R.string.text_slider_3), String.valueOf(ColorPalette.electricPink), String.valueOf(R.drawable.tips_comprimir), String.valueOf(ColorPalette.orchidLight), String.valueOf(ColorPalette.violet) },
            { "4", String.valueOf(R.string.subtitle_slider_4), String.valueOf(R.string.text_slider_4), String.valueOf(ColorPalette.limeGreen), String.valueOf(R.drawable.tips_robotina), String.valueOf(ColorPalette.paleGreen), String.valueOf(ColorPalette.moss) },
            { "5", String.valueOf(R.string.subtitle_slider_5), String.valueOf(R.string.text_slider_5), String.valueOf(ColorPalette.cyanBrightAlt), String.valueOf(R.drawable.tips_post), String.valueOf(ColorPalette.skyLightAlt), String.valueOf(ColorPalette.oceanBlueAlt) } };

    /**
     * The same first four rows as slides, giving a four-page intro.
     */
    public static final String[][] shortSlides = { { "0", String.valueOf(R.string.subtitle_slider_0), String.valueOf(R.string.text_slider_0), String.valueOf(ColorPalette.cyanBright), String.valueOf(R.drawable.tips_correo), String.valueOf(ColorPalette.skyLight), String.valueOf(ColorPalette.oceanBlue) },
            { "1", String.valueOf(R.string.subtitle_slider_1), String.valueOf(R.string.text_slider_1), String.valueOf(ColorPalette.lavender), String.valueOf(R.drawable.tips_escribe), String.valueOf(ColorPalette.lilacLight), String.valueOf(
                    ColorPalette.plumDark) },
            { "2", String.valueOf(R.string.subtitle_slider_2), String.valueOf(R.string.text_slider_2), String.valueOf(ColorPalette.rubyRed), String.valueOf(R.drawable.tips_instantaneo), String.valueOf(ColorPalette.bubblegum),
                    String.valueOf(ColorPalette.wineRed) },
            { "3", String.valueOf(R.string.subtitle_slider_3), String.valueOf(R.string.text_slider_3), String.valueOf(ColorPalette.electricPink), String.valueOf(R.drawable.tips_comprimir), String.valueOf(ColorPalette.orchidLight),
                    String.valueOf(ColorPalette.violet) } };

    /**
     * The pager is reached through the fragment's activity; action and nautaFlag are static so the
     * static SlideFragment can reach them. They are set in onCreate before the adapter is
     * attached, and the page click handlers read them.
     */
    private ViewPager pager;

    private static String action;

    private static Boolean nautaFlag;

    private SlidePagerAdapter pagerAdapter;

    /**
     * Broadcasts a launcher install request for a shortcut that opens SplashActivity with
     * ACTION_MAIN. The icon depends on the application id. The duplicate extra set to false asks
     * the launcher not to add a second copy. onCreate calls it only for the first-time action.
     */
    private void createShortcut() {
        Intent startAppInten = new Intent(getApplicationContext(), SplashActivity.class);
        startAppInten.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startAppInten);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getText(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                com.elvotra.siju.nauta.BuildConfig.APPLICATION_ID.equals("com.elvotra.siju.nauta") ? R.mipmap.ic_launcher_nauta : R.mipmap.ic_launcher));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);

        getApplicationContext().sendBroadcast(addIntent);
    }

    /**
     * From Lollipop on, the window draws the system bar backgrounds itself and the status bar
     * color gets alpha 0, so content shows through. Older versions are left unchanged.
     */
    private void makeStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0x00000000);
        }
    }

    @Override protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x00011011100);
        // Stored statically so that the last page's click handler can tell a first run from a
        // later viewing.
        action = getIntent().getAction();
        nautaFlag = getIntent().getBooleanExtra(SettingsActivity.isNauta(), false);
        if (action.equals(MainActivity.actionFirstTime()))
            createShortcut();
        // Must run before setAdapter, because getCount and every page's onCreateView read
        // SlideFragment.slides.
        SlideFragment.slides = new UserSettings(this, SijuApplication.getInstance().getPrefs()).isNautaAccount() ? slides : shortSlides;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // These layout flags let the content extend under the status bar, which
        // makeStatusBarTransparent then clears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.container);
        pager.setAdapter(pagerAdapter);
        makeStatusBarTransparent();
    }

    /**
     * Supplies one SlideFragment per row of the chosen table.
     */
    public class SlidePagerAdapter extends FragmentPagerAdapter {

        SlidePagerAdapter( FragmentManager fm ) {
            super(fm);
        }

        /**
         * Positions 0 to 5 get an empty title and any other position gets null, so no page shows a
         * title.
         */
        @Override public CharSequence getPageTitle( int position ) {
            switch (position) {
                case 0:
                    return "";
                case 1:
                    return "";
                case 2:
                    return "";
                case 3:
                    return "";
                case 4:
                    return "";
                case 5:
                    return "";
                default:
                    return null;
            }
        }

        @Override public Fragment getItem( int position ) {
            // FragmentPagerAdapter calls this only when it holds no fragment for the position yet;
            // the position travels in the fragment's arguments.
            return SlideFragment.newInstance(position);
        }

        @Override public int getCount() {
            return SlideFragment.slides.length;
        }
    }


    public static class SlideFragment extends Fragment {
        private Button nextButton;

        /**
         * The position is stored under the empty-string key, and onCreateView reads it back with
         * the same key, so the two keys must match.
         */
        public static SlideFragment newInstance( int sectionNumber ) {
            SlideFragment fragment = new SlideFragment();
            Bundle args = new Bundle();
            args.putInt("", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }


        /**
         * Set by IntroActivity.onCreate before any page is created; the page count, dots and
         * last-page test all follow its length.
         */
        public static String[][] slides;

        private LinearLayout dotsLayout;
        private TextView[] dots;

        @Override public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState
        ) {
            final int position = getArguments().getInt("");
            View rootView = inflater.inflate(R.layout.x00011101100, container, false);

            final RelativeLayout background = (RelativeLayout) rootView.findViewById(R.id.background);
            TextView txtSubtitle = (TextView) rootView.findViewById(R.id.txt_subtitle);
            ImageView imgPicture = (ImageView) rootView.findViewById(com.yalantis.ucrop.R.id.image);
            TextView txtAdvice = (TextView) rootView.findViewById(R.id.txt_text);
            dotsLayout = (LinearLayout) rootView.findViewById(R.id.layoutDots);
            dotsLayout.setVisibility(View.VISIBLE);
            nextButton = (Button) rootView.findViewById(R.id.btn_next);
            nextButton.setText(R.string.NEXT);


            txtSubtitle.setVisibility(View.VISIBLE);
            // The dot count follows the table that SlideFragment.slides points to.
            dots = new TextView[slides.length];
            CalligraphyUtils.applyFontToTextView(getContext(), nextButton, "fonts/MyriadPro-BoldSemiCn.otf");
            CalligraphyUtils.applyFontToTextView(getContext(), txtSubtitle, "fonts/MyriadPro-BoldSemiCn.otf");

            // Clears any views the dots layout already holds before adding this page's dots.
            dotsLayout.removeAllViews();
            for (int i = 0; i < dots.length; i++) {
                dots[i] = new TextView(getActivity());
                dots[i].setText(Html.fromHtml("&#8226;"));
                dots[i].setTextSize(35);
                // Every dot takes the current row's index-6 color, then the dot at this page's
                // position takes index 5. For example, page 2 of the six-row table gets six dots
                // in row 2's other-dot color, with dot 2 in its current-dot color. dots[position]
                // stays in range because getCount equals slides.length.
                dots[i].setTextColor(Integer.valueOf(slides[position][6]));
                dotsLayout.addView(dots[i]);
            }
            if (dots.length > 0)
                dots[position].setTextColor(Integer.valueOf(slides[position][5]));

            // Looks for the row whose index text equals this position rather than indexing
            // directly. If no row matches, the page keeps its layout defaults and Next gets no
            // listener.
            for (String[] arr : slides) {
                if (arr[0].equals(String.valueOf(position))) {
                    imgPicture.setImageResource(Integer.valueOf(arr[4]));
                    background.setBackgroundColor(Integer.valueOf(arr[3]));
                    txtSubtitle.setText(getText(Integer.valueOf(arr[1])));
                    txtAdvice.setText(getText(Integer.valueOf(arr[2])));
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick( View v ) {
                            // Before the last page, moves the activity's pager forward one. On the
                            // last page, a first-time launch runs FirstRunTask; any other launch
                            // simply closes the intro.
                            if (position != slides.length - 1)
                                ((IntroActivity) getActivity()).pager.setCurrentItem(position + 1);
                            else if (action.equals(MainActivity.actionFirstTime()))
                                new FirstRunTask().execute();
                            else {
                                SlideFragment.this.getActivity().finish();
                            }
                        }
                    });
                    break;
                }
            }

            return rootView;
        }

        /**
         * Shows a progress dialog, runs MessagingController.countPending off the main thread, then
         * dismisses the dialog, opens BlackListScreen and finishes the intro.
         */
        private class FirstRunTask extends AsyncTask<Void, Void, Boolean> {
            private MaterialDialog progressDialog;

            @Override protected void onPreExecute() {
                // The dialog is indeterminate and not cancelable, so the user cannot leave the
                // screen while setup runs.
                progressDialog = new MaterialDialog.Builder(getActivity())
                        .content("Preparando para el primer uso...").progress(true, 5).cancelable(false).show();
            }

            @Override protected Boolean doInBackground( Void... params ) {
                MessagingController.getInstance(getContext()).countPending();
                // The result is always null, and finishSetup does not use it.
                return null;
            }

            @Override protected void onPostExecute( Boolean result ) {
                finishSetup(result);
            }

            protected void finishSetup( Boolean result ) {
                // Dismissed only when still showing, so finishing does not fail if the dialog is
                // already gone.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                Intent intent = new Intent(getActivity(), BlackListScreen.class);
                startActivity(intent);
                getActivity().finish();
            }

        }
    }
}
