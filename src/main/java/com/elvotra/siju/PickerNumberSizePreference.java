package com.elvotra.siju;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The text-size entry of the messages settings (messages_settings.xml). The size itself is picked
 * in a dialog and stored by SettingsActivity; this preference shows it in its summary.
 */
public class PickerNumberSizePreference extends Preference {

    public PickerNumberSizePreference(Context context) {
        super(context);
    }

    public PickerNumberSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerNumberSizePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSize(int size) {
        setSummary(String.valueOf(size));
    }
}
