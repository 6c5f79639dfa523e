package com.elvotra.siju;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Within this class the option flags and listeners are assigned only in the constructor and are
 * read later by onCreate and the click handlers. They must therefore hold their final values
 * before show() runs, and showing a different option set needs a new instance.
 */
public class MessageOptionsDialog extends Dialog {


    /**
     * Display width in pixels, read once from the context's display metrics when the dialog is
     * built.
     */
    int screenWidth;
    /**
     * Per-message chat callbacks. Neither factory sets this field, so it is non-null only when the
     * full constructor is called directly. It is read by the copy, delete, leave-group, reintent,
     * resend and details rows.
     */
    ChatListener chatListener;
    /**
     * Contact-level callbacks, set by createForEmail. They drive the delete, blacklist, favorite,
     * new-conversation, new-email and send-money rows, and every call passes the contact field,
     * which may be null.
     */
    EmailListener emailListener;
    /**
     * Whole-chat callbacks, which take only the dialog. When this field is non-null it also picks
     * the delete_conversacion label for the delete row, and it powers the delete, leave-group,
     * lock and favorite rows.
     */
    ChatOptionListener chatOptionListener;
    /**
     * Callbacks on the EmailMessage held in conversation, used by the delete and reintent rows. It
     * picks the delete_email label only when chatOptionListener is null.
     */
    ConversationListener conversationListener;
    /**
     * Message-list callbacks, set by createForChat. Depending on the callback, each call receives
     * either the whole messages list or its first entry.
     */
    MessageListener messageListener;
    /**
     * The first entry of messages, or null when the list is null or empty. The lock row is built
     * only when this is non-null, and the favorite row falls back to it when there is no contact.
     */
    Message2 selectedMessage;
    /**
     * Email conversation passed back to conversationListener. Both factories pass null here.
     */
    EmailMessage conversation;
    /**
     * May be null. When it is null, the blacklist row looks up address instead of the contact, and
     * the favorite row reads its state from selectedMessage.
     */
    com.github.tamir7.contacts.Contact contact;
    /**
     * Used for the blacklist lookup when contact is null, and forwarded unchanged to
     * onToggleBlacklist.
     */
    String address;
    /**
     * A fresh store is made per dialog in the constructor. Here it is only queried, to choose the
     * blacklist row's add or remove label.
     */
    FriendStore blacklistManager;
    /**
     * Stays null until onCreate assigns getContext(). styleOptionText and
     * LayoutBuilder.createOptionRow read this field, so they may run only from onCreate onward.
     */
    Context context;
    /**
     * Root view of the dialog content, found in onCreate. Every fade-in and fade-out animates this
     * view's alpha, so onCreate must run before show's fade or any dismiss path.
     */
    RelativeLayout parentLayout;
    private String title;
    /**
     * The tint colors go to the four circle backgrounds in tintIcons: accentTint to deleteCircle,
     * sendTint to sendCircle, favoriteTint to actionCircle and optionTint to copyCircle.
     */
    private int accentTint = ColorPalette.red;
    private int sendTint = ColorPalette.green;
    private int favoriteTint = ColorPalette.amber;
    private int optionTint = ColorPalette.teal;
    /**
     * Background color of the separators added after every row.
     */
    private int dividerColor = ColorPalette.fog;
    /**
     * Field initializers like these run after super(context, theme) returns, so getContext()
     * already yields the dialog's context when each icon is loaded.
     */
    private Drawable copyIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_content_copy_white_24dp);
    private Drawable deleteIcon =ContextCompat.getDrawable(getContext(), R.drawable.siju_icon_options_papelera);
    private Drawable resendIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_options_flechaenviar);
    private Drawable reintentIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_refresh_white_24dp);
    private Drawable detailsIcon = ContextCompat.getDrawable(getContext(), R.drawable.siju_icon_denunciar);
    private Drawable lockIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_lock_outline_white_24dp);
    private Drawable unlockIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_lock_open_white_24dp);
    private Drawable blockIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_block_white_24dp);
    private Drawable favoriteIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_black_24dp);
    private Drawable favoriteBorderIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_border_black_24dp);
    private Drawable smsIcon = ContextCompat.getDrawable(getContext(), R.drawable.siju_icon_sms);
    private Drawable emailIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_correo);
    /**
     * Loads the same drawable resource as blockIcon; only the row it is placed in differs.
     */
    private Drawable leaveGroupIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_block_white_24dp);
    private Drawable moneyIcon = ContextCompat.getDrawable(getContext(), R.drawable.siju_icon_options_money);
    private Drawable translateIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_translate_white_24dp);
    private Drawable replyIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_correo_flecharesponder_100px);
    private Drawable downloadIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_flechadownload);
    /**
     * All four circles load the same resource. tintIcons calls mutate() on each before tinting, so
     * that one circle's color does not spread to the others through the drawable state that loads
     * of the same resource share.
     */
    private Drawable deleteCircle = ContextCompat.getDrawable(getContext(), R.drawable.circle_blue);
    private Drawable sendCircle = ContextCompat.getDrawable(getContext(), R.drawable.circle_blue);
    private Drawable actionCircle = ContextCompat.getDrawable(getContext(), R.drawable.circle_blue);
    private Drawable copyCircle = ContextCompat.getDrawable(getContext(), R.drawable.circle_blue);



    /**
     * There is one flag per optional row. onCreate adds a row for each true flag in a fixed order:
     * copy, delete, leave group, reintent, resend, lock, blacklist, favorite, new conversation,
     * new email, send money, reply, translate, save to gallery, details.
     */
    private boolean showCopy;
    private boolean showDelete;
    private boolean showResend;
    private boolean showReintent;
    private boolean showDetails;
    private boolean showLeaveGroup;
    /**
     * Gates the lock/unlock row. That row also needs a non-null selectedMessage whose email is not
     * the hard-coded support address.
     */
    private boolean showLook;
    private boolean showFavorite;
    private boolean showBlacklist;
    /**
     * Holds the OR of the showNewConversation and showChannelConversation constructor arguments,
     * so either one turns the new-conversation row on.
     */
    private boolean showNewConversation;
    private boolean showNewEmail;
    private boolean showReply;
    private boolean showTranslate;
    private boolean showSendMoney;
    private boolean showSaveToGallery;

    /**
     * Null for createForEmail. The copy, reply, translate, save-to-gallery and new-conversation
     * message callbacks read messages.get(0), so any of those rows used with messageListener needs
     * a list with at least one entry.
     */
    List<Message2> messages;

    /**
     * Every field must be assigned before the final show() call, because show() runs onCreate
     * synchronously on first display. The context must be an AppCompatActivity, because it is cast
     * to one to become the owner activity.
     */
    public MessageOptionsDialog(Context context, String title, List<Message2> messages, EmailMessage conversation,
                                com.github.tamir7.contacts.Contact contact, String address,
                                boolean showCopy, boolean showDelete, boolean showResend, boolean showReintent,
                                boolean showLook, boolean showFavorite, boolean showBlacklist,
                                boolean showNewConversation, boolean showNewEmail, boolean showDetails,
                                boolean showLeaveGroup, boolean showSendMoney,
                                boolean showReply, boolean showTranslate, boolean showSaveToGallery,
                                boolean showChannelConversation,
                                ChatListener chatListener, ChatOptionListener chatOptionListener,
                                EmailListener emailListener, ConversationListener conversationListener,
                                MessageListener messageListener) {

        super(context, R.style.Theme_Dialog);

        // Any Context that is not an AppCompatActivity makes this cast throw ClassCastException
        // before the dialog is ever shown.
        setOwnerActivity((AppCompatActivity) context);
        // Back presses and taps outside the window cancel the dialog. Dialog.cancel ends in
        // dismiss(), so these routes also go through the overridden, fading dismiss.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // For example, a list of three messages yields its first entry, while a null or empty list
        // yields null; an empty list does not throw here.
        this.selectedMessage = messages != null && messages.size() > 0 ? messages.get(0) : null;
        this.messages = messages;
        this.conversation = conversation;
        this.contact = contact;
        this.address = address;
        // Each dialog creates its own store instance from the context. It is used only for the
        // blacklist label lookup in onCreate.
        this.blacklistManager = FriendStore.newInstance(context);

        this.chatListener = chatListener;
        this.emailListener = emailListener;
        this.chatOptionListener = chatOptionListener;
        this.conversationListener = conversationListener;
        this.messageListener = messageListener;

        this.showCopy = showCopy;
        this.showDelete = showDelete;
        this.showResend = showResend;
        this.showReintent = showReintent;
        this.showDetails = showDetails;
        this.showLeaveGroup = showLeaveGroup;
        this.showLook = showLook;
        this.showFavorite = showFavorite;
        this.showBlacklist = showBlacklist;
        // createForChat passes its showNewConversation argument into the showChannelConversation
        // slot, and this OR lets it still turn the new-conversation row on.
        this.showNewConversation = showNewConversation || showChannelConversation;
        this.showNewEmail = showNewEmail;
        this.showReply = showReply;
        this.showTranslate = showTranslate;
        this.showSendMoney = showSendMoney;
        this.showSaveToGallery = showSaveToGallery;

        this.title = title;

        // Must run before show(). onCreate installs the circle fields as row backgrounds, and on
        // API 21+ tintIcons replaces each field with its wrapped drawable, so the tinted objects
        // have to be in place first.
        tintIcons();

        // Runs last. Dialog.show() calls onCreate on first display, which reads every flag,
        // listener and data field assigned above, so a caller gets a built and visible dialog as
        // soon as the constructor returns.
        show();
    }


    /**
     * Builds an animator on the view's "alpha" property, attaches the optional end listener,
     * starts it at once and returns it already running. For example, from 1 to 0 with a duration
     * of 300 takes the view from fully visible to fully transparent in 300 ms.
     */
    private static ObjectAnimator animateAlpha(View view, float from, float to, int duration, AnimatorListenerAdapter listenerAdapter) {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", from, to);
        alphaAnimator.setDuration(duration);
        if (listenerAdapter != null) {
            alphaAnimator.addListener(listenerAdapter);
        }
        alphaAnimator.start();
        return alphaAnimator;
    }


    /**
     * Builds a contact options dialog. Only emailListener is set, no messages or conversation are
     * given, and copy, resend, reintent, lock, details, leave-group, reply, translate and
     * save-to-gallery are forced off.
     */
    public static MessageOptionsDialog createForEmail(Context context, String title, com.github.tamir7.contacts.Contact contact, String address,
                                                      boolean showFavorite, boolean showBlacklist, boolean showNewConversation,
                                                      boolean showNewEmail, boolean showDelete, boolean showSendMoney,
                                                      EmailListener listener) {
        // The argument order follows the constructor: the two nulls are messages and conversation,
        // and the listener fills the emailListener slot with every other listener left null.
        return new MessageOptionsDialog(context, title, null, null, contact, address, false,
                showDelete, false, false, false,
                showFavorite, showBlacklist, showNewConversation, showNewEmail, false,
                false, showSendMoney, false, false, false, false,
                null, null, listener, null, null);
    }

    /**
     * Builds a message options dialog. Only messageListener is set, contact and conversation are
     * null, and the lock, favorite, blacklist, new-email, leave-group and send-money rows are off.
     */
    public static MessageOptionsDialog createForChat(Context context, String title,
                                                     List<Message2> chatMessages, boolean showCopy, boolean showDelete,
                                                     boolean showResend, boolean showReintent, boolean showDetails,
                                                     boolean showReply, boolean showTranslate, boolean showSaveToGallery,
                                                     boolean showNewConversation,
                                                     MessageListener listener) {
        // showNewConversation travels in the showChannelConversation slot, while the
        // showNewConversation slot gets false; the constructor ORs the two, so the row still
        // appears.
        return new MessageOptionsDialog(context, title, chatMessages, null, null,
                "", showCopy, showDelete, showResend, showReintent, false,
                false, false, false, false, showDetails, false,
                false, showReply, showTranslate, showSaveToGallery, showNewConversation,
                null, null, null, null, listener);
    }


    /**
     * Recolors each of the four shared circle drawables in place, using whichever tinting API the
     * running platform supports.
     */
    private void tintIcons() {
        //sendCircle
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later, the drawable is wrapped, mutated so its state is no longer
            // shared with the other circles, and tinted through DrawableCompat.
            sendCircle = DrawableCompat.wrap(sendCircle);
            DrawableCompat.setTint(sendCircle.mutate(), sendTint);
        } else {
            // Below API 21, a SRC_IN color filter keeps the circle's own alpha shape and replaces
            // its color with the tint.
            sendCircle.mutate().setColorFilter(sendTint, PorterDuff.Mode.SRC_IN);
        }

        //copyCircle
        if (Build.VERSION.SDK_INT >= 21) {
            copyCircle = DrawableCompat.wrap(copyCircle);
            DrawableCompat.setTint(copyCircle.mutate(), optionTint);
        } else {
            copyCircle.mutate().setColorFilter(optionTint, PorterDuff.Mode.SRC_IN);
        }

        //deleteCircle
        if (Build.VERSION.SDK_INT >= 21) {
            deleteCircle = DrawableCompat.wrap(deleteCircle);
            DrawableCompat.setTint(deleteCircle.mutate(), accentTint);
        } else {
            deleteCircle.mutate().setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        // actionCircle takes favoriteTint and backs most rows: leave group, reintent, favorite,
        // send money, reply, translate and details.
        if (Build.VERSION.SDK_INT >= 21) {
            actionCircle = DrawableCompat.wrap(actionCircle);
            DrawableCompat.setTint(actionCircle.mutate(), favoriteTint);
        } else {
            actionCircle.mutate().setColorFilter(favoriteTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives every option label the same 17 sp size, dim gray color and font. It reads the context
     * field, so it works only after onCreate has assigned that field.
     */
    void styleOptionText(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        view.setTextColor(ColorPalette.dimGray);
        // Calligraphy loads this font from the app's assets folder by relative path.
        CalligraphyUtils.applyFontToTextView(context, view, "fonts/MyriadPro-Regular.ttf");
    }

    /**
     * Every call to dismiss() fades parentLayout out first. This includes the outer tap, cancel,
     * and any external caller. The window closes only when the 300 ms animation ends.
     */
    @Override
    public void dismiss() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Calls Dialog.dismiss directly. Going through this class's dismiss would start
                // another fade and never close the window.
                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Copy path for messageListener: after the fade, the first message goes to onCopy, then the
     * window closes. It requires messages to hold at least one entry.
     */
    private void dismissWithMessageCallback() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (messageListener != null) {
                    messageListener.onCopy(messages.get(0), MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Delete path used whenever messages is non-null. After the fade, the full list goes to
     * onDeleteMessages if messageListener is set; otherwise the dialog just closes.
     */
    private void dismissWithMessagesListener() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (messageListener != null) {
                    messageListener.onDeleteMessages(messages, MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Resend path: after the fade, selectedMessage goes to onResend on chatListener and then on
     * messageListener, each only if non-null.
     */
    private void dismissWithMessageAndChatCallbacks() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (chatListener != null) {
                    chatListener.onResend(selectedMessage, MessageOptionsDialog.this);
                }

                if (messageListener != null) {
                    messageListener.onResend(selectedMessage, MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Details path: selectedMessage goes to onShowDetails on chatListener first and then on
     * messageListener. The details row calls this without any check, so with neither listener set,
     * the tap just fades and closes.
     */
    private void dismissWithChatCallbacks() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (chatListener != null) {
                    chatListener.onShowDetails(selectedMessage, MessageOptionsDialog.this);
                }

                if (messageListener != null) {
                    messageListener.onShowDetails(selectedMessage, MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Retry path: chatListener receives only the selected message through onRetry, while
     * messageListener receives the whole list through onRetryMessages.
     */
    private void dismissWithChatAndMessagesCallbacks() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (chatListener != null) {
                    chatListener.onRetry(selectedMessage, MessageOptionsDialog.this);
                }

                if (messageListener != null) {
                    messageListener.onRetryMessages(messages, MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }


    /**
     * Copy path for chatListener: after the fade, the selected message's text is put on the
     * clipboard directly and no listener is told. selectedMessage must be non-null.
     */
    private void copyMessageText() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ClipboardHelper.getInstance(getContext()).copyToClipboard("", selectedMessage.message);

                MessageOptionsDialog.super.dismiss();
            }
        });
    }


    /**
     * Reports onDeleteMessage for selectedMessage to chatListener. Both the delete row and the
     * leave-group row use this path when chatListener is set.
     */
    private void dismissWithChatAction() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (chatListener != null) {
                    chatListener.onDeleteMessage(selectedMessage, MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Asks chatOptionListener to delete the whole conversation. The callback receives only the
     * dialog.
     */
    private void deleteChat() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (chatOptionListener != null) {
                    chatOptionListener.onDeleteConversation(MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Reports onLeaveGroup to chatOptionListener after the fade. No message or contact is passed.
     */
    private void leaveGroup() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (chatOptionListener != null) {
                    chatOptionListener.onLeaveGroup(MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Recomputes the lock state when the fade ends instead of reusing the row label's state. The
     * callback therefore matches the state at that moment: isContact true calls onUnlockChat, and
     * false calls onLockChat. Without chatOptionListener it only closes.
     */
    private void toggleChatLock() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (chatOptionListener != null) {
                    MessagingController controller = MessagingController.getInstance(getContext());

                    // Same query the row uses for its label and icon. A true result is the state
                    // shown with the unlock label.
                    boolean isLocked = controller.isContact(selectedMessage);
                    if (isLocked) {
                        chatOptionListener.onUnlockChat(MessageOptionsDialog.this);
                    } else {
                        chatOptionListener.onLockChat(MessageOptionsDialog.this);
                    }
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Notifies both the contact favorite callback, which gets the contact, and the chat favorite
     * callback, which gets only the dialog. Each fires when its listener is non-null.
     */
    private void toggleFavorite() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (emailListener != null) {
                    emailListener.onToggleFavorite(contact, MessageOptionsDialog.this);
                }

                if (chatOptionListener != null) {
                    chatOptionListener.onToggleFavorite(MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Passes both contact, which may be null, and address. The listener then has whichever key the
     * row's label lookup used.
     */
    private void toggleBlacklist() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (emailListener != null) {
                    emailListener.onToggleBlacklist(contact, address, MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Starts a new conversation with the contact through emailListener.onNewConversation, after
     * the fade.
     */
    private void composeNewMessage() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (emailListener != null) {
                    emailListener.onNewConversation(contact, MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Asks emailListener to compose a new email to the contact, after the fade.
     */
    private void composeNewEmail() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (emailListener != null) {
                    emailListener.onNewEmail(contact, MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }


    /**
     * Reports onSendMoney with the contact to emailListener after the fade, then closes.
     */
    private void sendMoney() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (emailListener != null) {
                    emailListener.onSendMoney(contact, MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Sends the first message of the list to onReply. The list must be non-null and non-empty when
     * messageListener is set.
     */
    private void replyToMessage() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (messageListener != null) {
                    messageListener.onReply(messages.get(0), MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Message-based new conversation: the first message of the list goes to
     * messageListener.onNewConversation.
     */
    private void startNewConversation() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (messageListener != null) {
                    messageListener.onNewConversation(messages.get(0), MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Sends the first message to onTranslate after the fade. It needs a non-empty messages list.
     */
    private void translateMessage() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (messageListener != null) {
                    messageListener.onTranslate(messages.get(0), MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Sends the first message to onSaveToGallery after the fade. It needs a non-empty messages
     * list.
     */
    private void saveToGallery() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (messageListener != null) {
                    messageListener.onSaveToGallery(messages.get(0), MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }


    /**
     * Deletes the email conversation held in conversation through conversationListener.onDelete.
     */
    private void deleteConversation() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (conversationListener != null) {
                    conversationListener.onDelete(conversation, MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Contact-based delete: the contact, possibly null, goes to emailListener.onDelete.
     */
    private void deleteEmail() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (emailListener != null) {
                    emailListener.onDelete(contact, MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }

    /**
     * Retries the email conversation through conversationListener.onRetry after the fade.
     */
    private void reintentConversation() {
        animateAlpha(parentLayout, 1, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (conversationListener != null) {
                    conversationListener.onRetry(conversation, MessageOptionsDialog.this);
                }

                MessageOptionsDialog.super.dismiss();
            }
        });
    }


    /**
     * Runs on the first show(), which the constructor calls, so every field is already set. It
     * builds the scrollable list of rows from the flags and wires each row's click to the right
     * fade-then-callback path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view is built in code. It must contain views with the parent_layout and
        // llInsideScrollViewInMessageOption ids, because both are looked up right after and used
        // without null checks.
        setContentView(LayoutBuilder.createMessageOptionsView(getContext()));

        // Must be assigned before any row is built, because createOptionRow and styleOptionText
        // read this field.
        context = getContext();
        parentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
        // A tap on the root area outside any row closes the dialog with the fade and no callback.
        // Clickable rows consume their own taps, so tapping a row never reaches this handler.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout llScroll = (LinearLayout) findViewById(R.id.llInsideScrollViewInMessageOption);
        // Ten dp converted to pixels for the current density, used as padding on all four sides of
        // each row. For example, density 2.0 gives 20 px and density 2.625 gives 26.25, truncated
        // to 26.
        final int paddingIcon = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
        llScroll.setBackgroundColor(ColorPalette.white);

        //Create & setup options
        if (showCopy) {
            // Every row follows the same steps: inflate a row, pad it, style and set its label,
            // set its icon over a tinted circle, attach a click handler, add it, then add a
            // divider.
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            option.setText(getContext().getString(R.string.copy));
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(copyIcon);
            icon.setBackground(copyCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With chatListener set, the text goes to the clipboard here; with
                    // messageListener set, onCopy is reported instead. Each non-null listener
                    // starts its own fade path.
                    if (chatListener != null) {
                        copyMessageText();
                    }

                    if (messageListener != null) {
                        dismissWithMessageCallback();
                    }
                }
            });
            llScroll.addView(layout);

            // Thin full-width separator drawn after the row.
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // WRAP_CONTENT is replaced by a fixed 0.5 dp height on the params just installed. The
            // cast truncates: density 3.0 gives 1 px, density 1.5 gives 0.75 and so 0 px.
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showDelete) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            // The label goes by listener. chatOptionListener wins with delete_conversacion;
            // otherwise conversationListener gives delete_email; otherwise the plain delete text
            // is used. For createForEmail and createForChat, both of those are null, so the label
            // is plain delete.
            String optionText = chatOptionListener != null ?
                    getContext().getString(R.string.delete_conversacion) :
                    conversationListener != null ?
                            getContext().getString(R.string.delete_email) :
                            getContext().getString(R.string.delete);
            option.setText(optionText);
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(deleteIcon);
            icon.setBackground(deleteCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each non-null listener field starts its own delete path, and a non-null
                    // messages list adds the list path. For createForChat only the messages check
                    // matches; for createForEmail only emailListener does.
                    if (chatListener != null) {
                        dismissWithChatAction();
                    }

                    if (chatOptionListener != null) {
                        deleteChat();
                    }

                    if (conversationListener != null) {
                        deleteConversation();
                    }

                    if (emailListener != null) {
                        deleteEmail();
                    }

                    if (messages != null) {
                        dismissWithMessagesListener();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showLeaveGroup) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            option.setText(getContext().getString(R.string.left_group));
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(leaveGroupIcon);
            icon.setBackground(actionCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With chatListener, leaving the group goes through the same path as deleting
                    // a message and reports onDeleteMessage. With chatOptionListener, it reports
                    // onLeaveGroup.
                    if (chatListener != null) {
                        dismissWithChatAction();
                    }

                    if (chatOptionListener != null) {
                        leaveGroup();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showReintent) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            option.setText(getContext().getString(R.string.Reintent));
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(reintentIcon);
            icon.setBackground(actionCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Either chat-side listener triggers the combined retry path, which calls
                    // whichever of the two is non-null. A conversationListener retries the email
                    // conversation on a separate path.
                    if (chatListener != null || messageListener != null) {
                        dismissWithChatAndMessagesCallbacks();
                    }

                    if (conversationListener != null) {
                        reintentConversation();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showResend) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            option.setText(getContext().getString(R.string.Resend));
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(resendIcon);
            icon.setBackground(sendCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without chatListener or messageListener the click does nothing and the
                    // dialog stays open.
                    if (chatListener != null || messageListener != null) {
                        dismissWithMessageAndChatCallbacks();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        // The row appears only with a selected message whose email differs from the hard-coded
        // support address. The equals call reads selectedMessage.email directly.
        if (showLook && selectedMessage != null && !selectedMessage.email.equals("support@mail.example")) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            String lockText;
            // A message for which isContact is true shows the unlock text; any other shows the
            // lock text. The label is fixed at build time.
            if (MessagingController.getInstance(getContext()).isContact(selectedMessage)) {
                lockText = getContext().getString(R.string.UnLook_chat);
            } else {
                lockText = getContext().getString(R.string.Look_chat);
            }
            option.setText(lockText);
            styleOptionText(option);
            // Queries the controller again to pick the matching icon. An unlock label gets the
            // open-lock icon, and a lock label gets the closed one.
            Drawable lockDrawable = MessagingController.getInstance(getContext()).isContact(selectedMessage) ? unlockIcon : lockIcon;
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(lockDrawable);
            icon.setBackground(copyCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without chatOptionListener the row stays visible, but tapping it does
                    // nothing and the dialog stays open.
                    if (chatOptionListener != null) {
                        toggleChatLock();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showBlacklist) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            // With no contact, the raw address is checked against stored emails; otherwise the
            // contact is checked. A true result gives the remove label, and false gives the add
            // label.
            boolean isBlacklisted = contact == null ? blacklistManager.isStoredEmail(address) : blacklistManager.hasLocalEmail(contact);
            String blacklistText = isBlacklisted ?
                    getContext().getString(R.string.remove_back_list) : getContext().getString(R.string.add_black_list);
            option.setText(blacklistText);
            styleOptionText(option);
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(blockIcon);
            icon.setBackground(deleteCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (emailListener != null) {
                        toggleBlacklist();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showFavorite) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            // With neither a contact nor a selected message, the label text is never set,
            // isFavorite stays false, and the filled favorite icon is shown.
            boolean isFavorite = false;
            if (contact != null) {
                isFavorite = contact.isFavorite();
                String favoriteText = !isFavorite ?
                        getContext().getString(R.string.add_favorite) : getContext().getString(R.string.remove_favorite);
                option.setText(favoriteText);

            } else if (selectedMessage != null) {
                isFavorite = MessagingController.getInstance(getContext()).isFavorite(selectedMessage);
                String favoriteText = !isFavorite ?
                        getContext().getString(R.string.add_favorite) : getContext().getString(R.string.remove_favorite);
                option.setText(favoriteText);
            }

            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            // Already a favorite shows the border icon next to the remove label; not a favorite
            // shows the filled icon next to the add label.
            icon.setImageDrawable(isFavorite ? favoriteBorderIcon : favoriteIcon);
            icon.setBackground(actionCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each non-null listener runs toggleFavorite, which itself notifies every
                    // non-null favorite listener. With only one of the two set, there is one fade
                    // and one notification.
                    if (emailListener != null) {
                        toggleFavorite();
                    }

                    if (chatOptionListener != null) {
                        toggleFavorite();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showNewConversation) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            option.setText(getContext().getString(R.string.new_conversation));
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(smsIcon);
            icon.setBackground(sendCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An emailListener starts a conversation from the contact, and a
                    // messageListener starts one from the first message. createForChat reaches the
                    // second branch.
                    if (emailListener != null) {
                        composeNewMessage();
                    }

                    if (messageListener != null) {
                        startNewConversation();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showNewEmail) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            option.setText(getContext().getString(R.string.new_email));
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(emailIcon);
            icon.setBackground(copyCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the email listener handles this row; without it the tap is ignored.
                    if (emailListener != null) {
                        composeNewEmail();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showSendMoney) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            option.setText(getContext().getString(R.string.send_money));
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(moneyIcon);
            icon.setBackground(actionCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only emailListener handles this row. createForChat never turns it on.
                    if (emailListener != null) {
                        sendMoney();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showReply) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            option.setText(getContext().getString(R.string.reply));
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(replyIcon);
            icon.setBackground(actionCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reply needs messageListener and a non-empty messages list. Otherwise the tap
                    // does nothing or fails in the deferred callback.
                    if (messageListener != null) {
                        replyToMessage();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showTranslate) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            option.setText(getContext().getString(R.string.traducir));
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(translateIcon);
            icon.setBackground(actionCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Handled only through messageListener, which receives the first message after
                    // the fade.
                    if (messageListener != null) {
                        translateMessage();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showSaveToGallery) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            option.setText(getContext().getString(R.string.save_to_galery));
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(downloadIcon);
            icon.setBackground(sendCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Handled only through messageListener, which receives the first message after
                    // the fade.
                    if (messageListener != null) {
                        saveToGallery();
                    }
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        if (showDetails) {
            final LinearLayout layout = (LinearLayout) LayoutBuilder.createOptionRow(context);
            layout.setPadding(paddingIcon, paddingIcon, paddingIcon, paddingIcon);
            TextView option = (TextView) layout.findViewById(R.id.option);
            styleOptionText(option);
            option.setText(getContext().getString(R.string.details));
            ImageView icon = (ImageView) layout.findViewById(android.support.v4.R.id.icon);
            icon.setImageDrawable(detailsIcon);
            icon.setBackground(actionCircle);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No listener check here: the tap always fades and closes.
                    // dismissWithChatCallbacks notifies whichever chat-side listeners exist.
                    dismissWithChatCallbacks();
                }
            });
            llScroll.addView(layout);
            View divider = new View(getContext());
            divider.setBackgroundColor(dividerColor);
            llScroll.addView(divider);
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            divider.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getContext().getResources().getDisplayMetrics());
        }

        // Set again once all rows exist. setOnClickListener replaces the earlier handler, and both
        // call only the fading dismiss().
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * super.show() comes first because on first display it runs onCreate, which creates
     * parentLayout. Only then can the 300 ms fade from 0 to 1 animate that view.
     */
    @Override
    public void show() {
        super.show();
        animateAlpha(parentLayout, 0.0f, 1f, 300, null);
    }

    /**
     * Callbacks tied to one chat message. Delete, details, resend and retry receive
     * selectedMessage after the dialog has faded out, and the dialog is still open during the
     * call.
     */
    interface ChatListener {
        void onDeleteMessage(Message2 chatMessage, Dialog dialog);

        void onShowDetails(Message2 chatMessage, Dialog dialog);

        void onResend(Message2 chatMessage, Dialog dialog);

        void onRetry(Message2 chatMessage, Dialog dialog);
    }

    /**
     * Callbacks for the message list given to createForChat. Delete and retry get the whole list;
     * details and resend get selectedMessage; the rest get the list's first entry.
     */
    interface MessageListener {
        void onShowDetails(Message2 chatMessage, Dialog dialog);

        void onDeleteMessages(List<Message2> list, Dialog dialog);

        void onResend(Message2 chatMessage, Dialog dialog);

        void onRetryMessages(List<Message2> list, Dialog dialog);

        void onCopy(Message2 chatMessage, Dialog dialog);

        void onTranslate(Message2 chatMessage, Dialog dialog);

        void onReply(Message2 chatMessage, Dialog dialog);

        void onSaveToGallery(Message2 chatMessage, Dialog dialog);

        void onNewConversation(Message2 chatMessage, Dialog dialog);
    }

    /**
     * Contact callbacks from createForEmail. Every method receives the contact field, which may be
     * null. Blacklist also receives the address, so the receiver can identify the email without a
     * contact.
     */
    interface EmailListener {
        void onToggleFavorite(com.github.tamir7.contacts.Contact contact, Dialog dialog);

        void onToggleBlacklist(com.github.tamir7.contacts.Contact contact, String str, Dialog dialog);

        void onNewConversation(com.github.tamir7.contacts.Contact contact, Dialog dialog);

        void onNewEmail(com.github.tamir7.contacts.Contact contact, Dialog dialog);

        void onDelete(com.github.tamir7.contacts.Contact contact, Dialog dialog);

        void onSendMoney(com.github.tamir7.contacts.Contact contact, Dialog dialog);
    }

    /**
     * Whole-chat actions with no message argument. The receiver must already know which chat the
     * dialog was opened for.
     */
    interface ChatOptionListener {
        void onDeleteConversation(Dialog dialog);

        void onLockChat(Dialog dialog);

        void onUnlockChat(Dialog dialog);

        void onLeaveGroup(Dialog dialog);

        void onToggleFavorite(Dialog dialog);
    }

    /**
     * Actions on the email conversation held in the dialog's conversation field, which both
     * factories leave null.
     */
    interface ConversationListener {
        void onDelete(EmailMessage conversation, Dialog dialog);

        void onRetry(EmailMessage conversation, Dialog dialog);
    }
}
