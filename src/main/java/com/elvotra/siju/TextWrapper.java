package com.elvotra.siju;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Small UI helpers shared by the screens: the main-thread handler, hard wrapping of plain text,
 * the selection title of an action mode and the tinting of a toolbar.
 */
public class TextWrapper {

    private static Handler handler;

    /**
     * The one handler bound to the main looper, made on first use.
     */
    public static synchronized Handler getInstance() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Wraps every line of the text at the given width, breaking at the last space that fits. A word
     * longer than the width is cut at the width. Line breaks already in the text are kept, and
     * CRLF/CR become LF.
     */
    public static String wrap(String text, int width) {
        if (text == null) {
            return "";
        }
        if (width < 1) {
            width = 1;
        }
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int l = 0; l < lines.length; l++) {
            if (l > 0) {
                out.append('\n');
            }
            String line = lines[l];
            while (line.length() > width) {
                int cut = line.lastIndexOf(' ', width);
                if (cut <= 0) {
                    out.append(line, 0, width).append('\n');
                    line = line.substring(width);
                } else {
                    out.append(line, 0, cut).append('\n');
                    line = line.substring(cut + 1);
                }
            }
            out.append(line);
        }
        return out.toString();
    }

    /**
     * Shows the given text (the number of selected rows) as the title of the action mode.
     */
    public static void setActionModeTitle(Activity activity, ActionMode actionMode, String title) {
        if (actionMode == null) {
            return;
        }
        actionMode.setTitle(title);
    }

    /**
     * Paints the toolbar's title, subtitle, navigation icon, overflow icon and menu icons in the
     * given colour.
     */
    public static void styleToolbar(Toolbar toolbar, int color, Activity activity) {
        if (toolbar == null) {
            return;
        }
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        toolbar.setNavigationIcon(tint(toolbar.getNavigationIcon(), color));
        toolbar.setOverflowIcon(tint(toolbar.getOverflowIcon(), color));
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setIcon(tint(item.getIcon(), color));
        }
    }

    private static Drawable tint(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable mutated = drawable.mutate();
        mutated.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return mutated;
    }
}
