/*
 * Shows one page of the dashboard: a grid of locally stored posts, with an optional card at the
 * top about posts waiting to be downloaded. onCreateView sets up the views and the UserSettings
 * instance, calls showNotice, then starts a PostsLoader that queries the Post table on a
 * background thread and fills the grid on the UI thread. The card's OK button asks PostMailSender
 * to request all posts. Its callbacks return to the UI thread and rebuild the card. The page
 * number passed to newInstance picks the query (2 for favourites, anything else for the user's own
 * posts), and only page 1 shows the card.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elvotra.siju.Post.PostActivity;
import com.elvotra.siju.Post.PostCreateActivity;
import com.elvotra.siju.Post.PostListAdapter;
import com.elvotra.siju.Post.PostMailSender;
import com.elvotra.siju.Post.PostModel;
import com.elvotra.siju.nauta.R;

import java.util.ArrayList;
import java.util.List;

public class PostsFragment extends Fragment {
    /**
     * Read from the "page_number" argument in onCreateView, falling back to -1 when it is absent;
     * it is also passed to PostsLoader as pageType.
     */
    int pageNumber;
    /**
     * Shared by every PostsLoader run: the grid adapter is built on this list, and it is replaced
     * only when a load returns something not already in it.
     */
    private List<PostModel> posts;
    private GridView gridView;
    private LinearLayout contentLayout;
    private PostListAdapter adapter;
    /**
     * Created in onCreateView; showNotice and both listeners read it, so they must not run before
     * onCreateView.
     */
    private UserSettings userPosts;
    /**
     * Handles the two buttons of the download card that showNotice builds; no other view is given
     * this listener.
     */
    View.OnClickListener noticeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_ok) {
                PostMailSender.getInstance(getContext()).sendGetAllPostsRequest(userPosts, new PostMailSender.SendListener() {
                    @Override
                    public void onStart(UserSettings userSettings) {
                    }

                    @Override
                    public void onPrepared(UserSettings userSettings) {
                    }

                    @Override
                    public void onSent(UserSettings userSettings) {
                        // The send callbacks hop to the UI thread through the activity, so a
                        // detached fragment (null activity) drops the result.
                        final Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rebuilding the card lets it match whatever pending state
                                // UserSettings now reports; isAdded guards against the fragment
                                // leaving between posting and running.
                                if (isAdded()) showNotice();
                            }
                        });


                    }

                    @Override
                    public void onFailed(UserSettings userSettings, Exception e) {
                        final Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Ocurrió un error guardando el post. Intente nuevamente...", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            } else if (v.getId() == R.id.btn_cancelar) {
                // Clears the flag that the first branch of showNotice checks before it builds the
                // card, and then redraws.
                userPosts.setShowPendingDownloadRequest(getContext(), false);
                showNotice();

            }

        }


    };
    /**
     * An own post whose status is 6 opens PostCreateActivity with its id under "POST_ID"; every
     * other post opens the read-only PostActivity.
     */
    PostListAdapter.OnPostItemClickListener adapterClickListener = new PostListAdapter.OnPostItemClickListener() {
        @Override
        public void onPostItemClick(PostModel item, int position) {
            if (item.status == 6 && item.isMe) {
                Intent intent = new Intent(getContext(), PostCreateActivity.class);
                intent.putExtra("POST_ID", item.getId());
                startActivity(intent);
            } else {
                PostActivity.start(getContext(), item.getId());
            }
        }
    };

    /**
     * The page is stored under "page_number", the key onCreateView reads back; creating the
     * fragment any other way leaves getArguments null.
     */
    public static PostsFragment newInstance(int page) {
        PostsFragment postFragment = new PostsFragment();
        Bundle args = new Bundle();
        args.putInt("page_number", page);
        postFragment.setArguments(args);
        return postFragment;
    }

    /**
     * Any existing card is removed first, so repeated calls never stack cards. Example: on page 1
     * with 3 pending and no request made, a card with buttons and a message naming 3 posts is
     * added when the show flag is set. If a request was already made, a wait card without buttons
     * is added instead. On page 2, or with 0 pending, nothing is added.
     */
    public void showNotice() {
        LinearLayout llNotification;
        {
            View view = contentLayout.findViewById(R.id.ll_notifications);
            if (view != null) contentLayout.removeView(view);
        }
        int pending = userPosts.getPendingDownloadState();

        if (pageNumber==1 && pending > 0 && !userPosts.isPendingDownloadRequested()) {
            // This return happens after the old card was removed, so the page ends up with no card
            // at all.
            if (!userPosts.isShowPendingDownloadRequest())
                return;
            llNotification = new LinearLayout(getContext());
            llNotification.setId(R.id.ll_notifications);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            llNotification.setOrientation(LinearLayout.VERTICAL);
            llNotification.setLayoutParams(params);
            // Index 0 places the card above the other children of contentLayout.
            contentLayout.addView(llNotification, 0);

            NotificationCardBuilder.addNotificationCard(getContext(), userPosts, NotificationCardBuilder.NotificationType.DOWNLOAD_POST,
                    R.drawable.ic_siju_icon_staff_posi, "Información", "Tienes " + pending + " post publicados que aun estan activos. ¿Quieres descargarlos a la app para poder administrarlos? ", ColorPalette.indigo, llNotification, noticeClickListener);
        }
        else if (pageNumber==1 && pending>0) {
            llNotification = new LinearLayout(getContext());
            llNotification.setId(R.id.ll_notifications);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            llNotification.setOrientation(LinearLayout.VERTICAL);
            llNotification.setLayoutParams(params);
            contentLayout.addView(llNotification, 0);
            // A null listener gives this card no button handling, because the request is already
            // under way.
            NotificationCardBuilder.addNotificationCard(getContext(), userPosts, NotificationCardBuilder.NotificationType.DOWNLOAD_POST_WAIT,
                    R.drawable.ic_siju_icon_staff_posi, "Información", "En breve te enviaremos tus post activos", ColorPalette.indigo, llNotification, null);
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: userPosts, contentLayout and pageNumber must all be set before
        // showNotice, which uses all three.
        View view = inflater.inflate(R.layout.dashboard_page, container, false);
        userPosts = new UserSettings(getContext(), SijuApplication.getInstance().getPrefs());
        gridView = view.findViewById(R.id.gridView);
        contentLayout = view.findViewById(R.id.content);
        posts = new ArrayList<>();

        pageNumber = getArguments().getInt("page_number", -1);
        showNotice();
        // Only logs the first visible grid position on scroll; it has no effect on loading.
        gridView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                Log.d("ds gridview", "getFirstVisiblePosition " + gridView.getFirstVisiblePosition());
            }
        });

        // The first load uses the page number as pageType, filterId 0 and refresh=true, so it
        // replaces any posts already held.
        new PostsLoader(pageNumber, 0, true).execute();
        return view;
    }

    /**
     * Runs loadPosts on a background thread and showPosts on the UI thread; lastQuery keeps the
     * SQL of the most recent load.
     */
    private class PostsLoader extends AsyncTask<Void, Void, List<PostModel>> {
        final int pageType;
        final long filterId;
        boolean refresh;
        String lastQuery;

        PostsLoader(int pageType, long filterId, boolean refresh) {
            this.pageType = pageType;
            this.filterId = filterId;
            this.refresh = refresh;
        }

        /**
         * Any earlier empty image is removed first. When show is true, a centred image with 40px
         * margins is added: the no-favourites picture for pageType 2 and the no-posts picture
         * otherwise.
         */
        private void showEmptyView(boolean show, int pageType) {
            View view = contentLayout.findViewById(R.id.empty);
            if (view != null) contentLayout.removeView(view);

            if (show) {
                ImageView emptyImage = new ImageView(getContext());

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                emptyImage.setId(R.id.empty);
                params.setMargins(40, 40, 40, 40);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                emptyImage.setLayoutParams(params);
                Glide.with(getContext())
                        .load(pageType == 2 ? R.drawable.z_no_favorito : R.drawable.z_no_post)
                        .centerCrop()
                        .into(emptyImage);
                contentLayout.addView(emptyImage);
            }
        }

        /**
         * pageType 2 selects favourite posts; every other value, including the -1 default, selects
         * the user's own posts. Both lists are ordered newest id first.
         */
        protected List<PostModel> loadPosts(Void... params) {
            List<PostModel> outList = new ArrayList<>();

            switch (pageType) {
                case 2:
                    lastQuery = filterId == 0 ? "select * from Post where isFavorite == 1 order by id desc" :
                            "select * from Post where isFavorite == 1 order by id desc ";
                    break;
                case 1:
                default:
                    byte filteredFavorites = (byte) (filterId < 0 ? -1 : (filterId == 0 ? 0 : 1));
                    lastQuery = filterId == 0 ? "select * from Post where isMe == 1 order by id desc" :
                            "select * from Post where isMe == 1 order by id desc";
            }

            outList.addAll(PostModel.findWithQuery(PostModel.class, lastQuery));


            return outList;
        }

        /**
         * If every loaded post is already in the shared list (by PostModel equality), the list is
         * left untouched; an empty result always counts as contained. Example: the list holds A
         * and B; a load of A and C with refresh becomes A and C. The adapter and empty view are
         * rebuilt either way.
         */
        protected void showPosts(List<PostModel> posts) {
            if (!PostsFragment.this.posts.containsAll(posts)) {
                gridView.setVisibility(View.VISIBLE);
                if (refresh) PostsFragment.this.posts.clear();
                PostsFragment.this.posts.addAll(posts);
            }
            adapter = new PostListAdapter(getContext(), PostsFragment.this.posts);
            gridView.setAdapter(adapter);
            adapter.setOnPostClickListener(adapterClickListener);
            showEmptyView(PostsFragment.this.posts.size() == 0, pageType);
        }


        @Override
        protected List<PostModel> doInBackground(Void... params) {
            return loadPosts(params);
        }

        @Override
        protected void onPostExecute(List<PostModel> posts) {
            // The task can finish after the fragment has been detached, when getContext would be
            // null, so results are dropped unless the fragment is still added.
            if (isAdded()) showPosts(posts);
        }
    }
}
