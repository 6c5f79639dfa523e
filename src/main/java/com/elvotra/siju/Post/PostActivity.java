/*
 * Opens a single post screen by placing a PostViewFragment in the content area. Callers use one of
 * the two start methods, passing either a whole parcelable PostModel or only its numeric id.
 * onCreate reads both extras back and builds the fragment from whichever is set, and the id takes
 * precedence when both are present.
 */
package com.elvotra.siju.Post;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.elvotra.siju.MainActivity;

public class PostActivity extends MainActivity {

    private Long postId;

    private PostModel post;

    public static void start(Context context, PostModel post) {
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra("POST", post);
        context.startActivity(intent);
    }

    public static void start(Context context, Long postId) {
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra("POST_ID", postId);
        context.startActivity(intent);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getIntent() != null) {
            // A missing POST_ID extra reads as 0, which the check below treats as absent.
            this.postId = this.getIntent().getLongExtra("POST_ID", 0);
            this.post = this.getIntent().getParcelableExtra("POST");

            // When the activity is recreated, the fragment manager restores the fragment it
            // already added, so adding it again would stack a second copy.
            if (savedInstanceState != null) {
                return;
            }

            if (this.postId != 0) {
                final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                try {
                    transaction.add(android.R.id.content, PostViewFragment.newInstanceById(this.postId), null);
                    transaction.commit();
                    return;
                } catch (Exception ignored) {
                }
            } else if (this.post != null) {
                final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                try {
                    transaction.add(android.R.id.content, PostViewFragment.newInstance(this.post), null);
                    transaction.commit();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached when neither extra is usable or the commit threw, so the screen closes
            // instead of staying empty.
            this.finish();
        }
    }
}
