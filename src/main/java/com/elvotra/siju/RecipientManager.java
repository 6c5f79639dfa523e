/*
 * Keeps the recipient lists of a message being composed and checks them before sending. It fills
 * the To, Cc and Bcc fields from picked contacts, intents, saved snapshots, an existing message or
 * reply rules. Addresses pass through an AddressLoader that turns them into tokens for
 * RecipientFieldsController, which reports token changes, clicks and focus back here. Adding Cc or
 * Bcc addresses shows that row, and each change of row visibility made here is followed by
 * updateExpander. lastFocusedType tracks the field used last and is written into saved state.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class RecipientManager {
  private final Context context;
  private final RecipientFieldsController recipientFields;
  private final RecipientErrorListener errorListener;
  private ReplyRecipientResolver addressResolver;
  /**
   * Starts at TO and goes back to TO when the Cc or Bcc row it names is hidden for being empty.
   */
  private Message.RecipientType lastFocusedType = Message.RecipientType.TO;
  /**
   * Null until hasContactPicker first runs; after that it holds the cached answer.
   */
  private Boolean contactPickerAvailable;
  private UserSettings account;


    /**
     * Registers itself with the fields controller first, so token, click and focus events reach
     * this instance from then on.
     */
    public RecipientManager(Context context, LoaderManager loaderManager,
                            RecipientFieldsController recipientFields,
                            UserSettings account,
                            ReplyRecipientResolver addressResolver,
                            RecipientErrorListener errorListener) {
        this.recipientFields = recipientFields;
        this.context = context;
        this.addressResolver = addressResolver;
        this.errorListener = errorListener;

        recipientFields.setRecipientManager(this);
        recipientFields.setLoaderManager(loaderManager);

        setAccount(account);
  }

  /**
   * Maps request codes 1, 2 and 3 to TO, CC and BCC; for example, code 2 gives CC. Any other code
   * throws, and onActivityResult passes only those three.
   */
  private static Message.RecipientType parseRecipientType(int requestCode) {
    switch (requestCode) {
      case 1:
        return Message.RecipientType.TO;
      case 2:
        return Message.RecipientType.CC;
      case 3:
        return Message.RecipientType.BCC;
      default:
        throw new AssertionError("Unhandled case: " + requestCode);
    }
  }


  /**
   * Loads the contact behind the URI and adds only the first token found. deliverResult calls
   * onAddressesLoaded directly, so the tokens arrive without a loader manager. An empty result
   * shows the contact-not-found toast.
   */
  private void addRecipientsFromUri(final Message.RecipientType type, Uri contactUri) {
    new AddressLoader(context, contactUri, false) {
      @Override
      public void onAddressesLoaded(List<RecipientTokenView.RecipientToken> tokens) {
        if (tokens.isEmpty()) {
          recipientFields.showContactNotFound();
        } else {
          RecipientTokenView.RecipientToken token = tokens.get(0);
          recipientFields.addRecipients(type, token);
          stopLoading();
          abandon();
        }
      }

      @Override
      public void deliverResult(List<RecipientTokenView.RecipientToken> tokens) {
        onAddressesLoaded(tokens);
      }
    }.startLoading();
  }


  /**
   * Unlike the URI path, this adds every token produced, then stops and abandons the loader after
   * its single delivery.
   */
  private void addRecipientsFromAddresses(final Message.RecipientType type,
                                          final InternetAddress... addresses) {
    new AddressLoader(context, addresses) {
      @Override
      public void onAddressesLoaded(List<RecipientTokenView.RecipientToken> tokens) {
        RecipientTokenView.RecipientToken[] tokenArray =
                tokens.toArray(new RecipientTokenView.RecipientToken[tokens.size()]);
        recipientFields.addRecipients(type, tokenArray);
        stopLoading();
        abandon();
      }

      @Override
      public void deliverResult(List<RecipientTokenView.RecipientToken> tokens) {
        onAddressesLoaded(tokens);
      }
    }.startLoading();
  }


  private static InternetAddress[] parseAddresses(List<String> addresses) {
    List<InternetAddress> parsedAddresses = new ArrayList<InternetAddress>(addresses.size());
    for (String address : addresses) {
      try {
        Collections.addAll(parsedAddresses, InternetAddress.parse(address));
      } catch (AddressException e) {
        e.printStackTrace();
      }
    }
    return parsedAddresses.toArray(new InternetAddress[parsedAddresses.size()]);
  }


  private static InternetAddress[] parseAddressStrings(String[] textAddresses) {
    return parseAddresses(Arrays.asList(textAddresses));
  }


  /**
   * Reads each header in its own try block, so a failure on To still lets Cc and Bcc load. A
   * missing header gives null, which the add methods ignore.
   */
  private void addRecipientsFromMessage(Message message) {
      /*
      Handle TO
       */
      try{
          InternetAddress[] toRecipients = (InternetAddress[]) message.getRecipients(Message.RecipientType.TO);
          addToRecipients(toRecipients);
      }catch (MessagingException x){
          x.printStackTrace();
      }




      /*
      Handle CC
       */
      try{
          InternetAddress[] ccRecipients = (InternetAddress[]) message.getRecipients(Message.RecipientType.CC);
          addCcRecipients(ccRecipients);
      }catch (MessagingException x){
          x.printStackTrace();
      }




      /*
      Handle BCC
       */
      try{
          InternetAddress[] bccRecipients=(InternetAddress[])message.getRecipients(Message.RecipientType.BCC);
          addBccRecipients(bccRecipients);
      }catch (MessagingException x){
          x.printStackTrace();
      }




  }


  private void addToRecipients(InternetAddress... recipients) {
    // Null or empty input adds nothing, and the To row has no visibility toggle to change.
    if (recipients != null && recipients.length > 0) {
      addRecipientsFromAddresses(Message.RecipientType.TO, recipients);
    }
  }


  /**
   * Cc recipients always make the Cc row visible, as Bcc recipients do for the Bcc row.
   */
  private void addCcRecipients(InternetAddress... recipients) {
    if (recipients != null && recipients.length > 0) {
      addRecipientsFromAddresses(Message.RecipientType.CC, recipients);
      recipientFields.setCcVisible(true);
      updateExpander();
    }
  }


  /**
   * Hides each row whose field is now empty and moves the focus mark back to TO if it named that
   * row. For example, removing the last Cc token while Cc was focused hides Cc and sets
   * lastFocusedType to TO.
   */
  private void refreshRecipientFields() {
    if (recipientFields.getCcRecipients().isEmpty()) {
      recipientFields.setCcVisible(false);

      if (lastFocusedType == Message.RecipientType.CC) {
        lastFocusedType = Message.RecipientType.TO;
      }
    }

    if (recipientFields.getBccRecipients().isEmpty()) {
      recipientFields.setBccVisible(false);

      if (lastFocusedType == Message.RecipientType.BCC) {
                lastFocusedType = Message.RecipientType.TO;
            }
        }

        updateExpander();
    }

    /**
     * Expanded unless both rows are visible: with Cc shown and Bcc hidden, bothVisible is false
     * and setExpanded(true) follows.
     */
    private void updateExpander() {
        boolean bothVisible = recipientFields.isCcVisible() && recipientFields.isBccVisible();
        recipientFields.setExpanded(!bothVisible);
    }

    /**
     * Resolves the contact-pick intent against installed activities once per instance; later calls
     * return the cached Boolean.
     */
    private boolean hasContactPicker() {
        if (contactPickerAvailable == null) {
            FriendStore contacts = FriendStore.newInstance(context);
            Intent contactPicker = contacts.pickEmailContactIntent();

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(contactPicker, 0);

            contactPickerAvailable = !resolveInfos.isEmpty();
        }

        return contactPickerAvailable;
    }

    public List<InternetAddress> getToAddresses() {
        return recipientFields.getToRecipients();
    }

    /**
     * Ignores request codes outside 1 to 3, cancelled results and results without data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();

                    Message.RecipientType type = parseRecipientType(requestCode);
                    addRecipientsFromUri(type, uri);
                }

                break;
            }
        }
    }

    /**
     * Reads the standard mail extras as string arrays and skips any that are absent. Each present
     * extra is parsed and added to its row, and Cc or Bcc rows appear when they get addresses.
     */
    public void addRecipientsFromIntent(Intent data) {
        String[] email = data.getStringArrayExtra(Intent.EXTRA_EMAIL);
        String[] cc = data.getStringArrayExtra(Intent.EXTRA_CC);
        String[] bcc = data.getStringArrayExtra(Intent.EXTRA_BCC);

        if (email != null) {
            addToRecipients(parseAddressStrings(email));
        }

        if (cc != null) {
            addCcRecipients(parseAddressStrings(cc));
        }

        if (bcc != null) {
            addBccRecipients(parseAddressStrings(bcc));
        }
    }

    /**
     * getBoolean gives false for a missing key, so a bundle without these entries hides both rows.
     */
    public void restoreState(Bundle savedInstanceState) {
        boolean ccShown = savedInstanceState.getBoolean("state:ccShown");
        recipientFields.setCcVisible(ccShown);

        boolean bccShown = savedInstanceState.getBoolean("state:bccShown");
        recipientFields.setBccVisible(bccShown);

        updateExpander();
    }

    public void prepareMenu(Menu menu) {
        hasContactPicker();
    }

    /**
     * Uses the same add path as the other sources: null or empty lists are ignored, and Cc or Bcc
     * addresses show their row.
     */
    public void restoreRecipients(RecipientSnapshot snapshot) {
        addToRecipients(snapshot.getTo());
        addCcRecipients(snapshot.getCc());
        addBccRecipients(snapshot.getBcc());
    }

    public void setAccount(UserSettings account) {
    this.account = account;
  }


  public void loadRecipients(Message message) {
    addRecipientsFromMessage(message);
  }


  /**
   * Fills only To and Cc. The account goes to both resolver calls, but only reply-all uses it, to
   * leave out the account's own addresses.
   */
  public void setReplyRecipients(final Message message, final boolean replyAll) {
    ReplyRecipientResolver.RecipientLists recipients;
    if (replyAll) {
      recipients = addressResolver.getReplyAllRecipients(message, account);
    } else {
      recipients = addressResolver.getReplyRecipients(message, account);
    }

    addToRecipients(recipients.to);
    addCcRecipients(recipients.cc);
  }


  /**
   * The Bcc row is made visible whenever at least one address arrives.
   */
  private void addBccRecipients(InternetAddress... recipients) {
    if (recipients != null && recipients.length > 0) {
      addRecipientsFromAddresses(Message.RecipientType.BCC, recipients);

      recipientFields.setBccVisible(true);
      updateExpander();
    }
  }

    public List<InternetAddress> getCcAddresses() {
        return recipientFields.getCcRecipients();
    }

    public void saveState(Bundle outState) {
        outState.putBoolean("state:ccShown", recipientFields.isCcVisible());
        outState.putBoolean("state:bccShown", recipientFields.isBccVisible());
        outState.putString("state:lastFocusedType", lastFocusedType.toString());
    }

    public List<InternetAddress> getBccAddresses() {
        return recipientFields.getBccRecipients();
    }

    /**
     * Returns true when there is an error, not when the recipients are valid. Incomplete tokens
     * are checked in To, then Cc, then Bcc, and only the first one found shows an error. If none
     * is found and all three lists are empty, the no-recipients error is shown.
     */
    public boolean validateRecipients() {
        recipientFields.hasPendingTo();
        recipientFields.hasPendingCc();
        recipientFields.hasPendingBcc();

        if (recipientFields.hasIncompleteTo()) {
            recipientFields.showIncompleteToError();
            return true;
        } else if (recipientFields.hasIncompleteCc()) {
            recipientFields.showIncompleteCcError();
            return true;
        } else if (recipientFields.hasIncompleteBcc()) {
            recipientFields.showIncompleteBccError();
            return true;
        }

        if (getToAddresses().isEmpty() && getCcAddresses().isEmpty() && getBccAddresses().isEmpty()) {
            recipientFields.showNoRecipientsError();
            return true;
        }

        return false;
  }

  void focusToField() {
    recipientFields.focusTo();
  }

  void focusCcField() {
    recipientFields.focusCc();
  }

  void focusBccField() {
    recipientFields.focusBcc();
  }

  /**
   * Shows both rows, after which updateExpander calls setExpanded(false).
   */
  void expandRecipients() {
    recipientFields.setCcVisible(true);
    recipientFields.setBccVisible(true);
    updateExpander();
  }

  /**
   * Every added, removed or edited token in any field notifies the error listener in the same way.
   */
  void onToTokenAdded() {
    errorListener.onRecipientError();
  }

  void onToTokenRemoved() {
    errorListener.onRecipientError();
  }

  void onToTokenEdited() {
    errorListener.onRecipientError();
  }

  void onCcTokenAdded() {
    errorListener.onRecipientError();
  }

  void onCcTokenRemoved() {
    errorListener.onRecipientError();
  }

  void onCcTokenEdited() {
    errorListener.onRecipientError();
  }

  void onBccTokenAdded() {
    errorListener.onRecipientError();
  }

  void onBccTokenRemoved() {
    errorListener.onRecipientError();
  }

  void onBccTokenEdited() {
    errorListener.onRecipientError();
  }

  /**
   * Called by the fields controller on focus gain; saveState writes the value to saved state.
   */
  void markToFocused() {
    lastFocusedType = Message.RecipientType.TO;
  }

  void markCcFocused() {
    lastFocusedType = Message.RecipientType.CC;
  }

  void markBccFocused() {
        lastFocusedType = Message.RecipientType.BCC;
    }

    /**
     * Recomputes row visibility from the current token lists; call it after tokens change so that
     * empty Cc or Bcc rows are hidden.
     */
    public void onRecipientsChanged() {
        refreshRecipientFields();
    }

    /**
     * Receives one callback for each token change in any field.
     */
    public interface RecipientErrorListener {
        public void onRecipientError();
    }
}
