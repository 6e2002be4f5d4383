/*
 * Tests MyProfileActivity and the settings screen against the stub server. save presses Save and
 * waits for the activity to finish. answerPicker stands in for a camera or gallery app: it
 * registers a handler for the asked intent, presses the profile's button, checks the request code
 * and returns RESULT_OK with the given data. The tests follow a rename through the server,
 * Settings, the main menu header and a contact's app; upload and local storage of a new avatar;
 * Save's guards and its failure path; and preference choices reaching the runtime fields in
 * Settings.
 */
package com.obberen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.obberen.classes.AccountManager;
import com.obberen.classes.ServerResponse;
import com.obberen.classes.Settings;
import com.obberen.classes.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** My profile (MyProfileActivity: name, avatar, act=upd) and the settings screen (PreferencesActivity + SettingsFragment). */
public class ProfileAndSettingsTest extends AppTestBase {

    /**
     * The wait ends only when the activity finishes; the failure test below shows a failed save
     * keeps the activity open, so this helper is used only where the save succeeds.
     */
    private static void save(MyProfileActivity profile) {
        profile.findViewById(R.id.btnSave).performClick();
        waitUntil("profile saved", profile::isFinishing);
    }

    /** The camera or gallery app, here the test, registered for the intent and answering the request with data. */
    private void answerPicker(MyProfileActivity profile, Intent asked, int button, int requestCode, Intent data) {
        // A ResolveInfo added for this exact intent lets the app find a handler for it.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "picker.host";
        picker.activityInfo.name = "picker.host.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(asked, picker);
        profile.findViewById(button).performClick();
        // Camera requests use code 2001 and gallery requests 2002; the checked request is then
        // answered with RESULT_OK.
        IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    private static Bitmap shownIcon(MyProfileActivity profile) {
        // The shown avatar is read as the source bitmap behind the RoundedImageView's
        // RoundedDrawable.
        return ((RoundedDrawable) ((RoundedImageView) profile.findViewById(R.id.accountIcon)).getDrawable()).getSourceBitmap();
    }

    @Test
    public void renameFromMenuReachesServerSettingsMainAndContact() {
        // Bob is made a contact of Ann, so that Bob's app can later learn her new name.
        StubServer.Account bob = registerOnServer(server, "Bob", uniqueEmail("bob"));
        StubServer.Account me = signedIn("Ann");
        makeContacts(bob, me);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView menu = main.get().findViewById(R.id.nav_view_main);
        // The profile item is selected by calling the handler directly, and the activity it starts
        // is built from the captured intent.
        main.get().onNavigationItemSelected(menu.getMenu().findItem(R.id.menu_item_profile));
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // Main is paused and stopped while the profile sits on top, then restarted and resumed
        // below, so its header is checked after a normal return.
        main.pause().stop();

        assertEquals(me.email, ((TextView) profile.findViewById(R.id.accountEmail)).getText().toString());
        ((EditText) profile.findViewById(R.id.editPersonName)).setText("Anna");
        save(profile);
        // A save must update both the server account and the name kept in Settings.
        assertEquals("Anna", me.name);
        assertEquals("Anna", Settings.getInitializedInstance().preferences_account_name);

        main.restart().resume();
        assertEquals("Anna", ((TextView) menu.getHeaderView(0).findViewById(R.id.accountName)).getText().toString());
        main.pause().stop().destroy();

        // Bob's app: its next full_check takes in the acceptance (old name), then the PROFILE_UPDATED notification
        AccountManager.getInitializedInstance().signOut();
        AccountManager.getInitializedInstance().logInAs(bob.guid, bob.id, bob.name, bob.email);
        Settings.getInitializedInstance().preferences_isUsageHintsNeverShown = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        // The contact is null until the acceptance is ingested, so both conditions are checked in
        // order.
        waitUntil("Bob's app knows the new name", () -> AccountManager.getInitializedInstance().getContactByEmail(me.email) != null
                && AccountManager.getInitializedInstance().getContactByEmail(me.email).getName().equals("Anna"));
        // Bob's notes are emptied on the server once his app marks the notifications ingested.
        waitUntil("notifications marked ingested", bob.notes::isEmpty);
    }

    @Test
    public void newAvatarFromCameraThenGalleryIsUploadedAndKept() throws Exception {
        StubServer.Account me = signedIn("Cat");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();

        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A 300×200 camera bitmap arrives in the "data" extra; a square crop of it is 200×200,
        // which is then scaled down to a width of 120.
        answerPicker(profile, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), R.id.btnImportCamera, 2001, new Intent().putExtra("data", photo));
        // Any new avatar enables Save.
        assertTrue(profile.findViewById(R.id.btnSave).isEnabled());
        Bitmap fromCamera = shownIcon(profile);
        assertEquals(120, fromCamera.getWidth());   // cropped square, scaled down

        File picked = new File(app.getCacheDir(), "picked.jpg");
        // ImageIO writes a 60×80 JPEG into the cache, and the gallery answer points at it with a
        // file Uri.
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        answerPicker(profile, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"),
                R.id.btnImportGallery, 2002, new Intent().setData(Uri.fromFile(picked)));
        assertNotSame(fromCamera, shownIcon(profile));   // the later pick replaces the first
        save(profile);

        // The server keeps the icon as Base64; its decoded bytes must equal files/my_icon.jpg, so
        // the uploaded image and the stored one are the same.
        byte[] uploaded = Base64.decode(me.icon, Base64.DEFAULT);
        assertTrue(uploaded.length > 0);
        assertArrayEquals(uploaded, Files.readAllBytes(new File(app.getFilesDir(), "my_icon.jpg").toPath()));
        assertTrue(MainActivity.runtime_isMyProfileUpdated);
    }

