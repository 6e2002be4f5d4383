/*
 * Robolectric tests that run the location-sharing flow of MainActivity and ShareLocationService
 * against the stub web server. Each step is checked on the server's account records, the map, the
 * stats panel and the notification. A test signs in with a contact, launches the main screen,
 * opens the mode sheet through clickStart and picks a mode in chooseMode. Robolectric only records
 * startService, so chooseMode builds the service from the start intent the app recorded. Later
 * commands reach that same service controller through command, and fix feeds GPS locations and
 * blocks until each is uploaded; the fields hold the state these helpers share within one test.
 */
package com.obberen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polyline;
import com.obberen.classes.AccountManager;
import com.obberen.classes.Consts;
import com.obberen.classes.Settings;
import com.obberen.classes.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** Jobs 7 and 8: start sharing (checks, mode sheet, the service, fixes uploaded and drawn) and stop it. */
public class SharingTest extends AppTestBase {
    /**
     * The signed-in account and its contact as the stub server stores them; tests read their
     * sharing, last and track fields to see what the app sent.
     */
    private StubServer.Account me, friend;
    private ActivityController<MainActivity> main;
    private ServiceController<ShareLocationService> service;
    /**
     * Starts from the clock when the test object is made and is moved 10 s on by each fix, so
     * successive simulated fixes carry rising elapsed-realtime stamps 10 s apart.
     */
    private long fixNanos = SystemClock.elapsedRealtimeNanos();
    /**
     * Start id for onStartCommand: chooseMode uses 1 for the first start and command
     * pre-increments, so one test's later commands get 2, 3, 4 and so on.
     */
    private int startId = 1;

    /**
     * Tests that stopped sharing themselves leave the runtime flag false, and tests that never
     * built a service leave the field null, so only a still-running share gets the stop command.
     */
    @After
    public void stopService() {
        // the service's timer thread would outlive the test otherwise
        if (service != null && ShareLocationService.runtime_isSharingOngoing) command(ShareLocationService.ACTION_STOP_FOREGROUND_SERVICE);
    }

    /** Signed in as a returning user whose contact (friend) the main screen learns from its news poll. */
    private void signedInWithContact() {
        me = signedIn("Me");
        friend = registerOnServer(server, "Friend", uniqueEmail("Friend"));
        makeContacts(me, friend);
        Settings.getInitializedInstance().preferences_isUsageHintsNeverShown = false;
    }

