package com.obberen.classes;

import android.app.Activity;

// a generalized class for executing runnables, responsible to call back processResults() on the activity's UI thread
public abstract class ParameterisedRunnable {
    private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public ParameterisedRunnable(Activity activity) {
        this.activity = activity;
    }

    public abstract void processResults(boolean bStatus, String sReturnedParameter);

    public void returnOutput(boolean bStatus, String sReturnedParameter) {

        // Safe to call from any thread. processResults() runs later on the UI thread, and activity
        // must be non-null.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        processResults(bStatus, sReturnedParameter);
                    }
                });
    }
}
