package com.elvotra.siju;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * The number picker of the text-size dialog (R.layout.custom_view), whose divider lines take the
 * colour given to setDividerColor.
 */
public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context) {
        super(context);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * NumberPicker keeps its divider drawable in a private field; where the platform does not
     * expose it the picker keeps its own divider.
     */
    public void setDividerColor(int color) {
        try {
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(this, new ColorDrawable(color));
            invalidate();
        } catch (NoSuchFieldException | IllegalAccessException | RuntimeException ignored) {
        }
    }
}
