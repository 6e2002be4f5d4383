/*
 * Drives MainActivity under Robolectric against StubServer accounts and checks what reaches the
 * screen, the map and the server. Most tests sign an account in and mark usage hints as seen. They
 * then build the activity from the intent BootActivity starts (bootIntent, then start) and capture
 * its GoogleMap through getMapAsync, so assertions can read markers, polylines, camera and
 * padding. The activity and map fields are shared by all helpers and replaced on each start.
 * Quick-contact tabs and markers are found by integer tag: a contact's id, or -1 for the user's
 * own. Private activity state is read by reflection.
 */
package com.obberen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.obberen.classes.AccountManager;
import com.obberen.classes.Consts;
import com.obberen.classes.MapHelper;
import com.obberen.classes.ServerResponse;
import com.obberen.classes.Settings;
import com.obberen.classes.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** The main map screen (MainActivity) and its jobs, from a signed-in start through the app's own code. */
public class MainActivityTest extends AppTestBase {
    /**
     * Replaced by start on every call; all helpers read the screen through it, so they act on the
     * most recently started activity.
     */
    private MainActivity activity;
    /**
     * Filled by the getMapAsync callback in start, which waits for it to turn non-null; it must be
     * cleared before a second start, or that wait would pass at once on the previous activity's
     * map.
     */
    private GoogleMap map;
    /**
     * Base clock in milliseconds for simulated fixes; fix adds 10_000 before each use, so the
     * first fix is stamped 1,010,000 ms, the second 1,020,000 ms, and each fix is newer than the
     * last.
     */
    private long fixTime = 1_000_000;

    /**
     * Checks the drawer header, the default normal map type and the two quick tabs after a
     * signed-in start, then feeds a fix with accuracy 100 and one with accuracy 10: both move the
     * -1 marker and lastKnownLocation, but only the second is uploaded.
     */
    @Test
    public void signedInStartReachesInitAndFollowsGpsFixes() {
        StubServer.Account me = signedIn("Mia");
        hintsSeen();
        start(bootIntent());
        View header = ((NavigationView) activity.findViewById(R.id.nav_view_main)).getHeaderView(0);
        assertEquals("Mia", ((TextView) header.findViewById(R.id.accountName)).getText().toString());
        assertEquals(me.email, ((TextView) header.findViewById(R.id.accountEmail)).getText().toString());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(2, quickTabs().getChildCount()); // myself and invite
        assertNotNull(contactsList().getAdapter());

        // a rough fix moves my marker but is not uploaded; a good one is uploaded once (act=once)
        fix(48.85, 2.35, 100);
        // The pause gives a wrongly sent upload of the rough fix time to land, so the null check
        // on me.last means something.
        settle(500);
        assertNull(me.last);
        assertEquals(48.85, MapHelper.lastKnownLocation.latitude, 1e-9);
        assertEquals(48.85, markerTagged(-1).getPosition().latitude, 1e-9);
        fix(48.86, 2.36, 10);
        // The upload does not finish within fix's looper idle, so the test polls for it instead of
        // asserting at once.
        waitUntil("once upload", () -> me.last != null);
        assertEquals(48.86, me.last.lat, 1e-9);
        assertEquals(80, me.last.battery);
        assertEquals(48.86, markerTagged(-1).getPosition().latitude, 1e-9);
    }

