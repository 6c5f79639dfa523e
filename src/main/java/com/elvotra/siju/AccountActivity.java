/*
 * Presents a login form for an account and sends the user onward based on the intent action and
 * extras read in onCreate. The login action may prefill the stored address and password, or open
 * PasswordRecoveryActivity with a stored recovery code; the registration action launches
 * RegisterActivity, and onActivityResult uses the request code to choose between IntroActivity,
 * the main screen or finishing. Submitting first validates the form, then either reuses the stored
 * password, optionally sending a registration email, or checks new credentials by sending a test
 * mail through JavaMail. All three background tasks share one progressDialog field, and successful
 * submissions and a successful recovery all end in goToMainScreen, whose FirstUseTask opens
 * BlackListScreen.
 */
package com.elvotra.siju;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;

import java.util.Date;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class AccountActivity extends MainActivity{
    /**
     * Bundle keys that onSaveInstanceState and onRestoreInstanceState use to carry the action and
     * the isNauta flag across activity recreation.
     */
    String  actionKey="ACTION", isNautaKey="ISNAUTA";
    /**
     * Shared by TestEmailTask, RegistrationEmailTask and FirstUseTask; each onPreExecute
     * overwrites it, so dismissProgress only reaches the most recently created dialog.
     */
    com.afollestad.materialdialogs.MaterialDialog progressDialog;
    LinearLayout okButton;
    private String sessionId;
    private String action;
    private boolean isNauta;
    private boolean deleteMessages;
    private boolean resendInfo;
    private boolean codeActivation;
    private boolean showPasswordFlag;
    /**
     * True when onCreate received a saved bundle; setUpForm checks it so that recovery,
     * registration and password prefill do not run a second time after recreation, for example on
     * rotation.
     */
    private boolean restoredState;
    private LinearLayout contentLayout;
    private EditText emailInput;
    private EditText passwordInput;
    private Spinner provinceSpinner;
    private static final String emailPrefKey=MainActivity.emailKey();
    /**
     * Request code for the recovery screen; onActivityResult handles codes 0 and 1 in a separate
     * branch, so this value must stay distinct from them.
     */
    private static int recuperateRequestCode=2;
    private int DEFAULT_DELAY=400;

    View.OnClickListener okClickListener = this::onOkClick;

    /**
     * The forgot-password link is bound to onExitClicked, which opens the recovery screen rather
     * than leaving the activity.
     */
    View.OnClickListener forgotClickListener = this::onExitClicked;

    /**
     * Opens PasswordRecoveryActivity with request code 1. USER carries FriendStore.getLocalPart of
     * the stored address, or an empty string when no address is stored; onActivityResult treats
     * code 1 the same way as registration.
     */
    private void onExitClicked(View view) {
        Intent intent=new Intent(getApplicationContext(), PasswordRecoveryActivity.class);
        intent.setAction("com.elvotra.siju.nauta.actions.forgot_password");
        String userEmail=SijuApplication.getInstance().getPrefs().getString(emailPrefKey,"");
        String username=(!userEmail.isEmpty()) ? FriendStore.newInstance(this).getLocalPart(userEmail) : "";
        intent.putExtra("USER", username);
        startActivityForResult(intent,1);
    }

    private void onOkClick(View view) {
        submitLogin();
    }

    /**
     * The null check covers the case where no task has created a dialog yet.
     */
    private void dismissProgress(){
        if(progressDialog!=null){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }



    /**
     * Applies the intent action to the form; it runs from onCreate and again from
     * onRestoreInstanceState once action and isNauta are restored. Only the login and registration
     * actions change the form; any other or null action only gets the text watchers and the hidden
     * keyboard.
     */
    public void setUpForm() {


        if (action != null && action.equals("com.elvotra.siju.nauta.actions.login_account")) {
            SharedPreferences prefs=SijuApplication.getInstance().getPrefs();
            String user=prefs.getString(emailPrefKey,"");

            // A stored address is shown read-only, so a returning user can only edit the password.
            if(!user.isEmpty()){
                emailInput.setText(user);
                emailInput.setEnabled(false);
            }

            // The recovery code and password are read from UserSettings and sent as the EMAIL and
            // PASSWORD extras; a later RESULT_OK for recuperateRequestCode leads to
            // goToMainScreen.
            if(codeActivation && !restoredState){
                UserSettings userSettings=new UserSettings(this,SijuApplication.getInstance().getPrefs());
                Intent intent=new Intent(getApplicationContext(), PasswordRecoveryActivity.class);
                intent.setAction("com.elvotra.siju.nauta.actions.recuperate_account");
                intent.putExtra("USER",user);
                intent.putExtra("EMAIL",userSettings.getRecoveryCode());
                intent.putExtra("PASSWORD",userSettings.getPassword());
                startActivityForResult(intent, recuperateRequestCode);

            }

            // "passwordKey" is the same preference that submitLogin compares against when deciding
            // whether to skip the mail test.
            if(showPasswordFlag && !restoredState){
                String passwordUser=prefs.getString("passwordKey","");
                passwordInput.setText(passwordUser);
            }

        } else if (action != null && action.equals("com.elvotra.siju.nauta.actions.registrate_account")) {

            Intent intent;
            if(isNauta) {
                intent = new Intent(getApplicationContext(), RegisterActivity.class);
            }else{
                intent=new Intent(getApplicationContext(),RegisterActivity.class);
            }
            intent.putExtra("ISNAUTA", isNauta);
            // Request code 0 routes the RegisterActivity result to the IntroActivity branch of
            // onActivityResult.
            if(!restoredState) {
                startActivityForResult(intent,0);
            }
        }

        // Any edit to either field clears the error text; setErrorText("") leaves the line visible
        // but empty, whereas null would hide it.
        if(isNauta){
            passwordInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setErrorText("");
                }

                @Override
                public void afterTextChanged(Editable s) {
                }


            });

            emailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setErrorText("");
                }

                @Override
                public void afterTextChanged(Editable s) {
                }


            });
        }

        // Keeps the soft keyboard hidden when the form appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }



    /**
     * An empty message only re-enables the OK button, which is how failed validation and non-Nauta
     * submissions get the button back without showing a snackbar.
     */
    public void showMessage(String message) {
        if (!message.isEmpty()) {
           showSnackbar(message,contentLayout);
        }

        okButton.setEnabled(true);

    }

    /**
     * Styles the snackbar text white and allows up to five lines, so longer messages wrap instead
     * of being cut off.
     */
    public void showSnackbar(String msg,View view){
        Snackbar snackbar = Snackbar
                .make(view, msg, Snackbar.LENGTH_LONG).setDuration(0);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ColorPalette.white);
        textView.setMaxLines(5);
        snackbar.show();


    }



    /**
     * The signing parameter is not read. An empty address, or one that fails the platform email
     * pattern, sets the localized error and returns false; otherwise the error line is hidden.
     */
    public boolean validateEmail(String userEmail, boolean signing) {
        if (userEmail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
            setErrorText(getString(R.string.entry_valid_email));
            return false;
        } else {
            setErrorText(null);

        }
        return true;
    }

    /**
     * The OK button is disabled once validation passes and re-enabled by showMessage or
     * goToMainScreen, so each path below, including the async task outcomes, ends by calling one
     * of those.
     */
    public void submitLogin() {
        if (!validateForm()) {
            showMessage("");
            return;
        }else{
            okButton.setEnabled(false);
        }

        SharedPreferences prefs=SijuApplication.getInstance().getPrefs();
        SharedPreferences prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The province comes from the default shared preferences rather than the app prefs, with
        // "1" as default; Integer.valueOf throws NumberFormatException if a non-numeric value was
        // stored.
        String provinceNumber=prefs_default.getString("provinceKey","1");
        String user=emailInput.getText().toString();
        String password=passwordInput.getText().toString();

        if(isNauta) {
            UserSettings userSettings=new UserSettings(this,SijuApplication.getInstance().getPrefs());
            int province=Integer.valueOf(provinceNumber);
            userSettings.setProvince(this,province);

            String currentPassword=prefs.getString("passwordKey","");
            // When the password is unchanged, the stored credentials are taken as already checked
            // and no test mail is sent.
            if(currentPassword.equals(password)){

                String phoneNumber=SettingsActivity.GeneralSettingsFragment.getStringPref(this,SettingsActivity.getKeyPho());
                String fullName=SettingsActivity.GeneralSettingsFragment.getStringPref(this,nameKey());
                // Phone number and full name come from the general settings; if either of them,
                // the user or the password is empty, the submission stops with the incomplete-data
                // message.
                boolean complete=(!phoneNumber.isEmpty())&&(!fullName.isEmpty())&&(!user.isEmpty())&&(!password.isEmpty());
                if(!complete){
                    showMessage(getText(R.string.incompleted_data).toString());
                    return;
                }

                // With DELETE_MESSAGES set, MessagingController.markAllInbox processes the inbox
                // before the submission continues.
                if(deleteMessages){
                    MessagingController.getInstance(this).markAllInbox(userSettings,true,false,null);
                }

                // With RESEND_INFO set, the registration email must be sent before the main screen
                // opens; if sending fails, the user stays on this form with a network error.
                if(resendInfo){
                    new RegistrationEmailTask(phoneNumber,fullName,user,password,String.valueOf(provinceNumber)).execute();
                }else{
                    goToMainScreen();
                }

            }else{
                // the password changed, so the credentials are checked against the mail server first
                new TestEmailTask(user,password).execute();
            }
        }else{
            showMessage("");
        }

    }

    /**
     * null hides the error line; any other string, including "", is shown and makes the line
     * visible.
     */
    void setErrorText( String errorMessage){
        TextView error_line=(TextView)findViewById(R.id.line_error);

        int flag=View.VISIBLE;
        if (errorMessage == null) {
            error_line.setText("");
            flag= View.INVISIBLE;
        }else {
            error_line.setText(errorMessage);
            flag= View.VISIBLE;
        }
        error_line.setVisibility(flag);

    }

    /**
     * Saves the current version name and sets the close-session preference to false before
     * first-use preparation starts.
     */
    public void goToMainScreen(){

        okButton.setEnabled(true);

        AppPreferences.saveVersion(AppPreferences.getVersionName(this));
        SettingsActivity.GeneralSettingsFragment.putBooleanPref(getApplicationContext(),SettingsActivity.getKeyCloseSession(),false);

        // FirstUseTask runs its work on a background thread. Its onPostExecute starts
        // BlackListScreen and finishes this activity.
        new FirstUseTask().execute();
    }

    /**
     * Only Nauta forms are checked, in this order: empty user, address format via validateEmail,
     * then empty password, stopping at the first failure. Non-Nauta forms always pass.
     */
    public boolean validateForm() {

        if ((isNauta) && (emailInput.getText().toString().isEmpty())) {

            String message = "Debe especificar un usuario";
            setErrorText(message);
            return false;
        }
        if (isNauta) {
            String user_name = emailInput.getText().toString();
            String user_password = passwordInput.getText().toString();
            boolean valid_email = validateEmail(user_name, isNauta);
            if (!valid_email) {
                return false;
            }

            if (isNauta && (user_password.isEmpty())) {
                String message = "Debe especificar una contraseña";
                setErrorText(message);
                return false;
            }


            // Every check passed, so any earlier error is hidden.
            setErrorText(null);
        }
        return true;
    }

    /**
     * Request codes 0 (registration) and 1 (forgot password) share one branch: success saves the
     * version and opens IntroActivity with the first-time action, while cancellation finishes only
     * for Nauta. For any other code the activity finishes unless recovery succeeded; for example,
     * recuperateRequestCode 2 with RESULT_CANCELED finishes it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==0|| requestCode==1){
            if(resultCode==RESULT_OK){
                AppPreferences.saveVersion(AppPreferences.getVersionName(this));
                Intent intent=new Intent(getApplicationContext(),IntroActivity.class);
                intent.setAction(actionFirstTime());
                intent.putExtra("ISNAUTA",isNauta);
                startActivity(intent);
                finish();
            } else {
                if(isNauta) {
                    finish();
                }
            }

        }else{
            if(requestCode==recuperateRequestCode && resultCode==RESULT_OK){
                // The recovery-code flag is reset after a successful recovery and before
                // continuing to the main screen.
                AppPreferences.saveRecoveryCodeFlag(false);
                goToMainScreen();
                return;
            }
            finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutBuilder.createScrollContainer(this));
        // sessionId holds the app version name and is passed into buildLoginForm.
        sessionId=AppPreferences.getVersionName(this);

        // Extras are read here on every creation; only action and isNauta go into the bundle, and
        // the other flags are re-read from the same intent after recreation.
        isNauta=getIntent().getBooleanExtra("ISNAUTA",false);
        deleteMessages=getIntent().getBooleanExtra("DELETE_MESSAGES",false);
        resendInfo=getIntent().getBooleanExtra("RESEND_INFO",false);
        codeActivation=getIntent().getBooleanExtra("CODE_ACTIVATION",false);
        showPasswordFlag=getIntent().getBooleanExtra("SHOW_PASS",false);

        action=getIntent().getAction();
        restoredState=savedInstanceState!=null;

        contentLayout=(LinearLayout)findViewById(R.id.ll_content);
        // The form must be built before the findViewById calls below, and those before
        // setUpForm, which uses the inputs.
        ViewBuilder.buildLoginForm(this,contentLayout,true,isNauta,sessionId,okClickListener,forgotClickListener);
        emailInput=(EditText)findViewById(R.id.input_email);
        passwordInput=(EditText)findViewById(R.id.input_password);
        provinceSpinner=(Spinner)findViewById(R.id.input_province);
        okButton=(LinearLayout)findViewById(R.id.btn_ok);

        setUpForm();
    }

    @Override
    protected void onDestroy(){
        // Dismissing before super closes any dialog that a running task left open along with the
        // activity.
        dismissProgress();
        super.onDestroy();
    }

    /**
     * action and isNauta are reset from the bundle and setUpForm runs again. Because restoredState
     * is already true from onCreate, it only reapplies the stored address, the text watchers and
     * the keyboard mode.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        action=savedInstanceState.getString(actionKey);
        isNauta=savedInstanceState.getBoolean(isNautaKey);
        setUpForm();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        outState.putString(actionKey,action);
        outState.putBoolean(isNautaKey,isNauta);
        super.onSaveInstanceState(outState);
    }

    /**
     * Checks new credentials by sending one mail with them; doInBackground turns the outcome into
     * an Integer code that onPostExecute reads.
     */
    private class TestEmailTask extends AsyncTask<Void, Void, Integer> {
        String senderAddress,senderPassword;
        TestEmailTask(String senderAddress, String senderPassword){
            this.senderAddress=senderAddress;
            this.senderPassword=senderPassword;
        }

        @Override
        protected Integer doInBackground(Void... nothing) {

            String messageBody="Este es un mensaje de prueba";
            // the test message goes to the sender's own address
            String recipient=senderAddress;

            try {
                Authenticator authenticator = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(senderAddress,
                                senderPassword);
                    }
                };

                // SMTP settings come from AppPreferences.getMailProperties for the sender's
                // address, and the Authenticator supplies the typed credentials when the transport
                // asks for them.
                Properties  props = AppPreferences.getMailProperties(senderAddress);
                Session session = Session.getInstance(props, authenticator);
                MimeMessage mailMessage = new MimeMessage(session);

                mailMessage.setFrom(new InternetAddress(senderAddress));
                mailMessage.setSubject("");
                mailMessage.addRecipient(Message.RecipientType.TO,new InternetAddress(recipient));
                mailMessage.setSentDate(new Date(System.currentTimeMillis()));
                mailMessage.setContent(messageBody,E_contentutf());

                Transport.send(mailMessage);
                // 100006 is the value that both onPostExecute methods treat as success.
                return 100006;

            }  catch (AuthenticationFailedException e) {
                e.printStackTrace();
                return 100009;
            }catch (MessagingException e) {
                e.printStackTrace();
                return 100003;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(AccountActivity.this)
                    .content(getText(R.string.Authenticate)).progress(true,5).cancelable(false).show();

        }

        @Override
        protected void onPostExecute(Integer result) {
            if(progressDialog!=null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // 100009 shows the authentication-failed message and any other non-success code shows
            // a network error; only the success code stores the credentials and continues.
            if (result != 100006) {
                if(result.equals(100009)) {
                    showMessage(getText(R.string.authentication_failed).toString());
                }
                else {
                    showMessage(getText(R.string.error_network).toString());
                }
            } else {
                // The credentials are stored only after the test send succeeded.
                AppPreferences.saveEmailAndPassword(senderAddress, senderPassword);
                goToMainScreen();
            }


        }
    }

    /**
     * Sends the registration details, which ConstIntConstREGISTRATION_MESSAGE builds from phone,
     * name, app version code and province, from the user's own address to the address returned by
     * email_cuenta.
     */
    private class RegistrationEmailTask extends AsyncTask<Void, Void, Integer> {
        String senderAddress,senderPassword;
        String phoneNumber;
        String fullName;
        String province;

        RegistrationEmailTask(String phoneNumber, String fullName,
                              String senderAddress, String senderPassword, String province){
            this.phoneNumber=phoneNumber;
            this.fullName=fullName;
            this.senderAddress=senderAddress;
            this.senderPassword=senderPassword;
            this.province=province;
        }

        @Override
        protected Integer doInBackground(Void... nothing) {
            String messageBody=ConstIntConstREGISTRATION_MESSAGE(phoneNumber,fullName, AppPreferences.getAppVersionCode(getApplicationContext()),province);
            String recipient= email_cuenta();

            try {
                Authenticator authenticator = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(senderAddress,
                                senderPassword);
                    }
                };

                Properties  props = AppPreferences.getMailProperties(senderAddress);
                Session session = Session.getInstance(props, authenticator);
                MimeMessage mailMessage = new MimeMessage(session);

                mailMessage.setFrom(new InternetAddress(senderAddress));
                mailMessage.setSubject("");
                mailMessage.addRecipient(Message.RecipientType.TO,new InternetAddress(recipient));
                mailMessage.setSentDate(new Date(System.currentTimeMillis()));
                mailMessage.setContent(messageBody,E_contentutf());

                Transport.send(mailMessage);
                return 100006;

            }  catch (MessagingException e) {
                e.printStackTrace();
                return 100003;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(AccountActivity.this)
                    .content(getText(R.string.Authenticate)).progress(true,5).cancelable(false).show();

        }

        @Override
        protected void onPostExecute(Integer result) {
            if(progressDialog!=null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            if (result != 100006) {

                    showMessage(getText(R.string.error_network).toString());

            } else {
                goToMainScreen();
            }


        }
    }

    /**
     * doInBackground calls countPending on MessagingController off the main thread and returns
     * null; onPostExecute does not read that result.
     */
    private class FirstUseTask extends AsyncTask<Void, Void,Boolean> {

        @Override
        protected Boolean doInBackground(Void... nothing) {
            MessagingController controller= MessagingController.getInstance(AccountActivity.this);
            controller.countPending();
            return null;
        }


        @Override
        protected void onPreExecute() {
            progressDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(AccountActivity.this)
                    .content("Preparando para el primer uso...").progress(true, 5).cancelable(false).show();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            Intent intent=null;


            // If the activity is already destroyed, onDestroy has already dismissed its dialog, so
            // only the intent is built; in both branches BlackListScreen starts and this activity
            // finishes.
            if(isDestroyed()){
                intent=new Intent(AccountActivity.this,BlackListScreen.class);
            }else{
                dismissProgress();
                intent=new Intent(AccountActivity.this,BlackListScreen.class);
            }
            startActivity(intent);
            finish();

        }
    }





}
