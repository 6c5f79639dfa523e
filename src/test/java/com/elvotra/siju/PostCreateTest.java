package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;

import com.elvotra.siju.Post.PostCreateActivity;
import com.elvotra.siju.Post.PostModel;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

/** Creating a post (PostCreateActivity): the postUP request and the service's reply. */
@RunWith(RobolectricTestRunner.class)
public class PostCreateTest {

    @Rule
    public final MailServer mail = new MailServer();
    private final PostService service = new PostService(mail);

    @Test
    public void newPostIsSentAndTheReplyApprovesIt() throws Exception {
        UserSettings account = service.account();
        PostCreateActivity screen = open();
        addPicture(screen);
        fill(screen, "Laptop Dell", "Laptop Dell con 8GB de RAM y disco SSD", "250");
        chooseCategory(screen, 0, 1);
        screen.findViewById(R.id.rl_apply).performClick();

        MimeMessage request = service.requests("postUP").get(0);
        String body = PostService.body(request);
        assertEquals("post-requests@mail.example", request.getAllRecipients()[0].toString());
        List<PostModel> posts = PostModel.listAll(PostModel.class);
        assertEquals(1, posts.size());
        PostModel post = posts.get(0);
        assertTrue(body.startsWith("[" + post.uniqueCode + "] -->--{"));
        JSONObject json = new JSONObject(body.substring(body.indexOf('{'), body.lastIndexOf("}--") + 1));
        assertEquals("Laptop Dell", json.getString("title"));
        assertEquals(1, json.getInt("cat"));
        assertEquals(1, json.getInt("sub"));
        assertTrue(json.getString("img1").length() > 10);
        PostService.await(() -> PostModel.findById(PostModel.class, post.getId()).status == 2);

        service.reply(account, "postUP", post.uniqueCode,
                "{\"unique\":\"" + post.uniqueCode + "\",\"id\":\"5f0a\",\"status\":\"OK\"}",
                () -> PostModel.findById(PostModel.class, post.getId()).status == 3);
        assertEquals("5f0a", PostModel.findById(PostModel.class, post.getId()).serverPostId);
    }

    @Test
    public void draftOpensFilledAndIsSentUnderItsOwnCode() throws Exception {
        service.account();
        PostModel draft = PostViewTest.post(true, 6, "");
        draft.image1 = image().getAbsolutePath();
        draft.save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCreateActivity.class).putExtra("POST_ID", draft.getId());
        PostCreateActivity screen = Robolectric.buildActivity(PostCreateActivity.class, intent).setup().get();
        EditText title = screen.findViewById(R.id.post_title);
        assertEquals("Laptop Dell", title.getText().toString());
        title.setText("Laptop Dell i7");
        screen.findViewById(R.id.rl_apply).performClick();

        String body = PostService.body(service.requests("postUP").get(0));
        assertTrue(body.startsWith("[1-2] -->--{"));
        assertTrue(body.contains("Laptop Dell i7"));
        assertEquals(1, PostModel.count(PostModel.class));
    }

    @Test
    public void missingFieldShowsItsErrorAndSendsNothing() throws Exception {
        service.account();
        PostCreateActivity screen = open();
        addPicture(screen);
        fill(screen, "Laptop Dell", "corta", "250");
        chooseCategory(screen, 0, 1);
        screen.findViewById(R.id.rl_apply).performClick();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Debes especificar una descripción"));
        Thread.sleep(300);
        assertEquals(0, mail.greenMail.getReceivedMessages().length);
        assertEquals(0, PostModel.count(PostModel.class));
    }

    private PostCreateActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCreateActivity.class);
        return Robolectric.buildActivity(PostCreateActivity.class, intent).setup().get();
    }

    /** The camera card opens CaptureActivity for a result; its answer is one image path. */
    static void addPicture(Activity screen) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((android.view.ViewGroup) screen.findViewById(R.id.ll_pictures)).getChildAt(0).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<>();
        paths.add(image().getAbsolutePath());
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putStringArrayListExtra("UPLOAD_MODEL", paths));
    }

    static File image() throws Exception {
        File image = File.createTempFile("post", ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return image;
    }

    static void fill(Activity screen, String title, String description, String price) {
        ((EditText) screen.findViewById(R.id.post_title)).setText(title);
        ((EditText) screen.findViewById(R.id.post_description)).setText(description);
        ((EditText) screen.findViewById(R.id.post_price)).setText(price);
    }

    /** Taps a category in the strip, then a subcategory in the dialog it opens. */
    static void chooseCategory(Activity screen, int category, int subCategory) {
        RecyclerView strip = screen.findViewById(R.id.category_recycler);
        strip.measure(0, 0);
        strip.layout(0, 0, 2000, 200);
        strip.findViewHolderForAdapterPosition(category).itemView.findViewById(android.support.v4.R.id.icon).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        grid.getAdapter().getView(subCategory - 1, null, grid).findViewById(R.id.container).performClick();
    }
}
