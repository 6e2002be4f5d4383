// Stand-in for Google Maps' PatternItem: one element of a polyline's stroke pattern (Dash, Dot, Gap).
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {}
}
