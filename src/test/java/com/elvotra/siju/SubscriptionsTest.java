package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Subscriptions: create (SubscriptionCreateActivity), list and delete (SubscriptionsFragment), service pushes. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    @Rule
    public final MailServer mail = new MailServer();
    private final PostService service = new PostService(mail);

    @Test
    public void phraseSubscriptionIsSentAndTheReplyActivatesIt() throws Exception {
        UserSettings account = service.account();
        Activity screen = openCreate();
        chooseType(screen, 2);
        ((EditText) screen.findViewById(R.id.txt_text)).setText("ganga");
        screen.findViewById(R.id.rl_apply).performClick();

        String body = PostService.body(service.requests("subscription").get(0));
        JSONObject json = new JSONObject(body.substring(body.indexOf('{'), body.lastIndexOf("}--") + 1));
        assertEquals("ganga", json.getString("textSuscription"));
        assertTrue(body.startsWith("[" + json.getString("unique") + "] -->--"));
        PostService.await(() -> Subscription.count(Subscription.class) == 1 && screen.isFinishing());
        Subscription sub = Subscription.listAll(Subscription.class).get(0);
        assertEquals(2, sub.status);

        service.reply(account, "subscription", sub.uniqueCode,
                "{\"unique\":\"" + sub.uniqueCode + "\",\"status\":\"OK\"}",
                () -> Subscription.findById(Subscription.class, sub.getId()).status == 3);
    }

    @Test
    public void invalidPhraseShowsItsErrorAndSendsNothing() throws Exception {
        service.account();
        Activity screen = openCreate();
        chooseType(screen, 2);
        ((EditText) screen.findViewById(R.id.txt_text)).setText("ganga!");
        screen.findViewById(R.id.rl_apply).performClick();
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

        FragmentActivity home = Robolectric.buildActivity(BlackListScreen.class).setup().get();
        SubscriptionsFragment page = SubscriptionsFragment.newInstance(3);
        home.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commitNow();
        RecyclerView list = page.recyclerView;
        PostService.await(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.icon_status).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        String body = PostService.body(service.requests("subscription").get(0));
        assertTrue(body.startsWith("[7-1111] -->--{"));
        assertTrue(new JSONObject(body.substring(body.indexOf('{'), body.lastIndexOf("}--") + 1)).getBoolean("cancel"));
        assertEquals(4, Subscription.findById(Subscription.class, sub.getId()).status);

        service.reply(account, "subscription", "7-1111", "{\"unique\":\"7-1111\",\"status\":\"OK\"}",
                () -> list.getAdapter().getItemCount() == 1);
        assertEquals(5, Subscription.findById(Subscription.class, sub.getId()).status);
    }

    @Test
    public void serviceCancelsAllSubscriptions() throws Exception {
        UserSettings account = service.account();
        new Subscription(1, 2, 0, "", "", "7-1111", 3).save();
        new Subscription(3, 0, 0, "", "ganga", "7-2222", 2).save();
        service.reply(account, "cancelar", "all", "{\"status\":\"OK\"}",
                () -> Subscription.count(Subscription.class, "status_subs = 5", null) == 2);
    }

    private static Activity openCreate() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionCreateActivity.class);
        return Robolectric.buildActivity(SubscriptionCreateActivity.class, intent).setup().get();
    }

    /** Taps a type on the first page (index 0 to 4 for types 1 to 5). */
    private static void chooseType(Activity screen, int index) {
        RecyclerView types = screen.findViewById(R.id.subscriptions_list_type);
        types.measure(0, 0);
        types.layout(0, 0, 1000, 3000);
        types.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.subscriptions_type_content).performClick();
    }
}
