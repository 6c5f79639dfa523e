/*
 * Shows the stored blacklist of email addresses as a scrolling list, adds addresses through a
 * ProtectedDialog and removes them through a MessageOptionsDialog opened from each row's trash
 * icon. The static addToBlackList and removeFromBlackList change only the BlackListEntry table,
 * found through an "email = ?" query. The activity then applies each change to the adapter and
 * shows or hides the empty view. onCreate must assign the views before loadEntries runs, because
 * loadEntries replaces the placeholder adapter and attaches itemClickListener to the new one. The
 * nested BlackListAdapter builds most of each row's views in code at bind time.
 */
package com.elvotra.siju;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.tamir7.contacts.Contact;
import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * All fields are assigned in onCreate, and loadEntries and the click listeners read them, so none
 * of these may run before onCreate has finished.
 */
public class BlackListActivity extends MainActivity {


    /**
     * The list showing the black-listed entries.
     */
    public RecyclerView recyclerView;
    /**
     * Hidden when at least one entry is loaded or added, and made visible again when a removal
     * leaves the adapter with no items.
     */
    private TextView emptyView;
    /**
     * Holds the same object as this, so the anonymous listeners and dialog callbacks can pass the
     * activity as a Context.
     */
    private Context context;
    /**
     * Built in onCreate from the application preferences and passed to every adapter, whose
     * getThemeColor reads its theme style.
     */
    private UserSettings themeHelper;

    /**
     * Reads every stored entry and installs a new adapter over that list. The listener is attached
     * through getAdapter after setAdapter, so it lands on the new adapter and not on the
     * placeholder. With zero entries the empty view keeps its layout visibility.
     */
    private void loadEntries() {

        List<BlackListEntry> contactMessageEntries = BlackListEntry.listAll(BlackListEntry.class);

        if (contactMessageEntries.size() > 0) {
            emptyView.setVisibility(View.GONE);
        }

        recyclerView.setAdapter(new BlackListAdapter(this, themeHelper, contactMessageEntries));

        ((BlackListAdapter) recyclerView.getAdapter()).setOnItemClickListener(itemClickListener);
    }


