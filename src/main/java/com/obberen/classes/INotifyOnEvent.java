/*
 * Callback contract: implementers receive an EventType together with a Location for each
 * notification.
 */
package com.obberen.classes;

import android.location.Location;

public interface INotifyOnEvent
{
	enum EventType	{SHARING_MY_LOCATION_CHANGED, SHARING_MY_TRACK_NEW_POINT_ADDED, SHARING_MY_TAIL_NEW_POINT_ADDED}

	public void processEventNotification(EventType eventType, Location location);
}
