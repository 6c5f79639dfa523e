/*
 * Lists the device's address-book contacts in a RecyclerView, loading them off the main thread
 * with ContactsLoadTask according to a filter mode kept in UserSettings or a search text. Row taps
 * and long-presses go through itemListener to call and SMS choosers, a detail screen, and an
 * options dialog with favorite, blacklist, money, chat and email actions. onActivityResult handles
 * picker results: it opens the system insert-contact screen, looks up a phone number on a remote
 * service with ContactLookupTask, or sends invitations. The contacts list is shared with the
 * adapter by every path, and each change to it is followed by an adapter notification. A broadcast
 * receiver, registered in onResume and unregistered in onPause, triggers reloads or single-row
 * refreshes.
 */
package com.elvotra.siju;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.github.tamir7.contacts.Contact.Field;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Email;
import com.github.tamir7.contacts.Query;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elvotra.siju.nauta.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Registers itself with the hosting activity as a ContactsListener while attached, and uses a
 * native function to obtain the lookup service URL.
 */
public class ContactsFragment extends Fragment implements ContactsListener {


	/**
	 * Holds the ChatListAdapter created in onViewCreated, which every notify call in this class
	 * casts or uses.
	 */
	public RecyclerView contactList;

	private UserSettings settings;

	private ProgressBar progressBar;

	private RelativeLayout contentLayout;

	private ContactsHost listener = null;

	/**
	 * Last filter mode read from settings. It is compared in onResume and the receiver so a reload
	 * happens only on change. Mode 1 and mode 2 select email filters in loadContacts, and any
	 * other value lists all contacts.
	 */
	private int contactFilterMode;
	/**
	 * Row index to reread from the provider in onResume after the detail screen returns; -1 means
	 * none pending.
	 */
	private int pendingRefreshPosition = -1;

    private FriendStore contactActions;

    /**
     * Backing list of the adapter, created in onViewCreated. When no search text is active, index
     * 0 holds a null entry, so loops over it check for null.
     */
    private List<com.github.tamir7.contacts.Contact> contacts;

	// Loads the library that implements UrlServices
	static {
		// The library must be loaded before UrlServices is first called, which the static
		// initializer guarantees.
		System.loadLibrary("native-lib");
	}

	/**
	 * Takes the token string from MainActivity.S_cSCBN() and returns the URL that
	 * ContactLookupTask posts to.
	 */
	public static native String UrlServices(String J_ServicesType);

	/**
	 * Rereads the contact at position by its id and puts the fresh record in place. The size check
	 * ignores positions a reload has since removed, and the null placeholder at index 0 is
	 * skipped.
	 */
	private void refreshContactAt(int position) {
		if (contacts.size() > position) {

			com.github.tamir7.contacts.Contact contact = contacts.get(position);

			if (contact != null) {
				// Obtenemos la ficha actualizada
				Query query = Contacts.getQuery().whereEqualTo(Field.ContactId, contact.getId());
				List<com.github.tamir7.contacts.Contact> refreshedContactList = query.find();
				if (refreshedContactList != null && refreshedContactList.size() > 0) {
					contact = refreshedContactList.get(0);
					if (contact != null) {
						contacts.set(position, contact);
						// Only that row is rebound, leaving scroll position and other rows
						// untouched.
						contactList.getAdapter().notifyItemChanged(position);
					}
				}
			}
		}
	}


    @Override
    public void onShown() {
    }

	/**
	 * Used by ContactLookupTask to report "not found" or network errors on the main thread.
	 */
	public void showInfoDialog(String message) {
		Context context = getContext();
		new MaterialDialog.Builder(context)
				.title(R.string.information)
				.content(message)
				.positiveText(R.string.OK)
				.show();
	}

    /**
     * Has the shape of a MaterialDialog button callback so it can be passed as the negative action
     * in confirmBlock.
     */
    private static void dismissDialog(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
		dialog.dismiss();
	}

    /**
     * Receives the name, phone and email found by ContactLookupTask and hands them to a fresh
     * FriendStore to create the contact.
     */
    public void launchContactAction(String displayName, String phone, String email) {

		FriendStore actions = FriendStore.newInstance(getContext());
		actions.insertContact(getActivity(), displayName, phone, email);

	}

