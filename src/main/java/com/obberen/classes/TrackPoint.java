/*
 * Pairs a recorded Location with a LatLng built from it once, for drawing on the map.
 */
package com.obberen.classes;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

class TrackPoint
{
	LatLng latLng;
	Location location;

	TrackPoint(Location location)
	{
		this.location = location;
		latLng = new LatLng(location.getLatitude(), location.getLongitude());
	}
}
