// The host's part that Robolectric lacks, done by the start and the tests only, never by the app: the web server
// stand-in on loopback with the app pointed at it, the device key store, media info for the app's sounds, and the
// device state a run needs (location permission, GPS on, a battery level, battery-optimisation exemption).
package stubhost;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

public final class Host {
    private static StubServer server;

    /** One server a JVM: the app reads its base URL once, when Consts is first loaded. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("obberen.url_base", server.baseUrl());
        }
        return server;
    }

    public static void prepare(Application app) {
        server();
        AndroidKeyStoreProvider.install();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }
}
