// Stand-in for Google Maps' Circle: a circle (radius in metres) kept on the GoogleMap stand-in's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private double radius;
    private int fillColor, strokeColor;
    /**
     * Fixed at creation; unlike Google Maps' Circle, there is no setStrokeWidth.
     */
    private final float strokeWidth;
    private float zIndex;

    public Circle(CircleOptions o, List<Circle> owner) {
        this.owner = owner;
        center = o.center; radius = o.radius; fillColor = o.fillColor; strokeColor = o.strokeColor; strokeWidth = o.strokeWidth;
    }

    public void remove() { owner.remove(this); }
    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int color) { fillColor = color; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int color) { strokeColor = color; }
    public float getStrokeWidth() { return strokeWidth; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
}
