/*
 * Keeps one location track as an ordered list of TrackPoints with a running distance and draws it
 * on a static GoogleMap. The drawing is a polyline with joint markers and a start marker. Points
 * arrive through recordPoint, which builds a full track and adds up distance, or through
 * recordPointAndCut, which keeps a short tail. The CSV constructor builds demo tracks. The main
 * polyline and every other drawn object are tracked so fullClear can remove them before a redraw.
 * setMap must be called before any drawing method. In track mode,
 * visualizeLatestRecordedPoint_Track extends the drawing one point at a time, while tail mode
 * redraws everything.
 */
package com.obberen.classes;

import android.graphics.Color;
import android.location.Location;
import android.text.format.DateUtils;

import com.obberen.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Track
{
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Title of the start marker; static, and it must be assigned before addStartMarker runs.
	 */
	public static String string_track_started_at;
	private static final int C_POLYLINE_STROKE_WIDTH_PX = 12;
	private static final String C_POLYLINE_COLOR = "#ff57a7d2";

	/**
	 * Dashes of 25 and gaps of 20 pixels alternate on the connector from the first to the second
	 * point in tail mode.
	 */
	private static final PatternItem GAP = new Gap(20);
	private static final PatternItem DASH = new Dash(25);
	private static final List<PatternItem> dotted_pattern = Arrays.asList(DASH, GAP);


	private ArrayList<TrackPoint> trackPoints = new ArrayList<>();
	/**
	 * Holds every drawn object except the main polyline; fullClear removes only Marker, Circle and
	 * Polyline entries.
	 */
	private ArrayList<Object> addedObjects = new ArrayList<>(); //markers and polylines on the map
	private float totalDistance;
	private String polylineColor = C_POLYLINE_COLOR;
	private boolean isTailMode;
	private Polyline polyline;
	private Date startDate_CONVERTED_toLocal;

	/**
	 * Shared by all tracks; setMap must run before any method that draws.
	 */
	private static GoogleMap map;

	/////////////////////////////////////
	public static void setMap(GoogleMap googleMap)
	{
		map = googleMap;
	}
////////////////////////////
// new Track demo / old Track
	Track(Date startDate_CONVERTED_toLocal)
	{
		this.startDate_CONVERTED_toLocal = startDate_CONVERTED_toLocal;
	}

	// for "demo" like tracks only
	Track(String trackPointsDataCsv)
	{
		// The text after the first '=' of each line is used, or the whole line when there is none.
		// The first line gives comma-separated column names, and later lines give tab-separated
		// values in that order. With header x=coord_lat,coord_lng, the row y=52.1\t4.3 gives
		// latitude 52.1 and longitude 4.3.
		trackPointsDataCsv = trackPointsDataCsv.trim();
		boolean isHeader = true;
		String[] columnNames = {"empty"};
		boolean isfirst = true;
		for(String line : trackPointsDataCsv.split("\n"))
		{
			int firstEqualsSignIndex = line.indexOf( "=");
			String valuesText = line.substring( firstEqualsSignIndex + 1);
			if( isHeader)
			{
				columnNames = valuesText.split( ",");
				isHeader = false;
				continue;
			}
			String[] values = valuesText.split( "\t");
			try
			{
				String lat = getColumnValueByName(columnNames,  values, "coord_lat");
				String lng = getColumnValueByName(columnNames,  values, "coord_lng");
				String accuracy = getColumnValueByName(columnNames,  values, "coord_accuracy");

				Location trackLocation = new Location("manual_provider");
				trackLocation.setLatitude( Double.parseDouble( lat));
				trackLocation.setLongitude( Double.parseDouble( lng));
				trackLocation.setAccuracy( Float.parseFloat( accuracy));

				// The timezone offset column is appended so pattern Z applies it when parsing the
				// date.
				String coord_date = getColumnValueByName(columnNames,  values, "coord_date") + " " + getColumnValueByName(columnNames,  values, "coord_timezone_offset");
				Date coord_date_CONVERTED_to_local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse( coord_date);
				// Coordinates and date are parsed before recording, so a row with any bad value
				// adds no point.
				recordPoint( trackLocation);

				// Only the first data row sets the start date and tail mode; id_internal 2 turns
				// tail mode on, 1 leaves it off.
				if( isfirst)
				{
					startDate_CONVERTED_toLocal = coord_date_CONVERTED_to_local;
					String id_internal = getColumnValueByName( columnNames,  values,"id_internal");
					isTailMode = 1 < Integer.parseInt( id_internal);
					isfirst = false;
				}
			}
			catch( Exception e)
			{
				// A malformed row ends parsing; points from earlier rows stay, and a failure
				// before the first point is recorded leaves the start date null.
				Log.e( TAG, e);
				return;
			}
		}
	}

////////////////////////
	private String getColumnValueByName(String[] columnNames, String[] values, String columnToFind)
	{
		// Returns null when the header lacks the column or the row has fewer values than the
		// header; the parse calls then throw into the constructor's catch.
		int index = Utils.getIndexOf( columnNames, columnToFind);
		if( index == -1) return null;

		try
		{
			return values[index];
		}
		catch( Exception e)
		{
			Log.e( TAG, e);
		}
		return null;
	}

	void setPolylineColor( String color)
	{
		polylineColor = color;
	}
//////////////////////////
	void recordPoint( Location locationReceived)
	{
		// Meters to the previous point are added before appending: points 100 m and then 50 m
		// apart give a total of 150.
		if( ! trackPoints.isEmpty())
		{
			int lastItemPosition = getPointsCount() - 1;
			TrackPoint previous = trackPoints.get(lastItemPosition);
			totalDistance += locationReceived.distanceTo( previous.location);
		}
		TrackPoint point = new TrackPoint( locationReceived);
		trackPoints.add( point);
	}

	/**
	 * No distance is summed here. After appending, the oldest points are dropped until at most
	 * maxPoints + 1 remain. With 3 segments and 5 points, the first point is removed and 4 remain.
	 */
	void recordPointAndCut( Location location)
	{
		isTailMode = true;
		TrackPoint point = new TrackPoint( location);
		trackPoints.add( point);

		if( ! trackPoints.isEmpty())
		{
			int maxPoints = Settings.getInitializedInstance().getMaxNumberOfSegmentsInTailMode();

			// remove excessive points (maxPoints is the number of segments)
			while( maxPoints + 1 < getPointsCount())
			{
				trackPoints.remove( 0);
			}
		}
	}

/////////////////////////////
	public float getTotalDistance()
	{
		return totalDistance;
	}

	public int getPointsCount()
	{
		return trackPoints.size();
	}

	public Date getStartDateConvertedToLocal()
	{
		return startDate_CONVERTED_toLocal;
	}

	public LatLng getLastPoint()
	{
		// Returns null for an empty track.
		int lastIndex = getPointsCount();
		if( lastIndex == 0) return null;
		TrackPoint p = trackPoints.get( lastIndex-1);
		return p.latLng;
	}

	/**
	 * Removes every drawn object; with false the points and distance stay so fullRebuildOnMap can
	 * redraw them.
	 */
	public void fullClear( boolean clearInstanceData)
	{
		if( polyline != null)
		{
			polyline.remove();
			polyline = null;
		}
		for( Object object : addedObjects)
		{
			if( object instanceof Marker) ((Marker) object).remove();
			else if( object instanceof Circle) ((Circle) object).remove();
			else if( object instanceof Polyline) ((Polyline) object).remove();
			else
			{
				Log.e( TAG, "fullClear: unknown object type = " + object.getClass().getSimpleName());
			}
		}
		addedObjects.clear();
		if( ! clearInstanceData) return;
		trackPoints.clear();
		totalDistance = 0;
	}

	/**
	 * Meant to run once after each recordPoint. The first point draws the start marker, the second
	 * creates the polyline, and later points append to it. The polyline made on the two-point call
	 * must exist by the third.
	 */
	public void visualizeLatestRecordedPoint_Track()
	{
		int countTrackPoints = getPointsCount();
		if( countTrackPoints == 0) return;
		TrackPoint point = trackPoints.get( countTrackPoints-1);

		if( countTrackPoints == 1)
		{
			addStartMarker();
		}
		else if( countTrackPoints == 2)
		{
			recreatePolyline();
			addInterimMarker(point);
		}
		else
		{
			// The extended list is handed back through setPoints so the drawn line takes the new
			// vertex.
			List<LatLng> points = polyline.getPoints();
			points.add( point.latLng);
			polyline.setPoints( points);
			addInterimMarker(point);
		}
	}

	public void visualizeLatestRecordedPoint_Tail()
	{
		isTailMode = true;
		fullRebuildOnMap();
	}

	/**
	 * Clears drawn objects but keeps the points. Then it draws the polyline, adds a start marker
	 * only outside tail mode, and puts a joint marker on every point but the first.
	 */
	public void fullRebuildOnMap()
	{
		fullClear( false);
		if( trackPoints.isEmpty()) return;

		recreatePolyline();
		boolean first = true;
		for( TrackPoint point : trackPoints)
		{
			if( first)
			{
				if( ! isTailMode) addStartMarker();
			}
			else
			{
				addInterimMarker(point);
			}
			first = false;
		}
	}

	private void recreatePolyline()
	{
		boolean tailLookMatters;
		if( polyline != null) polyline.remove();

		int countTrackPoints = trackPoints.size();

		// In tail mode with 3 or more points, the main line skips point 0 and a dashed line joins
		// points 0 and 1. For P0..P3 that gives solid P1-P2-P3 and dashed P0-P1. With 2 points the
		// line is solid P0-P1.
		if( isTailMode && 3 <= countTrackPoints)
		{
			tailLookMatters = true; // three segments for the tail look;
		}
		else
		{
			tailLookMatters = false;
		}

		PolylineOptions polylineOptions = new PolylineOptions();
		boolean first = true;
		for( TrackPoint point : trackPoints)
		{
			if(tailLookMatters && first)
				;// skip the start point so there will be an empty place at the start
			else
				polylineOptions.add( point.latLng);
			first = false;
		}

		// in tail mode, the first polyline (more than one segment) hides that the second to first point segment is dotted;
		// so we will draw a dotted one to cover that gap.
		polyline = map.addPolyline( polylineOptions);
		stylePolyline( polyline);

		if( tailLookMatters)
		{
			PolylineOptions dotted = new PolylineOptions();
			dotted.add( trackPoints.get( 0).latLng);
			dotted.add( trackPoints.get( 1).latLng);
			dotted.pattern( dotted_pattern);
			Polyline p = map.addPolyline( dotted);
			// The dashed line goes into addedObjects, not polyline, so fullClear removes it with
			// the markers.
			addedObjects.add( p);
			stylePolyline( p);
		};
	}

	/**
	 * The common style sets the default color first. The per-track color then overrides it and
	 * must be a string Color.parseColor accepts, like the #aarrggbb default.
	 */
	public void stylePolyline( Polyline polyline)
	{
		stylePolylineCommon(polyline);
		polyline.setColor(Color.parseColor(polylineColor));
	}

	static public void stylePolylineCommon( Polyline polyline)
	{
		polyline.setWidth( C_POLYLINE_STROKE_WIDTH_PX);
		polyline.setColor(Color.parseColor(C_POLYLINE_COLOR));
		polyline.setJointType( JointType.ROUND);
		int zIndex = Consts.ZIndexOnMap.TRACK.getValue();
		polyline.setZIndex( zIndex);
	}

	private void addStartMarker()
	{
		String fmt = "HH:mm";
		// Shows HH:mm when the track started today and adds month and day otherwise, using the
		// device's default locale and time zone.
		if( ! DateUtils.isToday( startDate_CONVERTED_toLocal.getTime()))
			fmt =  "MMM/dd " + fmt;
		SimpleDateFormat sdf = new SimpleDateFormat( fmt);
		String dateFormatted = sdf.format( startDate_CONVERTED_toLocal);

		TrackPoint point = trackPoints.get( 0);
		int zIndex = Consts.ZIndexOnMap.TRACK_START_MARKER.getValue();
		Marker marker = map.addMarker(
				new MarkerOptions()
						.position( point.latLng)
						.icon( BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
						.zIndex(zIndex)
						.title( string_track_started_at)
						.snippet( dateFormatted)
		);
		marker.setTag( Consts.C_MAP_MARKER_TAG_TRACK_START);
		addedObjects.add(marker);
		// The start point also gets a joint marker, so it carries two markers.
		addInterimMarker( point);
	}

	private void addInterimMarker(TrackPoint p)
	{
		// Anchor 0.5, 0.5 centres the icon on the point instead of placing its bottom centre
		// there.
		Marker m = map.addMarker(
				new MarkerOptions()
						.position( p.latLng)
						.anchor( 0.5f, 0.5f)
						.zIndex( Consts.ZIndexOnMap.TRACK_JOINTS.getValue())
						.icon( BitmapDescriptorFactory.fromResource(R.drawable.interim_marker))
		);
		addedObjects.add( m);
	}

	boolean isTailMode()
	{
		return isTailMode;
	}
}
