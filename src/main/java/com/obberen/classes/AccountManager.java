/*
 * Keeps the signed-in account's state and an in-memory list that mixes full contacts, outgoing
 * invitations and received invitations, and turns the tagged text returned by the server into
 * changes to that list, to the settings and to HTML messages for display. Each server call is a
 * ServerResponseAsyncTask subclass: doInBackground builds a POST body, and onPostExecute reads
 * serverResponse and then either calls a ParameterisedRunnable callback or updates settings. The
 * list is written to SharedPreferences under numbered keys by saveContactsList and read back by
 * readContactsList. Ingestion calls saveContactsList after adding or removing entries. A single
 * instance is created by getInstanceInitialize and shared by all callers, and initMyTrack must run
 * before location points are appended to the own track.
 */
package com.obberen.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.obberen.R;
import com.obberen.ShareLocationService;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountManager {
    private static final String TAG = "AccountManager";
    //------------------------ single instance mechanism ------------
    private static AccountManager single_instance = null;
    /**
     * The constructor is private, so instances come only from getInstanceInitialize. It keeps the
     * given context and fetches the Settings instance that the account and preference methods
     * below read and write.
     */
    private AccountManager(Context applicationCtx) {
        this.applicationCtx = applicationCtx;
        settings = Settings.getInstanceInitialize(this.applicationCtx);
    }
    /**
     * Creates the shared instance on the first call. Later calls return that same instance and
     * ignore the context they pass, so the first caller's context is the one used for resources
     * and storage.
     */
    public static AccountManager getInstanceInitialize(final Context context) {if (single_instance == null) {single_instance = new AccountManager(context);} return single_instance;}
    /**
     * Returns null until getInstanceInitialize has run once, so any caller that can run before
     * that must check the result.
     */
    public static AccountManager getInitializedInstance() {return single_instance;}
    //---------------------------------------------------------------

    private ArrayList<Contact> contacts = new ArrayList<>();
    private Settings settings = null;
    private Context applicationCtx = null;
    /**
     * The own track recorded while sharing. It is null until initMyTrack runs, and
     * informSharingStopped sets it back to null.
     */
    private Track myOngoingTrack = null;
    /**
     * Only ingestLatestNewsFromServer sets this, when the server demands an update. Nothing in
     * this class clears it, and while it is true the optional-update check is skipped.
     */
    private boolean isNewVersionAvailable_Forced = false;  // mandatory
    /**
     * Set to true by ingestLatestNewsFromServer when an optional update is announced. This class
     * never sets it back to false.
     */
    public boolean runtime_isNewVersionAvailable = false;  // optional
    /**
     * HTML text built by ingestLatestNewsFromServer. It is reset to null at the start of each run
     * and extended by appendNotificationToShow, so after a run it holds only that run's messages,
     * or null if there were none.
     */
    public String runtime_ingestLatestNewsFromServer_notificationToShow = null;
    /**
     * Colour passed to Utils.html_encloseInColor for the email line of each notification. It is
     * read as is, including null when nothing has set it.
     */
    public String colorPaletteAlt = null;
    /**
     * Receives sharing events. While it is null, location updates are handed to MapHelper instead.
     */
    private INotifyOnEvent notifyOnEventListener = null;




    /**
     * Detaches the listener first, so location updates that arrive after the screen is gone take
     * the MapHelper path. It then asks every contact and the own track to clear their UI with
     * false as the argument. Contacts stay in the list.
     */
    public void cleanUpOnMainActivityExit() {
        setNotifyOnEventListener(null);

        for (Contact contact : contacts) {
            contact.cleanup_from_UI(false);
        }
        if (myOngoingTrack != null) {
            myOngoingTrack.fullClear(false);
        }
    }

    //---------------------- API through notifications ---------------------------------
    public void setNotifyOnEventListener(final INotifyOnEvent listener) {
        notifyOnEventListener = listener;
    }
    //--------------------------------------------------------------------


    //---------------------- account ---------------------------------------------
    public boolean isLoggedIn() {boolean result = settings.preferences_isLoggedIn; Log.i(TAG, "isLoggedIn: " + (result?"Y":"N")); return result;}
    public String getAccountName() {return settings.preferences_account_name;}
    public String getAccountEmail() {return settings.preferences_account_email;}
    public String getAccountGUID() {return settings.preferences_account_GUID;}
    public int getAccountID() {return settings.preferences_account_ID;}
    public boolean isNewAppVersion_Forced() {return isNewVersionAvailable_Forced;}

    /**
     * Marks the account as signed in, stores its identity fields, and writes them with
     * settings.save(), so isLoggedIn and the getters above return these values.
     */
    public void logInAs(final String account_GUID, final int account_ID, final String accountName, final String email) {
        settings.preferences_isLoggedIn = true;
        settings.preferences_account_GUID = account_GUID;
        settings.preferences_account_ID = account_ID;
        settings.preferences_account_name = accountName;
        settings.preferences_account_email = email;
        settings.save();
    }

    /**
     * Resets every account, sharing, token, public-sharing and delivery field, saves the settings,
     * and empties the in-memory contact list.
     */
    public void signOut() {
        settings.preferences_isLoggedIn = false;
        settings.preferences_account_GUID = "";
        settings.preferences_account_ID = 0;
        settings.preferences_account_name = "";
        settings.preferences_account_email = "";
        settings.preferences_sharing_isPendingStop = false;
        settings.preferences_firebaseToken = "";
        settings.preferences_publicSharing_uniqueName = "";
        settings.preferences_publicSharing_mode = "";
        settings.preferences_publicSharing_isEnabled = false;
        settings.preferences_publicSharing_aboutMe = "";
        settings.preferences_delivery_remaining_orders = 0;
        settings.save();
        contacts.clear();

        // These keys are also written straight to the preferences editor. num_contacts set to 0
        // makes the next readContactsList load no entries. The cleared token makes
        // acceptFirebaseToken upload the next token it gets after a new sign-in.
        SharedPreferences.Editor editor = settings.getSharedPreferencesEditor();
        editor.putInt("num_contacts", 0);
        editor.putBoolean("sharing_pending_stop", false);
        editor.putString("firebaseToken", "");
        editor.apply();
        settings.savePublicSharing();
    }
    //-----------------------------------------------------------------------

    //---------------------- contact ---------------------------------------
    public int getContactsCount() {return contacts.size();}

    /**
     * Counts the entries whose getType equals type. For example, a list with 2 full contacts and 1
     * outgoing invitation gives 2 for the full-contact type and 0 for a type that is absent.
     */
    public int getContactsCount(final int type) {
        int result = 0;
        for (Contact contact : contacts) {
            if (contact.getType() == type) { result ++; }
        }
        return result;
    }

    /**
     * Parses a complete profile response and appends what it finds to the current list without
     * clearing it first. Sections run in a fixed order: full contacts and invitations are added
     * first, so the account-status and disabled-sharing blocks, which look contacts up by id, can
     * find them. Extra data follows, and the list is saved at the end.
     */
    public void ingestFullProfile(final String fullProfile) {
        Log.i(TAG, "ingestFullProfile");
        // DOTALL lets the lazy group span lines. The group captures from after "[contact];" up to
        // and including the first "icon_data_end", so each match holds exactly one contact and
        // still ends with the marker that ingestSingleContactData stops on.
        Pattern mPattern = Pattern.compile("\\[contact];(.+?icon_data_end)", Pattern.DOTALL);
        Matcher mMatcher = mPattern.matcher(fullProfile);
        while (mMatcher.find()) {
            String singleContact_dataString = mMatcher.group(1);
            if (singleContact_dataString != null) {
                ingestSingleContactData(singleContact_dataString);
            }
        }

        //[my_invitation=<email>];
        mPattern = Pattern.compile("^\\[my_invitation=(.+)];$", Pattern.MULTILINE);
        // MULTILINE makes ^ and $ match at line boundaries, so a tag is taken only when it fills a
        // whole line. Each outgoing invitation becomes an awaiting entry that holds just the
        // email.
        mMatcher = mPattern.matcher(fullProfile);
        while (mMatcher.find()) {
            String email_to = mMatcher.group(1);
            Contact awaitingContact = new Contact(email_to);
            contacts.add(awaitingContact);
        }

        //[invitation_me: name=<name>; email=<email>];
        mPattern = Pattern.compile("^\\[invitation_me: name=(.+); email=(.+)];$", Pattern.MULTILINE);
        // Each received invitation adds an entry with name and email, exactly as listed, without
        // looking for an existing entry with that email.
        mMatcher = mPattern.matcher(fullProfile);
        while (mMatcher.find()) {
            String name_from = mMatcher.group(1);
            String email_from = mMatcher.group(2);
            Contact awaitingContact = new Contact(name_from, email_from);
            contacts.add(awaitingContact);
        }

        // status out of the normal contact data
        ingestAccountsStatus(fullProfile);


        //[disabled_sharing_to=42];
        mPattern = Pattern.compile("^\\[disabled_sharing_to=(.+)];$", Pattern.MULTILINE);
        // Each id is matched against the full contacts added above. An id not in the list is
        // skipped. A non-numeric id makes Integer.parseInt throw NumberFormatException out of this
        // method before the final save.
        mMatcher = mPattern.matcher(fullProfile);
        while (mMatcher.find()) {
            int id = Integer.parseInt(mMatcher.group(1));
            Contact contact = getContactByID(id);
            if (contact == null) {
                continue;  // unknown contact
            }
            contact.setSharingEnabled(false);
        }



        //[extra_data_begin];
        mPattern = Pattern.compile("\\[extra_data_begin];(.*)\\[extra_data_end];", Pattern.DOTALL);
        // DOTALL lets the group cover several lines. Because the group is greedy, it stretches
        // from the first begin marker to the last end marker, so the whole section comes through
        // as one match.
        mMatcher = mPattern.matcher(fullProfile);
        while (mMatcher.find()) {
            String dataString = mMatcher.group(1);
            if (dataString != null) {
                ingestExtraData(dataString);
            }
        }



        // ingestSingleContactData has already saved after each contact. This final save also
        // records the invitations and the disabled-sharing flags.
        saveContactsList();
    }




    //-----------------------------------------------------------------------------------------------    NEWS CHECK    ---------------------------
    public boolean ingestLatestNewsFromServer(final String fullCheckResponse) {
        // Processes a news response in this order: update flags, new invitations, typed
        // notifications, account status, tracks, then the delivery count. Returns true only when
        // an invitation or notification changed the list or produced a message; status, track and
        // delivery changes do not affect the result. Ids of handled notifications are reported to
        // the server once all of them have been processed.
        runtime_ingestLatestNewsFromServer_notificationToShow = null;

        Log.i(TAG, "ingestLatestNewsFromServer");

        // ids of the ingested notifications, reported back to the server
        StringBuilder ingestedNotificationIdList = new StringBuilder("-1");   // -1 is put as placeholder, to allow for dynamic comma construction


        Pattern mPattern;
        Matcher mMatcher;

        //[NEED_APP_UPDATE=<url>];
        mPattern = Pattern.compile("^\\[NEED_APP_UPDATE=(.+)];$", Pattern.MULTILINE);
        // A forced update is detected by the tag alone. The captured value is not used here.
        mMatcher = mPattern.matcher(fullCheckResponse);
        if (mMatcher.find()) {
            isNewVersionAvailable_Forced = true;
        }

        //[NEW_APP_VERSION_AVAILABLE];
        if (!isNewVersionAvailable_Forced) {    // optional is not used if there is a forcing var
            mPattern = Pattern.compile("^\\[NEW_APP_VERSION_AVAILABLE];$", Pattern.MULTILINE);
            mMatcher = mPattern.matcher(fullCheckResponse);
            if (mMatcher.find()) {
                runtime_isNewVersionAvailable = true;
            }
        }


        boolean hasNewInformation = false;

        // invitation
        //[invitation_me: name=<name>; email=<email>];
        mPattern = Pattern.compile("^\\[invitation_me: name=(.+); email=(.+)];$", Pattern.MULTILINE);
        // Received invitations are not duplicated: an existing entry with that email suppresses a
        // new one. The exception is a declined outgoing invitation to the same email, which is
        // replaced by the received invitation.
        mMatcher = mPattern.matcher(fullCheckResponse);
        while (mMatcher.find()) {
            String name_from = mMatcher.group(1);
            String email_from = mMatcher.group(2);

            // The lookup ignores letter case, so two email strings that differ only in case count
            // as the same person.
            Contact awaitingContact = getContactByEmail(email_from);
            if ((awaitingContact != null) && (awaitingContact.getType() == Contact.C_CONTACT_TYPE_MY_AWAITING) && (awaitingContact.getDeclined())) {
                // special case (I sent invite -> declined -> I receive invite from the same person)
                //   -> the declined outgoing invitation is replaced by the received one
                Log.w(TAG, "invitation_me: special case (I sent invite -> declined -> I receive invite from the same person)");
                contacts.remove(awaitingContact);
                awaitingContact = null;
            }

            if (awaitingContact == null) {
                awaitingContact = new Contact(name_from, email_from);
                contacts.add(awaitingContact);
                // Name and email are HTML-escaped before being embedded, because the notification
                // string is HTML. The email line is coloured with colorPaletteAlt.
                String notification_content = (htmlText(name_from) + "<br>" + Utils.html_encloseInColor(htmlText(email_from), colorPaletteAlt));
                appendNotificationToShow("<b>" + applicationCtx.getString(R.string.fcm_notification_invitation_title) + ":</b><br>" + notification_content);
                hasNewInformation = true;
            } else {
                Log.i(TAG, "ignoring invitation from (" + email_from + ") because it is already received.");
            }
        }
        // Saving here keeps the new invitations persisted even if a later notification block fails
        // while being parsed.
        if (hasNewInformation) {
            saveContactsList();
        }


        // notifications
        //[notification: id=75; type=PROFILE_UPDATED; email_from=<email>];
        //... single contact data
        //icon_data_end
        //[/notification];
        // then mark them as ingested
        mPattern = Pattern.compile("\\[notification: id=(.+?); type=(.+?); email_from=(.+?)];(.*?)\\[/notification];", Pattern.DOTALL);
        // Each block yields an id, a type, a sender email and the body up to "[/notification];".
        // The lazy groups stop at the first separators and at the first closing tag, so blocks are
        // matched one at a time. For PROFILE_UPDATED and INVITATION_ACCEPTED, the body is contact
        // data in the same row format as a "[contact];" block.
        mMatcher = mPattern.matcher(fullCheckResponse);
        while (mMatcher.find()) {
            // Only notifications that set this flag are reported back as ingested. An unknown type
            // leaves it false, so its id is not sent.
            boolean mustMarkAsIngested = false;

            int not_id = Integer.parseInt(mMatcher.group(1));
            String not_type = mMatcher.group(2);
            String not_email_from = mMatcher.group(3);
            String contact_data = mMatcher.group(4);


            Log.i(TAG, "process notification (id=" + not_id + ") type = " + not_type);
            // Looked up once, before the type checks, by email ignoring case. It is null when no
            // entry has that email.
            Contact not_contact = getContactByEmail(not_email_from);
            //-----------------------------------------
            if (not_type.contentEquals("PROFILE_UPDATED")) {    // new picture and/or new name OF A CONTACT
                // remove then add
                if (not_contact == null) {
                    Log.w(TAG, "PROFILE_UPDATED (" + not_email_from + "), but existing contact not found -> skip !!!");
                    mustMarkAsIngested = true;
                } else {
                    String oldName = not_contact.getName();
                    // A profile update is done as remove and re-add. The old entry and its UI are
                    // dropped, and a new Contact is built from the body, which also saves its icon
                    // under the id's file name. The new entry sits at the end of the list until
                    // the next getSectionedContacts sort.
                    fullRemoveContact(not_contact);

                    ingestSingleContactData(contact_data);
                    // replaceAll wraps everything between the first and last "@" of the resource
                    // text in bold, then %1% receives the escaped old name. For example, a
                    // resource "@%1%@ updated" with old name Ann becomes "<b>Ann</b> updated".
                    String notification_content = applicationCtx.getString(R.string.notification_contact_changed_profile).replaceAll("@(.+)@", "<b>$1</b>")
                            .replace("%1%", htmlText(oldName));
                    appendNotificationToShow(notification_content);

                    mustMarkAsIngested = true;
                    hasNewInformation = true;
                }


                //-----------------------------------------
            } else if (not_type.contentEquals("INVITATION_ACCEPTED")) {
                // remove outgoing invite if exists, then add contact as full contact

                if (not_contact == null) {
                    Log.w(TAG, "INVITATION_ACCEPTED (" + not_email_from + "), but outgoing invitation not found -> ok");
                    // ...to proceed with accept anyway
                } else {
                    // Any existing outgoing invitation is removed first, so the accepted contact
                    // does not appear twice.
                    fullRemoveContact(not_contact);
                }

                ingestSingleContactData(contact_data);
                // Looked up again by email, because ingestSingleContactData adds the new Contact
                // without returning it.
                Contact not_contact_newlyAdded = getContactByEmail(not_email_from);
                String notification_content = (htmlText(not_contact_newlyAdded.getName()) + "<br>" +
                        Utils.html_encloseInColor(htmlText(not_contact_newlyAdded.getEmail()), colorPaletteAlt));
                appendNotificationToShow("<b>" + applicationCtx.getString(R.string.notification_my_invitation_accepted) + ":</b><br>" + notification_content);

                mustMarkAsIngested = true;
                hasNewInformation = true;


                //-----------------------------------------
            } else if (not_type.contentEquals("INVITATION_REJECTED")) {
                // prepare message to be displayed in a window, then mark as notification ingested
                if (not_contact == null) {
                    Log.w(TAG, "INVITATION_REJECTED (" + not_email_from + "), but outgoing invitation not found -> ok");
                    mustMarkAsIngested = true;
                } else if (not_contact.getType() == Contact.C_CONTACT_TYPE_MY_AWAITING) {  // only an outgoing invitation can be declined
                    not_contact.markOutgoingAsDeclined();

                    String notification_content = Utils.html_encloseInColor(htmlText(not_contact.getEmail()), colorPaletteAlt);
                    appendNotificationToShow("<b>" + applicationCtx.getString(R.string.notification_my_invitation_rejected) + ":</b><br>" + notification_content);

                    mustMarkAsIngested = true;
                    hasNewInformation = true;
                } else {
                    mustMarkAsIngested = true;
                }


                //-----------------------------------------
            } else if (not_type.contentEquals("CONTACT_REMOVED_YOU")) {
                if (not_contact != null) {
                    // The entry is removed from the list and its UI is cleared, but the local
                    // Contact object is still read afterwards for the message text.
                    fullRemoveContact(not_contact);

                    String notification_content = (htmlText(not_contact.getName()) + "<br>" +
                            Utils.html_encloseInColor(htmlText(not_contact.getEmail()), colorPaletteAlt));
                    appendNotificationToShow("<b>" + applicationCtx.getString(R.string.notification_contact_removed_me) + ":</b><br>" + notification_content);

                    mustMarkAsIngested = true;
                    hasNewInformation = true;
                } else {
                    Log.w(TAG, "CONTACT_REMOVED_YOU (" + not_email_from + "), but existing contact not found -> ok");
                    mustMarkAsIngested = true;
                }



                //-----------------------------------------
            } else {
                // Unknown types are only logged. Nothing changes and the id is not reported.
                Log.w(TAG, "unknown notification type: " + not_type + ", id = " + not_id);
            }


            // The leading "-1" lets every id be appended with its separator in front, so no
            // trailing comma has to be trimmed.
            if (mustMarkAsIngested) {
                // construct requests, delimeter first
                ingestedNotificationIdList.append(", ");
                ingestedNotificationIdList.append(not_id);
            }
        }
        // Saved once after all notifications, and only if at least one of them changed the list or
        // added a message.
        if (hasNewInformation) {
            saveContactsList();
        }

        // mark all as ingested, provided that they were added to list
        String ingestedNotificationIdList_preparedForSubmit = ingestedNotificationIdList.toString();
        // With notifications 75 and 80 handled, the list reads "-1, 75, 80" and is sent. If none
        // was handled, it is still exactly "-1" and no request is made.
        if (!ingestedNotificationIdList_preparedForSubmit.contentEquals("-1")) {
            markNotificationsAsIngested(ingestedNotificationIdList_preparedForSubmit);
        }



        // refresh location info here, clear existing from map
        ingestAccountsStatus(fullCheckResponse);


        // refresh track info here
        //[track_data: id_account=42];
        // ...data
        //[/track_data];
        mPattern = Pattern.compile("\\[track_data: id_account=(.+?)];(.*?)\\[/track_data];", Pattern.DOTALL);
        // The account status above must run before these track blocks. It resets every listed
        // contact's track to null and refreshes the extra attributes that this step reads for the
        // last known position. Each track is attached to the contact with that account id, and
        // unknown ids are skipped.
        mMatcher = mPattern.matcher(fullCheckResponse);
        while (mMatcher.find()) {
            int id_account = Integer.parseInt(mMatcher.group(1));
            String trackData = mMatcher.group(2);
            Contact contact = getContactByID(id_account);
            if (contact == null) {
                continue;  // unknown contact
            }

            Track track = new Track(trackData);
            // A contact whose status block was empty has no last known position to append.
            if (track.getPointsCount() > 0 && contact.getExtraAttributes() != null) {
                // append the last known position if the track does not end there
                ContactExtraAttributes extraAttrs = contact.getExtraAttributes();
                // If the track's last point differs from the last known coordinate in latitude or
                // longitude, that coordinate is recorded as one more point, so the drawn track
                // reaches the current position. For example, a track ending at (1.0, 2.0) with a
                // known position of (1.0, 2.5) gets one extra point. The comparison is exact, so
                // any difference counts.
                LatLng lastTrackPoint = track.getLastPoint();
                LatLng lastActualPoint = extraAttrs.last_known_coord_latLng;
                if ((lastTrackPoint.latitude != lastActualPoint.latitude) || (lastTrackPoint.longitude != lastActualPoint.longitude)) {
                    // The provider string only labels this constructed Location; only its latitude
                    // and longitude are set.
                    Location lastKnownPoint = new Location("manual_provider");
                    lastKnownPoint.setLatitude(lastActualPoint.latitude);
                    lastKnownPoint.setLongitude(lastActualPoint.longitude);
                    track.recordPoint(lastKnownPoint);
                }
            }
            // The track is set even when it has no points, replacing the null left by the status
            // step.
            contact.setNewTrack(track);
        }




        // delivery section
        mPattern = Pattern.compile("^\\[delivery_remaining_orders=(.+)];$", Pattern.MULTILINE);
        mMatcher = mPattern.matcher(fullCheckResponse);
        if (mMatcher.find()) {
            // The count is written through savePublicSharing only when it differs from the stored
            // one.
            int new_delivery_remaining_orders = Integer.parseInt(mMatcher.group(1));
            if (new_delivery_remaining_orders != settings.preferences_delivery_remaining_orders) {
                settings.preferences_delivery_remaining_orders = new_delivery_remaining_orders;
                settings.savePublicSharing();
            }
        }



        return hasNewInformation;
    }

    /**
     * Clears the contact's UI with true, then drops it from the list. It does not save; callers
     * save once after their batch.
     */
    private void fullRemoveContact(final Contact contact) {
        contact.cleanup_from_UI(true);
        contacts.remove(contact);
    }



    /**
     * Escapes HTML special characters. A null input is returned as null.
     */
    private static String htmlText(final String text) {
        return (text == null) ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Joins messages with a blank HTML line: "A" followed by "B" gives "A<br><br>B". A null or
     * empty current value is replaced rather than prefixed.
     */
    private void appendNotificationToShow(final String newLine) {
        if (runtime_ingestLatestNewsFromServer_notificationToShow == null || runtime_ingestLatestNewsFromServer_notificationToShow.isEmpty()) {
            runtime_ingestLatestNewsFromServer_notificationToShow = newLine;
        } else {
            runtime_ingestLatestNewsFromServer_notificationToShow += "<br><br>" + newLine;
        }
    }

    /**
     * Handles the extra-data section line by line. Blank lines and unknown keys are ignored.
     */
    private void ingestExtraData(final String data) {
        String[] dataRows = data.split("\n");
        for (String dataRow_raw : dataRows) {
            String dataRow = dataRow_raw.trim();
            if (dataRow.isEmpty()) {
                continue;
            }
            if (dataRow.startsWith("public_sharing=")) {
                //public_sharing=0:tracks_rude:apple/this is a cool
                //line 2
                Pattern mPattern = Pattern.compile("public_sharing=(.):(.+):(.+?)\\/(.*)", Pattern.DOTALL);
                // Only a row that matches the whole pattern is applied. For example,
                // "public_sharing=1:tracks:nick/hi\tall" gives enabled true, mode "tracks", unique
                // name "nick" and about text "hi", a line break, then "all". Tabs stand in for
                // line breaks in the about text because the section is split at real newlines. Any
                // first character other than "1" means disabled.
                Matcher mMatcher = mPattern.matcher(dataRow);
                if (mMatcher.matches()) {
                    settings.preferences_publicSharing_isEnabled = mMatcher.group(1).equalsIgnoreCase("1");
                    settings.preferences_publicSharing_mode = mMatcher.group(2);
                    settings.preferences_publicSharing_uniqueName = mMatcher.group(3);
                    String aboutMe = mMatcher.group(4);
                    if (aboutMe != null) {
                        aboutMe = aboutMe.replaceAll("\t", "\n");
                    }
                    settings.preferences_publicSharing_aboutMe = aboutMe;
                    settings.savePublicSharing();
                }

            } else if (dataRow.startsWith("pending_orders=")) {
                //pending_orders=orderid-dt1:ProductColor:ProductSize:name:shipaddress,...
                String serializedPendingList = dataRow.substring("pending_orders=".length());
                // Everything after the key is handed to OrderDeliveryManager.savePendingList
                // unparsed.
                OrderDeliveryManager.savePendingList(applicationCtx, serializedPendingList);
            }
        }
    }


    /**
     * Used by both full-profile and news ingestion. For each known account it sets the online
     * status and clears the current track. A block with an empty body also clears the extra
     * attributes and the contact's UI; otherwise new ContactExtraAttributes are parsed from the
     * body. Ids not in the list are skipped.
     */
    private void ingestAccountsStatus(final String fullOrNewsResponse) {
        Pattern mPattern = Pattern.compile("\\[account_status: id_account=(.+?); online=(.+?)];(.*?)\\[/account_status];", Pattern.DOTALL);
        Matcher mMatcher = mPattern.matcher(fullOrNewsResponse);
        while (mMatcher.find()) {
            int id_account = Integer.parseInt(mMatcher.group(1));
            // Only the exact text "1" means online; any other value means offline.
            boolean status_isOnline = mMatcher.group(2).equals("1");
            String extraData = mMatcher.group(3);
            Contact contact = getContactByID(id_account);
            if (contact == null) {
                continue;  // unknown contact
            }
            contact.setOnlineStatus(status_isOnline ? Contact.OnlineStatus.ONLINE : Contact.OnlineStatus.OFFLINE);
            contact.setNewTrack(null);
            // extra data
            if (extraData != null)
                extraData = extraData.trim();
            if ((extraData == null) || (extraData.isEmpty())) {
                contact.setExtraAttributes(null);    // cleanup
                contact.cleanup_from_UI(true);    // to be sure
                continue;
            }
            contact.setExtraAttributes(new ContactExtraAttributes(extraData));
        }
    }




    /**
     * Parses one contact block of key=value rows: id, name and email, and then, after a row
     * starting with "icon_data:", every further row is icon base64 until the "icon_data_end" row.
     * Missing keys keep their defaults of 0 and empty text. The icon is saved as a file named
     * after the id, so id 42 gives "42.jpg". The new full contact, with sharing enabled, is
     * appended, and the whole list is saved.
     */
    public void ingestSingleContactData(final String singleContact_dataString) {
        StringBuilder iconBase64_accumulator = new StringBuilder();
        boolean isLoadingIcon = false;
        int id = 0;
        String name = "";
        String email = "";
        String iconBase64 = "";

        String[] singleContact_dataStringRows = singleContact_dataString.split("\n");


        for (String singleContact_dataString_row_nontrimmed : singleContact_dataStringRows) {
            String singleContact_dataString_row = singleContact_dataString_row_nontrimmed.trim();

            if (singleContact_dataString_row.isEmpty()) { continue; }

            // The end marker is checked before the icon branch, so it is never appended to the
            // icon data. Any rows after it are ignored.
            if (singleContact_dataString_row.contentEquals("icon_data_end")) {
                iconBase64 = iconBase64_accumulator.toString();
                break;
            }


            if (isLoadingIcon) {
                // Rows are trimmed before this point, and base64 lines are joined with no
                // separator, giving one continuous string.
                iconBase64_accumulator.append(singleContact_dataString_row);
            } else {
                if (singleContact_dataString_row.startsWith("id=")) {
                    // A non-numeric id throws NumberFormatException, and no contact is added.
                    id = Integer.parseInt(singleContact_dataString_row.substring("id=".length()));
                } else if (singleContact_dataString_row.startsWith("name=")) {
                    name = singleContact_dataString_row.substring("name=".length());
                } else if (singleContact_dataString_row.startsWith("email=")) {
                    email = singleContact_dataString_row.substring("email=".length());
                } else if (singleContact_dataString_row.startsWith("icon_data:")) {
                    // icon lines follow until "icon_data_end"
                    isLoadingIcon = true;
                }
            }
        }

        // construct and save decoded icon
        Utils.saveBase64ImageToDisk(applicationCtx, iconBase64, id + ".jpg");

        // construct and add contact
        Contact contact = new Contact(applicationCtx, id, name, email, true);    // true = default for sharing, can be disabled on server side
        contacts.add(contact);
        saveContactsList();
        Log.i(TAG, "Added contact: id, name, email = " + id + ", " + name + ", " + email);
    }

    /**
     * Adds an outgoing invitation that holds only the email, and saves the list at once.
     */
    public void addAwaitingContact(final String email) {
        Contact awaitingContact = new Contact(email);
        contacts.add(awaitingContact);
        saveContactsList();
    }

    /**
     * The save flag lets a caller remove several entries and write the list only once.
     */
    public void removeContact(final Contact contact, boolean save) {
        contacts.remove(contact);
        if (save) {
            saveContactsList();
        }
    }


    /**
     * Returns the first entry whose email matches ignoring case, or null. Server messages are tied
     * to entries this way.
     */
    public Contact getContactByEmail(String email) {
        for (Contact contact : contacts) {
            if (contact.getEmail().equalsIgnoreCase(email)) { return contact; }
        }

        return null;
    }

    /**
     * Returns the first entry with that id, or null.
     */
    public Contact getContactByID(int id) {
        for (Contact contact : contacts) {
            if (contact.getId() == id) { return contact; }
        }

        return null;
    }


    // source = sharedpreferences
    public void readContactsList() {
        // Loads only when the list is empty, so a second call, or a call after ingestion, keeps
        // the in-memory entries. Keys are numbered from 1, as in "list_contact_1_type", up to
        // num_contacts.
        if (contacts.size() > 0) {
            Log.i(TAG, "readContactsList: already preloaded, numContacts = " + contacts.size());
            return;
        }

        SharedPreferences sharedPreferences = settings.getSharedPreferences();
        int numContacts = sharedPreferences.getInt("num_contacts", 0);
        Log.i(TAG, "readContactsList: numContacts = " + numContacts);

        String basePrefix;
        for (int i = 1; i <= numContacts; i++) {
            basePrefix = "list_contact_" + i + "_";

            int    type        = sharedPreferences.getInt(basePrefix + "type", 0);
            int    id          = sharedPreferences.getInt(basePrefix + "id", 0);
            String name        = sharedPreferences.getString(basePrefix + "name", "");
            String email       = sharedPreferences.getString(basePrefix + "email", "");
            boolean isDeclined = sharedPreferences.getBoolean(basePrefix + "declined", false);
            boolean sharingEnabled = sharedPreferences.getBoolean(basePrefix + "sharing_enabled", true);

            // Type 0 is the getInt default, so an entry without a stored type is skipped. A stored
            // type that matches none of the three branches below leaves newListItem null and is
            // skipped as well.
            if (type == 0) {
                Log.e(TAG, "readContactsList: unknown type = " + type);
                continue;
            }

            Contact newListItem = null;
            if (type == Contact.C_CONTACT_TYPE_MY_AWAITING) {  // my outgoing invitation
                newListItem = new Contact(email);
                if (isDeclined) {
                    newListItem.markOutgoingAsDeclined();
                }
            } else if (type == Contact.C_CONTACT_TYPE_AWAITING_ME) {  // invitation received
                newListItem = new Contact(name, email);
            } else if (type == Contact.C_CONTACT_TYPE_CONTACT) {  // complete contact
                newListItem = new Contact(applicationCtx, id, name, email, sharingEnabled);
            }
            if (newListItem != null) {
                // Extra attributes are read from the same numbered prefix for every restored
                // entry.
                ContactExtraAttributes contactExtraAttributes = new ContactExtraAttributes(sharedPreferences, basePrefix);
                newListItem.setExtraAttributes(contactExtraAttributes);
                contacts.add(newListItem);
            }
        }
    }


    /**
     * Writes num_contacts and entries 1 to n in list order, each with its extra attributes,
     * through ContactExtraAttributes.save. Entries above n left over from a longer list stay in
     * the preferences but are never read, because readContactsList stops at num_contacts. apply()
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    public void saveContactsList() {
        SharedPreferences.Editor editor = settings.getSharedPreferencesEditor();

        editor.putInt("num_contacts", contacts.size());
        String basePrefix;
        int counter = 0;
        for (Contact contact : contacts) {
            counter ++;
            basePrefix = "list_contact_" + counter + "_";

            editor.putInt(basePrefix + "type", contact.getType());
            editor.putInt(basePrefix + "id", contact.getId());
            editor.putString(basePrefix + "name", contact.getName());
            editor.putString(basePrefix + "email", contact.getEmail());
            editor.putBoolean(basePrefix + "declined", contact.getDeclined());
            editor.putBoolean(basePrefix + "sharing_enabled", contact.getSharingEnabled());

            // save extra data
            ContactExtraAttributes contactExtraAttributes = contact.getExtraAttributes();
            ContactExtraAttributes.save(contactExtraAttributes, editor, basePrefix);
        }
        editor.apply();
    }

    // keeps origin to single data set
    public ArrayList<Contact> getContacts() {
        // Returns the live list, not a copy, so changes made by callers affect this manager and
        // what saveContactsList writes.
        return contacts;
    }


    // sectioned data, in the contacts area
    public ArrayList<Object> getSectionedContacts() {
        // Sorts the live list in place by type value ascending. Within full contacts, those with
        // sharing enabled come before disabled ones, and each group is ordered by name. Outgoing
        // invitations are ordered by name and received ones by email. compareTo is case-sensitive,
        // so uppercase initials sort before lowercase ones.
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact compare1, Contact compare2) {
                int type1 = compare1.getType();
                int type2 = compare2.getType();

                if (type1 < type2) {return -1;} else if (type1 > type2) {return 1;}

                if (type1 == Contact.C_CONTACT_TYPE_CONTACT) {  // complete contacts
                    // sort by enabled for sharing, then by name
                    boolean isEnabled1 = compare1.getSharingEnabled();
                    boolean isEnabled2 = compare2.getSharingEnabled();
                    if (isEnabled1 && !isEnabled2) {return -1;} else if (!isEnabled1 && isEnabled2) {return 1;}
                    return compare1.getName().compareTo(compare2.getName());
                } else if (type1 == Contact.C_CONTACT_TYPE_MY_AWAITING) {  // my outgoing invitations
                    return compare1.getName().compareTo(compare2.getName());
                } else { // invitations received
                    return compare1.getEmail().compareTo(compare2.getEmail());
                }
            }
        });

        // The result alternates section-title strings and Contact objects, in the order full
        // contacts, received, outgoing. A section with no entries gets an empty string after its
        // title, for example [title1, A, B, title2, "", title3, C] when nothing was received.
        ArrayList<Object> groupedList = new ArrayList<>();

        // type = contacts
        getSectionedContacts_sectionByType(applicationCtx.getString(R.string.contact_section_contact), groupedList, Contact.C_CONTACT_TYPE_CONTACT);
        // Numbers the full contacts 0, 1, 2 and so on in their sorted order. Entries of other
        // types keep whatever runtime order id they had.
        int currentIndex = 0;
        for (Contact contact : contacts) {
            if (contact.getType() == Contact.C_CONTACT_TYPE_CONTACT) {
                contact.setRuntimeOrderId(currentIndex);
                currentIndex ++;
            }
        }

        // type = additional
        getSectionedContacts_sectionByType(applicationCtx.getString(R.string.contact_section_awaiting_me), groupedList, Contact.C_CONTACT_TYPE_AWAITING_ME);
        getSectionedContacts_sectionByType(applicationCtx.getString(R.string.contact_section_my_awaiting), groupedList, Contact.C_CONTACT_TYPE_MY_AWAITING);

        return groupedList;
    }

    /**
     * Appends the title, then every entry of targetType in the current list order.
     */
    private void getSectionedContacts_sectionByType(final String sectionTitle, ArrayList<Object> groupedList, final int targetType) {
        groupedList.add(sectionTitle);
        int foundContact = 0;
        for (Contact contact : contacts) {
            if (contact.getType() == targetType) {
                foundContact ++;
                groupedList.add(contact);
            }
        }
        if (foundContact == 0) {
            groupedList.add("");
        }
    }
    //-----------------------------------------------------------------------------------




    public void initMyTrack() {
        // Starts a new own track stamped with the current time. It must run before
        // sharingOngoing_appendToMyTrack.
        myOngoingTrack = new Track(new Date());
    }

    /**
     * Forwards the new position to the listener. With no listener attached, MapHelper keeps it
     * instead.
     */
    public void sharingOngoing_myLocationChanged(final Location myCurrentLocation) {
        if (notifyOnEventListener != null) {
            notifyOnEventListener.processEventNotification(INotifyOnEvent.EventType.SHARING_MY_LOCATION_CHANGED
                    , myCurrentLocation);
        } else {
            // no listener attached: keep the location for the UI
            MapHelper.saveUILocationsDuringBackgroundSharing(myCurrentLocation);
        }
    }

    /**
     * In TRACK mode each point is recorded with recordPoint; in TAIL mode it goes through
     * recordPointAndCut. The event type tells the listener which of these happened. In any other
     * mode, no point is recorded and eventType stays null. initMyTrack must have run for the first
     * two modes.
     */
    public void sharingOngoing_appendToMyTrack(final Location myCurrentLocation) {
        INotifyOnEvent.EventType eventType = null;
        if (ShareLocationService.runtime_sharingMode == ShareLocationService.SharingMode.TRACK) {
            myOngoingTrack.recordPoint(myCurrentLocation);
            eventType = INotifyOnEvent.EventType.SHARING_MY_TRACK_NEW_POINT_ADDED;
        } else if (ShareLocationService.runtime_sharingMode == ShareLocationService.SharingMode.TAIL) {
            myOngoingTrack.recordPointAndCut(myCurrentLocation);
            eventType = INotifyOnEvent.EventType.SHARING_MY_TAIL_NEW_POINT_ADDED;
        }

        if (notifyOnEventListener != null) {
            notifyOnEventListener.processEventNotification(eventType
                    , myCurrentLocation);
        } else {
            // no listener attached: keep the location for the UI
            MapHelper.saveUILocationsDuringBackgroundSharing(myCurrentLocation);
        }
    }

    public Track getMyOngoingTrack() { return myOngoingTrack; }



    //--------------------------------------------------------------------- ONLINE SERVICE INTERACTION --------------------------------
    public void trySendInvitationMessage(Activity currentActivity) {
        Log.i(TAG, "trySendInvitationMessage");
        // Builds the share text by putting the account email in place of "@1@" and opens the
        // system chooser, so the user picks the app to send it with. No server call is made.
        String message = applicationCtx.getString(R.string.invitation_message).replace("@1@", this.getAccountEmail());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        currentActivity.startActivity(Intent.createChooser(intent, null));
    }
    //---------------------------------------------------------------------------------------


    // the task is returned not started, the caller executes it
    public ProcessSendInvitationTask tryProcessInvitation(String otherEmail, ParameterisedRunnable callback) {
        // The task is created and given its callback but not executed; the caller must call
        // execute.
        ProcessSendInvitationTask task = new ProcessSendInvitationTask(otherEmail);
        task.setCallback(callback);
        return task;
    }

    //----------------------------------
    public class ProcessSendInvitationTask extends ServerResponseAsyncTask {
        private String otherEmail;

        private ProcessSendInvitationTask(final String otherEmail) {
            this.otherEmail = otherEmail;
        }

        @Override
        protected void doInBackground() {
            // Sends an invite action with the URL-encoded account GUID and target email, plus the
            // language string resource.
            String postData = "act=invite" +
                    "&platf=" + Consts.C_PLATFORM_ID.toString() +
                    "&guid=" + ServerResponse.util_UrlEncode(getAccountGUID()) +
                    "&email=" + ServerResponse.util_UrlEncode(otherEmail) +
                    "&lang=" + applicationCtx.getString(R.string.lang);
            serverResponse.requestServerResult_POST(Consts.getURL_ManageInvitation(), postData);
        }

        @Override
        protected void onPostExecute() {
            // Maps the server's leading tag to a result. Both sent cases report success with the
            // same message. An existing invitation or connection reports failure with its own
            // message. An accepted awaiting invitation adds the contact and returns the tag
            // itself, so the caller can tell this case apart. Any other reply, or a transport
            // failure, reports failure with an error text.
            boolean outputSuccess = true;
            String outputData = null;

            if (serverResponse.isSuccess) {
                if (serverResponse.response.startsWith("[SENT_TO_NOT_YET_REGISTERED];")) {
                    outputData = applicationCtx.getString(R.string.invite_send_success);
                } else if (serverResponse.response.startsWith("[SENT_TO_REGISTERED];")) {
                    outputData = applicationCtx.getString(R.string.invite_send_success);
                } else if (serverResponse.response.startsWith("[INVITATION_ALREADY_EXISTS];")) {
                    outputSuccess = false;
                    outputData = applicationCtx.getString(R.string.invitation_already_exists);
                } else if (serverResponse.response.startsWith("[ALREADY_CONNECTED];")) {
                    outputSuccess = false;
                    outputData = applicationCtx.getString(R.string.invitation_already_connected);
                } else if (serverResponse.response.startsWith("[ACCEPTED_AWAITING];")) {
                    // ingest contact here
                    String singleContact_dataString = serverResponse.response.substring("[ACCEPTED_AWAITING];".length());
                    // The text after the tag uses the contact-block row format, so
                    // ingestSingleContactData adds the contact and saves the list.
                    ingestSingleContactData(singleContact_dataString);
                    outputData = "[ACCEPTED_AWAITING];";
                } else {
                    outputSuccess = false;
                    outputData = ServerResponse.string_webserver_error_comm;
                }
            } else {
                outputSuccess = false;
                outputData = serverResponse.errorMsg;
            }

            callback.returnOutput(outputSuccess, outputData);
        }
    }



    //----------------------------------------------------------------
    public void getLatestNewsFromServer(boolean checkAppVersion, ParameterisedRunnable callback) {
        // Creates and starts the news request at once. The app version is read now, and it is sent
        // only when checkAppVersion is true and a version was found.
        GetLatestNewsTask task = new GetLatestNewsTask();
        task.setCallback(callback);

        task.checkAppVersion = checkAppVersion;
        task.currentAppVersion = Utils.getAppVersion(applicationCtx);

        task.execute();
    }

    private class GetLatestNewsTask extends ServerResponseAsyncTask {
        private boolean checkAppVersion = false;
        private String currentAppVersion = null;

        @Override
        protected void doInBackground() {
            //---
            //-> act=full_check
            //-> platf=3
            //-> guid=123 345 678, guid=abc def ghi
            //-> version_check=1.0.10 (optional)
            String postData = "act=full_check" +
                    "&platf=" + Consts.C_PLATFORM_ID.toString() +
                    "&guid=" + ServerResponse.util_UrlEncode(getAccountGUID());

            if ((checkAppVersion) && (currentAppVersion != null)) {
                postData += ("&version_check=" + ServerResponse.util_UrlEncode(currentAppVersion));
            }

            serverResponse.requestServerResult_POST(Consts.getURL_CheckForNews(), postData);
        }

        @Override
        protected void onPostExecute() {
            boolean outputSuccess;
            String outputData;

            // Success needs both a transport success and a reply starting with "[OK];". In that
            // case the whole reply, tag included, goes to the callback; otherwise the callback
            // gets an empty string and failure.
            if ((serverResponse.isSuccess) && (serverResponse.response.startsWith("[OK];"))) {
                outputSuccess = true;
                outputData = serverResponse.response;
            } else {
                outputSuccess = false;
                outputData = "";
            }
            callback.returnOutput(outputSuccess, outputData);
        }
    }

    //----------------------------------
    // Reports the ids of the processed notifications to the server:
    //-> act=mark_ingested_notifications&id_notifications=123,573,93&platf=3&guid=abc def ghi
    private void markNotificationsAsIngested(final String notificationIdList) {
        // Sends the id list built in ingestLatestNewsFromServer. The server's answer is not
        // checked.
        Log.e(TAG, "markNotificationsAsIngested: id's = " + notificationIdList);
        MarkIngestedNotificationsTask task = new MarkIngestedNotificationsTask(notificationIdList);
        task.execute();
    }
    private class MarkIngestedNotificationsTask extends ServerResponseAsyncTask {
        private String ingestedNotificationIdList;

        MarkIngestedNotificationsTask(final String ingestedNotificationIdList) {
            this.ingestedNotificationIdList = ingestedNotificationIdList;
        }

        @Override
        protected void doInBackground() {
            // The whole list, including its leading -1 and the spaces, is URL-encoded as a single
            // value.
            String postData = "act=mark_ingested_notifications" +
                    "&id_notifications=" + ServerResponse.util_UrlEncode(ingestedNotificationIdList) +
                    "&platf=" + Consts.C_PLATFORM_ID.toString() +
                    "&guid=" + ServerResponse.util_UrlEncode(getAccountGUID());
            serverResponse.requestServerResult_POST(Consts.getURL_CheckForNews(), postData);
        }

        @Override
        protected void onPostExecute() {
        }
    }



    /**
     * Updates both flags in settings and writes them to preferences under "sharing_ongoing" and
     * "sharing_pending_stop".
     */
    public void saveSharingState(final boolean isOngoing, final boolean isPendingStop) {
        settings.preferences_sharing_isOngoing = isOngoing;
        settings.preferences_sharing_isPendingStop = isPendingStop;

        SharedPreferences.Editor editor = settings.getSharedPreferencesEditor();
        editor.putBoolean("sharing_ongoing", settings.preferences_sharing_isOngoing);
        editor.putBoolean("sharing_pending_stop", settings.preferences_sharing_isPendingStop);
        editor.apply();
    }

    // pending stop flag is removed only when the server confirms
    public void informSharingStopped() {
        // Drops the own track at once, before any server reply, and starts the stop report. The
        // stored sharing state changes only in the report's onPostExecute.
        Log.i(TAG, "informSharingStopped");

        if (myOngoingTrack != null) {
            myOngoingTrack.fullClear(true);
        }
        myOngoingTrack = null;

        new InformSharingFinishedTask().execute();
    }
    private class InformSharingFinishedTask extends ServerResponseAsyncTask {
        @Override
        protected void doInBackground() {
            //---------------------------
            // -> act=stop
            // -> platf=3
            // -> guid=123 345 678
            // -> id_account=1
            //	response = [OK], else error
            String postData = "act=stop" +
                    "&platf=" + Consts.C_PLATFORM_ID.toString() +
                    "&guid=" + ServerResponse.util_UrlEncode(getAccountGUID()) +
                    "&id_account=" + getAccountID();
            serverResponse.requestServerResult_POST(Consts.getURL_LocationSharing(), postData);
        }

        @Override
        protected void onPostExecute() {
            // Sharing is recorded as not ongoing in every case. The pending-stop flag is cleared
            // only when the reply is exactly "[OK];", so a failed report stays marked as pending.
            if (serverResponse.isSuccess) {
                if (serverResponse.response.contentEquals("[OK];")) {
                    Log.i(TAG, "informSharingStopped - done");
                    saveSharingState(false, false);
                } else {
                    Log.e(TAG, "informSharingStopped - failed");
                    saveSharingState(false, true);
                }
            } else {
                Log.e(TAG, "informSharingStopped - failed");
                saveSharingState(false, true);
            }
        }
    }


    /**
     * Ignored until the user is signed in. Otherwise, a non-empty token is uploaded when no token
     * is stored or it differs from the stored one. The stored copy changes only after the server
     * accepts the upload, so a failed upload is tried again on the next call with the same token.
     */
    public void acceptFirebaseToken(String token) {
        if (!isLoggedIn()) {
            Log.i(TAG, "not yet logged in - ignoring, ok");
            return;
        }

        // upload only when the token differs from the last uploaded one
        if ((token != null) && (!token.isEmpty()) && ((settings.preferences_firebaseToken == null) || (settings.preferences_firebaseToken.isEmpty()) || (!settings.preferences_firebaseToken.equals(token)))) {
            Log.w(TAG, "acceptFirebaseToken: CHANGED(!) token");
            UploadNewFcmTokenTask uploadTask = new UploadNewFcmTokenTask();
            uploadTask.token = token;
            uploadTask.execute();
        } else {
            Log.i(TAG, "acceptFirebaseToken: ok, SAME token");
        }
    }


    private class UploadNewFcmTokenTask extends ServerResponseAsyncTask {
        String token;

        @Override
        protected void doInBackground() {
            //---------------------------
            // -> act=fcm
            // -> platf=3
            // -> guid=123 345 678
            // -> token=<fcm token>
            //	response = [OK], else error
            String postData = "act=fcm" +
                    "&platf=" + Consts.C_PLATFORM_ID.toString() +
                    "&guid=" + ServerResponse.util_UrlEncode(getAccountGUID()) +
                    "&token=" + ServerResponse.util_UrlEncode(token);
            serverResponse.requestServerResult_POST(Consts.getURL_ManageAccount(), postData);
        }

        @Override
        protected void onPostExecute() {
            // Only an exact "[OK];" reply counts as accepted; on any other result the token is not
            // stored.
            if ((serverResponse.isSuccess) && (serverResponse.response.contentEquals("[OK];"))) {
                Log.i(TAG, "UploadNewFcmTokenTask - done");
                saveUploadedFcmToken(token);
            } else {
                Log.e(TAG, "UploadNewFcmTokenTask - failed");
            }
        }
    }

    /**
     * Keeps the token both in settings and under "firebaseToken" in preferences.
     * acceptFirebaseToken compares new tokens against the settings copy.
     */
    private void saveUploadedFcmToken(String token) {
        settings.preferences_firebaseToken = token;

        SharedPreferences.Editor editor = settings.getSharedPreferencesEditor();
        editor.putString("firebaseToken", token);
        editor.apply();
    }


    /**
     * Starts the update at once. The callback receives success with null data, or failure with an
     * error text.
     */
    public void tryUpdateProfile(String newName, boolean isNewIcon, ParameterisedRunnable callback) {
        Log.i(TAG, "tryUpdateProfile");

        UpdateAccountProfileTask task = new UpdateAccountProfileTask();
        task.newName = newName;
        task.isNewIcon = isNewIcon;
        task.setCallback(callback);
        task.execute();
    }
    private class UpdateAccountProfileTask extends ServerResponseAsyncTask {
        private String newName;
        private boolean isNewIcon;

        @Override
        protected void doInBackground() {
            //---
            //-> act=upd
            //-> uname = new name
            //-> icon_data = base64 encoded (image data), only for a new icon
            //-> platf=3
            //-> guid=12345678
            //	response [OK] or error
            String iconBase64 = null;
            if (isNewIcon) {
                // The new icon is read from the temporary avatar file in the app's files
                // directory, so that file must be written before this task runs with isNewIcon
                // true.
                iconBase64 = Utils.getBase64FromPath(applicationCtx.getFilesDir().getAbsolutePath() + "/" + Consts.C_MY_AVATAR_FILENAME_TMP);
            }


            String postData = "act=upd" +
                    "&uname=" + ServerResponse.util_UrlEncode(newName) +
                    ((isNewIcon) ? ("&icon_data=" + ServerResponse.util_UrlEncode(iconBase64)) : "") +
                    "&platf=" + Consts.C_PLATFORM_ID.toString() +
                    "&guid=" + ServerResponse.util_UrlEncode(getAccountGUID());
            serverResponse.requestServerResult_POST(Consts.getURL_ManageAccount(), postData);
        }

        @Override
        protected void onPostExecute() {
            boolean outputSuccess = false;
            // The defaults cover a transport failure: failure with serverResponse.errorMsg. Only
            // an exact "[OK];" reply counts as success, and only then is the new name stored in
            // settings; the icon is not stored here.
            String outputData = serverResponse.errorMsg;

            if (serverResponse.isSuccess) {
                if (serverResponse.response.contentEquals("[OK];")) {
                    outputSuccess = true;
                    outputData = null;
                    settings.preferences_account_name = newName;
                    settings.save();
                } else {
                    outputSuccess = false;
                    outputData = ServerResponse.string_webserver_error_comm;
                }
            } else {
                outputSuccess = false;
            }

            callback.returnOutput(outputSuccess, outputData);
        }
    }



}
