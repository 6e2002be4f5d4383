/*
 * Shows a bottom sheet where the user picks one of three sharing modes (LOCATION, TRACK, TAIL) or
 * asks to change settings, and reports the choice to the hosting context. onAttach casts that
 * context to BottomSheetListener, so the host must implement it, and the cast runs before
 * onCreateView wires any click handler. onCreateView inflates the layout, hooks up the buttons,
 * fills the summary lines through setCurrentValues and shows the background-sharing hints. The
 * hints stay until "got it" is tapped, which sets a flag in the shared Settings object and in
 * shared preferences. When the dialog is shown, the sheet is forced fully expanded.
 */
package com.obberen.classes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obberen.R;
import com.obberen.ShareLocationService;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ChooseSharingModeBottomSheetDialog extends BottomSheetDialogFragment {

    //region Global members

    private final String TAG = "ChooseSharingModeBottomSheetDialog";

    /**
     * Context from onAttach, used later by the hint link that opens app settings.
     */
    private Context ctx;
    private View dialogView; // to be set in onCreateView, and used for all other elements in it
    /**
     * The host context from onAttach. Every button handler calls it, so no click can arrive before
     * onAttach.
     */
    private BottomSheetListener mListener;

    /**
     * A mode button dismisses the sheet before calling onBottomSheetButtonClicked, while the
     * settings button calls onWantChangeSettingsButtonClicked and leaves the sheet open.
     */
    public interface BottomSheetListener {
        public void onBottomSheetButtonClicked(ShareLocationService.SharingMode mode);
        public void onWantChangeSettingsButtonClicked();
    }

    // endregion


    //region Public methods

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass builds a BottomSheetDialog, which the cast below depends on.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        ((BottomSheetDialog)dialog).setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Log.i(TAG, "onCreateDialog -> onShow");
                BottomSheetDialog bsd = (BottomSheetDialog) dialog;

                // set expanded
                FrameLayout bottomSheet = bsd.findViewById(R.id.design_bottom_sheet);

                // findViewById returns null if the sheet container is not found, so the behaviour
                // calls are skipped rather than crashing.
                if (bottomSheet != null) {

                    // Expanded with skipCollapsed set means a downward drag hides the sheet
                    // instead of leaving it at peek height. setHideable(true) lets it be hidden at
                    // all.
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                    BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                    BottomSheetBehavior.from(bottomSheet).setHideable(true);
                }
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");
        final Settings settings = Settings.getInitializedInstance();

        // inflate R.layout.dialog_choose_sharing_mode
        dialogView = inflater.inflate(R.layout.dialog_choose_sharing_mode, container, false);

        // Does not dismiss, so the sheet stays behind whatever the host opens.
        dialogView.findViewById(R.id.btnCfg).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mListener.onWantChangeSettingsButtonClicked();
            }
        });

        // dismiss() comes first so the sheet is already closing when the host reacts to the chosen
        // mode.
        dialogView.findViewById(R.id.btnSharingMode_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onBottomSheetButtonClicked(ShareLocationService.SharingMode.LOCATION);
            }
        });

        dialogView.findViewById(R.id.btnSharingMode_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onBottomSheetButtonClicked(ShareLocationService.SharingMode.TRACK);
            }
        });

        dialogView.findViewById(R.id.btnSharingMode_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onBottomSheetButtonClicked(ShareLocationService.SharingMode.TAIL);
            }
        });


        // Must run after inflation, because setCurrentValues looks up its TextViews in dialogView.
        setCurrentValues();


        // hide or show sharing background hints
        final View container_sharing_background_hints = dialogView.findViewById(R.id.container_sharing_background_hints);
        // Once markBackgroundHintsAsDone has set this flag, the hint container is hidden every
        // time the sheet opens.
        if(settings.preferences_sharing_backgroundHintsDone) {
            container_sharing_background_hints.setVisibility(View.GONE);
        }
        else { // show

            dialogView.findViewById(R.id.txtOpenAppSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.runSettingsIntent(ctx);
                }
            });
            dialogView.findViewById(R.id.txtOpenPowerSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open system energy saving settings
                    Intent intent = new Intent( android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS );
                    startActivity( intent );
                }
            });

            dialogView.findViewById(R.id.sharing_hints_got_it).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Persists the flag first, then hides the hints in the open sheet without
                    // rebuilding the view.
                    markBackgroundHintsAsDone();
                    container_sharing_background_hints.setVisibility(View.GONE);
                }
            });
        }

        return dialogView;
    }

    public void setCurrentValues() {

        final Settings settings = Settings.getInitializedInstance();
        TextView txt;
        String txtValue1 = "", txtValue2 = "", txtValue3 = "", buffer;

        // fill txt_cfg_1
        int intervalMin = settings.runtime_preferences_sharing_update_interval_minutes;
        if(intervalMin < 60) {
            buffer = getString(R.string.update_interval_duration_min);
            txtValue1 = intervalMin + " " + buffer;
        }
        else if(intervalMin == 60) {
            buffer = getString(R.string.update_interval_duration_h);
            txtValue1 = "1 " + buffer;
        }
        txt              = dialogView.findViewById(R.id.txt_cfg_1);
        txt.setText(txtValue1);

        // fill txt_cfg_2
        int distanceMeters = settings.runtime_preferences_sharing_track_smallest_distance_meters;
        if(distanceMeters < 1000) {
            buffer = getString(R.string.update_interval_distance_m);
            txtValue2 = distanceMeters + " " + buffer;
        }
        else if(distanceMeters == 1000) {
            buffer = getString(R.string.update_interval_distance_km);
            txtValue2 = "1 " + buffer;
        }
        txt              = dialogView.findViewById(R.id.txt_cfg_2);
        txt.setText(txtValue1 + " / " + txtValue2);

        // fill txt_cfg_3
        int tailLength = settings.runtime_preferences_sharing_tail_length;
        String[] tailLengthValues = getResources().getStringArray(R.array.tail_length_human_values);
        buffer = getString(R.string.preferences_tail_length);
        // tailLength is 1-based. The default 1 picks element 0 of the array, while 0 or a value
        // past the array length throws ArrayIndexOutOfBoundsException.
        txtValue3 = buffer + ": " + tailLengthValues[tailLength-1];
        txt              = dialogView.findViewById(R.id.txt_cfg_3);
        txt.setText(txtValue1 + " / " + txtValue3);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for Utils.runSettingsIntent in the hint link handler.
        ctx = context;

        try {
            // Rethrows with a message naming the context, so a host that lacks BottomSheetListener
            // fails at attach time.
            mListener = (BottomSheetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement BottomSheetListener");
        }
    }

    //endregion


    //region Internal methods

    private void markBackgroundHintsAsDone() {

        // Updates the in-memory flag, so onCreateView reads the new value at once, and writes the
        // same value under the key below. apply() saves in the background.
        Settings settings = Settings.getInitializedInstance();
        settings.preferences_sharing_backgroundHintsDone = true;

        SharedPreferences.Editor prefEditor = settings.getSharedPreferencesEditor();
        prefEditor.putBoolean("sharing_background_hints_done_1", true );
        prefEditor.apply();
    }

    // endregion
}
