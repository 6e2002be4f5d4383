package com.obberen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obberen.classes.Utils;

/**
 * Two panes (its first and second child) split by a splitter bar that the user drags. Orientation
 * 1 stacks the panes top and bottom, 0 puts them side by side (android:orientation in XML, 1 by
 * default). The splitter is painted with the splitter drawable and carries a grip in its middle
 * while the splitter image is on.
 */
public class SplitPaneLayout extends ViewGroup {
    private static final int ORIENTATION_VERTICAL = 1;

    /**
     * While true, every layout puts the splitter at its percent of the current size. While false,
     * a layout keeps its pixel position and the percent follows.
     */
    public boolean workaround_fix_SplitterPositionPercent = false;

    private int mOrientation;
    private float mSplitterPositionPercent = 50f;
    // Distance of the splitter from the start of the content; -1 until laid out.
    private int mSplitterPosition = -1;
    private int mSplitterSize;
    private Drawable mSplitterDrawable = new PaintDrawable(Color.WHITE);
    private boolean mIsDrawSplitterImage = true;
    private boolean mIsDragging = false;
    private int mDragOffset;

    private final Rect mSplitterRect = new Rect();
    private final Paint mGripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SplitPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOrientation = attrs == null ? ORIENTATION_VERTICAL
            : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", ORIENTATION_VERTICAL);
        mSplitterSize = Utils.convertDpToPx(context, 8);
        mGripPaint.setColor(Color.parseColor("#66555555"));
    }

    public void setOrientation(int orientation) {
        if (orientation == mOrientation) return;
        mOrientation = orientation;
        // the pixel position belongs to the other axis: take it again from the percent
        mSplitterPosition = -1;
        requestLayout();
    }

    public float getSplitterPositionPercent() {
        return mSplitterPositionPercent;
    }

    public void setSplitterDrawable(Drawable drawable) {
        mSplitterDrawable = drawable;
        invalidate();
    }

    public void setIsDrawSplitterImage(boolean isDrawSplitterImage) {
        mIsDrawSplitterImage = isDrawSplitterImage;
        invalidate();
    }

    private boolean isVertical() {
        return mOrientation == ORIENTATION_VERTICAL;
    }

    // Length of the axis the splitter moves along, without padding.
    private int getSpan(int width, int height) {
        return isVertical()
            ? height - getPaddingTop() - getPaddingBottom()
            : width - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int span = getSpan(width, height);
        int room = Math.max(0, span - mSplitterSize);
        if (workaround_fix_SplitterPositionPercent || mSplitterPosition < 0) {
            mSplitterPosition = Math.round(room * mSplitterPositionPercent / 100f);
        } else {
            mSplitterPosition = Math.min(mSplitterPosition, room);
            if (room > 0) mSplitterPositionPercent = mSplitterPosition * 100f / room;
        }

        // the first child before the splitter, the second after it
        int across = isVertical()
            ? width - getPaddingLeft() - getPaddingRight()
            : height - getPaddingTop() - getPaddingBottom();
        int[] lengths = {mSplitterPosition, room - mSplitterPosition};
        for (int i = 0; i < 2; i++) {
            int along = MeasureSpec.makeMeasureSpec(lengths[i], MeasureSpec.EXACTLY);
            int other = MeasureSpec.makeMeasureSpec(Math.max(0, across), MeasureSpec.EXACTLY);
            getChildAt(i).measure(isVertical() ? other : along, isVertical() ? along : other);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        View first = getChildAt(0);
        View second = getChildAt(1);
        first.layout(left, top, left + first.getMeasuredWidth(), top + first.getMeasuredHeight());
        if (isVertical()) {
            mSplitterRect.set(left, top + mSplitterPosition, r - l - getPaddingRight(), top + mSplitterPosition + mSplitterSize);
            top = mSplitterRect.bottom;
        } else {
            mSplitterRect.set(left + mSplitterPosition, top, left + mSplitterPosition + mSplitterSize, b - t - getPaddingBottom());
            left = mSplitterRect.right;
        }
        second.layout(left, top, left + second.getMeasuredWidth(), top + second.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mSplitterDrawable != null) {
            mSplitterDrawable.setBounds(mSplitterRect);
            mSplitterDrawable.draw(canvas);
        }
        if (mIsDrawSplitterImage) {
            // grip: a short rounded bar in the middle of the splitter
            float half = Utils.convertDpToPx(getContext(), 16);
            float thick = mSplitterSize / 4f;
            float cx = mSplitterRect.exactCenterX();
            float cy = mSplitterRect.exactCenterY();
            RectF grip = isVertical()
                ? new RectF(cx - half, cy - thick, cx + half, cy + thick)
                : new RectF(cx - thick, cy - half, cx + thick, cy + half);
            canvas.drawRoundRect(grip, thick, thick, mGripPaint);
        }
    }

    // The splitter can be grabbed a little beyond its edges.
    private boolean isOnSplitter(float x, float y) {
        int slop = Utils.convertDpToPx(getContext(), 12);
        Rect hit = new Rect(mSplitterRect);
        if (isVertical()) {
            hit.inset(0, -slop);
        } else {
            hit.inset(-slop, 0);
        }
        return hit.contains((int) x, (int) y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnSplitter(ev.getX(), ev.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int coord = (int) (isVertical() ? ev.getY() - getPaddingTop() : ev.getX() - getPaddingLeft());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsDragging = isOnSplitter(ev.getX(), ev.getY());
                mDragOffset = coord - mSplitterPosition;
                return mIsDragging;
            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    int room = Math.max(0, getSpan(getWidth(), getHeight()) - mSplitterSize);
                    mSplitterPosition = Math.max(0, Math.min(room, coord - mDragOffset));
                    if (room > 0) mSplitterPositionPercent = mSplitterPosition * 100f / room;
                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsDragging = false;
                break;
        }
        return true;
    }
}
