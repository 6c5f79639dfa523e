package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.Post.PostActivity;
import com.elvotra.siju.Post.PostCreateActivity;
import com.elvotra.siju.Post.PostModel;
import com.elvotra.siju.nauta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** My posts and favourites on the dashboard, and one post's screen (PostActivity). */
@RunWith(RobolectricTestRunner.class)
public class PostViewTest {

    @Rule
    public final MailServer mail = new MailServer();
    private final PostService service = new PostService(mail);

    @Test
    public void dashboardPagesListMyPostsAndFavouritesAndOpenThem() throws Exception {
        service.account();
        PostModel mine = post(true, 3, "srv1");
        PostModel draft = post(true, 6, "");
        PostModel liked = post(false, 3, "srv2");
        liked.isFavorite = true;
        liked.save();

        Activity home = Robolectric.buildActivity(BlackListScreen.class).setup().get();
        GridView myPosts = page(home, 1);
        assertEquals(2, myPosts.getAdapter().getCount());
        click(myPosts, 1);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals((long) mine.getId(), opened.getLongExtra("POST_ID", 0));
        click(myPosts, 0);
        opened = shadowOf(home).getNextStartedActivity();
        assertEquals(PostCreateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals((long) draft.getId(), opened.getLongExtra("POST_ID", 0));

        GridView favourites = page(home, 2);
        assertEquals(1, favourites.getAdapter().getCount());
        assertEquals(liked.getId(), ((PostModel) favourites.getAdapter().getItem(0)).getId());
    }

    @Test
    public void othersPostIsLikedReportedAndOpensTheOwnersChat() throws Exception {
        UserSettings account = service.account();
        PostModel other = post(false, 3, "srv2");
        Activity screen = open(other);

        button(screen, 1).performClick();
        assertTrue(PostModel.findById(PostModel.class, other.getId()).isFavorite);

        button(screen, 0).performClick();
        android.app.Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.txt_name)).setText("Es una estafa");
        report.findViewById(R.id.okButton).performClick();
        String body = PostService.body(service.requests("report").get(0));
        assertTrue(body.startsWith("[srv2] -->--{"));
        assertTrue(body.contains("Es una estafa"));
        PostService.await(() -> PostModel.findById(PostModel.class, other.getId()).isReported);
        service.reply(account, "report", "srv2", "{\"id\":\"srv2\",\"status\":\"OK\"}",
                () -> true);
        assertEquals("Es una estafa", PostModel.findById(PostModel.class, other.getId()).reportDescription);

        screen.findViewById(R.id.post_star_chat_owner).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("luis@nauta.cu", chat.getStringExtra("EMAIL"));
    }

    @Test
    public void ownApprovedPostIsCancelledByTheServiceAndDeleted() throws Exception {
        UserSettings account = service.account();
        PostModel mine = post(true, 3, "srv1");
        Activity screen = open(mine);

        button(screen, 0).performClick();
        positive();
        assertTrue(PostService.body(service.requests("cancel").get(0)).startsWith("[srv1] -->--{\"id\":\"srv1\"}--"));
        PostService.await(() -> PostModel.findById(PostModel.class, mine.getId()).status == 7);
        service.reply(account, "cancel", "srv1", "{\"id\":\"srv1\",\"status\":\"OK\"}",
                () -> PostModel.findById(PostModel.class, mine.getId()).status == 5);

        screen.findViewById(R.id.delete).performClick();
        positive();
        PostService.await(() -> service.received("cancel").size() == 2 && screen.isFinishing());
        assertNull(PostModel.findById(PostModel.class, mine.getId()));
    }

    /** A stored post, own (status as given) or of another user. */
    static PostModel post(boolean mine, int status, String serverId) {
        PostModel post = new PostModel("Laptop Dell", "1-2", mine, "Laptop Dell con 8GB de RAM", 1, 1, 250f, 1,
                mine ? "Ana" : "Luis", mine ? PostService.USER : "luis@nauta.cu", true, false,
                System.currentTimeMillis(), "", 4, serverId, 1);
        post.status = status;
        post.save();
        return post;
    }

    private static Activity open(PostModel post) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("POST_ID", post.getId());
        return Robolectric.buildActivity(PostActivity.class, intent).setup().get();
    }

    /** A dashboard page (1 my posts, 2 favourites) as the home screen hosts it. */
    private static GridView page(Activity home, int number) throws Exception {
        android.support.v4.app.FragmentActivity host = (android.support.v4.app.FragmentActivity) home;
        PostsFragment page = PostsFragment.newInstance(number);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commitNow();
        PostService.await(() -> ((GridView) page.getView().findViewById(R.id.gridView)).getAdapter() != null);
        return page.getView().findViewById(R.id.gridView);
    }

    private static void click(GridView grid, int position) {
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.card_view).performClick();
    }

    private static View button(Activity screen, int index) {
        return ((ViewGroup) screen.findViewById(R.id.ll_btns)).getChildAt(index);
    }

    private static void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }
}
