/*
 * Shows one post with its pictures, category, description, price, date, views, owner and action
 * buttons. onCreateView inflates the layout, then runs findViews followed by the setup methods,
 * which all read the post field and the session built in onCreate. The toolbar and button
 * listeners send cancel or report requests through PostMailSender and show progress toasts through
 * runOnUi, since those callbacks may arrive off the UI thread. Report and like first store a local
 * copy of a post that has no stored id and swap it into the field. The persisted flag keeps that
 * copy from being made more than once.
 */
package com.elvotra.siju.Post;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.AvatarBuilder;
import com.elvotra.siju.ChatActivity;
import com.elvotra.siju.ColorPalette;
import com.elvotra.siju.FriendStore;
import com.elvotra.siju.EventBroadcastReceiver;
import com.elvotra.siju.ImageCardBuilder;
import com.elvotra.siju.PriceRowBuilder;
import com.elvotra.siju.ProtectedDialog;
import com.elvotra.siju.SijuApplication;
import com.elvotra.siju.BitmapUtils;
import com.elvotra.siju.UserSettings;
import com.elvotra.siju.constants.CurrencyLookup;
import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiTextView;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class PostViewFragment extends Fragment {

    /**
     * Set on each instance by newInstance or newInstanceById before the fragment reaches onCreate,
     * because onCreate and every setup method read it. The listeners below may swap it for a saved
     * copy, so later reads see that copy. It is kept in the saved state for recreation.
     */
    private PostModel post;
    /**
     * Bundle key under which onSaveInstanceState writes the post and onCreate reads it back when
     * the factory did not set it.
     */
    private static final String KEY_POST = "post";

    private TextView viewsView;
    /**
     * Taken from getContext() in onCreate and used afterwards by dialogs, views and colour
     * lookups, so it is only valid once onCreate has run.
     */
    private Context context;
    /**
     * Settings of the current user, built in onCreate from the application's preferences. Its
     * email decides whether the toolbar shows a delete button, and its theme style picks light or
     * dark colours.
     */
    private UserSettings session;
    private View rootView;
    /**
     * True when the post has a non-null, nonzero id. onCreate sets it, and the report and like
     * listeners turn it true after saving a copy, so each fragment saves at most one copy.
     */
    private boolean persisted;
    private View descriptionDivider;
    private View contactDivider;
    private LinearLayout picturesLayout;
    private LinearLayout priceLayout;
    private LinearLayout buttonsLayout;
    private TextView toolbarTitle;
    private TextView categoryName;
    private TextView descriptionView;
    private TextView ownerEmail;
    private EmojiTextView ownerName;
    private List<String> pictureUrls;
    private RelativeLayout contactInfoLayout;
    private RelativeLayout toolbarLayout;
    private ImageView transportIcon;
    private ImageView newIcon;
    private TextView priceView;
    private TextView currencyView;
    private TextView dateView;

    /**
     * Long-press handler that setupButtons puts on the whole buttons row. For any status other
     * than 5 it asks for confirmation and sends a cancel request, and the local record is removed
     * only after the request is sent. With status 5 it removes the local record at once and sends
     * nothing. Returning true marks the long press as handled.
     */
    View.OnLongClickListener deleteListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (post.status != 5) {
                new MaterialDialog.Builder(context)
                        .title(R.string.information)
                        .content("Si elimina este post también se cancelará y no se mostrará en las búsquedas. ¿Está seguro que desea eliminarlo?")
                        .positiveText(R.string.SEND)
                        .negativeText(R.string.CANCEL)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                // The sender reports through four callbacks: onStart, onPrepared,
                                // onSent and onFailed. Each toast is routed through runOnUi
                                // because the callbacks may run on another thread.
                                PostMailSender.getInstance(getContext()).sendCancelPost(session, post, new PostMailSender.SendListener() {
                                    @Override
                                    public void onStart(UserSettings user) {

                                    }

                                    @Override
                                    public void onFailed(UserSettings user, Exception ex) {
                                        runOnUi(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getContext(), "No se pudo enviar la solicitud para eliminar el post", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onPrepared(UserSettings user) {
                                        runOnUi(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getContext(), "Enviando solicitud para eliminar el post", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSent(UserSettings user) {
                                        // The row is deleted before anything is posted to the UI
                                        // thread. So it is gone even when the fragment has
                                        // detached and runOnUi drops the toast and the finish
                                        // call.
                                        post.delete();
                                        runOnUi(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getContext(), "Se ha eliminado el post satisfactoriamente", Toast.LENGTH_LONG).show();
                                                // Closes the hosting activity, because the post it
                                                // shows has just been deleted.
                                                getActivity().finish();
                                            }
                                        });
                                    }
                                });
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                // Status 5 posts are deleted locally with no request and no confirmation. The
                // activity stays open in this case.
                post.delete();
            }
            return true;
        }
    };
    /**
     * Click handler for the report button that setupButtons adds for posts not owned by the user.
     * It first makes sure the post is stored locally. Then it either repeats the earlier report
     * reason or opens a text dialog and sends the typed reason with sendReportPost. This listener
     * never sets isReported or reportDescription itself.
     */
    View.OnClickListener reportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!persisted) {
                // The copy carries every field shown here from the current post. The int flags
                // isNew and isTransport become booleans: 1 maps to true and any other value to
                // false.
                PostModel savePost = new PostModel(post.title, post.uniqueCode, false, post.description, post.categoryId, post.subCategoryId, post.price, post.currencyId, post.ownerName, post.ownerEmail, post.isNew == 1 ? true : false, post.isTransport == 1 ? true : false, post.date, post.cover, post.views, post.serverPostId, post.provinceId);
                savePost.save();
                // Replacing the field means later reads see the saved copy. That includes
                // onSaveInstanceState and the other listeners.
                post = savePost;
                persisted = true;
            }
            // A post already reported only shows a toast with the stored reason. No second request
            // is sent.
            if (post.isReported) {
                Toast.makeText(getContext(), "Ya has denunciado este post con el argumento: " + post.reportDescription, Toast.LENGTH_LONG).show();
            } else {
                // The dialog asks for a long free-text reason. The callback gets the typed text,
                // which is passed unchanged to sendReportPost.
                ProtectedDialog.showFull(getActivity(), ProtectedDialog.InputType.TEXTLARGE, "Denunciar este post", "", "Describe la causa por la cual denuncias este post", false, false, null, new ProtectedDialog.OkValidatedListener() {
                    @Override
                    public void onOkClicked(ProtectedDialog dialog, final String text) {
                        dialog.dismiss();
                        PostMailSender.getInstance(getContext()).sendReportPost(session, post, text, new PostMailSender.SendListener() {
                            @Override
                            public void onStart(UserSettings user) {

                            }

                            @Override
                            public void onFailed(UserSettings user, Exception ex) {
                                runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), "No se pudo enviar la solicitud para denunciar el post", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onPrepared(UserSettings user) {
                                runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), "Enviando solicitud para denunciar", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onSent(UserSettings user) {
                                runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), "Se ha denunciado el post satisfactoriamente", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    };
    /**
     * Click handler for the like button. It stores a copy of an unsaved post with status 3, then
     * asks PostMailSender.toggleVisibility to flip the favourite for that stored id. Only when
     * that call returns true does it flip isFavorite in memory, rebuild the buttons so the label
     * switches, and broadcast a dashboard refresh. On false the screen stays unchanged.
     */
    View.OnClickListener likeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!persisted) {
                PostModel savePost = new PostModel(post.title, post.uniqueCode, false, post.description, post.categoryId, post.subCategoryId, post.price, post.currencyId, post.ownerName, post.ownerEmail, post.isNew == 1 ? true : false, post.isTransport == 1 ? true : false, post.date, post.cover, post.views, post.serverPostId, post.provinceId);
                // Status 3 is set on the copy before its first save. The report path keeps
                // whatever status the constructor gives.
                savePost.status = 3;
                savePost.save();
                post = savePost;
                persisted = true;
            }

            // When the block above ran, the id passed here is the saved copy's. Otherwise it is
            // the id that onCreate found to be nonzero.
            if (PostMailSender.getInstance(getContext()).toggleVisibility(post.getId())) {
                post.isFavorite = !post.isFavorite;
                // setupButtons clears and rebuilds the whole row, so the new isFavorite value
                // reaches the label.
                setupButtons();
                EventBroadcastReceiver.sendRefreshDashboard(getContext());
            }

        }
    };
    /**
     * Click handler for the cancel button that setupButtons adds to the user's own posts with
     * status 3. After confirmation it sends a cancel request. Unlike the delete paths, it neither
     * deletes the local row nor closes the activity.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new MaterialDialog.Builder(context)
                    .title(R.string.information)
                    .content("Si cancela este post ya no se mostrará más en las búsquedas. ¿Está seguro que desea cancelarlo?")
                    .positiveText(R.string.SEND)
                    .negativeText(R.string.CANCEL)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            PostMailSender.getInstance(getContext()).sendCancelPost(session, post, new PostMailSender.SendListener() {
                                @Override
                                public void onStart(UserSettings user) {

                                }

                                @Override
                                public void onFailed(UserSettings user, Exception ex) {
                                    runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "No se pudo enviar la solicitud para cancelar el post", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onPrepared(UserSettings user) {
                                    runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "Enviando solicitud para cancelar", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onSent(UserSettings user) {
                                    runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Uses the context cached in onCreate to tell the
                                            // dashboard to refresh, because the post's state there
                                            // changes after a cancel.
                                            EventBroadcastReceiver.sendRefreshDashboard(context);
                                            Toast.makeText(getContext(), "En breve le notificaremos la cancelación del post", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    };
    /**
     * Opens a chat with the post owner's email, passing the current session. setupOwnerSection
     * attaches it to the chat icon next to the owner details.
     */
    View.OnClickListener chatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatActivity.openProtectedChat(getContext(), post.ownerEmail, false, session);
        }
    };

    /**
     * Prefers a stored row that has the same server post id and isMe=0 over the object passed in.
     * That way local flags such as isFavorite and isReported appear. If two rows match, index 1,
     * the last one in the returned list, is used. An empty result falls back to the passed post.
     */
    public static PostViewFragment newInstance(PostModel post) {
        List<PostModel> posts = PostModel.find(PostModel.class, "idPostServer=? and isMe=0", post.serverPostId);
        PostViewFragment fragment = new PostViewFragment();
        // The field is set directly, not through arguments. After the system recreates the
        // fragment, onCreate therefore has to restore it from the saved Bundle.
        fragment.post = posts.size() > 0 ? posts.get(posts.size() - 1) : post;
        return fragment;
    }

    /**
     * Loads the post by its local database id. Whatever the lookup returns becomes the post field,
     * and onCreate calls getId on it.
     */
    public static PostViewFragment newInstanceById(Long postId) {
        PostViewFragment fragment = new PostViewFragment();
        fragment.post = PostModel.findById(PostModel.class, postId);
        return fragment;
    }

    /**
     * Builds the post date label. Same day and same hour gives minutes: 10:15 viewed at 10:40
     * gives "25 min", a difference of 1 gives "un min", and 0 or less gives "ahora". Same day in
     * another hour gives the today string, plus " · " and formatTime when longReturn is set. One
     * day-of-year earlier in the same year gives the yesterday string. Anything else gives the
     * date pattern. Any exception returns an empty string.
     */
    private String formatRelativeTime(long timeInMillis, Context context, boolean longReturn) {
        String formattedReturn = "";
        try {
            Calendar postDate = Calendar.getInstance();
            Calendar calendar = Calendar.getInstance();
            postDate.setTimeInMillis(timeInMillis);
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Today means both the calendar year and the day of year match, in the device's
            // default time zone.
            boolean isToday = postDate.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && postDate.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
            // With a null context a same-day time skips this branch. The yesterday check then
            // fails for the same day, so such a time falls through to the full date pattern.
            if (isToday && context != null) {
                if (postDate.get(Calendar.HOUR_OF_DAY) == calendar.get(Calendar.HOUR_OF_DAY)) {
                    // Only the minute fields are subtracted, and both times lie in the same hour,
                    // so the result is between -59 and 59. A post time later in the hour than the
                    // clock gives a negative value and the "ahora" label.
                    long minutes = calendar.get(Calendar.MINUTE) - postDate.get(Calendar.MINUTE);
                    if (minutes > 1) {
                        formattedReturn = minutes + " min";
                    } else if (minutes < 1) {
                        formattedReturn = "ahora";
                    } else {
                        formattedReturn = "un min";
                    }
                } else {
                    formattedReturn = context.getString(R.string.today);
                    if (longReturn)
                        formattedReturn += " · " + formatTime(timeInMillis);
                }
            } else {
                boolean isYesterday =
                        postDate.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && postDate.get(Calendar.DAY_OF_YEAR) + 1 == calendar.get(Calendar.DAY_OF_YEAR);
                if (isYesterday) {
                    formattedReturn = context.getString(R.string.yesterday);
                    if (longReturn)
                        formattedReturn += " . " + formatTime(timeInMillis);
                } else {

                    Timestamp timestamp = new Timestamp(timeInMillis);
                    Date date = new Date(timestamp.getTime());
                    // Pattern ddMMMMyy prints a two-digit day, the full month name in the default
                    // locale, and a two-digit year, with no separators between them.
                    SimpleDateFormat format = new SimpleDateFormat("ddMMMMyy", Locale.getDefault());
                    if (longReturn)
                        formattedReturn = format.format(date) + " · " + formatTime(timeInMillis);
                    else formattedReturn = format.format(date);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return formattedReturn;
    }

    /**
     * Rebuilds the toolbar from scratch. It adds a 48dp back button with id ico_back and, only
     * when the post owner's email equals the session email, a delete button aligned to the end.
     * Last comes a title view placed after the back button and before the delete button. findViews
     * calls it before looking up toolbar_title, because this is where that view is created.
     */
    private void setupToolbar(RelativeLayout layout) {
        layout.removeAllViews();
        // The cast needs the toolbar's parent to be a LinearLayout. Any other parent throws
        // ClassCastException. The 5dp top and bottom margins are set on these existing params.
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) layout.getLayoutParams();
        int m1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources().getDisplayMetrics());
        params1.setMargins(0, m1, 0, m1);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        ImageButton btn = new ImageButton(context);
        btn.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        btn.setBackgroundResource(R.drawable.oval_btn_selector);
        btn.setImageResource(R.drawable.ic_siju_icon_flechalante_300px);
        btn.setId(R.id.ico_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button behaves like the system back key of the hosting activity.
                getActivity().onBackPressed();
            }
        });
        layout.addView(btn);

        // equals is called on the post's owner email, so that value must be non-null. A null
        // session email simply hides the delete button.
        if (post.ownerEmail.equals(session.getEmail())) {
            btn = new ImageButton(context);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            btn.setLayoutParams(lp);
            btn.setId(R.id.delete);
            btn.setBackgroundResource(R.drawable.oval_btn_selector);
            btn.setImageResource(R.drawable.siju_icon_options_papelera);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toolbar delete: unlike deleteListener, it always sends the cancel request
                    // whatever the status. It deletes the local row only inside the UI runnable
                    // after a successful send, then also refreshes the dashboard.
                    new MaterialDialog.Builder(context)
                            .title(R.string.information)
                            .content("Si elimina este post también se cancelará y no se mostrará en las búsquedas. ¿Está seguro que desea eliminarlo?")
                            .positiveText(R.string.Delete)
                            .negativeText(R.string.CANCEL)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    PostMailSender.getInstance(getContext()).sendCancelPost(session, post, new PostMailSender.SendListener() {
                                        @Override
                                        public void onStart(UserSettings user) {

                                        }

                                        @Override
                                        public void onFailed(UserSettings user, Exception ex) {
                                            runOnUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getContext(), "No se pudo enviar la solicitud para eliminar el post", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onPrepared(UserSettings user) {
                                            runOnUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getContext(), "Enviando solicitud para eliminar el post", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSent(UserSettings user) {
                                            runOnUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Because the delete runs inside runOnUi, a fragment
                                                    // detached before the send finishes leaves the local
                                                    // row in place.
                                                    post.delete();
                                                    Toast.makeText(getContext(), "Se ha eliminado el post satisfactoriamente", Toast.LENGTH_LONG).show();
                                                    getActivity().finish();
                                                    EventBroadcastReceiver.sendRefreshDashboard(context);
                                                }
                                            });
                                        }
                                    });
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
            layout.addView(btn);
        }


        // The title takes the ToolbarLargeTitle style through a theme wrapper and gets the id
        // toolbar_title. findViews looks it up and setupPictures fills in the post title.
        TextView tv = new TextView(new ContextThemeWrapper(getContext(), R.style.ToolbarLargeTitle), null, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.END_OF, R.id.ico_back);
        params.addRule(RelativeLayout.START_OF, R.id.delete);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        tv.setLayoutParams(params);
        tv.setId(R.id.toolbar_title);
        CalligraphyUtils.applyFontToTextView(getContext(), tv, "fonts/MyriadPro-Regular.ttf");
        layout.addView(tv);

    }

    /**
     * Formats a time in 12-hour form with a two-digit hour and the locale's AM/PM marker right
     * after the minutes, with no space. For example 15:05 becomes "03:05" plus the PM marker. A
     * null argument fails on unboxing inside the try and returns an empty string.
     */
    private String formatTime(Long timeInMillis) {
        String formattedReturn = "";
        try {
            Timestamp timestamp = new Timestamp(timeInMillis);
            Date date = new Date(timestamp.getTime());
            SimpleDateFormat format = new SimpleDateFormat("hh:mma", Locale.getDefault());
            formattedReturn = format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return formattedReturn;
    }

    /**
     * Must run after rootView is inflated and before every setup method, because those methods
     * write to the views fetched here. setupToolbar has to come before the toolbar_title lookup
     * since it creates that view.
     */
    private void findViews() {
        toolbarLayout = (RelativeLayout) rootView.findViewById(R.id.ll_toolbar);
        setupToolbar(toolbarLayout);
        picturesLayout = (LinearLayout) rootView.findViewById(R.id.ll_pictures);
        priceLayout = (LinearLayout) rootView.findViewById(R.id.ll_price);
        // A price row builder is constructed on priceLayout and the reference is dropped. The
        // price, currency, date and views text views are looked up only after it has run.
        new PriceRowBuilder(getContext(), priceLayout, false, true);
        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        contactInfoLayout = (RelativeLayout) rootView.findViewById(R.id.ll_contact_info);
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.ll_btns);
        categoryName = (TextView) rootView.findViewById(R.id.tv_category_name);
        descriptionView = (TextView) rootView.findViewById(R.id.description);
        descriptionDivider = rootView.findViewById(R.id.view_description);
        contactDivider = rootView.findViewById(R.id.view_ll_contact_info);
        transportIcon = (ImageView) rootView.findViewById(R.id.ext_transport);
        newIcon = (ImageView) rootView.findViewById(R.id.ext_isnew);
        priceView = (TextView) rootView.findViewById(R.id.post_price);
        currencyView = (TextView) rootView.findViewById(R.id.post_currency);
        dateView = (TextView) rootView.findViewById(R.id.post_date);
        viewsView = (TextView) rootView.findViewById(R.id.post_views);
    }


    /**
     * Sets the title and fills picturesLayout with image cards laid out by weight. With no images
     * it adds three cards of weight 33.3: the cover, or a blank card when the cover is empty, and
     * then two blanks. Only the cover card gets true as its last argument. With images, the first
     * gets weight 66.6 and the rest stack in a vertical column of weight 33.3, each at weight 50.
     */
    private void setupPictures() {
        toolbarTitle.setText(post.title);
        LinearLayout llCenter = new LinearLayout(getContext());
        // The right-hand column takes a third of the row, with 4dp margins on all sides. It is
        // added to picturesLayout only when a second image exists.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 33.3f);
        int m = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics());
        params.setMargins(m, m, m, m);
        llCenter.setLayoutParams(params);
        llCenter.setOrientation(LinearLayout.VERTICAL);
        if (!post.hasImages()) {
            new ImageCardBuilder(getActivity(), getContext(), session,
                    post.cover.isEmpty() ? ImageCardBuilder.ImageCardType.BLANK : ImageCardBuilder.ImageCardType.WITHIMAGE, post.cover, picturesLayout, null, false, 33.3f, true);
            new ImageCardBuilder(getActivity(), getContext(), session,
                    ImageCardBuilder.ImageCardType.BLANK, "", picturesLayout, null, false, 33.3f, false);
            new ImageCardBuilder(getActivity(), getContext(), session,
                    ImageCardBuilder.ImageCardType.BLANK, "", picturesLayout, null, false, 33.3f, false);
        } else {
            float width = 33.3f;
            for (int i = 0; i < post.getImages().size(); i++) {
                String url = post.getImages().get(i);
                if (i == 0) {
                    // i is 0 only once, so the width doubles once: 33.3 becomes 66.6 for the first
                    // card. An empty URL gives a blank card instead of an image.
                    width = 2 * width;
                    new ImageCardBuilder(getActivity(), getContext(), session,
                            url.isEmpty() ? ImageCardBuilder.ImageCardType.BLANK : ImageCardBuilder.ImageCardType.WITHIMAGE, post.getImages().get(i), picturesLayout, null, false, width, false);
                } else if (i == 1) {
                    // The column is attached here, so a post with a single image shows only the
                    // 66.6-weight card.
                    picturesLayout.addView(llCenter);
                    new ImageCardBuilder(getActivity(), getContext(), session,
                            url.isEmpty() ? ImageCardBuilder.ImageCardType.BLANK : ImageCardBuilder.ImageCardType.WITHIMAGE, post.getImages().get(i), llCenter, null, false, 50f, false);
                } else {
                    // From the third image on, an 8dp transparent spacer comes before each card.
                    // For example, three images give the column image 2, a spacer, then image 3.
                    View v = new View(context);
                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    v.setBackgroundColor(ColorPalette.transparentA);
                    v.setLayoutParams(params1);
                    llCenter.addView(v);

                    new ImageCardBuilder(getActivity(), getContext(), session,
                            url.isEmpty() ? ImageCardBuilder.ImageCardType.BLANK : ImageCardBuilder.ImageCardType.WITHIMAGE, post.getImages().get(i), llCenter, null, false, 50f, false);
                }
            }
        }
    }

    /**
     * Writes the category line as "category / subcategory" and puts the province header above the
     * description. Both strings go through highlightMatchesStyled in the accent colour: the "/" in
     * the category line and the whole province header in the description. Backgrounds, dividers
     * and the category text colour follow the session theme: mist and dark gray for the light
     * theme, graphite and light gray for any other.
     */
    private void setupDescription() {
        Category category = Category.getCategory(post.categoryId);
        SubCategory subCategory = Category.findSubcategory(post.subCategoryId, post.categoryId);
        String categoryNames = category.name + " / " + subCategory.title;
        if (session.getThemeStyle() == R.style.AppThemeLight) {
            descriptionView.setBackgroundColor(ColorPalette.mist);
            contactInfoLayout.setBackgroundColor(ColorPalette.mist);
            contactDivider.setBackgroundResource(R.drawable.gradiente_textview);
            descriptionDivider.setBackgroundResource(R.drawable.gradiente_textview);
            categoryName.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        } else {
            descriptionView.setBackgroundColor(ColorPalette.graphite);
            contactInfoLayout.setBackgroundColor(ColorPalette.graphite);
            contactDivider.setBackgroundResource(R.drawable.gradiente_textview_dark);
            descriptionDivider.setBackgroundResource(R.drawable.gradiente_textview_dark);
            categoryName.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
        }
        categoryName.setText(BitmapUtils.highlightMatchesStyled(getContext(), ColorPalette.accentCyan, "/", categoryNames, false));
        { //DESCRIPTION TEXT VIEW FORMAT AND HIGHLIGHT
            // The three newlines leave a gap between the highlighted province header and the
            // description body. The header string is also the highlight pattern, so the header
            // itself is what gets styled.
            String highlightText = "Provincia : " + post.getProvinceName() + "\n\n\n";
            String text = highlightText + post.description;
            descriptionView.setText(BitmapUtils.highlightMatchesStyled(getContext(), ColorPalette.accentCyan, highlightText, text, false));
        }
    }

    /**
     * Fills price, currency code, date and views. A date of 0 shows the unknown placeholder.
     * Otherwise the long relative label is shown, styled where it matches the text that
     * stripNonAlphaText returns for the same label, which is computed a second time.
     */
    private void setupPriceAndDate() {
        priceView.setText(String.valueOf(post.price));
        currencyView.setText(CurrencyLookup.currencyCode(post.currencyId));
        // 0 is treated as no date. Any other value is taken as epoch milliseconds.
        if (post.date != 0) {
            String dateTxt = (formatRelativeTime(post.date, getContext(), true));
            String cd = BitmapUtils.stripNonAlphaText(getContext(), formatRelativeTime(post.date, getContext(), true));
            dateView.setText(BitmapUtils.highlightMatchesStyled(getContext(), ColorPalette.accentCyan, cd, dateTxt, false));
        } else {
            dateView.setText("Desconocido");
        }
        viewsView.setText(String.valueOf(post.views));
    }

    /**
     * Shows on or off images for the transport and new flags, where only 1 counts as set. Each
     * icon's click shows a short toast that reads the flag from the post field at click time.
     */
    private void setupIcons() {
        if (post.isTransport == 1) {
            transportIcon.setActivated(true);
            transportIcon.setImageResource(R.drawable.ic_siju_icon_transp_on);
        } else {
            transportIcon.setActivated(false);
            transportIcon.setImageResource(R.drawable.ic_siju_icon_transp_off);
        }
        if (post.isNew == 1) {
            newIcon.setActivated(true);
            newIcon.setImageResource(R.drawable.siju_icon_new_nuevo);
        } else {
            newIcon.setActivated(false);
            newIcon.setImageResource(R.drawable.siju_icon_new_viejo);
        }
        transportIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), post.isTransport == 1 ? "Incluye transporte" : "No incluye transporte", Toast.LENGTH_SHORT).show();
            }
        });
        newIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), post.isNew == 1 ? "Es nuevo" : "No es nuevo", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * setupOwnerSection must run first, because it creates the views with ids post_name_owner and
     * post_email_owner that are looked up and filled here. Their text colour then follows the
     * theme: dark gray for light, light gray otherwise.
     */
    private void setupOwner() {
        setupOwnerSection();
        ownerName = (EmojiTextView) contactInfoLayout.findViewById(R.id.post_name_owner);
        ownerEmail = (TextView) contactInfoLayout.findViewById(R.id.post_email_owner);
        ownerName.setText(post.ownerName);
        ownerEmail.setText(post.ownerEmail);
        if (session.getThemeStyle() == R.style.AppThemeLight) {
            ownerEmail.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
            ownerName.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        } else {
            ownerName.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
            ownerEmail.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
        }
    }

    /**
     * Clears and rebuilds the action row, so it can be called again, as likeListener does. The
     * long-press delete covers the whole row for every post. For another user's post it adds
     * report and like buttons, weighted 55 and 50 (about 52% and 48% of the width). For the user's
     * own post it adds a cancel button when the status is 3, and otherwise a full-width bar
     * coloured and labelled from the status with no click action.
     */
    private void setupButtons() {
        buttonsLayout.removeAllViews();
        buttonsLayout.setOnLongClickListener(deleteListener);
        if (!post.isMe) {
            RelativeLayout btn_accept = new RelativeLayout(getContext());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
            // The width is 0 with weight 55, so the width comes from the weight share. The height
            // is fixed at 55dp.
            btn_accept.setLayoutParams(new LinearLayout.LayoutParams(0, height, 55));
            btn_accept.setClickable(true);
            btn_accept.setOnClickListener(reportListener);
            btn_accept.setBackgroundResource(R.drawable.bg_botton_rectangle_gray_gray_dark);
            buttonsLayout.addView(btn_accept);
            TextView t1 = new TextView(getContext());
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // -1 is the value RelativeLayout uses for a true rule, so the label is centred in the
            // button.
            params1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            t1.setLayoutParams(params1);
            t1.setTextColor(ColorPalette.white);
            CalligraphyUtils.applyFontToTextView(getContext(), t1, "fonts/MyriadPro-Regular.ttf");
            t1.setId(R.id.btn_denunciar);
            // The label reflects isReported at build time. It changes only when setupButtons runs
            // again.
            String sumVisibility = (post.isReported ? "LO HAS DENUNCIADO" : "DENUNCIAR");
            t1.setText(sumVisibility);
            btn_accept.addView(t1);
            int dpValue = 34;
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dpValue, getResources().getDisplayMetrics());
            int m1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            ImageView imageView = new ImageView(new ContextThemeWrapper(getContext(), R.style.Icon_Botton_Blue), null, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            // The icon is placed after the label through its id, which is why the label gets
            // btn_denunciar before the icon is added.
            layoutParams.addRule(RelativeLayout.END_OF, R.id.btn_denunciar);
            layoutParams.setMarginStart(m1);
            layoutParams.setMarginEnd(m1);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(R.drawable.siju_icon_denunciar);
            btn_accept.addView(imageView);

            RelativeLayout btn_refused = new RelativeLayout(getContext());
            btn_refused.setClickable(true);
            btn_refused.setBackgroundResource(R.drawable.bg_botton_rectangle_blue_blue_dark);
            btn_refused.setLayoutParams(new LinearLayout.LayoutParams(0, height, 50));
            btn_refused.setOnClickListener(likeListener);
            buttonsLayout.addView(btn_refused);
            t1 = new TextView(getContext());
            params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            t1.setLayoutParams(params1);
            t1.setTextColor(ColorPalette.white);
            t1.setId(R.id.btn_like);
            CalligraphyUtils.applyFontToTextView(getContext(), t1, "fonts/MyriadPro-Regular.ttf");
            // The label follows isFavorite, which likeListener flips before it calls this method
            // again.
            sumVisibility = post.isFavorite ? "YA NO ME GUSTA" : "ME GUSTA";
            t1.setText(sumVisibility);
            btn_refused.addView(t1);
            imageView = new ImageView(new ContextThemeWrapper(getContext(), R.style.Icon_Botton_Blue), null, 0);
            layoutParams = new RelativeLayout.LayoutParams(size, size);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            // Here the icon sits before the label, unlike the report button where it sits after
            // it.
            layoutParams.addRule(RelativeLayout.START_OF, R.id.btn_like);
            layoutParams.setMarginStart(m1);
            layoutParams.setMarginEnd(m1);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(R.drawable.siju_icon_like);
            btn_refused.addView(imageView);
        } else {
            // Only status 3 offers cancelling. Every other status shows the status colour and text
            // from the post, and this bar has no click listener.
            if (post.status != 3) {
                RelativeLayout btn_accept = new RelativeLayout(getContext());
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
                btn_accept.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                btn_accept.setClickable(true);
                btn_accept.setBackgroundColor(post.getStatusColor());
                buttonsLayout.addView(btn_accept);
                TextView t1 = new TextView(getContext());
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                t1.setLayoutParams(params1);
                t1.setVisibility(View.VISIBLE);
                CalligraphyUtils.applyFontToTextView(getContext(), t1, "fonts/MyriadPro-Regular.ttf");
                t1.setTextColor(ColorPalette.white);
                t1.setText(post.getStatusText());
                btn_accept.addView(t1);
            } else {
                RelativeLayout btn_refused = new RelativeLayout(getContext());
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
                btn_refused.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                btn_refused.setOnClickListener(cancelListener);
                btn_refused.setClickable(true);
                btn_refused.setBackgroundResource(R.drawable.bg_botton_rectangle_gray_gray_dark);
                buttonsLayout.addView(btn_refused);
                TextView t1 = new TextView(getContext());
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                t1.setLayoutParams(params1);
                t1.setVisibility(View.VISIBLE);
                t1.setTextColor(ColorPalette.white);
                CalligraphyUtils.applyFontToTextView(getContext(), t1, "fonts/MyriadPro-Regular.ttf");
                t1.setId(R.id.btn_cancelar);

                t1.setText("CANCELAR");
                btn_refused.addView(t1);
                int dpValue = 34;
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dpValue, getResources().getDisplayMetrics());
                int m1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                ImageView imageView = new ImageView(new ContextThemeWrapper(getContext(), R.style.Icon_Botton_Blue), null, 0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                layoutParams.addRule(RelativeLayout.END_OF, R.id.btn_cancelar);
                layoutParams.setMarginStart(m1);
                layoutParams.setMarginEnd(m1);
                imageView.setLayoutParams(layoutParams);
                imageView.setImageResource(R.drawable.siju_icon_denunciar);
                btn_refused.addView(imageView);
            }
        }
    }

    /**
     * Builds the owner block inside contactInfoLayout. It adds an avatar container with 10dp side
     * margins, an avatar coloured for the owner's email with a background matching the theme, a
     * column with the name (20sp, single line) and email (16sp, 3dp top margin), and a 60dp chat
     * button aligned to the end with 10dp padding. Each call adds new views, so it runs once per
     * view creation.
     */
    private void setupOwnerSection() {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()), 0);
        relativeLayout.setLayoutParams(params);
        // The avatar container needs the id rl_avatar because the text column is placed after it.
        relativeLayout.setId(R.id.rl_avatar);
        contactInfoLayout.addView(relativeLayout);
        new AvatarBuilder(getContext(),
                "",
                FriendStore.newInstance(getContext()).getColorForAddress(post.ownerEmail),
                post.ownerName, AvatarBuilder.AvatarSize.MEDIUM, post.ownerEmail, relativeLayout, session.getThemeStyle() == R.style.AppThemeLight ? ColorPalette.mist : ColorPalette.graphite, false, null);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_VERTICAL);
        params1.addRule(RelativeLayout.END_OF, R.id.rl_avatar);
        linearLayout.setLayoutParams(params1);
        contactInfoLayout.addView(linearLayout);
        EmojiTextView emojiTextView = new EmojiTextView(getContext());
        emojiTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emojiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        emojiTextView.setSingleLine(true);
        emojiTextView.setTextColor(ColorPalette.iron);
        emojiTextView.setId(R.id.post_name_owner);
        linearLayout.addView(emojiTextView);
        TextView tv = new TextView(getContext());
        int m = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.setMargins(0, m, 0, 0);
        tv.setLayoutParams(params2);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setSingleLine(true);
        tv.setTextColor(ColorPalette.iron);
        tv.setId(R.id.post_email_owner);
        linearLayout.addView(tv);
        CalligraphyUtils.applyFontToTextView(getContext(), tv, "fonts/MyriadPro-Regular.ttf");
        CalligraphyUtils.applyFontToTextView(getContext(), emojiTextView, "fonts/MyriadPro-Regular.ttf");
        // In pixels: s is 60dp for the chat icon size, p is 10dp padding, and m1 and m2 are 5dp
        // and 15dp. The larger m2 is the end margin.
        int s = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getContext().getResources().getDisplayMetrics());
        int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
        int m1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources().getDisplayMetrics());
        int m2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());
        ImageView imageView = new ImageView(getContext());
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(s, s);
        params3.setMargins(m1, m1, m2, m1);
        params3.addRule(RelativeLayout.ALIGN_PARENT_END, -1);
        imageView.setPadding(p, p, p, p);
        imageView.setLayoutParams(params3);
        imageView.setBackgroundResource(R.drawable.bg_botton_rectangle_rounder_blue_blue_dark);
        imageView.setClickable(true);
        imageView.setOnClickListener(chatListener);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setId(R.id.post_star_chat_owner);
        imageView.setImageResource(R.drawable.siju_icon_sms);
        contactInfoLayout.addView(imageView);
        // params1 is the same object already set on the text column. Adding the rule now, once the
        // chat icon exists, keeps the column from running under the icon.
        params1.addRule(RelativeLayout.START_OF, R.id.post_star_chat_owner);
    }

    /**
     * Posts an action to the UI thread of the current activity. It returns at once when the
     * fragment has no activity, and checks again before running, because the fragment can detach
     * in between. A dropped action never runs later.
     */
    private void runOnUi(final Runnable action) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) action.run();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current field, which may be the stored copy made by the report or like
        // listener. onCreate restores it only when the field is null.
        outState.putParcelable(KEY_POST, post);
    }

    /**
     * Restores the post from saved state only when no factory set it. Then it builds the session,
     * caches the context and works out whether the post is stored. The post must be non-null here,
     * because getId is called on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (post == null && savedInstanceState != null)
            post = savedInstanceState.getParcelable(KEY_POST);
        session = new UserSettings(getContext(), SijuApplication.getInstance().getPrefs());
        context = getContext();
        // A null id or an id of 0 means the post is not stored. The report and like listeners then
        // save a copy before acting.
        persisted = post.getId() != null && post.getId() != 0;
    }

    /**
     * Builds the whole screen on each view creation. findViews comes first so that the fields
     * exist, setupPictures before setupDescription, and setupOwner before setupButtons.
     * pictureUrls is reset to an empty list each time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_post_view, container, false);
        findViews();
        pictureUrls = new ArrayList<>();
        setupPictures();
        setupDescription();
        setupIcons();
        setupPriceAndDate();
        setupOwner();
        setupButtons();
        return rootView;
    }

    /**
     * Adds nothing to the default resume behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
