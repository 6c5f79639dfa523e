/*
 * Hosts a three-page tab screen for chats, groups and contacts, with a tab bar built in code and
 * one floating action button whose icon and action follow the selected tab. onViewCreated looks up
 * the views, builds the fab, draws the bar through showTab and fills a swipe-locked pager. After
 * that, tab button clicks and a SET_FIRST_TAB broadcast move the pager, update the fab and redraw
 * the bar. selectedTab holds the view id of the selected button, and both the fab listener and
 * showTab match it against the tabs table. The fab opens a contact picker or a new-contact dialog,
 * and onActivityResult turns the picked addresses into a direct chat, an existing room or a new
 * group.
 */
package com.elvotra.siju;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvotra.siju.nauta.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

public class MainTabsFragment extends Fragment {


    // Each row: button id, label, tab icon, indicator id and, optionally, the fab icon for that tab
    private static final String[][] tabs =
            {{String.valueOf(R.id.btn_message), "CHATS", String.valueOf(R.drawable.ic_siju_icon_chat_b_chat), String.valueOf(R.id.view_message), String.valueOf(R.drawable.ic_siju_icon_chat_nuevo_500px)},
                    {String.valueOf(R.id.btn_grupo), "GRUPOS", String.valueOf(R.drawable.ic_siju_icon_chat_b_grupo), String.valueOf(R.id.view_grupo)},
                    {String.valueOf(R.id.btn_contact), "CONTACTOS", String.valueOf(R.drawable.ic_siju_icon_chat_b_contactos), String.valueOf(R.id.view_contact), String.valueOf(R.drawable.ic_siju_icon_chat_nuevocomtactosiju_500px_v5)}};

    /**
     * Holds the view id of the selected tab button, such as R.id.btn_message, not a pager index.
     * showTab and the fab listener compare it with the first column of tabs.
     */
    private int selectedTab;
    private RelativeLayout buttonsLayout;
    /**
     * Created in code by setupFab rather than inflated, so it stays null until onViewCreated has
     * run.
     */
    public FloatingActionButton fab;

    private RelativeLayout contentLayout;
    private Context context;
    public LockableViewPager viewPager;
    private View statusView;
    /**
     * Set true when the view is inflated and back to false on each pause. onResume does not set it
     * again.
     */
    public boolean viewCreated = false;
    private boolean shownOnce = false;




