/*
 * Builds the screens of a sign-in flow in code, without XML layouts: a welcome view, a login or
 * registration form, a phone form and a verification-code form. Each public build method first
 * clears the layout it is given. It then adds a content column with id ll_content and a bottom
 * container with id ll_btns. It fills the column through addHeader, its own fields and
 * addMenuItem, and fills the bottom container through addFooter. All sizes are written in dp or sp
 * and turned into pixels with the display metrics of the passed Context. Fields carry fixed
 * resource ids such as input_phone, line_error and btn_ok, which callers use to reach the entered
 * values and the error line after a build.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiTextView;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Holds only static helpers and keeps no state of its own. Every view it creates is attached to a
 * layout passed in by the caller, so the caller owns the resulting view tree and its lifetime.
 */
public class ViewBuilder {


    /**
     * Appends to buttonLayout a tappable row made of a bold title and a small tinted arrow,
     * wrapped in a centered column. The id goes on the inner row, not on the wrapper, so
     * findViewById(id) returns the view that owns onClickListener and the touch animation. Each
     * call appends a new wrapper, so two calls with the same id leave two rows carrying that id.
     */
    public static void addMenuItem(
            final Context context,
            LinearLayout buttonLayout,
            final int id,
            String title,
            int color,
            View.OnClickListener onClickListener) {
        int paddingTopDp = 40;
        // applyDimension multiplies the dp value by the display density, and the int cast
        // truncates. At density 2.0 the 40dp margin becomes 80px. At density 1.5 the 5dp padding
        // gives 7.5, which is cut to 7px.
        int paddingTopPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingTopDp, context.getResources().getDisplayMetrics());
        int pad = 5;
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pad, context.getResources().getDisplayMetrics());
        int image = 20;
        int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, image, context.getResources().getDisplayMetrics());

        LinearLayout llCenter = new LinearLayout(context);
        llCenter.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Gravity set on the layout params positions llCenter inside buttonLayout rather than its
        // own children. In a vertical LinearLayout this centers the whole button horizontally.
        layoutParams2.gravity = Gravity.CENTER;
        llCenter.setLayoutParams(layoutParams2);

        buttonLayout.addView(llCenter);

        LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setClickable(true);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The same 40dp margin above and below the row keeps the button apart from whatever was
        // appended before it and whatever follows it.
        layoutParams3.setMargins(0, paddingTopPx, 0, paddingTopPx);

        linearLayout.setLayoutParams(layoutParams3);
        linearLayout.setId(id);

        linearLayout.setOnClickListener(onClickListener);

        // Gives touch feedback. ACTION_DOWN plays view_in, and every other action restarts
        // view_out, including each ACTION_MOVE, ACTION_UP and ACTION_CANCEL. Returning false
        // leaves the event unconsumed, so the view's own handling still runs and onClickListener
        // fires on release.
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    view.startAnimation(AnimationUtils.loadAnimation(context,R.anim.view_in));
                } else {
                    view.startAnimation(AnimationUtils.loadAnimation(context,R.anim.view_out));
                }
                return false;
            }
        });

        llCenter.addView(linearLayout);

        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setText(title);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        textView.setTextColor(color);

        linearLayout.addView(textView);

        // The bold style is built from the typeface already on the view, so it must come after
        // applyFontToTextView. In the other order, the font call would replace the bold typeface
        // and the title would render regular.
        CalligraphyUtils.applyFontToTextView(context, textView, "fonts/MyriadPro-Regular.ttf");
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);


        ImageView imageView = new ImageView(context);

        // The icon is a 20dp square with 5dp margin on every side, so it takes 30dp of width after
        // the title. At density 2.0 that is a 40px image inside 60px of space.
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(imageSize, imageSize);
        layoutParams4.setMargins(padding, padding, padding, padding);

        imageView.setLayoutParams(layoutParams4);
        Drawable dr = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_flechatras);
        // The arrow drawable is passed with ColorPalette.mist to BitmapUtils.tintDrawable, and the
        // drawable it returns is what the ImageView shows.
        imageView.setImageDrawable(BitmapUtils.tintDrawable(dr, ColorPalette.mist));
        linearLayout.addView(imageView);

    }


    /**
     * Appends a header to layoutContet: a banner image, then a right-aligned title line. It only
     * appends, so callers control where the header sits by calling it before adding anything else.
     * Every build method here calls it right after creating llContent.
     */
    public static void addHeader(Context context, LinearLayout layoutContet, String title) {
        int p5 = 5;
        int pad5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p5, context.getResources().getDisplayMetrics());
        int h150 = 150;
        int height150 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h150, context.getResources().getDisplayMetrics());
        int pad60 = 60;
        int padding60 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pad60, context.getResources().getDisplayMetrics());
        int pad30 = 30;
        int padding30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pad30, context.getResources().getDisplayMetrics());
        // Painting layoutContet white affects the whole container the header is added to, not only
        // the header area.
        layoutContet.setBackgroundColor(ColorPalette.white);
        ImageView imageView = new ImageView(context);


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height150);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setImageResource(R.drawable.siju_ima_siju_login);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(layoutParams);
        // The banner is 150dp tall, with 60dp padding on top, left and right and 30dp at the
        // bottom. CENTER_CROP therefore draws the image in a band 60dp high (150 - 60 - 30) and
        // 120dp narrower than the container.
        imageView.setPadding(padding60, padding60, padding60, padding30);
        layoutContet.addView(imageView);

        TextView tvRegister = new TextView(context);

        // Padding is 5dp at start and top, 60dp at end and 30dp at bottom. With END gravity, the
        // title text stops 60dp from the right edge, the same inset as the banner image above it.
        tvRegister.setPadding(pad5, pad5, padding60, padding30);

        tvRegister.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        tvRegister.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvRegister.setTextColor(ColorPalette.iron);

        tvRegister.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        layoutContet.addView(tvRegister);

        tvRegister.setText(title);
        CalligraphyUtils.applyFontToTextView(context, tvRegister, "fonts/MyriadPro-Regular.ttf");
    }

    // Footer Methods

    /**
     * Esta funcion agrega el footer de la aplicacion al layoutpasado como parametro
     * @param context: contexto
     * @param layoutButtons: layout donde se agregará
     */
    static void addFooter(Context context, RelativeLayout layoutButtons) {
        // Builds the footer inside layoutButtons: a 4dp gradient line, then a bar on ColorPalette.mist
        // with two 20dp flag icons, a short credit text and a red-tinted heart icon, padded 25dp
        // above and below.
        int p5 = 5;
        int pad5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p5, context.getResources().getDisplayMetrics());
        int pad25 = 25;
        int padding25 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pad25, context.getResources().getDisplayMetrics());
        int size20 = 20;
        int sizeImage20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size20, context.getResources().getDisplayMetrics());
        int h4 = 4;
        int heightLine4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h4, context.getResources().getDisplayMetrics());
        View viewLine = new View(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightLine4);
        // 4dp is converted the same way as the other sizes, so at density 2.0 the gradient line is
        // 8px high.
        layoutParams.gravity = Gravity.BOTTOM;
        viewLine.setLayoutParams(layoutParams);
        viewLine.setBackgroundResource(R.drawable.gradiente_textview);
        layoutButtons.addView(viewLine);


        LinearLayout footlayout = new LinearLayout(context);
        footlayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footlayout.setBackgroundColor(ColorPalette.mist);
        footlayout.setOrientation(LinearLayout.HORIZONTAL);
        // CENTER_HORIZONTAL on the bar centers the group of flags, text and heart as one block
        // across the full width. The 25dp top and bottom padding sets the bar's height around the
        // 20dp icons.
        footlayout.setGravity(Gravity.CENTER_HORIZONTAL);
        footlayout.setPadding(0, padding25, 0, padding25);


        ImageView imageViewcuba = new ImageView(context);

        LinearLayout.LayoutParams linearfoot = new LinearLayout.LayoutParams(sizeImage20, sizeImage20);
        linearfoot.setMargins(pad5, pad5, pad5, pad5);
        imageViewcuba.setLayoutParams(linearfoot);
        imageViewcuba.setImageResource(R.drawable.ic_siju_icon_sijuband_cuba);

        footlayout.addView(imageViewcuba);

        ImageView imageViewspana = new ImageView(context);

        LinearLayout.LayoutParams linearfoots = new LinearLayout.LayoutParams(sizeImage20, sizeImage20);
        linearfoots.setMargins(pad5, pad5, pad5, pad5);
        imageViewspana.setLayoutParams(linearfoots);
        imageViewspana.setImageResource(R.drawable.ic_siju_icon_sijuband_espana);
        footlayout.addView(imageViewspana);

        TextView textViewfoot = new TextView(context);
        LinearLayout.LayoutParams linearfoott = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewfoot.setLayoutParams(linearfoott);
        textViewfoot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // gravity is set on linearfoott after setLayoutParams. The TextView holds that same
        // object, so the change still applies when footlayout lays it out, centering the text
        // vertically against the 20dp icons.
        linearfoott.gravity = Gravity.CENTER_VERTICAL;
        textViewfoot.setTextColor(ColorPalette.iron);
        textViewfoot.setText("por Acme Apps con ");
        footlayout.addView(textViewfoot);
        CalligraphyUtils.applyFontToTextView(context, textViewfoot, "fonts/MyriadPro-Regular.ttf");

        ImageView imageViewcorazon = new ImageView(context);

        LinearLayout.LayoutParams linearfootc = new LinearLayout.LayoutParams(sizeImage20, sizeImage20);
        linearfootc.setMargins(pad5, pad5, pad5, pad5);
        imageViewcorazon.setLayoutParams(linearfootc);

        Drawable dr = ContextCompat.getDrawable(context, R.drawable.ic_favorite_border_black_24dp);
        // The heart drawable is passed with Color.RED to BitmapUtils.tintDrawable, and the
        // returned drawable is shown at 20dp like the flags.
        imageViewcorazon.setImageDrawable(BitmapUtils.tintDrawable(dr, Color.RED));
        footlayout.addView(imageViewcorazon);


        layoutButtons.addView(footlayout);

        // Setting a click listener also makes footlayout clickable. Taps on the footer are then
        // taken by it and are not passed on to views behind it.
        footlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    // Vistas de la aplicacion

    /**
     * Esta funcion construye la vista de bienvenida con un mensaje de saludo y el boton para entrar
     * @param context: Contexto
     * @param layoutContet: Layout donde se agregará el boton
     * @param is_user_loged: no se utiliza
     * @param title: mensaje que se mostrará en la cabecera
     * @param welcomeBuilerListener: listener para cuando se hage click
     * @param onClickListenerReg: no se utiliza
     */
    public static void buildWelcomeView(Context context, LinearLayout layoutContet, boolean is_user_loged, String title, View.OnClickListener welcomeBuilerListener, View.OnClickListener onClickListenerReg) {
        // Clearing first makes the method repeatable. Rebuilding replaces the previous screen
        // instead of stacking a second one, so ids such as ll_content and btn_register appear only
        // once in the tree.
        layoutContet.removeAllViews();

        int p16 = 16;
        int pad16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p16, context.getResources().getDisplayMetrics());

        LinearLayout llContent = new LinearLayout(context);
        // The BELOW rule on llbuttons refers to R.id.ll_content, so this id is what anchors the
        // footer container under the content column.
        llContent.setId(R.id.ll_content);
        llContent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        llContent.setOrientation(LinearLayout.VERTICAL);
        llContent.setPadding(0, pad16, 0, 0);
        layoutContet.addView(llContent);

        RelativeLayout llbuttons = new RelativeLayout(context);
        llbuttons.setId(R.id.ll_btns);

        RelativeLayout.LayoutParams layoutbuttons = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // These two rules ask a RelativeLayout parent to keep the footer container under the
        // content and pinned to the bottom edge. When the content is short, the footer stays at
        // the bottom.
        layoutbuttons.addRule(RelativeLayout.BELOW, R.id.ll_content);
        layoutbuttons.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        llbuttons.setLayoutParams(layoutbuttons);


        // Both containers are attached before being filled. addHeader, addMenuItem and addFooter
        // therefore write into views that are already in the tree, and their order decides the
        // on-screen order.
        layoutContet.addView(llbuttons);

        addHeader(context, llContent, title);


        int p5 = 5;
        int pad5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p5, context.getResources().getDisplayMetrics());

        // EmojiTextView is used instead of a plain TextView so the emoji in the greeting are drawn
        // by the emoji library, not by whatever emoji font the device has.
        EmojiTextView bienve = new EmojiTextView(context);
        bienve.setPadding(pad5, pad5, pad5, pad5);
        bienve.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        bienve.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        bienve.setTextColor(ColorPalette.iron);

        bienve.setGravity(Gravity.CENTER);
        llContent.addView(bienve);

        bienve.setText("¡Hola!, Bienvenido a SIJÚ. \n Ahora puedes chatear con Cuba 🇨🇺 y el mundo  😃   ");
        CalligraphyUtils.applyFontToTextView(context, bienve, "fonts/MyriadPro-Regular.ttf");


        // The button is appended to llContent after the greeting, while the footer goes into the
        // separate llbuttons container. welcomeBuilerListener is attached to the inner row that
        // carries R.id.btn_register.
        addMenuItem(context, llContent, R.id.btn_register, "ENTRAR", ColorPalette.accentCyan, welcomeBuilerListener);

        addFooter(context, llbuttons);

    }

    /**
     * Esta funcion construye el formulario de autentificación de la aplicación por correo o telefono
     * @param context: Contexto.
     * @param linearLayout: layout donde se agregarán los objetos.
     * @param hasCuban_province: para cuando se conoce la provincia
     * @param isRegisted: para los registrados anteriormente.
     * @param title: titulo.
     * @param registerClick: on click listener para el login
     * @param onClick: on Click listener para el recuperar contraseña
     */
    public static void buildLoginForm(Context context, LinearLayout linearLayout, boolean isRegisted, boolean hasCuban_province, String title, View.OnClickListener registerClick, View.OnClickListener onClick) {
        // Clearing first keeps the fixed ids unique across rebuilds: input_email, input_password,
        // input_phone, input_province, line_error and btn_ok. Callers look fields up by these ids
        // after the build.
        linearLayout.removeAllViews();
        int h130 = 130;
        int height130 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h130, context.getResources().getDisplayMetrics());
        int p20 = 20;
        int pad20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p20, context.getResources().getDisplayMetrics());
        int h4 = 4;
        int height4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h4, context.getResources().getDisplayMetrics());
        int p3 = 3;
        int pad3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p3, context.getResources().getDisplayMetrics());
        int p5 = 5;
        int padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p5, context.getResources().getDisplayMetrics());
        int p35 = 35;
        int padding35 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p35, context.getResources().getDisplayMetrics());
        int p10 = 10;
        int padding10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p10, context.getResources().getDisplayMetrics());
        int s45 = 45;
        int sizeButton45 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, s45, context.getResources().getDisplayMetrics());
        int s150 = 150;
        int imageHeight150 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, s150, context.getResources().getDisplayMetrics());
        int s200 = 200;
        int imageHeight200 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, s200, context.getResources().getDisplayMetrics());
        int p16 = 16;
        int pad16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p16, context.getResources().getDisplayMetrics());

        LinearLayout llContent = new LinearLayout(context);
        llContent.setId(R.id.ll_content);
        llContent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        llContent.setOrientation(LinearLayout.VERTICAL);
        llContent.setPadding(0, pad16, 0, 0);
        linearLayout.addView(llContent);

        RelativeLayout llbuttons = new RelativeLayout(context);
        llbuttons.setId(R.id.ll_btns);
        RelativeLayout.LayoutParams layoutbuttons = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        layoutbuttons.addRule(RelativeLayout.BELOW, R.id.ll_content);
        layoutbuttons.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        llbuttons.setLayoutParams(layoutbuttons);


        linearLayout.addView(llbuttons);



        addHeader(context, llContent, title);


        // The error line is made INVISIBLE rather than GONE, so its height stays reserved. Showing
        // a message later through R.id.line_error does not push the fields below it down.
        TextView errorLine = new TextView(context);
        errorLine.setPadding(padding5, padding5, padding5, padding5);
        errorLine.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        errorLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        errorLine.setTextColor(ColorPalette.red);
        errorLine.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        errorLine.setId(R.id.line_error);

        llContent.addView(errorLine);
        errorLine.setVisibility(View.INVISIBLE);
        CalligraphyUtils.applyFontToTextView(context, errorLine, "fonts/MyriadPro-Regular.ttf");


        // Each field sits in its own RelativeLayout with 3dp margins above and below. The 4dp
        // gradient line added after the field has no placement rules, so it is drawn on top of the
        // field along its upper edge.
        RelativeLayout rlName = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParamsName = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsName.setMargins(0, pad3, 0, pad3);
        rlName.setLayoutParams(layoutParamsName);

        //EditText que almacena el nombre del usuario en el caso de que no esté logeado
        EditText inputName = new EditText(context);

        inputName.setPadding(padding35, pad20, pad20, pad20);
        inputName.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));


        inputName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        inputName.setBackgroundColor(ColorPalette.mist);
        inputName.setTextColor(ColorPalette.iron);
        inputName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        inputName.setHint(R.string.name);
        // CAP_WORDS makes the keyboard start each word of the name with a capital letter.
        inputName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        inputName.setId(R.id.input_name);


        rlName.addView(inputName);

        CalligraphyUtils.applyFontToTextView(context, inputName, "fonts/MyriadPro-Regular.ttf");

        View line = new View(context);
        line.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height4));
        line.setBackgroundResource(R.drawable.gradiente_textview);
        rlName.addView(line);

        RelativeLayout rl = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, pad3, 0, pad3);
        rl.setLayoutParams(layoutParams);



        //EditText que almacena el email en el caso de que no esté logeado
        final EditText inpuEmail = new EditText(context);
        inpuEmail.setPadding(pad20, pad20, pad20, pad20);

        inpuEmail.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        inpuEmail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        inpuEmail.setBackgroundColor(ColorPalette.mist);
        inpuEmail.setTextColor(ColorPalette.iron);
        inpuEmail.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        inpuEmail.setId(R.id.input_email);
        inpuEmail.setHint("Correo electrónico");
        // The email variation lets the keyboard offer email-specific keys and tells the input
        // method the text is an address.
        inpuEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);


        rl.addView(inpuEmail);

        CalligraphyUtils.applyFontToTextView(context, inpuEmail, "fonts/MyriadPro-Regular.ttf");

        View linea7 = new View(context);
        linea7.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height4));
        linea7.setBackgroundResource(R.drawable.gradiente_textview);
        rl.addView(linea7);

        RelativeLayout rl2 = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(0, pad3, 0, pad3);
        rl2.setLayoutParams(layoutParams2);



        //EditText que almacena la contraseña en el caso de que no esté logeado
        final EditText inputPassword = new EditText(context);
        inputPassword.setPadding(padding35, pad20, pad20, pad20);

        inputPassword.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        inputPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        inputPassword.setBackgroundColor(ColorPalette.mist);
        inputPassword.setTextColor(ColorPalette.iron);
        inputPassword.setHint(R.string.password);
        inputPassword.setId(R.id.input_password);
        // Hides the typed characters. showOjitoTachadoPassword compares the input type only
        // against plain TYPE_CLASS_TEXT, so this combined value, or any value other than
        // TYPE_CLASS_TEXT, counts as the hidden state.
        inputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        inputPassword.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        rl2.addView(inputPassword);
        CalligraphyUtils.applyFontToTextView(context, inputPassword, "fonts/MyriadPro-Regular.ttf");

        ImageButton btnOjosTachados = new ImageButton(context);
        // The 45dp eye button is placed over the right end of the password field, centered
        // vertically, with a 20dp end margin. Because rl2 is a RelativeLayout, the button overlaps
        // the EditText instead of taking a row of its own.
        RelativeLayout.LayoutParams layoutParamsOjitoTachado = new RelativeLayout.LayoutParams(sizeButton45, sizeButton45);
        layoutParamsOjitoTachado.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParamsOjitoTachado.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParamsOjitoTachado.setMarginEnd(pad20);
        btnOjosTachados.setLayoutParams(layoutParamsOjitoTachado);
        btnOjosTachados.setBackgroundResource(R.drawable.oval_btn_selector);
        btnOjosTachados.setImageResource(R.drawable.ic_siju_icon_ojito);
        rl2.addView(btnOjosTachados);


        // The lambda captures the password field, the button and context, so each tap flips that
        // specific field between hidden and shown text.
        btnOjosTachados.setOnClickListener(v -> showOjitoTachadoPassword(inputPassword, btnOjosTachados,context,v));



        View linea8 = new View(context);
        linea8.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height4));
        linea8.setBackgroundResource(R.drawable.gradiente_textview);
        rl2.addView(linea8);


        // tvRecuPass is created for every call but only added to llContent in the registered
        // branch below. onClick handles its taps, and a different font asset sets it apart from
        // the fields.
        TextView tvRecuPass = new TextView(context);

        tvRecuPass.setPadding(padding5, padding5, padding5, padding5);
        tvRecuPass.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        tvRecuPass.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvRecuPass.setTextColor(ColorPalette.accentCyan);
        tvRecuPass.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tvRecuPass.setId(R.id.link_signup_recovery);

        tvRecuPass.setText("Olvidé mi contraseña");
        tvRecuPass.setOnClickListener(onClick);
        CalligraphyUtils.applyFontToTextView(context, tvRecuPass, "fonts/MyriadPro-LightSemiCnIt.otf");

        RelativeLayout rlTel = new RelativeLayout(context);
        rlTel.setBackgroundColor(ColorPalette.mist);
        LinearLayout.LayoutParams layoutParamsTlf = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsTlf.setMargins(0, pad3, 0, pad3);
        rlTel.setLayoutParams(layoutParamsTlf);



        //EditText que almacena el telefono en el caso de que no esté logeado
        final EditText inputTlf = new EditText(context);
        inputTlf.setPadding(pad20, pad20, pad20, pad20);

        RelativeLayout.LayoutParams layoutParamsTlf2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        inputTlf.setLayoutParams(layoutParamsTlf2);

        inputTlf.setId(R.id.input_phone);
        inputTlf.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        inputTlf.setBackgroundColor(ColorPalette.mist);
        inputTlf.setTextColor(ColorPalette.iron);
        inputTlf.setHint(R.string.phone_number);
        inputTlf.setInputType(InputType.TYPE_CLASS_PHONE);
        inputTlf.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);


        rlTel.addView(inputTlf);

        CalligraphyUtils.applyFontToTextView(context, inputTlf, "fonts/MyriadPro-Regular.ttf");

        View linea6 = new View(context);
        linea6.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height4));
        linea6.setBackgroundResource(R.drawable.gradiente_textview);
        rlTel.addView(linea6);


        //Ccp de registro de celular
        final CountryCodePicker ccPicker = (CountryCodePicker) LayoutInflater.from(context).inflate(R.layout.country_code_pick, rlTel, false);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        // This id must be on the picker before the END_OF rule added further down is resolved,
        // because that rule finds its anchor by R.id.input_code_phone among rlTel's children.
        ccPicker.setId(R.id.input_code_phone);
        ccPicker.setLayoutParams(layoutParams3);
        ccPicker.setContentColor(ColorPalette.iron);
        ccPicker.showFlag(false);
        // The 35dp start padding lines the dialing code up with the 35dp left inset used by the
        // name and password fields.
        ccPicker.setPadding(padding35, 0, 0, 0);
        ccPicker.setBackgroundColor(ColorPalette.mist);
        ccPicker.changeDefaultLanguage(CountryCodePicker.Language.SPANISH);
        ccPicker.setShowPhoneCode(true);
        rlTel.addView(ccPicker);
        // layoutParamsTlf2 is the same object already set on inputTlf, so adding the rule now
        // still takes effect at the next layout pass. The phone field moves to the right of the
        // picker, so the two sit side by side instead of overlapping.
        layoutParamsTlf2.addRule(RelativeLayout.END_OF, R.id.input_code_phone);


        // With hasCuban_province, the picker is fixed on "CU" and made unclickable, so the dialing
        // code cannot be changed. Otherwise it starts on "US" and stays selectable.
        // resetToDefaultCountry follows each default so the shown selection moves to it.
        if (hasCuban_province) {
            ccPicker.setDefaultCountryUsingNameCode("CU");
            ccPicker.resetToDefaultCountry();
            ccPicker.setCcpClickable(false);
        } else {
            ccPicker.setDefaultCountryUsingNameCode("US");
            ccPicker.resetToDefaultCountry();
        }

        RelativeLayout rlProvincia = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParamsProvincia = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsProvincia.setMargins(0, pad3, 0, pad3);
        rlProvincia.setLayoutParams(layoutParamsProvincia);


        Spinner provincia = new Spinner(context);

        provincia.setPadding(padding35, padding10, padding10, padding10);

        provincia.setBackgroundColor(ColorPalette.mist);
        RelativeLayout.LayoutParams provinciaparams= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        provinciaparams.addRule(RelativeLayout.ALIGN_PARENT_END);
        provincia.setLayoutParams(provinciaparams);
        provincia.setId(R.id.input_province);


        //Adapter y datos del spiner de la provincia
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                R.array.provinces_entries, R.layout.spinner_item);
        // The closed spinner and its drop-down rows use different item layouts. Entries come from
        // R.array.provinces_entries, and the spinner shows the first entry as selected until the
        // user picks another.
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        provincia.setAdapter(adapter);

        rlProvincia.addView(provincia);


        View linea = new View(context);
        linea.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height4));
        linea.setBackgroundResource(R.drawable.gradiente_textview);
        rlProvincia.addView(linea);


        // The visible rows depend on both flags. With hasCuban_province and not isRegisted: name,
        // email, password, phone, province. With hasCuban_province and isRegisted: email,
        // password and the forgotten-password link. Without hasCuban_province and not isRegisted: phone only. Without
        // hasCuban_province but isRegisted: only the error line and the button. The order of the
        // addView calls is the order on screen.
        if (hasCuban_province && !isRegisted) {
            // The two hasCuban_province branches exclude each other on isRegisted, so rl and rl2
            // are each added at most once. Adding a view that already has a parent throws
            // IllegalStateException.
            llContent.addView(rlName);
            llContent.addView(rl);
            llContent.addView(rl2);


        }

        if (hasCuban_province && isRegisted) {
            llContent.addView(rl);
            llContent.addView(rl2);
            llContent.addView(tvRecuPass);

        }

        // The phone row is added whenever the user is not registered, with or without a province.
        // It goes after the credential rows and before the province row.
        if (!isRegisted) {
            llContent.addView(rlTel);
        }


        if (hasCuban_province && !isRegisted) {//Si tiene provincia mostramos la provincia
            llContent.addView(rlProvincia);
        }


        int visible = View.VISIBLE;
        int gone = View.GONE;
        rlProvincia.setVisibility(hasCuban_province ? visible : gone);
        rl2.setVisibility(hasCuban_province ? visible : gone);

        // The "ENTRAR" button with id btn_ok is appended after all the rows chosen above, so it
        // always sits below the last visible field. In the case with no fields, it sits right
        // under the error line.
        addMenuItem(context, llContent, R.id.btn_ok, "ENTRAR", ColorPalette.accentCyan, registerClick);
        addFooter(context, llbuttons);

    }

    /**
     * Toggles the password field between hidden and plain text by reading its current input type.
     * Worked case: the field starts as TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD with the
     * open-eye icon. The first tap sees a type other than TYPE_CLASS_TEXT, so it sets plain text
     * and the crossed-eye icon. The second tap sees exactly TYPE_CLASS_TEXT and restores the
     * password type and the open-eye icon.
     */
    private static void showOjitoTachadoPassword(EditText inputPassword, ImageButton btnOjosTachados, Context context, View v) {
        if(inputPassword.getInputType()==InputType.TYPE_CLASS_TEXT){
            btnOjosTachados.setImageResource(R.drawable.ic_siju_icon_ojito);
            inputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }else{
            btnOjosTachados.setImageResource(R.drawable.ic_siju_icon_ojitotachao);
            inputPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // Changing the input type can replace the field's typeface, so the font asset is applied
        // again after every toggle to keep the look of the other fields.
        CalligraphyUtils.applyFontToTextView(context, inputPassword, "fonts/MyriadPro-Regular.ttf");

    }

    /**
     * Esta funcion construye el formulario para editar el teléfono de un usuario
     * @param context: Contexto.
     * @param linearLayout: layout donde se agregarán los objetos.
     * @param hasCuban_province: no se utiliza.
     * @param title: titulo de la vista.
     */
    public static void buildPhoneForm(Context context, LinearLayout linearLayout, String title, boolean hasCuban_province, View.OnClickListener registerClick) {
        // Builds the same skeleton as the login form: header, explanatory text, hidden error line,
        // then a single phone row and an "ENVIAR" button with id btn_ok. Clearing first keeps
        // those ids unique across rebuilds.
        linearLayout.removeAllViews();
        int h130 = 130;
        int height130 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h130, context.getResources().getDisplayMetrics());
        int p20 = 20;
        int pad20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p20, context.getResources().getDisplayMetrics());
        int h4 = 4;
        int height4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h4, context.getResources().getDisplayMetrics());
        int p3 = 3;
        int pad3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p3, context.getResources().getDisplayMetrics());
        int p5 = 5;
        int padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p5, context.getResources().getDisplayMetrics());
        int p35 = 35;
        int padding35 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p35, context.getResources().getDisplayMetrics());
        int p26 = 26;
        int pad26 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p26, context.getResources().getDisplayMetrics());

        LinearLayout llContent = new LinearLayout(context);
        llContent.setId(R.id.ll_content);
        llContent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        llContent.setOrientation(LinearLayout.VERTICAL);
        llContent.setPadding(0, pad26, 0, 0);
        linearLayout.addView(llContent);

        RelativeLayout llbuttons = new RelativeLayout(context);
        llbuttons.setId(R.id.ll_btns);
        RelativeLayout.LayoutParams layoutbuttons = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        layoutbuttons.addRule(RelativeLayout.BELOW, R.id.ll_content);
        layoutbuttons.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        llbuttons.setLayoutParams(layoutbuttons);


        linearLayout.addView(llbuttons);



        addHeader(context, llContent, title);


        llContent.setBackgroundColor(ColorPalette.white);
        TextView getPhoneNumber = new TextView(context);

        getPhoneNumber.setPadding(padding5, padding5, padding5, padding5);
        getPhoneNumber.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        getPhoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        getPhoneNumber.setTextColor(ColorPalette.iron);
        getPhoneNumber.setGravity(Gravity.CENTER);

        llContent.addView(getPhoneNumber);

        // context.getText keeps any styling in the string resource, which getString would drop.
        getPhoneNumber.setText(context.getText(R.string.phone_number_to_recovery));
        CalligraphyUtils.applyFontToTextView(context, getPhoneNumber, "fonts/MyriadPro-Regular.ttf");


        TextView errorLine = new TextView(context);
        errorLine.setPadding(padding5, padding5, padding5, padding5);
        errorLine.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        errorLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        errorLine.setTextColor(ColorPalette.red);
        errorLine.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        errorLine.setId(R.id.line_error);

        llContent.addView(errorLine);
        errorLine.setVisibility(View.INVISIBLE);
        CalligraphyUtils.applyFontToTextView(context, errorLine, "fonts/MyriadPro-Regular.ttf");


        RelativeLayout rlTel = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParamsTlf = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsTlf.setMargins(0, pad3, 0, pad3);
        rlTel.setLayoutParams(layoutParamsTlf);


        final EditText inputTlf = new EditText(context);
        // The phone text starts 130dp from the field's left edge. The picker added below has no id
        // and no END_OF rule here, so it sits over that left part of the field inside rlTel, and
        // the padding keeps typed digits clear of it. At density 2.0 this inset is 260px.
        inputTlf.setPadding(height130, pad20, pad20, pad20);

        RelativeLayout.LayoutParams layoutParamsTlf2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        inputTlf.setLayoutParams(layoutParamsTlf2);

        inputTlf.setId(R.id.input_phone);
        inputTlf.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        inputTlf.setBackgroundColor(ColorPalette.mist);
        inputTlf.setTextColor(ColorPalette.iron);
        inputTlf.setHint(R.string.phone_number);
        inputTlf.setInputType(InputType.TYPE_CLASS_PHONE);
        inputTlf.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);


        rlTel.addView(inputTlf);

        CalligraphyUtils.applyFontToTextView(context, inputTlf, "fonts/MyriadPro-Regular.ttf");

        View linea6 = new View(context);
        linea6.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height4));
        linea6.setBackgroundResource(R.drawable.gradiente_textview);
        rlTel.addView(linea6);

        //Ccp de registro de celular
        final CountryCodePicker ccPicker = (CountryCodePicker) LayoutInflater.from(context).inflate(R.layout.country_code_pick, rlTel, false);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        ccPicker.setLayoutParams(layoutParams3);
        ccPicker.setContentColor(ColorPalette.iron);
        ccPicker.showFlag(false);
        ccPicker.setPadding(padding35, 0, 0, 0);
        ccPicker.setBackgroundColor(ColorPalette.mist);
        ccPicker.changeDefaultLanguage(CountryCodePicker.Language.SPANISH);
        ccPicker.setShowPhoneCode(true);
        rlTel.addView(ccPicker);

        // Unlike the login form, the picker here always starts on "US" and stays clickable, so any
        // dialing code can be chosen.
        ccPicker.setDefaultCountryUsingNameCode("US");
        ccPicker.resetToDefaultCountry();

        // rlTel is added after its children are attached, and the button appended next lands
        // directly below the phone row.
        llContent.addView(rlTel);

        addMenuItem(context, llContent, R.id.btn_ok, "ENVIAR", ColorPalette.accentCyan, registerClick);
        addFooter(context, llbuttons);

    }

    /**
     * Esta funcion construye el formulario de recuperación de contraseña
     * @param context: Contexto.
     * @param linearLayoutContent: layout donde se agregarán los objetos.
     * @param title: titulo de la vista.
     * @param message: mensaje que se muestra sobre el campo de entrada de texto.
     * @param recuberarContrasenaListener: listener del boton enviar.
     * @param noEsCorreoDerecuperacion: listener del enlace "¿No es tu correo de recuperación?"; si es null no se muestra.
     */
    public static void buildCodeForm(Context context, LinearLayout linearLayoutContent, String title, Spannable message, View.OnClickListener recuberarContrasenaListener, View.OnClickListener noEsCorreoDerecuperacion) {
        // Clearing first keeps ll_content, line_error, input_code and btn_ok unique when the code
        // form replaces an earlier screen in the same container.
        linearLayoutContent.removeAllViews();

        int s130 = 130;
        int inputPaddingLeft130 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, s130, context.getResources().getDisplayMetrics());

        int p20 = 20;
        int padding20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p20, context.getResources().getDisplayMetrics());

        int s4 = 4;
        int lineHeight4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, s4, context.getResources().getDisplayMetrics());
        int p3 = 3;
        int padding3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p3, context.getResources().getDisplayMetrics());
        int p5 = 5;
        int padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p5, context.getResources().getDisplayMetrics());
        int p26 = 26;
        int padding26 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p26, context.getResources().getDisplayMetrics());

        LinearLayout llContent = new LinearLayout(context);
        llContent.setId(R.id.ll_content);
        llContent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        llContent.setOrientation(LinearLayout.VERTICAL);
        llContent.setPadding(0, padding26, 0, 0);
        linearLayoutContent.addView(llContent);

        RelativeLayout llbuttons = new RelativeLayout(context);
        llbuttons.setId(R.id.ll_btns);
        RelativeLayout.LayoutParams layoutbuttons = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        layoutbuttons.addRule(RelativeLayout.BELOW, R.id.ll_content);
        layoutbuttons.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        llbuttons.setLayoutParams(layoutbuttons);


        linearLayoutContent.addView(llbuttons);

        addHeader(context, llContent, title);


        llContent.setBackgroundColor(ColorPalette.white);
        TextView contacmessage = new TextView(context);
        contacmessage.setPadding(padding5, padding5, padding5, padding5);
        contacmessage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contacmessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        contacmessage.setTextColor(ColorPalette.iron);
        contacmessage.setGravity(Gravity.CENTER);
        // message is a Spannable, so spans set by the caller, such as colored or bold parts, are
        // kept when shown.
        contacmessage.setText(message);
        llContent.addView(contacmessage);
        CalligraphyUtils.applyFontToTextView(context, contacmessage, "fonts/MyriadPro-Regular.ttf");


        // The extra link is built only when a listener is passed. With null, the form goes
        // straight from the message to the error line, and nothing else in the layout changes.
        if (noEsCorreoDerecuperacion != null) {
            TextView noesCorreo = new TextView(context);

            noesCorreo.setPadding(padding5, padding5, padding5, padding5);
            RelativeLayout.LayoutParams noescorreolayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            noescorreolayout.setMarginEnd(padding20);
            noesCorreo.setLayoutParams(noescorreolayout);
            noesCorreo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            noesCorreo.setTextColor(ColorPalette.red);
            noesCorreo.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            noesCorreo.setText(((CharSequence) "¿No es tu correo de recuperación?"));
            // Uses the same touch pattern as addMenuItem. Returning false lets the release still
            // reach noEsCorreoDerecuperacion as a click.
            noesCorreo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        view.startAnimation(AnimationUtils.loadAnimation(context,R.anim.view_in));
                    } else {
                        view.startAnimation(AnimationUtils.loadAnimation(context,R.anim.view_out));
                    }
                    return false;
                }
            });

            noesCorreo.setOnClickListener(noEsCorreoDerecuperacion);
            llContent.addView(noesCorreo);
            CalligraphyUtils.applyFontToTextView(context, noesCorreo, "fonts/MyriadPro-LightSemiCnIt.otf");
            // As in addMenuItem, bold is applied after the font asset, because applyFontToTextView
            // would otherwise replace the bold typeface.
            noesCorreo.setTypeface(noesCorreo.getTypeface(), Typeface.BOLD);

        }

        TextView errorLine = new TextView(context);
        errorLine.setPadding(padding5, padding5, padding5, padding5);
        errorLine.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        errorLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        errorLine.setTextColor(ColorPalette.red);
        errorLine.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        errorLine.setId(R.id.line_error);

        llContent.addView(errorLine);
        errorLine.setVisibility(View.INVISIBLE);
        CalligraphyUtils.applyFontToTextView(context, errorLine, "fonts/MyriadPro-Regular.ttf");

        RelativeLayout rl3 = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.setMargins(0, padding3, 0, padding3);
        rl3.setLayoutParams(layoutParams3);

        //EditText que almacena el código de verificación
        EditText inputCode = new EditText(context);

        // The code text starts 130dp from the left edge, the same inset as the phone field in
        // buildPhoneForm. At density 2.0 that is 260px before the first digit.
        inputCode.setPadding(inputPaddingLeft130, padding20, padding20, padding20);
        inputCode.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        inputCode.setId(R.id.input_code);
        inputCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        inputCode.setBackgroundColor(ColorPalette.mist);
        inputCode.setTextColor(ColorPalette.iron);
        inputCode.setHint(R.string.code);
        // TYPE_CLASS_PHONE brings up a phone keypad, so the code is typed with digits and phone
        // symbols rather than a full keyboard.
        inputCode.setInputType(InputType.TYPE_CLASS_PHONE);
        inputCode.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);


        rl3.addView(inputCode);

        CalligraphyUtils.applyFontToTextView(context, inputCode, "fonts/MyriadPro-Regular.ttf");

        View linea3 = new View(context);
        linea3.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight4));
        linea3.setBackgroundResource(R.drawable.gradiente_textview);
        rl3.addView(linea3);


        // The on-screen order comes from the order of the addView calls: header, message, optional
        // link, error line, code field, then the button appended next.
        llContent.addView(rl3);

        addMenuItem(context, llContent, R.id.btn_ok, "ENVIAR", ColorPalette.accentCyan, recuberarContrasenaListener);

        addFooter(context, llbuttons);


    }


}
