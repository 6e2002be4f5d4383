/*
 * Receives Firebase Cloud Messaging pushes and turns them into local notifications or in-app
 * actions. initMe registers the Android notification channel, subscribes to a topic named after
 * the channel name, and then fetches the instance token for the account manager; onNewToken passes
 * later tokens on the same way. onMessageReceived drops messages without data, or any message
 * while settings say the user is logged out. Otherwise it copies the data into an Intent for
 * MainActivity and, by key_message_type, shows a notification, sets static fields on MainActivity,
 * refreshes news or reschedules the location sharing service. channelName and channelId are static
 * and are set only by registerNotificationChannel, so it runs before they are read.
 */
package com.obberen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.obberen.classes.AccountManager;
import com.obberen.classes.Consts;
import com.obberen.classes.Log;
import com.obberen.classes.Settings;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Both stay null until registerNotificationChannel reads them from string resources.
     */
    private static String channelName;  // for FCM we just use this as topic (to simplify, instead of using token)
    private static String channelId;    // android notification channel-id

    /**
     * The channel is registered first because that call also sets channelName, which the topic
     * subscription below needs.
     */
    public static void initMe(final Context context) {
        registerNotificationChannel(context);

        // subscribe to the channel-name topic
        Log.i(TAG, "Subscribing to FCM topic");
        FirebaseMessaging.getInstance().subscribeToTopic(channelName)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, "Subscribed ok");
                        } else {
                            Log.e(TAG, "Subscribe failed.");
                        }

                        // The token is requested whether or not the subscription succeeded, so a
                        // failed subscribe doesn't stop the account manager from getting a token.
                        MyFirebaseMessagingService.getMyFirebaseToken();
                    }
                });

    }

    /**
     * Channels exist only from API 26. On older versions, only the two names are read and
     * NotificationCompat ignores the channel id. Creating a channel whose id already exists
     * doesn't duplicate it.
     */
    private static void registerNotificationChannel(Context context) {
        channelName = context.getString(R.string.fcm_notification_channel_name);
        channelId = context.getString(R.string.fcm_notification_channel_id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "createNotificationChannel");
            final NotificationManager notificationManager
                    = context.getSystemService(NotificationManager.class);

            // High importance lets notifications on this channel make sound and show as heads-up.
            final int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    channelName,
                    importance);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Asynchronous: the token arrives in the listener later, and a failure is only logged with no
     * retry.
     */
    static void getMyFirebaseToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.e(TAG, task.getException());
                            return;
                        }

                        final String token = task.getResult().getToken();
                        AccountManager.getInitializedInstance().acceptFirebaseToken(token);
                    }
                });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.w(TAG, "onMessageReceived");

        // Only data messages are handled, because the notification text and the click Intent are
        // built here from the data keys.
        if ( remoteMessage.getData().size() > 0) {
            final Map<String, String> messageData = remoteMessage.getData();

            Log.i(TAG, "Data message payload: " + remoteMessage.getData());

            // the topic stays subscribed after log-out -> notifications can still arrive
            if ( !Settings.getInstanceInitialize(getApplicationContext()).preferences_isLoggedIn) {
                Log.w(TAG, "ignoring incoming notification because user is not logged in");
                return;
            }

            final Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);

            // add all found data/payload to the Intent
            for ( Map.Entry<String, String> entry : messageData.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }

            // Stays null for SHARING_STARTED, for a ping request while sharing is already running,
            // and for unknown types; then no notification is shown.
            String messageToShow = null;
            final String messageType = messageData.get("key_message_type");

            // key_message_type selects the action; the string values must match what the sender
            // puts in the payload.
            if ( messageType.equals("INVITATION")) {
                messageToShow = getString(R.string.fcm_notification_invitation_title);
            } else if ( messageType.equals("INVITATION_ACCEPTED")) {
                messageToShow = getString(R.string.fcm_notification_invitation_accepted_title);
            } else if ( messageType.equals("INVITATION_REJECTED")) {
                messageToShow = getString(R.string.fcm_notification_invitation_rejected_title);

            } else if ( messageType.equals("SHARING_STARTED_AFTER_PING")) {
                messageToShow = getString(R.string.fcm_notification_sharing_started_after_ping);
                // Besides the notification, the sender's email is stored in a static MainActivity
                // field.
                MainActivity.runtime_hereAmI_scrollToContactEmail = messageData.get("key_from_email");
            } else if ( messageType.equals("SHARING_STARTED")) {
                // A started share only triggers a news refresh and shows nothing.
                requestGetLatestNewsFromServer();
            } else if ( messageType.equals("LOCATION_PING_REQUEST")) {
                // A ping that arrives while sharing is already running shows no notification; the
                // running sharing service is told to reschedule instead.
                if (ShareLocationService.runtime_isSharingOngoing) {
                    Log.e(TAG, "already sharing -> reschedule !");
                    rescheduleOngoingSharing();
                } else {
                    messageToShow = getString(R.string.fcm_notification_location_request_title);
                    MainActivity.runtime_pendingPingRequest_fromName = messageData.get("key_from_name");
                    MainActivity.runtime_pendingPingRequest_fromEmail = messageData.get("key_from_email");
                    // The two static fields are set before this call.
                    MainActivity.static_displayPendingPingRequest_notSharing();
                }
            } else {
                Log.e(TAG, "unknown message_type = " + messageType);
            }

            // The body is the sender's name followed by their email in parentheses, both read from
            // the payload.
            if (messageToShow != null)
                showNotification(messageToShow,
                        messageData.get("key_from_name") + " (" + messageData.get("key_from_email") + ")",
                        intent
                );

        } else {
            // no payload (only notification) -> cannot show custom notifs
            Log.e(TAG, "Data message WITHOUT payload -> ignoring");
        }
    }

    /**
     * The action constant tells ShareLocationService which work to do; startService hands the
     * Intent to that service's onStartCommand.
     */
    private void rescheduleOngoingSharing() {
        Log.i(TAG, "rescheduleOngoingSharing");

        Intent intent = new Intent(MyFirebaseMessagingService.this, ShareLocationService.class);
        intent.setAction(ShareLocationService.ACTION_RESCHEDULE_FOREGROUND_SERVICE);
        startService(intent);
    }

    private void showNotification(final String title, final String messageBody, Intent intent) {
        Log.i(TAG, "showNotification for FCM");

        // CLEAR_TOP removes activities above an existing MainActivity in the task when the
        // notification is tapped.
        intent.setAction(MainActivity.ACTION_FCM_MESSAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and a fixed action make every notification match the same PendingIntent.
        // UPDATE_CURRENT gives that one the latest message's extras, since the single shown
        // notification must open the latest message. ONE_SHOT lets it be sent only once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        final Uri defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // make sure the notification channel exists
        registerNotificationChannel(this);

        // Defaults, priority, lights and sound take effect on versions before API 26; from API 26
        // the channel's settings apply. Auto-cancel removes the notification once tapped.
        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setLights(Color.WHITE, 1000, 1000)
                        .setSound(defaultSoundUri)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id: each new notification replaces the one shown before it.
        notificationManager.notify(Consts.C_NOTIFICATION_ID_FCM, notificationBuilder.build());

        // Besides showing the notification, news is refreshed at once when MainActivity is
        // running.
        requestGetLatestNewsFromServer();

        turnScreenOnOff();
    }

    /**
     * Acts only when the device isn't interactive. ACQUIRE_CAUSES_WAKEUP turns the screen on, and
     * the 100 ms timeout releases the lock by itself, so no release call is needed.
     */
    private void turnScreenOnOff() {
        final PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if ( ! powerManager.isInteractive()) {
            // acquire wakeLock with a short timeout so the screen turns on briefly
            powerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "fcm:notificationLock")
                    .acquire(100 /*hardcoded timeout to 100ms*/);
        }
    }

    /**
     * Both checks are needed: the created flag alone doesn't guarantee that MainActivity.self is
     * set. Otherwise nothing is requested here.
     */
    private void requestGetLatestNewsFromServer() {
        if ( MainActivity.runtime_is_Created && MainActivity.self != null) {
            Log.i(TAG, "FCM -> getLatestNewsFromServer()");
            MainActivity.self.getLatestNewsFromServer (
                    false,
                    MainActivity.GetLatestNewsRequestImportance.IMPORTANCE_2_POSTPONE_TILL_UI_STARTED);
        } else {
            Log.i(TAG, "FMOM is not running -> no need to run getLatestNewsFromServer()");
        }
    }

    /**
     * Called when Firebase issues a new token. The account manager may not have been initialized
     * in this process; then the token is only logged as an error and dropped.
     */
    @Override
    public void onNewToken(String token) {
        Log.w(TAG, "onNewToken");

        final AccountManager accountManager = AccountManager.getInitializedInstance();

        if ( accountManager == null) {
            Log.e(TAG, "onNewToken: AccountManager is NULL !");
        } else {
            accountManager.acceptFirebaseToken(token);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }
}
