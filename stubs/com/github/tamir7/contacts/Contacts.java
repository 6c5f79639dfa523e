// Stand-in for the unserved tamir7 contacts library (com.github.tamir7.contacts): the entry point
// that keeps the application context and hands out queries over Android's ContactsContract
// provider. Written from the app's calls only.
package com.github.tamir7.contacts;

import android.content.Context;

public final class Contacts {
    private static Context context;

    private Contacts() {
    }

    /** Called once from the Application; the queries read the provider through this context. */
    public static void initialize(Context context) {
        Contacts.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** A new query that, with no condition added, finds every contact. */
    public static Query getQuery() {
        if (context == null)
            throw new IllegalStateException("Contacts.initialize(Context) was not called");
        return new Query(context);
    }
}
