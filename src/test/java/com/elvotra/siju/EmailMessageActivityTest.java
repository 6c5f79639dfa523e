package com.elvotra.siju;

import static com.elvotra.siju.MailClientRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.elvotra.siju.nauta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The reader: a stored mail loaded by MessageLoader into MessageView, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class EmailMessageActivityTest {

    @Rule
    public final MailServer server = new MailServer();

    @Test
    public void showsHeaderBodyAndAttachmentOfAReceivedMail() throws Exception {
        storeAccount(server);
        long id = receive(server, pepesMail("Reunión", "Nos vemos el lunes."));

        EmailMessageActivity reader = openReader(id);
        await(() -> AppStart.texts(reader.getWindow().getDecorView()).contains("notas.txt"));
        List<String> texts = AppStart.texts(reader.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Reunión"));
        assertTrue(texts.toString(), String.join("|", texts).contains(PEPE));
        WebView body = findWebView(reader.findViewById(R.id.message_view));
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Nos vemos el lunes."));
    }

    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