    private ContactsHost host = null;
    /**
     * Built at the end of onViewCreated. The fab listener and onActivityResult read it, so they
     * depend on the view having been created first.
     */
    private UserSettings account;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement ContactsHost, otherwise this cast throws
        // ClassCastException during attach.
        host = (ContactsHost) context;

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    View.OnClickListener fabClickListener = new View.OnClickListener(){

        // Dismisses the dialog first, then wraps the typed text as an address with an empty
        // personal name and hands it to FriendStore. The InternetAddress constructor declares
        // UnsupportedEncodingException, which is only logged here.
        private void addContactFromDialog(ProtectedDialog dialog, String newContactAddress)
        {
            dialog.dismiss();
            try {
                InternetAddress address = new InternetAddress(newContactAddress,
                        "");
                (FriendStore.newInstance(context)).showOrCreateContact(address);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View v) {

            // On the chat tab, the fab picks contacts to chat with. This needs READ_CONTACTS
            // before the picker can open.
            if (selectedTab == Integer.valueOf(tabs[0][0])) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                    Intent addChatIntent = new Intent(getContext(), ContactPickerActivity.class);
                    addChatIntent.setAction("com.elvotra.siju.nauta.actions.star_chat");
                    // SHOW_SUPPORT is always the inverse of the account's isSupportHidden flag.
                    if (account.isSupportHidden()) {
                        addChatIntent.putExtra("SHOW_SUPPORT", false);
                    } else {
                        addChatIntent.putExtra("SHOW_SUPPORT", true);
                    }
                    addChatIntent.putExtra(AboutTheme.ExtraKeys.EXTRA_CHAT_MODE, true);

                    // Request code 14 is handled in onActivityResult, which turns the chosen
                    // emails into a chat.
                    startActivityForResult(addChatIntent, 14);

                }else{

                    // Asks through the activity with request code 9, so the answer goes to the
                    // activity and not to this fragment. No picker opens on this tap, so the user
                    // has to tap the fab again once permission is granted.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_CONTACTS},
                            9);

                }

            }else if (selectedTab == Integer.valueOf(tabs[2][0])) {

                // On the contacts tab, the fab asks for an email and adds or shows that contact.
                // The groups tab needs no branch because its tab click hides the fab.
                ProtectedDialog.showWithFlag(getActivity(), ProtectedDialog.InputType.BYEMAIL, "Nuevo contacto", "", false, (dialog, text) -> addContactFromDialog(dialog, text));
            }


        }
    };


    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only the chat and contacts rows of tabs have a fifth, fab-icon entry. The group case
            // therefore hides the fab instead of reading tabs[1][4], which would throw. The
            // default case behaves like the chat tab.
            switch (v.getId()) {
                case R.id.btn_message:
                    Log.d("show", "show icon");
                    viewPager.setCurrentItem(0);
                    fab.setImageDrawable(ContextCompat.getDrawable(getContext(), Integer.valueOf(tabs[0][4])));
                    fab.show();
                    break;
                case R.id.btn_grupo:
                    viewPager.setCurrentItem(1);
                    fab.hide();

                    break;
                case R.id.btn_contact:
                    Log.d("show", "show icon contact");

                    viewPager.setCurrentItem(2);
                    fab.setImageDrawable(ContextCompat.getDrawable(getContext(), Integer.valueOf(tabs[2][4])));
                    fab.show();
                    break;
                default:
                    viewPager.setCurrentItem(0);
                    fab.setImageDrawable(ContextCompat.getDrawable(getContext(), Integer.valueOf(tabs[0][4])));
                    fab.show();
            }


            // The id is read before showTab runs, because showTab removes every button, including
            // v, and builds new ones.
            selectedTab= v.getId();
            showTab(selectedTab);

        }
    };


    /**
     * Registered on the activity in onResume. It refreshes the connection banner or jumps back to
     * the chats tab.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        private void showFirstTab()
        {
            // Repeats the chat case of tabClickListener: page 0, the chat fab icon, and the chat
            // button and indicator highlighted.
            viewPager.setCurrentItem(0);
            fab.setImageResource(Integer.valueOf(tabs[0][4]));
            fab.show();
            selectedTab = Integer.valueOf(tabs[0][0]);
            showTab(selectedTab);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // The action is non-null here because the filter only lets these two actions through.
            if(intent.getAction().equals("com.elvotra.siju.nauta.actions.notifyConection")){

                MainActivity2.updateBanner(context,statusView);

            }else if(intent.getAction().equals("SET_FIRST_TAB")){
                // The Handler is bound to the thread that runs onReceive, so showFirstTab is
                // posted to run after the broadcast has been delivered instead of inside it.
                Handler handler= new Handler();
                handler.post(() -> showFirstTab());

            }

        }
    };


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only refreshes the banner while the fragment is added and shown, which means
        // onViewCreated has already looked up statusView.
        if(isVisible())
        {
            if (isVisibleToUser && !shownOnce)
            {
                shownOnce=true;
            }

            MainActivity2.updateBanner(getActivity(), statusView);
        }
    }


    /**
     * Holds page fragments built up front, in the order they were added. getItem returns the same
     * instance every time. Positions 0, 1 and 2 match the tab buttons only because setupViewPager
     * adds the pages in that order.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
         List<Fragment> fragments = new ArrayList<>();
         List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        viewCreated = true;
        return  inflater.inflate(R.layout.principal, container,
                false);

    }






    private void setupViewPager(LockableViewPager viewPager) {
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addPage(new ConversationsFragment(), "Chats");
        adapter.addPage(new RoomsFragment(), "Grupos");
        adapter.addPage(new ContactsFragment(), "Contactos");
        // With swiping locked, the page only changes through setCurrentItem calls from the tab
        // buttons or the SET_FIRST_TAB broadcast.
        viewPager.setSwipeLocked(true);
        viewPager.setAdapter(adapter);


        // Posting defers the selection of page 0 until after the adapter has been attached and the
        // current message has finished.
        Handler h = new Handler();
        h.post(() -> selectFirstPage(viewPager));

    }


    private static void selectFirstPage(LockableViewPager viewPager)
    {
        viewPager.setCurrentItem(0);
    }


    @Override
    public void onResume() {
        super.onResume();


        // Refreshes the banner every time the fragment resumes, since connection broadcasts are
        // not received while it is paused.
        MainActivity2.updateBanner(getActivity(),statusView);

        IntentFilter notificationFilters=new IntentFilter();
        notificationFilters.addAction("SET_FIRST_TAB");
        notificationFilters.addAction("com.elvotra.siju.nauta.actions.notifyConection");

        // Registered on each resume. It is removed in onPause.
        getActivity().registerReceiver(notificationReceiver, notificationFilters);

    }

    @Override
    public void onDestroy() {

        // onPause has normally unregistered the receiver already. This second call then throws
        // IllegalArgumentException, which is caught and ignored.
        try {
            getActivity().unregisterReceiver(notificationReceiver);
        } catch (IllegalArgumentException ie) {
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so that
        // case is swallowed here.
        try {
            getActivity().unregisterReceiver(notificationReceiver);
        } catch (IllegalArgumentException ie) {
        }

        viewCreated = false;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        buttonsLayout = (RelativeLayout) view.findViewById(R.id.rl_btns);
        viewPager = (LockableViewPager) view.findViewById(R.id.viewpager_chat);
        // Cached for showTab, which builds all its views from this context.
        context = getContext();
        contentLayout=(RelativeLayout)view.findViewById(R.id.content);
        statusView=view.findViewById(R.id.status_conexion);

        // Must run after contentLayout is found, because the fab is added to it, and before the
        // fab icon is set on the next lines.
        setupFab();

        selectedTab = R.id.btn_message;
        fab.setImageResource(Integer.valueOf(tabs[0][4]));
        // showTab depends on buttonsLayout and context, both assigned above, so this call cannot
        // move earlier.
        showTab(selectedTab);

        setupViewPager(viewPager);

        account= new UserSettings(getContext(), SijuApplication.getInstance().getPrefs());

    }

    private int animDuration=400;
    public void setupFab() {


        Log.d("X00011101101", "setFabNew");


        fab = new FloatingActionButton(getContext());
        RelativeLayout.LayoutParams fabParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        fabParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        fabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // applyDimension multiplies by the screen density and the cast truncates. At density 2.0,
        // for example, 16dp becomes 32px.
        int marginUsed = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());

        fabParams.setMargins(marginUsed, marginUsed, marginUsed, marginUsed);
        fab.setLayoutParams(fabParams);
        int elevation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setElevation exists only on API 21 and above, so older devices get no elevation.
            fab.setElevation(elevation);
        }
        fab.setRippleColor(ColorPalette.brandCyan);
        fab.setBackgroundColor(ColorPalette.brandCyan);
        fab.setId(R.id.fab_new);
        // The fab becomes the last child of contentLayout, so it is drawn above the other content.
        // Each time a view is created, a new fab is added.
        contentLayout.addView(fab);
        fab.setOnClickListener(fabClickListener);

    }


    public void showTab(int tab) {

        // The whole bar is rebuilt from scratch on each call, so every button and indicator starts
        // dimmed and hidden before the selected one is restored below.
        buttonsLayout.removeAllViews();

        // At density 1.5, a button is 60px wide with 36px margins on each side. That is 132px per
        // tab, or 396px for three, centred in the row.
        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        int heightIndicator = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        int padding =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        LinearLayout btnsWrapper = new LinearLayout(context);
        RelativeLayout.LayoutParams paramsButtonsWrapper = new   RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
         btnsWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        btnsWrapper.setLayoutParams(paramsButtonsWrapper);
        btnsWrapper.setPadding(0,padding,0,0);

        btnsWrapper.setOrientation(LinearLayout.HORIZONTAL);

        btnsWrapper.setBackgroundColor(ColorPalette.brandCyan);

        // Neither wrapper has position rules, so both sit at the top of buttonsLayout and overlap.
        // Buttons take 4–44dp because of the 4dp top padding. Bottom gravity puts each 2dp
        // indicator at 46–48dp, just under its button.
        buttonsLayout.addView(btnsWrapper);


        int heightBar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());

        LinearLayout indicatorsWrapper = new LinearLayout(context);
        RelativeLayout.LayoutParams paramsIndicatorsWrapper = new   RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,heightBar);
        indicatorsWrapper.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        indicatorsWrapper.setLayoutParams(paramsIndicatorsWrapper);

        indicatorsWrapper.setOrientation(LinearLayout.HORIZONTAL);


        buttonsLayout.addView(indicatorsWrapper);


        ImageButton buttonTabMessage = new ImageButton(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margins, 0, margins, 0);
        buttonTabMessage.setLayoutParams(params);
        // Every button starts at half opacity. Only the one whose id equals tab is raised to full
        // opacity further down.
        buttonTabMessage.setAlpha(0.5f);
        buttonTabMessage.setPadding(padding,0,padding,padding);
        buttonTabMessage.setImageResource(Integer.valueOf(tabs[0][2]));
        buttonTabMessage.setBackgroundResource(R.drawable.oval_btn_selector);
        // The id comes from tabs so that the tabClickListener switch and the lookup at the end of
        // showTab can find this button.
        buttonTabMessage.setId(Integer.valueOf(tabs[0][0]));
        buttonTabMessage.setOnClickListener(tabClickListener);

        btnsWrapper.addView(buttonTabMessage);

        View indicatorMessage = new View(context);

        // Same width and margins as its button, so each indicator lines up under its button.
        LinearLayout.LayoutParams paramsIndicatorMessage = new LinearLayout.LayoutParams(size, heightIndicator);
        paramsIndicatorMessage.setMargins(margins, 0, margins, 0);
        indicatorMessage.setLayoutParams(paramsIndicatorMessage);
        // INVISIBLE keeps the indicator's space, so the three indicators stay aligned whichever
        // one is shown.
        indicatorMessage.setVisibility(View.INVISIBLE);
        indicatorMessage.setId(Integer.valueOf(tabs[0][3]));
        indicatorMessage.setBackgroundColor(ColorPalette.white);
        indicatorsWrapper.addView(indicatorMessage);

        ImageButton buttonTabGroup = new ImageButton(context);
        LinearLayout.LayoutParams paramsGroup = new LinearLayout.LayoutParams(size, size);
        paramsGroup.setMargins(margins, 0, margins, 0);
        buttonTabGroup.setLayoutParams(paramsGroup);
        buttonTabGroup.setImageResource(Integer.valueOf(tabs[1][2]));
        buttonTabGroup.setBackgroundResource(R.drawable.oval_btn_selector);
        buttonTabGroup.setId(Integer.valueOf(tabs[1][0]));
        buttonTabGroup.setPadding(padding,0,padding,padding);
        buttonTabGroup.setAlpha(0.5f);
        buttonTabGroup.setOnClickListener(tabClickListener);
        btnsWrapper.addView(buttonTabGroup);



        View indicatorGroup = new View(context);

        LinearLayout.LayoutParams paramsIndicatorGroup= new LinearLayout.LayoutParams(size, heightIndicator);
        paramsIndicatorGroup.setMargins(margins, 0, margins, 0);
        indicatorGroup.setLayoutParams(paramsIndicatorGroup);
        indicatorGroup.setVisibility(View.INVISIBLE);
        indicatorGroup.setBackgroundColor(ColorPalette.white);
        indicatorGroup.setId(Integer.valueOf(tabs[1][3]));

        indicatorsWrapper.addView(indicatorGroup);



        ImageButton buttonTabContact = new ImageButton(context);
        LinearLayout.LayoutParams paramsContact = new LinearLayout.LayoutParams(size, size);
        paramsContact.setMargins(margins, 0, margins, 0);
        buttonTabContact.setLayoutParams(paramsContact);

        buttonTabContact.setImageResource(Integer.valueOf(tabs[2][2]));
        buttonTabContact.setBackgroundResource(R.drawable.oval_btn_selector);
        buttonTabContact.setId(Integer.valueOf(tabs[2][0]));

        buttonTabContact.setPadding(padding,0,padding,padding);
        buttonTabContact.setAlpha(0.5f);
        buttonTabContact.setOnClickListener(tabClickListener);

        btnsWrapper.addView(buttonTabContact);


        View indicatorContact = new View(context);

        LinearLayout.LayoutParams paramsIndicatorContact = new LinearLayout.LayoutParams(size, heightIndicator);
        paramsIndicatorContact.setMargins(margins, 0, margins, 0);
        indicatorContact.setLayoutParams(paramsIndicatorContact);
        indicatorContact.setVisibility(View.INVISIBLE);


        indicatorContact.setId(Integer.valueOf(tabs[2][3]));
        indicatorContact.setBackgroundColor(ColorPalette.white);


        indicatorsWrapper.addView(indicatorContact);


        // If tab matches none of the three button ids, no button is highlighted and the loop below
        // shows no indicator.
        View btnTabSelected = buttonsLayout.findViewById(tab);
        if (btnTabSelected != null) {
            btnTabSelected.setAlpha(1f);
        }

        // Ids are compared as strings because tabs stores them as text. The matching row gives the
        // indicator id in its fourth column.
        for (String[] rowTabs : tabs) {
            if (rowTabs[0].equals(String.valueOf(tab))) {


                View viewIndicatorSelected = buttonsLayout.findViewById(Integer.valueOf(rowTabs[3]));
                if(viewIndicatorSelected!= null){
                    viewIndicatorSelected.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the contact picker started by the fab with request code 14. data is only read
        // when the result is RESULT_OK.
        if(requestCode== 14){

            if(resultCode==Activity.RESULT_OK){

                ArrayList<String> addredsses= data.getStringArrayListExtra("EMAILS");

                // An empty EMAILS list leads to nothing being opened.
                if(addredsses.size()>0) {

                    // Inside the size check this branch means exactly one address, which opens a
                    // direct chat. The false flag marks it as not a room.
                    if(addredsses.size()<=1){
                        String receiverMail=addredsses.get(0);

                        ChatActivity.openProtectedChat(getContext(),receiverMail, false, account);

                    }else{ // si son mas de uno, asumimos que es grupo
                        // Several addresses reuse an existing room with exactly those members if
                        // one is found. Otherwise a group is created first.
                        ChatRoom findRoom=MessagingController.findRoomByEmails(addredsses);
                        if(findRoom == null){
                            Intent startGroupDetail = new Intent(getContext(), GroupDetailActivity.class);
                            startGroupDetail.setAction("com.elvotra.siju.nauta.actions.create_group");
                            startGroupDetail.putExtra("EMAILS", addredsses);
                            // Request code 16 brings the new room's id back in the branch below.
                            startActivityForResult(startGroupDetail, 16);

                        }else{
                            ChatActivity.openProtectedChat(getContext(),findRoom.getId().toString(), true, account);
                        }

                    }

                }

            }
        }else if(requestCode== 16){
            if(resultCode==Activity.RESULT_OK){
                // ROOMID falls back to 0 if the extra is missing.
                Long roomId= data.getLongExtra("ROOMID", 0);
                Intent intent = new Intent();
                intent.setAction("com.elvotra.siju.nauta.actions.add_room");
                intent.putExtra("ID", roomId);
                // Sent through LocalBroadcastManager, so only receivers registered with that
                // manager get it, not the activity-level notificationReceiver.
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                ChatActivity.openProtectedChat(getContext(),roomId.toString(), true, account);
            }
        }
    }
}
