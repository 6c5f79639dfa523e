/*
 * Lists the stored subscriptions and keeps the list in step with local broadcasts that add, remove
 * or update one subscription by id. onCreateView builds the view and registers the receiver, and
 * onDestroyView unregisters it. onViewCreated installs an empty placeholder adapter and starts a
 * background load. When the load finishes, the placeholder is replaced by an adapter with click
 * handling, and the empty image is shown when there are no rows. Deleting a subscription asks for
 * confirmation and then sends a subscription update. If sending fails, a local update broadcast
 * makes the receiver refresh that row.
 */
package com.elvotra.siju;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotra.siju.Post.PostAdapter3;
import com.elvotra.siju.Post.PostMailSender;
import com.elvotra.siju.Post.Subscription;
import com.elvotra.siju.nauta.R;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsFragment extends Fragment{
    private UserSettings account;
    private List<Subscription> subscriptions;
    public RecyclerView recyclerView;
    private PostAdapter3 adapter;
    private RelativeLayout contentLayout;
    private Context context;
    /**
     * The delete action opens the confirmation dialog; a plain row click has no effect.
     */
    PostAdapter3.OnItemClickListener adapterListener = new PostAdapter3.OnItemClickListener() {

        @Override
        public void onDeleteClick(Subscription item, int position) {
            showDeleteDialog(item);

        }

        @Override
        public void onItemClick(Subscription item, View view, int position) {

        }
    };
    /**
     * Each action reads the "ID" extra, where 0 means it is absent. A 0 id returns early and skips
     * the dashboard refresh at the end; a break still sends it.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("X00011011100","onRecive");
            String action = intent.getAction();

            switch (action) {
                case "com.elvotra.siju.nauta.actions.add_subscription":
                    Long subId = intent.getLongExtra("ID", 0L);
                    Log.d("sub","ID " + subId);
                    if (subId == 0L)
                        return;

                    Subscription subs = Subscription.findById(Subscription.class,subId);
                    // Before the load task has created the adapter, the subscription is not added,
                    // but any empty image is still removed.
                    if (subs != null && adapter != null)
                        adapter.addItem(subs);
                    showEmptyView(false);

                    break;
                case "com.elvotra.siju.nauta.actions.remove_subscription":
                     subId = intent.getLongExtra("ID", 0L);
                     Log.d("sub","ID " + subId);
                    if (subId == 0L)
                        return;
                    // With no adapter yet, this breaks instead of returning, so the dashboard
                    // refresh below is still broadcast.
                    if (adapter == null)
                        break;
                    adapter.removeById(subId);
                    // Removing the last row shows the empty image again.
                    if(adapter.getItemCount() ==0 )
                        showEmptyView(true);
                    break;
                case "com.elvotra.siju.nauta.actions.update_subscription":
                    subId = intent.getLongExtra("ID", 0L);
                    Log.d("sub","ID " + subId);
                    Subscription subscription = Subscription.findById(Subscription.class,subId);
                    if (subId == 0L)
                        return;
                    if (adapter != null)
                        adapter.updateItem(subscription);
                    break;
            }
            // The context used here is the receiver's parameter, and sendBroadcast sends app-wide
            // rather than through LocalBroadcastManager; ONLY_NUMBERS is set to true.
            Intent inte = new Intent();
            inte.setAction("com.elvotra.siju.nauta.actions.refreshDashboard");
            inte.putExtra("ONLY_NUMBERS", true);

            context.sendBroadcast(inte);

        }
    };
    public SubscriptionsFragment() {

    }

    /**
     * Stores the page number in the fragment arguments under "page_number".
     */
    public static SubscriptionsFragment newInstance(int page) {
        SubscriptionsFragment fragmentFirst = new SubscriptionsFragment();
        Bundle args = new Bundle();
        args.putInt("page_number", page);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    /**
     * On confirmation, sends a subscription update for this account without removing the row
     * locally. Only the failure path changes the UI: it shows a toast and sends a local
     * update_subscription broadcast.
     */
    private void showDeleteDialog(final Subscription subscription){
        final MaterialDialog.Builder b = new MaterialDialog.Builder(getContext());
        b.title(R.string.delete);


        b.content("Si eliminas la suscripción no se te notificará sobre los nuevos productos de esta suscripción. ¿Estás seguro que quieres eliminarla?");
        b.positiveText("Si, deseo eliminarla");
        b.negativeText(R.string.CANCEL);


        b.onPositive(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();


                // account is assigned in onViewCreated, which runs before any row can be
                // clicked.
                PostMailSender.getInstance(context).sendSubscriptionUpdate(account, subscription, new PostMailSender.SendListener() {

                    @Override
                    public void onStart(UserSettings settings) {

                    }

                    @Override
                    public void onFailed(UserSettings settings, Exception e) {
                        // The failure callback posts to the main looper, so the toast and
                        // broadcast run on the UI thread whatever thread calls onFailed.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "No se pudo enviar la solicitud para cancelar.", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent();
                                intent.setAction("com.elvotra.siju.nauta.actions.update_subscription");
                                intent.putExtra("ID", subscription.getId());
                                // The update broadcast goes to the local receiver, which reloads
                                // this subscription from storage and redraws its row.
                                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
                            }
                        });
                    }

                    @Override
                    public void onPrepared(UserSettings settings) {

                    }

                    @Override
                    public void onSent(UserSettings settings) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("X00011011100", "sendingSuccess");
                            }
                        });
                    }
                });


            }
        });
        b.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();

            }
        });
        b.show();

    }


    /**
     * Removes any existing empty image first, so repeated calls never add a second one; when show
     * is true, adds a new centred image loaded with Glide.
     */
    private void showEmptyView(boolean show){
        View emptyView = contentLayout.findViewById(R.id.empty);
        if(emptyView!=null){
            contentLayout.removeView(emptyView);
        }
        if(show){
            final ImageView empty = new ImageView(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            empty.setId(R.id.empty);
            // These margins are raw pixels, not dp.
            layoutParams.setMargins(40, 40, 40, 40);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            empty.setLayoutParams(layoutParams);

            com.bumptech.glide.Glide.with(getContext())
                    .load(Integer.valueOf(R.drawable.z_seguir_post))
                    .centerCrop()
                    .into(empty);

            contentLayout.addView(empty);
        }
    }



    /**
     * Stores the context, builds the view tree in code, and registers the receiver for the three
     * subscription actions.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        context = getContext();
        View rootView = LayoutBuilder.createSubscriptionsListView(context);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.subscriptions_list);

        subscriptions = new ArrayList<>();
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.content);
        IntentFilter f = new IntentFilter();
        f.addAction("com.elvotra.siju.nauta.actions.add_subscription");
        f.addAction("com.elvotra.siju.nauta.actions.remove_subscription");
        f.addAction("com.elvotra.siju.nauta.actions.update_subscription");

        // Registered against the activity's LocalBroadcastManager here and unregistered in
        // onDestroyView, so the receiver lives only as long as the view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, f);




        return rootView;
    }

    @Override
    public void onDestroyView() {
        Log.d("X00011011100","onDestroyView");

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);

        super.onDestroyView();
    }

    /**
     * Creates the account settings before any adapter is built, then shows an empty placeholder
     * adapter while the task loads the data.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d("X00011011100","onViewCreated");

        account = new UserSettings(getContext(), SijuApplication.getInstance().getPrefs());


        subscriptions = new ArrayList<>();
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setStackFromEnd(false);
        recyclerView.setLayoutManager(llm);

        recyclerView.setAdapter(new PostAdapter3(getActivity(), subscriptions, account, recyclerView));

        new LoadSubscriptionsTask().execute();

    }

    /**
     * An inner class, so onPostExecute can reach the fragment's list, RecyclerView and adapter
     * field.
     */
    private class LoadSubscriptionsTask extends AsyncTask<Void,Void,List<Subscription>>{


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected List<Subscription> doInBackground(Void... params) {

            return loadSubscriptions(params);
        }
        protected  List<Subscription> loadSubscriptions(Void... params){
            List<Subscription> subscriptions = new ArrayList<>();

            // Leaves out subscriptions whose status_subs is 5 and lists the highest ids first.
            String query = "select * from Subscription where status_subs != 5 order by id desc";

            Subscription.listAll(Subscription.class);
            List<Subscription> subs = Subscription.findWithQuery(Subscription.class,query);
            subscriptions.addAll(subs);



            return subscriptions;
        }

        @Override
        protected void onPostExecute(List<Subscription> conversationCards) {
            // If the view was destroyed before the load finished, nothing is shown.
            if (getView() == null)
                return;
            showSubscriptions(conversationCards);
        }
        protected void showSubscriptions(List<Subscription> conversationCards){

            // The list is replaced only if the loaded items include any not already in it; an
            // empty result is contained trivially and leaves the list unchanged.
            if (!subscriptions.containsAll(conversationCards)){
                recyclerView.setVisibility(View.VISIBLE);
                subscriptions.clear();
                subscriptions.addAll(conversationCards);

            }

            // Replaces the placeholder adapter; setting the field here is what lets the receiver
            // act on broadcasts from now on.
            adapter = new PostAdapter3(getContext(), subscriptions, account,recyclerView);
            recyclerView.setAdapter(adapter);

            adapter.setOnItemClickListener(adapterListener);
            DashboardFragment.hasShownHint = true;
            // Shows the empty image for zero rows and removes any earlier one otherwise.
            boolean isEmpty = subscriptions.size()==0;
            showEmptyView(isEmpty);
        }
    }
}
