/*
 * Holds the menu's id and label table and turns its rows into NamedOption objects, keeping table
 * order.
 */
package com.elvotra.siju.constants;

import com.elvotra.siju.NamedOption;

import java.util.ArrayList;
import java.util.List;

public class MenuItems {

    public static final String[][] MENU_ITEMS = {
            {"1", "Post"},
            {"2", "Horóscopo"},
            {"3", "Cambio"},
            {"4", "Traductor"},
            {"5", "Chistes"},
            {"6", "Wiki"},
            {"8", "Tiempo"},
            {"9", "Buscar amigo"},
            {"10", "Futbol"}
    };

    public static List<NamedOption> toMenuList() {
        List<NamedOption> list = new ArrayList<>();
        for (String[] item : MENU_ITEMS) {
            // Each id string is parsed with Integer.valueOf, so a non-numeric id would throw
            // NumberFormatException; ids need not be contiguous, and 7 is absent.
            list.add(new NamedOption(Integer.valueOf(item[0]), item[1]));
        }
        return list;
    }

    public enum MenuCategory {
        NONE, POST, HOROSCOPO, CAMBIO, TRADUCTOR, CHISTES, TIEMPO, WIKI, FUTBOL, BUSCARAMIGO
    }
}
