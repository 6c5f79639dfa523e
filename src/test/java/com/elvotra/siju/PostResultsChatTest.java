package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.elvotra.siju.Post.PostActivity;
import com.elvotra.siju.Post.PostModel;
import com.elvotra.siju.nauta.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * New posts that the service finds for the user (postSubscription) become an assistant message of
 * type 19, shown in the chat through PostAdapter2; a tap opens the post (PostActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class PostResultsChatTest {

    @Rule
    public final MailServer mail = new MailServer();
    private final PostService service = new PostService(mail);

    @Test
    public void foundPostsShowInTheAssistantChatAndATapOpensThePost() throws Exception {
        UserSettings account = service.account();
        java.io.ByteArrayOutputStream thumbnail = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, thumbnail);
        String cover = android.util.Base64.encodeToString(thumbnail.toByteArray(), android.util.Base64.NO_WRAP);
        service.reply(account, "postSubscription", "r-77", "{\"result\":[{\"_id\":{\"oid\":\"b9\"},\"cover\":\"" + cover + "\","
                        + "\"timePost\":{\"numberLong\":1500000000000},\"title\":\"Bicicleta\",\"cat\":6,\"sub\":3,"
                        + "\"price\":80,\"curr\":1,\"name\":\"Luis\",\"mail\":\"luis@nauta.cu\",\"isNew\":0,\"transport\":1,\"views\":7}]}",
                () -> Message2.count(Message2.class, "type = 19", null) == 1);
        List<Message2> results = Message2.find(Message2.class, "type = 19");
        assertEquals("assistant@mail.example", results.get(0).email);
        assertEquals("r-77", results.get(0).idUnique);

        // The assistant's chat, with its adapter joined to the chat's post listener as ChatActivity does.
        Intent intent = ChatActivity.createChatIntent(RuntimeEnvironment.getApplication(), "assistant@mail.example");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView list = new RecyclerView(chat);
        list.setLayoutManager(new LinearLayoutManager(chat));
        ChatAdapter adapter = new ChatAdapter(list, account, results, chat, false, account.getColor(),
                new ArrayList<>(), "", new ArrayList<>(java.util.Collections.singletonList(
                        FriendStore.newInstance(chat).getOrCreateUser("assistant@mail.example"))));
        adapter.setPostListener(chat.postListener);
        list.setAdapter(adapter);
        chat.setContentView(list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        RecyclerView cards = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.result_post_recycler);
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 600);
        assertTrue(AppStart.texts(cards).contains("Bicicleta"));

        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), opened.getComponent().getClassName());
        // Android hands the intent to the new screen marshalled, the post as its parcel.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        opened.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        delivered.setExtrasClassLoader(PostModel.class.getClassLoader());
        assertEquals("b9", ((PostModel) delivered.getParcelableExtra("POST")).serverPostId);
        PostActivity screen = Robolectric.buildActivity(PostActivity.class, delivered).setup().get();
        assertTrue(AppStart.texts(screen.getWindow().getDecorView()).contains("luis@nauta.cu"));
    }
}
