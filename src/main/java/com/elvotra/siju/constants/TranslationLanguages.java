/*
 * Maps the translation Language enum to the Spanish lookup names and numeric ids of an eleven-row
 * table, picks an icon value per language id, and formats a translation request line from a
 * Message2. languageId goes through languageName and then searches the table, so the enum's name
 * mapping and the table's second column have to stay in step.
 */
package com.elvotra.siju.constants;

import com.elvotra.siju.Message2;
import com.elvotra.siju.nauta.R;

public class TranslationLanguages {

    public static String TRANSLATE_TITLE = "Traducir Texto";
    public static String PENDING_STATUS = "pending";

    private static final String DEFAULT_ICON = String.valueOf(R.drawable.ic_siju_icon_sijuband_cuba);
    /**
     * Rows of language id, lookup name, display name and icon drawable id.
     * */
    private static final String[][] LANGUAGES = {
            {"1", "español", "Español", String.valueOf(R.drawable.ic_siju_icon_sijuband_espana)},
            {"2", "inglés", "Inglés", DEFAULT_ICON},
            {"3", "alemán", "Alemán", String.valueOf(R.drawable.ic_yahoo)},
            {"4", "chino", "Chinese", String.valueOf(R.drawable.ic_yahoo)},
            {"5", "ruso", "Ruso", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
            {"6", "coreano", "Coreano", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
            {"7", "frances", "Francés", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
            {"8", "portugues", "Portugués", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
            {"9", "italiano", "Italiano", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
            {"10", "japones", "Japonés", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)},
            {"11", "arabe", "Árabe", String.valueOf(R.drawable.ic_if_facebook_circle_color_107175)}
    };

    /**
     * return the correspondent drawable id.
     * */
    public static int iconFor(int id) {

        // Starting from the default icon means an id with no row, such as 12, yields the default
        // value, while iconFor(3) yields the yahoo icon.
        String icon = DEFAULT_ICON;

        for (String[] language : LANGUAGES) {
            //see if the id matches a language that has an icon.
            if (String.valueOf(id).equals(language[0]) && language.length > 3) {
                icon = language[3];
                break;
            }
        }

        // The table stores the icon ids as text, so parsing them back restores the int.
        return Integer.valueOf(icon);
    }

    public static String formatTranslation(Message2 message, TranslationLanguages.Language language) {
        String alias = "[" + message.idUnique + "]";
        String languageName = languageName(language);
        // For a message whose idUnique is 42 and whose text is " hola ", with ENGLISH, this builds
        // "[42] -->--Traducir hola inglés--" followed by a newline; only the message text is
        // trimmed.
        String message_ = "Traducir " + message.message.trim() + " " + languageName + "--";

        return alias + " -->" + "--" + message_ + "\n";
    }

    /**
     * return the language name related to the language enum.
     * */
    public static String languageName(Language language) {
        String name = "español";

        // Every enum constant has its own case; a null language makes the switch throw
        // NullPointerException.
        switch (language) {
            case ARABE:
                name = "arabe";
                break;
            case JAPONES:
                name = "japones";
                break;
            case ITALIANO:
                name = "italiano";
                break;
            case PORTUGUES:
                name = "portugues";
                break;
            case COREANO:
                name = "coreano";
                break;
            case FRANCES:
                name = "frances";
                break;
            case SPANISH:
                name = "español";
                break;
            case ENGLISH:
                name = "inglés";
                break;
            case ALEMAN:
                name = "alemán";
                break;
            case CHINISE:
                name = "chino";
                break;
            case RUSO:
                name = "ruso";
                break;
        }

        return name;
    }

    /**
     * return the language id related with the language enum.
     * */
    public static int languageId(Language language) {

        String langName = languageName(language);

        String id = DEFAULT_ICON;

        //search in list.
        for (String[] language_i : LANGUAGES) {
            // Matching is by substring and the first matching row wins; every name languageName
            // can return appears in the second column, so RUSO resolves to "ruso" and id 5.
            if (langName.contains(language_i[1])) {
                id = language_i[0];
                break;
            }
        }

        return Integer.valueOf(id);
    }

    /**
     * Enum with supported languages for translation.
     * */
    public enum Language {
        SPANISH, ENGLISH, ALEMAN, CHINISE, RUSO, COREANO, FRANCES, PORTUGUES, ITALIANO, JAPONES, ARABE
    }
}
