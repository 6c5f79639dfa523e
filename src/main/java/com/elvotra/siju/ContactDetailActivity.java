/*
 * Shows a contact's detail screen by placing a ContactDetailFragment over the whole content area.
 * It also offers a favourite menu action whose icon and title show whether FriendStore has the
 * contact starred. start() puts the contact id in the "USER" extra and sets a view-contact action.
 * onCreate reads both back and passes them to the fragment, and it sets contactId, which the menu
 * uses later.
 */
package com.elvotra.siju;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.elvotra.siju.nauta.R;

public class ContactDetailActivity extends MainActivity {
    private Long contactId;
    private FriendStore favorites;

    /**
     * Starts this activity.
     * @param context the current context
     * @param entityID the contact's id
     */
    public static void start(Context context, Long entityID) {
        Intent intent = new Intent(context, ContactDetailActivity.class);
        intent.setAction("com.elvotra.siju.nauta.actions.view_contact");
        intent.putExtra("USER", entityID);
        context.startActivity(intent);
    }

    @TargetApi(11)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        favorites = FriendStore.newInstance(this);
        if (getIntent() != null) {
            // If the extra is missing, the id is 0, and that value is still passed to the
            // fragment.
            contactId = getIntent().getLongExtra("USER", 0L);
            String action = getIntent().getAction();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager
                    .beginTransaction();
            // If adding or committing the fragment throws, the screen closes instead of staying
            // empty.
            try {
                transaction.add(android.R.id.content, ContactDetailFragment
                        .newInstance(contactId, action), null);
                transaction.commit();
            } catch (Exception e) {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_detail_menu, menu);
        MenuItem favorite = menu.findItem(R.id.action_favorite);

        // A starred contact shows a filled heart with the remove-favourite title. Any other
        // contact shows an outline heart with the add-favourite title.
        if (favorites.isStarred(contactId)) {
            favorite.setIcon(R.drawable.ic_favorite_black_24dp);
            favorite.setTitle(R.string.delete_favorite);
        } else {
            favorite.setIcon(R.drawable.ic_favorite_border_black_24dp);
            favorite.setTitle(R.string.add_favorite);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen, but the item is still passed on to the parent handler.
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
