package com.obberen.classes;

public class GPS {

    // converts a coordinate to "degrees/1,minutes/1,seconds/1000"
    public static String convert(double coordinate) {
        // Degrees, minutes and thousandths of seconds all come from one rounded total, so seconds
        // that round up to 60 carry into the minutes. The sign is left to the reference tag (N/S, E/W).
        long thousandths = Math.round(Math.abs(coordinate) * 3600000);

        return thousandths / 3600000 + "/1," + thousandths / 60000 % 60 + "/1," + thousandths % 60000 + "/1000";
    }

    public static String latitudeRef(double latitude) {
        return latitude < 0.0d ? "S" : "N";
    }

    public static String longitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }
}
