/*
 * Drives MainActivity end to end against the test host's server: each test signs in a fresh
 * account, registers other accounts straight on the server, then clicks through the invite dialog,
 * drawer row menus, quick tabs and confirmation dialogs. After each click it polls with waitUntil
 * until AccountManager's contacts and the server's recorded accounts, invitations and pushes show
 * the outcome. signIn runs before each test and installs PhoneContacts as the contacts provider,
 * whose rows a test sets before opening a picker or the mass-invite list. The helpers act on the
 * latest dialog or popup Robolectric has shown, so the order of clicks matters.
 */
package com.obberen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberen.classes.AccountManager;
import com.obberen.classes.Consts;
import com.obberen.classes.Contact;
import com.obberen.classes.ServerResponse;
import com.obberen.classes.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** Jobs 4-6: invitations and contact actions from the contacts drawer, the quick tabs and their menus. */
public class ContactActionsTest extends AppTestBase {
    /**
     * The account signed in before each test; its server record is read for contacts, sharing and
     * invitations.
     */
    private StubServer.Account me;
    /**
     * Set only by startMain, so every helper that looks up views needs startMain to have run
     * first.
     */
    private MainActivity main;

    /**
     * Covers inviting a registered email, an unregistered one taken from the phone's picker, the
     * share chooser, an invitation that meets an incoming one, and cancelling.
     */
    @Test
    public void invitesRegisteredAndUnregisteredEmails() {
        StubServer.Account ann = registerOnServer(server, "Ann", uniqueEmail("ann"));
        StubServer.Account bob = registerOnServer(server, "Bob", uniqueEmail("bob"));
        // Only an email: no account exists for it on the server until it registers later in the
        // test.
        String zed = uniqueEmail("zed");
        startMain();

        // a registered email, from the drawer: she gets a push, I get an awaiting contact
        AlertDialog dialog = openInvite(true);
        send(dialog, ann.email);
        // type() returns 0 while no contact exists, so this waits for the awaiting contact the app
        // adds once the server answers.
        waitUntil("Ann awaited", () -> type(ann.email) == Contact.C_CONTACT_TYPE_MY_AWAITING);
        // After a sent invitation the dialog has closed; inviteChecksItsInput shows it staying
        // open on bad input.
        assertFalse(dialog.isShowing());
        assertTrue(invited(me, ann.email));
        // The last recorded push is the invitation's notification, addressed to her email.
        assertEquals(ann.email, server.pushes.get(server.pushes.size() - 1).toEmail);

        // an unregistered email picked from the phone's contacts, from the quick tabs' invite tab
        PhoneContacts.rows = new String[][]{{"Zed", zed}};
        // Registers an activity that resolves the email-picking intent, so the contacts button's
        // request resolves under Robolectric; picker() builds it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType(Email.CONTENT_TYPE), picker());
        // false opens the dialog from the invite tab of the quick tabs, the view tagged -2.
        dialog = openInvite(false);
        dialog.findViewById(R.id.btn_open_contacts).performClick();
        // The pick request the button started; answering it below feeds the result back into
        // MainActivity.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The result points at email row 1, which PhoneContacts answers with the single row set
        // above, so the field receives that email.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Email.CONTENT_URI, "1")));
        assertEquals(zed, ((EditText) dialog.findViewById(R.id.edtInvitationTo)).getText().toString());
        dialog.findViewById(R.id.btnSendInvite).performClick();
        waitUntil("Zed awaited", () -> type(zed) == Contact.C_CONTACT_TYPE_MY_AWAITING);
        assertTrue(invited(me, zed));

        // "by other means": a chooser for a text that names my email
        dialog.findViewById(R.id.btnSendInviteOther).performClick();
        // Sending by other means starts a chooser wrapping a share intent whose text must contain
        // my own email.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(me.email));

        // who has invited me meanwhile becomes a contact at once
        serverRequest(Consts.getURL_ManageInvitation(), "act=invite&guid=" + bob.guid + "&email=" + me.email);
        // Bob invited me a moment ago on the server only; sending him an invitation now turns the
        // pair into contacts rather than an awaiting invitation.
        send(openInvite(true), bob.email);
        waitUntil("Bob added", () -> type(bob.email) == Contact.C_CONTACT_TYPE_CONTACT);
        // Once confirmed, the contact carries Bob's server id.
        assertEquals(bob.id, contact(bob.email).getId());
        assertTrue(me.contacts.contains(bob.id));
        assertEquals(app.getString(R.string.new_contact_added), ShadowToast.getTextOfLatestToast());

        // cancel my invitation to Ann
        rowAction(ann.email);
        confirm();
        waitUntil("Ann cancelled", () -> contact(ann.email) == null);
        assertFalse(invited(me, ann.email));

        // Zed signs up and accepts meanwhile: the cancel is refused and the invitation stays; the dialog
        // takes one tap at a time, locked until the answer
        StubServer.Account zedAccount = registerOnServer(server, "Zed", zed);
        // Zed accepts on the server before my cancel is sent, so my app still shows the invitation
        // as awaiting.
        serverRequest(Consts.getURL_ManageInvitation(), "act=accept_incoming&guid=" + zedAccount.guid + "&email=" + me.email);
        rowAction(zed);
        confirm();
        // Checked right after the click, before the looper runs the server answer: the button
        // stays disabled while the request is open.
        assertFalse(positiveButton().isEnabled());
        // Enabled again once the refusal arrives, and the contact keeps its awaiting type.
        waitUntil("cancel refused", () -> positiveButton().isEnabled());
        assertEquals(Contact.C_CONTACT_TYPE_MY_AWAITING, type(zed));
    }

