// Stand-in for Google Maps' Gap: a gap of a polyline pattern, its length in pixels.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) { this.length = length; }
}
