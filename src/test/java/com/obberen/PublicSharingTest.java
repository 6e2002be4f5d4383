/*
 * Tests PublicSharingActivity, which chooses disabled, public or delivery sharing and a unique
 * name, then applies the choice through a confirmation to the stub server. open signs in, builds
 * MainActivity and keeps it in main so the tests can check its orders panel, then opens the
 * screen. reopen builds a fresh screen, which shows the saved state. applyAndConfirm presses Apply
 * and then OK in the latest dialog. Results arrive asynchronously, so the tests wait on Settings
 * or on a toast.
 */
package com.obberen;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obberen.classes.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import stubserver.StubServer;

public class PublicSharingTest extends AppTestBase {
    /**
     * Kept so the tests can check whether the main screen shows its pending-orders panel after
     * each change.
     */
    private MainActivity main;

    private PublicSharingActivity open(String name) {
        signedIn(name);
        Settings.getInitializedInstance().preferences_isUsageHintsNeverShown = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(200);
        return reopen();
    }

    private static PublicSharingActivity reopen() {
        return Robolectric.buildActivity(PublicSharingActivity.class).setup().get();
    }

    /** Apply, then OK in the confirmation, which sends the request. */
    private static void applyAndConfirm(PublicSharingActivity screen) {
        screen.findViewById(R.id.btnApply).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String text(PublicSharingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void publicModeNeedsAboutMeThenStoresCleanedNameOnServerAndInSettings() {
        PublicSharingActivity screen = open("Ann Lee");
        Settings settings = Settings.getInitializedInstance();
        // "Ann Lee" is offered as "AnnLee" with the space removed; while sharing is disabled the
        // sample URL shows dashes, and Apply stays off until something changes.
        assertEquals("AnnLee", text(screen, R.id.edtUniqueName));
        assertEquals("———", text(screen, R.id.txtSampleUrl));
        assertFalse(screen.findViewById(R.id.btnApply).isEnabled());

        screen.findViewById(R.id.rbModePublic).performClick();
        ((EditText) screen.findViewById(R.id.edtUniqueName)).setText(" Ann/Lee: 2? ");
        assertEquals("https://sharing-service.example/public/AnnLee2", text(screen, R.id.txtSampleUrl));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAboutMe).getVisibility());

        // Public mode without an about-me text is refused with a toast, and sharing stays off.
        screen.findViewById(R.id.btnApply).performClick();
        assertEquals(screen.getString(R.string.public_sharing_about_me_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("AnnLee2", text(screen, R.id.edtUniqueName));
        assertFalse(settings.preferences_publicSharing_isEnabled);

        screen.findViewById(R.id.btnAboutMe).performClick();
        AlertDialog aboutMe = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) aboutMe.findViewById(R.id.edtAboutMe)).setText("Fresh bread daily");
        aboutMe.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);   // the dialog's dismissal, which keeps the text, runs from the main looper
        applyAndConfirm(screen);
        waitUntil("public mode saved", () -> settings.preferences_publicSharing_isEnabled);

        // The server stores the name in lower case, "annlee2", while Settings and the shared
        // preferences keep "AnnLee2".
        StubServer.Account me = server.account(settings.preferences_account_email);
        assertTrue(me.publicEnabled);
        assertEquals("annlee2", me.publicName);
        assertEquals("public", me.publicMode);
        assertEquals("Fresh bread daily", me.aboutMe);
        assertEquals("AnnLee2", settings.preferences_publicSharing_uniqueName);
        assertEquals("public", settings.preferences_publicSharing_mode);
        assertEquals("AnnLee2", settings.getSharedPreferences().getString("publicSharing_uniqueName", null));
        // Public mode, unlike delivery mode, leaves the main screen's orders panel hidden.
        assertEquals(View.GONE, main.findViewById(R.id.container_pending_orders).getVisibility());
    }

    @Test
    public void aNameTakenByAnotherAccountIsRefused() {
        // The random suffix keeps the taken name from matching names other accounts hold on the
        // same server.
        String taken = "shop" + UUID.randomUUID().toString().substring(0, 6);
        StubServer.Account other = registerOnServer(server, "Other", uniqueEmail("other"));
        synchronized (server) {
            other.publicName = taken;
        }
        PublicSharingActivity screen = open("Cy");
        screen.findViewById(R.id.rbModeDelivery).performClick();
        ((EditText) screen.findViewById(R.id.edtUniqueName)).setText(taken.toUpperCase());
        applyAndConfirm(screen);
        String message = screen.getString(R.string.public_sharing_name_is_used);
        waitUntil("name refused", () -> message.equals(ShadowToast.getTextOfLatestToast()));

        Settings settings = Settings.getInitializedInstance();
        assertFalse(settings.preferences_publicSharing_isEnabled);
        // After the refusal the server holds no name for this account, and the latest dialog is
        // still showing.
        assertNull(server.account(settings.preferences_account_email).publicName);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void deliveryModeShowsMainOrdersPanelAndDisablingHidesItKeepingTheName() {
        PublicSharingActivity screen = open("Dee");
        Settings settings = Settings.getInitializedInstance();
        screen.findViewById(R.id.rbModeDelivery).performClick();
        // Delivery mode shows a URL template with a <yyyymmdd_orderID> placeholder and hides the
        // about-me button.
        assertEquals("https://sharing-service.example/delivery/Dee/<yyyymmdd_orderID>", text(screen, R.id.txtSampleUrl));
        assertEquals(View.GONE, screen.findViewById(R.id.btnAboutMe).getVisibility());
        applyAndConfirm(screen);
        waitUntil("delivery mode saved", () -> settings.preferences_publicSharing_isEnabled);
        StubServer.Account me = server.account(settings.preferences_account_email);
        assertEquals("delivery", me.publicMode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.container_pending_orders).getVisibility());

        // A fresh screen restores the saved delivery choice.
        screen = reopen();
        assertTrue(((RadioButton) screen.findViewById(R.id.rbModeDelivery)).isChecked());
        screen.findViewById(R.id.rbModeDisabled).performClick();
        applyAndConfirm(screen);
        waitUntil("disabled", () -> !settings.preferences_publicSharing_isEnabled);
        assertFalse(server.account(settings.preferences_account_email).publicEnabled);
        // Disabling clears the mode to "" but keeps the unique name "Dee".
        assertEquals("", settings.preferences_publicSharing_mode);
        assertEquals("Dee", settings.preferences_publicSharing_uniqueName);
        assertEquals(View.GONE, main.findViewById(R.id.container_pending_orders).getVisibility());
    }
}
