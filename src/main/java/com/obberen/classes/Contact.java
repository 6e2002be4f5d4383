/*
 * Holds one entry of the user's contact list, which can be a connected contact, an incoming
 * request or an outgoing request, and draws a connected contact on a GoogleMap. repositionOnMap
 * reads the parsed location in extraAttributes and rebuilds the marker, the accuracy circle and
 * the track colour. redrawRulerToMe draws a dotted line from MapHelper.lastKnownLocation to the
 * contact. The map objects are kept in fields so each redraw and cleanup_from_UI can remove the
 * previous ones. setExtraAttributes, setOnlineStatus and setRuntimeOrderId only change state, and
 * their effect shows on the next repositionOnMap.
 */
package com.obberen.classes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obberen.MainActivity;
import com.obberen.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Contact {
    private static final String TAG = "Contact";

    public final static int C_CONTACT_TYPE_CONTACT = 1;
    public final static int C_CONTACT_TYPE_AWAITING_ME = 2;
    public final static int C_CONTACT_TYPE_MY_AWAITING = 3;

    /**
     * Zero for both request kinds. For a connected contact it also names the avatar file <id>.jpg
     * and becomes the map marker's tag.
     */
    private int id;
    private String name;
    private String email;
    private boolean isSharingEnabled;
    private int contactType;
    /**
     * Set only by markOutgoingAsDeclined. ContactsAdapter shows the declined label just for
     * outgoing requests.
     */
    private boolean declined = false;
    /**
     * Stays UNKNOWN until setOnlineStatus. Only ONLINE counts as online when the marker label is
     * coloured, so UNKNOWN is shown like OFFLINE.
     */
    private OnlineStatus onlineStatus = OnlineStatus.UNKNOWN;


    /**
     * Hex RGB without a leading '#', so callers can prepend an alpha byte: '#22' for the
     * translucent accuracy fill, '#dd' for the track line.
     */
    public static String[] TRACK_COLORS = {"57a7d2"};


    /**
     * Null until setExtraAttributes. While it is null, repositionOnMap and redrawRulerToMe draw
     * nothing.
     */
    private ContactExtraAttributes extraAttributes;

    /**
     * Loaded once in the connected-contact constructor. It stays null for requests or when the
     * file can't be decoded.
     */
    private Bitmap originalBitmap;
    private Marker markerOnMap;
    private Circle accuracyCircleOnMap;

    private Track track;

    /**
     * One-based position used to pick this contact's colour from TRACK_COLORS, cycling when there
     * are more contacts than colours.
     */
    private int runtime_orderId = 1;

    private static final PatternItem GAP = new Gap(20);
    private static final PatternItem DOT = new Dot();
    /**
     * A dot, then a 20-pixel gap, repeated along the ruler line.
     */
    private static final List<PatternItem> ruler_pattern = Arrays.asList(DOT, GAP);

    private Polyline rulerToMe;

    //===== PUBLIC METHODS ========================================================================

    /**
     * IncomingRequest layout (awaiting me)
     */
    public Contact(String name, String email) {
        Log.i(TAG, "new Contact: " + name + " / " + email + " (incoming)");
        this.contactType = C_CONTACT_TYPE_AWAITING_ME;
        // Requests carry no id, avatar or sharing flag, and isSharingEnabled keeps its default
        // false.
        this.id = 0;
        this.name = name;
        this.email = email;
    }

    /**
     * OutgoingRequest layout (my awaiting)
     */
    public Contact(String email) {
        Log.i(TAG, "new Contact: " + email + " (outgoing)");
        this.contactType = C_CONTACT_TYPE_MY_AWAITING;
        this.id = 0;
        // Empty rather than null, so getShortName can call length() on it. The adapter shows the
        // email for this type.
        this.name = "";
        this.email = email;
    }

    public Contact(Context context, int id, String name, String email, boolean isSharingEnabled) {
        Log.i(TAG, "new Contact: " + name + " (connected)");

        this.contactType = C_CONTACT_TYPE_CONTACT;
        this.id = id;
        this.name = name;
        this.email = email;
        this.isSharingEnabled = isSharingEnabled;

        String local_filePath = context.getFilesDir().getAbsolutePath();
        try {
            // decodeFile returns null instead of throwing when the file is missing or undecodable,
            // so a contact without a saved picture ends with a null originalBitmap.
            originalBitmap = BitmapFactory.decodeFile(local_filePath + "/" + id + ".jpg");
        } catch (Exception e) {
            Log.e(TAG, e);
        }
    }

    /**
     * Removes every map object this contact owns and nulls the fields, so the next repositionOnMap
     * or redrawRulerToMe starts fresh. The flag is only passed on to the track's fullClear.
     */
    public void cleanup_from_UI(boolean clean_from_updateSelectedContact) {
        if (markerOnMap != null) {
            markerOnMap.remove();
            markerOnMap = null;
        }
        if (accuracyCircleOnMap != null) {
            accuracyCircleOnMap.remove();
            accuracyCircleOnMap = null;
        }
        if (track != null) {
            track.fullClear(clean_from_updateSelectedContact);
        }
        if (rulerToMe != null) {
            rulerToMe.remove();
            rulerToMe = null;
        }
    }

    /**
     * Rebuilds the contact's map objects from extraAttributes. It returns without drawing when
     * there are no attributes, no map or no parsed position.
     */
    public void repositionOnMap(Activity activity, GoogleMap map) {
        if (extraAttributes == null) {
            return;
        }
        if (map == null) {
            Log.e(TAG, "repositionOnMap - WTF - map IS NULL !!!");
            return;
        }
        LatLng new_position = extraAttributes.last_known_coord_latLng;
        if (new_position == null) {
            return;
        }


        // The marker icon is a bitmap snapshot of the battery level, avatar and date label, so it
        // is replaced rather than updated.
        if (markerOnMap != null) {
            markerOnMap.remove();
            markerOnMap = null;
        }

        // Maps the one-based order id onto the colour array. With three colours, ids 1, 2, 3 give
        // indexes 0, 1, 2 and id 4 wraps to index 0 (4 % 3 = 1). With the single shown colour
        // every id gives index 0.
        int idx = (runtime_orderId % TRACK_COLORS.length);
        if (idx == 0) {
            idx = TRACK_COLORS.length;
        }
        String track_color = TRACK_COLORS[idx - 1];

        int last_known_battery_level = extraAttributes.last_known_battery_level;
        // Only ONLINE is passed as online. Together with the age of the fix, this decides whether
        // the date label turns red.
        markerOnMap = utl_createMarker(activity, last_known_battery_level, getIconBitmap(), extraAttributes.last_known_coord_date_CONVERTED_toLocal, map, new_position, false, onlineStatus == OnlineStatus.ONLINE, this.id);

        // Must run after the marker is created, because setTrackStats writes the marker's title
        // and snippet. Tracks in tail mode or without points leave them unset.
        if (track != null && !track.isTailMode()) {
            if (track.getPointsCount() > 0) {
                this.setTrackStats(activity);
            }
        }

        // Cerchio accuracy
        if (accuracyCircleOnMap != null) {
            accuracyCircleOnMap.remove();
        }
        // Alpha 0x22 makes the fill mostly transparent while the stroke stays opaque in the same
        // colour.
        String fillColor = "#22" + track_color;
        String strokeColor = "#" + track_color;
        // The radius is last_known_coord_accuracy, which is 0 when the attributes had no accuracy
        // line.
        accuracyCircleOnMap = MapHelper.addCircle(map, new_position, extraAttributes.last_known_coord_accuracy, fillColor, strokeColor, 2.0f);
        accuracyCircleOnMap.setZIndex(Consts.ZIndexOnMap.ACCURACY_CIRCLE.getValue());

        if (track != null) {
            // Same colour as the circle at alpha 0xdd, so each contact's track and circle match.
            track.setPolylineColor("#dd" + track_color);

            // update track appearance (since the color is now updated).
            track.fullRebuildOnMap();
        }
    }

    /**
     * Writes the distance and elapsed time into the marker's info window. The elapsed time runs
     * from the track's start date to the last fix, not to the current time.
     */
    private void setTrackStats(Activity activity) {
        String unit = activity.getString(R.string.update_interval_distance_km);
        String sDistance = activity.getString(R.string.distance);
        String sElapsed = activity.getString(R.string.elapsed);
        Date dateLastKnown = extraAttributes.last_known_coord_date_CONVERTED_toLocal;
        Date dateTrackStart = track.getStartDateConvertedToLocal();
        // Example: a start at 10:00 and a last fix at 11:30 give 5,400,000 ms, so hours = 1 and
        // minutes = (5,400,000 - 3,600,000) / 60,000 = 30, shown as "01:30".
        int msDiff = (int) (dateLastKnown.getTime() - dateTrackStart.getTime());

        int hours = msDiff / (60 * 60 * 1000);
        int minutes = (msDiff - hours * (60 * 60 * 1000)) / (60 * 1000);
        // The distance is divided by 1000 before it is paired with the km unit string, so 12345
        // becomes "12.3".
        String displayedDistance = String.format("%.1f", track.getTotalDistance() / 1000.0f);
        String displayedElapsed = String.format("%02d:%02d", hours, minutes);
        markerOnMap.setTitle(sDistance + " " + displayedDistance + " " + unit);
        markerOnMap.setSnippet(sElapsed + " " + displayedElapsed);
    }

    /**
     * The old ruler is always removed first, so turning rulers off or losing either position
     * clears it. A contact without extraAttributes (no location yet) gets no ruler.
     */
    synchronized public void redrawRulerToMe(GoogleMap map) {
        if (rulerToMe != null) {
            rulerToMe.remove();
            rulerToMe = null;
        }

        // The global toggle is read on each call, so switching it takes effect on the next redraw.
        if (!MainActivity.runtime_isShowRulers) {
            return;
        }

        if (MapHelper.lastKnownLocation == null) {
            return;
        }
        if (extraAttributes == null || extraAttributes.last_known_coord_latLng == null) {
            return;
        }

        PolylineOptions opt;
        opt = new PolylineOptions();

        // The line runs from the device's last known location to the contact's last fix.
        opt.add(MapHelper.lastKnownLocation);
        opt.add(extraAttributes.last_known_coord_latLng);
        opt.pattern(ruler_pattern);

        rulerToMe = map.addPolyline(opt);
        Track.stylePolylineCommon(rulerToMe);
        rulerToMe.setZIndex(Consts.ZIndexOnMap.RULER.getValue());
        rulerToMe.setColor(Color.parseColor("#0079f1"));
    }

    //===== STATIC METHODS ========================================================================
    public static Marker utl_createMarker(Activity activity, int last_known_battery_level, Bitmap bitmap, Date last_known_coord_date_CONVERTED_toLocal, GoogleMap map, LatLng position, boolean amITheContact, boolean isOnline, int id) {
        // customize marker.
        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflated with no parent only to be turned into the marker icon by
        // Utils.createDrawableFromView below.
        View marker = inflater.inflate(R.layout.marker_contact, null);
        View viewBatteryContainer = marker.findViewById(R.id.battery_container);

        // Both preferences are read per call, so a change shows only on markers created
        // afterwards.
        final Settings settings = Settings.getInitializedInstance();
        boolean runtime_preferences_contact_show_battery = settings.runtime_preferences_contact_show_battery;
        boolean runtime_preferences_contact_avatar_circle = settings.runtime_preferences_contact_avatar_circle;

        if (runtime_preferences_contact_show_battery) {
            ImageView imgBatteryLevel = marker.findViewById(R.id.battery_level);
            int imgBatteryLevel_res;
            // A level of 0 picks the empty icon, and because the attribute field defaults to 0, a
            // contact with no battery line also shows it. Otherwise 75 and up is level 4, 50–74
            // level 3, 25–49 level 2, and anything lower, including negatives, level 1. For
            // example, 60 gives battery_level_3.
            if (last_known_battery_level == 0) {
                imgBatteryLevel_res = R.drawable.battery_level_0;
            } else if (last_known_battery_level >= 75) {
                imgBatteryLevel_res = R.drawable.battery_level_4;
            } else if (last_known_battery_level >= 50) {
                imgBatteryLevel_res = R.drawable.battery_level_3;
            } else if (last_known_battery_level >= 25) {
                imgBatteryLevel_res = R.drawable.battery_level_2;
            } else {
                imgBatteryLevel_res = R.drawable.battery_level_1;
            }
            imgBatteryLevel.setImageResource(imgBatteryLevel_res);
        } else {
            viewBatteryContainer.setVisibility(View.GONE);
        }

        View shield = marker.findViewById(R.id.shield);
        if (runtime_preferences_contact_avatar_circle) {
            shield.setBackgroundResource(R.drawable.marker_account_circle);
        }
        RoundedImageView imgIcon;
        if (runtime_preferences_contact_avatar_circle) {
            // The layout holds both a square and a circular image view, and the unused one is
            // hidden.
            marker.findViewById(R.id.accountIconSquare).setVisibility(View.GONE);
            imgIcon = marker.findViewById(R.id.accountIconCircle);
        } else {
            marker.findViewById(R.id.accountIconCircle).setVisibility(View.GONE);
            imgIcon = marker.findViewById(R.id.accountIconSquare);
        }
        imgIcon.setImageBitmap(bitmap);
        TextView textView = marker.findViewById(R.id.txtDate);
        if (runtime_preferences_contact_avatar_circle) {
            textView.setPadding(0, Utils.convertDpToPx(activity, 1), 0, 0);
        }
        // amITheContact lets the same builder draw the user's own marker. In that case the date
        // and online flag are ignored.
        if (amITheContact) {
            // if it's me, show the "myself" label instead of the date.
            String myself_label = activity.getString(R.string.myself);
            textView.setText(myself_label);
        } else {
            // show the date of last indication.
            setMarkerDateLabel(textView, last_known_coord_date_CONVERTED_toLocal, isOnline);
        }

        // now create the actual marker on map.
        Marker mapMarker = map.addMarker(new MarkerOptions()
                .position(position)
                .zIndex(id == MainActivity.runtime_currentSelectedContactId ? Consts.ZIndexOnMap.MAIN_MARKER.getValue() : Consts.ZIndexOnMap.CONTACT_MARKER.getValue())
                .icon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(activity, marker)))
        );
        // The tag carries the contact id, so a tapped or looked-up marker can be traced back to
        // its contact.
        mapMarker.setTag(id);
        return mapMarker;
    }

    /**
     * Shows the fix time, adding day and month only when it isn't today. It colours the time red
     * if the fix is older than two hours or the contact isn't online. For example, a fix at 09:00
     * today, read at 12:00, shows "09:00" in red even for an online contact.
     */
    private static void setMarkerDateLabel(TextView textView, Date last_known_coord_date_CONVERTED_toLocal, boolean isOnline) {
        String markerText;
        final long msTwoHours = 2 * 60 * 60 * 1000;
        boolean is_today = DateUtils.isToday(last_known_coord_date_CONVERTED_toLocal.getTime());
        String f_format;
        if (is_today) {
            f_format = "HH:mm";
        } else {
            f_format = "dd/MM HH:mm";
        }
        // Uses the default locale and time zone, so the label shows device-local time.
        SimpleDateFormat cal_SimpleDateFormat = new SimpleDateFormat(f_format);
        markerText = cal_SimpleDateFormat.format(last_known_coord_date_CONVERTED_toLocal);

        if (is_today) {
            // Today's shorter text is set to 11dp. Older dates keep the layout's size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        }

        long ms_diff = new Date().getTime() - last_known_coord_date_CONVERTED_toLocal.getTime();
        String label_color = "#000000";
        // Exactly two hours still counts as recent, since the comparison is strict.
        if (msTwoHours < ms_diff) {
            label_color = "#ff0000";
        } else {
            if (!isOnline) {
                label_color = "#ff0000";
            }
        }

        int colorCode = Color.parseColor(label_color);
        textView.setTextColor(colorCode);

        textView.setText(markerText);
    }

//===== GETTERS ===============================================================================

    public int getType() {
        return contactType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        // Names of up to 7 characters are kept whole, and longer ones are cut at the first space.
        // So "Alexander Hill" gives "Alexander", while a long name without a space is returned
        // unchanged.
        if (name.length() <= 7) {
            return name;
        }
        int idx;
        idx = name.indexOf(' ');
        if (idx == -1) {
            return name;
        }
        return name.substring(0, idx);
    }

    public String getEmail() {
        return email;
    }

    public Bitmap getIconBitmap() {
        return originalBitmap;
    }

    public boolean getDeclined() {
        return declined;
    }

    public boolean getSharingEnabled() {
        return isSharingEnabled;
    }

    public OnlineStatus getOnlineStatus() {
        return onlineStatus;
    }

    //===== SETTERS ===============================================================================
    void setOnlineStatus(OnlineStatus status) {
        // Only stored here. The marker label picks it up on the next repositionOnMap.
        onlineStatus = status;
    }

    public ContactExtraAttributes getExtraAttributes() {
        return extraAttributes;
    }

    void setExtraAttributes(ContactExtraAttributes contactExtraAttributes) {
        this.extraAttributes = contactExtraAttributes;
    }

    void setRuntimeOrderId(int alphabeticalOrderId) {
        // Chooses this contact's entry in TRACK_COLORS on the next repositionOnMap.
        this.runtime_orderId = alphabeticalOrderId;
    }

    public void setMarkerZIndex(int zIndex) {
        // Does nothing before the first repositionOnMap has created a marker, or after
        // cleanup_from_UI.
        if (markerOnMap == null) {
            return;
        }
        markerOnMap.setZIndex(zIndex);
    }

    void setNewTrack(Track track) {
        if (this.track != null) {
            // The old track is cleared before its reference is dropped, because afterwards
            // cleanup_from_UI could no longer reach it.
            this.track.fullClear(true);
        }
        this.track = track;
    }

    public void markOutgoingAsDeclined() {
        this.declined = true;
    }

    public void setSharingEnabled(boolean isSharingEnabled) {
        this.isSharingEnabled = isSharingEnabled;
    }

    public enum OnlineStatus {
        UNKNOWN,
        ONLINE,
        OFFLINE
    }
}
