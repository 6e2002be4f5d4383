package com.obberen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.obberen.classes.Utils;

/**
 * A TextView whose text gets an outline: the text is drawn once as a stroke in the outline colour,
 * then once filled in the text colour on top. A transparent outline colour (the default) draws
 * the plain text only.
 */
public class TextViewOutline extends AppCompatTextView {
    private int mOutlineColor = Color.TRANSPARENT;
    private boolean mIsDrawing = false;

    public TextViewOutline(Context context) {
        super(context);
    }

    public TextViewOutline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewOutline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOutlineColor(int color) {
        this.mOutlineColor = color;

        invalidate();
    }

    // setTextColor inside onDraw would invalidate again and redraw for ever.
    @Override
    public void invalidate() {
        if (! mIsDrawing) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mOutlineColor == Color.TRANSPARENT) {
            super.onDraw(canvas);
            return;
        }

        mIsDrawing = true;
        int textColor = getCurrentTextColor();
        TextPaint paint = getPaint();

        // stroke pass
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(Utils.convertDpToPx(getContext(), 2));
        setTextColor(mOutlineColor);
        super.onDraw(canvas);

        // fill pass
        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColor);
        super.onDraw(canvas);
        mIsDrawing = false;
    }
}
