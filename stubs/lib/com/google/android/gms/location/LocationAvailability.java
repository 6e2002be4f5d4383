// Stand-in for Google Play services' LocationAvailability: whether the GPS provider can give fixes.
package com.google.android.gms.location;

public class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) { this.available = available; }

    public boolean isLocationAvailable() { return available; }
}
