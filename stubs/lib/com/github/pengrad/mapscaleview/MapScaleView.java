// Stand-in for MapScaleView: a small View drawing a map scale bar ("200 m", "1 km") for a zoom and latitude.
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class MapScaleView extends View {
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double metersPerPixel; // 0 until update() is called
    private float barPx;

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    /** The scale shows metres and kilometres only (the only units this view has). */
    public void metersOnly() {}

    /** Web Mercator ground resolution: 156543.03392 * cos(lat) / 2^zoom metres per 256-dp tile pixel, i.e. per dp. */
    public void update(float zoom, double latitude) {
        metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom) / density;
        invalidate();
    }

    /** The scale's label, e.g. "200 m" or "1 km"; empty before update() or without width. */
    public String getText() {
        int maxPx = getWidth() - getPaddingLeft() - getPaddingRight();
        if (metersPerPixel <= 0 || maxPx <= 0) return "";
        double maxMeters = maxPx * metersPerPixel, meters = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        if (meters * 5 <= maxMeters) meters *= 5;
        else if (meters * 2 <= maxMeters) meters *= 2;
        barPx = (float) (meters / metersPerPixel);
        return meters >= 1000 ? Math.round(meters / 1000) + " km" : Math.round(meters) + " m";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        int h = (int) Math.ceil(fm.descent - fm.ascent + 6 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize((int) (100 * density), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText();
        if (text.isEmpty()) return;
        float left = getPaddingLeft(), bottom = getHeight() - getPaddingBottom() - density, tick = 4 * density;
        canvas.drawText(text, left + density, bottom - tick - density, paint);
        canvas.drawLine(left, bottom, left + barPx, bottom, paint);
        canvas.drawLine(left, bottom - tick, left, bottom, paint);
        canvas.drawLine(left + barPx, bottom - tick, left + barPx, bottom, paint);
    }
}
