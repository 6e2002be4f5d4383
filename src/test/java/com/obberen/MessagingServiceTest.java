/*
 * Replays push payloads recorded by StubServer into MyFirebaseMessagingService and checks the
 * results: a ping popup on a running MainActivity, an invitation notification whose tap carries
 * the latest sender, and nothing at all while signed out. The first test checks that onNewToken
 * uploads a token only when it differs from the stored one. lastPushTo finds the newest recorded
 * push for an email and wraps its data in a RemoteMessage, as Firebase would deliver it. Each
 * service() call builds and creates a new service instance.
 */
package com.obberen;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.obberen.classes.Consts;
import com.obberen.classes.ServerResponse;
import com.obberen.classes.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** Push messages as Firebase delivers them to MyFirebaseMessagingService, and the messaging token upload (act=fcm). */
public class MessagingServiceTest extends AppTestBase {

    /**
     * A new created instance each time, so nothing carries over between calls except what the app
     * itself stores.
     */
    private static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** The data of the last push the server stand-in would have sent to this account, as Firebase hands it on. */
    private RemoteMessage lastPushTo(StubServer.Account to) {
        // Scanning backward returns the newest push to that email; if there is none, an
        // AssertionError fails the test.
        for (int i = server.pushes.size() - 1; i >= 0; i--)
            if (server.pushes.get(i).toEmail.equals(to.email)) return new RemoteMessage(server.pushes.get(i).data);
        throw new AssertionError("no push to " + to.email);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void tokenReachesServerOnceAndAgainOnlyWhenChanged() {
        StubServer.Account me = signedIn("Tom");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the token on the server equals the one saved in Settings, so the initial
        // upload is complete.
        waitUntil("token uploaded from init", () -> !me.token.isEmpty() && me.token.equals(Settings.getInitializedInstance().preferences_firebaseToken));

        String token = me.token;
        // Blanking the server copy makes any repeat upload of the same token show up as a
        // non-empty value.
        me.token = "";   // a second upload of the same token would show here
        service().onNewToken(token);
        settle(300);
        assertEquals("", me.token);

        service().onNewToken("renewed-token");
        waitUntil("renewed token uploaded", () -> me.token.equals("renewed-token"));
    }

    @Test
    public void pingRequestWhileMainRunsShowsPopupWithSenderName() {
        StubServer.Account me = signedIn("Mia");
        StubServer.Account pat = registerOnServer(server, "Pat", uniqueEmail("pat"));
        makeContacts(pat, me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ping is sent only after the user's token has reached the server.
        waitUntil("token uploaded", () -> !me.token.isEmpty());
        serverRequest(Consts.getURL_LocationSharing(), "act=ping&guid=" + pat.guid + "&email=" + ServerResponse.util_UrlEncode(me.email));

        service().onMessageReceived(lastPushTo(me));

        View popup = main.findViewById(R.id.pending_ping_request);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Pat", ((TextView) popup.findViewById(R.id.ping_sender)).getText().toString());
    }

    @Test
    public void invitationPostsNotificationWhoseTapCarriesTheLatestSenderEmail() {
        StubServer.Account me = signedIn("Eve");
        StubServer.Account joe = registerOnServer(server, "Joe", uniqueEmail("joe"));
        StubServer.Account kim = registerOnServer(server, "Kim", uniqueEmail("kim"));
        // Two invitations arrive in turn, and neither resulting notification is tapped in between.
        for (StubServer.Account sender : new StubServer.Account[]{joe, kim}) {   // neither notification tapped
            serverRequest(Consts.getURL_ManageInvitation(), "act=invite&guid=" + sender.guid + "&email=" + ServerResponse.util_UrlEncode(me.email));
            service().onMessageReceived(lastPushTo(me));
        }

        // The notification read here must belong to the later sender, Kim, and its tap must open
        // MainActivity with the push action.
        Notification notification = shadowOf(notifications()).getNotification(2);
        assertEquals(app.getString(R.string.fcm_notification_invitation_title), shadowOf(notification).getContentTitle().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(MainActivity.ACTION_FCM_MESSAGE, tap.getAction());
        assertEquals(kim.email, tap.getStringExtra("key_from_email"));
    }

    @Test
    public void messageWhileSignedOutPostsNothing() {
        // Initializes the app without signing in, so the push arrives for a signed-out user.
        BootActivity.initApp(app);
        StubServer.Account me = registerOnServer(server, "Out", uniqueEmail("out"));
        StubServer.Account pat = registerOnServer(server, "Pat", uniqueEmail("pat"));
        makeContacts(pat, me);
        // Gives the account a token on the server, as if one were left over from an earlier
        // sign-in.
        me.token = "token-kept-after-sign-out";
        serverRequest(Consts.getURL_LocationSharing(), "act=ping&guid=" + pat.guid + "&email=" + ServerResponse.util_UrlEncode(me.email));

        service().onMessageReceived(lastPushTo(me));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertNull(MainActivity.runtime_pendingPingRequest_fromEmail);
    }
}
