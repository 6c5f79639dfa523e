/*
 * Screen for writing a new sale post or editing a stored one: title, description, category and
 * subcategory, price with a currency, new and transport flags, and pictures. onCreate builds the
 * views, fills the category strip, loads editingPost when the launching intent carries a non-zero
 * POST_ID, and then runs loadDraft to fill the form from it or from defaults. The apply button
 * runs validateForm and then saveAndSend, which stores the post through savePost and hands it to
 * PostMailSender. Back asks whether to store the post without sending it or to discard it.
 * validateForm copies title, description and price into fields that savePost reads, so savePost
 * must only run after validateForm returns true.
 */
package com.elvotra.siju.Post;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.elvotra.siju.Camera.CaptureActivity;
import com.elvotra.siju.EventBroadcastReceiver;
import com.elvotra.siju.MainActivity;
import com.elvotra.siju.SijuApplication;
import com.elvotra.siju.BitmapUtils;
import com.elvotra.siju.ColorPalette;
import com.elvotra.siju.PriceRowBuilder;
import com.elvotra.siju.UserSettings;
import com.elvotra.siju.nauta.R;
import com.elvotra.siju.constants.CurrencyLookup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class PostCreateActivity extends MainActivity {

    /**
     * Inclusive upper bound on title length, used by the title counter colour and by validateForm.
     */
    private final int maxTitleLength = 50;

    private final int maxDescriptionLength = 230;

    /**
     * Inclusive lower bound, so a 4-character title such as "Sofa" is rejected while a 5-character
     * one passes.
     */
    private final int minTitleLength = 5;

    /**
     * Together with maxDescriptionLength, validateForm accepts a description of 20 to 230
     * characters.
     */
    private final int minDescriptionLength = 20;

    /**
     * Same bounds that validateForm checks on the parsed price: 0.1 and 999999 both pass, 0.09 and
     * 1000000 fail.
     */
    private final float minPrice = 0.1f;

    private final float maxPrice = 999999.f;

    /**
     * Null until the user taps a category or loadDraft restores one; validateForm rejects the form
     * while it is null.
     */
    private Category category;
    private SubCategory subcategory;
    private Context context;
    private RelativeLayout applyLayout;
    private Button moneyChangeButton;
    private ImageButton newButton;
    private ImageButton transportButton;
    private LinearLayout picturesLayout;
    private LinearLayout priceLayout;
    private LinearLayout toolbarLayout;
    private EditText priceEditText;
    private RecyclerView categoryRecycler;
    private EditText titleEditText;
    private EditText descriptionEditText;
    private TextView categoryNameView;
    private TextView descriptionCounter;
    private TextView titleCounter;
    private Toolbar toolbar;
    private List<String> pictures;
    private MaterialDialog progressDialog;
    /**
     * Built in onCreate before initViews, which reads its theme style, so that order must stay.
     */
    private UserSettings account;
    /**
     * Non-null only when the activity was started with a POST_ID extra; it decides between
     * updating and creating in savePost and whether discardPost deletes a stored row.
     */
    private PostModel editingPost;

    /**
     * Only ever 1 or 2; the currency button flips between them and loadDraft restores it from the
     * edited post.
     */
    private int currency = 1;
    /**
     * Set only by a successful validateForm, just before it returns true.
     */
    private float price;
    /**
     * The in-memory flag that savePost stores; the button's activated state is toggled separately
     * and starts in sync through loadDraft.
     */
    private boolean transport = false;
    private boolean isNew = false;

    /**
     * Filled by validateForm from the input views; savePost reads these copies, not the views.
     */
    private String description;
    private String title;
    private PostAdapter categoryAdapter;

    /**
     * The context is cast to AppCompatActivity, so passing a non-activity context throws
     * ClassCastException.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        ((AppCompatActivity) context)
                .getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);

        // return the width of the screen.
        return displayMetrics.widthPixels;
    }

    /**
     * Changes only the shown name and the highlight, not the category field used by validateForm
     * and savePost.
     */
    private void selectCategory(int position) {
        // position indexes the adapter's current items.
        Category c = categoryAdapter.getItem(position);
        categoryNameView.setText(c.name);
        categoryAdapter.setSelectedPosition(position);
    }

    /**
     * Recolours the description counter on every edit: for example 231 characters gives "231/ 230"
     * in red, 230 or fewer stay near-black.
     */
    private final TextWatcher descriptionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // A non-negative difference means the text still fits within the limit.
            if (maxDescriptionLength - s.length() >= 0) {
                descriptionCounter.setText(s.length() + "/ " + maxDescriptionLength);
                descriptionCounter.setTextColor(ColorPalette.nearBlack);
            } else {
                descriptionCounter.setText(s.length() + "/ " + maxDescriptionLength);
                descriptionCounter.setTextColor(ColorPalette.red);
            }
        }
    };

    /**
     * Same as the description watcher but against maxTitleLength: 51 characters shows "51/ 50" in
     * red.
     */
    private final TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (maxTitleLength - s.length() >= 0) {
                titleCounter.setText(s.length() + "/ " + maxTitleLength);
                titleCounter.setTextColor(ColorPalette.nearBlack);
            } else {
                titleCounter.setText(s.length() + "/ " + maxTitleLength);
                titleCounter.setTextColor(ColorPalette.red);
            }

        }
    };

    /**
     * Turns the apply layout into a 55dp-high button with a centred label and a 34dp icon placed
     * just before the label.
     */
    private void buildPostButton(RelativeLayout mLayout) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
        // The top margin is a raw pixel value, unlike the dp-converted sizes below.
        layoutParams.setMargins(0, 20, 0, 0);
        int pxlvText = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
        layoutParams.height = pxlvText;
        mLayout.setLayoutParams(layoutParams);

        TextView text = new TextView(new ContextThemeWrapper(this, R.style.Title_Botton_Blue), null, 0);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        text.setLayoutParams(params2);
        // The id lets the icon below anchor itself with START_OF.
        text.setId(R.id.text_button);
        text.setText(R.string.POSTEAR);
        mLayout.addView(text);

        int pxImg = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, getResources().getDisplayMetrics());

        int pxImgMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        ImageView imageView = new ImageView(new ContextThemeWrapper(this, R.style.Icon_Botton_Blue), null, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pxImg, pxImg);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        // Places the icon on the start side of the label, with 5dp margins on both sides.
        params.addRule(RelativeLayout.START_OF, text.getId());
        params.setMarginStart(pxImgMargin);
        params.setMarginEnd(pxImgMargin);
        imageView.setLayoutParams(params);
        imageView.setImageResource(R.drawable.siju_icon_nuevopost);
        mLayout.addView(imageView);
    }

    /**
     * BLANK shows an inert empty placeholder, TOTAKEPICTURE a camera tile that opens capture,
     * WITHIMAGE a thumbnail with a delete badge.
     */
    private enum PictureCardType {
        BLANK,
        TOTAKEPICTURE,
        WITHIMAGE
    }

    /**
     * Builds one card and appends it to picturesLayout; callers clear the strip first so it holds
     * a single card.
     */
    private void addPictureCard(PictureCardType cardType, String url) {
        CardView card = new CardView(new ContextThemeWrapper(this, R.style.Post_ListImageCard), null, 0);
        int width = getScreenWidth(this);
        // The card height is half the screen width: a 1080 px wide screen gives a 540 px tall
        // card.
        double d = (double) getScreenWidth(context) * 0.5d;

        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
        // Zero width with weight 100 lets the card take the row's free width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) d, 100);
        params.gravity = Gravity.CENTER;
        card.setCardBackgroundColor(ColorPalette.white);

        int px_card_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());

        params.setMargins(px_card_margin, px_card_margin, px_card_margin, px_card_margin);
        card.setLayoutParams(params);

        RelativeLayout layout = new RelativeLayout(this);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params2);
        switch (cardType) {
            case BLANK:
                ImageView imageView = new ImageView(new ContextThemeWrapper(this, R.style.Post_Picture_Icon_Image_Empty), null, 0);
                LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // The placeholder does nothing when tapped.
                card.setOnClickListener(null);
                // Reuses the margin variable with a 2dp value for the inner icon; the card keeps
                // the 4dp margins already applied.
                px_card_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());

                iconParam.setMargins(px_card_margin, px_card_margin, px_card_margin, px_card_margin);
                imageView.setLayoutParams(iconParam);
                layout.addView(imageView);
                break;

            case TOTAKEPICTURE:
                LinearLayout layoutBackground = new LinearLayout(context);
                layoutBackground.setBackgroundResource(R.color.colorAccent);
                LinearLayout.LayoutParams cameraLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                px_card_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
                cameraLayoutParams.setMargins(px_card_margin, px_card_margin, px_card_margin, px_card_margin);
                layoutBackground.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                layoutBackground.setLayoutParams(cameraLayoutParams);
                layout.addView(layoutBackground);

                ImageView imageView1 = new ImageView(new ContextThemeWrapper(this, R.style.Post_Picture_Icon_Image_Empty), null, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(BitmapUtils.dpToPx(65f), BitmapUtils.dpToPx(65f));
                layoutParams.gravity = Gravity.CENTER;
                imageView1.setLayoutParams(layoutParams);
                layoutBackground.addView(imageView1);
                imageView1.setImageResource(R.drawable.siju_icon_foto);
                card.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Launches capture with the user's colour and shutter-sound setting; the
                        // resulting path is read in onActivityResult, which accepts request code 3
                        // only.
                        CaptureActivity.startCapture(PostCreateActivity.this.context, "com.elvotra.siju.nauta.actions.send_image", false, PostCreateActivity.this.account.getColor(), false, false, PostCreateActivity.this.account.isSoundTakePicture(), false);
                    }
                });
                break;

            case WITHIMAGE:
                ImageView imageView2 = new ImageView(new ContextThemeWrapper(this, R.style.Post_ImageBottonCard), null, 0);
                imageView2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                layout.addView(imageView2);

                int px_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, context.getResources().getDisplayMetrics());

                ImageView ivDelete = new ImageView(new ContextThemeWrapper(this, R.style.Icon_Small), null, 0);
                RelativeLayout.LayoutParams ivDeleteLayoutParams = new RelativeLayout.LayoutParams(px_size, px_size);
                // The 25dp size has already gone into ivDeleteLayoutParams, so the variable is
                // reused for the 5dp margins.
                px_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
                ivDeleteLayoutParams.setMargins(px_size, px_size, px_size, px_size);
                ivDeleteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                ivDelete.setLayoutParams(ivDeleteLayoutParams);
                ivDelete.setPadding(5, 5, 5, 5);
                ivDelete.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_blue));
                ivDelete.setImageResource(R.drawable.ic_close_white_24dp);
                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The captured url is the picture this card shows, so the badge removes
                        // exactly that entry.
                        removePicture(url);
                    }
                });
                layout.addView(ivDelete);
                // Glide loads the file asynchronously into the thumbnail.
                Glide.with(this).load(url).fitCenter().into(imageView2);
                card.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri;
                            if (Build.VERSION.SDK_INT >= 24) {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                uri = FileProvider.getUriForFile(PostCreateActivity.this.context, PostCreateActivity.this.context.getPackageName() + ".provider", new File(url));
                            } else {
                                // Older versions accept a plain file uri built from the absolute
                                // path.
                                uri = Uri.parse("file://" + url);
                            }
                            intent.setDataAndType(uri, "image/*");
                            PostCreateActivity.this.context.startActivity(intent);
                        } catch (ActivityNotFoundException unused) {
                            // Shown when no installed app can view images.
                            Toast.makeText(PostCreateActivity.this.context, "No se encontro una app para abrir este archivo", 0).show();
                        } catch (NullPointerException unused2) {
                            Toast.makeText(PostCreateActivity.this.context, "No se encuentra la imagen", 0).show();
                        }
                    }
                });
                card.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
                break;

        }
        card.addView(layout);
        picturesLayout.addView(card);
    }

    /**
     * List.remove(Object) drops the first matching path, then the strip is rebuilt: with ["a",
     * "b"], removing "a" leaves a card for "b"; removing the last path brings back the camera
     * card.
     */
    private void removePicture(String url) {
        pictures.remove(url);

        picturesLayout.removeAllViews();
        String path = "";
        PictureCardType action = PictureCardType.TOTAKEPICTURE;
        if (pictures.size() > 0) {
            action = PictureCardType.WITHIMAGE;
            path = pictures.get(0);
        }

        addPictureCard(action, path);
    }

    // builds or updates the post from the form fields and stores it locally
    private PostModel savePost() {
        // A unique code is built from the current time but only used for a new post; update keeps
        // the edited post's existing identity.
        PostMailSender sender = PostMailSender.getInstance(context);
        Long datenow = System.currentTimeMillis();
        String guid = sender.buildUniqueCode(datenow);

        PostModel postModel;
        if (editingPost == null) {
            // Precondition: category and subcategory must be non-null here, which validateForm
            // ensures.
            postModel = new PostModel(title, guid, true, description, category.idCategory, subcategory.id, price, currency, account.getDisplayName(), account.getEmail(), isNew, transport, datenow, "", 0, "", account.getProvince());
        } else {
            postModel = editingPost;
            // The edited object is changed in place; unlike the constructor call, the province is
            // not passed again.
            postModel.update(title, true, description, category.idCategory, subcategory.id, price, currency, account.getDisplayName(), account.getEmail(), isNew, transport, datenow, "", 0, "");
        }
        // Only the first three pictures are stored: ["a", "b"] gives image1 "a", image2 "b",
        // image3 null, and a fourth path is dropped.
        postModel.image1 = pictures.size() > 0 ? pictures.get(0) : null;
        postModel.image2 = pictures.size() > 1 ? pictures.get(1) : null;
        postModel.image3 = pictures.size() > 2 ? pictures.get(2) : null;
        postModel.save();

        // Tells the dashboard to reload so it shows the stored or changed post.
        EventBroadcastReceiver.sendRefreshDashboard(context);
        return postModel;
    }

    /**
     * The path is appended to pictures, but the strip is redrawn for the first picture only, so
     * the visible card changes only when the list was empty.
     */
    private void addPicture(String url) {
        pictures.add(url);

        picturesLayout.removeAllViews();
        addPictureCard(PictureCardType.WITHIMAGE, pictures.get(0));
    }

    /**
     * For an edited post the stored row is deleted and the dashboard refreshed; a new post was
     * never stored, so it just closes.
     */
    private void discardPost() {
        if (editingPost != null) {
            PostMailSender.getInstance(getApplication()).deletePostById(editingPost.getId());
            EventBroadcastReceiver.sendRefreshDashboard(context);
            // Clearing the reference stops a later call from deleting the same row again.
            editingPost = null;
        }

        finish();
    }

    /**
     * A tap is the only path, besides loadDraft, that sets the category field; scrolling the strip
     * only moves the highlight.
     */
    private final PostAdapter.OnPostClickListener categorySelectListener = new PostAdapter.OnPostClickListener() {
        @Override
        public void onPostClick(Category category, int position) {
            PostCreateActivity.this.category = category;
            selectCategory(position);

            List<SubCategory> subCategories = Category.getSubcategories(category.idCategory);

            // Opens the subcategory picker for the tapped category, passing the current
            // subcategory along; the choice arrives in subcategorySelectListener.
            SubCategoryDialog.show2(context, subCategories, PostCreateActivity.this.subcategory, subcategorySelectListener);
        }
    };

    /**
     * Builds the toolbar and the title and description inputs in code, so context and account must
     * be set before this runs.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_siju_icon_flechalante_white));
        }
        // Called after setSupportActionBar so the toolbar shows this title.
        setTitle("Nuevo Post");
        toolbar.setTitleTextColor(ColorPalette.white);

        toolbarLayout = findViewById(R.id.ll_toolbar);

        picturesLayout = findViewById(R.id.ll_pictures);
        priceLayout = findViewById(R.id.ll_price);
        categoryNameView = findViewById(R.id.tv_category_name);

        if (account.getThemeStyle() == R.style.AppThemeLight) {
            categoryNameView.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        } else {
            categoryNameView.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
        }
        categoryRecycler = findViewById(R.id.category_recycler);
        // input forms views
        // title

        RelativeLayout rl_title = findViewById(R.id.rl_title);
        // The containers are cleared so the inputs created below are their only content.
        rl_title.removeAllViews();

        RelativeLayout rl_description = findViewById(R.id.rl_description);
        rl_description.removeAllViews();

        EditText edt = new EditText(context);
        int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        edt.setLayoutParams(p);
        edt.setGravity(Gravity.CENTER_VERTICAL);
        edt.setPadding(i, i, i, i);
        CalligraphyUtils.applyFontToTextView(context, edt, "fonts/MyriadPro-Regular.ttf");
        edt.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        // The id is the anchor that the title counter's BELOW rule refers to.
        edt.setId(R.id.post_title);
        edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        rl_title.addView(edt);
        titleEditText = edt;
        int px_dimen_4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        int px_dimen_15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());

        // A 4dp strip under the input, given a theme-dependent gradient further down.
        View viewd = new View(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, px_dimen_4);
        viewd.setLayoutParams(params);
        rl_title.addView(viewd);

        TextView textView = new TextView(new ContextThemeWrapper(context, R.style.EditTextLetterCount), null, 0);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.BELOW, R.id.post_title);
        param.addRule(RelativeLayout.ALIGN_PARENT_END);
        param.setMarginEnd(px_dimen_15);
        CalligraphyUtils.applyFontToTextView(context, textView, "fonts/MyriadPro-Regular.ttf");
        textView.setId(R.id.letter_count_title);
        textView.setLayoutParams(param);
        rl_title.addView(textView);
        titleCounter = textView;

        EditText edt2 = new EditText(context);
        edt2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        edt2.setGravity(Gravity.CENTER_VERTICAL);
        // Three lines tall at first, growing to at most five as text is typed.
        edt2.setLines(3);
        edt2.setMaxLines(5);
        edt2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        CalligraphyUtils.applyFontToTextView(context, edt2, "fonts/MyriadPro-Regular.ttf");
        edt2.setPadding(i, i, i, i);

        edt2.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        // Same role as the title id: the description counter is laid out below it.
        edt2.setId(R.id.post_description);
        rl_description.addView(edt2);
        descriptionEditText = edt2;

        View view3 = new View(context);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, px_dimen_4);
        view3.setLayoutParams(layoutParams2);
        rl_description.addView(view3);

        TextView textView2 = new TextView(new ContextThemeWrapper(context, R.style.EditTextLetterCount), null, 0);
        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param2.addRule(RelativeLayout.BELOW, R.id.post_description);
        param2.addRule(RelativeLayout.ALIGN_PARENT_END);
        param2.setMarginEnd(px_dimen_15);
        CalligraphyUtils.applyFontToTextView(context, textView2, "fonts/MyriadPro-Regular.ttf");
        textView2.setId(R.id.letter_count_descrip);
        textView2.setLayoutParams(param2);
        rl_description.addView(textView2);
        descriptionCounter = textView2;
        edt.setHint("¿Qué vendes?");
        edt2.setHint("Describe lo que vendes con información relevante");

        // The watchers are attached here, so any later setText on these inputs, as in loadDraft,
        // rewrites the counters.
        edt2.addTextChangedListener(descriptionWatcher);
        edt.addTextChangedListener(titleWatcher);

        if (account.getThemeStyle() == R.style.AppThemeLight) {
            edt.setBackgroundColor(ColorPalette.mist);
            edt2.setBackgroundColor(ColorPalette.mist);
            viewd.setBackgroundResource(R.drawable.gradiente_textview);
            view3.setBackgroundResource(R.drawable.gradiente_textview);
            textView2.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
            textView.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        } else {
            edt.setBackgroundColor(ColorPalette.graphite);
            edt2.setBackgroundColor(ColorPalette.graphite);
            viewd.setBackgroundResource(R.drawable.gradiente_textview_dark);
            view3.setBackgroundResource(R.drawable.gradiente_textview_dark);
            textView2.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
            textView.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
        }
        // applyLayout must be found here because setListeners and loadDraft use it.
        applyLayout = findViewById(R.id.rl_apply);
        buildPostButton(applyLayout);
    }

    /**
     * Stores the chosen subcategory and shows it as "Category/ Subcategory", reading the category
     * set by the tap that opened the dialog.
     */
    private final SubCategoryDialog.OnSubCategorySelectedListener subcategorySelectListener = new SubCategoryDialog.OnSubCategorySelectedListener() {
        @Override
        public void onSubCategorySelected(SubCategory subcategory, int position) {
            PostCreateActivity.this.subcategory = subcategory;
            categoryNameView.setText(PostCreateActivity.this.category.name + "/ " + PostCreateActivity.this.subcategory.title);
        }
    };

    /**
     * Looks up the price, transport and new controls inside priceLayout once the price row builder
     * has been created with it in onCreate; setListeners needs these fields.
     */
    private void initPriceViews() {
        priceEditText = priceLayout.findViewById(R.id.post_price);

        transportButton = priceLayout.findViewById(R.id.ext_transport);
        newButton = priceLayout.findViewById(R.id.ext_isnew);

        moneyChangeButton = findViewById(R.id.btn_money_change);
    }

    /**
     * Needs editingPost, the category adapter items and the input views to be ready, which
     * onCreate arranges before calling it.
     */
    private void loadDraft() {
        transport = (editingPost != null && editingPost.isTransport == 1);
        isNew = (editingPost != null && editingPost.isNew == 1);
        // Without an edited post the currency starts at 1, matching the field default.
        currency = (editingPost != null ? editingPost.currencyId : 1);
        moneyChangeButton.setText(CurrencyLookup.currencyCode(currency));
        PictureCardType cardType;
        String url;
        if (editingPost != null) {
            category = Category.getCategory(editingPost.categoryId);
            subcategory = Category.findSubcategory(editingPost.subCategoryId, editingPost.categoryId);
            // Restores both the category field and the strip highlight for the edited post.
            categoryAdapter.selectItem(category);
            categoryNameView.setText(category.name + "/ " + subcategory.title);
            // The stored float is shown as String.valueOf gives it, e.g. 25 becomes "25.0".
            priceEditText.setText(String.valueOf(editingPost.price));

            transportButton.setActivated(transport);
            transportButton.setImageResource(editingPost.isTransport == 1 ? R.drawable.ic_siju_icon_transp_on : R.drawable.ic_siju_icon_transp_off);

            newButton.setActivated(isNew);
            newButton.setImageResource(editingPost.isNew == 1 ? R.drawable.siju_icon_new_nuevo : R.drawable.siju_icon_new_viejo);

            // These counter texts are overwritten right away, because the setText calls below run
            // the watchers, which use the "n/ max" format.
            descriptionCounter.setText(String.valueOf(editingPost.description != null ? editingPost.description.length() : 0) + "/" + maxDescriptionLength);
            titleCounter.setText(String.valueOf(editingPost.title != null ? editingPost.title.length() : 0) + "/" + maxTitleLength);

            descriptionEditText.setText(editingPost.description);
            titleEditText.setText(editingPost.title != null ? editingPost.title : "");

            // Stored images are added in order, skipping null or empty slots, so pictures keeps
            // the order savePost writes back.
            if (editingPost.image1 != null && !editingPost.image1.isEmpty()) {
                pictures.add(editingPost.image1);
            }
            if (editingPost.image2 != null && !editingPost.image2.isEmpty()) {
                pictures.add(editingPost.image2);
            }
            if (editingPost.image3 != null && !editingPost.image3.isEmpty()) {
                pictures.add(editingPost.image3);
            }
            // The card shows a thumbnail only when the first slot holds a path; otherwise it
            // offers the camera.
            cardType = editingPost.image1 != null && !editingPost.image1.isEmpty() ? PictureCardType.WITHIMAGE : PictureCardType.TOTAKEPICTURE;
            url = editingPost.image1;
        } else {
            // A new post starts with "0.0", which validateForm rejects until a real price is
            // typed.
            priceEditText.setText("0.0");

            transportButton.setActivated(false);
            transportButton.setImageResource(R.drawable.ic_siju_icon_transp_off);

            newButton.setActivated(false);
            newButton.setImageResource(R.drawable.siju_icon_new_viejo);

            descriptionCounter.setText("0/230");
            titleCounter.setText("0/50");
            cardType = PictureCardType.TOTAKEPICTURE;
            url = "";
        }

        addPictureCard(cardType, url);
        // The apply layout is marked active and coloured for both new and edited posts.
        applyLayout.setActivated(true);
        applyLayout.setBackgroundColor(ColorPalette.brandCyan);
    }

    /**
     * Needs the views from initViews and initPriceViews, so onCreate calls it after both.
     */
    private void setListeners() {
        moneyChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the currency: 1 becomes 2 and 2 becomes 1, and the label is looked up for
                // the new value.
                currency = (currency == 1 ? 2 : 1);
                moneyChangeButton.setText(CurrencyLookup.currencyCode(currency));
            }
        });

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The boolean and the activated state are flipped separately; they agree only
                // because loadDraft sets both from the same source.
                isNew = !isNew;
                newButton.setImageResource(isNew ? R.drawable.siju_icon_new_nuevo : R.drawable.siju_icon_new_viejo);

                newButton.setActivated(!newButton.isActivated());
            }
        });
        newButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "Es un producto nuevo", Toast.LENGTH_LONG).show();
                // Returning false lets the long press also pass on after the hint toast.
                return false;
            }
        });

        transportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transport = !transport;
                transportButton.setImageResource(transport ? R.drawable.ic_siju_icon_transp_on : R.drawable.ic_siju_icon_transp_off);
                transportButton.setActivated(!transportButton.isActivated());
            }
        });
        transportButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "Incluye transporte", Toast.LENGTH_LONG).show();
                return false;
            }
        });

        applyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before validating so a double tap cannot save and send
                // the post twice. It is enabled again when validation fails or when sending
                // reports onFailed.
                if (applyLayout.isEnabled()) {
                    applyLayout.setEnabled(false);
                    if (validateForm()) {
                        saveAndSend();
                    } else {
                        applyLayout.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Checks in a fixed order (pictures, title, description, category, subcategory, price) and
     * shows a toast for the first failure only; title and description are copied into fields as
     * soon as they pass, even when a later check fails.
     */
    private boolean validateForm() {
        String text;
        if (pictures.size() == 0) {
            Log.d("X00011111011", "Debes subir como mínimo una imágen de tu producto");
            text = "Debes subir como mínimo una imágen de tu producto";
        } else {
            String titleTxT = titleEditText.getText().toString();
            // Lengths are inclusive: 5 to 50 characters pass.
            if (!titleTxT.isEmpty() && (titleTxT.length() >= minTitleLength && titleTxT.length() <= maxTitleLength)) {
                title = titleTxT;
                String descriptionTxt = descriptionEditText.getText().toString();
                if (!descriptionTxt.isEmpty() && (descriptionTxt.length() >= minDescriptionLength && descriptionTxt.length() <= maxDescriptionLength)) {
                    description = descriptionTxt;
                    if (category == null) {
                        Log.d("X00011111011", "Debes seleccionar una categoría para tu producto");
                        text = "Debes seleccionar una categoría para tu producto";
                    } else if (subcategory == null) {
                        Log.d("X00011111011", "Debes seleccionar una subcategía para tu producto");
                        text = "Debes seleccionar una subcategía para tu producto";
                    } else {
                        String priceTxt = priceEditText.getText().toString();
                        if (priceTxt.isEmpty()) {
                            Log.d("X00011111011", "Debes especificar un precio válido. Mayor que 0.1 y menor que 0.1.");
                            text = "Debes especificar un precio válido. Mayor que 0.1 y menor que 0.1. ";
                        } else {
                            // Text that does not parse as a float leaves temp at 0, which the
                            // check below rejects.
                            float temp = 0;
                            try {
                                temp = Float.parseFloat(priceTxt);
                            } catch (NumberFormatException ignored) {
                            }
                            // Accepts 0.1 to 999999 inclusive; price is assigned only on this
                            // successful path.
                            if (temp != 0 && !(temp < .1f) && !(temp > 999999f)) {
                                price = temp;
                                return true;
                            } else {
                                Log.d("X00011111011", "Debes especificar un precio válido. Mayor que  0.1  y menor que 0.1.");
                                text = "Debes especificar un precio válido. Mayor que 0.1 y menor que 0.1. ";
                            }
                        }
                    }
                } else {
                    Log.d("X00011111011", "Debes especificar una descripción para tu producto  con 20 a 230 caracteres máximo");
                    text = "Debes especificar una descripción para tu producto con 20 a 230 caracteres máximo";
                }
            } else {
                Log.d("X00011111011", "Debes especificar nombre válido para tu producto con 5  a 50 caracteres máximo");
                text = "Debes especificar nombre válido para tu producto con 5  a 50 caracteres máximo";
            }
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Appends every stored category to the adapter, then highlights the first one without setting
     * the category field, so a new post still needs a tap.
     */
    private void loadCategories() {
        List<Category> categories = Category.getCategories();
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            categoryAdapter.addItem(category);
        }

        selectCategory(0);
    }

    // saves the post and hands it to the sender
    public void saveAndSend() {
        // The post is stored locally before sending starts, so it stays saved even when sending
        // fails.
        PostModel postModel = savePost();

        progressDialog = new MaterialDialog.Builder(context)
                .content("Enviando post")
                .progress(true, 5)
                .cancelable(true)
                .show();

        Toast.makeText(context, "Guardando...", Toast.LENGTH_SHORT).show();
        // Each callback body runs through runOnUiThread so the dialog, button and toasts are
        // touched on the UI thread whatever thread the sender uses.
        PostMailSender.getInstance(context).sendNewPost(account, postModel, new PostMailSender.SendListener() {
            @Override
            public void onStart(UserSettings userSettings) {
            }

            @Override
            public void onPrepared(UserSettings userSettings) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(context, "Enviando...", Toast.LENGTH_SHORT).show();
                        // The screen closes once the sender reports the post prepared, without
                        // waiting for onSent.
                        finish();
                    }
                });
            }

            @Override
            public void onSent(UserSettings userSettings) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }

            @Override
            public void onFailed(UserSettings userSettings, Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Re-enables the apply button that the click handler disabled, so the user
                        // can try again.
                        applyLayout.setEnabled(true);
                        Toast.makeText(context, "Ocurrió un error guardando el post. Intente nuevamente...", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Accepts only request code 3 with result -1 and an UPLOAD_MODEL list in the extras; only the
     * first path in that list is added.
     */
    @Override
    protected void onActivityResult(int originResult, int i, Intent intent) {
        super.onActivityResult(originResult, i, intent);
        ArrayList<String> arrayList;
        if (originResult == 3 && i == -1 && intent != null && intent.getExtras().containsKey("UPLOAD_MODEL")) {
            try {
                arrayList = intent.getExtras().getStringArrayList("UPLOAD_MODEL");
                if (arrayList != null && arrayList.size() > 0) {
                    addPicture(arrayList.get(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Back never closes the screen directly: the positive choice stores the post without sending
     * it, and the negative one runs discardPost.
     */
    @Override
    public void onBackPressed() {
        new MaterialDialog.Builder(this)
                .title("¿Descartar Post?")
                .content("¿Está seguro de descartar este post?")
                .positiveText("QUIERO GUARDARLO")
                .negativeText(R.string.discard_action).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog adb, DialogAction which) {
                // If validation fails its toast explains why, the dialog closes and the form stays
                // open.
                if (validateForm()) {
                    savePost();
                    finish();
                }
                adb.dismiss();
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog adb, DialogAction which) {
                adb.dismiss();
                Toast.makeText(PostCreateActivity.this, "Post descartado", Toast.LENGTH_LONG).show();
                discardPost();
            }
        }).show();
    }

    /**
     * setTheme runs before setContentView so the chosen theme applies to the inflated layout; the
     * preference value "AppThemeLight" picks one style and any other value the other.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String themeName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("themeKey", "AppThemeLight");
        int themeSelect =  themeName.equals("AppThemeLight") ? R.style.Matisse_Zhihu : R.style.Matisse_Dracula;
        setTheme(themeSelect);
        setContentView(R.layout.activity_post_create);
        account = new UserSettings(this, SijuApplication.getInstance().getPrefs());
        context = (Context) this;
        pictures = new ArrayList<>();
        initViews();
        // Created after initViews because priceLayout is assigned there, and before
        // initPriceViews, which looks up views inside that layout.
        PriceRowBuilder priceRowBuilder = new PriceRowBuilder(this, priceLayout, true, false);
        initPriceViews();
        setListeners();

        // The adapter starts empty and is filled by loadCategories; both it and loadDraft need it
        // to exist first.
        categoryAdapter = new PostAdapter(this, new ArrayList<Category>(), categoryRecycler);
        categoryRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoryAdapter.setOnPostClickListener(categorySelectListener);
        categoryRecycler.setAdapter(categoryAdapter);

        categoryRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) categoryRecycler.getLayoutManager();
                // Whenever the scroll state changes, the first fully visible category gets
                // highlighted.
                int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                selectCategory(position);
            }
        });
        loadCategories();
        // A missing extra reads as 0, which means a new post.
        Long extraValue = getIntent().getLongExtra("POST_ID", 0L);
        if (extraValue.longValue() != 0L) {
            editingPost = PostModel.findById(PostModel.class, extraValue);
        }
        loadDraft();
    }

    /**
     * For the matching item id the screen closes without the discard prompt that back shows, and
     * the item is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
