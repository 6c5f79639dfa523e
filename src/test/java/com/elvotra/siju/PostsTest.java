/*
 * Exercises the posts features under Robolectric against a mail server rule: creating or editing a
 * post, the my-posts and favourites pages, one post's screen, downloading published posts, and
 * search results shown in the assistant's chat. Each test stores an account through PostService,
 * builds a screen, acts on its views, then reads the mail requests the app sent and the PostModel,
 * Subscription or Message2 rows it stored. Service answers are injected with PostService.reply
 * together with a condition to wait for, so tests run in the order send, await the local state,
 * reply, await the result. The static helpers below build stored posts, served JSON, JPEG files
 * and hosted dashboard pages, and all tests share the database, the preferences read by settings()
 * and the main looper.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.elvotra.siju.Post.PostActivity;
import com.elvotra.siju.Post.PostCreateActivity;
import com.elvotra.siju.Post.PostModel;
import com.elvotra.siju.Post.PostViewFragment;
import com.elvotra.siju.Post.Subscription;
import com.elvotra.siju.nauta.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

/** Posts: create or edit, my posts and favourites, one post's screen, download, and search results in the chat. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

    /**
     * The mail rule; its greenMail field is read directly to count received messages and is
     * stopped to make a send fail.
     */
    @Rule
    public final MailServer mail = new MailServer();
    /**
     * Built on the same rule, so the requests it lists are the messages the app sent to that
     * server.
     */
    private final PostService service = new PostService(mail);

    @Test
    public void newPostIsSentAndTheReplyApprovesIt() throws Exception {
        // The returned account is kept because each later reply is made for it.
        UserSettings account = service.account();
        Activity screen = create(new Intent());
        // The picture is attached before the form is filled, so it is in place when the form is
        // submitted.
        addPicture(screen);
        fill(screen, "Laptop Dell con 8GB de RAM y disco SSD");

        // The first request with the postUP subject; its first recipient must be the fixed posts
        // address.
        MimeMessage request = service.requests("postUP").get(0);
        assertEquals("post-requests@mail.example", request.getAllRecipients()[0].toString());
        // Only one post exists at this point, so the first stored row is the one just created.
        PostModel post = PostModel.listAll(PostModel.class).get(0);
        String body = PostService.body(request);
        // The body starts with the post's unique code in brackets, then the marker and the JSON
        // payload.
        assertTrue(body.startsWith("[" + post.uniqueCode + "] -->--{"));
        JSONObject json = PostService.json(body);
        assertEquals("Laptop Dell", json.getString("title"));
        assertEquals(1, json.getInt("sub"));
        // The picture travels inside the JSON as a string; only a length over ten characters is
        // checked.
        assertTrue(json.getString("img1").length() > 10);
        // The status must reach 2 before the reply is injected, so the answer arrives after the
        // post is stored as sent.
        PostService.await(() -> PostModel.findById(PostModel.class, post.getId()).status == 2);

        // The reply echoes the unique code and assigns server id 5f0a; the wait ends when the
        // stored status becomes 3.
        service.reply(account, "postUP", post.uniqueCode, "{\"unique\":\"" + post.uniqueCode + "\",\"id\":\"5f0a\",\"status\":\"OK\"}",
                () -> PostModel.findById(PostModel.class, post.getId()).status == 3);
        assertEquals("5f0a", PostModel.findById(PostModel.class, post.getId()).serverPostId);
    }

    @Test
    public void missingFieldShowsItsErrorAndSendsNothing() throws Exception {
        service.account();
        Activity screen = create(new Intent());
        addPicture(screen);
        // The description "corta" is refused, and the toast names the missing description.
        fill(screen, "corta");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Debes especificar una descripción"));
        // The pause gives any background send time to run, so the zero counts that follow prove
        // nothing was sent or stored.
        Thread.sleep(300);
        assertEquals(0, mail.greenMail.getReceivedMessages().length);
        assertEquals(0, PostModel.count(PostModel.class));
    }

    @Test
    public void draftOpensFilledAndIsSentUnderItsOwnCode() throws Exception {
        service.account();
        // A draft: own post, status 6, no server id, and the unique code 1-2 that post() gives
        // every post.
        PostModel draft = post(true, 6, "");
        // The draft gets a real JPEG file as its first image.
        draft.image1 = image().getAbsolutePath();
        draft.save();
        // POST_ID opens the create screen on the stored draft, so its fields start filled.
        Activity screen = create(new Intent().putExtra("POST_ID", draft.getId()));
        EditText title = screen.findViewById(R.id.post_title);
        assertEquals("Laptop Dell", title.getText().toString());
        title.setText("Laptop Dell i7");
        screen.findViewById(R.id.rl_apply).performClick();

        String body = PostService.body(service.requests("postUP").get(0));
        // The edited draft goes out under its existing code 1-2, carrying the new title.
        assertTrue(body.startsWith("[1-2] -->--{") && body.contains("Laptop Dell i7"));
        // Still one row: the draft is updated rather than stored a second time.
        assertEquals(1, PostModel.count(PostModel.class));
    }

    @Test
    public void dashboardPagesListMyPostsAndFavouritesAndOpenThem() throws Exception {
        service.account();
        // A page left before its (empty) list loaded does not crash when the list arrives.
        PostsFragment left = PostsFragment.newInstance(1);
        // The page is hosted and then removed at once, before its load can deliver.
        PostService.host(left);
        left.getFragmentManager().beginTransaction().remove(left).commitNow();
        // The pause and the looper idle let the pending load finish and reach the removed page.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Three posts: own approved, own draft, and another user's post marked as favourite.
        PostModel mine = post(true, 3, "srv1");
        PostModel draft = post(true, 6, "");
        PostModel liked = post(false, 3, "srv2");
        liked.isFavorite = true;
        liked.save();

        GridView myPosts = page(1).getView().findViewById(R.id.gridView);
        // Page 1 lists both own posts but not the other user's.
        assertEquals(2, myPosts.getAdapter().getCount());
        // In this grid the approved post sits at position 1 and opens PostActivity; the draft at
        // position 0 opens PostCreateActivity.
        assertEquals((long) mine.getId(), tap(myPosts, 1, PostActivity.class).getLongExtra("POST_ID", 0));
        assertEquals((long) draft.getId(), tap(myPosts, 0, PostCreateActivity.class).getLongExtra("POST_ID", 0));
        GridView favourites = page(2).getView().findViewById(R.id.gridView);
        // Page 2 lists only the favourite.
        assertEquals(1, favourites.getAdapter().getCount());
        assertEquals(liked.getId(), ((PostModel) favourites.getAdapter().getItem(0)).getId());
    }

    @Test
    public void othersPostIsLikedReportedAndOpensTheOwnersChat() throws Exception {
        UserSettings account = service.account();
        PostModel other = post(false, 3, "srv2");
        Activity screen = view(other);

        // On another user's post, button 1 marks it as favourite and button 0 opens the report
        // dialog.
        button(screen, 1).performClick();
        assertTrue(PostModel.findById(PostModel.class, other.getId()).isFavorite);
        button(screen, 0).performClick();
        android.app.Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.txt_name)).setText("Es una estafa");
        report.findViewById(R.id.okButton).performClick();
        String body = PostService.body(service.requests("report").get(0));
        // The report is keyed by the server id srv2 and carries the typed reason.
        assertTrue(body.startsWith("[srv2] -->--{") && body.contains("Es una estafa"));
        // The reply is injected only once the post is stored as reported.
        PostService.await(() -> PostModel.findById(PostModel.class, other.getId()).isReported);
        // The wait condition is just true; the stored reason is checked on the next line instead.
        service.reply(account, "report", "srv2", "{\"id\":\"srv2\",\"status\":\"OK\"}", () -> true);
        assertEquals("Es una estafa", PostModel.findById(PostModel.class, other.getId()).reportDescription);

        // The owner's chat is opened with the owner's email as extra.
        screen.findViewById(R.id.post_star_chat_owner).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("luis@nauta.cu", chat.getStringExtra("EMAIL"));
    }

    @Test
    public void ownApprovedPostIsCancelledByTheServiceAndDeleted() throws Exception {
        UserSettings account = service.account();
        PostModel mine = post(true, 3, "srv1");
        Activity screen = view(mine);

        // On an own post, button 0 asks to cancel, and positive() confirms the dialog.
        button(screen, 0).performClick();
        PostService.positive();
        // The cancel body holds only the server id as JSON.
        assertTrue(PostService.body(service.requests("cancel").get(0)).startsWith("[srv1] -->--{\"id\":\"srv1\"}--"));
        // The status becomes 7 while the request is pending; the OK reply moves it to 5.
        PostService.await(() -> PostModel.findById(PostModel.class, mine.getId()).status == 7);
        service.reply(account, "cancel", "srv1", "{\"id\":\"srv1\",\"status\":\"OK\"}",
                () -> PostModel.findById(PostModel.class, mine.getId()).status == 5);

        // Deleting after confirmation sends a second cancel request, finishes the screen and
        // removes the row.
        screen.findViewById(R.id.delete).performClick();
        PostService.positive();
        PostService.await(() -> service.received("cancel").size() == 2 && screen.isFinishing());
        assertNull(PostModel.findById(PostModel.class, mine.getId()));
    }

    @Test
    public void publishedPostsAreDownloadedAndStoredAsMine() throws Exception {
        UserSettings account = service.account();
        // The subscriptions answer holds one subscription and a count of 2 published posts.
        service.reply(account, "allSubscriptions", "1",
                "{\"subscriptions\":[{\"cat\":2,\"sub\":0,\"people\":\"\",\"textSuscription\":\"\",\"unique\":\"9-1\"}],\"cantPost\":2}",
                () -> Subscription.count(Subscription.class) == 1);
        // The stored subscription gets status 3 and type 1, values not present in the served JSON.
        assertEquals(3, Subscription.listAll(Subscription.class).get(0).status);
        assertEquals(1, Subscription.listAll(Subscription.class).get(0).type);

        View page = page(1).getView();
        // The page tells the user of the 2 published posts from cantPost.
        assertTrue(AppStart.texts(page).toString().contains("Tienes 2 post publicados"));
        page.findViewById(R.id.btn_ok).performClick();
        // The download request is sent with an empty body, after which the page shows the wait
        // message.
        assertEquals("", PostService.body(service.requests("getAllPost").get(0)));
        PostService.await(() -> AppStart.texts(page).contains("En breve te enviaremos tus post activos"));

        // Two served posts become two stored rows.
        service.reply(account, "getAllPost", "2", "{\"result\":[" + served("a1", "Bicicleta") + "," + served("a2", "Sofa") + "]}",
                () -> PostModel.count(PostModel.class) == 2);
        PostModel post = PostModel.find(PostModel.class, "idPostServer=?", "a1").get(0);
        assertTrue(post.isMe);
        assertEquals(3, post.status);
        // timePost.numberLong 1500000000000 becomes the stored date unchanged.
        assertEquals(1500000000000L, (long) post.date);
        // The pending download state is reset to 0 after the posts arrive.
        assertEquals(0, settings().getPendingDownloadState());
    }

    @Test
    public void failedDownloadRequestOffersTheDownloadAgain() throws Exception {
        UserSettings account = service.account();
        service.reply(account, "allSubscriptions", "1", "{\"subscriptions\":[],\"cantPost\":3}", () -> true);
        // With the server stopped, the download request fails.
        mail.greenMail.stop();
        PostsFragment fragment = page(1);
        View page = fragment.getView();
        page.findViewById(R.id.btn_ok).performClick();
        // The failure shows a toast and leaves the request flag unset, so the offer can be made
        // again.
        PostService.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(settings().isPendingDownloadRequested());
        // Redrawing the notice shows the count of 3 from this test's cantPost.
        fragment.showNotice();
        assertTrue(AppStart.texts(page).toString().contains("Tienes 3 post publicados"));
        // A failure that reaches the screen after the page left it is still told, without a crash.
        page.findViewById(R.id.btn_ok).performClick();
        // Polls up to 400 times at 25 ms, about ten seconds, until a task of PostsFragment is
        // queued on the main thread, then removes the page before that task runs.
        for (int i = 0; i < 400 && !queued(PostsFragment.class); i++) Thread.sleep(25);
        fragment.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The second failure still yields a toast after the page is gone.
        PostService.await(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void foundPostsShowInTheAssistantChatAndATapOpensThePost() throws Exception {
        UserSettings account = service.account();
        // A postSubscription reply with code r-77 is stored as one Message2 of type 19.
        service.reply(account, "postSubscription", "r-77", "{\"result\":[" + served("b9", "Bicicleta") + "]}",
                () -> Message2.count(Message2.class, "type = 19", null) == 1);
        List<Message2> results = Message2.find(Message2.class, "type = 19");
        assertEquals("assistant@mail.example", results.get(0).email);

        // The assistant's chat, its adapter joined to the chat's post listener as ChatActivity joins it.
        Intent intent = ChatActivity.createChatIntent(RuntimeEnvironment.getApplication(), "assistant@mail.example");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView list = new RecyclerView(chat);
        list.setLayoutManager(new LinearLayoutManager(chat));
        // The adapter gets the account, the stored results, the chat as context, the account's
        // colour and the assistant as the one chat user.
        ChatAdapter adapter = new ChatAdapter(list, account, results, chat, false, account.getColor(), new ArrayList<>(), "",
                new ArrayList<>(Collections.singletonList(FriendStore.newInstance(chat).getOrCreateUser("assistant@mail.example"))));
        adapter.setPostListener(chat.postListener);
        list.setAdapter(adapter);
        chat.setContentView(list);
        // The first row of the chat list holds its own recycler of result cards; its first card is
        // taken.
        View card = PostService.item(PostService.item(list, 0).findViewById(R.id.result_post_recycler), 0);
        assertTrue(AppStart.texts(card).contains("Bicicleta"));
        card.findViewById(R.id.card_view).performClick();
        Intent opened = shadowOf(chat).getNextStartedActivity();

        // Android hands the intent to the new screen marshalled, the post as its parcel.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Writing to a parcel and reading back reproduces the marshalled intent a new screen
        // receives.
        opened.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // The extras class loader must be set, or the PostModel parcel in the extras cannot be
        // read back.
        delivered.setExtrasClassLoader(PostModel.class.getClassLoader());
        assertEquals("b9", ((PostModel) delivered.getParcelableExtra("POST")).serverPostId);
        // The post screen built from that intent shows the owner's email.
        ActivityController<PostActivity> controller = Robolectric.buildActivity(PostActivity.class, delivered).setup();
        assertTrue(AppStart.texts(controller.get().getWindow().getDecorView()).contains("luis@nauta.cu"));

        // Recreated (e.g. on rotation), the screen keeps its one post page, which still shows the
        // post that has no local id.
        PostActivity again = controller.recreate().get();
        int pages = 0;
        for (Fragment page : again.getSupportFragmentManager().getFragments())
            if (page instanceof PostViewFragment) pages++;
        // Exactly one PostViewFragment after recreation, not one restored and a second one added.
        assertEquals(1, pages);
        assertTrue(AppStart.texts(again.getWindow().getDecorView()).contains("luis@nauta.cu"));
    }

    /** A stored post, own or of another user. */
    static PostModel post(boolean mine, int status, String serverId) {
        // The unique code is always 1-2; the owner's name and email depend on mine, with
        // PostService.USER for own posts.
        PostModel post = new PostModel("Laptop Dell", "1-2", mine, "Laptop Dell con 8GB de RAM", 1, 1, 250f, 1,
                mine ? "Ana" : "Luis", mine ? PostService.USER : "luis@nauta.cu", true, false,
                System.currentTimeMillis(), "", 4, serverId, 1);
        // The status is set after construction and saved, so getId() works for the caller.
        post.status = status;
        post.save();
        return post;
    }

    /** A post as the service sends it, with its Base64 thumbnail. */
    private static String served(String id, String title) {
        // A 20x20 bitmap compressed to JPEG at quality 80 gives real thumbnail bytes.
        ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, thumbnail);
        // NO_WRAP keeps the Base64 text on one line inside the JSON string; timePost matches the
        // date asserted after download.
        return "{\"_id\":{\"oid\":\"" + id + "\"},\"timePost\":{\"numberLong\":1500000000000},\"title\":\"" + title
                + "\",\"cat\":6,\"sub\":3,\"price\":80,\"curr\":1,\"name\":\"Luis\",\"mail\":\"luis@nauta.cu\",\"isNew\":0,"
                + "\"transport\":1,\"views\":7,\"cover\":\"" + android.util.Base64.encodeToString(thumbnail.toByteArray(), android.util.Base64.NO_WRAP) + "\"}";
    }

    /** Whether the main thread's queue holds a task of the class's own code that has not run yet. */
    private static boolean queued(Class<?> owner) {
        // The queue's pending messages form a private linked list from mMessages through next,
        // read by reflection.
        android.os.MessageQueue queue = android.os.Looper.getMainLooper().getQueue();
        // The walk holds the queue's lock so the list is not changed while it is read.
        synchronized (queue) {
            for (android.os.Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                // Nested and lambda classes of the owner have names starting with the owner's name
                // and a dollar sign, so only those callbacks match.
                if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(owner.getName() + "$")) return true;
            }
        }
        return false;
    }

    private static UserSettings settings() {
        // A fresh UserSettings on the app's preferences reads the values currently stored.
        return new UserSettings(SijuApplication.getInstance(), SijuApplication.getInstance().getPrefs());
    }

    private static Activity create(Intent extras) {
        // Extras are copied into a new intent aimed at PostCreateActivity.
        Intent intent = new Intent(extras).setClass(RuntimeEnvironment.getApplication(), PostCreateActivity.class);
        return Robolectric.buildActivity(PostCreateActivity.class, intent).setup().get();
    }

    /** The camera card opens CaptureActivity for a result; its answer is one image path. */
    private static void addPicture(Activity screen) throws Exception {
        // Both permissions are granted first, so the tap starts the capture screen instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((ViewGroup) screen.findViewById(R.id.ll_pictures)).getChildAt(0).performClick();
        // The capture request is answered with RESULT_OK and UPLOAD_MODEL holding one path.
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<>(Collections.singletonList(image().getAbsolutePath()));
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putStringArrayListExtra("UPLOAD_MODEL", paths));
    }

    private static File image() throws Exception {
        // A temporary 40x30 JPEG at quality 90 serves as a real picture file.
        File image = File.createTempFile("post", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return image;
    }

    /** Title, description and price; the first category, then its first subcategory in the dialog; POSTEAR. */
    private static void fill(Activity screen, String description) {
        ((EditText) screen.findViewById(R.id.post_title)).setText("Laptop Dell");
        ((EditText) screen.findViewById(R.id.post_description)).setText(description);
        ((EditText) screen.findViewById(R.id.post_price)).setText("250");
        // Taps the icon of the first category, which opens the subcategory dialog.
        PostService.item(screen.findViewById(R.id.category_recycler), 0).findViewById(android.support.v4.R.id.icon).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        // Builds the dialog's first cell and clicks its container to pick that subcategory.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.container).performClick();
        // Submits the form.
        screen.findViewById(R.id.rl_apply).performClick();
    }

    private static Activity view(PostModel post) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("POST_ID", post.getId());
        return Robolectric.buildActivity(PostActivity.class, intent).setup().get();
    }

    private static View button(Activity screen, int index) {
        // The action buttons are read by their index in ll_btns.
        return ((ViewGroup) screen.findViewById(R.id.ll_btns)).getChildAt(index);
    }

    /** A dashboard page (1 my posts, 2 favourites) as the home screen hosts it, once loaded. */
    private static PostsFragment page(int number) throws Exception {
        PostsFragment page = PostsFragment.newInstance(number);
        // The page is hosted first; the wait for the grid's adapter means its list has loaded.
        GridView grid = PostService.host(page).findViewById(R.id.gridView);
        PostService.await(() -> grid.getAdapter() != null);
        return page;
    }

    /** Taps a card and returns the intent of the screen it opens. */
    private static Intent tap(GridView grid, int position, Class<?> screen) {
        // A fresh card view is built for the position and clicked, and the application's shadow
        // reports the screen it starts.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.card_view).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return opened;
    }
}