    /**
     * Linear search by contact id that replaces the first match and redraws that row. Contacts not
     * in the current list, for example ones filtered out by the mode, are ignored.
     */
    private void updateContact(com.github.tamir7.contacts.Contact contact) {

		for (int i = 0; i < contacts.size(); i++) {
			com.github.tamir7.contacts.Contact friend = contacts.get(i);
			if (friend != null && friend.getId().equals(contact.getId())) {
				contacts.set(i, contact);
				contactList.getAdapter().notifyItemChanged(i);
				break;
			}
		}

	}

    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

    /**
     * Request 14 carries an action string chosen in a picker, request 34 carries the emails picked
     * for invitation, and other codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 14) {

			if (resultCode == Activity.RESULT_OK) {
				// In this branch data is used without a null check, and the email is read before
				// the action is known.
				String email = data.getStringExtra("EMAIL");
				String action = data.getAction();
				if (action == null) return;
				switch (action) {
					case "com.elvotra.siju.nauta.actions.new_contact_with_email":
						// Opens the system editor with one prefilled email row of work type.
						// Request code 13 has no branch here, so its result is not acted on.
						Intent intent = new Intent(Intent.ACTION_INSERT);
						intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                        ArrayList<ContentValues> contactData = new ArrayList<>();
                        ContentValues row = new ContentValues();
						row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                        row.put(ContactsContract.CommonDataKinds.Email.DATA, email);
						row.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
						contactData.add(row);
						intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);
						startActivityForResult(intent, 13);
						break;
					case "com.elvotra.siju.nauta.actions.new_contact_with_phone":
						// Look up the user registered with this phone number
						String phone = data.getStringExtra("PHONE");
						// The phone picked is looked up remotely; on success launchContactAction
						// creates the contact with the returned details.
						new ContactLookupTask(getActivity(), phone, false).execute(new Void[0]);
						break;
					case "com.elvotra.siju.nauta.actions.new_contact_black":
						// Opens the system editor with no prefilled data.
						Intent contactIntent = new Intent(Intent.ACTION_INSERT);
						contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
						startActivityForResult(contactIntent, 13);
						break;
				}

			}

		} else if (requestCode == 34) {
			// The invitation emails come from the picker opened by onInviteClick with request code
			// 34.
			if (resultCode == Activity.RESULT_OK) {
				if (data == null) return;

	            ArrayList<String> emails = data.getStringArrayListExtra("EMAILS");
				// The callback reports the outcome as a snackbar in contentLayout, so the view
				// must still exist when it fires.
				MessagingController.getInstance(getContext()).sendInvitations(settings, emails, new ComposeListenerAdapter() {
                    @Override
                    public void onSuccess() {
						BitmapUtils.showSnackbar("Se ha enviado la invitación a tus amigos", contentLayout);
                    }

                    @Override
                    public void onFailure() {
						String message = "No se ha podido enviar la invitación. Por favor comprueba tu conexión";
						BitmapUtils.showSnackbar(message, contentLayout);
                    }
                });
			}
		}

	}

	/**
	 * Asks before blocking; only the positive button reaches onBlockConfirmed, and the negative
	 * button just closes the dialog.
	 */
	private void confirmBlock(com.github.tamir7.contacts.Contact contact) {

        ContactsFragment caller = this;

		new MaterialDialog.Builder(getActivity())
                .title(R.string.Confirmation)
                .content(R.string.block_message_text)
                .positiveText(R.string.OK)
                .negativeText(R.string.CANCEL)
                .onPositive((dialog, which) -> caller.onBlockConfirmed(contact, dialog, which))
                .onNegative((dialog, which) -> dismissDialog(dialog, which))
                .show();
	}