    /**
     * Ann uploads a two-point track and Bob a single act=once location, then Cy invites the user.
     * The first news must put Ann at 48.81 (her last point) as online with a track line, and Bob
     * at 48.90 as offline. The notification bar must name Ann and later Cy's email, and the
     * invitation must show as a row in the contacts drawer.
     */
    @Test
    public void newsPutsContactsStatusPositionsTracksAndNotificationsOnScreen() {
        StubServer.Account me = withAnnSharingAndBobOffline();
        StubServer.Account cy = registerOnServer(server, "Cy", uniqueEmail("cy"));
        serverRequest(Consts.getURL_ManageInvitation(), "act=invite&guid=" + cy.guid + "&email=" + ServerResponse.util_UrlEncode(me.email));
        start(bootIntent());
        // News arrives asynchronously after start, so both markers are waited for before any
        // position is read.
        waitUntil("contacts from news", () -> markerTagged(ann.id) != null && markerTagged(bob.id) != null);
        assertEquals(48.81, markerTagged(ann.id).getPosition().latitude, 1e-9);
        assertEquals(48.90, markerTagged(bob.id).getPosition().latitude, 1e-9);
        assertEquals(ONLINE, statusColor(ann.id));
        assertEquals(OFFLINE, statusColor(bob.id));
        assertTrue(hasPolylineThrough(48.80, 48.81));                      // Ann's track
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notification_holder).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.txtNotification)).getText().toString().contains("Ann"));
        // The server's notes list is emptied only once the app reports the notifications as
        // ingested.
        waitUntil("notifications marked ingested", me.notes::isEmpty);
        // Cy's invitation waits in the contacts list
        assertTrue(((TextView) activity.findViewById(R.id.txtNotification)).getText().toString().contains(cy.email));
        RecyclerView list = contactsList();
        // rowsText reads only child views the RecyclerView has already laid out, so the looper
        // runs for 500 ms first.
        idleFor(500);
        // Passing the rows as the message shows which names were present when the check fails.
        assertTrue(rowsText(list), rowsText(list).contains("Cy"));

        // Ann is online, so the next poll comes 2 minutes later and sees Bob start sharing
        put(bob, "0", 48.91);
        // 121,000 ms is the 2-minute interval plus one second, so the next scheduled poll is due
        // when the looper stops.
        idleFor(121_000);
        waitUntil("next poll", () -> statusColor(bob.id) == ONLINE);
        assertEquals(48.91, markerTagged(bob.id).getPosition().latitude, 1e-9);

        // a track for a contact whose status block is empty (no last position to end it on) is taken as it is
        AccountManager accounts = AccountManager.getInitializedInstance();
        // Bob's status block opens and closes with no fields inside and is followed by a one-point
        // track at 48.95; the check is that his contact still has no extra attributes afterwards.
        accounts.ingestLatestNewsFromServer("[OK];\n[account_status: id_account=" + bob.id + "; online=1];\n[/account_status];\n"
                + "[track_data: id_account=" + bob.id + "];\ncolumns=id_internal,coord_date,coord_timezone_offset,coord_lat,coord_lng,coord_accuracy\n"
                + "point=1\t2024-05-01 10:00:00\t+0000\t48.95\t2.35\t5.0\n[/track_data];\n");
        assertNull(accounts.getContactByID(bob.id).getExtraAttributes());
    }

    /**
     * Starts a news request with the postpone-till-UI importance and presses back while it is in
     * flight; once it answers, the auto-check runnable must not be queued on its handler.
     */
    @Test
    public void closingWhileANewsRequestRunsLeavesNoPollBehind() {
        signedIn("Kai");
        hintsSeen();
        start(bootIntent());
        // Waiting for the startup news to finish makes the request started next the one still
        // running when the activity closes.
        waitUntil("first news", () -> !(boolean) field("runtime_isCheckingNewsOngoing"));
        activity.getLatestNewsFromServer(false, MainActivity.GetLatestNewsRequestImportance.IMPORTANCE_2_POSTPONE_TILL_UI_STARTED);
        activity.onBackPressed();
        waitUntil("news answered", () -> !(boolean) field("runtime_isCheckingNewsOngoing"));
        // Both the handler and the exact runnable are read by reflection, since hasCallbacks
        // matches the runnable instance.
        assertFalse(((Handler) field("handler_autoCheckLatestNews")).hasCallbacks((Runnable) field("runnable_autoCheckLatestNews")));
    }

    /**
     * Covers contact selection by quick tab, marker tap and push intent, and the ruler mode; Cid
     * is a contact with no uploaded location, so his ruler must read "-".
     */
    @Test
    public void tabsMarkersRulersAndScrollSelectContacts() {
        StubServer.Account cid = registerOnServer(server, "Cid", uniqueEmail("cid"));
        makeContacts(withAnnSharingAndBobOffline(), cid);   // Cid has no location yet
        start(bootIntent());
        // Waits for both Bob's marker and Cid's tab, since news adds them asynchronously.
        waitUntil("contacts from news", () -> markerTagged(bob.id) != null && quickTabs().findViewWithTag(cid.id) != null);
        // The user's own fix at 48.85 is the point every ruler line starts from.
        fix(48.85, 2.35, 100);

        quickTabs().findViewWithTag(ann.id).performClick();
        assertEquals(ann.id, MainActivity.runtime_currentSelectedContactId);
        assertEquals(48.81, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_action_ping_holder).getVisibility());
        // The selected contact's marker must be drawn above the others.
        assertTrue(markerTagged(ann.id).getZIndex() > markerTagged(bob.id).getZIndex());
        map.performMarkerClick(markerTagged(bob.id));
        assertEquals(bob.id, MainActivity.runtime_currentSelectedContactId);
        quickTabs().findViewWithTag(-1).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_action_ping_holder).getVisibility());

        // rulers: the map makes room for them, each tab shows its distance and a line joins us
        activity.findViewById(R.id.btn_ruler).performClick();
        // Ruler mode sets the fourth map padding value to 15 dp converted to pixels and sets it
        // back to 0 when turned off.
        assertEquals(Utils.convertDpToPx(activity, 15), map.getPadding()[3]);
        TextView annRuler = quickTabs().findViewWithTag(ann.id).findViewById(R.id.txtRuler);
        assertEquals(View.VISIBLE, annRuler.getVisibility());
        // Ann is at 48.81 and the user at 48.85, both at longitude 2.35, so the distance is about
        // 0.04 × 111.2 ≈ 4.45 km, shown with one decimal as 4.4; String.format uses the default
        // locale, so its decimal separator matches the app's text.
        assertEquals(String.format("%.1f", 4.4f) + " " + activity.getString(R.string.update_interval_distance_km), annRuler.getText().toString());
        assertTrue(hasPolylineThrough(48.85, 48.81));
        assertEquals("-", ((TextView) quickTabs().findViewWithTag(cid.id).findViewById(R.id.txtRuler)).getText().toString());
        // Exactly two ruler lines start at 48.85, one to Ann and one to Bob; Cid has no position,
        // so he gets none.
        assertEquals(2, map.getPolylines().stream().filter(p -> p.getPoints().get(0).latitude == 48.85).count());
        activity.findViewById(R.id.btn_ruler).performClick();
        assertEquals(0, map.getPadding()[3]);
        assertFalse(hasPolylineThrough(48.85, 48.81));

        // a "here I am" push scrolls to its sender
        activity.onNewIntent(new Intent(MainActivity.ACTION_FCM_MESSAGE).putExtra("key_message_type", "SHARING_STARTED_AFTER_PING")
                .putExtra("key_from_email", bob.email));
        assertEquals(48.90, map.getCameraPosition().target.latitude, 1e-9);
    }

    /**
     * A brand-new user sees the hints panel with the menu button hidden. Pressing OK shows the
     * menu button, closes the hints and accepts Ann's invitation that was waiting. The server then
     * lists Ann as a contact and the saved hints flag is cleared.
     */
    @Test
    public void newUserSeesHintsThenAcceptOnSigninAddsWaitingContacts() {
        StubServer.Account me = signedIn("Nia");
        ann = registerOnServer(server, "Ann", uniqueEmail("ann"));
        serverRequest(Consts.getURL_ManageInvitation(), "act=invite&guid=" + ann.guid + "&email=" + ServerResponse.util_UrlEncode(me.email));
        start(new Intent(app, MainActivity.class).putExtra("isBrandNewUser", true));   // as WelcomeActivity starts it
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_show_main_menu).getVisibility());
        View hints = activity.findViewById(R.id.dialog_initial_instructions);
        waitUntil("hints", () -> hints.getVisibility() == View.VISIBLE);
        assertFalse(((TextView) hints.findViewById(R.id.txt_hints)).getText().toString().contains("@"));

        hints.findViewById(R.id.button_ok).performClick();
        // Runs work posted by the OK click before the menu button's visibility is checked.
        idleFor(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_show_main_menu).getVisibility());
        waitUntil("accept_on_signin", () -> quickTabs().findViewWithTag(ann.id) != null);
        assertEquals(View.GONE, hints.getVisibility());
        assertTrue(me.contacts.contains(ann.id));
        assertFalse(Settings.getInitializedInstance().getSharedPreferences().getBoolean("isUsageHintsNeverShown", true));
    }

    /**
     * Choosing the second layer type and the traffic overlay must change the live map. A first
     * back press closes only the chooser; after a second back, a fresh start must restore both
     * settings.
     */
    @Test
    public void layerChooserChangesMapTypeKeptAcrossStarts() {
        signedIn("Lea");
        hintsSeen();
        start(bootIntent());
        activity.findViewById(R.id.btn_show_layers).performClick();
        activity.findViewById(R.id.layer_type_b).performClick();
        activity.findViewById(R.id.checkBox_overlay_traffic).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(map.isTrafficEnabled());
        activity.onBackPressed();                        // closes the chooser only
        idleFor(500);
        assertNull(activity.findViewById(R.id.layer_types_group));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Cleared so the start below waits for the new activity's map rather than reading the old
        // one.
        map = null;
        start(bootIntent());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(map.isTrafficEnabled());
    }

    /**
     * An optional version above the installed one must make the new-version menu item visible
     * without opening any dialog.
     */
    @Test
    public void optionalUpdateShowsItsMenuItem() {
        signedIn("Ola");
        hintsSeen();
        server.setVersions(null, "99.0");
        // The finally block resets the versions even when the wait fails, so later tests start
        // without an update pending.
        try {
            start(bootIntent());
            MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view_main)).getMenu().findItem(R.id.menu_item_new_version);
            waitUntil("new version item", item::isVisible);
        } finally {
            server.setVersions(null, null);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * A required version above the installed one must open a non-cancelable update dialog. With
     * activity checking on, Robolectric refuses intents nothing can handle, so the first click
     * starts nothing and must not crash. With checking off, the click starts an intent for the
     * store package.
     */
    @Test
    public void forcedUpdateShowsItsBlockingDialog() {
        signedIn("Ugo");
        hintsSeen();
        server.setVersions("99.0", null);
        try {
            start(bootIntent());
            waitUntil("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        } finally {
            server.setVersions(null, null);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        shadowOf(app).checkActivities(true);     // no store app on this device: nothing opens, nothing crashes
        dialog.findViewById(R.id.btnUpdate).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).checkActivities(false);
        dialog.findViewById(R.id.btnUpdate).performClick();
        assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getPackage());
    }

    /**
     * Each main-menu item must open its screen or link. The web UI item first shows a dialog whose
     * neutral button opens a link ending in /map, and the contacts item opens the contacts drawer
     * instead of an activity.
     */
    @Test
    public void mainMenuItemsOpenTheirScreens() {
        signedIn("Max");
        hintsSeen();
        start(bootIntent());
        assertEquals(MyProfileActivity.class.getName(), menu(R.id.menu_item_profile).getComponent().getClassName());
        assertEquals(PreferencesActivity.class.getName(), menu(R.id.menu_item_settings).getComponent().getClassName());
        assertEquals(PublicSharingActivity.class.getName(), menu(R.id.menu_item_public_sharing).getComponent().getClassName());
        assertTrue(menu(R.id.menu_item_app_review).getDataString().startsWith("market://details?id=com.obberen"));
        assertTrue(menu(R.id.menu_item_privacy_policy).getDataString().endsWith("privacy_policy.html"));
        assertNotNull(menu(R.id.menu_item_contact_us));                     // the mail app or a chooser
        assertNull(menu(R.id.menu_item_web_ui));
        AlertDialog webUi = (AlertDialog) ShadowDialog.getLatestDialog();
        webUi.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("/map"));
        assertNull(menu(R.id.menu_item_contacts));
        waitUntil("contacts drawer", () -> activity.findViewById(R.id.nav_view_contacts) != null);
    }

    /**
     * Sign-out while sharing must only show the stop-sharing confirmation. Once sharing is off,
     * confirming must start WelcomeActivity, finish this one and clear the saved sign-in, GUID and
     * contact count.
     */
    @Test
    public void signOutIsRefusedWhileSharingThenLandsOnWelcome() {
        signedIn("Sam");
        hintsSeen();
        start(bootIntent());
        // The static flag is set directly rather than by running the service, and it is set back
        // right after the dialog is closed.
        ShareLocationService.runtime_isSharingOngoing = true;
        menu(R.id.menu_item_signout);
        assertEquals(activity.getString(R.string.confirmation_stop_sharing),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        ShareLocationService.runtime_isSharingOngoing = false;

        menu(R.id.menu_item_signout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = Settings.getInitializedInstance().getSharedPreferences();
        assertFalse(prefs.getBoolean("isLoggedIn", true));
        assertEquals("", prefs.getString("account_GUID", null));
        assertEquals(0, prefs.getInt("num_contacts", -1));
    }

    /**
     * An exception escaping a plain thread must be written to a file in the app's log folder and
     * then passed to the handler that was installed before the app's.
     */
    @Test
    public void uncaughtExceptionsAreWrittenToTheLogFileThenHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before BootActivity runs, so the app's crash handler finds this one as the
        // previous handler and hands exceptions on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));   // the system's, which ends the process
        Robolectric.buildActivity(BootActivity.class).setup();     // sets the log folder and the crash handler
        Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
        crashing.start();
        // Joining ensures the crash handler has finished writing before the log files are read.
        crashing.join();
        StringBuilder text = new StringBuilder();
        // All files in the log folder are joined, since the test does not depend on which file
        // holds the entry.
        for (File f : new File(com.obberen.classes.Log.LOG_FILE_DIR).listFiles()) text.append(new String(Files.readAllBytes(f.toPath())));
        assertTrue(text.toString(), text.toString().contains("UNCAUGHT_EXCEPTION / IllegalStateException: boom"));
        // Exactly one exception must reach the earlier handler, so the app passes it on once and
        // does not swallow it.
        assertEquals(1, handedOn.size());
        assertEquals("boom", handedOn.get(0).getMessage());
    }

    // ---------------------------------------------------------------------------------------------

    private static final int ONLINE = Color.parseColor("#44dd44"), OFFLINE = Color.parseColor("#ff4444");
    /**
     * Set by withAnnSharingAndBobOffline; the new-user test sets ann itself.
     */
    private StubServer.Account ann, bob;

    /**
     * Clears the in-memory hints flag before start; the new-user test leaves it as it is and does
     * see the hints panel.
     */
    private static void hintsSeen() {
        Settings.getInitializedInstance().preferences_isUsageHintsNeverShown = false;
    }

    /** Me, a returning user, with two new contacts: Ann shares her track, Bob only left his location (act=once). */
    private StubServer.Account withAnnSharingAndBobOffline() {
        StubServer.Account me = signedIn("Mia");
        hintsSeen();
        ann = registerOnServer(server, "Ann", uniqueEmail("ann"));
        bob = registerOnServer(server, "Bob", uniqueEmail("bob"));
        makeContacts(me, ann);
        makeContacts(me, bob);
        put(ann, "1", 48.80, 48.81);
        // Bob's single act=once location at 48.90 with battery 30, sent as one URL-encoded point.
        serverRequest(Consts.getURL_LocationSharing(), "act=once&battery=30&guid=" + bob.guid + "&location=" + ServerResponse.util_UrlEncode(point(0, 48.90)));
        return me;
    }

    /** The upload that a sharing app sends (ShareLocationService's act=put). */
    private static void put(StubServer.Account who, String wholeTrack, double... lats) {
        // Points are numbered from 1 and separated by newlines, then URL-encoded as one locations
        // value.
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < lats.length; i++) points.append(point(i + 1, lats[i])).append("\n");
        serverRequest(Consts.getURL_LocationSharing(), "act=put&sharing_just_started=1&whole_track=" + wholeTrack + "&id_account=" + who.id
                + "&battery=80&guid=" + who.guid + "&locations=" + ServerResponse.util_UrlEncode(points.toString()));
    }

    private static String point(int id, double lat) {
        // Each point is stamped with the current time and the device's time zone offset. Longitude
        // is always 2.35, so the distances between points depend only on latitude.
        return "id=" + id + "; date=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "; timezone_offset="
                + Utils.getTimeZoneOffset() + "; lat=" + lat + "; lng=2.35; accuracy=5.0;";
    }

    /**
     * Joins the names of the rows now attached to the list with ';'. Children without a txtName
     * view are skipped, and rows not yet laid out are never seen.
     */
    private static String rowsText(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txtName);
            if (name != null) sb.append(name.getText()).append(';');
        }
        return sb.toString();
    }

    private int statusColor(int contactId) {
        // Reads the tint of the online square on the contact's quick tab; if the tab is missing,
        // the call throws instead of returning a color.
        return quickTabs().findViewWithTag(contactId).findViewById(R.id.onlineStatusSquare).getForegroundTintList().getDefaultColor();
    }

    /**
     * True only when a single polyline contains both latitudes. Exact double comparison works
     * because the same literals flow unchanged from the uploads to the map points.
     */
    private boolean hasPolylineThrough(double lat1, double lat2) {
        for (Polyline p : map.getPolylines()) {
            boolean a = false, b = false;
            for (LatLng l : p.getPoints()) { a |= l.latitude == lat1; b |= l.latitude == lat2; }
            if (a && b) return true;
        }
        return false;
    }

    /** Picks a main-menu item as the navigation drawer does; answers the activity it started, if any. */
    private Intent menu(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view_main)).getMenu().performIdentifierAction(id, 0);
        // Idling the main looper runs the work the menu item posted, so any activity it started
        // has been recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }


    /**
     * Runs BootActivity through its whole setup, checks that it routes to MainActivity, and
     * returns that intent so start builds the activity exactly as the app would.
     */
    private Intent bootIntent() {
        Robolectric.buildActivity(BootActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // my callback comes after the activity's own, so init() has run when it is called
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // The callback only fires after the activity's own map setup, so once map is set, the
        // screen is ready to be checked.
        waitUntil("map ready", () -> map != null);
    }

    /** Opens the contacts drawer as its button does and answers its list. */
    private RecyclerView contactsList() {
        // Clicks the button on every call and waits for the drawer view, which does not exist
        // until the drawer is first opened.
        activity.findViewById(R.id.btn_show_contacts).performClick();
        waitUntil("contacts drawer", () -> activity.findViewById(R.id.nav_view_contacts) != null);
        return ((NavigationView) activity.findViewById(R.id.nav_view_contacts)).getHeaderView(0).findViewById(R.id.recyclerViewContacts);
    }

    private LinearLayout quickTabs() {
        return activity.findViewById(R.id.container_quick_contacts);
    }

    /**
     * Compares boxed Integers so a marker whose tag is not an Integer, or is null, is skipped;
     * returns null when no marker carries the tag.
     */
    private Marker markerTagged(int tag) {
        for (Marker m : map.getMarkers()) if (Integer.valueOf(tag).equals(m.getTag())) return m;
        return null;
    }

    private void fix(double lat, double lng, float accuracy) {
        // Advancing the clock first keeps each fix strictly newer than the one before.
        fixTime += 10_000;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(fixTime);
        // Derived from the same milliseconds, so wall time and elapsed time agree: 1,010,000 ms
        // becomes 1,010,000,000,000 ns.
        l.setElapsedRealtimeNanos(fixTime * 1_000_000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Delivers the simulated location to the registered listeners before fix returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A private field of the main screen, read as the running app holds it. */
    private Object field(String name) {
        try {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            // Wrapping the reflective error in an unchecked exception lets field be called inside
            // waitUntil lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by the given time, running every task that comes due
        // along the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
