/*
 * Shows the user's chat rooms in a RecyclerView backed by a SubscriptionAdapter over a local list.
 * Local broadcasts keep the list current by adding, removing or updating single rooms by id.
 * onViewCreated sets up the views, stores and adapter and starts the first load. onResume
 * registers the broadcast receiver and onPause unregisters it, so changes broadcast while the
 * fragment is paused never reach it. The hosting context must implement ContactsHost, and this
 * fragment is registered with the host as a listener from attach to detach.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.elvotra.siju.nauta.R;

import java.util.ArrayList;
import java.util.List;

public class RoomsFragment extends Fragment implements ContactsListener {

    public RecyclerView roomsList;
    private ProgressBar progressBar;
    private SubscriptionAdapter roomsAdapter;
    private UserSettings sessionStore;
    private List<ChatRoom> rooms;
    private FriendStore avatarCache;
    private RelativeLayout contentLayout;
    private ContactsHost host = null;
    private int lastPosition = -1;
    private Context context;

    /**
     * Ids arrive as the long extra "ID", and the default 0 is treated as absent, so the broadcast
     * is ignored. The handlers use roomsAdapter, which is set in onViewCreated before onResume
     * registers the receiver. The "refresh_contact" action is registered but falls to the default
     * branch and does nothing.
     */
    private BroadcastReceiver roomReceiver;
    {
        roomReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                switch (intent.getAction()) {
                    case "com.elvotra.siju.nauta.actions.add_room": {
                        Long ROOMID = intent.getLongExtra("ID", 0);
                        if ( ROOMID == 0) return;
                        // If no stored room has this id, nothing is added, but the empty
                        // placeholder is still removed.
                        ChatRoom chatRoom = ChatRoom.findById(ChatRoom.class, ROOMID);
                        if (chatRoom != null) roomsAdapter.addItem(chatRoom);
                        showEmptyView(false,"");
                    }
                    break;
                    case "com.elvotra.siju.nauta.actions.remove_room":
                        Long ROOMID = intent.getLongExtra("ID", 0);
                        if ( ROOMID == 0) return;
                        // The placeholder returns only when a removal leaves the adapter with no
                        // items.
                        roomsAdapter.removeItem(ROOMID);
                        if (roomsAdapter.getItemCount() == 0) {
                            showEmptyView(true,"");
                        }
                        break;

                    case "com.elvotra.siju.nauta.actions.update_room":
                        ROOMID = intent.getLongExtra("ID", 0);
                        ChatRoom chatRoom = ChatRoom.findById(ChatRoom.class, ROOMID);
                        if ( ROOMID == 0) return;
                        roomsAdapter.updateItem(chatRoom);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Any earlier placeholder is removed by its id first, so repeated calls never stack images.
     * With showIt true, a fresh ImageView is added and Glide loads the empty-state drawable into
     * it. The 40 margins are in pixels.
     */
    private void showEmptyView(boolean showIt, String query) {
        View empty = contentLayout.findViewById(R.id.empty);
        if (empty != null) contentLayout.removeView(empty);
        if (showIt) {
            empty = new ImageView(context);
            RelativeLayout.LayoutParams layoutParams  = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.conversations_list);
            empty.setId(R.id.empty);
            layoutParams.setMargins(40,40,40,40);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            empty.setLayoutParams(layoutParams);
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.z_no_grupo))
                    .centerCrop()
                    .into((ImageView) empty);
            contentLayout.addView(empty);
        }
    }

    /**
     * Only the menu action does anything. It opens the group details screen for the tapped room,
     * passing its id as ROOMID, with request code 17.
     */
    private final SubscriptionAdapter.ItemListener roomClickListener = new SubscriptionAdapter.ItemListener() {
        @Override
        public void onItemClick(int position) {

        }

        @Override
        public void onItemMenuClick(ChatRoom chatRoom, View v, int position) {
            Intent info = new Intent(context , GroupDetailActivity.class);
            info.setAction("com.elvotra.siju.nauta.actions.info_group");
            info.putExtra("ROOMID", chatRoom.getId());
            startActivityForResult(info, 17);
        }

        @Override
        public void onLoadMore() {

        }
    };


    @Override
    public void onShown() {

    }


    /**
     * The callback may arrive on another thread, so the result is posted to the UI thread. It is
     * dropped if the fragment no longer has an activity. An empty result keeps the previous rooms
     * in the list and only shows the placeholder.
     */
    public void loadRooms(String query, boolean forceNetwork) {
        MessagingController.getInstance(getContext())
                .loadRooms(context, new ComposeListenerAdapter() {
                    @Override
                    public void onRoomsLoaded(final List<ChatRoom> roomList) {
                        final Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                if (roomsList != null && roomList.size() > 0) {
                                    rooms.clear();
                                    rooms.addAll(roomList);
                                    roomsList.getAdapter().notifyDataSetChanged();
                                    ((SubscriptionAdapter)roomsList.getAdapter()).setQuery(query);
                                    roomsList.setVisibility(View.VISIBLE);
                                    showEmptyView(false,"");
                                }
                                else {
                                    showEmptyView(true, "");
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement ContactsHost.
        host = (ContactsHost)context;
        host.addContactsListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onViewCreated looks up R.id.rooms_list, R.id.content and R.id.progressBar in this view,
        // so the built view must contain all three.
        return LayoutBuilder.createRoomsListView(getContext());

    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (host != null) host.removeContactsListener(this);

    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so the receiver is registered only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(roomReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh_contact");
        intentFilter.addAction("com.elvotra.siju.nauta.actions.remove_room");
        intentFilter.addAction("com.elvotra.siju.nauta.actions.add_room");
        intentFilter.addAction("com.elvotra.siju.nauta.actions.update_room");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(roomReceiver, intentFilter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cached here for the click listener and showEmptyView, which build intents and views from
        // it.
        context = getContext();
        sessionStore = new UserSettings(
                getContext(),
                SijuApplication.getInstance().getPrefs()
        );
        avatarCache = FriendStore.newInstance(getContext());
        roomsList = (RecyclerView) view.findViewById(R.id.rooms_list);
        contentLayout = (RelativeLayout) view.findViewById(R.id.content);
        rooms = new ArrayList<>();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setStackFromEnd(false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        roomsList.setLayoutManager(linearLayoutManager);

        roomsAdapter = new SubscriptionAdapter(
                getActivity(),
                rooms,
                sessionStore,
                roomsList
        );
        roomsList.setAdapter(roomsAdapter);
        roomsAdapter.setListener(roomClickListener);
        // The first load runs as soon as the view exists, with an empty query.
        loadRooms("", true);

    }

}