    @Test
    public void saveNeedsAChangeAndANameAndAFailureKeepsTheProfile() {
        // A guid the server doesn't know makes the save below fail with the communication error.
        BootActivity.initApp(app);
        AccountManager.getInitializedInstance().logInAs("guid-the-server-does-not-know", 99, "Kim", uniqueEmail("kim"));
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        View save = profile.findViewById(R.id.btnSave);
        EditText name = profile.findViewById(R.id.editPersonName);
        // Save starts disabled because nothing has changed yet.
        assertFalse(save.isEnabled());

        name.setText("   ");
        save.performClick();   // blank: nothing is sent
        // The progress bar stays invisible, which shows no request was started.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.progressBar).getVisibility());

        name.setText("Kira");
        save.performClick();
        profile.onBackPressed();   // leaving is refused while saving
        assertFalse(profile.isFinishing());
        // After the failure: a toast, the old name still in Settings, Save visible again, the
        // field editable again, and Back finishes the activity.
        waitUntil("failure shown", () -> ShadowToast.getLatestToast() != null);
        assertEquals(ServerResponse.string_webserver_error_comm, ShadowToast.getTextOfLatestToast());
        assertEquals("Kim", Settings.getInitializedInstance().preferences_account_name);
        assertEquals(View.VISIBLE, save.getVisibility());
        assertTrue(name.isEnabled());
        profile.onBackPressed();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void preferenceChoicesReachSettingsRuntimeValues() {
        signedIn("Sam");
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) prefs.getSupportFragmentManager().findFragmentById(R.id.fragment_preferences);
        Settings settings = Settings.getInitializedInstance();

        for (String[] choice : new String[][]{{"preference_tail_length", "2"}, {"preference_update_interval_minutes", "10"}}) {
            ListPreference list = fragment.findPreference(choice[0]);
            // As with a real user's choice, the change listener runs first and the value is stored
            // only if the listener accepts it; the strings "2" and "10" end up as ints.
            if (list.callChangeListener(choice[1])) list.setValue(choice[1]);
        }
        assertEquals(2, settings.runtime_preferences_sharing_tail_length);
        assertEquals(10, settings.runtime_preferences_sharing_update_interval_minutes);

        Preference battery = fragment.findPreference("preference_contact_show_battery");
        // One click turns the battery setting off, so it started on; the change also flags every
        // avatar for a rebuild.
        battery.performClick();
        assertFalse(settings.runtime_preferences_contact_show_battery);
        assertTrue(settings.runtime_pending_change_rebuild_all_avatars);
    }
}
