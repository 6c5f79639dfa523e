// Stand-in for the unserved app-theme-engine library (afollestad): ATEColorPreference, a
// preference row that shows a colour swatch (BorderCircleView). Written from the app's calls
// (ProfileActivity: findPreference(...) cast, setColor(color, border)).
package com.afollestad.appthemeengine.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ATEColorPreference extends Preference {

    private int color;
    private int border;
    private boolean colorSet;

    public ATEColorPreference(Context context) {
        super(context);
    }

    public ATEColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ATEColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the swatch fill colour and its border colour, and redraws the row. */
    public void setColor(int color, int border) {
        this.color = color;
        this.border = border;
        this.colorSet = true;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (!colorSet)
            return;
        BorderCircleView circle = findCircle(view);
        if (circle == null) {
            // No swatch in the row's widget layout: add one to the widget frame.
            View frame = view.findViewById(android.R.id.widget_frame);
            if (!(frame instanceof ViewGroup))
                return;
            int size = (int) (32 * view.getResources().getDisplayMetrics().density);
            circle = new BorderCircleView(view.getContext());
            ((ViewGroup) frame).addView(circle, new ViewGroup.LayoutParams(size, size));
            frame.setVisibility(View.VISIBLE);
        }
        circle.setBackgroundColor(color);
        circle.setBorderColor(border);
    }

    private static BorderCircleView findCircle(View view) {
        if (view instanceof BorderCircleView)
            return (BorderCircleView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BorderCircleView found = findCircle(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
