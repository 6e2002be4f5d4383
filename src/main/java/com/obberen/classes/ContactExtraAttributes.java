/*
 * Turns a contact's stored "key=value" text into the last known position, fix time, accuracy and
 * battery level used by Contact's map drawing. Both constructors hand the text to parseFromData,
 * which fills the fields through extractAttrValue and sets isEmpty. save writes the unchanged text
 * back under the same preference key.
 */
package com.obberen.classes;

import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a text blob of "key=value" lines. The raw text is kept verbatim so save() can write it
 * back under "<keyPrefix>extraAttributes".
 */
public class ContactExtraAttributes {
    private static final String TAG = "AccountManager";

    /**
     * Trimmed raw text, or null when absent or blank. save writes it back even when parsing left
     * isEmpty true.
     */
    private String data = null;

    int last_known_battery_level;
    public LatLng last_known_coord_latLng;
    Date last_known_coord_date_CONVERTED_toLocal;
    float last_known_coord_accuracy;

    private boolean isEmpty = true;

    ContactExtraAttributes(SharedPreferences sharedPref, String keyPrefix) {
        // A missing key yields null, which leaves the object empty.
        String data = sharedPref.getString(keyPrefix + "extraAttributes", null);
        parseFromData(data);
    }

    ContactExtraAttributes(String data) {
        parseFromData(data);
    }

    public boolean isEmpty() {
        return this.isEmpty;
    }

    static void save(ContactExtraAttributes contactExtraAttributes, SharedPreferences.Editor propertiesEditor, String keyPrefix) {
        String keyName = keyPrefix + "extraAttributes";
        if (contactExtraAttributes == null) {
            // SharedPreferences treats a null string as removal of the key.
            propertiesEditor.putString(keyName, null);
        } else {
            propertiesEditor.putString(keyName, contactExtraAttributes.data);
        }
    }

    private void parseFromData(String data) {
        if (data != null) {
            data = data.trim();
            if (data.isEmpty()) {
                data = null;
            }
        }
        this.data = data;
        if (this.data == null) {
            return;
        }
        this.isEmpty = false;

        // last_known_coord_*

        String last_known_coord_date_text = this.extractAttrValue("last_known_coord_date");
        String last_known_coord_timezone_offset = this.extractAttrValue("last_known_coord_timezone_offset");

        // A fix without both a date and a time zone offset counts as empty and stops parsing, so
        // coordinates, accuracy and battery are not read either.
        if (last_known_coord_date_text == null || last_known_coord_timezone_offset == null) {
            this.isEmpty = true;
            return;
        }

        SimpleDateFormat db_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        try {
            // The offset is appended for the Z pattern, so the stored time becomes an absolute
            // instant. A parse failure is only logged, leaving the date null while parsing carries
            // on.
            this.last_known_coord_date_CONVERTED_toLocal = db_sdf.parse(last_known_coord_date_text + " " + last_known_coord_timezone_offset);
        } catch (Exception pe) {
            Log.e(TAG, pe);
        }

        String last_known_coord_lat_text = this.extractAttrValue("last_known_coord_lat");
        String last_known_coord_lng_text = this.extractAttrValue("last_known_coord_lng");

        // Missing coordinates also mark the object empty, even though the date has already been
        // set.
        if (last_known_coord_lat_text == null || last_known_coord_lng_text == null) {
            this.isEmpty = true;
            return;
        }

        try {
            double lat = Double.parseDouble(last_known_coord_lat_text);
            double lng = Double.parseDouble(last_known_coord_lng_text);
            this.last_known_coord_latLng = new LatLng(lat, lng);
        } catch (Exception pe) {
            Log.e(TAG, pe);
        }
        // Accuracy and battery are optional and stay 0 when absent or unparsable.
        String last_known_coord_accuracy_text = this.extractAttrValue("last_known_coord_accuracy");
        if (last_known_coord_accuracy_text != null) {
            try {
                this.last_known_coord_accuracy = Float.parseFloat(last_known_coord_accuracy_text);
            } catch (Exception pe) {
                Log.e(TAG, pe);
            }
        }

        // last_known_battery_level
        String last_known_battery_level_text = this.extractAttrValue("last_known_battery_level");
        if (last_known_battery_level_text != null) {
            try {
                this.last_known_battery_level = Integer.parseInt(last_known_battery_level_text);
            } catch (Exception pe) {
                Log.e(TAG, pe);
            }
        }
    }

    /**
     * @param name case-sensitive
     */
    private String extractAttrValue(String name) {
        String out = null;

        // MULTILINE lets ^ match at each line start. The value is the rest of that line and needs
        // at least one character, so "name=" returns null. Only the first matching line counts.
        Pattern p_field_content = Pattern.compile("^" + name + "=(.+)", Pattern.MULTILINE);
        Matcher matcher = p_field_content.matcher(data);
        if (matcher.find()) {
            out = matcher.group(1);
        }
        return out;
    }
}