    /**
     * Static and given a Context, so that the static addToBlackList can post it to the main
     * thread.
     */
    private static void showAlreadyInBlackListToast(final Context context) {
        Toast.makeText(context, context.getText(R.string.is_in_black_list), Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the add-to-blacklist dialog. On OK, the typed text goes through addToBlackList, and
     * only a newly saved entry, which is non-null, is appended. A duplicate address leaves the
     * list unchanged and only shows the toast.
     */
    private void onExitClicked(View view) {
        ProtectedDialog.showWithFlag(context, ProtectedDialog.InputType.ADDBlACKLIST, "", "", false, new ProtectedDialog.OkValidatedListener() {
            @Override
            public void onOkClicked(ProtectedDialog result, String text) {
                result.dismiss();
                BlackListEntry entry = addToBlackList(context, text);
                BlackListAdapter adapter = ((BlackListAdapter) recyclerView.getAdapter());
                if (entry != null) {
                    emptyView.setVisibility(View.GONE);
                    adapter.addItem(entry);
                }
            }
        });
    }

    /**
     * Deletes every stored entry whose email equals the address, so duplicate rows are all
     * removed, and an address with no match does nothing. It changes storage only; callers must
     * update any adapter themselves.
     */
    public static void removeFromBlackList(String emailAddress) {
        Log.d("removeFromBlackList", emailAddress);

        List<BlackListEntry> contactMessageEntries = BlackListEntry.find(BlackListEntry.class, "email = ?", emailAddress);

        for (BlackListEntry entry : contactMessageEntries) {

            BlackListEntry.findById(BlackListEntry.class, entry.getId()).delete();
        }
    }

    /**
     * Saves a new entry stamped with the current time in milliseconds, with 0 as its second value,
     * unless an entry with that email already exists. In that case it posts the toast and returns
     * null. For example, calling it twice with the same address saves one row, and the second call
     * returns null.
     */
    public static BlackListEntry addToBlackList(Context context, String emailAddress) {

        Long currentTime = System.currentTimeMillis();

        List<BlackListEntry> contactMessageEntries = BlackListEntry.find(BlackListEntry.class, "email = ?", emailAddress);

        if (contactMessageEntries.size() == 0) {
            BlackListEntry entry = new BlackListEntry(currentTime, 0L, emailAddress);
            entry.save();
            return entry;
        } else {
            // The toast is posted through a main-looper Handler, so it still shows on the UI
            // thread when this static method is called from another thread.
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> showAlreadyInBlackListToast(context));
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.x00011001111);

        context = this;

        themeHelper = new UserSettings(context, SijuApplication.getInstance().getPrefs());

        final AppBarLayout appbar = (AppBarLayout) findViewById(R.id.app_bar);
        // Starts collapsed.
        appbar.setExpanded(false);
        appbar.setVerticalScrollBarEnabled(true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getText(R.string.black_list_toolbar));

        setSupportActionBar(toolbar);

        // getSupportActionBar may return null, so the up arrow is enabled only when an action bar
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar's navigation icon behaves like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        emptyView = (TextView) findViewById(R.id.empty);

        Button btnAdd = (Button) findViewById(R.id.btn_add);
        btnAdd.setText(R.string.addBlack);

        // The add button opens the add dialog through onExitClicked.
        btnAdd.setOnClickListener(view -> onExitClicked(view));

        recyclerView = (RecyclerView) findViewById(R.id.black_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // With false, the first entry sits at the top and rows appended by addItem appear at the
        // bottom.
        layoutManager.setStackFromEnd(false);

        recyclerView.setLayoutManager(layoutManager);

        // A placeholder empty adapter, so the RecyclerView has one before loadEntries loads
        // the stored entries and replaces it.
        BlackListAdapter adapter = new BlackListAdapter(this, themeHelper, new ArrayList<>());

        recyclerView.setAdapter(adapter);

        // Must come after recyclerView and emptyView are assigned, because it uses both.
        loadEntries();
    }

    /**
     * Reacts only to clicks on the view with id icon_status, which is the trash icon each row
     * creates. It looks up the contact for the entry's email and opens the options dialog. Of that
     * dialog's callbacks, only onToggleBlacklist does anything. The initializer runs at
     * construction, but context and the views are read only when a click arrives, after onCreate.
     */
    private final BlackListAdapter.OnItemClickListener itemClickListener = new BlackListAdapter.OnItemClickListener() {


        @Override
        public void onItemClick(BlackListEntry entry, View view) {

            Log.d("onClickItem", entry.email);

            int id = view.getId();
            if (id == R.id.icon_status) {
                FriendStore friendStore = FriendStore.newInstance(context);
                Contact friend = friendStore.findContactByEmail(entry.getEmail());

                // friend is whatever findContactByEmail returned for this address. The dialog
                // receives it and hands it back to each callback together with the email.
                MessageOptionsDialog.createForEmail(context,
                        getText(R.string.Options).toString(),
                            friend,
                            entry.getEmail(),
                            false,
                            true,
                            false,
                            false,
                            false,
                            false,
                            new MessageOptionsDialog.EmailListener() {

                                @Override
                                public void onNewEmail(Contact friend, Dialog dialog) {

                                }

                                @Override
                                public void onDelete(Contact friend, Dialog dialog) {

                                }

                                @Override
                                public void onToggleBlacklist(Contact friend, String email, Dialog dialog) {

                                    // When hasLocalEmail is true, every address in friend.getEmails() is
                                    // unblocked. Otherwise the single address is unblocked only if
                                    // isStoredEmail is true. In both branches the row is then
                                    // removed from the list by entry id.
                                    if (friendStore.hasLocalEmail(friend)) {

                                        // Each address may remove several stored rows, because
                                        // removeFromBlackList deletes every entry that matches it.
                                        for (int i = 0; i < friend.getEmails().size(); i++) {

                                            removeFromBlackList(friend.getEmails().get(i).getAddress());
                                        }
                                    } else {
                                        if (friendStore.isStoredEmail(email)) {

                                            removeFromBlackList(email);
                                        }
                                    }

                                    ((BlackListAdapter)(recyclerView.getAdapter())).removeItemById(entry.getId());

                                    // Checked after the row is removed, so the empty view comes
                                    // back when the last row goes.
                                    if (recyclerView.getAdapter().getItemCount() == 0) {
                                        emptyView.setVisibility(View.VISIBLE);
                                    }

                                }

                                @Override
                                public void onToggleFavorite(Contact friend, Dialog dialog) {

                                }

                                @Override
                                public void onSendMoney(Contact friend, Dialog dialog) {

                                }

                                @Override
                                public void onNewConversation(Contact friend, Dialog dialog) {

                                }


                            });


            }


        }
    };

    /**
     * A raw RecyclerView.Adapter over a list of entries. Each row is inflated from a layout, and
     * its inner views are built in code each time the row is bound.
     */
    public static class BlackListAdapter extends RecyclerView.Adapter {

        private Context context;
        private UserSettings theme;
        /**
         * The constructor replaces this initial list with the caller's list object, so addItem and
         * removeItemById also change the list that was passed in.
         */
        private List<BlackListEntry> items = new ArrayList<>();
        private BlackListAdapter.OnItemClickListener clickListener;
        FriendStore dataManager = null;

        /**
         * Implemented by the activity's itemClickListener. It receives the clicked view so the
         * listener can pick its action by view id.
         */
        interface OnItemClickListener {
            void onItemClick(BlackListEntry entry, View view);
        }

        BlackListAdapter(Context context, UserSettings theme, List<BlackListEntry> items) {
            this.items = items;
            this.context = context;
            this.theme = theme;

            dataManager = FriendStore.newInstance(context);
        }

        /**
         * With no listener set, clicks are ignored, as happens with the placeholder adapter from
         * onCreate.
         */
        private void onItemClick(BlackListEntry entry, View view) {
            if (this.clickListener != null) {
                this.clickListener.onItemClick(entry, view);
            }
        }

        /**
         * Rows are recycled, so both holder containers are emptied first; otherwise each rebind
         * would stack another set of views. It builds a tinted trash icon in timeLayout, the email
         * text inside a new RelativeLayout, and the time text in the holder's content container.
         */
        private void bindItemLayout(BlackListAdapter.ItemViewHolder itemHolder, BlackListEntry item) {

            itemHolder.contentLayout.removeAllViews();

            // Converts dp to pixels using the screen density, with the cast truncating the result.
            // For example, at density 2.0 the 5 dp margin becomes 10 px and the 18 dp emoji size
            // becomes 36 px.
            int marginBottomContent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            int emailNameFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());

            RelativeLayout contentLayout = new RelativeLayout(context);
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemHolder.contentLayout.addView(contentLayout);

            // The trash icon is a 25 dp square, which is 75 px at density 3.0.
            int iconWidthSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, context.getResources().getDisplayMetrics());

            itemHolder.timeLayout.removeAllViews();

            LinearLayout timeLayout = new LinearLayout(context);
            timeLayout.setGravity(Gravity.CENTER);
            timeLayout.setOrientation(LinearLayout.VERTICAL);
            timeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            itemHolder.timeLayout.addView(timeLayout);

            ImageView ivStatus = new ImageView(context);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconWidthSize, iconWidthSize);

            ivStatus.setLayoutParams(layoutParams);
            layoutParams.gravity = Gravity.CENTER;
            // itemClickListener checks for this id, so changing it stops the trash icon from
            // opening the dialog.
            ivStatus.setId(R.id.icon_status);
            timeLayout.addView(ivStatus);

            ivStatus.setVisibility(View.VISIBLE);


            final Drawable drawableStatusIcon = ContextCompat.getDrawable(context, R.drawable.siju_icon_papelera);

            final Drawable drawableStatusIconTinted = BitmapUtils.tintDrawable(drawableStatusIcon, ColorPalette.red);

            ivStatus.setImageDrawable(drawableStatusIconTinted);

            // The lambda captures this bind's entry, so a recycled row reports the entry it
            // currently shows.
            ivStatus.setOnClickListener(view -> onItemClick(item, view));


            EmojiTextView emailName = new EmojiTextView(context);
            RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp0.setMargins(0, 0, 0, marginBottomContent);
            emailName.setId(R.id.name);
            lp0.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);
            emailName.setLayoutParams(lp0);
            emailName.setSingleLine(true);
            emailName.setEmojiSize(emailNameFontSize);
            emailName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            emailName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            contentLayout.addView(emailName);
            emailName.setText(item.email);

