/*
 * Runs a two-step recovery against remote sign-in services: onCreate chooses between the phone
 * form and the code form from the intent action, and the phone number is kept in the phone field,
 * set either by a successful phone step or from settings, so that onCodeSent can send it with the
 * code. Both steps go through post, which enqueues an OkHttp call off the UI thread and returns to
 * the UI thread to run the next step or to call failed. Each submit button is disabled while its
 * request runs and is enabled again by failed; errors appear in the R.id.line_error view.
 */
package com.elvotra.siju;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.hbb20.CountryCodePicker;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Account recovery through the sign-in service, started for a result by AccountActivity.
 * Action forgot_password (extra USER): the phone form sends the account's phone to loginByPhone,
 * asking for a code; the code form sends the code the user got to activateLogin. Action
 * recuperate_account (extras USER, EMAIL = the stored recovery code, PASSWORD): only the code form,
 * filled with that code, for the stored phone. An accepted code ends with RESULT_OK; Back ends with
 * RESULT_CANCELED.
 */
public class PasswordRecoveryActivity extends MainActivity {
    private LinearLayout contentLayout;
    private String user;
    /**
     * Starts empty; it is filled by onPhoneSent or, for the recovery action, from the stored phone
     * setting, and it is sent with the code.
     */
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutBuilder.createScrollContainer(this));
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        // Set up front, so that leaving in any way other than an accepted code reports a cancel.
        setResult(RESULT_CANCELED);

        user = getIntent().getStringExtra("USER");
        String title = AppPreferences.getVersionName(this);
        if ("com.elvotra.siju.nauta.actions.recuperate_account".equals(getIntent().getAction())) {
            phone = SettingsActivity.GeneralSettingsFragment.getStringPref(this, SettingsActivity.getKeyPho());
            // The code form is built first so that the code input looked up on the next line
            // exists to be filled.
            showCodeForm();
            ((EditText) findViewById(R.id.input_code)).setText(getIntent().getStringExtra("EMAIL"));
        } else {
            ViewBuilder.buildPhoneForm(this, contentLayout, title, false, this::onPhoneSent);
        }
    }

    private void onPhoneSent(View view) {
        EditText phoneInput = (EditText) findViewById(R.id.input_phone);
        String number = phoneInput.getText().toString();
        // Any CountryCodePicker in the same row as the input has its code, with plus, prepended to
        // the typed digits; two pickers would both be prepended.
        ViewGroup row = (ViewGroup) phoneInput.getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof CountryCodePicker)
                number = ((CountryCodePicker) row.getChildAt(i)).getSelectedCountryCodeWithPlus() + number;
        }
        // The raw input is checked for emptiness on its own, because the prepended country code
        // alone would make the number non-empty. The length of at least 6 includes that prefix.
        if (phoneInput.getText().length() == 0 || !android.util.Patterns.PHONE.matcher(number).matches() || number.length() < 6) {
            setErrorText(getString(R.string.invalid_phone));
            return;
        }
        // The number is stored before the request so that the code step sends the same one; the
        // button stays disabled until failed enables it again.
        phone = number;
        view.setEnabled(false);
        // The reply is accepted when it contains loginByPhoneResult and a quoted ok; the code form
        // then follows.
        post("loginByPhone", JsonBodies.loginByPhoneBody(phone, FirebaseInstanceId.getInstance().getToken(), true), view,
                reply -> reply.contains("loginByPhoneResult") && reply.contains("\"ok\""), this::showCodeForm);
    }

    private void showCodeForm() {
        ViewBuilder.buildCodeForm(this, contentLayout, AppPreferences.getVersionName(this),
                new SpannableString(getText(R.string.waitForCode)), this::onCodeSent, null);
    }

    private void onCodeSent(View view) {
        String code = ((EditText) findViewById(R.id.input_code)).getText().toString().trim();
        // A blank code is rejected locally, without any request.
        if (code.isEmpty()) {
            setErrorText(getString(R.string.invalid_code));
            return;
        }
        String name = SettingsActivity.GeneralSettingsFragment.getStringPref(this, nameKey());
        view.setEnabled(false);
        post("activateLogin", JsonBodies.activateLoginBody(phone, FirebaseInstanceId.getInstance().getToken(), user, name, code), view,
                reply -> reply.contains("activateLoginResult") && !reply.contains("error"), () -> {
                    SettingsActivity.GeneralSettingsFragment.putBooleanPref(getApplicationContext(), SettingsActivity.getKeyCloseSession(), false);
                    setResult(RESULT_OK);
                    finish();
                });
    }

    /** Posts a JSON body to a sign-in service; an accepted reply runs next, any other shows the error. */
    private void post(String service, String body, View button, java.util.function.Predicate<String> accepted, Runnable next) {
        Request request = new Request.Builder()
                .url(UrlServices(service))
                .post(RequestBody.create(MediaType.parse(J_contentutf()), body))
                .build();
        // A new client is made for each request; enqueue runs the callbacks on a background
        // thread, which is why both callbacks switch to the UI thread before touching views.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> failed(button, getString(R.string.error_network)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the background thread, before switching threads, so
                // that no network read runs on the UI thread.
                String reply = response.body().string();
                runOnUiThread(() -> {
                    // A rejected reply shows invalid code for activateLogin and invalid phone for
                    // any other service.
                    if (accepted.test(reply))
                        next.run();
                    else
                        failed(button, getString("activateLogin".equals(service) ? R.string.invalid_code : R.string.invalid_phone));
                });
            }
        });
    }

    private void failed(View button, String message) {
        button.setEnabled(true);
        setErrorText(message);
    }

    private void setErrorText(String message) {
        TextView errorLine = (TextView) findViewById(R.id.line_error);
        // The error line is only ever shown and overwritten here, so the latest message stays
        // visible until another replaces it.
        errorLine.setText(message);
        errorLine.setVisibility(View.VISIBLE);
    }
}
