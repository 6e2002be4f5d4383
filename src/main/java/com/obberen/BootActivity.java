/*
 * Chooses and opens the first screen at launch. It first points the log directory at the app's
 * documents folder and installs the crash handler. Unless MainActivity or WelcomeActivity already
 * report being created, it then fills shared static strings, creates the account manager instance,
 * and opens MainActivity for a logged-in account or WelcomeActivity otherwise. It finishes itself
 * in every case.
 */
package com.obberen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import com.obberen.classes.AccountManager;
import com.obberen.classes.ContactsAdapter;
import com.obberen.classes.Log;
import com.obberen.classes.ServerResponse;
import com.obberen.classes.Track;

public class BootActivity extends AppCompatActivity {
    private static final String TAG = "BootActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // make sure the log directory and crash handler are set before anything else
        setLogDir(getApplicationContext());

        Log.i(TAG, "================= onCreate ==================");

        // A second boot start while either screen is alive would run initApp again and open a
        // duplicate screen, so both steps are skipped and only finish() runs.
        if (MainActivity.runtime_is_Created || WelcomeActivity.runtime_is_Created) {
            Log.w(TAG, "MainActivity/WelcomeActivity is already started - skipping.");
        } else {
            MainActivity.runtime_started_directly = false; // special flag for boot start
            BootActivity.initApp(getApplicationContext());

            final Intent intent;

            // The login check reads the account manager instance that initApp created on the line
            // above, so initApp has to run first.
            if (AccountManager.getInitializedInstance().isLoggedIn()) {
                Log.i(TAG, "starting MainActivity...");
                intent = new Intent(this, MainActivity.class);
            } else {
                Log.i(TAG, "starting WelcomeActivity...");
                intent = new Intent(this, WelcomeActivity.class);
            }

            // CLEAR_TOP removes activities above an existing instance of the target in its task
            // rather than stacking a second copy on top of them.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Runs on both branches, so this activity never stays in the back stack.
        finish();
    }

    /**
     * Copies localized strings into static fields of other classes so they can use them without a
     * Context. The account manager is created last, after those fields are set.
     */
    static void initApp(final Context applicationContext) {
        Log.i(TAG, "initApp");

        ServerResponse.string_webserver_error_comm = applicationContext.getString(R.string.webserver_error_comm);
        ServerResponse.string_webserver_error_no_internet = applicationContext.getString(R.string.webserver_no_internet);
        ServerResponse.string_webserver_comm_cancelled = applicationContext.getString(R.string.webserver_comm_cancelled);
        ContactsAdapter.string_declined = applicationContext.getString(R.string.contact_status_declined);
        Track.string_track_started_at = applicationContext.getString(R.string.track_started_at);
        // A repeated call costs little: the crash handler built on the first call is reused and
        // only installed again.
        setLogDir(applicationContext);

        // after static/strings init
        AccountManager.getInstanceInitialize(applicationContext);
    }

    /**
     * Built lazily on the first setLogDir call and kept for the life of the process. Without the
     * null check, a second call would wrap the app's own handler, and each crash would be logged
     * twice.
     */
    private static Thread.UncaughtExceptionHandler crashHandler;

    /**
     * Each call makes the app's handler the process-wide default. It is made once, around the
     * default handler found then: uncaught exceptions are written with eForceLog, then handed on to
     * that handler, which reports the crash and ends the process.
     */
    static void setLogDir(final Context applicationContext) {
        Log.LOG_FILE_DIR = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        if (crashHandler == null) {
            final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
            crashHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable exception) {
                    Log.eForceLog("UNCAUGHT_EXCEPTION", exception);
                    // With no earlier default handler, the exception is only logged.
                    if (systemHandler != null) systemHandler.uncaughtException(thread, exception);
                }
            };
        }
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "================= onDestroy ==================");
    }
}