	/**
	 * Adds each of the contact's emails to the blacklist and asks the adapter to refresh that
	 * contact's row after each add that returns non-null; a contact with three emails may be
	 * refreshed three times.
	 */
	private void onBlockConfirmed(com.github.tamir7.contacts.Contact profileUser, MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
		dialog.dismiss();

		for (int i = 0; i < profileUser.getEmails().size(); i++) {
			Email contactEmail = profileUser.getEmails().get(i);
			if (BlackListActivity.addToBlackList(getContext(), contactEmail.getAddress()) != null)
				((ChatListAdapter) contactList.getAdapter()).refreshItem(profileUser.getId());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The view is built in code, not inflated, and onViewCreated finds contact_list, content,
		// progressBar and fastscroller on it by id.
		return LayoutBuilder.createContactsListView(getContext());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement ContactsHost makes this cast throw ClassCastException.
		this.listener = (ContactsHost) context;
        listener.addContactsListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (this.listener != null) {
			this.listener.removeContactsListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Picks up edits made on the detail screen opened from the row at this position.
		if (pendingRefreshPosition != -1)
			refreshContactAt(pendingRefreshPosition);

		// A local copy shadows the field. Reload happens only when the stored mode differs, for
		// example field 1 and settings now 2, and it always uses empty search text.
		UserSettings settings = new UserSettings(getContext(), SijuApplication.getInstance().getPrefs());
        int contactsToShow = settings.getContactsToShow();
        if (contactFilterMode != contactsToShow) {
			contactFilterMode = settings.getContactsToShow();
			new ContactsLoadTask("").execute(new Void[0]);
		}

        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elvotra.siju.nauta.actions.setting_edit");
		intentFilter.addAction("refresh_contact");
		intentFilter.addAction("com.elvotra.siju.nauta.actions.permission_contact_granted");
        // Registered on every resume and paired with the unregister in onPause, so each
        // registration is undone before the next.
        getActivity().registerReceiver(contactsReceiver, intentFilter);

	}

	@Override
	public void onPause() {
		super.onPause();

		if (contactsReceiver != null)
			getActivity().unregisterReceiver(contactsReceiver);
	}

	/**
	 * Views and settings must be set before the first ContactsLoadTask, whose onPreExecute touches
	 * contactList and progressBar and whose result fills contacts.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		settings = new UserSettings(getContext(), SijuApplication.getInstance().getPrefs());
        contactActions = FriendStore.newInstance(getContext());
        contactList = view.findViewById(R.id.contact_list);
        contentLayout = view.findViewById(R.id.content);

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

		contacts = new ArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		// This layout manager is replaced below by the one that also drives the fast scroller.
		linearLayoutManager.setStackFromEnd(false);
		contactList.setLayoutManager(linearLayoutManager);

		contactList.setAdapter(new ChatListAdapter(getActivity(), contacts, settings));
		ChatListAdapter messageAdapter = (ChatListAdapter) contactList.getAdapter();
		messageAdapter.setListener(itemListener);

		//Fast Scroller
		final FastScrollerView fastscroller = (FastScrollerView) view.findViewById(R.id.fastscroller);

		// After each layout pass, decides whether the fast scroller is worth showing.
		contactList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
			@Override
			public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
				super.onLayoutChildren(recycler, state);

				//Calculate the visibility of the fastscroller
				int firstVisiblePosition = findFirstVisibleItemPosition();
				switch (firstVisiblePosition) {
					case 0:
						// Shows the scroller only when not every item fits. Example: 20 items with
						// positions 0 to 7 visible gives 8 visible, fewer than 20, so it shows; 5
						// items all visible gives 5, not more than 5, so it hides.
						if (contactList.getAdapter().getItemCount() > findLastVisibleItemPosition() - firstVisiblePosition + 1) {
							fastscroller.setVisibility(View.VISIBLE);
						} else {
							fastscroller.setVisibility(View.GONE);
						}
						break;
					// -1 means nothing is laid out, as with an empty list. Other first positions
					// leave the visibility as it was.
					case -1:
						fastscroller.setVisibility(View.GONE);
						break;
				}
			}
		});
		//Connect the recyclerview to the scroller (to let the scroller scroll the list)
		fastscroller.setRecyclerView(contactList, true);
		fastscroller.setViewsToUse(R.layout.x00100010100, R.id.fastscroller_bubble, R.id.fastscroller_handle);



		// Storing the mode before loading keeps onResume from seeing a change and starting a
		// second load right after this one.
		contactFilterMode = new UserSettings(getContext(), SijuApplication.getInstance().getPrefs()).getContactsToShow();
		new ContactsLoadTask("").execute(new Void[0]);

	}

    /**
     * Handles row clicks by view id, long-presses with an options dialog, and the invite action.
     */
    private final ChatListAdapter.ItemListener itemListener = new ChatListAdapter.ItemListener() {

		@Override
		public void onItemClick(com.github.tamir7.contacts.Contact profileUser, View v, int position) {

			switch (v.getId()) {
				case R.id.ll_description:
					// Remembered so onResume rereads this row when the detail screen closes.
					pendingRefreshPosition = position;
					ContactDetailActivity.start(getContext(), profileUser.getId());
					break;
				case R.id.call:

					// Without CALL_PHONE the permission is requested with code 6 and no chooser
					// opens on this tap.
					if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						contactActions.showPhoneChooser(getActivity(), profileUser.getId(), ChatActivity.DialMode.CALL, true);
					} else {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 6);
					}

					break;
				case R.id.sms:
					if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
						contactActions.showPhoneChooser(getActivity(), profileUser.getId(), ChatActivity.DialMode.SMS, true);
					else
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 6);
					break;

			}

		}

