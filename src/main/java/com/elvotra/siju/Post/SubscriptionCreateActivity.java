/*
 * Runs a two-step screen for creating a subscription. The first page lists subscription types.
 * Picking one switches to a second page whose fields depend on the type id: 1 needs a category, 2
 * a category and subcategory, 3 a phrase, 4 a phrase plus category and subcategory, and 5 an
 * e-mail. onCreate applies the theme, builds the toolbar, type list and Save button, then attaches
 * the Save handler. The list and dialog listeners write selections into shared fields, and
 * validateInput() checks and normalises them. On Save, PostMailSender sends the request; its
 * callbacks show progress, report failure, or save the subscription, broadcast its id and close
 * the screen.
 */
package com.elvotra.siju.Post;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.MainActivity;
import com.elvotra.siju.SijuApplication;
import com.elvotra.siju.ColorPalette;
import com.elvotra.siju.SubscriptionTypeAdapter;
import com.elvotra.siju.UserSettings;
import com.elvotra.siju.nauta.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class SubscriptionCreateActivity extends MainActivity {

        private Toolbar toolbar;
        private LinearLayout toolbarLayout;
        private LinearLayout firstPage;
        private LinearLayout secondPage;
        private RelativeLayout applyLayout;
        private MaterialDialog progressDialog;
        private Context context;
        /**
         * Holds the typeId of the chosen subscription type. It is set by the type list listener
         * and reset to 0 by the toolbar back button. validateInput() and the category listener
         * branch on it.
         */
        private int selectedType = 0;

        private Category selectedCategory;
        private SubCategory selectedSubcategory;
        private UserSettings account;
        private RecyclerView typeList;
        /**
         * This adapter is rebuilt on every call to showSubscriptionType() for types 1, 2 and 4, so
         * categories never carry over between type changes. It is read by selectCategory() and
         * loadCategories().
         */
        private PostAdapter categoryAdapter;

        private String phrase;
        private String email;

        private final int smallValue = 50;
        private final int largeValue = 230;
        private final int marginDp = 5;
        private final int paddingDp = 20;
        /**
         * Set in onCreate when any theme other than the light one is stored.
         * showSubscriptionType() uses it to pick the colours of the text field.
         */
        boolean darkTheme = false;

        /**
         * Only updates the visible label and the highlighted row. It does not assign
         * selectedCategory, which is set only by categoryListener.
         */
        private void selectCategory(int position) {
            Category cat = categoryAdapter.getItem(position);
            ((TextView) findViewById(R.id.tv_category_name)).setText(cat.name);
            categoryAdapter.setSelectedPosition(position);
        }

        /**
         * Fills the custom toolbar row with a back icon and a title. The order of addView calls
         * puts the icon before the title.
         */
        private void addToolbarButtons(LinearLayout toolbar) {
            LinearLayout.LayoutParams lpf = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
            // Converts 5 dp to pixels for the current screen density. On a density of 2.0 this
            // gives 10 px for the top and bottom margins.
            int dpm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp, context.getResources().getDisplayMetrics());
            lpf.setMargins(0, dpm, 0, dpm);

            int ic_small = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            ImageButton back = new ImageButton(new ContextThemeWrapper(this, R.style.IconBack), null, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ic_small, ic_small);
            back.setLayoutParams(params);
            back.setId(R.id.ico_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Back on the second page returns to the type list instead of leaving the
                    // activity. It also hides Save and clears selectedType, so validateInput()
                    // sees no chosen type. Category fields are left as they are, because
                    // showSubscriptionType() clears them on the next pick.
                    if (secondPage != null && secondPage.getVisibility() == View.VISIBLE) {
                        firstPage.setVisibility(View.VISIBLE);
                        secondPage.setVisibility(View.GONE);
                        applyLayout.setVisibility(View.GONE);
                        selectedType = 0;
                    } else {
                        onBackPressed();
                    }
                }
            });
            toolbar.addView(back);

            TextView tvTitle = new TextView(new ContextThemeWrapper(this, R.style.ToolbarLargeTitle), null, 0);
            LinearLayout.LayoutParams ltv = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tvTitle.setLayoutParams(ltv);
            tvTitle.setId(R.id.toolbar_title);
            CalligraphyUtils.applyFontToTextView(this, tvTitle, "fonts/MyriadPro-Regular.ttf");
            tvTitle.setText("Nueva suscripción");
            toolbar.addView(tvTitle);
        }

        /**
         * Builds the Save button content inside the given layout: centred label text with a check
         * icon placed before it.
         */
        private void styleApplyButton(RelativeLayout rlApply) {

            RelativeLayout.LayoutParams applylp = (RelativeLayout.LayoutParams) rlApply.getLayoutParams();
            // This top margin of 20 is a raw pixel value, while the height below is converted from
            // 55 dp.
            applylp.setMargins(0, 20, 0, 0);
            applylp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
            rlApply.setLayoutParams(applylp);

            TextView tvApply = new TextView(new ContextThemeWrapper(this, R.style.Title_Botton_Blue), null, 0);
            RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            tvApply.setLayoutParams(tlp);
            CalligraphyUtils.applyFontToTextView(this, tvApply, "fonts/MyriadPro-Regular.ttf");
            // The id must be assigned before the icon's START_OF rule below reads tvApply.getId().
            // Otherwise the rule would refer to an unset id and the icon would not sit before the
            // text.
            tvApply.setId(R.id.text_button);
            tvApply.setText(R.string.Save);
            rlApply.addView(tvApply);

            int dp28 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, getResources().getDisplayMetrics());
            int dp5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

            ImageView check = new ImageView(new ContextThemeWrapper(this, R.style.Icon_Botton_Blue), null, 0);
            RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(dp28, dp28);
            clp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            clp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            clp.addRule(RelativeLayout.START_OF, tvApply.getId());
            clp.setMarginStart(dp5);
            clp.setMarginEnd(dp5);
            check.setLayoutParams(clp);
            rlApply.addView(check);

            // Uses the applyLayout field rather than rlApply, which works because
            // setUpViews() assigns the field before calling this method; Save starts hidden
            // until a type is chosen.
            applyLayout.setActivated(true);
            applyLayout.setBackgroundColor(ColorPalette.brandCyan);
            applyLayout.setVisibility(View.GONE);
        }

        /**
         * Finds and configures every view the other methods use: toolbar, type list, both pages
         * and the Save layout. showSubscriptionType(), the back button and setupApplyClick() all
         * rely on these fields being non-null.
         */
        private void setUpViews() {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                // Hides the action bar's own title and up arrow, because addToolbarButtons()
                // supplies a custom back icon and title.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            toolbar.setTitle(null);
            toolbarLayout = (LinearLayout) findViewById(R.id.ll_toolbar);
            addToolbarButtons(toolbarLayout);

            typeList = (RecyclerView) findViewById(R.id.subscriptions_list_type);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            mLayoutManager.setStackFromEnd(false);
            typeList.setLayoutManager(mLayoutManager);
            // The adapter lists every type from Subscription.getAllTypeInfos() and receives the
            // account settings. It is final so the click listener below can call setSelectedIndex
            // on it.
            final SubscriptionTypeAdapter adapter = new SubscriptionTypeAdapter(this, Subscription.getAllTypeInfos(), account);
            typeList.setAdapter(adapter);
            adapter.setItemClickListener(new SubscriptionTypeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(PostType type, View view, int index) {
                    // selectedType is the typeId that validateInput() switches on; 0 means no
                    // type chosen yet.
                    selectedType = type.typeId;
                    adapter.setSelectedIndex(index);
                    showSubscriptionType(type);
                }
            });

            secondPage = (LinearLayout) findViewById(R.id.second_page);
            firstPage = (LinearLayout) findViewById(R.id.first_page);
            // The screen starts on the type list; the second page appears only through
            // showSubscriptionType().
            firstPage.setVisibility(View.VISIBLE);
            secondPage.setVisibility(View.GONE);

            applyLayout = (RelativeLayout) findViewById(R.id.rl_apply);
            styleApplyButton(applyLayout);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The stored theme must be applied with setTheme before setContentView, so the layout
            // inflates with that theme's styles. A missing key defaults to the light theme.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String selectedTheme = prefs.getString("themeKey", "AppThemeLight");

            // Any stored value other than "AppThemeLight" selects the dark style and sets
            // darkTheme.
            if (selectedTheme.equals("AppThemeLight")) {
                setTheme(R.style.Matisse_Zhihu);
            } else {
                setTheme(R.style.Matisse_Dracula);
                darkTheme = true;
            }

            setContentView(R.layout.activity_subscription_create);

            account = new UserSettings(this, SijuApplication.getInstance().getPrefs());

            // context must be set before setUpViews(), because addToolbarButtons() reads
            // context.getResources() to convert the margin to pixels; account is built
            // just above because the type adapter takes it.
            context = this;
            setUpViews();
            // The click listener is attached only after setUpViews() has assigned
            // applyLayout; reversing these two calls would dereference a null field.
            setupApplyClick();
        }

        /**
         * Attaches the Save handler. Nothing is sent unless validateInput() returns true, and the
         * handler relies on the fields that method has normalised.
         */
        private void setupApplyClick() {
            applyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (validateInput()) {

                        Long tsLong = System.currentTimeMillis();
                        // The current time in milliseconds is passed to PostMailSender to build
                        // the unique code stored with the subscription.
                        String ts = PostMailSender.getInstance(context).buildUniqueCode(tsLong);

                        // Missing category or subcategory is sent as 0; validateInput() has
                        // already nulled whichever ones the chosen type does not use.
                        Subscription subscription =
                                new Subscription(selectedType, (selectedCategory != null ? selectedCategory.idCategory : 0),
                                        (selectedSubcategory != null ? selectedSubcategory.id : 0), email, phrase, ts, 1);

                        // The request runs through PostMailSender with this listener. Each
                        // callback wraps its UI work in runOnUiThread, so it can be delivered from
                        // a non-UI thread.
                        PostMailSender.getInstance(context).sendSubscriptionRequest(account, subscription, new PostMailSender.SendListener() {
                            @Override
                            public void onStart(UserSettings sender) {

                            }

                            @Override
                            public void onFailed(UserSettings sender, final Exception ex) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The null check covers a failure reported before
                                        // onPrepared has created the progress dialog.
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        Toast.makeText(context, "No se pudo enviar la solicitud de suscripción.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onPrepared(UserSettings sender) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shows an indeterminate progress dialog; it is dismissed
                                        // in onFailed or onSent.
                                        progressDialog = new MaterialDialog.Builder(SubscriptionCreateActivity.this)
                                                .content("Enviando suscripción")
                                                .progress(true, 5).cancelable(true).show();
                                    }
                                });
                            }

                            @Override
                            public void onSent(UserSettings sender) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        // In the shown code this is the only place save() is
                                        // called, so the subscription is stored locally only after
                                        // the send succeeds, with status 2.
                                        subscription.status = 2;
                                        subscription.save();

                                        Intent i = new Intent();
                                        // The id read after save() is broadcast locally, so
                                        // listeners in the app can load the new subscription.
                                        // finish() then closes the screen.
                                        i.setAction("com.elvotra.siju.nauta.actions.add_subscription");
                                        i.putExtra("ID", subscription.getId());
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

                                        finish();
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }

        /**
         * Records the tapped category and drops any earlier subcategory, because a subcategory
         * belongs to one category. For types 2 and 4, which require a subcategory, it opens a
         * dialog listing that category's subcategories.
         */
        private final PostAdapter.OnPostClickListener categoryListener = new PostAdapter.OnPostClickListener() {
            @Override
            public void onPostClick(Category category, int index) {
                selectedCategory = category;
                selectedSubcategory = null;
                selectCategory(index);
                if (selectedType == 2 || selectedType == 4) {
                    List<SubCategory> subcategories = Category.getSubcategories(category.idCategory);
                    SubCategoryDialog.show2(context, subcategories, selectedSubcategory, subcategoryListener);
                }
            }
        };

        /**
         * Stores the chosen subcategory and shows both names in the label, for example "Category/
         * Sub". It assumes selectedCategory is already set, which holds because only
         * categoryListener opens this dialog.
         */
        private final SubCategoryDialog.OnSubCategorySelectedListener subcategoryListener = new SubCategoryDialog.OnSubCategorySelectedListener() {
            @Override
            public void onSubCategorySelected(SubCategory subCategory, int index) {
                selectedSubcategory = subCategory;
                ((TextView) findViewById(R.id.tv_category_name)).setText(selectedCategory.name + "/ " + selectedSubcategory.title);
            }
        };

        /**
         * Copies every category from Category.getCategories() into the current adapter in order.
         * It then highlights index 0 through selectCategory(), which leaves selectedCategory unset
         * until the user taps one.
         */
        private void loadCategories() {
            List<Category> categories = Category.getCategories();

            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                categoryAdapter.addItem(category);
            }
            selectCategory(0);
        }

        /**
         * Switches to the second page and shows Save. It clears the previous selections and input,
         * then shows the category strip, the text field or both, depending on postType.typeId.
         */
        public void showSubscriptionType(PostType postType) {
            firstPage.setVisibility(View.GONE);
            secondPage.setVisibility(View.VISIBLE);
            applyLayout.setVisibility(View.VISIBLE);
            // Clearing both selections here means a category picked under an earlier type can
            // never satisfy validateInput() for a new one.
            selectedCategory = null;
            selectedSubcategory = null;

            ImageView typeIcon = (ImageView) findViewById(R.id.second_page_ico_type);
            TextView typeText = (TextView) findViewById(R.id.type_subscription_name);

            typeIcon.setImageResource(postType.iconRes);
            typeIcon.setBackgroundResource(postType.backgroundRes);
            typeText.setText(postType.title);

            RelativeLayout textRL = (RelativeLayout) findViewById(R.id.rl_text);
            TextView textTitle = (TextView) findViewById(R.id.title_for_text);

            TextView txtText = (TextView) findViewById(R.id.txt_text);
            txtText.setTextColor(darkTheme ? ColorPalette.iron : ColorPalette.grayAlt);
            txtText.setHintTextColor(darkTheme ? ColorPalette.iron : ColorPalette.grayAlt);
            // Empties the text and hint so a phrase or e-mail typed under another type is not
            // reused.
            txtText.setText(null);
            txtText.setHint(null);

            TextView largeLabelTV = (TextView) findViewById(R.id.type_subscription_large);
            largeLabelTV.setText(postType.largeLabel);

            RecyclerView cCategories = (RecyclerView) findViewById(R.id.category_recycler);
            RelativeLayout cl = (RelativeLayout) findViewById(R.id.rl_category);

            // Types 1 and 2 show only the category strip, 3 only the phrase field, 4 both, and 5
            // only the e-mail field. Any other id leaves the page as it was just set up.
            switch (postType.typeId) {
                case 1:
                    textRL.setVisibility(View.GONE);
                    textTitle.setVisibility(View.GONE);

                    cl.setVisibility(View.VISIBLE);
                    // Each category-based type creates a new empty adapter with a horizontal
                    // layout manager and the shared categoryListener before loadCategories() fills
                    // it.
                    categoryAdapter = new PostAdapter(this, new ArrayList<Category>(), cCategories);
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                    cCategories.setLayoutManager(mLayoutManager);
                    categoryAdapter.setOnPostClickListener(categoryListener);
                    cCategories.setAdapter(categoryAdapter);

                    loadCategories();
                    break;
                case 2:
                    textRL.setVisibility(View.GONE);
                    textTitle.setVisibility(View.GONE);

                    cl.setVisibility(View.VISIBLE);
                    categoryAdapter = new PostAdapter(this, new ArrayList<Category>(), cCategories);
                    mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                    cCategories.setLayoutManager(mLayoutManager);
                    categoryAdapter.setOnPostClickListener(categoryListener);
                    cCategories.setAdapter(categoryAdapter);

                    loadCategories();
                    break;
                case 3:
                    textRL.setVisibility(View.VISIBLE);
                    textTitle.setVisibility(View.VISIBLE);
                    textTitle.setText("FRASE");

                    cl.setVisibility(View.GONE);
                    txtText.setHint("Ej: ganga");
                    break;
                case 4:
                    textRL.setVisibility(View.VISIBLE);
                    textTitle.setVisibility(View.VISIBLE);
                    textTitle.setText("FRASE");

                    cl.setVisibility(View.VISIBLE);
                    categoryAdapter = new PostAdapter(this, new ArrayList<Category>(), cCategories);
                    mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                    cCategories.setLayoutManager(mLayoutManager);
                    categoryAdapter.setOnPostClickListener(categoryListener);
                    cCategories.setAdapter(categoryAdapter);

                    txtText.setHint("Ej: ganga");
                    loadCategories();
                    break;
                case 5:
                    textRL.setVisibility(View.VISIBLE);
                    textTitle.setVisibility(View.VISIBLE);
                    textTitle.setText("CORREO");

                    cl.setVisibility(View.GONE);
                    txtText.setHint("Ej: pepito@nauta.cu");
                    // Switches the keyboard to e-mail input for type 5. The input type is not
                    // reset by the other cases.
                    txtText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                default:
                    break;
            }
        }

        /**
         * Validates the input for the selected subscription type and stores the phrase or e-mail to send.
         * Shows a toast and returns false when the input is not valid.
         */
        public boolean validateInput() {
            // Reads the shared text field, which holds the phrase for types 3 and 4 and the e-mail
            // for type 5.
            TextView txtText = (TextView) findViewById(R.id.txt_text);

            switch (selectedType) {
                // Type 1 needs only a category. The subcategory is cleared so the request carries
                // 0 for it.
                case 1:
                    if (selectedCategory == null) {
                        Log.d("X00011111100", "Debes seleccionar una categoría válida");
                        Toast.makeText(context, "Debes seleccionar una categoría válida", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    phrase = "";
                    email = "";
                    selectedSubcategory = null;
                    return true;
                // Type 2 requires both a category and one of its subcategories; phrase and email
                // are sent empty.
                case 2:
                    if (selectedCategory == null) {
                        Toast.makeText(context, "Debes seleccionar una categoría válida", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    if (selectedSubcategory == null) {
                        Toast.makeText(context, "Debes seleccionar una subcategoría válida", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    phrase = "";
                    email = "";
                    return true;
                case 3:
                    String phraseText = txtText.getText().toString();
                    // A phrase passes when it has 4 to 20 characters, using only ASCII letters,
                    // digits and spaces. For example "ganga" (5 letters) passes, while "abc" (3)
                    // or a word with an accent fails. Type 3 sends no category.
                    if (!phraseText.isEmpty() && (phraseText.length() >= 4 && phraseText.length() <= 20) && phraseText.matches("[a-zA-Z0-9 ]+")) {
                        phrase = phraseText;
                        email = "";
                        selectedSubcategory = null;
                        selectedCategory = null;
                        return true;
                    } else {
                        Toast.makeText(context, "Debes escribir una frase válida. Mayor de 3 caracteres y menor de 20", Toast.LENGTH_LONG).show();
                        return false;
                    }
                case 4:
                    String categoryPhraseText = txtText.getText().toString();
                    // Type 4 checks the phrase with the same 4 to 20 character rule before it
                    // checks for a category and subcategory, so a bad phrase is reported first.
                    if (!categoryPhraseText.isEmpty() && (categoryPhraseText.length() >= 4 && categoryPhraseText.length() <= 20) && categoryPhraseText.matches("[a-zA-Z0-9 ]+")) {
                        if (selectedCategory == null) {
                            Toast.makeText(context, "Debes seleccionar una categoría válida", Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (selectedSubcategory == null) {
                            Toast.makeText(context, "Debes seleccionar una subcategoría válida", Toast.LENGTH_LONG).show();
                            return false;
                        }
                        phrase = categoryPhraseText;
                        email = "";
                        return true;
                    } else {
                        Toast.makeText(context, "Debes escribir una frase válida. Mayor de 3 caracteres y menor de 20", Toast.LENGTH_LONG).show();
                        return false;
                    }
                case 5:
                    // The input is lower-cased and trimmed before checking, so upper-case letters
                    // or surrounding spaces do not cause a rejection. It must end with "@nauta.cu"
                    // and match Patterns.EMAIL_ADDRESS. Type 5 sends no category.
                    String emailText = txtText.getText().toString().toLowerCase().trim();
                    if (!emailText.isEmpty() && emailText.endsWith("@nauta.cu") && Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
                        email = emailText;
                        phrase = "";
                        selectedSubcategory = null;
                        selectedCategory = null;
                        return true;
                    } else {
                        Toast.makeText(context, "Solo puedes suscribirte a una dirección de correo nauta", Toast.LENGTH_LONG).show();
                        return false;
                    }
            }
            // Any other selectedType, including 0 when no type is chosen, falls through to this
            // and counts as valid.
            return true;
        }
    }
