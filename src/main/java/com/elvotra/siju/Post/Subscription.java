/*
 * Stores subscription records through Sugar ORM and maps them to and from JSON with Gson. Each
 * record's type is derived from which of category, subcategory and text are set. saveSubscriptions
 * is the write path: it skips records whose unique code is already stored, fills in missing codes,
 * recomputes the type and applies the given status before saving. The static subscriptionTypes
 * table supplies titles, texts and drawables per type to getTypeInfo and getAllTypeInfos. getIcon,
 * getDescription and getStatusText turn a stored record's type and status into display values.
 */
package com.elvotra.siju.Post;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.elvotra.siju.ColorPalette;
import com.elvotra.siju.BitmapUtils;
import com.elvotra.siju.nauta.R;

import java.util.ArrayList;
import java.util.List;

@com.orm.dsl.Table(name = "Subscription")
public class Subscription extends com.orm.SugarRecord {

    //types 0: unknown, 1: category, 2: Subcategory, 3: Text All Categories, 4: Text in Subcategory, 5: Person

    private static final String[][] subscriptionTypes = {
            {"1", String.valueOf(R.drawable.ic_siju_icon_suscip_categ),
                    "Suscribirse a una categoría",
                    "Recibirás todo lo que publiquen en una categoría específica",
                    "A partir de este momento recibirás todas las nuevas publicaciones en una categoría específica",
                    String.valueOf(R.drawable.circle_type_sub_1)},

            {"2", String.valueOf(R.drawable.ic_siju_icon_suscip_subcateg),
                    "Suscribirse a una subcategoría",
                    "Recibirás todas las nuevas publicaciones en una subcategoría específica",
                    "A partir de este momento recibirás todas las nuevas publicaciones en una subcategoría específica",
                    String.valueOf(R.drawable.circle_type_sub_2)},

            {"3", String.valueOf(R.drawable.ic_siju_icon_post_portexto),
                    "Suscribirse a una frase",
                    "Recibirás todas las nuevas publicaciones que contenga un texto específico",
                    "A partir de este momento recibirás todas las nuevas publicaciones que contenga un texto específico",
                    String.valueOf(R.drawable.circle_type_sub_3)},

            {"4", String.valueOf(R.drawable.ic_siju_icon_suscip_subcategtxt),
                    "Suscribirse a una frase en una subcategoría",
                    "Recibirás todas las nuevas publicaciones que contenga un texto en una subcategoría específica",
                    "A partir de este momento recibirás todas las nuevas publicaciones que contenga un texto en una subcategoría específica",
                    String.valueOf(R.drawable.circle_type_sub_4)},

            {"5", String.valueOf(R.drawable.ic_siju_icon_chat_b_contactos),
                    "Suscribirse a una persona",
                    "Recibirás todo lo que publique un usuario específico",
                    "A partir de este momento recibirás todas las nuevas publicaciones de un usuario específico",
                    String.valueOf(R.drawable.circle_type_sub_5)},
    };
    /**
     * Has no JSON key mapping; saveSubscriptions overwrites it with computeType, and getIcon and
     * getDescription switch on it.
     */
    @com.orm.dsl.Column(name = "type")
    public int type;
    @com.orm.dsl.Column(name = "mCategory")
    @com.google.gson.annotations.SerializedName("cat")
    public int category;
    @com.orm.dsl.Column(name = "mSubCategory")
    @com.google.gson.annotations.SerializedName("sub")
    public int subCategory;
    /**
     * Read here only by getDescription for type 5 records and by toString.
     */
    @com.orm.dsl.Column(name = "emailOwner")
    @com.google.gson.annotations.SerializedName("people")
    public String ownerEmail;
    @com.orm.dsl.Column(name = "text")
    @com.google.gson.annotations.SerializedName("textSuscription")
    public String text;
    /**
     * Deduplication key in saveSubscriptions; a record without one is given a generated code when
     * saved.
     */
    @com.orm.dsl.Column(name = "codeUnique")
    @com.google.gson.annotations.SerializedName("unique")
    public String uniqueCode;
    /**
     * Codes 1 to 5 have labels in getStatusText and any other value reads as an error.
     * saveSubscriptions sets it from its status argument.
     */
    @com.orm.dsl.Column(name = "status_subs")
    public int status;

    /**
     * No-argument constructor used when Sugar ORM or Gson build an instance.
     */
    public Subscription() {
    }

    public Subscription(int type, int category, int subCategory, String person, String text, String codeUnique, int status) {
        this.type = type;
        this.category = category;
        this.subCategory = subCategory;
        this.ownerEmail = person;
        this.text = text;
        this.uniqueCode = codeUnique;
        this.status = status;
    }

    /**
     * Branches are tried in order, and only the first looks at category. Category 7 with
     * subcategory 0 gives 1 whatever the text. Category 0, subcategory 0 and empty text gives 5,
     * and the same with text "bike" gives 3. Subcategory 12 with text gives 4, and without text
     * gives 2. ownerEmail is never read, so type 5 means only that nothing else is set. Text must
     * be non-null unless a category is set with subcategory 0.
     */
    public static int computeType(Subscription item) {
        int type;

        if (item.subCategory == 0 && item.category != 0) {//there are category selected
            type = 1;
        } else if (item.subCategory == 0 && item.text.isEmpty()) {//there are user name (owner)
            type = 5;
        } else if (item.subCategory == 0) {//there are text by text in all categories
            type = 3;
        } else if (item.subCategory != 0 && !item.text.isEmpty()) {//there are subcategory and text
            type = 4;
        } else if (item.subCategory != 0) {//there are subcategory without text
            type = 2;
        } else { //nothing selected
            type = 0;
        }

        return type;
    }

