package com.obberen.classes;

import android.location.Location;

public class GPS {

    // converts a coordinate to "degrees/1,minutes/1,seconds/1000"
    public static String convert(double latitude) {
        // FORMAT_SECONDS yields "degrees:minutes:seconds", so there are three parts, and a
        // negative sign stays on the degrees.
        String[] split = Location.convert(latitude, Location.FORMAT_SECONDS).split(":");

        return split[0] + "/1," + split[1] + "/1," + split[2] + "/1000";
    }

    private static StringBuilder sb = new StringBuilder(20);

    public static String latitudeRef(double latitude) {
        return latitude < 0.0d ? "S" : "N";
    }

    public static String longitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }
}
