/*
 * Launch screen that reads the saved email, the saved version and the close-session preference on
 * an AsyncTask, then routes the user. With a saved email, it opens AccountActivity for login when
 * the session was closed or the saved version differs from the current one, and BlackListScreen
 * otherwise. Without a saved email, it shows a welcome view whose button opens account
 * registration. Handler runnables toggle the action bar and the fullscreen controls during this.
 */
package com.elvotra.siju;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.elvotra.siju.nauta.R;

public class SplashActivity extends  AppCompatActivity {
    private static final String emailPrefKey = MainActivity.emailKey();

    private View fullscreenControls;
    private final Handler handler = new Handler();

    private final Runnable emptyRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {

        }
    };

    /**
     * Shows the action bar and the controls. routeToNextScreen posts it 300 ms after it starts
     * routing.
     */
    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            fullscreenControls.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Runs showControls, which hides the action bar but makes the controls view visible.
     */
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            showControls();
        }
    };


    /**
     * Each touch reschedules hideControlsRunnable 3000 ms later. Returning false leaves the touch
     * event unconsumed.
     */
    private final View.OnTouchListener touchListener=new View.OnTouchListener(){
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            delayHide(3000);
            return false;
        }

    };
    /**
     * Filled by LoadPreferencesTask. They stay empty or false until it finishes.
     */
    private String savedEmail = "";
    private String savedVersion = "";
    private Boolean sessionClosed = false;
    private LoadPreferencesTask loadTask;

    /**
     * Removing the pending callback first keeps at most one hideControlsRunnable queued.
     */
    private void delayHide(int delayMillis) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delayMillis);
    }

    private void afterPrefsLoaded() {
        routeToNextScreen();
    }

    private void showControls() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        fullscreenControls.setVisibility(View.VISIBLE);

        handler.removeCallbacks(showControlsRunnable);
        handler.postDelayed(emptyRunnable, 300L);
    }
    @SuppressLint("InlinedApi")
    private void routeToNextScreen() {
        handler.removeCallbacks(emptyRunnable);
        handler.postDelayed(showControlsRunnable, 300L);
        // Example: a saved version "1.0" and a current version "1.1" lead to login with
        // DELETE_MESSAGES, RESEND_INFO and SHOW_PASS all true. A closed session with matching
        // versions leads to login with the first two false.
        if (savedEmail != null && !savedEmail.isEmpty()) {
            String versionRemember = AppPreferences.getVersionName(this);
            if (sessionClosed || !savedVersion.equals(versionRemember)) {
                // Setting the close-session preference to true makes MailMonitorService's monitor
                // drop the mail connection on its next tick.
                SettingsActivity.GeneralSettingsFragment.putBooleanPref(getApplicationContext(), SettingsActivity.getKeyCloseSession(), true);
                Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
                intent.setAction("com.elvotra.siju.nauta.actions.login_account");
                intent.putExtra("ISNAUTA", true);
                if (!savedVersion.equals(versionRemember)) {
                    intent.putExtra("DELETE_MESSAGES", true);
                    intent.putExtra("RESEND_INFO", true);
                    intent.putExtra("SHOW_PASS", true);
                } else {
                    intent.putExtra("DELETE_MESSAGES", false);
                    intent.putExtra("RESEND_INFO", false);

                }
                startActivity(intent);

            }
            else
            {
                startActivity(new Intent(getApplicationContext(), BlackListScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));


            }
            // Finishing keeps Back from returning to the splash screen.
            finish();
        } else {


            String versionRemember = AppPreferences.getVersionName(this);
            // With no saved email, the splash layout is replaced by a scroll container holding the
            // welcome view.
            setContentView(LayoutBuilder.createScrollContainer(this));
            ViewBuilder.buildWelcomeView(this, (LinearLayout)findViewById(R.id.ll_content),true,versionRemember,registerListener,null);

        }
    }
    /**
     * The registration path also asks AccountActivity to delete messages, then closes the splash
     * screen.
     */
    View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
            intent.setAction("com.elvotra.siju.nauta.actions.registrate_account");
            intent.putExtra("DELETE_MESSAGES",true);
            intent.putExtra("ISNAUTA", true);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.x00011010111);

        fullscreenControls = findViewById(R.id.fullscreen_content_controls);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs showControls 100 ms after creation.
        delayHide(100);

        loadTask = new LoadPreferencesTask();
        loadTask.execute();
    }

    @Override
    protected void onDestroy() {
        // AsyncTask skips onPostExecute for a cancelled task, so no routing happens after the
        // activity is destroyed.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * The fields are written on the background thread and read in onPostExecute on the main
     * thread, after the background work has completed.
     */
    private class LoadPreferencesTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {
            return loadPreferencesInBackground();
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoad(result);
        }

        protected Void loadPreferencesInBackground(Void... params) {
            SharedPreferences prefs = SijuApplication.getInstance().getPrefs();
            savedEmail = prefs.getString(emailPrefKey, "");
            savedVersion = prefs.getString("versionKey", "");
            sessionClosed=SettingsActivity.GeneralSettingsFragment.getBooleanPref(SplashActivity.this,SettingsActivity.getKeyCloseSession());

            return null;
        }

        /**
         * Routing starts only here, on the main thread, once all three preference values are
         * loaded.
         */
        protected void finishLoad(Void result) {
            super.onPostExecute(result);
            afterPrefsLoaded();
        }
    }
}
