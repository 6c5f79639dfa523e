/*
 * Lists the twelve zodiac sign names in table order, from Capricornio to Sagitario.
 */
package com.elvotra.siju.constants;

import java.util.ArrayList;
import java.util.List;

public class ZodiacSigns {

    private static final String[][] SIGNS = {
            {"1", "Capricornio"},
            {"2", "Acuario"},
            {"3", "Piscis"},
            {"4", "Aries"},
            {"5", "Tauro"},
            {"6", "Géminis"},
            {"7", "Cáncer"},
            {"8", "Leo"},
            {"9", "Virgo"},
            {"10", "Libra"},
            {"11", "Escorpio"},
            {"12", "Sagitario"}
    };

    public static List<String> signNames() {
        List<String> list = new ArrayList<>();
        for (String[] sign : SIGNS) {
            // Only names are returned, so list index i corresponds to sign id i + 1.
            list.add(sign[1]);
        }
        return list;
    }
}
