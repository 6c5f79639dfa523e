package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import com.elvotra.siju.nauta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's pipeline: resources merged by aapt and the native library, as the app loads them. */
@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {

    @Test
    public void inflatesAppLayoutAndKeepsFixedDrawableIds() {
        Application app = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(app).inflate(R.layout.scroll_view_content, null);
        assertTrue(view instanceof ScrollView);
        assertEquals("Siju", app.getString(R.string.app_name));
        // Post/Category names its icons by these numbers.
        assertEquals(2131231374, R.drawable.category_icon_000);
        Drawable icon = ContextCompat.getDrawable(app, 2131231589);
        assertNotNull(icon);
    }

    @Test
    public void loadsNativeLibrary() {
        // AppPreferences loads native-lib in its static initialiser; prt() is the mail store protocol.
        assertEquals("imap", AppPreferences.prt());
        assertEquals("smtp.nauta.cu", AppPreferences.getMailProperties("ana@nauta.cu").getProperty("mail.smtp.host"));
    }
}
