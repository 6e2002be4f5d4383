// Stand-in for Google Maps' Polyline: a line kept on the GoogleMap stand-in's list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private List<LatLng> points;
    private final List<PatternItem> pattern;
    private float width = 10, zIndex;
    private int color = 0xff000000, jointType;

    public Polyline(PolylineOptions o, List<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<>(o.points);
        // Kept by reference and fixed; Google Maps' Polyline also has setPattern.
        pattern = o.pattern;
    }

    public void remove() { owner.remove(this); }
    /** A copy: changes reach the line through setPoints. */
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public List<PatternItem> getPattern() { return pattern; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getJointType() { return jointType; }
    public void setJointType(int jointType) { this.jointType = jointType; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
}