		@Override
		public void onItemLongClick(com.github.tamir7.contacts.Contact profileUser, final int position) {

			// These flags and the email decide which entries the options dialog offers.
			boolean hasAddresses = profileUser.getEmails().size() > 0;
			boolean hasRecipients = profileUser.getEmails().size() > 0;
			// Email used for the favorite record and the protected chat; an empty result turns
			// hasEmail off.
			final String email = StorageUtils.getUserEmail(profileUser);
			boolean hasEmail = !email.isEmpty();
			boolean isFavorite = hasEmail;
            boolean isNautaAccount = profileUser.getPhoneNumbers().size() > 0 && settings.isNautaAccount();

			MessageOptionsDialog.createForEmail(getContext(), getText(R.string.Options).toString(), profileUser, "",
                    isFavorite, hasRecipients, hasEmail, hasAddresses, false, isNautaAccount, new MessageOptionsDialog.EmailListener() {
						@Override
						public void onToggleFavorite(com.github.tamir7.contacts.Contact profileUser, Dialog dialog) {

							// Favorites live in local Contact records keyed by email. A new record
							// starts as favorite, an existing one flips its flag, and either is
							// saved.
							Contact user = Contact.getUserByEmail(email);
							if (user == null) {
								user = new Contact(profileUser.getDisplayName(), "", email, "", 0);
								user.isFavorite = true;
							} else {
								user.isFavorite = !user.isFavorite;
							}
							user.save();

						}


					@Override
					public void onSendMoney(com.github.tamir7.contacts.Contact profileUser, Dialog dialog) {
						// Lets the user pick one of the contact's numbers for the money-sending
						// mode.
						contactActions.showPhoneChooser(getActivity(), profileUser.getId(), ChatActivity.DialMode.SENDMONEY, true);
					}

					@Override
					public void onDelete(com.github.tamir7.contacts.Contact profileUser, Dialog dialog) {

					}

					@Override
					public void onToggleBlacklist(com.github.tamir7.contacts.Contact profileUser, String email, Dialog dialog) {
						// A contact with a locally stored email is unblocked on all its emails.
						// Otherwise a stored single email is unblocked, and anything else goes to
						// the block confirmation.
						boolean isLocalContact = contactActions.hasLocalEmail(profileUser);
						if (isLocalContact) {
							for (int i = 0; i < profileUser.getEmails().size(); i++) {
								Email contactEmail = profileUser.getEmails().get(i);
								BlackListActivity.removeFromBlackList(contactEmail.getAddress());
							}
						} else {
							if (contactActions.isStoredEmail(email)) {
								BlackListActivity.removeFromBlackList(email);
							} else {
								confirmBlock(profileUser);
							}
						}

						// Runs at once, before any confirmation dialog is answered; a later block
						// refreshes the row through onBlockConfirmed.
						contactList.getAdapter().notifyItemChanged(position);

					}

					@Override
					public void onNewConversation(com.github.tamir7.contacts.Contact profileUser, Dialog dialog) {
						// Opens the chat keyed by the same email used for favorites.
						ChatActivity.openProtectedChat(getContext(), StorageUtils.getUserEmail(profileUser), false, settings);
					}

					@Override
					public void onNewEmail(com.github.tamir7.contacts.Contact profileUser, Dialog dialog) {
						// Only the first email is used; a contact with no email does nothing.
						if (profileUser.getEmails().size() > 0) {
							Email contactEmail = profileUser.getEmails().get(0);
							startActivity(EmailIntentFactory.newEmailIntent(getContext(), contactEmail.getAddress()));
						}
					}
				});

		}

