package com.elvotra.siju;

import com.pchmn.materialchips.model.Chip;

import java.util.Comparator;

/**
 * Orders the contact picker's chips.
 */
public class ContactComparator {

    /**
     * By label, ignoring case; a missing label sorts as an empty one. Chips with the same label
     * keep their order.
     */
    public static final Comparator<Chip> DEFAULT = new Comparator<Chip>() {
        @Override
        public int compare(Chip first, Chip second) {
            String a = first.getLabel() != null ? first.getLabel() : "";
            String b = second.getLabel() != null ? second.getLabel() : "";
            return a.compareToIgnoreCase(b);
        }
    };
}