    /**
     * setup drives MainActivity through create, start and resume; the wait then holds until the
     * contact count reaches the given number (1 with a contact, 0 alone), so later start clicks
     * see the contacts the poll brought.
     */
    private void launchMain(int contacts) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("contacts from full_check", () -> AccountManager.getInitializedInstance().getContactsCount() == contacts);
        settle(200);
    }

    /**
     * Returns the mode sheet shown under the tag "tag_1", or null when the click showed something
     * else instead, such as the no-contacts dialog or a permission request.
     */
    private DialogFragment clickStart() {
        main.get().findViewById(R.id.btn_start_stop_sharing).performClick();
        settle(100);
        return (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("tag_1");
    }

    /** Picks a mode in the sheet and starts the service the app asked for, as the host does. */
    private void chooseMode(DialogFragment sheet, int button) {
        // The mode button makes the app call startService; the recorded intent is checked to be
        // the start action and then used to create the service and run onStartCommand with flags
        // 0.
        sheet.getDialog().findViewById(button).performClick();
        settle(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ShareLocationService.ACTION_START_FOREGROUND_SERVICE, started.getAction());
        service = Robolectric.buildService(ShareLocationService.class, started).create().startCommand(0, startId);
        settle(100);
    }

    /** Hands the service a command as the host hands on the app's startService. */
    private void command(String action) {
        // withIntent swaps the controller's intent, so the same service instance gets each new
        // action, as one running service does on a device.
        service.withIntent(new Intent(app, ShareLocationService.class).setAction(action)).startCommand(0, ++startId);
        settle(100);
    }

    /** A GPS fix on the device; it must reach the server (every fix the service records is uploaded). */
    private void fix(double lat, double lng) {
        // Builds a 5 m accurate GPS fix stamped with the wall clock and the next elapsed time,
        // then lets the shadow LocationManager deliver it to the app's listeners.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        fixNanos += 10_000_000_000L;
        l.setElapsedRealtimeNanos(fixNanos);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // each recorded fix is uploaded before the next one comes
        waitUntil("fix uploaded", () -> me.last != null && me.last.lat == lat && me.last.lng == lng);
        settle(50);
    }

    /** The user leaves the main screen for the settings, picks a value there and comes back. */
    private void inSettings(String key, String value) {
        // Main is paused and stopped first and restarted and resumed after, so the app meets the
        // new value through its normal return from the settings screen.
        main.pause().stop();
        ActivityController<PreferencesActivity> prefs = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.get().getSupportFragmentManager().findFragmentById(R.id.fragment_preferences);
        ((ListPreference) fragment.findPreference(key)).setValue(value);
        prefs.pause().stop().destroy();
        main.restart().start().resume();
        settle(100);
    }

    private Notification notification() {
        // The notification posted with id 1; null once it is cancelled, which the stop test
        // checks.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private GoogleMap map() {
        // The callback fills a one-element array because a lambda cannot assign a local; settle
        // gives it time to run, and null comes back if it hasn't.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        settle(50);
        return map[0];
    }

    private int longestPolyline() {
        int longest = 0;
        // Only the longest line counts, so shorter polylines on the map don't change the result;
        // with no polylines the result is 0.
        for (Polyline p : map().getPolylines()) longest = Math.max(longest, p.getPoints().size());
        return longest;
    }

    @Test
    public void locationModeUploadsTheFixThatTheContactSees() {
        signedInWithContact();
        launchMain(1);
        // Mode 1 of the sheet, whose foreground notification title must be the location-sharing
        // one.
        chooseMode(clickStart(), R.id.btnSharingMode_1);
        assertEquals(app.getString(R.string.sharing_title_location),
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Settings.getInitializedInstance().preferences_sharing_isOngoing);

        // In location mode the fix must mark the account as sharing and set its last coordinate
        // while adding no track point.
        fix(52.25, 21.5);
        assertTrue(me.sharing);
        assertTrue(me.track.isEmpty());
        // The friend's own news request, sent straight to the server, must list this account
        // online with the coordinates just uploaded.
        String news = serverRequest(Consts.getURL_CheckForNews(), "act=full_check&platf=3&guid=" + friend.guid);
        assertTrue(news, news.contains("id_account=" + me.id + "; online=1") && news.contains("last_known_coord_lat=52.25\nlast_known_coord_lng=21.5"));
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(app.getString(R.string.started_at)));
    }

    @Test
    public void trackModeRecordsDrawsAndCountsTheDistance() {
        signedInWithContact();
        launchMain(1);
        // The sheet is kept so the same instance can be checked after the settings round trip.
        DialogFragment sheet = clickStart();
        // the settings shortcut leaves the sheet open and refreshes it on return
        sheet.getDialog().findViewById(R.id.btnCfg).performClick();
        // The settings screen start is only recorded, so inSettings builds PreferencesActivity
        // itself.
        assertEquals(PreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        inSettings("preference_update_interval_meters", "200");
        // The sheet shows the minutes already stored (2) with the 200 m just chosen, so it was
        // refreshed while still open.
        assertEquals("2 min / 200 m", ((TextView) sheet.getDialog().findViewById(R.id.txt_cfg_2)).getText().toString());
        chooseMode(sheet, R.id.btnSharingMode_2);

        // The first fix is the first track point.
        fix(52.0, 21.0);
        // a changed interval reschedules the running service: the next fix is taken at once
        inSettings("preference_update_interval_minutes", "5");
        // Changing the minutes makes the app ask the running service to reschedule; the test hands
        // that intent over as the host would.
        Intent reschedule = shadowOf(app).getNextStartedService();
        assertEquals(ShareLocationService.ACTION_RESCHEDULE_FOREGROUND_SERVICE, reschedule.getAction());
        command(reschedule.getAction());
        // 0.002° of latitude is about 0.002 × 111 km ≈ 222 m, over the 200 m minimum.
        fix(52.002, 21.0);                  // 222 m on
        // Each later fix also follows a reschedule, so it is taken at once rather than after the 5
        // min interval.
        command(ShareLocationService.ACTION_RESCHEDULE_FOREGROUND_SERVICE);
        fix(52.0029, 21.0);                 // 100 m: under the 200 m set, not a track point
        command(ShareLocationService.ACTION_RESCHEDULE_FOREGROUND_SERVICE);
        fix(52.004, 21.0);                  // 222 m from the last track point
        // Track points are at 52.0, 52.002 and 52.004; the 52.0029 fix only moves the last
        // position.
        waitUntil("track uploaded", () -> me.track.size() == 3);

        assertEquals(3, AccountManager.getInitializedInstance().getMyOngoingTrack().getPointsCount());
        assertEquals(3, longestPolyline());
        // Two 222 m legs make 444 m, shown with one decimal as 0.4 km, followed by the point count
        // 3.
        assertEquals("0.4 km\n3", ((TextView) main.get().findViewById(R.id.my_track_stats_text_2)).getText().toString());
        // The same distance must reach the notification title, which is waited for rather than
        // read at once.
        waitUntil("stats in the notification", () -> notification().extras.getString(Notification.EXTRA_TITLE)
                .equals(app.getString(R.string.sharing_title_track) + " (0.4 km)"));
    }

    @Test
    public void tailModeKeepsOnlyTheTailHereAndOnTheServer() {
        signedInWithContact();
        launchMain(1);
        chooseMode(clickStart(), R.id.btnSharingMode_3);
        // Seven fixes 0.0001° (about 11 m) apart; every fix but the first follows a reschedule,
        // the first coming right after the start.
        for (int i = 0; i < 7; i++) {
            if (i > 0) command(ShareLocationService.ACTION_RESCHEDULE_FOREGROUND_SERVICE);
            fix(52.0 + i * 0.0001, 21.0);
        }
        // 5 segments by default: the 7th point cuts the first one
        waitUntil("tail cut on the server", () -> me.track.size() == 6 && me.track.get(0).id == 2);
        // The local copy of the track is cut the same way as the server's.
        assertEquals(6, AccountManager.getInitializedInstance().getMyOngoingTrack().getPointsCount());
        assertEquals(5, longestPolyline());
    }

    @Test
    public void stopSendsStopAndClearsTheSharingState() {
        signedInWithContact();
        launchMain(1);
        chooseMode(clickStart(), R.id.btnSharingMode_2);
        fix(52.0, 21.0);
        // Track mode, so the single fix sets the server's sharing flag and adds one track point;
        // the stats panel is open at wrap_content while sharing.
        waitUntil("sharing on the server", () -> me.sharing && me.track.size() == 1);
        View stats = main.get().findViewById(R.id.my_track_stats);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, stats.getLayoutParams().height);

        // Pressing the button again while sharing asks for confirmation; its positive button makes
        // the app request the stop.
        main.get().findViewById(R.id.btn_start_stop_sharing).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ShareLocationService.ACTION_STOP_FOREGROUND_SERVICE, stop.getAction());
        // The stop is delivered to the running instance, which must stop itself and cancel its
        // notification.
        command(stop.getAction());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
        // Destroying the controller ends the service's lifecycle as the host would after stopSelf.
        service.destroy();

        Settings settings = Settings.getInitializedInstance();
        // The server clearing and the saved settings are awaited rather than read at once.
        waitUntil("stop on the server", () -> !me.sharing && me.track.isEmpty());
        waitUntil("sharing state saved", () -> !settings.preferences_sharing_isOngoing);
        assertFalse(settings.preferences_sharing_isPendingStop);
        assertFalse(ShareLocationService.runtime_isSharingOngoing);
        assertNull(AccountManager.getInitializedInstance().getMyOngoingTrack());
        assertEquals(0, longestPolyline());
        // The collapsed height is 1 dp converted to pixels for this activity.
        assertEquals(Utils.convertDpToPx(main.get(), 1), stats.getLayoutParams().height);   // panel collapsed

        // a stop that reaches a new instance (one the host restarted for it) just stops that one
        ServiceController<ShareLocationService> restarted = Robolectric.buildService(ShareLocationService.class,
                new Intent(app, ShareLocationService.class).setAction(ShareLocationService.ACTION_STOP_FOREGROUND_SERVICE)).create().startCommand(0, 1);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        restarted.destroy();
    }

    @Test
    public void aStopTheServerMissedIsSentOnTheNextStart() {
        signedInWithContact();
        // The server still shows this account sharing while the local state is saved as a stop
        // that didn't reach it; launching main must send that stop and clear the pending flag.
        me.sharing = true;
        AccountManager.getInitializedInstance().saveSharingState(false, true);   // as a failed stop leaves it
        launchMain(1);
        waitUntil("pending stop sent", () -> !me.sharing && !Settings.getInitializedInstance().preferences_sharing_isPendingStop);
    }

    @Test
    public void startWithoutContactsShowsItsDialogOnly() {
        // An account with no contacts, so launchMain waits for a count of 0.
        signedIn("Alone");
        Settings.getInitializedInstance().preferences_isUsageHintsNeverShown = false;
        launchMain(0);
        // No sheet appears: the start is refused with the no-contacts dialog and no service start
        // is requested.
        assertNull(clickStart());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_no_contacts_yet), shadowOf((AlertDialog) dialog).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startWaitsForPermissionGpsAndBatteryExemptionBeforeTheSheet() {
        signedInWithContact();
        // All three start conditions fail here: location permission denied, GPS provider off and
        // no battery-optimisation exemption.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        launchMain(1);

        assertNull(clickStart());
        // The permission is requested first, and no sheet is shown.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric doesn't deliver the permission answer itself, so the test grants it and
        // calls the callback with code 1001, which the app must accept.
        main.get().onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle(100);
        // the GPS is off: the settings resolution is asked for, and its OK continues the start
        assertNotNull(shadowOf(main.get()).getLastIntentSenderRequest());
        // GPS is turned on before the OK result, so the start goes on to the next check.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main.get()).callOnActivityResult(MainActivity.REQUEST_CHECK_GPS_SETTINGS, Activity.RESULT_OK, null);
        settle(100);
        // Still no sheet: the battery-optimisation exemption request is started instead.
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("tag_1"));
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(app).getNextStartedActivity().getAction());

        // With the exemption granted and the other two conditions now met, Start opens the sheet
        // at once.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertNotNull(clickStart());
    }
}
