/*
 * Builds an About screen for the app with the MaterialAbout AboutBuilder and adds two dialogs that
 * open from its action buttons. onCreate creates the layout first, then restyles its header and
 * builds the licenses dialog, so both steps can find the views they need. The "Colaboradores"
 * action opens a MaterialDialog whose rows come from the static collaborators table; each row's
 * web, YouTube and email buttons start view or email intents. The email link carries device
 * details gathered in onCreate in its body, and the license action shows the dialog stored in
 * licensesDialog.
 */
package com.elvotra.siju;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;

import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

/**
 * Extends MainActivity, so actionHelp() and anything else the base class sets up come from there
 * rather than from this class.
 */
public class AboutActivity extends MainActivity {

    /**
     * Each row has six columns: index 0 is a sequence number, 1 the display name, 2 an email
     * address, 3 a YouTube value, 4 a website and 5 a short code. An empty string in columns 2 to
     * 4 means that contact button is dimmed and has no click action.
     */
    private static final String[][] collaborators = {
            {"1", "Colaborador Uno", "colaborador.uno@mail.example", "https://www.youtube.com/channel/CHANNEL_ID_1", "", "CU"},
            {"2", "Colaborador Dos", "colaborador.dos@mail.example", "", "http://blog.example/", "CU"},
            {"3", "Colaborador Tres", "", "", "", "CU"},
            {"4", "Colaborador Cuatro", "colaborador.cuatro@mail.example", "", "", "CU"},
            {"5", "Colaborador Cinco", "", "", "", "CU"},
            {"6", "Colaborador Seis", "", "", "", "CU"},
            {"7", "Colaborador Siete", "", "https://www.youtube.com/channel/CHANNEL_ID_7", "", "CU"},
            {"8", "Colaborador Ocho", "", "", "", "CU"},
            {"9", "Colaborador Nueve", "", "", "", "CU"}
    };

    /**
     * Built by setupLicenses at the end of onCreate and read by onExitClicked, so it stays null
     * until onCreate has finished.
     */
    private de.psdev.licensesdialog.LicensesDialog licensesDialog;
    /**
     * Set by provideCollaborators before any row is inflated, because createCollaboratorRow uses
     * it as the parent for layout params.
     */
    private LinearLayout collaboratorsList;
    /**
     * Becomes the body of the feedback email; stays empty if the package lookup in onCreate
     * throws.
     */
    private String appInfo = "";

    /**
     * Inflates one item_collaborator row against collaboratorsList without attaching it, so the
     * caller must add it. Only name and role reach the text views, and every row gets the same
     * icon.
     */
    private RelativeLayout createCollaboratorRow(String name, String role, final String urlText, String YouTube, final String emailText, String localization) {
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(AboutActivity.this).inflate(R.layout.item_collaborator, collaboratorsList, false);


        ImageView img = (ImageView) relativeLayout.findViewById(android.support.v4.R.id.icon);
        TextView title = (TextView) relativeLayout.findViewById(android.support.v4.R.id.title);
        TextView subTitle = (TextView) relativeLayout.findViewById(R.id.sub_title);
        ImageButton urlButton = (ImageButton) relativeLayout.findViewById(R.id.icon_web);
        ImageButton YTButton = (ImageButton) relativeLayout.findViewById(R.id.icon_youtube);
        ImageButton mailButton = (ImageButton) relativeLayout.findViewById(R.id.icon_email);

        // The same pattern repeats for all three buttons: a non-empty value makes the button
        // visible and clickable, and an empty value leaves it without a listener at 0.2 alpha.
        if (!urlText.isEmpty()) {
            urlButton.setVisibility(View.VISIBLE);
            urlButton.setOnClickListener(clickedView -> openUrl(urlText, clickedView));
        } else {
            urlButton.setAlpha((float) 0.2); // para que se vea que no tiene boton
        }

        if (!YouTube.isEmpty()) {
            YTButton.setVisibility(View.VISIBLE);
            YTButton.setOnClickListener(clickedView -> openYoutube(YouTube, clickedView));
        } else {
            YTButton.setAlpha((float) 0.2); // para que se vea que no tiene boton
        }

        if (!emailText.isEmpty()) {
            mailButton.setVisibility(View.VISIBLE);
            mailButton.setOnClickListener(clickedView -> openLink(emailText, clickedView));
        } else {
            mailButton.setAlpha((float) 0.2); // para que se vea que no tiene boton
        }

        img.setImageResource(R.drawable.ic_siju_icon_sijuband_cuba);

        title.setText(name);
        subTitle.setText(role);

        return relativeLayout;
    }

    /**
     * Shows the licenses dialog; the null check skips a tap that comes before setupLicenses has
     * run.
     */
    private void onExitClicked(View v) {
        if (licensesDialog != null)
            licensesDialog.show();
    }

    /**
     * The string is handed unchanged to EmailIntentFactory.createEmailIntent, and the intent it
     * returns is started right away.
     */
    private void openLink(String emailText, View v) {
        startActivity(EmailIntentFactory.createEmailIntent(this, emailText));
    }