    /**
     * Each table row holds the type number, icon drawable id, three texts and circle drawable id,
     * all as strings; the matching row's ids are parsed back to integers. A type without a row,
     * such as 0, gets an entry built with type 0, a placeholder icon and a grey circle.
     */
    public static PostType getTypeInfo(int type){
        for (String[] tp : subscriptionTypes ) {
            if(tp[0].equals(String.valueOf(type))){
                return new PostType(type, tp[2], tp[3], tp[4], Integer.valueOf(tp[1]), Integer.valueOf(tp[5]));
            }
        }
        return new PostType(0, "Desconocido", "Desconocido", "Desconocido",R.drawable.ic_unknow, R.drawable.circle_gray);
    }

    /**
     * Returns one entry per table row, in table order, covering types 1 to 5.
     */
    public static List<PostType> getAllTypeInfos(){
        List<PostType> list = new ArrayList<>();
        for (String[] tp: subscriptionTypes) {
            list.add(new PostType(Integer.valueOf(tp[0]), tp[2], tp[3], tp[4], Integer.valueOf(tp[1]), Integer.valueOf(tp[5])));
        }
        return list;
    }

    /**
     * Each passed record is changed in place before it is saved.
     */
    public static void saveSubscriptions(Context context, List<Subscription> items, int status) {
        for (Subscription sub: items) {

            List<Subscription> subs;

            // Only records that carry a code are checked against the table; a record without one
            // is never treated as a duplicate.
            if(sub.uniqueCode != null && !sub.uniqueCode.isEmpty()){
                subs = find(Subscription.class, "codeUnique =? ", sub.uniqueCode);
            }else
                subs = new ArrayList<>();

            if(subs.size()>0){
                continue;
            }

            // The current time in milliseconds seeds the generated code when one is needed.
            Long timeStamp = System.currentTimeMillis();
            if(sub.uniqueCode == null || sub.uniqueCode.isEmpty() ){
                PostMailSender pms = PostMailSender.getInstance(context);
                sub.uniqueCode = pms.buildUniqueCode(timeStamp);
            }
            // The type is recomputed from the fields rather than taken as received, and the
            // caller's status replaces any incoming value.
            sub.type = computeType(sub);
            sub.status = status;
            sub.save();
        }
    }

    /**
     * Types 1, 2 and 4 take the icon of their category or subcategory, types 3 and 5 use fixed
     * icons, and unknown types fall back to the more icon. Every icon is tinted white.
     */
    public Drawable getIcon(Context context){
        int iconInt;
        int colorInt = ColorPalette.white;
        switch (type){
            case 1:
                iconInt = Category.getCategory(category).icon;
                break;
            case 2:
            case 4:
                iconInt = Category.findSubcategory(subCategory, category).icon;
                break;
            case 3:
                iconInt = R.drawable.ic_siju_icon_post_portexto;
                break;
            case 5:
                iconInt = R.drawable.ic_siju_icon_chat_b_contactos;
                break;
            default:
                iconInt = R.drawable.ic_siju_icon_post_more;
                break;
        }
        Drawable icon = ContextCompat.getDrawable(context, iconInt);
        icon = BitmapUtils.tintDrawable(icon, colorInt);
        return  icon;
    }

    /**
     * Builds the label shown for a record. In type 4 only the text is quoted: text "bike" with
     * subcategory title T gives "bike" in quotes, then " en T".
     */
    public String getDescription(){
        String description = "";
        switch (type){
            case 1:
                description = "Todo en "+ "\"" + Category.getCategory(category).name + "\"";
                break;
            case 2:
                description = "Todo en "+ "\"" + Category.findSubcategory(subCategory, category).title + "\"";
                break;
            case 3:
                description = "\"" + text + "\" en todas las categorías";
                break;
            case 4:
                description = "\"" + text + "\" en "+"" + Category.findSubcategory(subCategory, category).title;
                break;
            case 5:
                description = "Todo de " + "\"" + ownerEmail + "\"";
                break;
            default:
                description = "Desconocido";
                break;
        }
        return description;
    }

    /**
     * Codes 1 to 5 map to sending, processing, active, cancelling and cancelled labels; 0 and any
     * other value read "Error".
     */
    public String getStatusText(){
        String stat;
        switch (status){

            case 3:
                stat = "Activo";
                break;
            case 2:
                stat = "Procesando";
                break;
            case 1:
                stat = "Enviando";
                break;
            case 4:
                stat = "Cancelando";
                break;
            case 5:
                stat = "Cancelada";
                break;
            default:
                stat="Error";
                break;
        }
        return stat;
    }

    @Override
    public String toString() {
        return "X00100000110{" +
                "text='" + text + '\'' +
                "mCategory='" + category + '\'' +
                "mSubCategory='" + subCategory + '\'' +
                "emailOwner='" + ownerEmail + '\'' +
                "status='" + getStatusText() +'\''+
                ", type='" + type + '\'' +
                '}';
    }
}
