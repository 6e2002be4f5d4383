/*
 * Robolectric tests of sign-in from BootActivity through WelcomeActivity to MainActivity against
 * the stub server. signIn plays the launch, the Continue press and the account chooser's answer
 * (request 1001, with displayName, email and photoUrl extras), then waits for the name step.
 * pressGo presses Continue again and returns the intent that starts MainActivity. The tests check
 * what the server stores, what survives a new process, the gallery import (request 2002) and the
 * enabled state of the Go button, with smallJpeg making the picture files used as avatars.
 */
package com.obberen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obberen.classes.AccountManager;
import com.obberen.classes.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

public class WelcomeActivityTest extends AppTestBase {
    @Test
    public void newUserRegistersAndReachesMainAndStaysSignedInAfterRestart() throws Exception {
        String email = uniqueEmail("Ann");
        // The email is passed upper-cased while later checks use email as made, so they pass only
        // when the app stores the address in that form.
        WelcomeActivity welcome = signIn("Ann", email.toUpperCase(), Uri.fromFile(smallJpeg("photo.jpg")).toString());
        assertEquals("Ann", ((EditText) welcome.findViewById(R.id.editPersonName)).getText().toString());
        // The photoUrl is a file Uri to a real JPEG, which the app loads into the avatar view.
        assertNotNull(((ImageView) welcome.findViewById(R.id.accountIcon)).getDrawable());

        Intent main = pressGo(welcome);
        // The flag is true for an account made now and false for one the server already had.
        assertTrue(main.getBooleanExtra("isBrandNewUser", false));
        StubServer.Account me = server.account(email);
        assertEquals("Ann", me.name);
        // The avatar reached the server with the new account.
        assertFalse(me.icon.isEmpty());

        newProcess(); // restart: the login is read back from the stored settings
        // After the restart the launch goes straight to MainActivity, with GUID, id and email read
        // back from storage.
        Robolectric.buildActivity(BootActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AccountManager accounts = AccountManager.getInitializedInstance();
        assertEquals(me.guid, accounts.getAccountGUID());
        assertEquals(me.id, accounts.getAccountID());
        assertEquals(email, accounts.getAccountEmail());
    }

    @Test
    public void returningUserWithoutPhotoPicksOneFromGalleryAndGetsContacts() throws Exception {
        BootActivity.initApp(app);
        StubServer.Account bob = registerOnServer(server, "Bob", uniqueEmail("Bob"));
        StubServer.Account cid = registerOnServer(server, "Cid", uniqueEmail("Cid"));
        makeContacts(bob, cid);

        // With no photoUrl the app warns with a toast as the name step opens.
        WelcomeActivity welcome = signIn("Bob", bob.email, null);
        assertEquals(app.getString(R.string.welcome_user_without_icon_warning), ShadowToast.getTextOfLatestToast());
        // Cleared so the next check sees only a toast raised by the Continue press.
        ShadowToast.reset();
        welcome.findViewById(R.id.btnContinue).performClick(); // no avatar yet: warned, nothing sent
        assertEquals(app.getString(R.string.welcome_user_without_icon_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, welcome.findViewById(R.id.contProcessing).getVisibility());

        // the gallery app, here the test, answers with a picture's Uri
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
        // Registering a resolver for the image ACTION_PICK intent lets the app find a gallery
        // activity, since Robolectric's package manager resolves nothing by itself.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery.host";
        gallery.activityInfo.name = "gallery.host.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        welcome.findViewById(R.id.btnChangeIcon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnImportGallery).performClick();
        // The gallery is started for result with code 2002; the test answers with a new picture's
        // file Uri, which the app copies to my_icon.jpg in its files directory.
        IntentForResult request = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(2002, request.requestCode);
        shadowOf(welcome).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(smallJpeg("pick.jpg"))));
        assertTrue(new File(app.getFilesDir(), "my_icon.jpg").length() > 0);

        Intent main = pressGo(welcome);
        assertFalse(main.getBooleanExtra("isBrandNewUser", true));
        AccountManager accounts = AccountManager.getInitializedInstance();
        assertEquals(bob.guid, accounts.getAccountGUID());
        // The returning account gets its contact from the server during sign-in.
        assertEquals(1, accounts.getContactsCount());
        assertEquals("Cid", accounts.getContactByEmail(cid.email).getName());

        // a disabled-sharing row for an account that is not among the contacts doesn't stop the rest of a profile
        accounts.ingestFullProfile("[disabled_sharing_to=" + (cid.id + 100) + "];\n[extra_data_begin];\npublic_sharing=1:public:bobby/hi\n[extra_data_end];\n");
        // The extra data line public_sharing=1:public:bobby/hi yields the unique name bobby.
        assertEquals("bobby", Settings.getInitializedInstance().preferences_publicSharing_uniqueName);
    }

    @Test
    public void emptyNameKeepsGoDisabled() throws Exception {
        WelcomeActivity welcome = signIn("Dan", uniqueEmail("Dan"), Uri.fromFile(smallJpeg("photo.jpg")).toString());
        View go = welcome.findViewById(R.id.btnContinue);
        EditText name = welcome.findViewById(R.id.editPersonName);
        // A name of only spaces counts as empty.
        name.setText("   ");
        assertFalse(go.isEnabled());
        name.setText("Dan");
        assertTrue(go.isEnabled());
    }

    /** From the launch to the name screen: Continue, the account chooser's answer, the avatar loaded. */
    private WelcomeActivity signIn(String name, String email, String photoUrl) {
        Robolectric.buildActivity(BootActivity.class).setup();
        // BootActivity's start of WelcomeActivity is only recorded, so the activity is built from
        // that recorded intent.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        welcome.findViewById(R.id.btnContinue).performClick();
        IntentForResult chooser = shadowOf(welcome).getNextStartedActivityForResult();
        // Continue starts the account chooser for result with code 1001; its answer carries the
        // extras the app reads.
        assertEquals(1001, chooser.requestCode);
        Intent account = new Intent().putExtra("displayName", name).putExtra("email", email).putExtra("photoUrl", photoUrl);
        shadowOf(welcome).receiveResult(chooser.intent, Activity.RESULT_OK, account);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the icon's move before the name shows
        waitUntil("name step", () -> welcome.findViewById(R.id.editPersonNameLayout).getVisibility() == View.VISIBLE);
        return welcome;
    }

    /** Presses Go and answers the MainActivity intent that the sign-up ends with. */
    private Intent pressGo(WelcomeActivity welcome) {
        welcome.findViewById(R.id.btnContinue).performClick();
        // The wait ends when the activity finishes, after it has started MainActivity.
        waitUntil("MainActivity started", welcome::isFinishing);
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    private File smallJpeg(String fileName) throws Exception {
        File file = new File(app.getCacheDir(), fileName);
        // A 40×40 RGB image with a 20×20 square drawn in the default colour, written as JPEG to
        // the cache directory so file Uris can point at it.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(5, 5, 20, 20);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
