/*
 * Runs a foreground Android service that repeatedly acquires the device location, queues it and
 * posts the queue to a location-sharing server. Each iteration requests high-accuracy
 * fused-location updates, collects candidate readings until an acceptance rule fires, picks the
 * most accurate one, records it, then schedules the next iteration with a Timer after the
 * configured number of minutes. recordPoint classifies a reading as a kept or temporary point
 * depending on sharing mode and distance moved, wraps it in a PendingLocation that enqueues
 * itself, and usually uploads the whole queue; an OK reply removes the points that were sent. A
 * wake lock, released during doze, and an ongoing notification showing start time, track length or
 * error state last until the stop action tears everything down. Later status updates use the
 * notification builder and start date that the start action sets up.
 */
package com.obberen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.text.format.DateUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.obberen.classes.AccountManager;
import com.obberen.classes.Consts;
import com.obberen.classes.Log;
import com.obberen.classes.ServerResponse;
import com.obberen.classes.ServerResponseAsyncTask;
import com.obberen.classes.Settings;
import com.obberen.classes.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class ShareLocationService extends Service
{
	// actions
	final static String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
	final static String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
	/**
	 * Cancels the wait between iterations and acquires a new point at once; it does nothing while
	 * an acquisition is already running.
	 */
	final static String ACTION_RESCHEDULE_FOREGROUND_SERVICE = "ACTION_RESCHEDULE_FOREGROUND_SERVICE";

	/**
	 * LOCATION uploads only the newest point with whole_track=0; TRACK and TAIL upload the queued
	 * track with whole_track=1, and TAIL also sends cut_before.
	 */
	public enum SharingMode
	{
		LOCATION, TRACK, TAIL
	}

	// basic
	private final String TAG = "ShareLocationService";
	private final String channelName = "Location sharing";
	private final String channelId = "Location sharing";
	/**
	 * Created by showOngoingNotification and reused by every later status update, which changes
	 * its text or title and rebuilds it.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private Timer runtime_timer;							// timer used to schedule next location update
	/**
	 * Copied from settings after each recorded point, so a changed preference takes effect from
	 * the next scheduled wait.
	 */
	private int runtime_timer_interval_minutes;				// sharing update interval (minutes) ; this field is here because we can change sharing interval on the fly (while sharing)
	private BroadcastReceiver receiver_idle_mode_changed;
	private Date runtime_startDate;

	private int account_ID;
	private String account_GUID;

	/**
	 * Set in onCreate and cleared in onDestroy, so it follows the lifetime of the service instance
	 * rather than the individual actions.
	 */
	static boolean runtime_isSharingOngoing;				// true: we are currently sharing location
	public static SharingMode runtime_sharingMode;

	/**
	 * Acquisition time limit in seconds for update intervals under 30 minutes; longer intervals
	 * allow 26 seconds.
	 */
	private final int C_MIN_SECONDS_FOR_SINGLE_POINT = 16;	// maximum time for getting an accurate position
	/**
	 * Both callbacks are delivered on the main looper passed in startLocationUpdates, so they run
	 * one after another on the main thread.
	 */
	private LocationCallback locationCallback = new LocationCallback()
	{
		@Override
		public void onLocationResult(LocationResult locationResult)
		{
			onLocationChanged(locationResult.getLastLocation());
		}

		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability)
		{
			onLocationAvailabilityChanged(locationAvailability);
		}
	};

	/**
	 * A point waiting for upload; constructing one also inserts it into pending_locations_upload,
	 * so the queue changes as a side effect of new.
	 */
	private class PendingLocation
	{
		int id_internal_id;
		boolean isTemporaryLocation;
		String coord_date;
		String coord_timezone_offset;
		double coord_lat;
		double coord_lng;
		float coord_accuracy;
		float coord_distance_meters;

		PendingLocation(boolean _isTemporaryLocation, String _coord_date, String _coord_timezone_offset, double _coord_lat, double _coord_lng, float _coord_accuracy, float _coord_distance_meters)
		{
			// Temporary points all get id -1 and do not advance the counter, so kept points get
			// consecutive ids; kept, temporary, kept gives 1, -1, 2.
			if (_isTemporaryLocation)
			{
				id_internal_id = -1;
			}
			else
			{
				runtime_last_location_internal_id++;
				id_internal_id = runtime_last_location_internal_id;
				Log.i(TAG, "PendingLocation / to store in db point with id_internal_id = " + id_internal_id);
			}

			isTemporaryLocation = _isTemporaryLocation;
			coord_date = _coord_date;
			coord_timezone_offset = _coord_timezone_offset;
			coord_lat = _coord_lat;
			coord_lng = _coord_lng;
			coord_accuracy = _coord_accuracy;
			coord_distance_meters = _coord_distance_meters;

			// In LOCATION mode the queue holds only the newest point. In the other modes only a
			// trailing temporary point is replaced, so the queue keeps every unsent kept point
			// plus at most one temporary point at its end.
			if (runtime_sharingMode == SharingMode.LOCATION)
			{
				// purge all previous pending locations !
				// note: all locations can be non uploaded yet (if "too much update frequency") ...
				pending_locations_upload.clear();
			}
			else
			{
				if (pending_locations_upload.size() > 0)
				{
					if (pending_locations_upload.get(pending_locations_upload.size() - 1).isTemporaryLocation)
					{
						pending_locations_upload.remove(pending_locations_upload.size() - 1);
					}
				}
			}
			// Added after any purge, so the new point is the tail of the queue.
			pending_locations_upload.add(this);
		}
	}



	/**
	 * Filled by the PendingLocation constructor and drained by UploadLocationTask.onPostExecute on
	 * an OK reply.
	 */
	private ArrayList<PendingLocation> pending_locations_upload = new ArrayList<>();
	private class UploadLocationTask extends ServerResponseAsyncTask
	{
		private int batteryPct;
		private String locations;
		/**
		 * Snapshot of the queue at send time; points added while the request is in flight are not
		 * in it and so survive the removal.
		 */
		private ArrayList<PendingLocation> sentLocations;

		private void setBatteryPct(float batteryPct)
		{
			this.batteryPct = Math.round(batteryPct);
		}

		private void setLocations(String locations)
		{
			this.locations = locations;
		}

		@Override
		protected void doInBackground()
		{
			Settings settings = Settings.getInitializedInstance();
			// In TAIL mode the server receives the lowest id to keep: last id 50 with a maximum of
			// 20 segments gives cut_before=30.
			int cut_before_id = runtime_last_location_internal_id - settings.getMaxNumberOfSegmentsInTailMode();

			// True until the first OK reply sets runtime_isUserBecameOnlineNotified, so every
			// attempt before that, including retries after failures, carries
			// sharing_just_started=1.
			boolean is_sharing_just_started = !runtime_isUserBecameOnlineNotified;

			String params = "act=put" + (is_sharing_just_started ? "&sharing_just_started=1" : "") + "&whole_track=" + (runtime_sharingMode == SharingMode.LOCATION ? "0" : "1") + ((runtime_sharingMode == SharingMode.TAIL) ? ("&cut_before=" + cut_before_id) : "");
			params += "&platf=" + Consts.C_PLATFORM_ID.toString() + "&id_account=" + account_ID + "&battery=" + batteryPct
					+ "&guid=" + ServerResponse.util_UrlEncode(account_GUID)
					+ "&locations=" + ServerResponse.util_UrlEncode(locations);

			// The pinging user's address travels only with the just-started flag and is cleared
			// after the first OK reply.
			if (is_sharing_just_started && MainActivity.runtime_pendingPingRequest_fromEmail != null)
			{
				params += "&who_pinged_me=" + ServerResponse.util_UrlEncode(MainActivity.runtime_pendingPingRequest_fromEmail);
			}

			serverResponse.requestServerResult_POST(Consts.getURL_LocationSharing(), params);
		}

		@Override
		protected void onPostExecute()
		{
			// The points this request carried leave the queue only when the reply starts with
			// "[OK];". On any other result they stay queued and are sent again with the next point.
			if (serverResponse.isSuccess && serverResponse.response.startsWith("[OK];"))
			{ // success
				// PendingLocation does not override equals, so removeAll matches the very objects
				// captured in sentLocations.
				pending_locations_upload.removeAll(sentLocations);
				runtime_isUserBecameOnlineNotified = true;

				// clear pending ping notification request : we informed other user about us
				MainActivity.runtime_pendingPingRequest_fromEmail = null;
			}

			// Updated on every reply, OK or not, so the notification's error text disappears as
			// soon as a request gets through.
			runtime_isServerUnreachable = serverResponse.getResult_IsServerUnreachable();
			outputStatsInNotification();
		}
	}
	/**
	 * Serializes every queued point as semicolon-separated key=value pairs and starts an
	 * UploadLocationTask carrying that text, a copy of the queue and the battery level.
	 */
	private void tryUploadPendingLocations()
	{
		UploadLocationTask task = new UploadLocationTask();

		StringBuilder locations = new StringBuilder();
		for (PendingLocation location : pending_locations_upload)
		{
			//noinspection StringBufferReplaceableByString
			locations.append("id=" + location.id_internal_id +
					"; date=" + location.coord_date +
					"; timezone_offset=" + location.coord_timezone_offset +
					"; lat=" + location.coord_lat +
					"; lng=" + location.coord_lng +
					"; accuracy=" + location.coord_accuracy +
					"; distance=" + location.coord_distance_meters + ";");
			// One point per line; the trailing semicolon closes the last pair of each line.
			locations.append("\n");		// new line separator
		}

		Log.i(TAG, "tryUploadPendingLocations / last_id_internal_id = " + runtime_last_location_internal_id + ", pending locations count = " + pending_locations_upload.size());

		task.setLocations(locations.toString());
		task.sentLocations = new ArrayList<>(pending_locations_upload);

		// Battery charge in percent from the system BatteryManager.
		int battery_pct = ((BatteryManager) getSystemService(BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
		task.setBatteryPct(battery_pct);

		task.execute();
	}



	/**
	 * Counts every accepted reading, temporary or kept; the first-point accuracy rule and the
	 * TRACK postponement rule test it.
	 */
	private int runtime_obtained_locations = 0;					// total number of recorded points
	/**
	 * Reference for distance filtering in TRACK and TAIL modes; replaced only when a reading is
	 * far enough away, so slow drift accumulates until it crosses the threshold.
	 */
	private Location runtime_track_last_stored_location;
	private float runtime_track_total_distance;					// sharing runtime : total track distance

	/**
	 * Last id handed to a kept PendingLocation; starting at 0 makes the first kept point id 1.
	 */
	private int runtime_last_location_internal_id = 0;

	private boolean runtime_isLocationAvailable = true;			// false: location is turned Off
	private boolean runtime_isServerUnreachable;				// true: we have some network problem
	private boolean runtime_isUserBecameOnlineNotified;			// true: SharingUserBecameOnline has been notified to server
	/**
	 * Set by stopForegroundService; callbacks and a timer tick arriving afterwards return early
	 * instead of restarting acquisition.
	 */
	private boolean isStopping = false;


	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i(TAG, "onCreate");

		runtime_isSharingOngoing = true;

		AccountManager accountManager = AccountManager.getInitializedInstance();
		// When the account singleton is not initialized yet, the app is initialized here and the
		// instance fetched again; the GUID and ID read next go into every upload.
		if (accountManager == null)
		{
			Log.e(TAG, "ShareLocationService: accountManager = NULL -> request new one !");
			BootActivity.initApp(getApplicationContext());
			accountManager = AccountManager.getInitializedInstance();
		}
		account_GUID = accountManager.getAccountGUID();
		account_ID = accountManager.getAccountID();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "onDestroy");

		runtime_isSharingOngoing = false;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;	// we don't provide binding : not using a bound service
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, or one without an action, does nothing here and goes straight to the base
		// implementation.
		if (intent != null && intent.getAction() != null)
		{
			String action = intent.getAction();
			Log.i(TAG, "onStartCommand, action = " + action);

			switch (action)
			{
				// showOngoingNotification also records the start date, registers the doze receiver
				// and takes the wake lock.
				case ACTION_START_FOREGROUND_SERVICE:
					// the ongoing notification is shown before location updates are started
					showOngoingNotification();


					startLocationUpdates();

					break;

				case ACTION_STOP_FOREGROUND_SERVICE:
					stopForegroundService();
					break;

				case ACTION_RESCHEDULE_FOREGROUND_SERVICE:
					rescheduleLocationUpdates();
					break;
			}
		}


		// The base Service return value decides restart behaviour after the process is killed; the
		// log line only names it.
		int result = super.onStartCommand(intent, flags, startId);
		Log.i(TAG, "DEBUG: onStartCommand / result = " + (result == START_NOT_STICKY ? "START_NOT_STICKY" : (result == START_STICKY ? "START_STICKY" : result)));

		return result;
	}



	private void rescheduleLocationUpdates()
	{
		// A non-null timer means the service is waiting between iterations; null means an
		// acquisition is running or none was scheduled, and nothing is done.
		if (runtime_timer != null)
		{
			Log.i(TAG, "rescheduleLocationUpdates - force new iteration");

			runtime_timer.cancel();
			runtime_timer = null;   // waiting is over: a second request finds an acquisition running
			startLocationUpdates();
		}
		else
		{
			Log.i(TAG, "rescheduleLocationUpdates - no timer - OK");
		}
	}


	private void updateNotification()
	{
		Notification notification = notificationBuilder.build();
		NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
		mNotificationManager.notify(Consts.C_NOTIFICATION_ID_SHARING, notification);
	}


	private void outputStatsInNotification()
	{
		String contentText;

		// Error text replaces the start time whenever location is off or the last upload could not
		// reach the server; both messages are joined with ". " when both apply.
		if (!runtime_isLocationAvailable || runtime_isServerUnreachable)
		{
			// show appropriate error status msg
			contentText = "";
			if (!runtime_isLocationAvailable)
			{
				contentText = "<font color='#ff0000'><b>" + getString(R.string.no_gps) + "</b></font>";
			}

			if (runtime_isServerUnreachable)
			{
				if (!contentText.isEmpty())
				{
					contentText += ". ";
				}
				contentText += "<font color='#ff0000'><b>" + getString(R.string.no_internet) + "</b></font>";
			}

			contentText = contentText.trim();
		}
		else
		{
			// show sharing start time
			SimpleDateFormat fmtStart = DateUtils.isToday(runtime_startDate.getTime()) ? (new SimpleDateFormat("HH:mm")) : (new SimpleDateFormat("yyyy-MM-dd HH:mm"));
			// Only HH:mm is shown when sharing began today; otherwise the date is prefixed.
			contentText = getString(R.string.started_at) + ' ' + fmtStart.format(runtime_startDate);

			// Only TRACK mode rewrites the title; TAIL keeps the location title chosen at start.
			if (runtime_sharingMode == SharingMode.TRACK)
			{
				// Metres to kilometres with one decimal: a total of 2360 m shows as 2.4.
				String trackSize = String.format("%.1f", (runtime_track_total_distance / 1000));
				String strUnits = getString(R.string.update_interval_distance_km);
				String contentTitle = getString(R.string.sharing_title_track) + " (" + trackSize + ' ' + strUnits + ')';
				notificationBuilder.setContentTitle(contentTitle);
			}
		}

		// Html.fromHtml renders the red bold font tags used by the error text.
		notificationBuilder.setContentText(Html.fromHtml(contentText));

		updateNotification();
	}

	// build and show ongoing notification
	private void showOngoingNotification()
	{
		Log.i(TAG, "showOngoingNotification");

		// On Android O and later the notification needs a channel, created here with low
		// importance, no badge and no sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// create notification channel
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			channel.setSound(null, null);

			NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
			mNotificationManager.createNotificationChannel(channel);
		}
		notificationBuilder = new NotificationCompat.Builder(this, channelId);

		// tapping the notification opens the main activity
		Intent intentMain = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentMain, 0);

		int contentTitle = (runtime_sharingMode == SharingMode.TRACK) ? R.string.sharing_title_track : R.string.sharing_title_location;
		notificationBuilder.setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle(getString(contentTitle)).
				setSound(null).setPriority(Notification.PRIORITY_LOW).
				setContentIntent(pendingIntent);
		Notification notification = notificationBuilder.build();

		// The receiver reads the current idle state on every broadcast and hands it to
		// processDozeModeChanged, which drops or retakes the wake lock.
		receiver_idle_mode_changed = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				boolean doze = powerManager.isDeviceIdleMode();
				processDozeModeChanged(doze);
			}
		};
		registerReceiver(receiver_idle_mode_changed, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
		setWakeLock(true);

		// Reset on each start: the start date shown in the notification and the track distance
		// shown in the TRACK title.
		runtime_startDate = new Date();
		runtime_track_total_distance = 0;
		AccountManager am = AccountManager.getInitializedInstance();
		am.saveSharingState(true, false);

		// updateNotification reuses this id, so later updates replace this foreground
		// notification.
		startForeground(Consts.C_NOTIFICATION_ID_SHARING, notification);
	}

	private void stopForegroundService()
	{
		Log.i(TAG, "stopForegroundService");

		// Set first so callbacks already queued on the main looper, and a timer task already
		// running, stop early.
		isStopping = true;

		if (runtime_timer != null)
		{
			runtime_timer.cancel();
		}
		FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
		// Removing the callback ends any acquisition in progress.
		locationProviderClient.removeLocationUpdates(locationCallback);
		setWakeLock(false);
		// An instance that never handled the start action (e.g. one restarted for the stop alone)
		// has no receiver to unregister.
		if (receiver_idle_mode_changed != null)
		{
			unregisterReceiver(receiver_idle_mode_changed);
		}

		// stopForeground(true) also removes the ongoing notification; stopSelf then leads to
		// onDestroy, which clears runtime_isSharingOngoing.
		stopForeground(true);
		stopSelf();
	}

	private void processDozeModeChanged(final boolean doze)
	{
		Log.w(TAG, "");

		// Doze start releases the lock; doze end creates and acquires a new one.
		if (doze)
		{
			Log.w(TAG, "=============== DOZE MODE STARTED! ===============");

			// doze mode has been started
			// WakeLock is useless here -> we release it
			setWakeLock(false);
		}
		else
		{
			Log.w(TAG, "=============== DOZE MODE FINISHED ===============");

			// doze mode has been finished
			setWakeLock(true);
		}
	}

	private void setWakeLock(boolean set)
	{
		if (set)
		{
			String wakeLockTag = "TGB_ObbeRen::WakelockTag";
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.MANUFACTURER.equalsIgnoreCase("Huawei"))
			{
				wakeLockTag = "LocationManagerService";
			}
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
			// acquire() without a timeout holds the lock until setWakeLock(false) releases it.
			wakeLock.acquire();
		}
		else
		{
			if (wakeLock != null)
			{
				wakeLock.release();
			}
			// Nulling the field makes a later release request a no-op.
			wakeLock = null;
		}
	}

	private PowerManager.WakeLock wakeLock;

	// start requesting location updates (on start and on each timer iteration)
	private void startLocationUpdates()
	{
		if (isStopping)
		{
			return;
		}
		// Called on start, on reschedule and from the Timer thread; it requests a reading every
		// 2.5 seconds at high accuracy until onLocationChanged accepts one.
		Log.i(TAG, "startLocationUpdates");

		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		int interval = 2500;													// small interval to collect several candidate points quickly
		locationRequest.setInterval(interval);
		locationRequest.setFastestInterval(interval);


		// Without fine-location permission it returns before any request, so no timer is scheduled
		// and no later iteration starts on its own.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			return;
		}

		// Reset before each request so the candidates and the time limit belong to this iteration
		// only.
		runtime_temp_locations.clear();
		runtime_single_point_started_at = -1;

		FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
		// The main looper delivers callbacks on the main thread even when this runs on the Timer
		// thread.
		locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
	}

	private LinkedList<Location> runtime_temp_locations = new LinkedList<>();
	/**
	 * -1 means no reading yet in this iteration; the first reading sets it, so the time limit
	 * counts from that reading rather than from the request.
	 */
	private long runtime_single_point_started_at;
	private void onLocationChanged(Location location)
	{
		if (isStopping)
		{
			return;
		}

		if (runtime_single_point_started_at == -1)
		{
			runtime_single_point_started_at = new Date().getTime();
		}

		// store all points in the temp storage ; pick up BEST point
		int index = runtime_temp_locations.size();
		Log.i(TAG, "DEBUG: onLocationChanged / temp point added / index = " + index + " : accuracy = " + location.getAccuracy());
		runtime_temp_locations.add(location);

		Settings settings = Settings.getInitializedInstance();
		long spent_millis_for_single_point = ((new Date()).getTime() - runtime_single_point_started_at);
		int max_seconds_for_single_point = (settings.runtime_preferences_sharing_update_interval_minutes >= 30) ? 26 : C_MIN_SECONDS_FOR_SINGLE_POINT;
		// Any of four rules ends the iteration: time limit reached, accuracy under 8 m, the
		// session's first point under 20 m, or a 1-minute interval with three readings collected
		// (index 2 is the third). runtime_timer_interval_minutes still holds the previous interval
		// and is 0 before the first point. With a 15-minute interval, readings of 25, 12 and 10 m
		// keep it waiting until one is under 8 m or 16 seconds pass.
		if (spent_millis_for_single_point >= max_seconds_for_single_point * 1000)
		{
			// waited long enough : take the best point collected so far
		}
		else if (location.getAccuracy() < 8)
		{
			// accurate enough
		}
		else if (runtime_obtained_locations == 0 && location.getAccuracy() < 20)
		{
			// very first point : moderate accuracy is enough
		}
		else if (runtime_timer_interval_minutes == 1 && index >= 2)
		{
			// 1-minute interval : enough candidate points collected
		}
		else
		{
			// wait for some additional points to get better accuracy
			return;
		}

		// pick up the most accurate point
		{
			// Updates stop before recording so no further readings arrive during the wait.
			LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);

			location = runtime_temp_locations.getFirst();
			int best_index = 0;
			index = 0;
			// Strict less-than keeps the earliest reading on ties: accuracies 12, 9, 9 pick index
			// 1.
			for (Location temp_location : runtime_temp_locations)
			{
				if (temp_location.getAccuracy() < location.getAccuracy())
				{
					best_index = index;
					location = temp_location;
				}

				index++;
			}

			Log.i(TAG, "DEBUG: onLocationChanged / best temp point / index = " + best_index + " : accuracy = " + location.getAccuracy());
		}

		recordPoint(location);

		// The pending-change flag is only cleared; the next line reads the interval either way.
		if (settings.runtime_pending_change_sharing_update_interval_minutes)
		{
			settings.runtime_pending_change_sharing_update_interval_minutes = false;
		}

		runtime_timer_interval_minutes = settings.runtime_preferences_sharing_update_interval_minutes;

		Log.i(TAG, "schedule next iteration in " + runtime_timer_interval_minutes + " minute(s)");
		int next_interval_millis = runtime_timer_interval_minutes * 60 * 1000;
		// A new Timer for each iteration; its task nulls the field when it fires so
		// rescheduleLocationUpdates can tell waiting from acquiring.
		runtime_timer = new Timer();
		runtime_timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// remove timer itself : timer should exist only during waiting between iterations
				runtime_timer = null;

				startLocationUpdates();
			}
		}, next_interval_millis);
	}

	/**
	 * Classifies one accepted reading as kept or temporary, adds kept ones to the AccountManager
	 * track, enqueues it and normally uploads the queue.
	 */
	public synchronized void recordPoint(Location location)
	{
		// filter location and put it to the queue ; upload it to the server
		runtime_obtained_locations++;

		Settings settings = Settings.getInitializedInstance();

		String msg = "====== Obtained Location # " + runtime_obtained_locations + " : " + location.getLatitude() + ", " + location.getLongitude() + " (accuracy = " + location.getAccuracy() + ", speed = " + location.getSpeed() + ")";
		Log.w(TAG, msg);

		float actual_distance_meters = 0.f;
		boolean is_temporary_location;

		if (runtime_sharingMode == SharingMode.LOCATION)
		{
			AccountManager accountManager = AccountManager.getInitializedInstance();
			accountManager.sharingOngoing_myLocationChanged(location);

			// Every LOCATION point is temporary, so it gets id -1 and replaces the whole queue.
			is_temporary_location = true;
		}
		else
		{
			is_temporary_location = false;
			if (runtime_track_last_stored_location == null)
			{
				// always memorize point if it's first point
				runtime_track_last_stored_location = location;
				AccountManager accountManager = AccountManager.getInitializedInstance();
				accountManager.sharingOngoing_appendToMyTrack(location);
			}
			else
			{
				int actual_distance_limit_meters;
				if (runtime_sharingMode == SharingMode.TAIL)
				{
					// TAIL mode uses a fixed threshold. TRACK mode uses the user setting.
					actual_distance_limit_meters = Consts.C_TAIL_MODE_SMALLEST_DISTANCE_METERS;
				}
				else
				{
					actual_distance_limit_meters = settings.runtime_preferences_sharing_track_smallest_distance_meters;
				}

				// Distance is measured from the last kept point, not the previous reading: with a
				// 50 m limit, readings 30 m and then 60 m from it make the first temporary and
				// keep the second, adding 60 m to the total.
				actual_distance_meters = location.distanceTo(runtime_track_last_stored_location);
				if (actual_distance_meters < actual_distance_limit_meters)
				{
					// The measured distance is still sent with the temporary point.
					is_temporary_location = true;
					Log.i(TAG, "this is just temporary location (actual_distance_meters = " + actual_distance_meters + ") !");
				}
				else
				{
					Log.i(TAG, "actual_distance_meters = " + actual_distance_meters);
					runtime_track_last_stored_location = location;
					runtime_track_total_distance += actual_distance_meters;

					// notify account manager (current track have been changed)
					AccountManager accountManager = AccountManager.getInitializedInstance();
					accountManager.sharingOngoing_appendToMyTrack(location);
				}
			}
		}

		// The timestamp is the recording time in local time, not the reading's own time; the zone
		// offset is sent alongside.
		SimpleDateFormat seconds_fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String coord_date_str = seconds_fmt.format(new java.util.Date());
		String tz_offset_str = Utils.getTimeZoneOffset();

		PendingLocation pending_location = new PendingLocation(is_temporary_location, coord_date_str, tz_offset_str, location.getLatitude(),
				location.getLongitude(), location.getAccuracy(), actual_distance_meters);

		// try to upload all pending locations (unless postponed below)
		boolean is_upload_now = true;

		// With a 1-minute interval after more than five points, a kept point alone in the queue
		// waits, so kept points go up in pairs; a temporary point or a longer queue uploads at
		// once.
		if (runtime_sharingMode == SharingMode.TRACK)
		{
			int pending_points_count = pending_locations_upload.size();

			// 1-minute interval, after the first few points : a single new stored point waits for the next one
			if (settings.runtime_preferences_sharing_update_interval_minutes == 1 && runtime_obtained_locations > 5 && !is_temporary_location && pending_points_count == 1)
			{
				// wait !
				is_upload_now = false;
			}
		}

		if (!is_upload_now)
		{
			Log.w(TAG, "isUploadNow = false");
		}
		else
		{
			tryUploadPendingLocations();
		}
	}

	private void onLocationAvailabilityChanged(LocationAvailability locationAvailability)
	{
		if (isStopping)
		{
			return;
		}

		// Losing availability drops the collected candidates and the start time, so the next
		// reading opens a fresh acquisition window.
		runtime_isLocationAvailable = locationAvailability.isLocationAvailable();
		Log.i(TAG, "onLocationAvailabilityChanged: available = " + (runtime_isLocationAvailable ? "Y" : "N"));
		outputStatsInNotification();

		if (!runtime_isLocationAvailable)
		{
			runtime_temp_locations.clear();
			runtime_single_point_started_at = -1;
		}
	}

	/**
	 * Only logs; sharing is not stopped here when the app's task is removed.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		Log.w(TAG, "============ onTaskRemoved! ============");
	}
}