    /**
     * Each bad input shows its own toast and leaves the dialog open, and no invitation from me
     * reaches the server.
     */
    @Test
    public void inviteChecksItsInput() {
        startMain();
        AlertDialog dialog = openInvite(true);
        // Each case pairs an input with the name of the string resource its toast must show; the
        // upper-cased own email shows the own-email check ignores case, and a blank counts as
        // empty.
        String[][] cases = {{" ", "invite_send_empty_email"}, {me.email.toUpperCase(), "invitation_cant_invite_yourself"},
                {"no.at.sign", "invitation_wrong_email"}};
        for (String[] c : cases) {
            send(dialog, c[0]);
            // The resource name is only the assertion's message; the expected text is looked up by
            // that name.
            assertEquals(c[1], app.getString(app.getResources().getIdentifier(c[1], "string", app.getPackageName())), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // Gives any stray background request time to reach the server before its invitation list
        // is checked.
        settle(200);
        assertTrue(server.invitations.stream().noneMatch(i -> i.fromId == me.id));
    }

    @Test
    public void acceptingAnInvitationAddsAContactThatTheNextFullCheckShows() {
        StubServer.Account ann = registerOnServer(server, "Ann", uniqueEmail("ann"));
        StubServer.Account cid = registerOnServer(server, "Cid", uniqueEmail("cid"));
        // Ann's location is stored on the server first, so once she becomes my contact the app can
        // fetch it; the latitude asserted later comes from this string.
        serverRequest(Consts.getURL_LocationSharing(), "act=once&guid=" + ann.guid + "&battery=80&location=" + ServerResponse.util_UrlEncode(
                "date=2024-05-01 10:00:00; timezone_offset=+01:00; lat=48.5; lng=2.5; accuracy=10"));
        serverRequest(Consts.getURL_ManageInvitation(), "act=invite&guid=" + ann.guid + "&email=" + me.email);
        serverRequest(Consts.getURL_ManageInvitation(), "act=invite&guid=" + cid.guid + "&email=" + me.email);
        StubServer.Account dee = registerOnServer(server, "Dee", uniqueEmail("dee"));
        serverRequest(Consts.getURL_ManageInvitation(), "act=invite&guid=" + dee.guid + "&email=" + me.email);
        startMain();
        // type() > 0 only means a contact row exists; only Ann's type is pinned to awaiting-me
        // here.
        waitUntil("invitations received", () -> type(ann.email) == Contact.C_CONTACT_TYPE_AWAITING_ME && type(cid.email) > 0 && type(dee.email) > 0);

        // Dee withdraws her invitation before I accept it: refused, it stays as it was and no contact is added
        serverRequest(Consts.getURL_ManageInvitation(), "act=cancel_outgoing&guid=" + dee.guid + "&email=" + me.email);
        // Counted before the refused accept, so the later assert shows no contact was added.
        int contacts = AccountManager.getInitializedInstance().getContactsCount();
        // Rows of invitations to me are matched by the inviter's name, while rows of my own
        // invitations were matched by email in the first test.
        rowAction("Dee");
        // menu() fires the item straight on the listener of the popup the row action opened.
        menu(R.id.item_contact_awaiting_me_accept);
        confirm();
        // Waits on the button rather than on the type, because a refusal leaves the type
        // unchanged.
        waitUntil("accept refused", () -> positiveButton().isEnabled());
        assertEquals(Contact.C_CONTACT_TYPE_AWAITING_ME, type(dee.email));
        assertEquals(contacts, AccountManager.getInitializedInstance().getContactsCount());
        // Closed so that the next latest dialog is the one Ann's row opens.
        ShadowDialog.getLatestDialog().dismiss();

        rowAction("Ann");
        menu(R.id.item_contact_awaiting_me_accept);
        // the name in bold, the whole email after it, no @ marker left
        Spanned message = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText();
        StyleSpan[] bold = message.getSpans(0, message.length(), StyleSpan.class);
        // The first bold span covers exactly the name.
        assertEquals("Ann", message.subSequence(message.getSpanStart(bold[0]), message.getSpanEnd(bold[0])).toString());
        // The text ends with the name, a line break and the email in brackets, then a question
        // mark.
        assertTrue(message.toString(), message.toString().endsWith("Ann\n(" + ann.email + ")?"));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one counts
        // the @ signs: exactly the one inside the email.
        assertEquals(1, message.toString().split("@", -1).length - 1);
        confirm();
        waitUntil("Ann accepted", () -> type(ann.email) == Contact.C_CONTACT_TYPE_CONTACT);
        // Both accounts on the server now list each other as contacts.
        assertTrue(me.contacts.contains(ann.id) && ann.contacts.contains(me.id));
        // An accepted contact also gets a quick tab, found by its id as view tag.
        assertTrue(quickTab(ann.id) != null);
        // The location arrives through a later request, so the extra attributes or the coordinate
        // can still be null at first.
        waitUntil("Ann's location", () -> contact(ann.email).getExtraAttributes() != null
                && contact(ann.email).getExtraAttributes().last_known_coord_latLng != null);
        assertEquals(48.5, contact(ann.email).getExtraAttributes().last_known_coord_latLng.latitude, 1e-9);

        rowAction("Cid");
        menu(R.id.item_contact_awaiting_me_decline);
        confirm();
        waitUntil("Cid declined", () -> contact(cid.email) == null);
        // Declining deletes Cid's invitation on the server and adds no contact on either side.
        assertFalse(invited(cid, me.email) || me.contacts.contains(cid.id));
    }

    /**
     * Switches sharing off and back on for a confirmed contact, pings and removes her, then shows
     * the same actions refused for a contact who has already removed me.
     */
    @Test
    public void switchSharingPingAndRemoveReachTheServer() {
        StubServer.Account ann = registerOnServer(server, "Ann", uniqueEmail("ann"));
        StubServer.Account bo = registerOnServer(server, "Bo", uniqueEmail("bo"));
        makeContacts(me, ann);
        makeContacts(me, bo);
        startMain();
        waitUntil("Ann and Bo contacts", () -> type(ann.email) == Contact.C_CONTACT_TYPE_CONTACT && type(bo.email) == Contact.C_CONTACT_TYPE_CONTACT);

        // The first pass must turn sharing off, so a new contact starts with it on; the server's
        // sharingOffTo list holds her id only while it is off.
        for (boolean on : new boolean[]{false, true}) {
            rowAction("Ann");
            menu(R.id.item_contact_confirmed_switch_sharing);
            confirm();
            waitUntil("sharing " + on, () -> contact(ann.email).getSharingEnabled() == on);
            assertEquals(!on, me.sharingOffTo.contains(ann.id));
        }

        // ping from her quick tab: her app has to be upgraded first (no push token), then it reaches her
        quickTab(ann.id).performClick();
        // The ping button acts on the contact whose quick tab was clicked just before.
        main.findViewById(R.id.btn_action_ping).performClick();
        confirm();
        // With no push token stored for her, the app shows the upgrade toast instead of a push
        // going out.
        waitUntil("upgrade message", () -> app.getString(R.string.msg_ping_recipient_needs_to_upgrade).equals(ShadowToast.getTextOfLatestToast()));
        // Stores a push token for her account, as her app would.
        serverRequest(Consts.getURL_ManageAccount(), "act=fcm&guid=" + ann.guid + "&token=t1");
        // Pushes are counted before the second try, so the new push sits at exactly that index.
        int pushes = server.pushes.size();
        // The ping confirmation is still the latest dialog, so it is confirmed again.
        confirm();
        waitUntil("ping pushed", () -> server.pushes.size() > pushes);
        // The push names its kind in the data map under key_message_type.
        assertEquals("LOCATION_PING_REQUEST", server.pushes.get(pushes).data.get("key_message_type"));

        rowAction("Ann");
        menu(R.id.item_contact_confirmed_remove);
        confirm();
        waitUntil("Ann removed", () -> contact(ann.email) == null);
        assertFalse(me.contacts.contains(ann.id) || ann.contacts.contains(me.id));
        // Removal also takes away her quick tab.
        assertNull(quickTab(ann.id));

        // Bo has removed me already: switching and removing are refused and change nothing here
        serverRequest(Consts.getURL_ManageInvitation(), "act=remove_contact&guid=" + bo.guid + "&email=" + me.email);
        // Bo's removal exists only on the server; my app still lists him as a confirmed contact.
        rowAction("Bo");
        menu(R.id.item_contact_confirmed_switch_sharing);
        confirm();
        waitUntil("switch refused", () -> positiveButton().isEnabled());
        // After the refusal sharing stays on locally.
        assertTrue(contact(bo.email).getSharingEnabled());
        // Closed so that the remove confirmation becomes the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        rowAction("Bo");
        menu(R.id.item_contact_confirmed_remove);
        confirm();
        waitUntil("remove refused", () -> positiveButton().isEnabled());
        assertEquals(Contact.C_CONTACT_TYPE_CONTACT, type(bo.email));
        // His quick tab also stays after the refused removal.
        assertTrue(quickTab(bo.id) != null);
    }

    @Test
    public void massInviteMarksRegisteredEmailsAndInvitesFromTheList() {
        StubServer.Account ann = registerOnServer(server, "Ann", uniqueEmail("ann"));
        String zed = uniqueEmail("zed");
        // Four phone rows: Ann, an unregistered email, my own email and Ann's email upper-cased
        // under another name; the list must drop mine and the duplicate, leaving two.
        PhoneContacts.rows = new String[][]{{"Ann", ann.email}, {"Zed", zed}, {"Me", me.email}, {"Ann B", ann.email.toUpperCase()}};
        startMain();
        // The mass-invite button sits in the drawer's view tree, reached through the list's root
        // view.
        contactsList().getRootView().findViewById(R.id.btnMassInvite).performClick();
        // The button asks for READ_CONTACTS first; the list gets no adapter until the permission
        // is granted.
        waitUntil("READ_CONTACTS asked", () -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnRetry).performClick();   // retry explains the way to the settings
        // The latest dialog is now the explanation, whose text must name the contacts permission.
        TextView rationale = ShadowDialog.getLatestDialog().findViewById(R.id.textRationale);
        assertTrue(rationale.getText().toString().contains(app.getString(R.string.permission_read_contacts)));

        // Grants the permission, then delivers the grant to MainActivity's callback by hand, as
        // the system would.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The list lives in the first mass-invite dialog, kept from before the rationale dialogs
        // opened.
        RecyclerView list = dialog.findViewById(R.id.recyclerViewContacts);
        // Polls until the adapter exists; settle then lets the rows bind.
        waitUntil("phone contacts listed", () -> list.getAdapter() != null);
        settle(100);
        assertEquals(2, list.getAdapter().getItemCount());   // no own email, no duplicate
        // Expected colour of the status bar on a row whose email has a server account.
        int registered = 0xff00cc00;
        // Row 0 holds Ann's registered email, row 1 Zed's unregistered one.
        assertEquals(registered, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.status_bar).getBackground()).getColor());
        assertTrue(registered != ((ColorDrawable) list.getChildAt(1).findViewById(R.id.status_bar).getBackground()).getColor());

        list.setItemAnimator(null);   // each row keeps its holder when the rows are rebound
        // Sends the invitation to Zed from his own row.
        list.getChildAt(1).findViewById(R.id.imgSend).performClick();
        waitUntil("Zed invited", () -> type(zed) == Contact.C_CONTACT_TYPE_MY_AWAITING);
        assertTrue(invited(me, zed));
        settle(100);
        // After the invitation the sent row shows its done mark.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imgDone).getVisibility());
        assertTrue(list.getChildAt(0).findViewById(R.id.imgSend).isEnabled());   // the other rows are open again
        assertTrue(list.getChildAt(0).findViewById(R.id.containerRow).isEnabled());
    }

