/*
 * Builds a shareable postcard from a chosen photo, a map around the last known location and an
 * optional message. The map loads asynchronously; once it is ready it is configured and marked,
 * and 800 ms later start() either shows a first-run intro or opens the picture dialog. A camera or
 * gallery result sets the photo, and the first one reveals the message, menu and share controls.
 * Sharing runs as a chain: doScreenshot requests a map snapshot, onSnapshotReady swaps the live
 * map for that image and hides the controls, shareScreenshot captures the screen and restores
 * them, and one second later shareScreenshot_step2 saves, geotags and shares a JPEG. The runtime_
 * fields hold the state these steps share, such as the chosen colours and visibility toggles.
 */
package com.obberen;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.obberen.classes.Consts;
import com.obberen.classes.Contact;
import com.obberen.classes.GPS;
import com.obberen.classes.Log;
import com.obberen.classes.MapHelper;
import com.obberen.classes.PostCardMenu;
import com.obberen.classes.RotatedBitmap;
import com.obberen.classes.Settings;
import com.obberen.classes.Utils;
import com.obberen.widget.InvertedRoundRect;
import com.obberen.widget.SplitPaneLayout;
import com.obberen.widget.TextViewOutline;
import com.obberen.widget.TouchImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import petrov.kristiyan.colorpicker.ColorPicker;

/**
 * Registered with the map fragment as the map-ready callback, and passed to GoogleMap.snapshot as
 * the snapshot callback.
 */
