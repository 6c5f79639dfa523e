/*
 * Runs app sign-up along one of two paths, chosen by the ISNAUTA intent extra that sets isNauta.
 * With isNauta set, the form's name, email, password, phone and province are validated, then
 * RegistrationMailTask sends a plain-text registration mail over SMTP with the user's own
 * credentials, and completeRegistration saves the data and finishes with RESULT_OK. Otherwise only
 * the phone is validated: authListener drives the authorization flow, requestPhoneLogin posts the
 * phone to the loginByPhone service, CodeReceiver passes the broadcast code to activateCode, and
 * completeRegistration runs the Gmail label and filter chain through gmailCallback before
 * finishing. The email, password, name, phone and province fields are shared state: validateForm,
 * the task constructor and the auth listener write them, and the network and Gmail callbacks read
 * them. Failures from any thread go through onSignupFailed, which dismisses the progress dialog
 * and re-enables the OK button on the UI thread.
 */
package com.elvotra.siju;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.hbb20.CountryCodePicker;
import com.elvotra.siju.Auth.Auth;
import com.elvotra.siju.Auth.AuthException;
import com.elvotra.siju.Auth.AuthListener;
import com.elvotra.siju.Auth.UserInfo;
import com.elvotra.siju.Auth.AuthResult;
import com.elvotra.siju.constants.ProvinceLookup;
import com.elvotra.siju.gmail.GmailCallback;
import com.elvotra.siju.gmail.GmailLabelManager;
import com.elvotra.siju.nauta.R;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RegisterActivity extends MainActivity {

    /**
     * Created in onCreate and used only by the non-isNauta path, in completeRegistration and the
     * gmailCallback chain.
     */
    GmailLabelManager gmailLabelManager;
    /**
     * Registration values shared by the flows; they start empty and are overwritten by
     * validateForm, the RegistrationMailTask constructor, the auth user-info step and
     * onRestoreInstanceState.
     */
    private String email = "";
    private String password = "";
    private String phone = "";
    private String name = "";
    private int province = 0;
    /**
     * Set from the ISNAUTA extra in onCreate and restored from the saved bundle; it decides which
     * inputs are validated and which sign-up path submit starts.
     */
    private boolean isNauta;
    private String version;
    private boolean deleteMessages;
    /**
     * Null until the first submit builds it, so showError and completeRegistration check for null;
     * requestPhoneLogin and onTokenRequested call it without a check and so depend on submit
     * having run first.
     */
    MaterialDialog progressDialog;
    private LinearLayout okButton;
    private Spinner provinceSpinner;
    private EditText nameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText phoneInput;
    private CountryCodePicker countryCodePicker;
    private LinearLayout contentLayout;
    private String unusedText = "";

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both sides must use
     * the same strings.
     */
    String nameKey = "name";
    String emailKey = "email";
    String passwordKey = "password";
    String phoneKey = "phone";
    String isNautaKey = "isNauta";
    /**
     * Registered on the application context in onCreate and unregistered on that same context in
     * onDestroy.
     */
    private BroadcastReceiver smsReceiver;

    private final int maxPasswordLength = 30;
    private final int maxPhoneLength = 20;
    private final int maxEmailLength = 50;
    private final int maxUserLength = 40;
    private final int maxNameLength = 100;
    private final int minNameLength = 3;
    private final int minPhoneLength = 6;
    private final int defaultProvince = 0;
    private final int minPasswordLength = 6;
    private final int minEmailLength = 3;


    /**
     * Validation runs only when focus leaves the field (b is false), not when the field gains
     * focus.
     */
    private void onNameFocusChanged(View view, boolean b) {
        if (! b)
            validateName(nameInput.getText().toString());
    }

    private void onEmailFocusChanged(View view, boolean b) {
        if (! b) {
            // The email is lowercased on every blur. setText fires the email TextWatcher, which
            // calls showFieldError(""), so the error line is cleared before validateEmail writes
            // its own result.
            emailInput.setText(emailInput.getText().toString().toLowerCase());
            if (isNauta)
                validateEmail(emailInput.getText().toString());
        }
    }

    private void onPasswordFocusChanged(View view, boolean b) {
        if (! b)
            validatePassword(passwordInput.getText().toString());
    }

    private void onPhoneFocusChanged(View view, boolean b) {
        if (! b)
            validatePhone(phoneInput.getText().toString());
    }

    private void onOkClicked(View view) {
        submit();
    }

    /**
     * Built as a field initializer so it already exists when onCreate passes it to
     * ViewBuilder.buildLoginForm.
     */
    View.OnClickListener okClickListener = (view) -> {
        onOkClicked(view);
    };


    /**
     * Name, email and password get listeners only on the isNauta path, because validateForm
     * ignores those inputs otherwise; the phone input is wired on both paths. It is called from
     * onCreate and again from onRestoreInstanceState.
     */
    private void setupListeners() {

        if (isNauta) {
            nameInput.setOnFocusChangeListener((view, b) -> {
                onNameFocusChanged(view, b);
            });

            emailInput.setOnFocusChangeListener((view, b) -> {
                onEmailFocusChanged(view, b);
            });

            passwordInput.setOnFocusChangeListener((view, b) -> {
                onPasswordFocusChanged(view, b);
            });
        }

        phoneInput.setOnFocusChangeListener((view, b) -> {
            onPhoneFocusChanged(view, b);
        });

        if (isNauta) {
            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged( CharSequence charSequence, int start, int count, int after) { }

                @Override
                public void onTextChanged( CharSequence charSequence, int start, int before, int count) { showFieldError(""); }

                @Override
                public void afterTextChanged( Editable editable) { }
            });

            emailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged( CharSequence charSequence, int i, int i1, int i2) { showFieldError(""); }

                @Override
                public void afterTextChanged( Editable editable) { }
            });

            passwordInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged( CharSequence charSequence, int i, int i1, int i2) { showFieldError(""); }

                @Override
                public void afterTextChanged( Editable editable) { }
            });
        }

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged( CharSequence charSequence, int i, int i1, int i2) { showFieldError(""); }

            @Override
            public void afterTextChanged( Editable editable) { }
        });

        // Runs last, after the listeners are attached, so the name watcher also sees the prefilled
        // text; after a restore, a stored owner name takes precedence over the restored name.
        prefillName();
    }

    private void showPreparingDialog() {
        progressDialog.setContent(R.string.preparing);
    }

    private void showLoggingInDialog() {
        progressDialog.setContent(R.string.logging_in);
    }

    /**
     * An empty message, as sent by submit after a failed validation, skips the snackbar so the
     * field error stays the only message; the OK button is re-enabled in both cases.
     */
    private void showError(String msg) {
        if (progressDialog != null)
            progressDialog.dismiss();
        if (! msg.isEmpty())
            showSnackbar(msg,contentLayout);
        okButton.setEnabled(true);
    }


    /** Prefill the name field with the stored owner name */
    public void prefillName() {
        // An empty owner name means nothing is stored, and the field and the name value are left
        // unchanged.
        String ownerName = FriendStore.newInstance(this).getOwnerName();
        if (! ownerName.isEmpty()) {
            nameInput.setText(ownerName);
            name = ownerName;
        }
    }

    /**
     * Posts phone, messaging token, email, name and the received code to the activateLogin
     * service. OkHttp runs the callbacks on a background thread, so every error is routed through
     * onSignupFailed, which moves to the UI thread.
     */
    void activateCode(String code) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client =  new OkHttpClient();
        String token = FirebaseInstanceId.getInstance().getToken();
        RequestBody body = RequestBody.create(mediaType, JsonBodies.activateLoginBody(phone, token, email, name, code));
        Request request = new Request.Builder()
                .url(UrlServices("activateLogin"))
                .post(body)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                call.cancel();
                // Not every IOException carries a message, so a generic text is shown when
                // getMessage returns null.
                onSignupFailed(e.getMessage() != null ? e.getMessage() : "Ha ocurrido un error. Intente nuevamente");
                e.printStackTrace();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                try {
                    // The body can be read only once, so it is parsed straight into a JSONObject;
                    // text that is not JSON ends in the JSONException handler below.
                    org.json.JSONObject resultJson = new org.json.JSONObject(response.body().string());
                    Log.d("X00010010111", " ---> " + resultJson.toString());
                    // Checks for the result key in the serialized text before getJSONObject, which
                    // would otherwise throw on a missing key.
                    if (resultJson.toString().contains("activateLoginResult")) {
                        String state = resultJson.getJSONObject("activateLoginResult").getString("state");
                        // Only a state of exactly "error" is treated as expired; any other state
                        // value counts as success and completes the registration.
                        if (state.contentEquals("error"))
                            onSignupFailed("La solicitud ha expirado. Intente nuevamente");
                        else
                            completeRegistration(email, password, name, phone, 0);
                    }
                    else {
                        onSignupFailed("Ha ocurrido un error. Intente nuevamente");
                    }
                }
                catch (org.json.JSONException e) {
                    e.printStackTrace();
                    onSignupFailed("Ha ocurrido un error. Intente nuevamente");
                }
            }
        });
    }

    public void showSnackbar(String msg, View view) {
        Snackbar snackbar = Snackbar.make(view, msg, 0).setDuration(0);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ColorPalette.white);
        // Lets long server messages, such as the raw response passed on by requestPhoneLogin, wrap
        // to up to five lines instead of being cut short.
        textView.setMaxLines(5);
        snackbar.show();
    }

    /**
     * Called from the auth listener after user info arrives. The dialog update is posted to the UI
     * thread because the caller may not be on it. The code flag goes into the request body, and
     * the flow passes false.
     */
    void requestPhoneLogin(String phone, Boolean code) {
        runOnUiThread(() -> {
            showLoggingInDialog();
        });
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client =  new OkHttpClient();
        RequestBody body = RequestBody.create(mediaType, JsonBodies.loginByPhoneBody(phone, FirebaseInstanceId.getInstance().getToken(), code));
        Request request = new Request.Builder()
                .url(UrlServices("loginByPhone"))
                .post(body)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                call.cancel();
                e.printStackTrace();
                onSignupFailed("Inicio sesi\u00f3n: No se ha podido acceder al servicio. " + e.getMessage());
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                String responseResult = response.body().string();
                Log.d("X00010010111", " ---> " + responseResult);
                // Success needs both the result key and the quoted "ok" token in the raw text; a
                // response without the key is shown to the user as it is.
                if (responseResult.contains("loginByPhoneResult")) {
                    if (! responseResult.contains("\"ok\""))
                        onSignupFailed("Inicio sesi\u00f3n: Ha ocurrido un error en la respuesta");
                    else {
                        runOnUiThread(() -> {
                            // The dialog now waits for the code that CodeReceiver later gets by
                            // broadcast and passes to activateCode.
                            showWaitForCodeDialog();
                        });
                    }
                }
                else
                    onSignupFailed(responseResult);
            }

            private void showWaitForCodeDialog() {
                progressDialog.setContent(R.string.waitForCode);
            }
        });
    }

    /**
     * On the non-isNauta path this only starts the Gmail chain; the save and finish happen later
     * in gmailCallback.onFilterCreated. On the isNauta path it saves and finishes at once, using
     * the parameters rather than the fields.
     */
    public void completeRegistration(String email, String password, String name, String phone, int province) {

        if (! isNauta) {
            runOnUiThread(() -> {
                showPreparingDialog();
            });
            try {
                /**
                 * The first step is the Gmail label; the registration then
                 * continues in the @gmailCallback methods.
                 */
                gmailLabelManager.ensureLabel(gmailCallback);
            } catch (IOException e) {
                e.printStackTrace();
                // Only a synchronous IOException from ensureLabel lands here; later failures
                // arrive through the gmailCallback error methods.
                onSignupFailed("Ha occurrido error");
            }
        } else {
            // Credentials and user data are saved only when name and phone are non-empty and email
            // and password are non-null; the province and close-session steps below run either
            // way.
            if (email != null && !name.isEmpty() && phone != null && !phone.isEmpty() && password != null) {
                AppPreferences.saveEmailAndPassword(email, password);
                AppPreferences.saveUserData(getApplicationContext(), name, phone, "");
            }
            UserSettings account = new UserSettings(this, SijuApplication.getInstance().getPrefs());
            if (isNauta) account.setProvince(this, province);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Writes false under the close-session key before RESULT_OK is returned and the
            // activity finishes.
            SettingsActivity.GeneralSettingsFragment.putBooleanPref(getApplicationContext(), SettingsActivity.getKeyCloseSession(), false);
            setResult(RESULT_OK, null);
            finish();
        }
    }

    /**
     * Sends the registration mail from the user's own account in the background; SMTP login
     * success is what completes the isNauta registration.
     */
    public class RegistrationMailTask extends AsyncTask<Void, Void, Integer> {

        /**
         * The constructor writes straight into the activity's fields, so doInBackground, the
         * authenticator and completeRegistration all read these same values.
         */
        RegistrationMailTask(String phone, String name, String email, String password, int province) {
            RegisterActivity.this.phone = phone;
            RegisterActivity.this.name = name;
            RegisterActivity.this.email = email;
            RegisterActivity.this.password = password;
            RegisterActivity.this.province = province;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String versionCode = AppPreferences.getAppVersionCode(getApplicationContext());
            // The recipient comes from email_cuenta(), and the sender is the address the user
            // entered.
            String to = email_cuenta();
            try {
                Properties props = AppPreferences.getMailProperties(email);
                // 10000 ms caps both the connect and the read wait, so a stalled server ends in a
                // MessagingException instead of blocking the task.
                props.put("mail.smtp.timeout", String.valueOf(10000));
                props.put("mail.smtp.connectiontimeout", String.valueOf(10000));
                // The authenticator supplies the entered email and password, so wrong credentials
                // surface as AuthenticationFailedException.
                Session session = Session.getInstance(props, new javax.mail.Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(email, password);
                    }
                });
                Message message = new MimeMessage(session);
                message.setFrom(new InternetAddress(email));
                message.setSubject("");
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
                message.setSentDate(new Date(System.currentTimeMillis()));
                // The body carries phone, name, app version code and province as text built by
                // ConstIntConstREGISTRATION_MESSAGE.
                message.setContent(ConstIntConstREGISTRATION_MESSAGE(phone, name, versionCode, String.valueOf(province)), "text/plain; charset=utf-8");
                Transport.send(message);
                // onPostExecute treats 100006 as success, 100009 as failed authentication and
                // every other value as a network error.
                return 100006;
            } catch (AuthenticationFailedException e) {
                e.printStackTrace();
                return 100009;
            } catch (AddressException e) {
                e.printStackTrace();
                return 100032;
            } catch (MessagingException e) {
                e.printStackTrace();
                return 100003;
            }
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Runs on the UI thread; for example, 100032 from a bad address falls through to the
            // network error text.
            if (result != 100006) {
                if (result.equals(100009))
                    onSignupFailed(getText(R.string.authentication_failed).toString());
                else
                    onSignupFailed(getText(R.string.error_network).toString());
                return;
            }

            completeRegistration(email, password, name, phone, province);


        }
    }

    /**
     * Handles only the code action; the filter also admits MainActivity.actionEdit(), and that
     * action is ignored here.
     */
    public class CodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.elvotra.siju.nauta.actions.user_create_code_reciver")) {
                String code = intent.getStringExtra("CODE");
                // A missing or empty CODE extra ends the sign-up instead of posting an empty code.
                if (code != null && !code.isEmpty())
                    activateCode(code);
                else
                    onSignupFailed("Code error recibed failed");
            }
        }
    }


    /**
     * Validates, locks the button and shows a non-cancelable progress dialog, then branches on
     * isNauta; every failure later reopens the form through showError.
     */
    public void submit() {

        if (!validateForm()) {
            // The empty message keeps the validator's field error as the only visible message.
            onSignupFailed("");
            return;
        }

        // Disabled so a second tap cannot start a parallel sign-up; showError is the only place
        // that enables it again.
        okButton.setEnabled(false);

        progressDialog = (isNauta ? new MaterialDialog.Builder(this) : new MaterialDialog.Builder(this))
                .content(getText(R.string.Validating))
                .progress(true, 5)
                .cancelable(false)
                .show();

        if (isNauta) {
            // After successful validation, go login to user's webmail account.
            // If the login succeeds, the registration is completed inside the AsyncTask
            // RegistrationMailTask.
            new RegistrationMailTask(phone, name, email, password, province).execute();
        } else {
            startAuthFlow();
        }
    }

    /**
     * Can be called from the OkHttp, AsyncTask or auth callbacks, because the UI work is posted
     * with runOnUiThread.
     */
    public void onSignupFailed(String error) {
        Log.d("onSignupFailed", error);
        runOnUiThread(() ->  {
            showError(error);
        });
    }

    void startAuthFlow() {
        // Progress and results come back through authListener; the user-agent step returns through
        // onActivityResult.
        SijuApplication.getInstance().auth.authorize(authListener);
    }

    private final AuthListener authListener = new AuthListener() {
        @Override
        public void startAuth(Auth authManager, Intent userAgentIntent) {
            Log.i("X00010010111", "User Agent Request!");
            // Request code 100 matches the value onActivityResult passes to handleAuthResult on
            // success.
            startActivityForResult(userAgentIntent, 100);
        }

        @Override
        public void onAuthSuccess(Auth auth, AuthResult result) {
            Log.i("X00010010111", result.getDescription());
        }

        @Override
        public void onAuthFailure(Auth authManager, AuthResult result, AuthException exception) {
            String msg = result.getDescription() + ": " + exception.getMessage();
            Log.i("X00010010111", msg);
            onSignupFailed(msg);
        }

        @Override
        public void onTokenRequested(Auth auth, AuthResult result) {
            String message = result.getDescription();
            // Discovery and code-exchange stages are only logged; the user-auth and user-info
            // stages update the dialog, the user-info finish moves on to the phone login, and any
            // result not listed here fails the sign-up.
            switch (result) {
                case AUTH_SERVICE_DISCOVERY_START:
                case AUTH_SERVICE_DISCOVERY_FINISH:
                case AUTH_USER_AUTH_START:
                case AUTH_CODE_EXCHANGE_START:
                case AUTH_CODE_EXCHANGE_FINISH:
                    Log.i("X00010010111", message);
                    break;
                case AUTH_USER_AUTH_FINISH:
                    Log.i("X00010010111", message);
                    progressDialog.setContent(R.string.allow_access);
                    break;
                case AUTH_USER_INFO_START:
                    Log.i("X00010010111", message);
                    progressDialog.setContent(R.string.get_info_user);
                    break;
                case AUTH_USER_INFO_FINISH:
                    Log.i("X00010010111", message);
                    UserInfo payload = SijuApplication.getInstance().auth.getUserInfo();
                    if (payload != null) {
                        email = payload.getEmail();
                        // trim removes the padding left by an empty part; for example, given name
                        // "Ana" and an empty family name give "Ana " and then "Ana".
                        name = payload.getGivenName() + " " + payload.getFamilyName();
                        name = name.trim();
                        // The loginByPhone body includes the messaging token, so the request is
                        // not sent without one.
                        if (FirebaseInstanceId.getInstance().getToken() != null) {
                            // Uses the phone that validateForm stored, country code included.
                            requestPhoneLogin(phone, false);
                        }
                        else
                            onSignupFailed("Ha ocurrido un error al obtener al token");
                    } else
                        onSignupFailed("No se pudo obtener la informaci\u00f3n del usuario");
                    break;
                default:
                    Log.i("X00010010111", message);
                    onSignupFailed("No se ha podido autorizar");
            }
        }

        @Override
        public void onTokenReceived(Auth auth, AuthResult result) {
            Log.i("X00010010111", result.getDescription());
        }
    };

    /**
     * Reads the inputs, checks them in a fixed order and stops at the first failure, so the single
     * error line shows one problem at a time. The fields are written only after every check
     * passes. On the non-isNauta path name, email and password are stored as empty strings; the
     * auth flow fills in name and email later.
     */
    public boolean validateForm() {
        String name = "", email = "", password = "";

        if (isNauta) {
            name = nameInput.getText().toString();
            email = emailInput.getText().toString().toLowerCase();
            password = passwordInput.getText().toString();
        }

        // The country code is prepended before validation; for example, "+53" and "51234567" give
        // "+5351234567", 11 characters.
        String phone = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneInput.getText().toString();
        int province = this.province;

        if (isNauta) {
            // With no selected item the current province field is kept; otherwise the spinner text
            // is mapped to an id.
            if (provinceSpinner.getSelectedItem() != null)
                province = ProvinceLookup.provinceId(provinceSpinner.getSelectedItem().toString());
        }

        if (isNauta && ! validateName(name))
            return false;

        if (isNauta && ! validateEmail(email))
            return false;

        if (isNauta && ! validatePassword(password))
            return false;

        if (! validatePhone(phone))
            return false;

        // A province id of -1 rejects the form without setting a field error.
        if (isNauta && province == -1)
            return false;

        this.name = name;
        this.email = email;
        this.password = password;
        this.phone = phone;
        if (isNauta) this.province = province;
        return true;
    }


    public boolean validateName(String name) {
        // Accepts ASCII letters, ñ, lowercase accented vowels, periods and spaces; "José Pérez"
        // passes, "Jo" fails the length check, and "Ana2" fails the pattern.
        Pattern p = Pattern.compile("^[a-zA-Z\u00f1\u00e1\u00e9\u00ed\u00f3\u00fa. ]+$");
        if (name.isEmpty() || name.length() < 3 || name.length() > 100) {
            showFieldError(getString(R.string.invalid_name_more_that));
            return false;
        }
        else if (!p.matcher(name).matches()) {
            showFieldError(getString(R.string.name_only_letters));
            return false;
        }

        showFieldError(null);
        return true;
    }

    public boolean validateEmail(String email) {
        // The address must match the platform email pattern and be at most 50 characters; a
        // 51-character address fails even when well formed.
        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.length() > 50) {
            showFieldError(getString(R.string.entry_valid_email));
            return false;
        }
        showFieldError(null);
        return true;
    }

    public boolean validatePassword(String password) {
        // Only emptiness is checked; the real check is the SMTP login in RegistrationMailTask.
        if (password.isEmpty()) {
            showFieldError(getString(R.string.passwordEmpty));
            return false;
        }

        showFieldError(null);
        return true;
    }

    public boolean validatePhone(String number) {
        // The number checked includes the country code, so "+53" followed by three digits already
        // reaches the 6-character minimum.
        if ((number.isEmpty())
                || !android.util.Patterns.PHONE.matcher(number).matches()
                || (number.length() < 6)) {
            showFieldError(getString(R.string.invalid_phone));
            return false;
        }
        else {
            showFieldError(null);
            return true;
        }
    }

    /**
     * Show an error in the single field-invalid line.
     *
     * Note this single line is used by all the field validations.
     *
     * @param msg Message to show, or null to hide the line.
     */
    void showFieldError(String msg) {
        // The view is looked up on every call rather than cached.
        TextView lineError = findViewById(R.id.line_error);
        // null hides the line with INVISIBLE, which keeps its space in the layout; any string,
        // even "", makes it visible.
        if (msg == null) {
            lineError.setText("");
            lineError.setVisibility(View.INVISIBLE);
        } else {
            lineError.setText(msg);
            lineError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Even on cancel the data is passed on with 0 instead of 100, before the failure is
        // reported; the requestCode parameter is not checked.
        if (resultCode == RESULT_CANCELED) {
            SijuApplication.getInstance().auth.handleAuthResult(data, 0);
            onSignupFailed("Autentificaci\u00f3n fallida");
            return;
        }
        SijuApplication.getInstance().auth.handleAuthResult(data, 100);
    }

    /**
     * The @gmailCallback receives the results of the Gmail label and filter setup steps;
     * onFilterCreated completes the registration.
     */
    private final GmailCallback gmailCallback = new GmailCallback() {
        @Override
        public void onFilterCreated() {
            Log.d("GmailProviders", "onGmailPRoviderAllRulesOK");
            // Same saving rule as the isNauta branch of completeRegistration, applied once the
            // Gmail filter exists.
            if (email != null && !name.isEmpty() && phone != null && !phone.isEmpty() && password != null) {
                AppPreferences.saveEmailAndPassword(email, password);
                AppPreferences.saveUserData(getApplicationContext(), name, phone, "");
            }
            // Uses the application context, since this callback may run while the activity is
            // finishing.
            UserSettings account = new UserSettings(getApplicationContext(), SijuApplication.getInstance().getPrefs());
            if (isNauta) account.setProvince(getApplicationContext(), province);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            SettingsActivity.GeneralSettingsFragment.putBooleanPref(getApplicationContext(), SettingsActivity.getKeyCloseSession(), false);
            setResult(RESULT_OK, null);
            finish();

        }

        @Override
        public void onError(Exception e) {
            // Any failure reported during label setup ends the sign-up with a single
            // folder-creation message.
            onSignupFailed("Ocurri\u00f3 un error creando la carpeta");
        }

        // The first step of the chain, after ensureLabel; the label id is passed to
        // subscribeToLabel with the same callback.
        @Override
        public void onLabelId(String labelId) {

            Log.d("onCreateLabelSuccess", "labelID " + labelId);
            try {
                gmailLabelManager.subscribeToLabel(labelId, gmailCallback);
            } catch (IOException e) {
                e.printStackTrace();
                onSignupFailed("Ocurri\u00f3 un error");
            }
        }

        @Override
        public void onExcludeError() {
            Log.d("GmailProviders", "onExcludeWashFailure");
            onSignupFailed("Ocurri\u00f3 un error excluyendo las carpetas");
        }

        // Continues the chain by checking existing filters; onFiltersChecked or onFiltersError
        // follows.
        @Override
        public void onExcluded() {
            Log.d("onExcludeWashSucess", "OK");
            try {
                gmailLabelManager.checkFilters(gmailCallback);
            } catch (IOException e) {
                e.printStackTrace();
                onSignupFailed("Ocurri\u00f3 un error");
            }
        }

        @Override
        public void onFiltersError() {
            Log.d("onDeleteFilters", "FALSE");
            onSignupFailed("Ocurri\u00f3 un error en los filtros de SIJ\u00da");
        }

        // Creates the filter for the email taken from the auth user info; onFilterCreated then
        // finishes the registration.
        @Override
        public void onFiltersChecked() {
            Log.d("onDeleteFilters", "OK");
            try {
                gmailLabelManager.createFilter(email, gmailCallback);
            } catch (IOException e) {
                e.printStackTrace();
                onSignupFailed("Ocurri\u00f3 un error en los filtros de SIJ\u00da");
            }
        }
    };

    /**
     * Builds the layout first, then reads the extras, builds the form and finds its views;
     * setupListeners needs those views, so it must come after the lookups.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutBuilder.createScrollContainer(this));

        version = AppPreferences.getVersionName(this);
        gmailLabelManager = new GmailLabelManager();

        // Defaults to false, so without the extra the auth and Gmail path is used.
        isNauta = this.getIntent().getBooleanExtra("ISNAUTA", false);
        deleteMessages = this.getIntent().getBooleanExtra("DELETE_MESSAGES", false);

        contentLayout = findViewById(R.id.ll_content);
        // Creates the inputs whose ids are looked up below and attaches okClickListener to the OK
        // button; isNauta decides which inputs it builds.
        ViewBuilder.buildLoginForm(this, contentLayout, false, isNauta, version, okClickListener, null);

        nameInput = findViewById(R.id.input_name);
        emailInput = findViewById(R.id.input_email);
        passwordInput = findViewById(R.id.input_password);
        phoneInput = findViewById(R.id.input_phone);
        provinceSpinner = findViewById(R.id.input_province);
        okButton = findViewById(R.id.btn_ok);
        countryCodePicker = findViewById(R.id.input_code_phone);

        setupListeners();

        /** Set up receiver to get the signup code broadcast */
        IntentFilter filter = new IntentFilter();
        smsReceiver = new CodeReceiver();
        filter.addAction("com.elvotra.siju.nauta.actions.user_create_code_reciver");
        filter.addAction(MainActivity.actionEdit());
        // The receiver is registered on the application context, so onDestroy must unregister it
        // from that same context.
        if (Build.VERSION.SDK_INT >= 33) {
            // Flag value of Context.RECEIVER_NOT_EXPORTED: only broadcasts from this app are delivered
            getApplicationContext().registerReceiver(smsReceiver, filter, 4);
        } else {
            getApplicationContext().registerReceiver(smsReceiver, filter);
        }

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDestroy() {
        // The null check and reset keep unregisterReceiver from running twice, which would throw
        // IllegalArgumentException.
        if (smsReceiver != null) {
            getApplicationContext().unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Runs after onCreate, so the views and listeners already exist; the restored isNauta replaces
     * the value read from the intent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        name = savedInstanceState.getString(nameKey);
        email = savedInstanceState.getString(emailKey);
        phone = savedInstanceState.getString(phoneKey);
        password = savedInstanceState.getString(passwordKey);
        isNauta = savedInstanceState.getBoolean(isNautaKey);
        if (isNauta) {
            nameInput.setText(name);
            emailInput.setText(email);
            phoneInput.setText(phone);
            passwordInput.setText(password);
        }
        // The phone input is refilled on both paths, because only it exists on the non-isNauta
        // form.
        phoneInput.setText(phone);
        // Calls setupListeners again, so prefillName runs after the restored text is set.
        setupListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current values so a restore after recreation can refill the inputs.
        outState.putString(nameKey, name);
        outState.putString(emailKey, email);
        outState.putString(phoneKey, phone);
        outState.putString(passwordKey, password);
        outState.putBoolean(isNautaKey, isNauta);
        super.onSaveInstanceState(outState);
    }
}