    // ---------------------------------------------------------------------------------------------

    @Before
    public void signIn() {
        // Each test starts signed in, with the account both on the server and in AccountManager.
        me = signedIn("Me");
        // Phone contacts stay empty unless a test sets rows before using them.
        PhoneContacts.rows = new String[0][];
        // Installs PhoneContacts under the contacts authority, so the app's contact queries reach
        // it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Usage hints already seen: MainActivity opens the map screen, then runs its first full_check. */
    private void startMain() {
        // Set before the activity is built, so MainActivity finds it during setup.
        Settings.getInitializedInstance().preferences_isUsageHintsNeverShown = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ready signal is the first child in the quick contacts bar.
        waitUntil("main screen ready", () -> ((ViewGroup) main.findViewById(R.id.container_quick_contacts)).getChildCount() > 0);
    }

    /** Opens the contacts drawer (once) as its button does, and answers its list. */
    private RecyclerView contactsList() {
        // The drawer view exists only after its button has been clicked once; later calls reuse
        // it.
        if (main.findViewById(R.id.nav_view_contacts) == null) {
            main.findViewById(R.id.btn_show_contacts).performClick();
            waitUntil("contacts drawer", () -> main.findViewById(R.id.nav_view_contacts) != null);
        }
        // Lets the list bind rows changed since the last call before it is returned.
        settle(100);
        return main.findViewById(R.id.recyclerViewContacts);
    }

    private View quickTab(int id) {
        // Quick tabs are tagged with the contact id as an Integer, and the invite tab with -2.
        return main.findViewById(R.id.container_quick_contacts).findViewWithTag(id);
    }

    /** The invite dialog, from the drawer's invite button or the quick tabs' invite tab. */
    private AlertDialog openInvite(boolean fromDrawer) {
        (fromDrawer ? contactsList().getRootView().findViewById(R.id.btnInvite) : quickTab(-2)).performClick();
        // Read as the latest dialog shown, so the click above must be what opened it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void send(AlertDialog dialog, String email) {
        ((EditText) dialog.findViewById(R.id.edtInvitationTo)).setText(email);
        // A blank or bad email leaves the dialog open, so the same dialog can be sent again.
        dialog.findViewById(R.id.btnSendInvite).performClick();
    }

    /** Clicks the action image of the drawer row that shows this text. */
    private void rowAction(String text) {
        RecyclerView list = contactsList();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txtName);
            // contentEquals compares with the TextView's CharSequence, which need not be a String.
            if (name != null && text.contentEquals(name.getText())) {
                // The action image, not the row itself, opens the row's dialog or popup menu.
                list.getChildAt(i).findViewById(R.id.imgAction).performClick();
                return;
            }
        }
        // A missing row fails at once rather than later on a null view.
        fail("no drawer row " + text);
    }

    private static void menu(int item) {
        // Calls the item listener directly instead of tapping an item of a shown menu.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static void confirm() {
        positiveButton().performClick();
    }

    private static View positiveButton() {
        // Always the latest dialog, so a dialog left open by an earlier step is the one used
        // unless it was dismissed.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static Contact contact(String email) {
        return AccountManager.getInitializedInstance().getContactByEmail(email);
    }

    private static int type(String email) {
        // 0 stands for no contact; the contact is looked up twice on each call.
        return contact(email) == null ? 0 : contact(email).getType();
    }

    private boolean invited(StubServer.Account from, String email) {
        // Locks the server object while reading its list, since background requests may add to it
        // from another thread.
        synchronized (server) {
            return server.invitations.stream().anyMatch(i -> i.fromId == from.id && i.toEmail.equals(email));
        }
    }

    private static ResolveInfo picker() {
        // A ResolveInfo naming a contacts activity, registered to answer the pick intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.contacts";
        info.activityInfo.name = "EmailPicker";
        return info;
    }

    /** The phone's contacts (host part): the contacts provider's email rows; _ID and CONTACT_ID are the row number. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Set by a test before any query; row r answers with id r + 1.
         */
        static String[][] rows = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are exactly the projection the app asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A URI with more than two path segments names one row, like the picked emails URI
            // ending in 1; shorter URIs list every row.
            String id = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : null;
            for (int r = 0; r < rows.length; r++) {
                if (id != null && !id.equals(String.valueOf(r + 1))) continue;
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++)
                    row[c] = projection[c].equals(Email.DATA) ? rows[r][1] : projection[c].equals(Email.DISPLAY_NAME) ? rows[r][0]
                            : projection[c].equals(Email.PHOTO_ID) ? null : (Object) (r + 1);
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the writing methods below change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
