// Stand-in for the unserved MaterialAbout library (com.vansuita): AboutBuilder, which builds an
// "about" screen. Written from the app's one call chain (AboutActivity): cover, photo, name,
// subtitle, brief, an app row (icon + app name), then link rows and action rows, and a footer.
// The views carry the ids the app looks up afterwards (app_icon, app_name, name, ll_data inside a
// FrameLayout, footer), resolved by name from the app's resources. Rows are plain text rows;
// no animation, no dividers.
package com.vansuita.materialabout.builder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vansuita.materialabout.views.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public final class AboutBuilder {

    private final Activity activity;
    private int appIcon;
    private int appName;
    private int photo;
    private int cover;
    private String name;
    private String subTitle;
    private String brief;
    private int linksColumnsCount = 1;
    private int actionsColumnsCount = 1;
    private boolean wrapScrollView;
    private boolean showAsCard;
    private final List<Row> links = new ArrayList<>();
    private final List<Row> actions = new ArrayList<>();

    private static final class Row {
        final int icon;
        final String label;
        final View.OnClickListener listener;

        Row(int icon, String label, View.OnClickListener listener) {
            this.icon = icon;
            this.label = label;
            this.listener = listener;
        }
    }

    private AboutBuilder(Activity activity) {
        this.activity = activity;
    }

    public static AboutBuilder with(Activity activity) {
        return new AboutBuilder(activity);
    }

    public AboutBuilder setAppIcon(int appIcon) {
        this.appIcon = appIcon;
        return this;
    }

    public AboutBuilder setAppName(int appName) {
        this.appName = appName;
        return this;
    }

    public AboutBuilder setPhoto(int photo) {
        this.photo = photo;
        return this;
    }

    public AboutBuilder setCover(int cover) {
        this.cover = cover;
        return this;
    }

    /** Accepted; this stand-in does not animate the links. */
    public AboutBuilder setLinksAnimated(boolean linksAnimated) {
        return this;
    }

    /** Accepted; this stand-in draws no dashed dividers. */
    public AboutBuilder setDividerDashGap(int dividerDashGap) {
        return this;
    }

    public AboutBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public AboutBuilder setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        return this;
    }

    public AboutBuilder setLinksColumnsCount(int linksColumnsCount) {
        this.linksColumnsCount = linksColumnsCount;
        return this;
    }

    public AboutBuilder setBrief(String brief) {
        this.brief = brief;
        return this;
    }

    public AboutBuilder addGooglePlayStoreLink(String appPackage) {
        // Each built-in link and action row gets icon 0, so it shows text only, unlike
        // MaterialAbout, which draws its own icon for each one.
        links.add(new Row(0, "Google Play", view(playStoreUri(appPackage))));
        return this;
    }

    public AboutBuilder addFacebookLink(String user) {
        links.add(new Row(0, "Facebook", view(Uri.parse("https://www.facebook.com/" + user))));
        return this;
    }

    public AboutBuilder addEmailLink(String email, String subject, String text) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        links.add(new Row(0, "Email", start(intent)));
        return this;
    }

    public AboutBuilder addWebsiteLink(String url) {
        links.add(new Row(0, "Website", view(Uri.parse(url))));
        return this;
    }

    public AboutBuilder addFiveStarsAction() {
        actions.add(new Row(0, "Rate this app", view(playStoreUri(activity.getPackageName()))));
        return this;
    }

    public AboutBuilder addShareAction(int appTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(appTitle) + " " + playStoreUri(activity.getPackageName()));
        actions.add(new Row(0, "Share app", start(Intent.createChooser(intent, "Share app"))));
        return this;
    }

    public AboutBuilder addUpdateAppAction() {
        actions.add(new Row(0, "Update app", view(playStoreUri(activity.getPackageName()))));
        return this;
    }

    public AboutBuilder addAction(int icon, String label, View.OnClickListener onClickListener) {
        actions.add(new Row(icon, label, onClickListener));
        return this;
    }

    public AboutBuilder setActionsColumnsCount(int actionsColumnsCount) {
        this.actionsColumnsCount = actionsColumnsCount;
        return this;
    }

    public AboutBuilder addIntroduceAction(Intent intent) {
        actions.add(new Row(0, "Introduction", start(intent)));
        return this;
    }

    public AboutBuilder addLicenseAction(View.OnClickListener onClickListener) {
        actions.add(new Row(0, "Licenses", onClickListener));
        return this;
    }

    public AboutBuilder addPrivacyPolicyAction(String url) {
        actions.add(new Row(0, "Privacy policy", view(Uri.parse(url))));
        return this;
    }

    public AboutBuilder setWrapScrollView(boolean wrapScrollView) {
        this.wrapScrollView = wrapScrollView;
        return this;
    }

    public AboutBuilder setShowAsCard(boolean showAsCard) {
        this.showAsCard = showAsCard;
        return this;
    }

    /**
     * This returns a plain FrameLayout, or a plain ScrollView around it when wrapScrollView is
     * set, not the AboutView that MaterialAbout's build() returns.
     */
    public View build() {
        FrameLayout holder = new FrameLayout(activity);

        if (cover != 0) {
            ImageView coverView = new ImageView(activity);
            coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverView.setImageResource(cover);
            holder.addView(coverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));
        }

        LinearLayout data = new LinearLayout(activity);
        data.setOrientation(LinearLayout.VERTICAL);
        data.setGravity(Gravity.CENTER_HORIZONTAL);
        data.setPadding(dp(16), dp(16), dp(16), dp(16));
        setId(data, "ll_data");
        if (showAsCard) {
            GradientDrawable card = new GradientDrawable();
            card.setColor(Color.WHITE);
            card.setCornerRadius(dp(4));
            data.setBackground(card);
            data.setElevation(dp(2));
        }
        FrameLayout.LayoutParams dataParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dataParams.setMargins(dp(8), cover != 0 ? dp(120) : dp(8), dp(8), dp(8));
        holder.addView(data, dataParams);

        if (photo != 0) {
            CircleImageView photoView = new CircleImageView(activity);
            photoView.setImageResource(photo);
            data.addView(photoView, new LinearLayout.LayoutParams(dp(96), dp(96)));
        }
        data.addView(text(name, 20, "name"));
        data.addView(text(subTitle, 14, null));
        data.addView(text(brief, 14, null));

        LinearLayout appRow = new LinearLayout(activity);
        appRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView appIconView = new ImageView(activity);
        if (appIcon != 0)
            appIconView.setImageResource(appIcon);
        setId(appIconView, "app_icon");
        appRow.addView(appIconView, new LinearLayout.LayoutParams(dp(48), dp(48)));
        appRow.addView(text(appName != 0 ? activity.getString(appName) : null, 16, "app_name"));
        data.addView(appRow);

        addRows(data, links, linksColumnsCount);
        addRows(data, actions, actionsColumnsCount);

        RelativeLayout footer = new RelativeLayout(activity);
        setId(footer, "footer");
        data.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (!wrapScrollView)
            return holder;
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(holder);
        return scrollView;
    }

    private void addRows(LinearLayout parent, List<Row> rows, int columns) {
        LinearLayout line = null;
        for (int i = 0; i < rows.size(); i++) {
            if (line == null || i % Math.max(1, columns) == 0) {
                line = new LinearLayout(activity);
                parent.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            Row row = rows.get(i);
            TextView item = text(row.label, 14, null);
            item.setPadding(dp(8), dp(12), dp(8), dp(12));
            item.setCompoundDrawablesWithIntrinsicBounds(row.icon, 0, 0, 0);
            item.setCompoundDrawablePadding(dp(8));
            item.setOnClickListener(row.listener);
            line.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private TextView text(String value, int sp, String idName) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (value == null || value.isEmpty())
            textView.setVisibility(idName == null ? View.GONE : View.VISIBLE);
        if (idName != null)
            setId(textView, idName);
        return textView;
    }

    /**
     * Ids are looked up by name in the app's own resources, and a name the app does not define
     * leaves the view without an id, whereas MaterialAbout's views take their ids from its own
     * layouts.
     */
    private void setId(View view, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id != 0)
            view.setId(id);
    }

    private static Uri playStoreUri(String appPackage) {
        return Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage);
    }

    private View.OnClickListener view(Uri uri) {
        return start(new Intent(Intent.ACTION_VIEW, uri));
    }

    private View.OnClickListener start(final Intent intent) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app on this device handles the link
                }
            }
        };
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}
