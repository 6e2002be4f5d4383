/*
 * Shows a confirmation dialog and, when its positive button is tapped, POSTs the stored parameters
 * plus the account GUID to the stored URL. Each constructor shows the dialog at once, so setParams
 * must be called before the user taps. While a request runs, the dialog is locked, and only a
 * failure unlocks it again. A reply starting "[OK];" closes the dialog, shows a success toast and
 * calls the callback with true. A reply starting "[MSG=" calls the callback with false and leaves
 * the dialog open.
 */
package com.obberen.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obberen.R;

public class ConfirmActionProcessDialog {

    //region Global members

    private Activity activity;
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView txtMessage;

    private String URL;
    private String params;
    /**
     * May be null; each callback call checks for this first.
     */
    private ParameterisedRunnable callbackSuccess;

    // endregion


    //region Constructor

    public ConfirmActionProcessDialog(Activity activity, String msg) {
        // Uses the generic confirmation title and the platform OK label.
        show(activity, R.string.dialog_confirmation, msg, android.R.string.ok);
    }

    public ConfirmActionProcessDialog(Activity activity, int titleRes, String msg, int actionRes) {
        show(activity, titleRes, msg, actionRes);
    }

    // endregion


    //region Public methods

    public void setParams(String URL, String params, ParameterisedRunnable callbackSuccess) {
        // process reads these three fields when the positive button is tapped, so they must be set
        // before then.
        this.URL = URL;
        this.params = params;
        this.callbackSuccess = callbackSuccess;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    // endregion


    //region Internal methods

    private void show(Activity activity, int resTitle, String msg, int actionRes) {

        Utils.hideKeyboardIfAny(activity);

        this.activity = activity;
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_confirm_action, null);

        txtMessage = layout.findViewById(R.id.txtMessage);
        // Text between @ signs becomes bold. The match is greedy, so "@A@ x @B@" bolds "A@ x @B".
        // Newlines are replaced only afterwards, so the match cannot cross a line.
        msg = msg.replaceAll("@(.+)@", "<b>$1</b>");
        msg = msg.replace("\n", "<br>");
        msg = msg.replace("\"", "&quot;");
        txtMessage.setText(Html.fromHtml(msg));
        progressBar = layout.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity );
        builder.setTitle(resTitle);
        builder.setView(layout);
        // The listener is null here and replaced after show(). A builder listener would dismiss
        // the dialog on tap, and getButton returns null before show().
        builder.setPositiveButton(actionRes, null);
        dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                process();
            }
        });

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    private void process() {

        // Locks the dialog while the request runs, so a second tap sends nothing. It is unlocked
        // again only on failure.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        txtMessage.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // Each tap starts a fresh task, because the button is disabled above.
        new ConfirmActionProcessTask().execute();
    }

    private class ConfirmActionProcessTask extends ServerResponseAsyncTask {

        @Override
        protected void doInBackground() {

            // A local copy, so appending the GUID never changes the stored params. This expects
            // params to be a form-encoded query string.
            String pars = params;
            AccountManager accountManager = AccountManager.getInitializedInstance();
            pars += "&guid=" + ServerResponse.util_UrlEncode(accountManager.getAccountGUID());
            serverResponse.requestServerResult_POST(URL, pars);
        }

        @Override
        protected void onPostExecute() {

            boolean isFailed = false;
            String serverError = null;
            if(serverResponse.isSuccess) {

                // A "[MSG=" reply is treated as a failure only to unlock the dialog. serverError
                // stays null, so no error toast appears, and the callback receives the raw reply.
                if (serverResponse.response.startsWith("[MSG=")) {
                    if(callbackSuccess != null) callbackSuccess.returnOutput(false, serverResponse.response);
                    isFailed = true;
                } else if (serverResponse.response.startsWith("[OK];")) {
                    // Dismisses before the toast and the callback run.
                    dialog.dismiss();
                    Log.makeToast(activity, R.string.webserver_operation_successful, false);
                    if(callbackSuccess != null) callbackSuccess.returnOutput(true, serverResponse.response);
                }
                else { // error not manageable
                    serverError = ServerResponse.string_webserver_error_comm;
                    isFailed = true;
                }
            }
            else { // error manageable
                // Transport-level failure, shown with the message from ServerResponse.
                serverError = serverResponse.errorMsg;
                isFailed = true;
            }

            // Reverses each step that process() locked.
            if(isFailed) {
                dialog.setCancelable(true); // restore
                dialog.setCanceledOnTouchOutside(true); // restore
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); // restore
                txtMessage.setEnabled(true);// restore
                progressBar.setVisibility(View.INVISIBLE);

                if (serverError != null) { Log.makeToastError(activity, serverError); }
            }
        }
    }

    // endregion
}
