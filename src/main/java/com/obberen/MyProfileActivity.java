/*
 * Lets the user change their display name and avatar and save them through the account manager.
 * Editing the name, or picking a picture from the camera or gallery (returned through
 * onActivityResult and resized to a square), sets a change flag. Save is enabled only while a flag
 * is set. Saving writes the new avatar to a temporary file and calls tryUpdateProfile. On success
 * it writes the avatar to the main file, marks the profile updated for MainActivity and closes; on
 * failure it shows the error and re-enables the form. While the request runs, inputs are locked
 * and back and up navigation are ignored.
 */
package com.obberen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obberen.classes.AccountManager;
import com.obberen.classes.Consts;
import com.obberen.classes.Log;
import com.obberen.classes.ParameterisedRunnable;
import com.obberen.classes.RotatedBitmap;
import com.obberen.classes.Settings;
import com.obberen.classes.Utils;
import com.google.android.material.textfield.TextInputEditText;
import com.makeramen.roundedimageview.RoundedImageView;

public class MyProfileActivity extends AppCompatActivity {
    private final String TAG = "MyProfileActivity";

    private RoundedImageView imgAccountIcon;
    private TextInputEditText editPersonName;
    /**
     * Stays null until a picture is picked; it is written to disk only when isIconChanged is true.
     */
    private Bitmap bitmapNew;
    private boolean isIconChanged;
    private boolean isNameChanged;
    /**
     * Set only by setTaskRunning; while true, isCanExit blocks leaving the screen.
     */
    private boolean isTaskRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "================= onCreate ==================");

        setContentView(R.layout.activity_my_profile);

        final AccountManager accountManager = AccountManager.getInitializedInstance();
        final Settings settings = Settings.getInitializedInstance();

        imgAccountIcon = findViewById(R.id.accountIcon);
        editPersonName = findViewById(R.id.editPersonName);

        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

        editPersonName.setText(accountManager.getAccountName());

        ((TextView) findViewById(R.id.accountEmail)).setText(accountManager.getAccountEmail());
        // The watcher is attached after setText above, so filling in the current name doesn't
        // count as a change.
        editPersonName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // called only when there is REAL change (not on Activity start)
                processNameChanged();
            }
        });

        Bitmap bitmap = Utils.getBitmapFromLocalFile(this, Consts.C_MY_AVATAR_FILENAME);

        // A radius far above any view size is set to draw the avatar round when the circle
        // preference is on.
        if ( settings.runtime_preferences_contact_avatar_circle)
            imgAccountIcon.setCornerRadius(100000);

        imgAccountIcon.setImageBitmap(bitmap);
        findViewById(R.id.btnImportCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.getImageFromCamera(MyProfileActivity.this);
            }
        });

        findViewById(R.id.btnImportGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.getImageFromGallery(MyProfileActivity.this);
            }
        });

        // Both change flags start false, so Save starts disabled.
        setSaveEnabled();

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryUpdateProfile_prepare();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "onActivityResult: resultCode (" + resultCode + ") for requestCode (" + requestCode + ")");

        // A cancelled camera or gallery pick changes nothing.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == Utils.C_REQUESTCODE_REQUEST_IMAGE_CAPTURE) {
            RotatedBitmap rotatedBitmap = Utils.processBitmapFromCamera(data);
            if (rotatedBitmap != null)
                onAvatarManuallyChanged(rotatedBitmap);
        } else if (requestCode == Utils.C_REQUESTCODE_REQUEST_IMAGE_GALLERY) {
            RotatedBitmap rotatedBitmap = Utils.processBitmapFromGallery(this, data);
            if (rotatedBitmap != null)
                onAvatarManuallyChanged(rotatedBitmap);
        } else {
            Log.e(TAG, "onActivityResult: Unknown code = " + requestCode);
        }
    }

    private void onAvatarManuallyChanged(RotatedBitmap rotatedBitmap) {
        // Scaled to a square no larger than C_MY_AVATAR_MAX_DIM on a side, applying the rotation
        // that came with the picked image.
        bitmapNew = Utils.getResizedSquareBitmap(rotatedBitmap.bitmap, Consts.C_MY_AVATAR_MAX_DIM, rotatedBitmap.rotation);
        imgAccountIcon.setImageBitmap(bitmapNew);
        isIconChanged = true;
        setSaveEnabled();
    }

    /**
     * Any edit counts, even one that restores the original text.
     */
    private void processNameChanged() {
        isNameChanged = true;
        setSaveEnabled();
    }

    private void setSaveEnabled() {
        final TextView textView = findViewById(R.id.btnSave);

        textView.setEnabled(isNameChanged || isIconChanged);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "================= onDestroy ==================");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "================= onOptionsItemSelected ==================");

        switch (item.getItemId()) {
            case android.R.id.home:
                if ( isCanExit())
                    finish();

                // The up press is consumed even while a save blocks the exit, so nothing else
                // handles it.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "================= onBackPressed ==================");

        if ( isCanExit())
            super.onBackPressed();
    }

    private boolean isCanExit() {
        if ( isTaskRunning) {
            Log.w(TAG, "onBackPressed / ignore back when task is running !");
            return false;
        }

        return true;
    }

    /**
     * Save and the progress bar swap places, so Save can't be pressed again while a request runs.
     */
    private void setTaskRunning(boolean isTaskRunning) {
        this.isTaskRunning = isTaskRunning;

        findViewById(R.id.editPersonNameLayout).setEnabled(isTaskRunning == false);
        editPersonName.setEnabled(isTaskRunning == false);
        findViewById(R.id.btnImportGallery).setEnabled(isTaskRunning == false);
        findViewById(R.id.btnImportCamera).setEnabled(isTaskRunning == false);

        findViewById(R.id.btnSave).setVisibility(isTaskRunning ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.progressBar).setVisibility(isTaskRunning ? View.VISIBLE : View.INVISIBLE);
    }

    private void tryUpdateProfile_prepare() {
        String accountName = "";

        // A null text is treated as an empty name; surrounding spaces are trimmed before the
        // check.
        if (editPersonName.getText() != null)
            accountName = editPersonName.getText().toString().trim();

        // an empty name is not allowed -> focus the field
        if (accountName.isEmpty()) {
            editPersonName.requestFocus();
            return;
        }

        setTaskRunning(true);

        // The new bitmap goes to the temporary file before the request; tryUpdateProfile itself
        // receives only the isIconChanged flag, not the bitmap.
        if (isIconChanged)
            Utils.saveBitmapToDisk(this, bitmapNew, Consts.C_MY_AVATAR_FILENAME_TMP);

        ParameterisedRunnable callback = new ParameterisedRunnable(this) {
            @Override
            public void processResults(final boolean success, final String errorMessage) {
                if (success) {
                    MainActivity.runtime_isMyProfileUpdated = true;

                    // The main avatar file is written only after success, so a failed save leaves
                    // the old avatar on disk.
                    if (isIconChanged)
                        Utils.saveBitmapToDisk(MyProfileActivity.this, bitmapNew, Consts.C_MY_AVATAR_FILENAME);

                    MyProfileActivity.this.finish(); // OK-finished
                } else {
                    Toast.makeText(MyProfileActivity.this, errorMessage, Toast.LENGTH_SHORT).show();

                    // The change flags stay set, so Save is enabled again and the user can retry.
                    setTaskRunning(false);
                }
            }
        };

        AccountManager.getInitializedInstance().tryUpdateProfile(accountName, isIconChanged, callback);
    }
}
