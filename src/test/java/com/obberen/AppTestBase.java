package com.obberen;

import android.app.Application;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.obberen.classes.AccountManager;
import com.obberen.classes.Consts;
import com.obberen.classes.MapHelper;
import com.obberen.classes.ServerResponse;
import com.obberen.classes.Settings;
import com.obberen.classes.SignInUtilsGoogle;
import com.obberen.classes.Track;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import stubhost.Host;
import stubserver.StubServer;

/**
 * Common ground of the tests: a fresh app process (the app's static state as a new process has it), the host's
 * part (Host), the web server stand-in, and ways to wait for the app's background requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected StubServer server;

    @Before
    public final void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.prepare(app);   // first: the server's URL must be set before Consts loads
        server = Host.server();
        setStatic(AccountManager.class, "single_instance", null);
        setStatic(Settings.class, "single_instance", null);
        setStatic(SignInUtilsGoogle.class, "single_instance", null);
        setStatic(MainActivity.class, "self", null);
        setStatic(MainActivity.class, "runtime_currentSelectedContactId", -1);
        setStatic(MainActivity.class, "runtime_is_Created", false);
        setStatic(MainActivity.class, "runtime_is_Started", false);
        setStatic(MainActivity.class, "runtime_isMyProfileUpdated", false);
        setStatic(MainActivity.class, "runtime_isShowRulers", false);
        setStatic(MainActivity.class, "runtime_hereAmI_scrollToContactEmail", null);
        setStatic(MainActivity.class, "runtime_pendingPingRequest_fromName", null);
        setStatic(MainActivity.class, "runtime_pendingPingRequest_fromEmail", null);
        setStatic(MainActivity.class, "runtime_started_directly", true);
        setStatic(WelcomeActivity.class, "runtime_is_Created", false);
        setStatic(ShareLocationService.class, "runtime_isSharingOngoing", false);
        setStatic(ShareLocationService.class, "runtime_sharingMode", null);
        setStatic(MapHelper.class, "lastKnownLocation", null);
        setStatic(Track.class, "map", null);
        setStatic(Consts.class, "C_SAVE_LOGS_TO_FILE", false);
        setStatic(BootActivity.class, "crashHandler", null);
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        Thread.setDefaultUncaughtExceptionHandler(null);   // no crash handler left from an earlier test
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, letting background requests to the server answer. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for: " + what);
    }

    /** Lets the main looper and pending background requests run for a while. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String uniqueEmail(String name) {
        return name.toLowerCase() + "." + UUID.randomUUID().toString().substring(0, 8) + "@mail.test";
    }

    /** Registers an account on the server as WelcomeActivity does (act=ins) and returns its email. */
    protected static StubServer.Account registerOnServer(StubServer server, String name, String email) {
        ServerResponse response = new ServerResponse();
        response.requestServerResult_POST(Consts.getURL_ManageAccount(), "act=ins&uname=" + ServerResponse.util_UrlEncode(name)
                + "&email=" + ServerResponse.util_UrlEncode(email) + "&appver=" + BuildConfig.VERSION_CODE + "&icon_data=");
        if (!response.isSuccess) fail("register failed: " + response.errorMsg);
        return server.account(email);
    }

    /** Makes two server accounts contacts as their apps would: the inviter invites (act=invite), the invitee accepts. */
    protected static void makeContacts(StubServer.Account inviter, StubServer.Account invitee) {
        serverRequest(Consts.getURL_ManageInvitation(), "act=invite&guid=" + inviter.guid + "&email=" + ServerResponse.util_UrlEncode(invitee.email));
        serverRequest(Consts.getURL_ManageInvitation(), "act=accept_incoming&guid=" + invitee.guid + "&email=" + ServerResponse.util_UrlEncode(inviter.email));
    }

    /** A request another account's app sends; fails on no answer or an [ERR=...] answer. */
    protected static String serverRequest(String url, String data) {
        ServerResponse response = new ServerResponse();
        response.requestServerResult_POST(url, data);
        if (!response.isSuccess || response.response.startsWith("[ERR")) fail("request failed: " + data + " -> " + response.response + response.errorMsg);
        return response.response;
    }

    /** The app's state after a sign-in: initialised as BootActivity does, then logged in as a new server account. */
    protected StubServer.Account signedIn(String name) {
        BootActivity.initApp(app);
        StubServer.Account me = registerOnServer(server, name, uniqueEmail(name));
        AccountManager.getInitializedInstance().logInAs(me.guid, me.id, me.name, me.email);
        return me;
    }
}
