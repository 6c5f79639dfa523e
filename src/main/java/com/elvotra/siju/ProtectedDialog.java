/*
 * Themed input dialog that shows one of four input sections (email, phone, code or free text),
 * chosen by an InputType, validates the entry and passes the trimmed text to a listener. Each
 * static factory calls a private constructor that stores its arguments and calls show(), which
 * runs onCreate. onCreate finds the views, applies light or dark colours, hides every section
 * except the one for the type and wires the OK button. On OK, validateInput checks the visible
 * field and shows any message through showError, and a valid entry goes to the listener, which
 * receives the dialog and decides whether to dismiss it. When the matching listener is null, OK
 * just dismisses.
 */
package com.elvotra.siju;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class ProtectedDialog extends Dialog {
    private final Context context;
    /**
     * The code and credit types call simpleOkListener, while the email, phone and text types call
     * okListener. Each OK handler dismisses instead when its listener is null.
     */
    private OkListener simpleOkListener;
    private BareListener bareListener;
    private OkValidatedListener okListener;
    private EmojiEditText textInput;
    private ImageButton emoticonButton;
    private com.vanniktech.emoji.EmojiPopup emojiPopup;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText codeInput;
    private LinearLayout emailLayout;
    private LinearLayout phoneLayout;
    private LinearLayout textLayout;
    /**
     * Built in onCreate from the app preferences and used there to choose light or dark colours.
     */
    UserSettings themeHelper;
    private ImageView closeIcon;
    private LinearLayout errorsLayout;
    private LinearLayout codeLayout;
    private InputType type = null;
    private TextView titleView;
    private String initialText = ""; //initial text for the text input
    private String secondaryText = "";
    private String tertiaryText = "";
    /**
     * Set only by the showFull constructor, which is also the only one that sets the owner
     * activity the emoji popup is rooted in.
     */
    private boolean emojiEnabled = false;
    /**
     * Read only by validateInput for TEXTLARGE, at click time, so showFull can set it after the
     * constructor has already called show().
     */
    private boolean allowEmpty = false;
    private String hintText = "";
    /**
     * Receives the code argument of the first three constructors.
     */
    private String message = "";
    private String title = "";
    private RelativeLayout container;
    private View textShadow;
    private View emailShadow;
    private View codeShadow;
    private View phoneShadow;
    private boolean blocking;

    /**
     * Used by showWithOkListener; it stores the OkListener that the ADDPROTECTEDCHAT and BYCREDIT
     * buttons call. Every field must be assigned before show(), because show() runs onCreate,
     * which reads them.
     */
    private ProtectedDialog(Context context, InputType type, String title, String message, String secondaryText, String tertiaryText,
                            String code, OkListener okListener) {
        super(context, SijuApplication.getThemeRes(context));
        this.context = context;
        this.type = type;
        this.initialText = message;
        this.secondaryText = secondaryText;
        this.tertiaryText = tertiaryText;
        this.message = code;
        this.title = title;
        blocking = false;
        this.simpleOkListener = okListener;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        show();
    }

    /**
     * Used by showWithBareListener. BareListener declares no methods, so no button calls back
     * through it, and every OK handler dismisses because the other listeners stay null.
     */
    private ProtectedDialog(Context context, InputType type, String title, String message, String secondaryText, String tertiaryText,
                            String code, BareListener bareListener) {
        super(context, SijuApplication.getThemeRes(context));
        this.context = context;
        this.type = type;
        this.initialText = message;
        this.secondaryText = secondaryText;
        this.tertiaryText = tertiaryText;
        this.message = code;
        this.title = title;
        blocking = false;
        this.bareListener = bareListener;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        show();
    }

    /**
     * Used by showWithFlag, whose boolean lands in the blocking field. okListener serves the
     * email, phone and text types.
     */
    private ProtectedDialog(Context context, InputType type, String title, String message, String secondaryText, String tertiaryText,
                            String code, boolean blocking, OkValidatedListener okListener) {

        super(context, SijuApplication.getThemeRes(context));
        this.context = context;
        this.type = type;
        this.initialText = message;
        this.secondaryText = secondaryText;
        this.tertiaryText = tertiaryText;
        this.message = code;
        this.title = title;
        this.blocking = blocking;
        this.okListener = okListener;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        show();
    }

    /**
     * Used by showFull. The cast throws ClassCastException for any context that is not an
     * AppCompatActivity. The owner activity it sets is what onCreate uses to root the emoji popup,
     * and secondaryText, tertiaryText and message keep their empty defaults.
     */
    private ProtectedDialog(Context context, InputType type, String title, String message, String hintTextmessage,
                            boolean emojiEnabled, View messageContainer, OkValidatedListener okListener) {

        super(context, SijuApplication.getThemeRes(context));
        this.context = context;
        this.type = type;
        this.initialText = message;
        this.title = title;
        this.emojiEnabled = emojiEnabled;
        this.hintText = hintTextmessage;
        this.okListener = okListener;
        blocking = false;
        setOwnerActivity((AppCompatActivity) context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        show();
    }

    /**
     * The code argument goes to the message field, and the text field starts empty.
     */
    public static ProtectedDialog showWithOkListener(Context context, InputType type, String title, String code, OkListener listener) {
        return new ProtectedDialog(context, type, title, "", "", "", code, listener);
    }

    /**
     * Here code is passed in the tertiaryText position, and message stays empty.
     */
    public static ProtectedDialog showWithBareListener(Context context, InputType type, String title, String code, BareListener listener) {
        return new ProtectedDialog(context, type, title, "", "", code, "", listener);
    }

    /**
     * code becomes the initial content of the text field for the text types, and allowMessage
     * becomes the blocking flag.
     */
    public static ProtectedDialog showWithFlag(Context context, InputType type, String title, String code, boolean allowMessage, OkValidatedListener listener) {
        return new ProtectedDialog(context, type, title, code, "", "", "", allowMessage, listener);
    }

    /**
     * allowEmpty is assigned after the constructor returns, that is after show(). This works
     * because it is read only when OK is pressed.
     */
    public static ProtectedDialog showFull(Context context, InputType type, String title, String code,
                                           String hintTextmessage, boolean emojiEnabled, boolean allowEmpty,
                                           View messageContainer, OkValidatedListener okListener) {
        ProtectedDialog dialog = new ProtectedDialog(context, type, title, code, hintTextmessage, emojiEnabled, messageContainer, okListener);
        dialog.allowEmpty = allowEmpty;
        return dialog;
    }

    /**
     * Fits the soft-keyboard-open callback, and the int it receives is ignored.
     */
    private static void doNothing(int ignored) {
    }

    /**
     * Click handler for the text types. It reads textInput rather than the email, phone or code
     * field, so it fits only those types. A valid entry is passed on trimmed and the dialog stays
     * open for the listener to close, while a failed check leaves the message shown by
     * validateInput.
     */
    private void onOkClick(View v) {
        if (okListener != null) {
            if (validateInput()) {
                String text = textInput.getText().toString().trim();
                okListener.onOkClicked(this, text);
            }
        } else {
            dismiss();

        }

    }

    /**
     * No-op callbacks for the emoji builder's backspace and emoji-click hooks.
     */
    private static void handleEmojiClick(View v) {
    }

    private static void handleEmojiIcon(EmojiImageView emojiImageView, com.vanniktech.emoji.emoji.Emoji onDrawableLoadedListener) {
        // do nothing
    }

    /**
     * Called when the popup is dismissed: the button returns to the emoji icon.
     */
    private void showEmojiIcon() {
        emoticonButton.setImageResource(R.drawable.ic_insert_emoticon_blue_24dp);
    }

    /**
     * emojiPopup is built only when emojiEnabled, and only in that case does the button get this
     * handler, so the popup exists whenever this runs.
     */
    private void onEmoticonClick(View v) {
        emojiPopup.toggle();
    }

    /**
     * Called when the popup is shown: the button offers the keyboard instead.
     */
    private void showKeyboardIcon() {
        emoticonButton.setImageResource(R.drawable.ic_keyboard_blue_24dp);
    }

    /**
     * Clears earlier messages first, so at most one error is visible, and null or empty input only
     * clears. The 4 dp start margin is converted to pixels (e.g. 8 px on a density-2 screen),
     * while the padding of 5 is raw pixels.
     */
    public void showError(String error) {
        errorsLayout.removeAllViews();
        if (error != null && !error.isEmpty()) {
            TextView errorView = new TextView(context);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int variedMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics()));
            lparams.setMarginStart(variedMargin);

            errorView.setLayoutParams(lparams);
            errorView.setTextColor(ColorPalette.orange);
            errorView.setTypeface(Typeface.DEFAULT_BOLD);
            errorView.setPadding(5, 5, 5, 5);

            errorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            errorView.setText(error);
            errorsLayout.addView(errorView);
        }
    }

    /**
     * Checks only the field for the current type, shows a message for the first rule broken and
     * returns false. When the checks pass, most branches fall through to clear errors and return
     * true. USERNAME clears and returns inside its own branch, and TEXTLARGE with allowEmpty
     * returns true without clearing.
     */
    public boolean validateInput() {
        if (type.equals(InputType.ADDBlACKLIST)) {
            // Lowercased and trimmed before matching Patterns.EMAIL_ADDRESS, whereas BYEMAIL below
            // only trims. Text without an @ fails the pattern.
            String email = emailInput.getText().toString().toLowerCase().trim();
            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showError(context.getString(R.string.entry_valid_email));
                return false;

            }
        } else if (type.equals(InputType.BYEMAIL)) {
            String email = emailInput.getText().toString().trim();
            if (email.isEmpty()) {
                showError("Debes escribir algo");
                return false;
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                String errorMessage = "Debes escribir una dirección de correo válida. Ejemplo: nombre@correo.example";
                showError(errorMessage);
                return false;
            }

        } else if (type.equals(InputType.BYPHONE)) {
            // An empty string fails both tests, so one message covers both cases.
            String phoneNumber = phoneInput.getText().toString().trim();
            if (phoneNumber.isEmpty() || !Patterns.PHONE.matcher(phoneNumber).matches()) {
                showError(context.getString(R.string.entry_valid_number));
                return false;
            }

        } else if (type.equals(InputType.ADDPROTECTEDCHAT)) {
            // Three checks run in order: empty, shorter than 4, then Patterns.PHONE. For example,
            // "12" stops at the length check, and "12ab" passes the length check but fails the
            // pattern. The pattern also admits separators, so "12-34" passes.
            String code = codeInput.getText().toString().trim();
            if (code.isEmpty()) {
                showError("Debes escribir algo");
                return false;
            } else if (code.length() < 4) {
                showError("Debes escribir algo con al menos 4 caracteres");
                return false;

            } else if (!Patterns.PHONE.matcher(code).matches()) {
                String message = "Debes solo números";
                showError(message);
                return false;
            }

        } else if (type.equals(InputType.TEXT)) {
            // Length is counted after trimming: "  ab " becomes "ab", 2 characters, and fails.
            String text = textInput.getText().toString().trim();
            if (text.isEmpty()) {
                showError("Debes escribir algo");
                return false;
            } else if (text.length() < 3) {
                showError("Debes escribir algo con al menos 3 caracteres");
                return false;

            }

        } else if (type.equals(InputType.PASSWORD)) {
            String text = textInput.getText().toString().trim();
            if (text.isEmpty()) {
                showError("Entre una contraseña válida");
                return false;
            }
        } else if (type.equals(InputType.USERNAME)) {
            // Rejects any name containing @, a double quote, or siju or sijú. Lowercasing makes
            // those two checks case-insensitive, so "MiSiju" is rejected.
            String text = textInput.getText().toString().trim();
            String email = text + "@nauta.cu";
            boolean valid = true;
            if (text.isEmpty()) {
                showError("Debes un nombre");
                return false;
            }
            if (text.contains("@") || text.contains("\"") || text.toLowerCase().contains("siju") || text.toLowerCase().contains("sijú")) {
                showError("No parece ser un nombre válido");
                return false;
            } else {
                showError(null);
                return valid;
            }

        } else if (type.equals(InputType.TEXTLARGE) ) {
            // With allowEmpty, any content passes, including blank.
            if (!allowEmpty) {
                String text = textInput.getText().toString().trim();
                if (text.isEmpty()) {
                    showError("Debes escribir algo");
                    return false;
                }
            } else {
                return true;
            }
        } else {
            // other types are accepted without clearing the shown errors
            return true;
        }
        // Reached only after a branch's checks all pass, and clears any earlier message.
        showError(null);
        return true;
    }

    /**
     * Runs inside show() from the constructor, so it sees the fields the constructor set before
     * that call. It inflates the layout, looks up every view, then configures one input section
     * for the current InputType. Each branch makes one section visible, inserts the shared
     * codeTitle label at index 0 of that section so it sits above the field, and installs the OK
     * handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.x00011011111);
        // dp values converted to pixels: 13 for the label's top margin, 24 for the OK button's top
        // margin and 12 for its padding.
        int topMargin2 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, context.getResources().getDisplayMetrics()));
        int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics()));
        int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()));
        themeHelper = new UserSettings(context, SijuApplication.getInstance().getPrefs());
        titleView = (TextView) findViewById(R.id.postItTitle);

        emailLayout = (LinearLayout) findViewById(R.id.ll_email);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_phone);
        errorsLayout = (LinearLayout) findViewById(R.id.ll_errors);
        codeLayout = (LinearLayout) findViewById(R.id.ll_code);
        textLayout = (LinearLayout) findViewById(R.id.ll_text);
        emailInput = (EditText) findViewById(R.id.txt_email);
        phoneInput = (EditText) findViewById(R.id.txt_phone);
        codeInput = (EditText) findViewById(R.id.txt_code);
        closeIcon = (ImageView) findViewById(R.id.icon_close);
        textInput = (EmojiEditText) findViewById(R.id.txt_name);
        //the views
        emoticonButton = (ImageButton) findViewById(R.id.btnEmoticons);
        container = (RelativeLayout) findViewById(R.id.rl_container);
        textShadow = findViewById(R.id.shadow_text);
        emailShadow = findViewById(R.id.shadow_email);
        codeShadow = findViewById(R.id.shadow_code);
        phoneShadow = findViewById(R.id.shadow_phone);
        // Touching the outer container or the close icon dismisses the dialog without validation
        // or any listener call.
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        titleView.setText(title);

        // The light style gets mist backgrounds and the light gradients; any other stored style
        // gets graphite and the dark ones.
        if (themeHelper.getThemeStyle() == R.style.AppThemeLight) {
            emailInput.setBackgroundColor(ColorPalette.mist);
            phoneInput.setBackgroundColor(ColorPalette.mist);
            codeInput.setBackgroundColor(ColorPalette.mist);
            textInput.setBackgroundColor(ColorPalette.mist);
            textShadow.setBackgroundResource(R.drawable.gradiente_textview);
            emailShadow.setBackgroundResource(R.drawable.gradiente_textview);
            codeShadow.setBackgroundResource(R.drawable.gradiente_textview);
            phoneShadow.setBackgroundResource(R.drawable.gradiente_textview);

        } else {
            emailInput.setBackgroundColor(ColorPalette.graphite);
            phoneInput.setBackgroundColor(ColorPalette.graphite);
            codeInput.setBackgroundColor(ColorPalette.graphite);
            textInput.setBackgroundColor(ColorPalette.graphite);
            textShadow.setBackgroundResource(R.drawable.gradiente_textview_dark);
            emailShadow.setBackgroundResource(R.drawable.gradiente_textview_dark);
            codeShadow.setBackgroundResource(R.drawable.gradiente_textview_dark);
            phoneShadow.setBackgroundResource(R.drawable.gradiente_textview_dark);

        }

        Button buttonOK = (Button) findViewById(R.id.okButton);
        buttonOK.setTextColor(ColorPalette.white);
        buttonOK.setBackgroundResource(R.drawable.bg_botton_rectangle_blue_blue_dark);
        buttonOK.setPadding(padding, padding, padding, padding);
        // Cast to LinearLayout.LayoutParams, so the button's parent in the layout must be a
        // LinearLayout.
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) buttonOK.getLayoutParams();
        params1.setMargins(0, margin, 0, 0);
        buttonOK.setLayoutParams(params1);
        buttonOK.setTypeface(buttonOK.getTypeface(), Typeface.BOLD);
        // One label for all branches. Each branch adds it once, since a view can have only one
        // parent.
        TextView codeTitle = new TextView(new ContextThemeWrapper(context, R.style.TextViewGray_Title), null, 0);
        CalligraphyUtils.applyFontToTextView(context, codeTitle, "fonts/MyriadPro-Regular.ttf");
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(0, topMargin2, 0, 0);
        codeTitle.setGravity(Gravity.START);
        codeTitle.setLayoutParams(lparams);


        // ADDBlACKLIST and BYEMAIL call okListener with the email text, and BYPHONE with the phone
        // text, so they need an OkValidatedListener.
        if (type == InputType.ADDBlACKLIST) {
            phoneLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.GONE);
            buttonOK.setText(R.string.Add);
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (okListener != null) {
                        if (validateInput()) {
                            String text = emailInput.getText().toString().trim();
                            okListener.onOkClicked(ProtectedDialog.this, text);
                        }
                    } else {
                        dismiss();

                    }
                }
            });
            emailLayout.addView(codeTitle, 0);
            codeTitle.setText("Correo electrónico");
        } else if (type == InputType.ADDPROTECTEDCHAT) {
            emailLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.GONE);
            buttonOK.setText(R.string.aceptar);
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (simpleOkListener != null) {
                        if (validateInput()) {
                            String text = codeInput.getText().toString().trim();
                            simpleOkListener.onOkClicked(ProtectedDialog.this, text);
                        }

                    } else {
                        dismiss();

                    }

                }
            });
            codeLayout.addView(codeTitle, 0);
            codeTitle.setText("Código");
        } else if (type == InputType.BYEMAIL) {

            phoneLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.GONE);
            buttonOK.setText(R.string.Add);
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (okListener != null) {
                        if (validateInput()) {
                            String text = emailInput.getText().toString().trim();
                            okListener.onOkClicked(ProtectedDialog.this, text);
                        }

                    } else {
                        dismiss();

                    }
                }
            });
            emailLayout.addView(codeTitle, 0);
            codeTitle.setText("Correo electrónico");


        } else if (type == InputType.BYPHONE) {
            emailLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
            codeLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            buttonOK.setText(R.string.aceptar);
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (okListener != null) {
                        if (validateInput()) {
                            String text = phoneInput.getText().toString().trim();
                            okListener.onOkClicked(ProtectedDialog.this, text);
                        }
                    } else {
                        dismiss();
                    }
                }
            });
            phoneLayout.addView(codeTitle, 0);
            codeTitle.setText(R.string.phone_number);
        } else if (type == InputType.BYCREDIT) {
            emailLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.GONE);
            buttonOK.setText(R.string.aceptar);
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (simpleOkListener != null) {
                        if (validateInput()) {
                            String text = codeInput.getText().toString().trim();
                            simpleOkListener.onOkClicked(ProtectedDialog.this, text);
                        }
                    } else {
                        dismiss();
                    }
                }
            });
            codeLayout.addView(codeTitle, 0);
            codeTitle.setText("Código para transferencia de saldo");
        } else if (type == InputType.TEXT || type == InputType.PASSWORD || type == InputType.TEXTLARGE || type == InputType.USERNAME) {
            textInput.setText(initialText);
            textInput.setHint(hintText);
            emailLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.VISIBLE);
            textLayout.addView(codeTitle, 0);
            if (type == InputType.PASSWORD) {
                //hide the password
                textInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Moves the cursor to the end of any initial text after the input type has
                // changed.
                textInput.setSelection(textInput.getText().length());
                codeTitle.setText("Contraseña");
            }
            if (type == InputType.TEXTLARGE) {
                //multi-line input

                textInput.setMinLines(3);
                textInput.setMaxLines(5);
                codeTitle.setText("");

            }
            if (emojiEnabled) {
                //emoticon is there or not

                emoticonButton.setVisibility(View.VISIBLE);
                // Built only when emoji are enabled. Otherwise emojiPopup stays null and the
                // emoticon button is hidden. The popup is rooted in the owner activity's window:
                // emoji 0.5.1 casts the root view's own context to Activity, which a dialog's
                // views (themed wrapper context) are not.
                emojiPopup = com.vanniktech.emoji.EmojiPopup.Builder
                        .fromRootView(getOwnerActivity().findViewById(android.R.id.content))
                        .setOnEmojiBackspaceClickListener((com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener) ProtectedDialog::handleEmojiClick)
                        .setOnEmojiClickListener(ProtectedDialog::handleEmojiIcon)
                        .setOnEmojiPopupShownListener((com.vanniktech.emoji.listeners.OnEmojiPopupShownListener) this::showKeyboardIcon)
                        .setOnSoftKeyboardOpenListener((com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener) ProtectedDialog::doNothing)
                        .setOnEmojiPopupDismissListener((com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener) this::showEmojiIcon)
                        .setOnSoftKeyboardCloseListener(new com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener() {
                            @Override
                            public void onKeyboardClose() {
                                // Closing the soft keyboard also closes the emoji popup.
                                emojiPopup.dismiss();
                            }
                        })
                        .build(textInput);
                emoticonButton.setOnClickListener(this::onEmoticonClick);
            } else {
                emoticonButton.setVisibility(View.GONE);
            }

            textInput.setImeOptions(EditorInfo.IME_ACTION_GO);
            buttonOK.setText(R.string.Save);
            // Text types go through onOkClick, which needs the okListener given by showWithFlag or
            // showFull.
            buttonOK.setOnClickListener(this::onOkClick);

        }
    }


    /**
     * Called by the ADDPROTECTEDCHAT and BYCREDIT buttons with the trimmed code. It has the same
     * signature as OkValidatedListener but is held in a separate field.
     */
    public interface OkListener {
        void onOkClicked(ProtectedDialog m, String code);

    }

    /**
     * Called after validateInput passes, for the email, phone and text types, with the trimmed
     * text of the visible field.
     */
    public interface OkValidatedListener {
        void onOkClicked(ProtectedDialog m, String code);
    }

    /**
     * Declares no methods, and a dialog built with it only dismisses on OK.
     */
    public interface BareListener {

    }


    /**
     * Selects the visible section in onCreate and the rules in validateInput. BYPHONE uses the
     * phone field, BYEMAIL and ADDBlACKLIST the email field, and ADDPROTECTEDCHAT and BYCREDIT the
     * code field. TEXT, PASSWORD, USERNAME and TEXTLARGE use the text field.
     */
    public enum InputType {
        BYPHONE,
        BYEMAIL,
        ADDBlACKLIST,
        ADDPROTECTEDCHAT,
        BYCREDIT,
        TEXT,
        PASSWORD,
        USERNAME,
        TEXTLARGE
    }
}
