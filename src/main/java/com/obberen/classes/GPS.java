package com.obberen.classes;

import android.location.Location;

public class GPS {

    // converts a coordinate to "degrees/1,minutes/1,seconds/1000"
    public static String convert(double latitude) {
        // FORMAT_SECONDS yields "degrees:minutes:seconds"; the seconds are given in thousandths.
        // The sign is left to the reference tag (N/S, E/W).
        String[] split = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS).split(":");

        return split[0] + "/1," + split[1] + "/1," + Math.round(Math.abs(latitude) * 3600000) % 60000 + "/1000";
    }

    private static StringBuilder sb = new StringBuilder(20);

    public static String latitudeRef(double latitude) {
        return latitude < 0.0d ? "S" : "N";
    }

    public static String longitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }
}
