// Stand-in for the unserved CountryCodePicker library (com.hbb20 ccp): a country phone-code
// picker. Written from the app's calls (ViewBuilder, RegisterActivity). It knows only the
// countries the app names (CU, US), shows the selected one as "CU +53" and, while clickable,
// lets the user choose among them in a list dialog. No flags are drawn.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CountryCodePicker extends RelativeLayout {

    public enum Language {
        ENGLISH, SPANISH
    }

    // name code, phone code, English name, Spanish name
    private static final String[][] COUNTRIES = {
            {"CU", "53", "Cuba", "Cuba"},
            {"US", "1", "United States", "Estados Unidos"},
    };

    private final TextView textView;
    private Language language = Language.ENGLISH;
    private String[] defaultCountry = COUNTRIES[1];
    private String[] selectedCountry = COUNTRIES[1];
    private boolean showFlag = true;
    private boolean showPhoneCode = true;
    private boolean ccpClickable = true;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        addView(textView, params);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ccpClickable)
                    showCountryList();
            }
        });
        updateText();
    }

    public void setContentColor(int contentColor) {
        textView.setTextColor(contentColor);
    }

    /** Whether a flag is shown before the code; this stand-in draws no flags. */
    public void showFlag(boolean showFlag) {
        this.showFlag = showFlag;
    }

    public void changeDefaultLanguage(Language language) {
        this.language = language;
    }

    public void setShowPhoneCode(boolean showPhoneCode) {
        this.showPhoneCode = showPhoneCode;
        updateText();
    }

    /** Sets the default country (not the selected one); an unknown code is ignored. */
    public void setDefaultCountryUsingNameCode(String defaultCountryNameCode) {
        for (String[] country : COUNTRIES) {
            if (country[0].equalsIgnoreCase(defaultCountryNameCode))
                defaultCountry = country;
        }
    }

    /** Selects the default country again. */
    public void resetToDefaultCountry() {
        selectedCountry = defaultCountry;
        updateText();
    }

    public void setCcpClickable(boolean isClickable) {
        ccpClickable = isClickable;
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + selectedCountry[1];
    }

    private void updateText() {
        textView.setText(showPhoneCode ? selectedCountry[0] + " +" + selectedCountry[1] : selectedCountry[0]);
    }

    private void showCountryList() {
        String[] names = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++)
            names[i] = (language == Language.SPANISH ? COUNTRIES[i][3] : COUNTRIES[i][2]) + " (+" + COUNTRIES[i][1] + ")";
        new AlertDialog.Builder(getContext())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedCountry = COUNTRIES[which];
                        updateText();
                    }
                })
                .show();
    }
}
