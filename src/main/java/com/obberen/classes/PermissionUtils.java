/*
 * Wraps runtime permission handling for one Activity: checks go to ContextCompat and are cached
 * per permission name, and a request either goes straight to the system dialog or first shows a
 * custom rationale dialog. The activity's permission result is fed back through
 * onRequestPermissionsResult. The cache in permissionsLastKnownGranted is written only by a check
 * or a result, so getPermissionLastKnownGranted reflects the latest of those, not the live state.
 * The rationale dialog has one positive button, which opens system settings through
 * Utils.runSettingsIntent.
 */
package com.obberen.classes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obberen.R;

import java.util.HashMap;

public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    /**
     * Maps each permission name to its last observed grant state; a check or a request result
     * overwrites the entry, and entries are never removed.
     */
    HashMap<String, Boolean> permissionsLastKnownGranted = new HashMap<>();
    private Activity activity;

    public PermissionUtils(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionGranted(Context context, String sPermission) {
        Boolean isGranted = ContextCompat.checkSelfPermission(context, sPermission)
                == PackageManager.PERMISSION_GRANTED;

        // The cache is written before logging and returning, so every call refreshes the entry
        // whether or not the permission is granted.
        permissionsLastKnownGranted.put(sPermission, isGranted);

        if (isGranted) {
            Log.i(TAG, "===================== permission (" + sPermission + ") is ok.");
            return true;
        } else {
            Log.e(TAG, "===================== permission (" + sPermission + ") is NOT granted");
            return false;
        }
    }

    public boolean getPermissionLastKnownGranted(String sPermission) {
        Boolean lastGrant = permissionsLastKnownGranted.get(sPermission);
        // A permission that was never checked has no entry and is reported as not granted.
        return lastGrant == null ? false : lastGrant;
    }

    public boolean checkPermissionGranted(String sPermission) {
        return checkPermissionGranted(activity, sPermission);
    }

    public void requestPermission(String permission, boolean forceShow) {
        // The rationale path replaces the system request: when forceShow is true or the system
        // says a rationale should be shown, only the custom dialog appears and no request is made.
        if (forceShow || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Log.w(TAG, "===================== requestPermission: " + (forceShow ? "FORCED " : "") + "show rationale for permission ...");
            displayPermissionRationaleDialog(permission);

        } else {
            // No explanation needed, we can request the permission.
            Log.w(TAG, "===================== requestPermission: ask for permission...");

            // The request code must match the case in onRequestPermissionsResult; any other code
            // makes that method return false.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, Consts.C_PERMISSION_REQUEST);
        }
    }

    /**
     * Requests only when the live check fails; that check also refreshes the cached state.
     */
    public void checkNeedRequestPermission(String sPermission) {
        if (!checkPermissionGranted(sPermission)) {
            requestPermission(sPermission, false);
        }
    }

    // returns true if permission is granted
    public boolean onRequestPermissionsResult(Runnable runnableOnGranted, int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry of permissions and grantResults is considered, so permissions must
        // hold at least one entry. Any request code other than Consts.C_PERMISSION_REQUEST falls
        // through to return false without touching the cache or the runnable.
        boolean isGranted = false;
        String permission = permissions[0];

        switch (requestCode) {
            case Consts.C_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // P e r m i s s i o n   G R A N T E D
                    Log.i(TAG, "===================== onRequestPermissionsResult: has just got permission!");
                    permissionsLastKnownGranted.put(permission, true);
                    // The cache is updated before the runnable runs, so code inside it that calls
                    // getPermissionLastKnownGranted already sees true.
                    runnableOnGranted.run();
                    isGranted = true;

                } else {

                    // P e r m i s s i o n   W A S   N O T   G R A N T E D
                    Log.e(TAG, "===================== onRequestPermissionsResult: permission DENIED!");
                    permissionsLastKnownGranted.put(permission, false);
                    // A denial immediately shows the rationale dialog, which points the user to
                    // system settings.
                    displayPermissionRationaleDialog(permissions[0]);
                }

                return isGranted;

            }

        }
        return false;
    }

    private void displayPermissionRationaleDialog(String permission) {
        Log.w(TAG, "displayPermissionRationaleDialog");
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_permission, null, false);
        TextView textView = view.findViewById(R.id.textRationale);
        // An unrecognised permission keeps its raw manifest string as the displayed name.
        String permissionName = permission;

        if (permission.contentEquals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionName = activity.getString(R.string.permission_location_access);
        }

        if (permission.contentEquals(Manifest.permission.READ_CONTACTS)) {
            permissionName = activity.getString(R.string.permission_read_contacts);
        }

        // The layout's own text is the template. "Allow @permission_name@ now" becomes "Allow
        // @Location@ now" for a name such as "Location". Newlines become <br> so that
        // Html.fromHtml keeps them, and the greedy first @...@ match is bolded to give "Allow
        // <b>Location</b> now".
        String str = textView.getText().toString()
                .replace("@permission_name@", "@" + permissionName + "@")
                .replace("\n", "<br>")
                .replaceFirst("@(.+)@", "<b>$1</b>");

        textView.setText(Html.fromHtml(str));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.permission_rationale_header);
        builder.setView(view);
        builder.setPositiveButton(R.string.permission_open_system_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                runSettingsIntent();
            }
        });

        AlertDialog dialog = builder.show();
        // The button can only be fetched after show, because AlertDialog creates its buttons at
        // that point.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    private void runSettingsIntent() {
        Utils.runSettingsIntent(activity);
    }

}