public class PostcardActivity extends AppCompatActivity
    implements OnMapReadyCallback,
               GoogleMap.SnapshotReadyCallback {

    private final String TAG = "PostcardActivity";

    /**
     * Set just before the camera is launched; the camera writes the full-size picture to this URI,
     * and the image capture result reads it back from here.
     */
    private Uri runtime_photoURI;
    /**
     * Colour last applied to the border. It starts as white to match the root background set in
     * onCreate, and the border picker preselects it the next time it opens.
     */
    private int runtime_last_selected_color_border = Color.WHITE;
    /**
     * Colour last applied to the message text, preselected the next time the text picker opens.
     */
    private int runtime_last_selected_color_text   = Color.BLACK;
    /**
     * Set by the first successful image result, so the reveal of the editing controls in
     * onImageChanged happens once.
     */
    private boolean runtime_isFirstPhotoSelected = false;
    /**
     * Toggled by showHideText; while true, sharing requires a non-blank message.
     */
    private boolean runtime_isMessageVisible = true;
    /**
     * Orientation this activity last requested; switchActivityOrientation flips it before applying
     * it.
     */
    private boolean runtime_isPortraitMode = true;

    /**
     * Null until onMapReady assigns it; doScreenshot takes its snapshot from this map.
     */
    private GoogleMap map = null;
    /**
     * Read from the launching intent's "mapType" extra and passed to GoogleMap.setMapType, so it
     * must be one of GoogleMap's MAP_TYPE values; a missing key reads as 0.
     */
    private int mapType;
    private SplitPaneLayout splitPaneLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "================= onCreate ==================");

        Bundle extras = getIntent().getExtras();
        mapType = extras.getInt("mapType");

        setContentView(R.layout.activity_postcard);
        // The root background doubles as the postcard border, so it starts white like
        // runtime_last_selected_color_border.
        findViewById(R.id.root).setBackgroundColor(Color.WHITE);
        splitPaneLayout = findViewById(R.id.splitPaneLayout);
        splitPaneLayout.setBackgroundColor(Color.TRANSPARENT);

        // The photo placeholder opens the picture dialog; onImageChanged hides it once the first
        // picture arrives.
        findViewById(R.id.imgPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeImageDialog();
            }
        });

        // Menu, share button and app badge stay hidden until a picture is chosen; the badge is
        // shown only while a screenshot is being captured.
        findViewById(R.id.btn_menu).setVisibility(View.GONE);
        findViewById(R.id.btn_share).setVisibility(View.GONE);
        findViewById(R.id.app_icon).setVisibility(View.GONE);

        // The message and overlay also start hidden. onImageChanged reveals the message, and the
        // overlay is shown during the intro and while sharing.
        findViewById(R.id.txt_message).setVisibility(View.GONE);
        findViewById(R.id.viewOverlay).setVisibility(View.GONE);

        findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PostCardMenu postCardMenu = new PostCardMenu();
                postCardMenu.show(PostcardActivity.this);
            }
        });

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doScreenshot();
            }
        });

        // Map setup continues in onMapReady once the fragment's map is available; until then the
        // map field stays null.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
            .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "================= onDestroy ==================");
    }

    /**
     * Offers the camera or the gallery as the picture source. Each button starts its own flow and
     * dismisses the dialog, and the result comes back to onActivityResult under that flow's
     * request code.
     */
    public void changeImageDialog() {
        Log.i(TAG, "changeImageDialog");
        Utils.hideKeyboardIfAny(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_icon, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        dialogView.findViewById(R.id.btnImportCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PostcardActivity.this.dispatchTakePictureIntent();
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btnImportGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.getImageFromGallery(PostcardActivity.this);
                dialog.dismiss();
            }
        });

        dialog.setTitle(R.string.postcard_change_picture_descr);
        dialog.show();
    }

    public void changeOrientation() {
        switchActivityOrientation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: resultCode (" + resultCode + ") for requestCode (" + requestCode + ")");

        // Cancelled or failed picks change nothing, so the previous picture and controls stay as
        // they were.
        if (resultCode != RESULT_OK) {
            return;
        }

        TouchImageView imageView = findViewById(R.id.photo);

        // dispatchTakePictureIntent starts the camera with this request code. Because EXTRA_OUTPUT was
        // set, the image is read from runtime_photoURI, not from the result intent. Every capture
        // reuses that URI, and ImageView skips a URI equal to its current one, so it is cleared first.
        if (requestCode == Utils.C_REQUESTCODE_REQUEST_IMAGE_CAPTURE) {
            // camera
            imageView.setImageURI(null);
            imageView.setImageURI(runtime_photoURI);
            onImageChanged();

        } else if (requestCode == Utils.C_REQUESTCODE_REQUEST_IMAGE_GALLERY) {
            // gallery
            RotatedBitmap rotatedBitmap = Utils.processBitmapFromGallery(this, data);
            // The gallery image is decoded from the result intent and has its rotation normalized
            // before display. The camera path instead hands the URI straight to the view.
            Utils.normalizeRotatedBitmap(rotatedBitmap);
            imageView.setImageBitmap(rotatedBitmap.bitmap);
            onImageChanged();

        } else {
            Log.e(TAG, "onActivityResult: Unknown code = " + requestCode);
        }
    }

    /**
     * Flips between portrait and landscape. The split pane gets the matching orientation (1 for
     * portrait, 0 otherwise), and the activity requests the matching screen orientation.
     */
    private void switchActivityOrientation() {
        runtime_isPortraitMode = ! runtime_isPortraitMode;

        int targetOrientation = runtime_isPortraitMode
            ? 1
            : 0;

        // Workaround fix huge layout transformations

        splitPaneLayout.workaround_fix_SplitterPositionPercent = true;
        // Runs while the workaround flag set just above is raised. The flag stays up for 1500 ms,
        // so relayouts caused by the screen rotation requested next also see it.
        splitPaneLayout.setOrientation(targetOrientation);
        int newActivityOrientation = runtime_isPortraitMode
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        setRequestedOrientation(newActivityOrientation);

        // The flag is reset on the UI thread, where the layout reads it.
        Utils.utl_runOnMainThread(this, 1500, new Runnable() {
            @Override
            public void run() {
                splitPaneLayout.workaround_fix_SplitterPositionPercent = false;
            }
        });
    }

    /**
     * Called after every image result, but the block inside runs only for the first picture: the
     * placeholder is hidden and the message, menu and share controls appear.
     */
    private void onImageChanged() {
        if (! runtime_isFirstPhotoSelected) {
            runtime_isFirstPhotoSelected = true;
            findViewById(R.id.imgPhoto).setVisibility(View.GONE);
            findViewById(R.id.txt_message).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the camera with a content URI to write into. If no app handles image capture it
     * returns silently, and if the file cannot be prepared it only logs.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
            return;
        }
        try {
            File photoFile = createImageFile("photo");
            // The URI is kept in a field because the camera result does not carry it back. The
            // authority string must match the FileProvider the app declares.
            runtime_photoURI = FileProvider.getUriForFile(
                this,
                "com.obberen.fileprovider",
                photoFile
            );
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, runtime_photoURI);
            startActivityForResult(takePictureIntent, Utils.C_REQUESTCODE_REQUEST_IMAGE_CAPTURE);

        } catch (IOException ex) {
            Log.e(TAG, ex);
        }
    }

    /**
     * Returns a file with a fixed name in the app's external pictures folder; for example, "photo"
     * gives photo.jpg. Each capture or share therefore overwrites the previous file of that name.
     * Nothing is created on disk here; whoever writes to the file creates it.
     */
    private File createImageFile(String prefix) throws IOException {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(dir, prefix + ".jpg");
    }

    /**
     * Colour picker routines
     */
    public void showColorDialog(final boolean isBorder) {
        // Opens one picker for either the border (isBorder true) or the message text. Tapping a
        // colour applies it at once through the fast-choose listener, with no confirm step.
        ColorPicker picker = new ColorPicker(this);

        // The forty colours split from one comma list are shown in 5 columns, giving 8 rows of 5;
        // the list order fixes each swatch's place in the grid.
        List<String> colorList = new ArrayList<>(Arrays.asList(
            // 40 color division
            ("#660000,#663300,#336600,#006666,#003366,"
            + "#990000,#994C00,#4C9900,#009999,#004C99,"
            + "#CC0000,#CC6600,#66CC00,#00CCCC,#0066CC,"
            + "#FFCCCC,#FFE5CC,#CCFFCC,#CCFFFF,#CCE5FF,"
            + "#000066,#330066,#660066,#660033,#000000,"
            + "#000099,#4C0099,#990099,#99004C,#606060,"
            + "#6666FF,#9933FF,#CC00CC,#CC0066,#C0C0C0,"
            + "#CCCCFF,#E5CCFF,#FFCCFF,#FFCCE5,#FFFFFF").split(",")
        ));

        Settings settings = Settings.getInitializedInstance();

        // Only the positive button remains.
        picker
            .getNegativeButton().setVisibility(View.GONE);

        // The positive button takes the theme's color_palette_alt value, read as a string and
        // parsed. The attribute must therefore resolve to a colour string that Color.parseColor
        // accepts, or it throws IllegalArgumentException.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = this.getTheme();
        theme.resolveAttribute(R.attr.color_palette_alt, typedValue, true);
        String s_color = typedValue.coerceToString().toString();
        int color = Color.parseColor(s_color);
        picker.getPositiveButton().setTextColor(color);

        // The picker opens on the colour last applied to the same target, so the border and the
        // text each remember their own choice.
        int preselectedColor;
        int titleResId;
        if (isBorder) {
            preselectedColor = runtime_last_selected_color_border;
            titleResId = R.string.postcard_border_color;
        } else {
            preselectedColor = runtime_last_selected_color_text;
            titleResId = R.string.postcard_text_color;
        }

        // Swatch shape follows the same round-or-square preference used for contact avatars.
        picker
            .setDefaultColorButton(preselectedColor)
            .setColors(colorList)
            .setColumns(5)
            .setTitle(getString(titleResId))
            .setRoundColorButton(settings.runtime_preferences_contact_avatar_circle)
            .setOnFastChooseColorListener(new ColorPicker.OnFastChooseColorListener() {
                @Override
                public void setOnFastChooseColorListener(int position, int color) {
                    if (isBorder) {
                        setBorderColor(color);
                    } else {
                        setMessageColor(color);
                    }
                }
                // Cancelling keeps the current colour; nothing needs reverting, because nothing
                // changes until a colour is picked.
                @Override
                public void onCancel() {
                }
            })
            .show();
    }

    /**
     * The colour goes to both the text and the hint, so an empty message's placeholder also shows
     * it. It is recorded for the next picker.
     */
    private void setMessageColor(int selectedColor) {
        runtime_last_selected_color_text = selectedColor;
        TextView txt_message = findViewById(R.id.txt_message);
        txt_message.setTextColor(selectedColor);
        txt_message.setHintTextColor(selectedColor);
    }

    /**
     * The border is drawn by several views, so one colour goes to the root background, both
     * inverted corner shapes and the splitter drawable. Missing any of them would leave a strip in
     * a different colour.
     */
    private void setBorderColor(int selectedColor) {
        runtime_last_selected_color_border = selectedColor;

        RelativeLayout relativeLayout = findViewById(R.id.root);
        relativeLayout.setBackgroundColor(selectedColor);

        InvertedRoundRect rect1 = findViewById(R.id.inverted_rect_1);
        rect1.setCornerColor(selectedColor);

        InvertedRoundRect rect2 = findViewById(R.id.inverted_rect_2);
        rect2.setCornerColor(selectedColor);

        splitPaneLayout.setSplitterDrawable(new PaintDrawable(selectedColor));
    }

    /**
     * Toggles the message between visible and gone; a hidden message is exempt from the non-empty
     * check when sharing.
     */
    public void showHideText() {
        runtime_isMessageVisible = ! runtime_isMessageVisible;
        TextView txt_message = findViewById(R.id.txt_message);
        txt_message.setVisibility(runtime_isMessageVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the postcard screenshot by taking a map snapshot.
     */
    private void doScreenshot() {
        Utils.hideKeyboardIfAny(PostcardActivity.this);
        EditText txt_message = findViewById(R.id.txt_message);
        String text = "";
        if (txt_message.getText() != null) {
            text = txt_message.getText().toString().trim();
        }
        // Sharing stops here with a toast when the message is shown but blank after trimming, for
        // example only spaces. A hidden message may be empty.
        if (runtime_isMessageVisible && text.isEmpty()) {
            Log.makeToast(this, R.string.postcard_text_empty, false);
            return;
        }

        // Focus and cursor are removed so neither appears in the captured image;
        // postShareRestoreControls brings the cursor back. The overlay covers the screen while the
        // chain runs.
        txt_message.clearFocus();
        txt_message.setCursorVisible(false);
        findViewById(R.id.viewOverlay).setVisibility(View.VISIBLE);

        // The chain continues in onSnapshotReady with the map image.
        map.snapshot(this);
    }

    /**
     * Puts the map snapshot in an ImageView and hides the live map, so the later screen capture
     * draws the map as a plain bitmap. It also hides the menu and share buttons, shows the app
     * badge and turns off the splitter image for the picture.
     */
    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        ImageView imageView = findViewById(R.id.map_image);
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        findViewById(R.id.map).setVisibility(View.INVISIBLE);

        findViewById(R.id.btn_menu).setVisibility(View.GONE);
        findViewById(R.id.btn_share).setVisibility(View.GONE);
        findViewById(R.id.app_icon).setVisibility(View.VISIBLE);
        splitPaneLayout.setIsDrawSplitterImage(false);

        // Capture is queued on the main thread with zero delay rather than called directly from
        // this callback.
        Utils.utl_runOnMainThread(this, 0, new Runnable() {
            @Override
            public void run() {
                shareScreenshot();
            }
        });
    }

    /**
     * Captures the whole content view from its drawing cache with the overlay briefly hidden, so
     * the overlay is not in the picture. It then covers the screen again and restores the editing
     * controls. Saving and sharing follow one second later, using the copied bitmap.
     */
    private void shareScreenshot() {
        findViewById(R.id.viewOverlay).setVisibility(View.GONE);

        View content = findViewById(android.R.id.content);
        content.setDrawingCacheEnabled(true);
        // createBitmap copies the cache, so the pixels survive the cache being turned off on the
        // next line.
        final Bitmap bitmap = Bitmap.createBitmap(content.getDrawingCache());
        content.setDrawingCacheEnabled(false);

        findViewById(R.id.viewOverlay).setVisibility(View.VISIBLE);
        postShareRestoreControls();

        Utils.utl_runOnMainThread(this, 1 * 1000, new Runnable() {
            @Override
            public void run() {
                shareScreenshot_step2(bitmap);
            }
        }); // 1 seconds
    }

    /**
     * Undoes what the share chain changed for the capture: buttons back, badge hidden, splitter
     * image drawn, live map shown in place of its snapshot, and the cursor visible again. The
     * overlay is left as the caller set it.
     */
    private void postShareRestoreControls() {
        findViewById(R.id.btn_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
        findViewById(R.id.app_icon).setVisibility(View.GONE);
        splitPaneLayout.setIsDrawSplitterImage(true);

        findViewById(R.id.map).setVisibility(View.VISIBLE);
        findViewById(R.id.map_image).setVisibility(View.GONE);

        EditText txt_message = findViewById(R.id.txt_message);
        txt_message.setCursorVisible(true);
    }

    /**
     * Writes the captured bitmap as a JPEG at quality 90 to postcard.jpg, geotags it, and opens a
     * share chooser with its content URI. The overlay is hidden at the end whether sharing
     * started, the file could not be written, or no app could take the image.
     */
    private void shareScreenshot_step2(Bitmap bitmap) {
        try {
            File file = createImageFile("postcard");
            Uri uri = FileProvider.getUriForFile(
                this,
                "com.obberen.fileprovider",
                file
            );

            // try-with-resources closes the stream before EXIF data is written into the same file.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            }

            // The geotag uses the last known location, the same point onMapReady centred the map
            // on.
            LatLng lastKnownLocation = MapHelper.lastKnownLocation;
            addGeoTagImage(file, lastKnownLocation);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Share screenshot"));

        } catch (IOException ex) {
            Log.e(TAG, ex);
        } catch (ActivityNotFoundException ex) {
            Log.makeToast(this, "No app available", false);
        }
        findViewById(R.id.viewOverlay).setVisibility(View.GONE);
    }

    /**
     * Writes GPS latitude, longitude, their reference values and the current time into the file's
     * EXIF, then saves them in place. An I/O failure is only logged, which leaves the JPEG
     * untagged.
     */
    private void addGeoTagImage(final File file, LatLng location) {
        Log.i(TAG, "addGeoTagImage");
        try {
            ExifInterface exif = new ExifInterface(file);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPS.convert(location.latitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPS.latitudeRef(location.latitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPS.convert(location.longitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPS.longitudeRef(location.longitude));
            // EXIF stores date and time with colons in the date part, hence this pattern; the
            // device's local time zone and default locale are used.
            exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date()));
            exif.saveAttributes();

        } catch (IOException ex) {
            Log.e(TAG, ex);
        }
    }

    /**
     * Intro routines
     */
    private void start() {
        // Chooses between the first-run intro and the picture dialog from the
        // isPostcardIntroEverShown preference, which reads false when it was never stored. On
        // first run the intro and overlay are shown, and the OK button starts the close animation
        // that ends in hideIntro.
        Settings settings = Settings.getInitializedInstance();
        SharedPreferences preferences = settings.getSharedPreferences();
        boolean isPostcardIntroEverShown = preferences.getBoolean("isPostcardIntroEverShown", false);
        if (isPostcardIntroEverShown) {
            findViewById(R.id.intro).setVisibility(View.GONE);
            changeImageDialog();

        } else {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            findViewById(R.id.viewOverlay).setVisibility(View.VISIBLE);
            showHideInstructions(true);
            findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHideInstructions(false);
                }
            });
        }
    }

    /**
     * Runs at the end of the intro's close animation. It clears any running animation, resets the
     * overlay alpha, hides the overlay and the intro, and records that the intro was shown so
     * later visits skip it. It then opens the picture dialog; apply() saves the flag in the
     * background.
     */
    private void hideIntro() {
        findViewById(R.id.intro).clearAnimation();
        findViewById(R.id.viewOverlay).clearAnimation();
        findViewById(R.id.viewOverlay).setAlpha(1f);
        findViewById(R.id.viewOverlay).setVisibility(View.GONE);
        findViewById(R.id.intro).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        Settings settings = Settings.getInitializedInstance();
        SharedPreferences.Editor prefEditor = settings.getSharedPreferencesEditor();
        prefEditor.putBoolean("isPostcardIntroEverShown", true);
        prefEditor.apply();
        changeImageDialog();
    }

    /**
     * Both directions use a 5 dp vertical offset over 250 ms with deceleration. Showing slides the
     * intro up from 5 dp below while the overlay fades in. Hiding moves the intro down 5 dp and
     * fades it out, then calls hideIntro.
     */
    private void showHideInstructions(boolean show) {
        int offsetPx = Utils.convertDpToPx(PostcardActivity.this, 5);
        long ms = 250L;
        if (show) {
            TranslateAnimation transY = new TranslateAnimation(0, 0, offsetPx, 0);
            AlphaAnimation alph = new AlphaAnimation(0.0f, 1.0f);
            transY.setInterpolator(new DecelerateInterpolator());
            transY.setDuration(ms);
            alph.setInterpolator(new DecelerateInterpolator());
            alph.setDuration(ms);
            findViewById(R.id.viewOverlay).startAnimation(alph);
            findViewById(R.id.intro).startAnimation(transY);

        } else {
            // Property animation leaves translationY and alpha changed on the view; hideIntro
            // hides the intro right after, so those values are not seen.
            findViewById(R.id.intro).animate()
                .translationY(offsetPx)
                .alpha(0.0f)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(ms)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "intro closed");
                        hideIntro();
                    }
                });
        }
    }

    /**
     * Map routines
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i(TAG, "onMapReady");
        // callback on success
        if (null == googleMap) {
            Log.e(TAG, "onMapReady - map is NULL !");
            return;
        }
        map = googleMap;

        map.setMapType(mapType);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        // On satellite and hybrid imagery the badge text turns white with a black outline, and the
        // badge text and icon become fully opaque.
        if (mapType == GoogleMap.MAP_TYPE_SATELLITE
         || mapType == GoogleMap.MAP_TYPE_HYBRID) {
            TextViewOutline app_icon_text = findViewById(R.id.app_icon_text);
            app_icon_text.setTextColor(Color.WHITE);
            app_icon_text.setOutlineColor(Color.BLACK);
            app_icon_text.setAlpha(1.0f);
            findViewById(R.id.app_icon_icon).setAlpha(1.0f);
        }

        // The watermark view is found by its tag; if no view has that tag, nothing is hidden.
        View watermarkView = findViewById(R.id.map).findViewWithTag("GoogleWatermark");
        if (watermarkView != null) {
            watermarkView.setVisibility(View.GONE);
        }

        // Zoom level 13 around the last known location.
        final float C_MAP_DEFAULT_ZOOM_LEVEL = 13;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapHelper.lastKnownLocation, C_MAP_DEFAULT_ZOOM_LEVEL));

        // If present load user custom avatar
        Settings settings = Settings.getInitializedInstance();
        Bitmap contactAvatarCustom = Utils.getBitmapFromLocalFile(this, Consts.C_MY_AVATAR_FILENAME);
        // Battery display is switched off only while these markers are built, so the postcard
        // avatar is drawn without it. The saved value is restored after both markers are added.
        boolean savedShowBattery = settings.runtime_preferences_contact_show_battery;
        settings.runtime_preferences_contact_show_battery = false;
        Contact.utl_createMarker(this, 100, contactAvatarCustom, null, map, MapHelper.lastKnownLocation, true, true, Consts.C_MAP_MARKER_TAG_ME);

        // Interim marker at the last known location
        MarkerOptions markerOpt = new MarkerOptions()
            .position(MapHelper.lastKnownLocation)
            .anchor(0.5f, 0.5f)
            .zIndex(Consts.ZIndexOnMap.TRACK_JOINTS.getValue())
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.interim_marker));
        map.addMarker(markerOpt);
        settings.runtime_preferences_contact_show_battery = savedShowBattery;

        // delay start by 800 ms
        Utils.utl_runOnMainThread(this, 800, new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
    }

}
