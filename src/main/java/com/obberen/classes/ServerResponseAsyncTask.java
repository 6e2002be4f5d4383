package com.obberen.classes;

import android.os.AsyncTask;

/**
 * Base for tasks that run one server request off the UI thread. Subclasses fill serverResponse in
 * doInBackground() and read it in onPostExecute().
 */
public abstract class ServerResponseAsyncTask extends AsyncTask<Void, Void, ServerResponse> {
    private String TAG = "ServerResponseAsyncTask";

    protected ServerResponse serverResponse;
    protected ParameterisedRunnable callback;
    private boolean isFullyCompleted;

    // this method is called in background thread and should be overwritten
    abstract protected void doInBackground();


    // this method is called in UI thread and should be overwritten
    abstract protected void onPostExecute();

    // finish adding callback before starting task.
    public void setCallback(ParameterisedRunnable callback) {
        this.callback = callback;
    }

    @Override
    protected ServerResponse doInBackground(Void... params) {
        // Logs carry the subclass name.
        TAG = this.getClass().getSimpleName();
        isFullyCompleted = false;
        // A new ServerResponse is created per run. Until then serverResponse is null, and cancel()
        // only cancels the task.
        this.serverResponse = new ServerResponse();
        this.doInBackground();
        return this.serverResponse;
    }

    @Override
    final protected void onPostExecute(ServerResponse result) {
        // A cancelled task skips the subclass callback, and isFullyCompleted stays false.
        if (isCancelled()) {
            Log.i(TAG, "onPostExecute - cancelled");
            return;
        }

        this.onPostExecute();

        isFullyCompleted = true;
    }

    public void cancel() {
        // The request, if already made, is flagged first so its response is discarded, then the
        // thread is interrupted.
        if (this.serverResponse != null) this.serverResponse.cancel();
        super.cancel(true);
    }

    public void execute() {
        super.execute();
    }

    public boolean isFullyCompleted() {
        return isFullyCompleted;
    }

    public void cancelIfRunning() {
        try {
            if (getStatus() == Status.RUNNING)
                cancel();
        } catch (Exception e) {
            Log.e(TAG, "CancelIfRunning - " + e.getMessage());
        }
    }
}