            EmojiTextView timeText = new EmojiTextView(context);
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            timeText.setId(R.id.name);
            lp0.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);
            timeText.setLayoutParams(lp1);
            timeText.setSingleLine(true);
            timeText.setEmojiSize(emailNameFontSize);
            timeText.setId(R.id.lastmessage);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            timeText.setTextColor(ColorPalette.dimGray);
            timeText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            itemHolder.contentLayout.addView(timeText);

            // The text comes from timeSeparatorStyle applied to dateTime, which addToBlackList
            // sets to the save time in milliseconds.
            String sTime = item.timeSeparatorStyle(item.dateTime, context);
            timeText.setText(sTime);


            CalligraphyUtils.applyFontToTextView(context, timeText, "fonts/MyriadPro-Regular.ttf");
            CalligraphyUtils.applyFontToTextView(context, emailName, "fonts/MyriadPro-Regular.ttf");

            // Reapplies the typeface that Calligraphy set, with NORMAL style, so the custom font
            // is kept.
            timeText.setTypeface(timeText.getTypeface(), Typeface.NORMAL);
            emailName.setTypeface(emailName.getTypeface(), Typeface.NORMAL);

            emailName.setTextColor(ContextCompat.getColor(context,
                    R.color.dark_gray));

        }

        /**
         * Gets or creates the user for this email and draws its avatar into iconFront. The display
         * name is the email with spaces removed, and a result of two characters or fewer falls
         * back to a fixed placeholder name. For example, "a b" becomes "ab", which has length 2
         * and is replaced.
         */
        private void bindAvatar(ItemViewHolder iHolder, BlackListEntry item, int position) {

            FriendStore friendStore = FriendStore.newInstance(context);

            com.elvotra.siju.Contact friend = friendStore.getOrCreateUser(item.email);

                    String name = friend.email.replace(" ", "");

                    name = name == null || name.isEmpty() || name.length() <= 2 ? "Desconocido" : name;

                    String avatar = friend.avatar;
                    int colorCode = friend.color_code;


                    LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) iHolder.iconFront.getLayoutParams();
                    // Gives 10 dp margins on both sides of the avatar, which is 20 px each at
                    // density 2.0.
                    int marginIconPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                    contentParams.setMargins(marginIconPx, 0, marginIconPx, 0);
                    iHolder.iconFront.setLayoutParams(contentParams);

                    // The builder is constructed only for its effect on iHolder.iconFront; the
                    // instance is not stored.
                    new AvatarBuilder(
                            context,
                            avatar,
                            colorCode,
                            name,
                            AvatarBuilder.AvatarSize.MEDIUM,
                            friend.email,
                            iHolder.iconFront,
                            getThemeColor(position),
                            false,
                            null

                    );

        }


        /**
         * Ignores position. It returns white for the AppThemeLight style and darkText for any
         * other theme.
         */
        public int getThemeColor(int position) {

            int colorText;

            if (theme.getThemeStyle() == R.style.AppThemeLight) {

                colorText = ColorPalette.white;

            } else {

                colorText = ColorPalette.darkText;
            }

            return colorText;
        }

        public ItemViewHolder inflateItemHolder(ViewGroup parent, int viewType) {
            // Inflating with a null root means the row's root layout parameters are not resolved
            // against the parent.
            View view = View.inflate(parent.getContext(), R.layout.x00011111010, null);
            return new ItemViewHolder(view);
        }

        /**
         * Add an item to the underlying data and animate adding it to the list.
         */
        void addItem(BlackListEntry item) {
            items.add(item);
            notifyItemInserted(this.items.size() - 1);
            // Also rebinds the previous last row, clamped at 0. For example, going from 3 to 4
            // items inserts at index 3 and rebinds index 2, and with a single item both calls
            // point at index 0.
            notifyItemChanged(Math.max(0, this.items.size() - 2));

        }

        void setOnItemClickListener(BlackListAdapter.OnItemClickListener listener) {
            this.clickListener = listener;
        }

        /**
         * Looks up the row's fixed containers once. bindItemLayout fills timeLayout and
         * contentLayout, and bindAvatar sizes and fills iconFront.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            final CardView card;
            final View divider;
            final LinearLayout contentItem;
            final RelativeLayout iconFront;
            final RelativeLayout iconContent;
            final LinearLayout timeLayout;
            final LinearLayout contentLayout;
            final ImageView attachmentIcon;

            ItemViewHolder(View view) {
                super(view);
                card = (CardView) view.findViewById(R.id.cardView);
                divider = view.findViewById(R.id.divider);
                contentItem = view.findViewById(R.id.content_item);
                iconFront = (RelativeLayout) view.findViewById(R.id.icon_front);
                iconContent = (RelativeLayout) view.findViewById(R.id.icon_content);
                timeLayout = view.findViewById(R.id.ll_time);
                contentLayout = view.findViewById(R.id.ll_content);
                attachmentIcon = (ImageView) view.findViewById(R.id.attachment);
            }
        }

        /**
         * Binds the avatar first and then rebuilds the text and icon views, both from the same
         * entry at this position.
         */
        public void bindItem(ItemViewHolder iHolder, int position) {

            final BlackListEntry item = items.get(position);

            bindAvatar(iHolder, item, position);

            bindItemLayout(iHolder, item);

        }

        /**
         * Ids are compared with equals because they are Long objects, and == would compare
         * references for values outside the small cached range. Each match is removed from the
         * list and its position is reported with notifyItemRemoved.
         */
        public void removeItemById(Long id){

            for(int i=0; i < items.size(); i++){

                BlackListEntry entry = items.get(i);

                if(entry.getId().equals(id)){

                    items.remove(i);

                    notifyItemRemoved(i);
                }
            }
        }


        @Override
        public int getItemCount() {
            // Treats a null list as empty.
            return this.items != null ? this.items.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates only ItemViewHolder instances.
            bindItem((BlackListAdapter.ItemViewHolder) holder, position);

        }

        @Override
        public BlackListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItemHolder(parent, viewType);
        }

    }




}