    /**
     * Must run after setContentView because every lookup here searches the layout built by
     * AboutBuilder.
     */
    private void restyleAboutHeader() {
        // About Title
        View img = findViewById(R.id.app_icon);
        img.setVisibility(View.GONE);

        View title = findViewById(R.id.app_name);
        title.setVisibility(View.GONE);

        // Details Layout
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_data);
        // The cast assumes the parent of ll_data is a FrameLayout; any other parent throws
        // ClassCastException here. The top margin is 40dp turned into pixels, for example 80px at
        // a display density of 2.0.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ll.getLayoutParams();

        params.setMargins(0, px, 0, 0);
        ll.setLayoutParams(params);

        // Name Title of Activity
        TextView tvName = (TextView) findViewById(R.id.name);
        // Restyles the name header: accent colour, 33sp and a bold version of its current
        // typeface.
        tvName.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 33);
        tvName.setTypeface(tvName.getTypeface(), Typeface.BOLD);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.footer);
        // ViewBuilder fills the footer container that the about layout already holds.
        ViewBuilder.addFooter(this, relativeLayout);
    }

    /**
     * Adapter for the action's click callback, which passes the clicked view.
     */
    private void showCollaborators(View v) {
        showCollaboratorsDialog();
    }

    /**
     * The value is passed as the channel part of the URL built by youtubeChannelIntent.
     */
    private void openYoutube(String emailText, View v) {
        startActivity(youtubeChannelIntent(emailText));
    }

    private void setupLicenses() {

        Notices notices = new Notices();

        notices.addNotice(new Notice("Material Design ProgressBar", "", "Copyright 2015 Author One", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Material Dialogs", "https://author-two.example", "", new de.psdev.licensesdialog.licenses.MITLicense()));
        notices.addNotice(new Notice("app-theme-engine", "https://author-two.example", "Copyright 2016 Author Two", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("CircularReveal", "", "Copyright (c) 2014 Author Three", new de.psdev.licensesdialog.licenses.MITLicense()));
        notices.addNotice(new Notice("MaterialAbout", "", "Copyright (c) 2016 Author Four", new de.psdev.licensesdialog.licenses.MITLicense()));
        notices.addNotice(new Notice("Contacts", "", "Copyright 2016 Author Five", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Matisse", "", " Copyright 2017 Zhihu Inc", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("AVLoadingIndicatorView", "", "Copyright 2015 Author Six", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("uCrop", "", "Copyright 2017, Yalantis", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("ImageLetterIcon", "", "Copyright 2015 Author Seven", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Emoji", "", "Copyright (C) 2016 Author Eight", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("emoji-java", "", "Copyright (c) 2014-present Author Nine author.nine@mail.example", new de.psdev.licensesdialog.licenses.MITLicense()));
        notices.addNotice(new Notice("Secure-preferences", "", "Copyright (C) 2013, Author Ten, Author Eleven", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("CountryCodePickerProject", "", "Copyright (C) 2016 Author Twelve", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("JavaMail", "", "", new de.psdev.licensesdialog.licenses.GnuGeneralPublicLicense20()));
        notices.addNotice(new Notice("Glide", "", "Copyright 2014 Google, Inc. All rights reserved", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("floatingsearchview", "", "Copyright (C) 2015 Author Thirteen", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Sugar", "", "Copyright (C) 2012 by Author Fourteen", new de.psdev.licensesdialog.licenses.MITLicense()));
        notices.addNotice(new Notice("Compressor", "", "Copyright (c) 2016 Author Fifteen", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("MaterialChipsInput", "", "Copyright 2017 Author Sixteen", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("BadgeView", "", "", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("TedPermission", "", "Copyright 2017 Author Seventeen", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("commons-io", "", "", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("jsoup", "", "", new de.psdev.licensesdialog.licenses.MITLicense()));
        notices.addNotice(new Notice("apache-mime4j-core", "", "", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("SafeContentResolver", "", "", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("MaterialSearchView", "", "", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("TokenAutoComplete", "", "", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("IconHandler", "", "Copyright (c) 2016 Author Four", new de.psdev.licensesdialog.licenses.MITLicense()));
        notices.addNotice(new Notice("Android About", "", "Copyright (c) 2016 Author Four", new de.psdev.licensesdialog.licenses.MITLicense()));
        notices.addNotice(new Notice("Calligraphy", "", "Copyright 2013 Author Eighteen", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Gson", "", "Copyright 2008 Google Inc", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));

        licensesDialog = new de.psdev.licensesdialog.LicensesDialog.Builder(this)
                .setNotices(notices)
                .setCloseText(R.string.close)
                .setTitle(R.string.title_licences)
                .setIncludeOwnLicense(true)
                .build();
    }

    /**
     * Goes through webIntent, so a site stored without a scheme still opens in a browser.
     */
    private void openUrl(String urlText, View v) {
        startActivity(webIntent(urlText));

    }

    /**
     * Puts s after the fixed channel path and wraps the result in an ACTION_VIEW intent; s is not
     * encoded or checked.
     */
    public Intent youtubeChannelIntent(String s) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String urlString = String.format("http://youtube.com/channel/%s", s);
        intent.setData(Uri.parse(urlString));
        return intent;
    }

    /**
     * Inflates a new collaborators layout on each call, so reopening the dialog never adds the
     * rows twice to one list.
     */
    public void showCollaboratorsDialog() {
        // With a null root, layout attributes on the XML root are ignored; the dialog sizes the
        // view itself.
        LinearLayout contactView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.colaboratos, null, false);
        TextView subtitle_collaborations = (TextView) contactView.findViewById(R.id.subtitle_collaborations);
        subtitle_collaborations.setText("Un especial agradecimiento a estos muchachos que aportan ideas, conceptos y sueños. \n Tú también puedes ser uno de ellos \uD83D\uDE03");

        // Must come before the dialog is built, because the rows go into contactView.
        provideCollaborators(contactView);

        // customView(..., true) makes MaterialDialogs wrap the content in a scroll view, so a long
        // list still fits.
        new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .title(R.string.Colaborators)
                .customView(contactView, true)
                .positiveText(R.string.OK)
                .show();
    }

    public Intent webIntent(String s) {
        String url = s;
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        Uri webpage = Uri.parse(url);
        return new Intent(Intent.ACTION_VIEW, webpage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first so the base activity is set up before the layout is built.
        super.onCreate(savedInstanceState);
        UserSettings userSettings = new UserSettings(this, SijuApplication.getInstance().getPrefs());

        // Used by the introduce action; it carries actionHelp() as its action and the Nauta
        // account flag as the "isNauta" extra.
        Intent intentIntro = new Intent(this, IntroActivity.class);
        intentIntro.setAction(actionHelp());
        intentIntro.putExtra("isNauta", userSettings.isNautaAccount());


        // On NameNotFoundException the catch does nothing, so appInfo keeps its last value and the
        // email is still sent.
        try {
            appInfo = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
             appInfo = "\n\n" +
                     "-----------------------------\n" +
                     "Por favor, no elimine esta información\n" +
                     " Sistema Operativo: Android " +
                     "\n  versión: " + Build.VERSION.RELEASE +
                     "\n Versión de App: 46" +
                     "\n Device Brand: " + Build.BRAND +
                     "\n Modelo: " + Build.MODEL +
                     "\n Fabricante " + Build.MANUFACTURER;

        } catch (PackageManager.NameNotFoundException e) {
        }

        // The account type chooses both the Play Store package used for the store link and the
        // launcher icon shown in the header.
        String packageName = userSettings.isNautaAccount() ? "com.elvotra.siju.nauta" : "com.elvotra.siju";
        int logoID = userSettings.isNautaAccount() ? R.mipmap.ic_launcher_nauta : R.mipmap.ic_launcher;

        String appTitle = AppPreferences.getVersionName(this);

        // The built view becomes the content view, which restyleAboutHeader and the footer step
        // below depend on. Link and action order here sets their order in the columns on screen.
        setContentView(com.vansuita.materialabout.builder.AboutBuilder.with(this)
                .setAppIcon(logoID)
                .setAppName(R.string.app_name)
                .setPhoto(R.drawable.siju_3o)
                .setCover(R.drawable.about)
                .setLinksAnimated(true)
                .setDividerDashGap(13)
                .setName(AboutTheme.SenderFilter.ABOUT)
                .setSubTitle(appTitle + " (46)")
                .setLinksColumnsCount(4)
                .setBrief(getText(R.string.description_app).toString())
                .addGooglePlayStoreLink(packageName)
                .addFacebookLink("SIJUmsn")
                .addEmailLink("feedback@mail.example", "Feedback V.46", appInfo)
                .addWebsiteLink("http://website.example/")
                .addFiveStarsAction()
                .addShareAction(R.string.app_name)
                .addUpdateAppAction()
                .addAction(R.mipmap.star, "Colaboradores", view -> showCollaborators(view))
                .setActionsColumnsCount(2)
                .addIntroduceAction(intentIntro)
                .addLicenseAction(view -> onExitClicked(view))
                .addPrivacyPolicyAction("http://website.example/privacy#")
                .setWrapScrollView(true)
                .setShowAsCard(true)
                .build());

        // Both calls follow setContentView: the restyle needs the inflated views, and the licenses
        // dialog is only needed once the screen is in use.
        restyleAboutHeader();
        setupLicenses();
    }

    /**
     * Expects v to contain list_colaborators; it stores that list in collaboratorsList, then
     * appends one full-width, wrap-height row for each table entry in table order.
     */
    public void provideCollaborators(View v) {
        collaboratorsList = (LinearLayout) v.findViewById(R.id.list_colaborators);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (String[] collaborator : collaborators) {
            // Maps table columns to parameters: index 4 as the website, 3 as YouTube and 2 as
            // email. The role is always passed as an empty string.
            RelativeLayout relativeLayout = createCollaboratorRow(collaborator[1], "", collaborator[4], collaborator[3], collaborator[2], collaborator[5]);

            collaboratorsList.addView(relativeLayout, lp);
        }

    }
}
