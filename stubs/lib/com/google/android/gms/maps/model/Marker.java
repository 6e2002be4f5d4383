// Stand-in for Google Maps' Marker: a marker kept on the GoogleMap stand-in's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    /**
     * Fixed at creation; Google Maps' Marker also offers setIcon and setAnchor, absent here.
     */
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private float zIndex;
    private String title, snippet;
    private Object tag;

    public Marker(MarkerOptions o, List<Marker> owner) {
        this.owner = owner;
        position = o.position; icon = o.icon; anchorU = o.anchorU; anchorV = o.anchorV;
        zIndex = o.zIndex; title = o.title; snippet = o.snippet;
    }

    public void remove() { owner.remove(this); }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public BitmapDescriptor getIcon() { return icon; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
}
