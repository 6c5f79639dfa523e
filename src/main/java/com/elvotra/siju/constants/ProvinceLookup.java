/*
 * Converts between numeric Cuban province ids and their Spanish names using one fixed sixteen-row
 * table, and builds a list of names with a chosen province placed first.
 */
package com.elvotra.siju.constants;

import java.util.ArrayList;
import java.util.List;

public class ProvinceLookup {

    private static final String[][] PROVINCES = {
            {"1", "Pinar del Río", ""},
            {"2", "Artemisa", ""},
            {"3", "Mayabeque", ""},
            {"4", "La Habana", ""},
            {"5", "Matanzas", ""},
            {"6", "Cienfuegos", ""},
            {"7", "Villa Clara", ""},
            {"8", "Sancti Spíritus", ""},
            {"9", "Ciego de Ávila", ""},
            {"10", "Camagüey", ""},
            {"11", "Las Tunas", ""},
            {"12", "Granma", ""},
            {"13", "Holguín", ""},
            {"14", "Santiago de Cuba", ""},
            {"15", "Guantánamo", ""},
            {"16", "Isla de la Juventud", ""}
    };

    /**
     * Names must match exactly, accents and case included; an unmatched or null name falls back to
     * id 1, so "Matanzas" gives 5 but "matanzas" gives 1.
     */
    public static int provinceId(String provinceName) {
        for (String[] province : PROVINCES) {
            if (province[1].equals(provinceName)) {
                return Integer.valueOf(province[0]);
            }
        }
        return 1;
    }

    /**
     * Table order is kept except that the matching name is inserted at index 0; for id 4 the list
     * starts La Habana, Pinar del Río, Artemisa, Mayabeque, Matanzas, and an unknown id leaves
     * plain table order.
     */
    public static List<String> provinceNamesSelectedFirst(int provinceId) {
        List<String> list = new ArrayList<>();
        for (String[] province : PROVINCES) {
            if (String.valueOf(provinceId).equals(province[0])) {
                list.add(0, province[1]);
            } else {
                list.add(province[1]);
            }
        }
        return list;
    }

    /**
     * Returns an empty string rather than null for an id outside 1 to 16.
     */
    public static String provinceName(int provinceId) {
        for (String[] province : PROVINCES) {
            if (province[0].equals(String.valueOf(provinceId))) {
                return province[1];
            }
        }
        return "";
    }
}
