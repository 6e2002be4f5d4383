/*
 * A view that paints its four corner areas in a solid color outside a rounded rectangle, then
 * strokes a thin border along the rounded outline. Corner type and color come from XML attributes
 * or the setters, and each setter triggers a redraw. onDraw rebuilds both paths from the current
 * size on every pass, clips to the area outside the fill path and floods it with the corner color.
 */
package com.obberen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obberen.R;
import com.obberen.classes.Utils;

public class InvertedRoundRect extends View {
    /**
     * Stays 0 until the first onDraw, which sets it to 8dp in pixels.
     */
    private int radius = 0;

    /**
     * 1 rounds the top corners, 2 the bottom, 3 the left, 4 the right; 0 or any other value rounds
     * all four.
     */
    private int mCornerType = 0;
    /**
     * The one-argument constructor never reads attributes, so this stays 0 (fully transparent)
     * until setCornerColor is called.
     */
    private int mCornerColor;
    private int mBorderColor = Color.parseColor("#66555555");

    private Path mPath = new Path();
    private Path mPathBorder = new Path();

    public InvertedRoundRect(Context context) {
        super(context);
    }

    public InvertedRoundRect(Context context, AttributeSet attrs) {
        super(context, attrs);
        extractAttributes(context, attrs);
    }

    public InvertedRoundRect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        extractAttributes(context, attrs);
    }

    public void setCornerType(int type)
    {
        this.mCornerType = type;

        invalidate();
    }
    public void setCornerColor(int color)
    {
        this.mCornerColor = color;

        invalidate();
    }


    /**
     * With no attribute set, the field defaults stay in place; otherwise the color falls back to
     * white when the attribute is absent.
     */
    private void extractAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) return;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InvertedRoundRect);

        mCornerType = a.getInt(R.styleable.InvertedRoundRect_cornerType, 0);
        mCornerColor = a.getColor(R.styleable.InvertedRoundRect_cornerColor, Color.WHITE);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (radius == 0) {
            radius = Utils.convertDpToPx(getContext(), 8);
        }

        // Reset previous drawn
        mPath.reset();
        mPathBorder.reset();

        float borderWidth = Utils.convertDpToPx(getContext(), 1);

        RectF rec = new RectF(0,
                0,
                getWidth(),
                getHeight());

        // full corner
        float[] rad = new float[]{
                radius, radius,
                radius, radius,
                radius, radius,
                radius, radius
        };

        // top corner
        if (mCornerType == 1) {
            // Radii run as x/y pairs for top-left, top-right, bottom-right, bottom-left, so
            // zeroing the last two pairs squares the bottom.
            rad = new float[]{
                    radius, radius,
                    radius, radius,
                    0, 0,
                    0, 0
            };
        }

        // bottom corner
        if (mCornerType == 2) {
            rad = new float[]{
                    0, 0,
                    0, 0,
                    radius, radius,
                    radius, radius
            };
        }

        // left corner
        if (mCornerType == 3) {
            rad = new float[]{
                    radius, radius,
                    0, 0,
                    0, 0,
                    radius, radius
            };
        }

        // right corner
        if (mCornerType == 4) {
            rad = new float[]{
                    0, 0,
                    radius, radius,
                    radius, radius,
                    0, 0
            };
        }

        mPath.addRoundRect(rec, rad, Path.Direction.CW);

        // Inset by half the stroke so the centered border stays inside the view; for example, a
        // 2px border gives a 1px inset.
        RectF rect = new RectF(borderWidth/2,
                borderWidth/2,
                getWidth() - borderWidth/2,
                getHeight() - borderWidth/2);

        mPathBorder.addRoundRect(rect, rad, Path.Direction.CW);

        canvas.save();
        // Inverse fill so the clip covers only the area outside the rounded rect
        mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        // The inverse fill limits drawColor to the corner regions outside the rounded shape.
        canvas.clipPath(mPath);
        canvas.drawColor(mCornerColor);
        // Restoring before the stroke keeps the border from being clipped away.
        canvas.restore();

        Paint paint = new Paint();
        paint.setColor(mBorderColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(borderWidth);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawPath(mPathBorder, paint);
    }
}
