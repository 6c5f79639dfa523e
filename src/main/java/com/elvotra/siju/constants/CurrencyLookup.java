/*
 * Maps numeric currency ids to codes by scanning a two-row table; 1 gives CUC, 2 gives CUP and any
 * other id gives "Otra".
 */
package com.elvotra.siju.constants;

public class CurrencyLookup {

    private static final String[][] CURRENCIES = {
            {"1", "CUC"},
            {"2", "CUP"}
    };

    public static String currencyCode(int currencyId) {
        for (String[] currency : CURRENCIES) {
            if (currency[0].equals(String.valueOf(currencyId))) {
                return currency[1];
            }
        }
        return "Otra";
    }
}
