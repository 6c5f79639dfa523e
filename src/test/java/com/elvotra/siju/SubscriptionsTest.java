/*
 * Exercises subscriptions through PostService, which wraps the mail rule. The tests use it to
 * store an account, read the sent requests of a kind, and push a reply then wait on a condition. A
 * request body is a bracketed unique code, then "-->--", then JSON. The tests follow a
 * subscription's status: 2 once sent and 3 when activated; 4 while a cancel is pending and 5 once
 * it is cancelled.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.elvotra.siju.Post.Subscription;
import com.elvotra.siju.Post.SubscriptionCreateActivity;
import com.elvotra.siju.nauta.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Subscriptions: create (SubscriptionCreateActivity), list and delete (SubscriptionsFragment), service pushes. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    @Rule
    public final MailServer mail = new MailServer();
    /**
     * Bound to this test's mail server, so the requests it reads and the replies it pushes go
     * through that server.
     */
    private final PostService service = new PostService(mail);

    @Test
    public void phraseSubscriptionIsSentAndTheReplyActivatesIt() throws Exception {
        // The returned account settings are needed later to push the service's reply.
        UserSettings account = service.account();
        Activity screen = openWithPhrase("ganga");

        String body = PostService.body(service.requests("subscription").get(0));
        JSONObject json = PostService.json(body);
        assertEquals("ganga", json.getString("textSuscription"));
        // The bracketed prefix must hold the same unique code as the JSON.
        assertTrue(body.startsWith("[" + json.getString("unique") + "] -->--"));
        // The subscription is saved with status 2 once the request is sent, and the screen
        // finishes.
        PostService.await(() -> Subscription.count(Subscription.class) == 1 && screen.isFinishing());
        Subscription sub = Subscription.listAll(Subscription.class).get(0);
        assertEquals(2, sub.status);

        // An OK reply carrying the same unique code moves the subscription to status 3.
        service.reply(account, "subscription", sub.uniqueCode, "{\"unique\":\"" + sub.uniqueCode + "\",\"status\":\"OK\"}",
                () -> Subscription.findById(Subscription.class, sub.getId()).status == 3);
    }

    @Test
    public void invalidPhraseShowsItsErrorAndSendsNothing() throws Exception {
        service.account();
        openWithPhrase("ganga!");
        // The "!" makes the phrase invalid: a toast explains it and, after a short wait, the
        // server has received no mail.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Debes escribir una frase"));
        Thread.sleep(300);
        assertEquals(0, mail.greenMail.getReceivedMessages().length);
    }

    @Test
    public void listedSubscriptionIsDeletedOnceTheServiceConfirms() throws Exception {
        UserSettings account = service.account();
        Subscription sub = new Subscription(1, 2, 0, "", "", "7-1111", 3);
        sub.save();
        new Subscription(5, 0, 0, "luis@nauta.cu", "", "7-2222", 3).save();
        SubscriptionsFragment page = SubscriptionsFragment.newInstance(3);
        PostService.host(page);
        // Rows load asynchronously, so the test waits for both saved subscriptions to appear.
        RecyclerView list = page.recyclerView;
        PostService.await(() -> list.getAdapter().getItemCount() == 2);
        // The row at position 1 is expected to be the 7-1111 subscription, as the request read
        // below shows; tapping its status icon asks for confirmation.
        PostService.item(list, 1).findViewById(R.id.icon_status).performClick();
        PostService.positive();

        String body = PostService.body(service.requests("subscription").get(0));
        assertTrue(body.startsWith("[7-1111] -->--{"));
        assertTrue(PostService.json(body).getBoolean("cancel"));
        // The cancel request is sent with "cancel" true, and the subscription waits at status 4.
        assertEquals(4, Subscription.findById(Subscription.class, sub.getId()).status);
        // The OK reply removes the row and sets status 5.
        service.reply(account, "subscription", "7-1111", "{\"unique\":\"7-1111\",\"status\":\"OK\"}",
                () -> list.getAdapter().getItemCount() == 1);
        assertEquals(5, Subscription.findById(Subscription.class, sub.getId()).status);
    }

    @Test
    public void serviceCancelsAllSubscriptions() throws Exception {
        UserSettings account = service.account();
        new Subscription(1, 2, 0, "", "", "7-1111", 3).save();
        new Subscription(3, 0, 0, "", "ganga", "7-2222", 2).save();
        // A "cancelar" reply for "all" must move both subscriptions to status 5, counted through
        // the status_subs column.
        service.reply(account, "cancelar", "all", "{\"status\":\"OK\"}",
                () -> Subscription.count(Subscription.class, "status_subs = 5", null) == 2);
    }

    /** Chooses the phrase type (the third on the first page), writes the phrase and saves. */
    private static Activity openWithPhrase(String phrase) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionCreateActivity.class);
        Activity screen = Robolectric.buildActivity(SubscriptionCreateActivity.class, intent).setup().get();
        // Position 2 in the type list is the phrase type.
        PostService.item(screen.findViewById(R.id.subscriptions_list_type), 2).findViewById(R.id.subscriptions_type_content).performClick();
        ((EditText) screen.findViewById(R.id.txt_text)).setText(phrase);
        screen.findViewById(R.id.rl_apply).performClick();
        return screen;
    }
}
