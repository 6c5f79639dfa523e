/*
 * Wraps the To, Cc and Bcc token fields of the compose screen, the wrappers that show or hide the
 * Cc and Bcc rows, and an animator that switches between two children. RecipientManager reads and
 * writes the fields through it, and it forwards user input back to that manager. Label and
 * expander clicks become focus or expand requests, focus gains mark the last focused field, and
 * token changes become per-field callbacks. setRecipientManager must run before any click or focus
 * event, because those handlers call the manager without a null check.
 */
package com.elvotra.siju;

import android.app.LoaderManager;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.elvotra.siju.nauta.R;

import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;

/**
 * Acts as the click and focus listener for its own views and tells them apart by view id.
 */
public class RecipientFieldsController
implements View.OnClickListener, View.OnFocusChangeListener {
  /**
   * Set only through setRecipientManager; the token listeners keep their own final reference to
   * the same manager.
   */
  private RecipientManager listener;
  private final ComposeActivity activity;
  private final RecipientTokenView toField;
  private final RecipientTokenView ccField;
  private final RecipientTokenView bccField;
  private final View ccWrapper;
  private final View bccWrapper;
  private final ViewAnimator expanderContainer;

  /**
   * Looks up every view by id in the activity, so the activity's layout must already be set. A
   * missing id gives null and fails on the first call made on it. All three labels are colored
   * white and made clickable.
   */
  public RecipientFieldsController(ComposeActivity context) {
    activity = context;

    toField = (RecipientTokenView) context.findViewById(R.id.to);
    ccField = (RecipientTokenView) context.findViewById(R.id.cc);
    bccField = (RecipientTokenView) context.findViewById(R.id.bcc);

    ccWrapper = context.findViewById(R.id.cc_wrapper);
    bccWrapper = context.findViewById(R.id.bcc_wrapper);
    expanderContainer = (ViewAnimator) context.findViewById(R.id.recipient_expander_container);

    // Focus listeners let the manager record which field gained focus last.
    toField.setOnFocusChangeListener(this);
    ccField.setOnFocusChangeListener(this);
    bccField.setOnFocusChangeListener(this);

    // Expander and label clicks are routed to onClick below.
    context.findViewById(R.id.recipient_expander).setOnClickListener(this);
    TextView
            toLabel=(TextView)context.findViewById(R.id.to_label);
    TextView ccLabel=(TextView)context.findViewById(R.id.cc_label);
    TextView bccLabel=(TextView)context.findViewById(R.id.bcc_label);
    toLabel.setTextColor(ColorPalette.white);
    ccLabel.setTextColor(ColorPalette.white);
    bccLabel.setTextColor(ColorPalette.white);


    toLabel.setOnClickListener(this);
    ccLabel.setOnClickListener(this);
    bccLabel.setOnClickListener(this);
  }

  public void focusTo() {
    toField.requestFocus();
  }

  public void setLoaderManager(LoaderManager manager) {
    toField.setLoaderManager(manager);
    ccField.setLoaderManager(manager);
    bccField.setLoaderManager(manager);
  }

  public void addTextWatcher(TextWatcher watcher) {
    toField.addTextChangedListener(watcher);
    ccField.addTextChangedListener(watcher);
    bccField.addTextChangedListener(watcher);
  }

  /**
   * Passing null detaches all three token listeners. A non-null manager gets one listener per
   * field, so each token add, remove or edit calls the matching To, Cc or Bcc method on it.
   */
  public void setRecipientManager(final RecipientManager recipientManager) {
    listener=recipientManager;
    if(listener==null){
      toField.setTokenListener(null);
      ccField.setTokenListener(null);
      bccField.setTokenListener(null);
    }else{

      toField.setTokenListener(new RecipientTokenView.TokenListener<RecipientTokenView.RecipientToken>() {
        @Override
        public void onTokenAdded(RecipientTokenView.RecipientToken token) {
          recipientManager.onToTokenAdded();
        }

        @Override
        public void onTokenRemoved(RecipientTokenView.RecipientToken token) {
          recipientManager.onToTokenRemoved();
        }

        @Override
        public void onTokenEdited(RecipientTokenView.RecipientToken token) {
          recipientManager.onToTokenEdited();
        }
      });


      ccField.setTokenListener(new RecipientTokenView.TokenListener<RecipientTokenView.RecipientToken>() {
        @Override
        public void onTokenAdded(RecipientTokenView.RecipientToken token) {
          recipientManager.onCcTokenAdded();
        }

        @Override
        public void onTokenRemoved(RecipientTokenView.RecipientToken token) {
          recipientManager.onCcTokenRemoved();
        }

        @Override
        public void onTokenEdited(RecipientTokenView.RecipientToken token) {
          recipientManager.onCcTokenEdited();
        }
      });


      bccField.setTokenListener(new RecipientTokenView.TokenListener<RecipientTokenView.RecipientToken>() {
        @Override
        public void onTokenAdded(RecipientTokenView.RecipientToken token) {
          recipientManager.onBccTokenAdded();
        }

        @Override
        public void onTokenRemoved(RecipientTokenView.RecipientToken token) {
          recipientManager.onBccTokenRemoved();
        }

        @Override
        public void onTokenEdited(RecipientTokenView.RecipientToken token) {
          recipientManager.onBccTokenEdited();
        }
      });
    }
  }


  /**
   * Picks the field that matches the type; any type other than TO, CC or BCC returns without
   * adding tokens.
   */
  public void addRecipients(Message.RecipientType type, RecipientTokenView.RecipientToken... tokens) {
    RecipientTokenView field;
    if (type.equals(Message.RecipientType.TO)) {
      field = toField;
    } else if (type.equals(Message.RecipientType.CC)) {
      field = ccField;
    } else if (type.equals(Message.RecipientType.BCC)) {
      field = bccField;
    } else {
      return;
    }
    field.addTokens(tokens);
  }

  public void setCcVisible(boolean visible) {
    // Uses GONE rather than INVISIBLE, so a hidden row takes no space.
    ccWrapper.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void focusCc() {
    ccField.requestFocus();
  }

  public void setBccVisible(boolean visible) {
    bccWrapper.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void focusBcc() {
    bccField.requestFocus();
  }

  /**
   * Shows child 0 when expanded and child 1 otherwise; for example, setExpanded(false) shows child
   * 1. A repeat call with the same value leaves the animator untouched because that child is
   * already displayed.
   */
  public void setExpanded(boolean expanded) {
    int expandedIndex = (expanded) ? 0 : 1;
    if (expanderContainer.getDisplayedChild()!= expandedIndex) {
      expanderContainer.setDisplayedChild(expandedIndex);
    }
  }

  public boolean isCcVisible() {
    // Only VISIBLE counts, so a row set INVISIBLE would read as hidden.
    return ccWrapper.getVisibility() == View.VISIBLE;
  }

  public boolean isBccVisible() {
    return bccWrapper.getVisibility() == View.VISIBLE;
  }

  public void showNoRecipientsError() {
    toField.setError(toField.getContext().getString(R.string.message_compose_error_no_recipients));
  }

  public List<InternetAddress> getToRecipients() {
    // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or remove
    // entries.
    return Arrays.asList(toField.getAddresses());
  }

  public List<InternetAddress> getCcRecipients() {
    return Arrays.asList(ccField.getAddresses());
  }

  public List<InternetAddress> getBccRecipients() {
    return Arrays.asList(bccField.getAddresses());
  }

  /**
   * The token view itself answers the incomplete and pending checks.
   */
  public boolean hasIncompleteTo() {
    return toField.hasIncompleteToken();
  }

  public boolean hasIncompleteCc() {
    return ccField.hasIncompleteToken();
  }

  public boolean hasIncompleteBcc() {
    return bccField.hasIncompleteToken();
  }

  public boolean hasPendingTo() {
    return toField.hasPendingText();
  }

  public boolean hasPendingCc() {
    return ccField.hasPendingText();
  }

  public boolean hasPendingBcc() {
    return bccField.hasPendingText();
  }


    /**
     * Each case forwards to the manager: the expander asks for both rows to be shown, and a label
     * moves focus to its field. Other ids do nothing.
     */
    @Override
    public void onClick(View v) {
      switch (v.getId()){
        case R.id.recipient_expander:{
          listener.expandRecipients();
        }break;
        case R.id.to_label:{
          listener.focusToField();

        }break;
        case R.id.cc_label:{
          listener.focusCcField();
        }break;
        case R.id.bcc_label:{
          listener.focusBccField();
        } break;
        default:break;
      }
    }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // Only focus gains are recorded; losing focus changes nothing, so the last field to gain focus
    // stays marked.
    if (!hasFocus) {
      return;
    }

    switch (v.getId()){
      case R.id.to:
        listener.markToFocused();
        break;
      case R.id.cc:
        listener.markCcFocused();
        break;
      case R.id.bcc:
        listener.markBccFocused();
        break;
      default:break;
    }
  }

  /**
   * The three incomplete-recipient errors share one message and differ only in which field shows
   * it.
   */
  public void showIncompleteToError() {
    toField.setError(toField.getContext().getString(R.string.compose_error_incomplete_recipient));
  }

  public void showIncompleteCcError() {
    ccField.setError(ccField.getContext().getString(R.string.compose_error_incomplete_recipient));
  }

  public void showIncompleteBccError() {
    bccField.setError(bccField.getContext().getString(R.string.compose_error_incomplete_recipient));
  }

  public void showContactNotFound() {
    // Reported as a long toast on the activity rather than as an error on a field.
    Toast.makeText(activity, R.string.error_contact_address_not_found, Toast.LENGTH_LONG)
            .show();
  }
}
