package com.elvotra.siju;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;

/**
 * Account recovery, started for a result by AccountActivity.
 * Action forgot_password (extra USER): the user gives the account's phone number, then the
 * recovery code stored with the profile. Action recuperate_account (extras USER, EMAIL = the
 * recovery code, PASSWORD): only the code is asked. A right code ends with RESULT_OK; Back ends
 * with RESULT_CANCELED.
 */
public class PasswordRecoveryActivity extends MainActivity {
    private LinearLayout contentLayout;
    private String expectedCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutBuilder.createScrollContainer(this));
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        setResult(RESULT_CANCELED);

        String title = AppPreferences.getVersionName(this);
        if ("com.elvotra.siju.nauta.actions.recuperate_account".equals(getIntent().getAction())) {
            expectedCode = getIntent().getStringExtra("EMAIL");
            showCodeForm(title);
        } else {
            expectedCode = new UserSettings(this, SijuApplication.getInstance().getPrefs()).getRecoveryCode();
            ViewBuilder.buildPhoneForm(this, contentLayout, title, false, this::onPhoneSent);
        }
    }

    private void onPhoneSent(View view) {
        String typed = ((EditText) findViewById(R.id.input_phone)).getText().toString().replaceAll("\\D", "");
        String stored = SettingsActivity.GeneralSettingsFragment.getStringPref(this, SettingsActivity.getKeyPho()).replaceAll("\\D", "");
        if (typed.isEmpty() || stored.isEmpty() || !stored.endsWith(typed)) {
            setErrorText("El n\u00famero no corresponde a esta cuenta");
            return;
        }
        showCodeForm(AppPreferences.getVersionName(this));
    }

    private void showCodeForm(String title) {
        ViewBuilder.buildCodeForm(this, contentLayout, title,
                new SpannableString("Escriba el c\u00f3digo de recuperaci\u00f3n de su cuenta"), this::onCodeSent, null);
    }

    private void onCodeSent(View view) {
        String code = ((EditText) findViewById(R.id.input_code)).getText().toString().trim();
        if (code.isEmpty() || expectedCode == null || !code.equals(expectedCode.trim())) {
            setErrorText("El c\u00f3digo no es v\u00e1lido");
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    private void setErrorText(String message) {
        TextView errorLine = (TextView) findViewById(R.id.line_error);
        errorLine.setText(message);
        errorLine.setVisibility(View.VISIBLE);
    }
}
