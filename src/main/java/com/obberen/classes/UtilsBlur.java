/*
 * Blurs the image shown in an ImageView, in place, using RenderScript's intrinsic Gaussian blur.
 * blurImageView takes the view's current bitmap. blurRenderScript copies it to ARGB_8888, which
 * matches the U8_4 element the blur works on, and blurs it into a new bitmap of the same size.
 * That result is then set back on the view.
 */
package com.obberen.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.widget.ImageView;

public class UtilsBlur {

    private static final String TAG = "UtilsBlur";

    /**
     * Requires the ImageView's drawable to be a BitmapDrawable, and runs the blur on the calling
     * thread.
     */
    public static void blurImageView(Context context, ImageView imageView, int radius) {
        Log.i(TAG, "blurImageView - started");

        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        bitmap = UtilsBlur.blurRenderScript(context, bitmap, radius);
        imageView.setImageBitmap(bitmap);

        Log.i(TAG, "blurImageView - completed");
    }

    /**
     * Creates a RenderScript context on each call and destroys it before returning.
     */
    private static Bitmap blurRenderScript(Context context, Bitmap smallBitmap, int radius) {

        try {
            // If conversion fails, the error is only printed and the original bitmap is used.
            smallBitmap = toARGB8888(smallBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bitmap bitmap = Bitmap.createBitmap(
                smallBitmap.getWidth(), smallBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        RenderScript renderScript = RenderScript.create(context);

        Allocation blurInput = Allocation.createFromBitmap(renderScript, smallBitmap);
        Allocation blurOutput = Allocation.createFromBitmap(renderScript, bitmap);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blur.setInput(blurInput);
        blur.setRadius(radius); // radius must be 0 < r <= 25
        blur.forEach(blurOutput);

        // Copies the blurred allocation back into the bitmap's pixels before the context is
        // destroyed.
        blurOutput.copyTo(bitmap);
        renderScript.destroy();

        return bitmap;
    }

    /**
     * Copies the pixels through an int array of width*height ARGB values (200x100 uses 20000
     * ints), so any source config ends up as ARGB_8888.
     */
    private static Bitmap toARGB8888(Bitmap img) throws Exception {
        int numPixels = img.getWidth() * img.getHeight();
        int[] pixels = new int[numPixels];

        //Get the pixels.  Each int is the color values for one pixel.
        img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        //Create a Bitmap of the appropriate format.
        Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

        //Set RGB pixels.
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }

}
