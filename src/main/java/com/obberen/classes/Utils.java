/*
 * Gathers static helpers that share no state apart from two request-code constants. The image path
 * runs as follows. getImageFromCamera or getImageFromGallery launches a picker with a request
 * code. The caller's onActivityResult passes the result Intent to processBitmapFromCamera or
 * processBitmapFromGallery, which wrap the bitmap and its rotation in a RotatedBitmap.
 * resizeBitmapAndSaveAsMyIcon then crops and rotates it and writes it as a JPEG into app-private
 * storage. Other helpers move images to and from Base64, check text, convert units, hide the
 * keyboard, launch system intents for mail, sharing, links and settings, store doubles in
 * SharedPreferences and delay work onto the UI thread.
 */
package com.obberen.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obberen.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Request codes passed to startActivityForResult; the caller matches them in onActivityResult
     * to choose processBitmapFromCamera or processBitmapFromGallery.
     */
    public static final int C_REQUESTCODE_REQUEST_IMAGE_CAPTURE = 2001;
    public static final int C_REQUESTCODE_REQUEST_IMAGE_GALLERY = 2002;

    /**
     * No EXTRA_OUTPUT is set, so the camera returns its picture as a small bitmap in the "data"
     * extra, which processBitmapFromCamera reads.
     */
    public static void getImageFromCamera(Activity activity) {
        Log.i(TAG, "getImageFromCamera");

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra("outputX", 800);
        takePictureIntent.putExtra("outputY", 480);

        // When no activity can handle the intent, nothing is launched and the caller never
        // receives a result for this request code.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(takePictureIntent, C_REQUESTCODE_REQUEST_IMAGE_CAPTURE);
        } 
    }

    public static void getImageFromGallery(Activity activity) {
        Log.i(TAG, "getImageFromGallery");

        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        pickPhoto.setType("image/*");
        String[] mimeTypes = {"image/jpeg"};
        pickPhoto.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        if (pickPhoto.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(pickPhoto, C_REQUESTCODE_REQUEST_IMAGE_GALLERY);
        }
    }

    /**
     * Resolves fileName against the app's private files directory, the same place saveBitmapToDisk
     * writes; BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
     */
    public static Bitmap getBitmapFromLocalFile(Context context, String fileName) {
        String dirpath = context.getFilesDir().getAbsolutePath();
        String filepath = dirpath + "/" + fileName;

        // assume file exists
        return BitmapFactory.decodeFile(filepath);
    }

    /**
     * Writes the bitmap as a JPEG at quality 95 into the private files directory, replacing any
     * file of that name; errors are only logged, so callers cannot tell whether the write
     * succeeded.
     */
    public static void saveBitmapToDisk(Context context, Bitmap bitmap, String fileName) {
        Log.i(TAG, "saveBitmapToDisk");

        String dirpath = context.getFilesDir().getAbsolutePath();
        File file = new File(dirpath, fileName);

        Log.i(TAG, "saveBitmapToDisk: dirpath = " + dirpath);

        try (FileOutputStream fout = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fout);
            fout.flush();

            Log.i(TAG, "saveBitmapToDisk: fileSize = " + file.length());
        } catch (Exception e) {
            Log.e(TAG, e);
        }
    }

    /**
     * Crops the largest centred square from the source and scales it to dstSize, never enlarging:
     * a 1200x800 source with dstSize 512 crops x 200..1000 (squareSize 800) into 512x512, while a
     * 300x400 source gives 300x300. A non-zero rotation turns the canvas about its centre before
     * drawing.
     */
    public static Bitmap getResizedSquareBitmap(Bitmap bitmap, int dstSize, int rotation) {

        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();
        int distW = dstSize;
        int distH = dstSize;
        int squareSize = Math.min(srcH, srcW);

        // Caps the output at the source's short side, so small images are not upscaled.
        if (squareSize < distW) {
            distW = distH = squareSize;
        }

        Log.i(TAG, "getResizedSquareBitmap: src = (" + srcW + ", " + srcH + ")");
        Log.i(TAG, "getResizedSquareBitmap: dst = (" + distW + ", " + distH + ")");

        Rect rectSrc = null;

        // Portrait or square sources lose equal strips at top and bottom, landscape ones at left
        // and right; e.g. 600x1000 gives top (1000-600)/2 = 200 and rect 0,200,600,800.
        if (srcW <= srcH) {
            rectSrc = new Rect(0, (srcH - squareSize) / 2, srcW, squareSize + (srcH - squareSize) / 2);
        } else {
            rectSrc = new Rect((srcW - squareSize) / 2, 0, squareSize + (srcW - squareSize) / 2, srcH);
        }

        Rect rectDst = new Rect(0, 0, distW, distH);
        Bitmap bitmapResized = Bitmap.createBitmap(distW, distH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapResized);

        if(rotation != 0) {
            Log.w(TAG, "apply rotation = " + rotation);
            // Rotating before drawBitmap sends the draw through the rotated transform; because the
            // output is square, turns of 90, 180 or 270 degrees keep the image within its bounds.
            canvas.rotate(rotation, canvas.getWidth() / 2, canvas.getHeight() / 2);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        canvas.drawBitmap(bitmap, rectSrc, rectDst, paint);

        return bitmapResized;
    }

    /**
     * Bakes the stored rotation into the pixels, replacing the RotatedBitmap's bitmap and
     * resetting rotation to 0, so later steps can ignore rotation; the previous bitmap is not
     * recycled here.
     */
    public static void normalizeRotatedBitmap(RotatedBitmap rotatedBitmap) {
        Bitmap bitmap = rotatedBitmap.bitmap;
        int rotation = rotatedBitmap.rotation;

        if (rotation == 0) {
            // nothing to do - it is normalized
            return;
        }

        Log.w(TAG, "apply rotation = " + rotation);

        float rotDegrees = rotation;
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // createBitmap with a matrix sizes the result to the transformed bounds, so a 90-degree
        // turn swaps width and height; filter=true smooths the resampling.
        matrix.setRotate(rotDegrees);
        rotatedBitmap.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        rotatedBitmap.rotation = 0;
    }

    /**
     * Returns null when the extras or the "data" bitmap are missing; rotation is always 0 on this
     * path.
     */
    public static RotatedBitmap processBitmapFromCamera(Intent data) {
        Bundle extras = data.getExtras();
        if (extras == null) {
            return null;
        }
        Object dataObject = extras.get("data");
        if (dataObject == null) {
            return null;
        }
        Bitmap bitmap = (Bitmap) dataObject;
        int rotation = 0;

        return new RotatedBitmap(bitmap, rotation);
    }

    /**
     * Decodes the picked content Uri at full size and reads its ORIENTATION column from the media
     * store. Any exception while loading yields null, while a null cursor or empty result leaves
     * rotation at 0.
     */
    public static RotatedBitmap processBitmapFromGallery(Activity activity, Intent data) {
        Uri pickedImage = data.getData();
        if (pickedImage == null) {
            return null;
        }
        try {
            Log.i(TAG, "uri = " + pickedImage);
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), pickedImage);

            // getting required orientation info
            int rotation = 0;
            String[] filePath = {MediaStore.Images.Media.ORIENTATION};
            try (Cursor cursor = activity.getContentResolver().query(pickedImage, filePath, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // ORIENTATION holds degrees such as 90, which getResizedSquareBitmap later
                    // applies as canvas rotation.
                    int columnIndex = cursor.getColumnIndex(filePath[0]);
                    rotation = cursor.getInt(columnIndex);
                }
            }

            return new RotatedBitmap(bitmap, rotation);

        } catch (Exception e) {
            Log.e(TAG, e);
        }

        return null;
    }

    /**
     * Combines the crop-and-rotate step with saving: the square result, at most
     * Consts.C_MY_AVATAR_MAX_DIM per side, is written under Consts.C_MY_AVATAR_FILENAME and also
     * returned for display.
     */
    public static Bitmap resizeBitmapAndSaveAsMyIcon(Context context, RotatedBitmap rotatedBitmap) {
        int resizedSize = Consts.C_MY_AVATAR_MAX_DIM;
        Bitmap bitmap = getResizedSquareBitmap(rotatedBitmap.bitmap, resizedSize, rotatedBitmap.rotation);
        saveBitmapToDisk(context, bitmap, Consts.C_MY_AVATAR_FILENAME);
        return bitmap;
    }

    /**
     * Returns the file content as Base64, or an empty string on any error. Base64.DEFAULT wraps
     * lines and ends with a newline; trim removes only the outer whitespace, so the inner line
     * breaks stay.
     */
    public static String getBase64FromPath(String path) {
        String base64 = "";
        try {
            File imagefile = new File(path);
            // The buffer has 100 spare bytes beyond the file length; only the byte count returned
            // by read is encoded.
            byte[] buffer = new byte[ (int) imagefile.length() + 100 ];
            try (FileInputStream fis = new FileInputStream(imagefile)) {
                int length = fis.read(buffer);

                base64 = Base64.encodeToString(buffer, 0, length, Base64.DEFAULT);
            }
        } catch (Exception e) {
            Log.e(TAG, e);
        }
        return base64.trim();
    }

    /**
     * Decodes the Base64 text and streams the bytes into the named file in the private files
     * directory, overwriting it. Decoding happens before the output stream opens, so a decode
     * error creates no file; all errors are only logged.
     */
    public static void saveBase64ImageToDisk(Context context, String base64, String imageFileName) {
        String dirpath = context.getFilesDir().getAbsolutePath();
        File fileImageOnDisk = new File(dirpath, imageFileName);

        Log.i(TAG, "saveBase64ImageToDisk: " + dirpath +"/"+ imageFileName);


        try (InputStream is = new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT));
             java.io.OutputStream os = new FileOutputStream(fileImageOnDisk)) {

            byte[] buffer = new byte[1024];
            int read;

            // read returns -1 at end of stream, which the > 0 test stops on.
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }

            os.flush();
        } catch (Exception e) {
            Log.e(TAG, e);
        }
    }

    /**
     * Counts occurrences of c; an empty string gives 0.
     */
    public static int howManyTimes(String string, char c) {
        int result = 0;

        for(int i=0; i<string.length(); i++) {
            if (string.charAt(i) == c) {
                result++;
            }
        }

        return result;
    }

    public static boolean isEmailLike(String email) {
        email = email.trim();

        // check '@' count
        if (1 < howManyTimes(email, '@')) {
            return false;
        }

        // check space inside
        if (email.contains(" ")) {
            return false;
        }

        // check subsequent dots
        if (email.contains("..")) {
            return false;
        }

        // build regular expression
        String p1 = "^[^\\.]";  // not '.' at beginning
        String p2 = ".*@";      // any symbol and '@'
        String p3 = "[^\\.]+";  // any symbol except '.'
        String p4 = "(\\.[^\\.]+)+";  // '.' followed by symbols except '.', at least once
        String regex = p1 + p2 + p3 + p4;  // ^[^\.].*@[^\.]+(\.[^\.]+)+

        return email.matches(regex);
    }

    /**
     * Formats the default time zone's current offset as ±HH:MM, e.g. "+0530" becomes "+05:30".
     * SimpleDateFormat uses its own default zone, so only the instant is taken from the GMT
     * Calendar.
     */
    public static String getTimeZoneOffset() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("Z");
        String str = sdf.format(cal.getTime()); // +0100
        str = str.substring(0,3) + ":" + str.substring(3,5); // correction of format // +01:00
        return str;
    }
    /**
     * Multiplies dp by the display density and truncates; e.g. 10 dp at density 2.75 gives 27.5,
     * returned as 27.
     */
    public static int convertDpToPx(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Uses the focused view's window token; when nothing has focus, nothing happens.
     */
    public static void hideKeyboardIfAny(Activity activity) {
        hideKeyboardIfAny(activity, activity.getCurrentFocus());
    }

    public static void hideKeyboardIfAny(Activity activity, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Linear search using equals; returns the first matching index or -1, and a null value never
     * matches.
     */
    public static int getIndexOf(String[] array, String value) {
        int index = 0;
        for (String entry : array) {
            if (entry.equals(value)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    // create a bitmap from the view
    public static Bitmap createDrawableFromView(Activity activity, View view) {
        // Measures and lays the view out against the screen's pixel size, so a view with no window
        // still has a size to draw at; the bitmap takes the measured width and height.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Returns null if the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        String versionName = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e);
        }

        return versionName;
    }

    public static String getAppMarketLink(Context context) {
        String packageName = context.getPackageName();
        String link = null;

        if (Consts.C_PLATFORM_ID == 1) {
            link = "market://details?id=" + packageName;
        } else if (Consts.C_PLATFORM_ID == 2) {
            link = "samsungapps://ProductDetail/" + packageName;
        }

        return link;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows a non-Activity context, such as the application context, to
     * start activities; failures are only logged.
     */
    public static void startActivity(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception  e) {
            Log.e(TAG, e);
        }
    }

    public static void openAppstorePage(Context context) {
        String packageName = context.getPackageName();
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        // With the package fixed, starting it fails when that app is absent; startActivity below
        // only logs that.
        goToMarket.setPackage("com.android.vending");   // only the market app opens the link, not other browsers

        startActivity(context, goToMarket);
    }

    /**
     * Opens a mailto intent whose subject is the URL-encoded app name and version and whose body
     * ends with the version. Without a direct handler it wraps the intent in a chooser, and if no
     * client exists it shows a toast.
     */
    public static void emailUs(Context context) {
        String appName = context.getString(R.string.app_name);
        String appVersion = getAppVersion(context);
        String versionInfo = "";
        if (appVersion != null) {
            appName += " (v" + appVersion + ")";
            versionInfo = "\n\nPS: app version " + appVersion;
        }

        String subject = encodeURLvalue(appName);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:contact@mail.example?subject=" + subject));

        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                "contact@mail.example");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi \n\n\nBest regards.\n" + versionInfo);

        try {
            if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(emailIntent);
            } else {
                emailIntent = Intent.createChooser(emailIntent, context.getString(R.string.ic_email));
                context.startActivity(emailIntent);
            }
        } catch (android.content.ActivityNotFoundException ex) {
            Log.makeToast(context, "No email clients installed.", false);
            Log.e(TAG, ex);
        }
    }

    /**
     * A null chooser title leaves the system's default title.
     */
    public static void shareSimpleText(Context context, String message) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(shareIntent, null));
        } catch (android.content.ActivityNotFoundException ex) {
            Log.makeToast(context, "No application found to handle this request", false);
            Log.e(TAG, ex);
        }
    }

    /**
     * Uri.parse does not validate; a scheme no app handles ends in the toast.
     */
    public static void openUrl(Context context, String urlStr) {
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(urlStr));
            context.startActivity(webIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Log.makeToast(context, "No application found to handle this request", false);
            Log.e(TAG, ex);
        }
    }

    private static String encodeURLvalue(String value) {
        try {
            // URLEncoder turns spaces into '+', which is replaced with %20 for use in mailto URIs;
            // e.g. "My App (v1.2)" becomes "My%20App%20%28v1.2%29".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            Log.e(TAG, e);
        }

        return value;
    }

    public static void runSettingsIntent(Context context)
    {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        // Uri.fromParts builds "package:" plus the name, the data form this settings action
        // expects.
        i.setData(Uri.fromParts("package", context.getPackageName(), null));

        context.startActivity(i);
    }

    /**
     * Wraps text in an HTML font tag. A 9-character colour is read as #AARRGGBB and its alpha
     * dropped, e.g. "#80FF0000" becomes "#FF0000"; other lengths pass through unchanged.
     */
    public static String html_encloseInColor(String text, String color) {
        if (color.length() == 9) {
            color = "#" + color.substring(3);
        }
        return "<font color='" + color + "'>" + text + "</font>";
    }

    public static String resolveAttribute(Activity activity, int attribute) {
        TypedValue typedvalueattr = new TypedValue();
        // Passing true follows attribute references down to the final value before it is turned
        // into text.
        activity.getTheme().resolveAttribute(attribute, typedvalueattr, true);
        return typedvalueattr.coerceToString().toString();
    }

    public static void utl_putDouble(final SharedPreferences.Editor edit, final String key,
                                    final double value) {
        // SharedPreferences has no double type, so the 64 raw bits are stored as a long; read them
        // back with utl_getDouble.
        edit.putLong(key, Double.doubleToRawLongBits(value));
    }

    public static double utl_getDouble(final SharedPreferences prefs, final String key,
                                      final double defaultValue) {
        // The default is encoded the same way, so a missing key returns defaultValue unchanged.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    /**
     * Each call creates a new Timer, which ends once it has run. After delay_ms the runnable is
     * handed to the UI thread.
     */
    public static void utl_runOnMainThread(Activity activity, int delay_ms, Runnable runnable) {
        // timer task runs in different thread
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();   // one shot: ends the timer's thread
                activity.runOnUiThread(runnable);
            }
        };
        // delay_ms is in milliseconds; a negative value makes schedule throw
        // IllegalArgumentException, and the activity stays referenced until the task runs.
        timer.schedule(task, delay_ms);
    }
}
