/*
 * Exercises PostcardActivity with native graphics: the gallery photo is a real JPEG, the shared
 * image is a real file, and the splitter is drawn into a bitmap whose pixels are read. Every test
 * starts with openPostcardWithGalleryPhoto. It signs in, feeds a simulated GPS fix, opens the
 * postcard from the main screen's button, catches the GoogleMap through getMapAsync, dismisses the
 * intro and answers a gallery pick with a blue JPEG served by the content resolver. The menu
 * helper opens the postcard's menu, taps one item and drains the main looper. The tests then check
 * sharing with an EXIF location, photo replacement from the camera, and the colour and rotate
 * choices.
 */
package com.obberen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.obberen.classes.MapHelper;
import com.obberen.classes.Settings;
import com.obberen.widget.SplitPaneLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Real bitmaps: the captured screen is written as a real JPEG and the splitter is really drawn. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostcardTest extends AppTestBase {
    /**
     * Assigned by the helper from the intent MainActivity started.
     */
    private PostcardActivity postcard;
    /**
     * Filled by the getMapAsync callback, which runs on the main looper, so it is read only after
     * the helper has idled the looper.
     */
    private GoogleMap map;

    /** The main screen after a GPS fix, its postcard button, the intro's OK, then a photo from the gallery. */
    private void openPostcardWithGalleryPhoto() throws Exception {
        signedIn("Pia");
        Settings.getInitializedInstance().preferences_isUsageHintsNeverShown = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.86666658);   // 33°51'59.9997": the seconds round up into the next minute
        fix.setLongitude(151.2153);
        fix.setAccuracy(5);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes through the shadow LocationManager, and the postcard button is pressed only
        // once MapHelper has stored it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitUntil("GPS fix", () -> MapHelper.lastKnownLocation != null);
        main.findViewById(R.id.btn_postcard).performClick();
        // PostcardActivity is built from the very intent MainActivity started, so it receives
        // whatever that intent carries.
        postcard = Robolectric.buildActivity(PostcardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((SupportMapFragment) postcard.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // The intro overlay appears later, so the test polls for it; after OK, idling 400 ms lets
        // delayed main-looper tasks run, and the picture-source dialog then becomes the latest
        // dialog.
        waitUntil("intro", () -> postcard.findViewById(R.id.viewOverlay).getVisibility() == View.VISIBLE);
        postcard.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // a gallery app, and the photo it answers with
        ComponentName gallery = new ComponentName("org.gallery", "org.gallery.Pick");
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, pick);
        // A 120×80 blue bitmap is compressed as a JPEG at quality 90, and its bytes are registered
        // at the content Uri, so opening that Uri returns them.
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));

        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnImportGallery).performClick();
        // The started intent is checked to be ACTION_PICK, then answered with RESULT_OK and the
        // Uri as data, as a gallery would answer.
        Intent request = shadowOf(postcard).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(postcard).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int item) {
        postcard.findViewById(R.id.btn_menu).performClick();
        // The item is looked up in the activity after the menu button is pressed, so the menu's
        // items are views in the postcard's own layout.
        postcard.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareWritesJpegTaggedWithMapCentreAndOffersItsContentUri() throws Exception {
        openPostcardWithGalleryPhoto();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // After the import, imgPhoto is gone while the photo ImageView holds the picked image.
        assertEquals(View.GONE, postcard.findViewById(R.id.imgPhoto).getVisibility());
        assertNotNull(((ImageView) postcard.findViewById(R.id.photo)).getDrawable());

        // a shown message must not be empty; hidden, none is needed
        postcard.findViewById(R.id.btn_share).performClick();
        // The first share is refused with a toast because the shown message is empty; hiding the
        // text removes that check.
        assertEquals(postcard.getString(R.string.postcard_text_empty), ShadowToast.getTextOfLatestToast());
        menu(R.id.show_hide_text);
        assertEquals(View.GONE, postcard.findViewById(R.id.txt_message).getVisibility());

        postcard.findViewById(R.id.btn_share).performClick();
        // The chooser starts asynchronously, so the test polls for it instead of taking it at
        // once.
        waitUntil("share chooser", () -> shadowOf(postcard).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(postcard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose stream is a content Uri from the app's
        // file provider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.obberen.fileprovider", stream.getAuthority());

        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            byte[] bytes = in.readAllBytes();
            View content = postcard.findViewById(android.R.id.content);
            // The JPEG is as wide as the activity's content view, so the captured image spans the
            // whole content area.
            assertEquals(content.getWidth(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
            // The EXIF position must equal the map camera's target within 1e-5 degrees. Worked
            // through: 0.86666658° is 51.9999948 minutes, and the leftover 0.9999948′ is about
            // 59.9997″, which sits right at a minute boundary when written as degrees, minutes and
            // seconds.
            double[] latLong = new ExifInterface(new ByteArrayInputStream(bytes)).getLatLong();
            LatLng centre = map.getCameraPosition().target;
            assertEquals(centre.latitude, latLong[0], 1e-5);
            assertEquals(centre.longitude, latLong[1], 1e-5);
        }
        // After sharing, map_image keeps a drawable, the share button is visible again and the
        // overlay is gone.
        assertNotNull(((ImageView) postcard.findViewById(R.id.map_image)).getDrawable());
        assertEquals(View.VISIBLE, postcard.findViewById(R.id.btn_share).getVisibility());
        assertEquals(View.GONE, postcard.findViewById(R.id.viewOverlay).getVisibility());
    }

    @Test
    public void eachCameraPhotoReplacesThePictureShown() throws Exception {
        openPostcardWithGalleryPhoto();
        ComponentName camera = new ComponentName("org.camera", "org.camera.Capture");
        // A camera activity registered for ACTION_IMAGE_CAPTURE lets the capture intent resolve.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // every capture is written to the same file, behind the same Uri
        for (int colour : new int[]{Color.RED, Color.GREEN}) {
            menu(R.id.btn_change_picture);
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnImportCamera).performClick();
            Intent request = shadowOf(postcard).getNextStartedActivity();
            Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            photo.eraseColor(colour);
            // The test writes to the EXTRA_OUTPUT Uri that the app put in its request, as a camera
            // app would; PNG is lossless, so the pure colours survive for an exact pixel
            // comparison.
            try (OutputStream out = app.getContentResolver().openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The result carries no data because the picture is already at the output Uri.
            shadowOf(postcard).receiveResult(request, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
            // Pixel (30, 20) is the centre of the 60×40 capture; the green pass shows the second
            // capture to the same Uri is read again rather than the red picture being kept.
            assertEquals(colour, ((BitmapDrawable) ((ImageView) postcard.findViewById(R.id.photo)).getDrawable()).getBitmap().getPixel(30, 20));
        }
    }

    @Test
    public void menuColoursReachSplitterAndMessageAndRotateTurnsTheSplit() throws Exception {
        openPostcardWithGalleryPhoto();
        // The palette views tagged 10 and 31 are the swatches whose colours the assertions below
        // expect to be this red and this violet.
        int red = Color.parseColor("#CC0000"), violet = Color.parseColor("#9933FF");
        menu(R.id.btn_border_color);
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag(10).performClick();
        menu(R.id.btn_text_color);
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag(31).performClick();

        SplitPaneLayout split = postcard.findViewById(R.id.splitPaneLayout);
        // The layout is drawn into a bitmap, and the pixel at x=1, one row below the first pane's
        // bottom, falls between the panes, so it shows the border colour.
        Bitmap drawn = Bitmap.createBitmap(split.getWidth(), split.getHeight(), Bitmap.Config.ARGB_8888);
        split.draw(new Canvas(drawn));
        assertEquals(red, drawn.getPixel(1, split.getChildAt(0).getBottom() + 1));
        assertEquals(violet, ((TextView) postcard.findViewById(R.id.txt_message)).getCurrentTextColor());

        // Rotate requests landscape; after 100 ms the first pane is as tall as the whole layout,
        // so the panes sit side by side. A second rotate goes back to portrait.
        menu(R.id.btn_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, postcard.getRequestedOrientation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(split.getHeight(), split.getChildAt(0).getHeight());
        menu(R.id.btn_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, postcard.getRequestedOrientation());
    }
}
