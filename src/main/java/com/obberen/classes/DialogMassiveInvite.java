/*
 * Dialog that lists phone contacts with an email address and lets the user invite one of them at a
 * time. The constructor shows the dialog, and 250 ms later init checks the READ_CONTACTS
 * permission. Once it is granted, onPermissionGranted reads the contacts, builds the adapter and
 * sends all addresses in one request; the reply marks the registered ones, and only then is the
 * adapter attached. Tapping a row's action view starts an invite through AccountManager, and the
 * dialog stays locked until processInviteResult and reEnableList release it.
 */
package com.obberen.classes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberen.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class DialogMassiveInvite
{
	private final String TAG = "DialogMassiveInvite";
	private Activity activity;
	private PhoneContactsAdapter phoneContactsAdapter;
	/**
	 * True from the start of an invite until its result arrives; while it is set, further row taps
	 * are ignored.
	 */
	private boolean isRunningInvite;
	private PermissionUtils permissionUtils;
	private View viewDialog;
	private Button buttonDone;

	/******************** constructor *******************/

	public DialogMassiveInvite(Activity activity, PermissionUtils permissionUtils, boolean cancelable, final Runnable jobOnClose)
	{
		Log.i(TAG,"================= DialogMassiveInvite ==================");

		this.activity = activity;
		this.permissionUtils = permissionUtils;

		viewDialog = activity.getLayoutInflater().inflate(R.layout.dialog_massive_invite ,null);

		// Every status view starts hidden; checkPermission, onPermissionGranted and the status
		// task later show whichever one applies.
		viewDialog.findViewById(R.id.no_permission).setVisibility(View.GONE);
		viewDialog.findViewById(R.id.progressBarMain).setVisibility(View.GONE);
		viewDialog.findViewById(R.id.no_contacts_with_email).setVisibility(View.GONE);
		viewDialog.findViewById(R.id.overlayConsumeClicks).setVisibility(View.GONE);

		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setView(viewDialog)
			.setPositiveButton(R.string.done, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// jobOnClose may be null, in which case Done only dismisses the dialog.
					if (jobOnClose!=null)
						jobOnClose.run();
				}
			})
			.create();
		dialog.setTitle(R.string.dialog_massive_invite_title);

		// A non-cancelable dialog ignores Back and outside taps, so Done is the only way to close
		// it.
		if (!cancelable)
		{
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}

		dialog.show();

		// getButton returns the button only after show(), so this line must stay after the show
		// call.
		buttonDone = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		buttonDone.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

		// initialize the contents shortly after the dialog is shown
		new Timer().schedule(new TimerTask()
			{@Override public void run() { activity.runOnUiThread(new Runnable() { public void run() { init(); } }); }}, 250);
	}

	/**
	 * Runs on the UI thread, because the Timer thread only posts it through runOnUiThread and
	 * views may only be touched from that thread.
	 */
	private void init()
	{
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
		RecyclerView recyclerViewContacts = viewDialog.findViewById(R.id.recyclerViewContacts);
		recyclerViewContacts.addItemDecoration(dividerItemDecoration);

		checkPermission();
	}

	//************* Permissions handling *************

	private String C_MAIN_PERMISSION = Manifest.permission.READ_CONTACTS;

	public void onPermissionGranted()
	{
		Log.i(TAG,"onPermissionGranted");

		viewDialog.findViewById(R.id.no_permission).setVisibility(View.GONE);
		// The progress bar is hidden again either below on an empty list or in
		// CheckFriendsStatusTask.onPostExecute.
		viewDialog.findViewById(R.id.progressBarMain).setVisibility(View.VISIBLE);

		ArrayList<PhoneContactsAdapter.PhoneContact> arrayList = getNameEmailDetails();
		// The adapter is created now but is attached to the RecyclerView only after the status
		// reply is parsed.
		phoneContactsAdapter = new PhoneContactsAdapter(activity,arrayList);
		phoneContactsAdapter.setImgActionClickListener(new View.OnClickListener() { public void onClick(View v) { contactImgActionClickListener(v); }});

		// request the status of all emails in one comma separated list
		if (arrayList.size()==0)
		{
			viewDialog.findViewById(R.id.no_contacts_with_email).setVisibility(View.VISIBLE);
			viewDialog.findViewById(R.id.progressBarMain).setVisibility(View.GONE);
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			for (PhoneContactsAdapter.PhoneContact rec : arrayList)
			{
				String email = rec.getEmail();
				if (sb.length()>0) sb.append(",");
				sb.append(email);
			}
			loadFriendsStatus(sb.toString());
		}
	}

	//************* Invite *************

	private void contactImgActionClickListener(View v)
	{
		if (isRunningInvite)
			return;

		// The cast expects the tapped view's tag to be the row's PhoneContact.
		final PhoneContactsAdapter.PhoneContact contact = (PhoneContactsAdapter.PhoneContact)v.getTag();
		final String email = contact.getEmail();

		Log.i(TAG,"contactImgActionClickListener: " + email);

		// disable the list and the other rows while the invite is running
		isRunningInvite = true;
		buttonDone.setEnabled(false);

		viewDialog.findViewById(R.id.recyclerViewContacts).setEnabled(false);
		// The overlay covers the content, so other rows can't be tapped while the invite runs.
		viewDialog.findViewById(R.id.overlayConsumeClicks).setVisibility(View.VISIBLE);

		// The tapped view is swapped for its row's progress bar, which is found through the parent
		// ViewGroup.
		v.setVisibility(View.GONE);
		ViewGroup vg = (ViewGroup)v.getParent();
		vg.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

		// Receives the chosen email here and null from reEnableList once the result is in.
		phoneContactsAdapter.disableAllRowsExceptCurrent(email);

		ParameterisedRunnable runnable = new ParameterisedRunnable(activity)
		{
			public void processResults(boolean actionSuccess, String errorDetails)
			{
				processInviteResult(actionSuccess,contact,errorDetails);
			}
		};

		AccountManager manager = AccountManager.getInitializedInstance();
		// reEnableList, reached through processResults, is the only place that clears
		// isRunningInvite and unlocks the dialog.
		manager.tryProcessInvitation(email,runnable).execute();
	}

	private void processInviteResult(boolean fullSuccess, PhoneContactsAdapter.PhoneContact contact, String message)
	{
		if (fullSuccess)
		{
			// A success with the reply "[ACCEPTED_AWAITING];" (case ignored) means the contact was
			// added directly, so no awaiting entry is stored; any other success counts as a sent
			// invitation, and a failure shows the message text itself.
			if (message.equalsIgnoreCase("[ACCEPTED_AWAITING];"))
				Toast.makeText(activity,R.string.new_contact_added,Toast.LENGTH_LONG).show();
			else
			{
				Toast.makeText(activity,R.string.invite_send_success,Toast.LENGTH_LONG).show();
				addAwaitingContact(contact.getEmail());
			}
		}
		else
			Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();

		// Runs for both outcomes, so a failed invite also unlocks the list; only a success marks
		// the row done.
		reEnableList(fullSuccess,contact);
	}

	private void addAwaitingContact(String email)
	{
		AccountManager manager = AccountManager.getInitializedInstance();

		// replace an existing contact with the same email by an awaiting one
		Contact contact = manager.getContactByEmail(email);
		// An earlier contact with this email is removed before addAwaitingContact, so it is
		// dropped rather than kept beside the new entry.
		if (contact!=null)
			manager.removeContact(contact,false);
		manager.addAwaitingContact(email);
	}

	private void reEnableList(boolean success, PhoneContactsAdapter.PhoneContact contact)
	{
		isRunningInvite = false;
		buttonDone.setEnabled(true);

		viewDialog.findViewById(R.id.recyclerViewContacts).setEnabled(true);
		viewDialog.findViewById(R.id.overlayConsumeClicks).setVisibility(View.GONE);

		if (success)
			contact.setDone();

		phoneContactsAdapter.disableAllRowsExceptCurrent(null);
	}

	//************* Permissions handling *************

	private void checkPermission()
	{
		Log.i(TAG,"checkPermission");

		// When the permission is granted, contacts load at once; otherwise it is requested and the
		// no-permission panel with its retry button is shown.
		if(permissionUtils.checkPermissionGranted(C_MAIN_PERMISSION))
			onPermissionGranted();
		else
		{
			permissionUtils.requestPermission(C_MAIN_PERMISSION,false);
			final View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override public void onClick(View v) { permissionUtils.requestPermission(C_MAIN_PERMISSION,true); } };
			viewDialog.findViewById(R.id.btnRetry).setOnClickListener(onClickListener);
			viewDialog.findViewById(R.id.no_permission).setVisibility(View.VISIBLE);
		}
	}

	//*************** importer functions **************

	private ArrayList<PhoneContactsAdapter.PhoneContact> getNameEmailDetails()
	{
		Log.i(TAG,"getNameEmailDetails - started");

		AccountManager manager = AccountManager.getInitializedInstance();
		ArrayList<PhoneContactsAdapter.PhoneContact> arrayList = new ArrayList<>();

		// to remove duplicates (same email address, with different contact id)
		HashSet<String> alreadyAdded = new HashSet<String>();

		ContentResolver cr = activity.getContentResolver();
		// Only rows with a non-null address are returned. Rows whose display name has no '@' come
		// first, then those whose name contains one, each group sorted by name and then by address
		// ignoring case.
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
			new String[] { ContactsContract.CommonDataKinds.Email._ID,
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.PHOTO_ID,
				ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID },
			ContactsContract.CommonDataKinds.Email.DATA + " IS NOT NULL", null,
			"CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
				+ ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", "
				+ ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE");

		if (cur.moveToFirst())
		{
			do
			{
				// Columns are read by their position in the projection: 1 is DISPLAY_NAME and 3 is
				// the address in DATA.
				String name = cur.getString(1);
				String emailAddress = cur.getString(3);

				// skip own email
				if (manager.getAccountEmail().equalsIgnoreCase(emailAddress))
					continue;
				if (alreadyAdded.add(emailAddress.toLowerCase()))
				{
					Contact contact = manager.getContactByEmail(emailAddress);
					PhoneContactsAdapter.PhoneContact rec = new PhoneContactsAdapter.PhoneContact(name,emailAddress);
					// Addresses already known to AccountManager are marked done at once.
					if (contact!=null)	rec.setDone();
					arrayList.add(rec);
				}
			}
			while (cur.moveToNext());
		}

		cur.close();

		Log.i(TAG,"getNameEmailDetails - done");

		return arrayList;
	}

	//*************** load friends status Async task **************

	public void loadFriendsStatus(String emails)
	{
		CheckFriendsStatusTask task = new CheckFriendsStatusTask();
		task.emailList = emails;
		task.execute();
	}

	private class CheckFriendsStatusTask extends ServerResponseAsyncTask
	{
		private String emailList;

		@Override
		protected void doInBackground()
		{
			// All values are URL-encoded, including the commas of the email list.
			String postData = "act=check_emails" +
				"&platf=" + Consts.C_PLATFORM_ID.toString() +
				"&guid=" + ServerResponse.util_UrlEncode(AccountManager.getInitializedInstance().getAccountGUID()) +
				"&emails=" + ServerResponse.util_UrlEncode(emailList);

			serverResponse.requestServerResult_POST(Consts.getURL_ManageInvitation(),postData);
		}

		@Override
		protected void onPostExecute()
		{
			// Only a successful reply that starts with "[OK];" is parsed; anything else shows a
			// communication error. The progress bar is hidden in both cases.
			if (serverResponse.isSuccess && serverResponse.response.startsWith("[OK];"))
				parseResponse(serverResponse.response);
			else
				Log.makeToastError(activity,ServerResponse.string_webserver_error_comm);

			viewDialog.findViewById(R.id.progressBarMain).setVisibility(View.GONE);
		}

		private void parseResponse(String response)
		{
			// Every newline-separated line goes to setEmailAsRegistered, including the first line
			// with its "[OK];" prefix.
			String[] parseLines = response.split("\n");
			for (String email : parseLines)
				phoneContactsAdapter.setEmailAsRegistered(email);

			RecyclerView recyclerViewContacts = viewDialog.findViewById(R.id.recyclerViewContacts);
			// The list gets its adapter and layout manager only here, so rows appear only after a
			// parsed reply.
			recyclerViewContacts.setAdapter(phoneContactsAdapter);
			recyclerViewContacts.setLayoutManager(new LinearLayoutManager(activity));
		}
	}

}
