/*
 * Lets the user switch public sharing off, or pick public or delivery mode under a unique name,
 * shows the URL others would use, and saves the choice locally only after the server accepts it.
 * onCreate fills the widgets from Settings. Edits to the name or the radio group enable Apply and
 * redraw the screen through displayCurrentMode. The about-me text is held in
 * newValue_publicAboutMe until applied. applyChanges checks the input and hands a request to a
 * confirmation dialog, and only a successful result calls saveSettings, which writes the
 * preferences and refreshes MainActivity.
 */
package com.obberen;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obberen.classes.ConfirmActionProcessDialog;
import com.obberen.classes.Consts;
import com.obberen.classes.Log;
import com.obberen.classes.ParameterisedRunnable;
import com.obberen.classes.ServerResponse;
import com.obberen.classes.Settings;
import com.obberen.classes.Utils;

public class PublicSharingActivity extends AppCompatActivity {
    private final String TAG = "PublicSharingActivity";
    /**
     * Pending about-me text. It starts from the saved value, is replaced whenever the about-me
     * dialog is dismissed, and is sent and saved only by applyChanges.
     */
    private String newValue_publicAboutMe;
    /**
     * Last URL built by displayCurrentMode, in its plain form with unescaped angle brackets; this
     * is what a tap on the sample URL copies.
     */
    private String runtime_currentPublicUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "================= onCreate ==================");

        setContentView(R.layout.activity_public_sharing);

        TextView txtPart1= findViewById(R.id.txtPart1);
        String txt = txtPart1.getText().toString();
        // The layout text marks bold spans with @...@. For example "Tap @Apply@ now" becomes "Tap
        // <b>Apply</b> now", and newlines become <br> so Html.fromHtml keeps the line breaks.
        // Because .+ is greedy and stops at newlines, two marked spans on one line merge into a
        // single bold run.
        txt = txt.replaceAll("@(.+)@", "<b>$1</b>").replace("\n", "<br>");
        txtPart1.setText(Html.fromHtml(txt));

        Settings settings = Settings.getInitializedInstance();

        EditText edtUniqueName = findViewById(R.id.edtUniqueName);

        newValue_publicAboutMe = settings.preferences_publicSharing_aboutMe;
        edtUniqueName.setText(settings.preferences_publicSharing_uniqueName);

        // Any saved mode other than "delivery", compared case-insensitively, checks the public
        // radio.
        if (settings.preferences_publicSharing_isEnabled) {
            RadioButton rb;
            if (settings.preferences_publicSharing_mode.equalsIgnoreCase("delivery"))
                rb = findViewById(R.id.rbModeDelivery);
            else
                rb = findViewById(R.id.rbModePublic);
            rb.setChecked(true);
        }
        else {
            // default: derive the unique name from the account name
            if (settings.preferences_publicSharing_uniqueName == null || settings.preferences_publicSharing_uniqueName.isEmpty()) {
                String name = settings.preferences_account_name;
                // Caps the name at 30 characters, so a 45-character account name keeps its first
                // 30.
                name = (name.length() > 30) ? name.substring(0, 30) : name;
                edtUniqueName.setText(name);

                // getMyUniqueName reads from the field, so the field must be filled first. Its
                // cleaned result, for example "JohnSmith" from "John Smith", replaces the raw
                // text.
                name = getMyUniqueName();
                edtUniqueName.setText(name);
            }
        }

        // Runs before the listeners below are attached, so the setText and setChecked calls above
        // do not count as user changes.
        displayCurrentMode();

        edtUniqueName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Apply is enabled first, and displayCurrentMode may then disable it again if the
                // cleaned name is empty.
                onConfigChanged();
                displayCurrentMode();
            }
        });

        ((RadioGroup)findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onConfigChanged();
                displayCurrentMode();
            }
        });

        findViewById(R.id.txtSampleUrl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSampleUrl();
            }
        });

        findViewById(R.id.btnHowItWorks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHowItWorks();
            }
        });

        findViewById(R.id.btnAboutMe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAboutMe();
            }
        });

        findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyChanges();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // displayCurrentMode above may have enabled Apply for a non-empty name. Disabling it last
        // makes the screen open with Apply off until the user changes something.
        findViewById(R.id.btnApply).setEnabled(false);
    }

    /**
     * Opens a dialog seeded with the pending text, and any edit enables Apply. The text is stored,
     * trimmed, on every dismiss: the OK button, back, or a tap outside. Closing the dialog
     * therefore keeps the edits. The OK button has no listener of its own and only closes the
     * dialog.
     */
    private void editAboutMe() {
        Log.i(TAG, "editAboutMe");
        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialog_public_about_me, null);
        final EditText edtAboutMe = dialogView.findViewById(R.id.edtAboutMe);
        edtAboutMe.setText(newValue_publicAboutMe);
        edtAboutMe.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                findViewById(R.id.btnApply).setEnabled(true);
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(dialogView);
        dialogBuilder
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PublicSharingActivity.this.newValue_publicAboutMe = edtAboutMe.getText().toString().trim();
                    }
                });

        AlertDialog dialog = dialogBuilder.show();
        // The positive button exists only after show(), so it is styled here rather than on the
        // builder.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    private void onClickSampleUrl() {
        // In disabled mode the sample shows only a dash, so nothing is copied. In delivery mode
        // the copied URL still contains the literal <yyyymmdd_orderID> placeholder.
        if (!isPublicModeEnabled())
            return;
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("URL", runtime_currentPublicUrl));
        Log.makeToast(this, R.string.copied_to_clipboard, false);
    }

    private void onConfigChanged() {
        findViewById(R.id.btnApply).setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "================= onOptionsItemSelected ==================");

        // The up arrow closes the screen and reports the item as handled; other items go to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Redraws the controls from the radio state and the cleaned name. Disabled mode greys out the
     * name and sample URL. Public and delivery modes colour them with the theme colour and rebuild
     * runtime_currentPublicUrl. The disabled branch leaves Apply as it was, so choosing Disabled
     * keeps Apply enabled from onConfigChanged.
     */
    private void displayCurrentMode() {
        EditText edtUniqueName = findViewById(R.id.edtUniqueName);
        final TextView txtSampleUrl = findViewById(R.id.txtSampleUrl);
        final TextView txtUrlToShare = findViewById(R.id.txtUrlToShare);
        Button btnApply = findViewById(R.id.btnApply);

        findViewById(R.id.btnHowItWorks).setEnabled(isPublicModeEnabled());
        // The about-me controls are hidden on every redraw and shown again only in public mode.
        findViewById(R.id.txtAboutMe).setVisibility(View.GONE);
        findViewById(R.id.btnAboutMe).setVisibility(View.GONE);

        if (!isPublicModeEnabled()) {
            edtUniqueName.setEnabled(false);
            txtSampleUrl.setEnabled(false);
            edtUniqueName.setTextColor(Color.GRAY);
            txtUrlToShare.setText(R.string.public_sharing_url_to_share_public);
            txtSampleUrl.setTextColor(Color.GRAY);
            txtSampleUrl.setText("———");
        }
        else {
            final String name = getMyUniqueName();

            edtUniqueName.setEnabled(true);
            txtSampleUrl.setEnabled(true);
            // A name made only of stripped characters, such as "///", cleans to empty and disables
            // Apply.
            btnApply.setEnabled(!name.isEmpty());

            // The theme attribute is resolved to a colour string so that Color.parseColor can read
            // it.
            String color = Utils.resolveAttribute(this, R.attr.color_palette_main);
            edtUniqueName.setTextColor(Color.parseColor(color));
            txtSampleUrl.setTextColor(Color.parseColor(color));

            if (isPublicMode()) {
                txtUrlToShare.setText(R.string.public_sharing_url_to_share_public);
                // The assignment inside the call stores exactly the string that is displayed, with
                // the cleaned name URL-encoded.
                txtSampleUrl.setText(this.runtime_currentPublicUrl = "https://sharing-service.example/public/" + ServerResponse.util_UrlEncode(name));

                findViewById(R.id.txtAboutMe).setVisibility(View.VISIBLE);
                findViewById(R.id.btnAboutMe).setVisibility(View.VISIBLE);
            }
            else {
                txtUrlToShare.setText(R.string.public_sharing_url_to_share_delivery);
                // The copied form holds plain angle brackets. The displayed form escapes them as
                // &lt; &gt; so Html.fromHtml shows them rather than treating them as a tag.
                this.runtime_currentPublicUrl = "https://sharing-service.example/delivery/" + ServerResponse.util_UrlEncode(name) + "/<yyyymmdd_orderID>";
                String url = "https://sharing-service.example/delivery/" + ServerResponse.util_UrlEncode(name) + "/<b><i>&lt;yyyymmdd_orderID&gt;</i></b>";
                txtSampleUrl.setText(Html.fromHtml(url));
            }
        }
    }

    private void openHowItWorks() {
        // In delivery mode this gives .../delivery/how?lang= followed by the app's lang string.
        // The button is disabled when sharing is off, so the public/delivery choice here always
        // reflects an active mode.
        String url = "https://sharing-service.example/" + (isPublicMode() ? "public" : "delivery") + "/how"
                + "?lang=" + getString(R.string.lang);
        Utils.openUrl(this, url);
    }

    /**
     * Trims the field, then removes every space, /, \, <, >, : and ?. For example " a/b c? "
     * becomes "abc". The result may be empty.
     */
    private String getMyUniqueName() {
        EditText edtUniqueName = findViewById(R.id.edtUniqueName);
        String name = edtUniqueName.getText().toString().trim();
        name = name.replace(" ", "").replace("/", "").replace("\\", "").replace("<", "").replace(">", "").replace(":", "").replace("?", "").trim();
        return name;
    }

    private boolean isPublicModeEnabled() {
        // Counts as enabled whenever the Disabled radio is unchecked, including when no radio is
        // checked. In that case isPublicMode is false, so the screen behaves as delivery mode.
        return !((RadioButton)findViewById(R.id.rbModeDisabled)).isChecked();
    }

    private boolean isPublicMode() {
        return ((RadioButton)findViewById(R.id.rbModePublic)).isChecked();
    }

    private void applyChanges() {
        EditText edtUniqueName = findViewById(R.id.edtUniqueName);
        // Writing the cleaned name back fires the TextWatcher, which re-enables Apply and redraws
        // before the request is built.
        edtUniqueName.setText(getMyUniqueName());

        // Public mode requires a non-empty about-me text. Otherwise a toast is shown and no
        // request is made.
        if (isPublicModeEnabled() && isPublicMode()) {
            if (this.newValue_publicAboutMe == null || this.newValue_publicAboutMe.isEmpty()) {
                Log.makeToast(this, R.string.public_sharing_about_me_empty, false);
                return;
            }
        }

        String confirmationText = getString(R.string.confirmation_apply_changes);
        ConfirmActionProcessDialog dialog = new ConfirmActionProcessDialog(this, confirmationText);
        String params;

        ParameterisedRunnable parameterisedRunnable = new ParameterisedRunnable(this) {
            @Override
            public void processResults(boolean success, String message) {
                // On success the settings are saved and Apply is disabled. A taken name shows a
                // toast, and other failures get no extra handling here.
                if (success) {
                    saveSettings();
                    findViewById(R.id.btnApply).setEnabled(false);
                } else if (message.equalsIgnoreCase("[MSG=NAME_IS_ALREADY_USED];"))
                    Log.makeToast(PublicSharingActivity.this, R.string.public_sharing_name_is_used, false);
            }
        };

        // The name is sent lowercased, so "JohnSmith" goes out as "johnsmith", while saveSettings
        // stores it as typed. Disabling sends only act=disable.
        if (isPublicModeEnabled())
            params = "act=enable"
                    + "&uniqueName=" + ServerResponse.util_UrlEncode(getMyUniqueName().toLowerCase())
                    + "&mode=" + (isPublicMode() ? "public" : "delivery")
                    + "&aboutMe=" + ServerResponse.util_UrlEncode(this.newValue_publicAboutMe)
                    ;
        else
            params = "act=disable";

        // Passes the endpoint, the request parameters and the callback to the confirmation dialog,
        // and the outcome arrives through processResults.
        dialog.setParams(Consts.getURL_ManagePublicSharing(), params, parameterisedRunnable);
    }

    /**
     * Updates both the in-memory Settings fields and their preference keys. When sharing is turned
     * off, only the enabled flag and the mode change; the saved name and about-me text are kept.
     */
    private void saveSettings() {
        Settings settings = Settings.getInitializedInstance();
        SharedPreferences.Editor editor = settings.getSharedPreferencesEditor();

        settings.preferences_publicSharing_isEnabled = isPublicModeEnabled();
        editor.putBoolean("publicSharing_isEnabled", settings.preferences_publicSharing_isEnabled);
        if (settings.preferences_publicSharing_isEnabled) {
            settings.preferences_publicSharing_uniqueName = getMyUniqueName();
            editor.putString("publicSharing_uniqueName", settings.preferences_publicSharing_uniqueName);
            settings.preferences_publicSharing_mode = isPublicMode() ? "public" : "delivery";
            editor.putString("publicSharing_mode", settings.preferences_publicSharing_mode);
            settings.preferences_publicSharing_aboutMe = this.newValue_publicAboutMe;
            editor.putString("publicSharing_aboutMe", settings.preferences_publicSharing_aboutMe);

        }
        else {
            settings.preferences_publicSharing_mode = "";
            editor.putString("publicSharing_mode", "");
        }
        editor.apply();
        // Refreshes MainActivity's mode display through its static instance, and shows its sharing
        // controls again if sharing is ongoing.
        MainActivity.self.displayDeliveryMode();
        if (ShareLocationService.runtime_isSharingOngoing)
            MainActivity.self.sharingStartedShowControls();
    }
}
