package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.elvotra.siju.Post.PostModel;
import com.elvotra.siju.Post.Subscription;
import com.elvotra.siju.nauta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The service's allSubscriptions reply imports the subscriptions and tells how many posts are
 * published; "DESCARGAR" on my posts page asks for them (getAllPost) and the reply stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class PostDownloadTest {

    @Rule
    public final MailServer mail = new MailServer();
    private final PostService service = new PostService(mail);

    @Test
    public void publishedPostsAreDownloadedAndStoredAsMine() throws Exception {
        UserSettings account = service.account();
        service.reply(account, "allSubscriptions", "1",
                "{\"subscriptions\":[{\"cat\":2,\"sub\":0,\"people\":\"\",\"textSuscription\":\"\",\"unique\":\"9-1\"}],\"cantPost\":2}",
                () -> Subscription.count(Subscription.class) == 1);
        assertEquals(3, Subscription.listAll(Subscription.class).get(0).status);
        assertEquals(1, Subscription.listAll(Subscription.class).get(0).type);

        FragmentActivity home = Robolectric.buildActivity(BlackListScreen.class).setup().get();
        PostsFragment page = PostsFragment.newInstance(1);
        home.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commitNow();
        assertTrue(AppStart.texts(page.getView()).toString().contains("Tienes 2 post publicados"));
        page.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("", PostService.body(service.requests("getAllPost").get(0)));
        PostService.await(() -> AppStart.texts(page.getView()).contains("En breve te enviaremos tus post activos"));

        service.reply(account, "getAllPost", "2", "{\"result\":["
                        + "{\"_id\":{\"oid\":\"a1\"},\"timePost\":{\"numberLong\":1500000000000},\"title\":\"Bicicleta\",\"cat\":6,\"sub\":3,\"price\":80,\"curr\":1,\"mail\":\"ana@nauta.cu\",\"isNew\":0,\"transport\":1,\"views\":7},"
                        + "{\"_id\":{\"oid\":\"a2\"},\"timePost\":{\"numberLong\":1500000000001},\"title\":\"Sofa\",\"cat\":18,\"sub\":5,\"price\":120,\"curr\":2,\"mail\":\"ana@nauta.cu\",\"isNew\":1,\"transport\":0,\"views\":3}]}",
                () -> PostModel.count(PostModel.class) == 2);
        List<PostModel> posts = PostModel.find(PostModel.class, "idPostServer=?", "a1");
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).isMe);
        assertEquals(3, posts.get(0).status);
        assertEquals(1500000000000L, (long) posts.get(0).date);
        assertEquals(0, new UserSettings(SijuApplication.getInstance(), SijuApplication.getInstance().getPrefs()).getPendingDownloadState());
    }

    @Test
    public void failedRequestOffersTheDownloadAgain() throws Exception {
        UserSettings account = service.account();
        service.reply(account, "allSubscriptions", "1", "{\"subscriptions\":[],\"cantPost\":3}", () -> true);
        mail.greenMail.stop();

        FragmentActivity home = Robolectric.buildActivity(BlackListScreen.class).setup().get();
        PostsFragment page = PostsFragment.newInstance(1);
        home.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commitNow();
        page.getView().findViewById(R.id.btn_ok).performClick();
        PostService.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(new UserSettings(home, SijuApplication.getInstance().getPrefs()).isPendingDownloadRequested());
        page.showNotice();
        assertTrue(AppStart.texts(page.getView()).toString().contains("Tienes 3 post publicados"));
    }
}