		@Override
		public void onInviteClick() {
			// The chosen emails come back in onActivityResult under request code 34 as the EMAILS
			// extra.
			Intent intent = new Intent(getContext(), ContactPickerActivity.class);
			intent.setAction("com.elvotra.siju.nauta.actions.invite_email");
			intent.putExtra("SHOW_SUPPORT", false);
			startActivityForResult(intent, 34);
		}

	};


    /**
     * Raw AsyncTask: doInBackground runs searchUser and returns an Integer code, and onPostExecute
     * passes it to showSearchResult on the main thread.
     */
    private class ContactLookupTask extends AsyncTask {

	    /**
	     * JSON array of numbers sent to the service; searchUser appends the phone once per run.
	     */
	    org.json.JSONArray requestParams = new org.json.JSONArray();
		final String phone;
		final Boolean showErrors;
        Context context;
        MaterialDialog progressDialog;
        /**
         * Filled in the background from the response and read on the main thread after the task
         * finishes.
         */
        String displayName;
        String phoneNumber;
        String userEmail;
        String userName;

        ContactLookupTask(Context context, String phone, Boolean showErrors) {
			this.phone = phone;
			this.showErrors = showErrors;
            this.context = context;
		}

		/**
		 * Posts a JSON body with the numbers, device token and username, then parses the reply.
		 * Returns 100021 when the reply's object has state "ok" and a non-empty usernames array,
		 * 100022 when the state is ok but usernames is empty, and 100003 otherwise, including
		 * non-200 replies, a missing key, another state and I/O or JSON errors.
		 */
		protected Integer searchUser(Void... nothings) {
			userName = settings.getUsername();
			requestParams.put(phone);
            // Firebase token of this device, sent alongside the numbers.
            String mDeviceToken = FirebaseInstanceId.getInstance().getToken();

            Integer get_message = 100003;
            HttpURLConnection con = null;
			try {
                StringBuilder response  = new StringBuilder();
                // Method, header name, header value and JSON keys all come from MainActivity
                // helpers and the native URL function.
                String STOKEN = MainActivity.S_cSCBN();
                String urlString = UrlServices(STOKEN);
                URL url = new URL(urlString);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod(MainActivity.S_Method());
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestProperty(MainActivity.S_contentType(), MainActivity.J_contentutf());
                con.connect();


                org.json.JSONObject jsonParam = new org.json.JSONObject();
                jsonParam.put(MainActivity.J_numbers(), requestParams);
                jsonParam.put(MainActivity.J_token(), mDeviceToken);
                jsonParam.put(MainActivity.J_username(), userName);

                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                os.write(jsonParam.toString().getBytes());

                os.flush();
                os.close();

                // Blocks until the server answers; only HTTP 200 has its body read.
                int HttpResult = con.getResponseCode();
                if(HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader buff_response = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                    String line;
                    while ((line = buff_response.readLine()) != null) {
                        response.append(line + "\n");
                    }
                    buff_response.close();

                    org.json.JSONObject objRes = new org.json.JSONObject(response.toString());
                    // Checks the key by substring of the serialized reply before getJSONObject,
                    // which throws JSONException when the key is absent.
                    if(objRes.toString().contains(MainActivity.S_RcSCBN())) {
                        String stateS = objRes.getJSONObject(MainActivity.S_RcSCBN()).getString("state");
                      if(stateS.equals("ok")) {
                            org.json.JSONArray searchUserName = objRes.getJSONObject(MainActivity.S_RcSCBN()).getJSONArray("usernames");
                            if (null != searchUserName && searchUserName.length()>0) {

                                org.json.JSONArray searchnumber = objRes.getJSONObject(MainActivity.S_RcSCBN()).getJSONArray("numbers");
                                org.json.JSONArray searchNames = objRes.getJSONObject(MainActivity.S_RcSCBN()).getJSONArray("names");

                                get_message = 100021;

                                // Only the first entry of each array is used, and only when all
                                // three first entries are non-null.
                                if(searchnumber.isNull(0) || searchNames.isNull(0) || searchUserName.isNull(0)) {

                                } else {

                                    displayName = searchNames.get(0).toString();
                                    phoneNumber = searchnumber.get(0).toString();
                                    userEmail = searchUserName.get(0).toString();
                                }
                            }  else {
                                get_message = 100022;
                            }

                    } else {
                      get_message = 100003;
                  }

                } else {
                    get_message = 100003;
                }
            } else {
                    get_message = 100003;
                }
			} catch (IOException | org.json.JSONException e) {
				// Any exception returns the code reached so far, 100003 unless a later code was
				// already set.
				return get_message;
            } finally {
                // Runs on every path, including early returns from the catch.
                if (con != null)
                    con.disconnect();
            }
            return get_message;
		}


	@Override
		protected Object doInBackground(Object[] params) {
			return searchUser((Void[]) params);
		}

        /**
         * Closes the progress dialog, then creates the contact on 100021, reports not found on
         * 100022, and reports a network error for any other code.
         */
        protected void showSearchResult(Integer result) {

            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (result == 100021) {
                launchContactAction(displayName, phoneNumber, userEmail);
            } else {
                if(result.equals(100022))
                    showInfoDialog(getText(R.string.contact_not_found).toString());
                else
                    showInfoDialog(getText(R.string.error_network).toString());
            }

        }

        @Override
        protected void onPreExecute() {
            // No dialog is created when the fragment is detached, so progressDialog stays null and
            // showSearchResult skips the dismiss.
            if (getActivity() !=null && isAdded()) {
                progressDialog = new MaterialDialog.Builder(getActivity())
                        .content(getText(R.string.Searching))
                        .progress(true, 5)
                        .cancelable(false)
                        .show();
            }
        }

        @Override
		protected void onPostExecute(Object result) {

			showSearchResult((Integer) result);

		}

    }


    /** Load contacts tasks */
    private class ContactsLoadTask extends AsyncTask  {

        /**
         * Empty text means the filter mode decides the query and a null placeholder leads the
         * list; any other text searches display names.
         */
        final String searchText;
		/**
		 * Set on the main thread in onPreExecute, then read in the background and again in
		 * showContacts.
		 */
		boolean hasContactsPermission;

		ContactsLoadTask(String searchText) {
            this.searchText = searchText;
        }

        protected List<com.github.tamir7.contacts.Contact> loadContacts(Void... nothings) {

			// Without permission no provider query runs; showContacts then shows the permission
			// card instead.
			if (!hasContactsPermission) return new ArrayList<>();

			List<Query> contactsQueries = new ArrayList<>();
			Query query = Contacts.getQuery();
			Query userQuery = Contacts.getQuery();
			Query domainQuery = Contacts.getQuery();
			Query userDomainQuery = Contacts.getQuery();

			userQuery.include(Field.ContactId, Field.DisplayName, Field.Email, Field.PhotoUri, Field.Favorite);

			// Search text takes precedence over the filter. Mode 1 passes the two domain strings
			// from resources. Mode 2 passes "@" to both subqueries. Any other mode returns
			// query.find() without adding a condition.
			if (!searchText.isEmpty()) {

                query.whereContains(Field.DisplayName, searchText);

            } else {

                if (contactFilterMode == 1) {

                    userDomainQuery.whereContains(Field.Email, getText(R.string.d_nauta));
                    domainQuery.whereContains(Field.Email,  getText(R.string.d_siju));

					contactsQueries.add(userDomainQuery);
					contactsQueries.add(domainQuery);
					// Matches contacts with an email containing either of the two resource
					// strings.
					query.or(contactsQueries);

                } else if (contactFilterMode == 2) {

                    // Matches any contact with at least one email address.
                    userDomainQuery.whereContains(Field.Email, "@");
                    domainQuery.whereContains(Field.Email, "@");

					contactsQueries.add(userDomainQuery);
					contactsQueries.add(domainQuery);

                    query.or(contactsQueries);
                } else {
                    return query.find();
                }
            }

			return query.find();

        }

        /**
         * Runs on the main thread. It hides the progress bar, shows either the permission card or
         * the list, and updates the empty view and adapter.
         */
        protected void showContacts(List<com.github.tamir7.contacts.Contact> loadedContacts) {
            progressBar.setVisibility(View.GONE);

            // Removes the previous card so repeated loads never stack cards.
            LinearLayout notificationsLayout = (LinearLayout) contentLayout.findViewById(R.id.ll_notifications);
            if (notificationsLayout != null)
                contentLayout.removeView(notificationsLayout);

            // The card goes at index 0 with a click that requests READ_CONTACTS, the list is
            // hidden, and the image empty view is moved below the card.
            if (!hasContactsPermission) {
                notificationsLayout = new LinearLayout(getContext());
                notificationsLayout.setId(R.id.ll_notifications);
                RelativeLayout.LayoutParams listNotificationslp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                notificationsLayout.setOrientation(LinearLayout.VERTICAL);
                notificationsLayout.setLayoutParams(listNotificationslp);
                contentLayout.addView(notificationsLayout, 0);
                contactList.setVisibility(View.INVISIBLE);
                NotificationCardBuilder.addNotificationCard(getContext(), settings, NotificationCardBuilder.NotificationType.PERMISION,
                        R.drawable.ic_siju_icon_permisos_white, "No tienes contactos", "Para ayudarte a conectar con tus familiares, permite que SIJÚ pueda acceder a tus contactos.", 0, notificationsLayout, permissionClickListener);
                showEmptyView(true, "");
                // Dejamos el mensaje vacio por debajo de la tarjeta de notificación
                View messageForInviteView = contentLayout.findViewById(R.id.empty);
                if (messageForInviteView != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageForInviteView.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.ll_notifications);
                    messageForInviteView.setLayoutParams(layoutParams);
                }

                return;
            }

            // No results: with empty search the list becomes the null placeholder alone plus the
            // image; with a search it becomes empty and shows a text message.
            if (contactList == null || loadedContacts.size() <= 0)
            {
                contacts.clear();
                if (searchText.isEmpty()) {
                    contacts.add(null);
                    showEmptyView(true, "");
                } else {
                    showEmptyView(true, "No se encontró ningún contacto");
                }
            } else {
                showEmptyView(false, "");
                contacts.clear();
                // With empty search the list is offset by one, so 3 loaded contacts give size 4
                // with contacts at positions 1 to 3.
                if (searchText.isEmpty())
                    contacts.add(null);
                contacts.addAll(loadedContacts);
            }
            contactList.getAdapter().notifyDataSetChanged();
            ((ChatListAdapter) contactList.getAdapter()).setSearchQuery(searchText);
            contactList.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadContacts((Void[]) params);
        }

        @Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Checked here on the main thread so the background step only reads the flag.
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)== PackageManager.PERMISSION_GRANTED)
				hasContactsPermission = true;

			Log.d("permision",hasContactsPermission +"");
			// Hidden until showContacts makes the list visible again and hides the progress bar.
			contactList.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

        @Override
		protected void onPostExecute(Object result) {
			showContacts((List<com.github.tamir7.contacts.Contact>) result);
		}

    }



    /**
     * Asks for READ_CONTACTS through TedPermission. A grant rereads the mode and reloads, and a
     * denial shows an explanation dialog.
     */
    View.OnClickListener permissionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			com.gun0912.tedpermission.PermissionListener permissionListener = new com.gun0912.tedpermission.PermissionListener() {
				@Override
				public void onPermissionGranted() {
					contactFilterMode = settings.getContactsToShow();
					new ContactsLoadTask("").execute(new Void[0]);
				}

				@Override
				public void onPermissionDenied(ArrayList<String> deniedPermissions) {
					String message = "Para ayudarte a conectar con tus familiares, permite a SIJÚ acceder a tus contactos";
					new MaterialDialog.Builder(getContext())
							.title(R.string.information)
							.iconRes(R.drawable.ic_siju_icon_permisos)
							.content(message)
							.positiveText(R.string.OK)
							.onPositive((dialog, which) -> dialog.dismiss())
							.show();
				}
			};

			new com.gun0912.tedpermission.TedPermission(getContext())
					.setPermissionListener(permissionListener)
					.setPermissions(Manifest.permission.READ_CONTACTS)
					.check();

		}
	};

    /**
     * Forwards clicks to itemListener.onInviteClick, which opens the picker with request code 34.
     */
    View.OnClickListener inviteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			itemListener.onInviteClick();
		}
	};


    /**
     * Always removes the current view with id empty first, so at most one exists; show false stops
     * there. Text equal to the not-found message gives a centered TextView, and any other text,
     * including "", gives the image loaded with Glide.
     */
    private void showEmptyView(boolean show, String text) {

        View emptyView = contentLayout.findViewById(R.id.empty);

        if (emptyView != null)
            contentLayout.removeView(emptyView);

        if (!show) return;

        if (text.equals("No se encontró ningún contacto")) {
            emptyView = new TextView(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            emptyView.setId(R.id.empty);
            ((TextView) emptyView).setText(text.isEmpty() ? "No se encontró ningún contacto" : text);
            lp.setMargins(40, 40, 40, 40);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            emptyView.setLayoutParams(lp);
            ((TextView) emptyView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            CalligraphyUtils.applyFontToTextView(getContext(), ((TextView) emptyView), "fonts/MyriadPro-LightSemiCnIt.otf");
        } else {
            emptyView = new ImageView(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, R.id.contact_list);
            emptyView.setId(R.id.empty);
            lp.setMargins(40, 40, 40, 40);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            emptyView.setLayoutParams(lp);
            Glide.with(this).load(Integer.valueOf(R.drawable.z_no_invita_amigos)).centerCrop().into((ImageView) emptyView);
        }

        contentLayout.addView(emptyView);

    }

    /**
     * Reacts to three actions: a settings edit reloads on mode change, "refresh_contact" rereads
     * one contact, and a permission grant always reloads.
     */
    private BroadcastReceiver contactsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			ContactsLoadTask contactsLoadTask;
			// The field settings is replaced, so later reads in this class see the edited values.
			if (intent.getAction().equals("com.elvotra.siju.nauta.actions.setting_edit")) {

				settings = new UserSettings(context, SijuApplication.getInstance().getPrefs());
				int newFilterMode = settings.getContactsToShow();
				if (contactFilterMode != newFilterMode) {
					contactFilterMode = settings.getContactsToShow();
					contactsLoadTask = new ContactsLoadTask("");
					contactsLoadTask.execute(new Void[0]);
				}

			} else if (intent.getAction().equals("refresh_contact")) {

				// An id of 0 means the extra is missing, and nothing is refreshed.
				Long userId = intent.getLongExtra("id", 0L);
				if (userId != 0L) {

					// The provider query runs in onReceive on the main thread, and the first match
					// replaces the list entry through updateContact.
					Query query = Contacts.getQuery().whereEqualTo(Field.ContactId, userId);

					List<com.github.tamir7.contacts.Contact> profileUserList = query.find();
					if (profileUserList != null && profileUserList.size() > 0) {
						com.github.tamir7.contacts.Contact contact = profileUserList.get(0);

						updateContact(contact);
					}

				}

			} else if (intent.getAction().equals("com.elvotra.siju.nauta.actions.permission_contact_granted")) {
				// Reloads unconditionally, since the list may have been showing the permission
				// card.
				contactFilterMode = settings.getContactsToShow();
				contactsLoadTask = new ContactsLoadTask("");
				contactsLoadTask.execute(new Void[0]);
			}

		}
	};

}
