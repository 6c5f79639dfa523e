/*
 * Activity that adds nothing beyond calling MainActivity2's onCreate.
 */
package com.elvotra.siju;

import android.os.Bundle;

public class BlackListScreen extends MainActivity2 {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
