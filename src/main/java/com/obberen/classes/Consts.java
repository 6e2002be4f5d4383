/*
 * Holds the app's shared constants: server URLs built from one base, notification and request ids,
 * logging switches, avatar file settings, tail-mode and polling values, sharing defaults, contact
 * colours and the drawing order of map elements. The base URL comes from the system property
 * obberen.url_base, with a built-in default, and is read once when the class is loaded.
 */
package com.obberen.classes;

public class Consts {
    public static final String C_URL_BASE = System.getProperty("obberen.url_base", "https://app-host.example");
    /**
     * Private, so endpoints are reached only through the getters below. With base B,
     * getURL_ManageAccount returns B + "/webserver/manage_account.php".
     */
    private static final String C_URL_PREFIX = C_URL_BASE + "/webserver";
    public static final String C_URL_POLICY = C_URL_BASE + "/privacy_policy.html";
    public static final String C_URL_WEB_UI = C_URL_BASE + "/map";
    public static String getURL_ManageAccount() { return C_URL_PREFIX + "/manage_account.php"; }
    public static String getURL_LocationSharing() { return C_URL_PREFIX + "/location_sharing.php"; }
    public static String getURL_ManageInvitation() { return C_URL_PREFIX + "/manage_invitation.php"; }
    public static String getURL_ManagePublicSharing() { return C_URL_PREFIX + "/manage_public_sharing.php"; }
    public static String getURL_ManageIAP() { return C_URL_PREFIX + "/manage_iap.php"; }
    public static String getURL_CheckForNews() { return C_URL_PREFIX + "/check_for_news.php"; }

    public static final Integer C_PLATFORM_ID = 1;
    public static final int C_PERMISSION_REQUEST = 1001;
    public static final int C_NOTIFICATION_ID_SHARING = 1;
    public static final int C_NOTIFICATION_ID_FCM = 2;
    /**
     * Not final, unlike C_ENABLE_LOGS, so its value can be changed at runtime.
     */
    public static boolean C_SAVE_LOGS_TO_FILE = false;
    public static final boolean C_ENABLE_LOGS = false;
    public static final int C_DELIVERY_REMAINING_ORDERS = 10;
    public static final String C_MY_AVATAR_FILENAME = "my_icon.jpg";
    public static final String C_MY_AVATAR_FILENAME_TMP = "my_icon_tmp.jpg";
    public static final int C_MY_AVATAR_MAX_DIM = 120;

    // tail settings
    public static final int C_TAIL_MODE_SMALLEST_DISTANCE_METERS = 3;
    public static final int C_TAIL_MODE_LENGTH_1 = 5;
    public static final int C_TAIL_MODE_LENGTH_2 = 10;
    public static final int C_ONCE_SHARE_LOCATION_MIN_ACCURACY = 60;

    /**
     * 2*60 = 120 s and 9*60 = 540 s.
     */
    public static final int C_CHECK_NEW_INTERVAL1_sec = 2*60;
    public static final int C_CHECK_NEW_INTERVAL2_sec = 9*60;

    /**
     * Not final, so it can be reassigned at runtime, as can C_MAP_MARKER_TAG_TRACK_START.
     */
    public static int C_MAP_MARKER_TAG_ME = -1;

    public final static int default_sharing_update_interval_minutes = 2;
    public static final int default_sharing_track_smallest_distance_meters = 50;
    /**
     * A 1-based index. The sharing-mode sheet reads element tailLength-1 of its tail length array,
     * so 1 selects the first entry.
     */
    public static final int default_sharing_tail_length = 1;

    public static final String CONTACT_COLOR_DISABLED = "#dfdfdf";
    public static final String CONTACT_COLOR_ONLINE = "#44dd44";
    public static final String CONTACT_COLOR_OFFLINE = "#ff4444";
    public static int C_MAP_MARKER_TAG_TRACK_START = -10;

    // Z-Index needed to order elements on map
    public enum ZIndexOnMap {
        ACCURACY_CIRCLE(0),
        TRACK(1),
        TRACK_JOINTS(2),
        TRACK_START_MARKER(3),
        RULER(4),
        CONTACT_MARKER(5),
        MAIN_MARKER(6);

        private int value;
        ZIndexOnMap(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

    }
}
