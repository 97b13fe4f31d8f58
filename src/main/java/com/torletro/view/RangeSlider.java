/*
 * A horizontal slider view draws a rounded gauge with two thumbs that mark a selected sub-range
 * and a pointer that marks a progress value, mapping integer values to x pixels and back. An
 * ACTION_DOWN touch picks one element with hitTest. Each later MOVE moves that element, and UP or
 * CANCEL moves it a final time with ended set to true, reporting through OnValueChangedListener.
 * Bitmaps and all vertical geometry are fixed once by the instance initializer. Range, selection
 * and progress survive instance-state saving through SavedState, and setRange must run before the
 * value-to-pixel mapping gives usable positions.
 */
package com.torletro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torletro.pdr.DRA131008_01.R;

public class RangeSlider extends ImageView {
    /**
     * Tells which part a touch grabbed; NONE means nothing is being dragged and touch moves change
     * no value.
     */
    private enum Element {NONE, THUMB_START, THUMB_END, POINTER}

    /**
     * Measured in pixels, it sets mGaugeTop, mGaugeBottom and mMinHeight.
     */
    private static final int GAUGE_SIZE = 6; // Height of the value guage; This does not include thumb height
    private static final int COLOR_EMPTY = Color.rgb(0x48, 0x5a, 0x64);
    private static final int COLOR_SELECTION = Color.rgb(0x24, 0x6b, 0xad);
    private static final int COLOR_PROGRESS = Color.rgb(0x2f, 0x9b, 0xff);
    /**
     * Each thumb overlaps its value position by this many pixels when drawn.
     */
    private static final int THUMB_DROP_SHADOW = 3;

    private final Paint mPaint = new Paint();
    /**
     * Used only while disabled: every channel is multiplied by gray and gets 0x1 added, dimming
     * all drawing.
     */
    private final ColorFilter mDisabledBarrier = new LightingColorFilter(Color.GRAY, 0x1);
    /**
     * A single rectangle is reused for every bar in onDraw, so each step overwrites the edges it
     * needs.
     */
    private final RectF mGaugeRect = new RectF();
    private final Bitmap mThumbStart;
    private final Bitmap mThumbStartPressed;
    private final Bitmap mThumbEnd;
    private final Bitmap mThumbEndPressed;
    private final Bitmap mPointer;
    private final int mThumbWidth;
    private final int mThumbHeight;
    private final int mThumbHalfHeight;
    private final int mPointerWidth;
    private final int mPointerHalfWidth;
    private final int mPointerHeight;
    private final int mPadding;
    /**
     * For example, a 30 px pointer gives 2*30-6 = 54 px.
     */
    private final int mMinHeight; // At least 2 pointer
    private final int mGaugeTop; // Gauge top, but pointer or thumb could be above it
    private final int mGaugeBottom; // Gague bottom, but thumb could be under it

    private int mRangeMin; // Minimum value of the range
    private int mRangeMax; // Maximum value of the range
    /**
     * This is only set by updateSelectionRangeBound, from the current range.
     */
    private int mSelectionRangeMin; // Minimum allowed value between mSelectionStart and mSelectionEnd
    private int mSelectionStart; // Minimum selected value; It must be >= mRangeMin
    private int mSelectionEnd; // Maximum selected value; It must be <= mRangeMax
    private int mProgress; // Progress value between StartPos and EndPos

    private Element mPressedElement = Element.NONE;
    private OnValueChangedListener mListener;

    /**
     * The selection is reset to the whole range and progress to its minimum; no listener is
     * notified.
     */
    public void setRange(final int minValue, final int maxValue) {
        mRangeMin = mSelectionStart = minValue;
        mRangeMax = mSelectionEnd = maxValue;
        updateSelectionRangeBound();
        mProgress = minValue;
        invalidate();
    }

    public void setRange(final int maxValue) {
        setRange(0, maxValue);
    }

    /**
     * Ranges of 500 or less let start and end meet; wider ones keep them at least 500 apart, so a
     * range of 0..60000 gives 500.
     */
    private void updateSelectionRangeBound() {
        mSelectionRangeMin = getRange() <= 500 ? 0 : 500;
    }

    /**
     * For every constructor, the instance initializer at the bottom runs before the body and loads
     * the bitmaps.
     */
    public RangeSlider(Context context) {
        super(context);
    }

    public RangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RangeSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Maximum value of the range this RangeSlider represents.
     */
    public int getRangeMax() {
        return mRangeMax;
    }

    /**
     * Minimum value of the range this RangeSlider represents.
     */
    public int getRangeMin() {
        return mRangeMin;
    }

    /**
     * The difference between the max and min value the range this RangeSlider represents.
     */
    public int getRange() {
        return mRangeMax - mRangeMin;
    }

    /**
     * Check if a value falls inside the range this RangeSlider represents.
     */
    public boolean isInRange(final int value) {
        return value >= mRangeMin && value <= mRangeMax;
    }

    /**
     * Value of the beginning of the selection in the range this RangeSlider represents.
     */
    public int getSelectionStart() {
        return mSelectionStart;
    }

    /**
     * Set the value of the beginning of the selection in the range this RangeSlider represents.
     *
     * @return true if the value has indeed changed.
     */
    public boolean setSelectionStart(final int value) {
        // Values equal to the current one or outside the range are ignored. Others are capped at
        // end minus the minimum gap, floored at 0. With end 10000 and gap 500, a value of 9800
        // becomes 9500; if start is already 9500 the call returns false.
        boolean changed = false;
        if (value != mSelectionStart && isInRange(value)) {
            final int max = Math.max(0, mSelectionEnd - mSelectionRangeMin);
            if (value > max) {
                if (mSelectionStart == max) {
                    return false;
                }
                mSelectionStart = max;
            } else {
                mSelectionStart = value;
            }
            invalidate();
            changed = true;
        }

        return changed;
    }

    /**
     * The listener also fires when a gesture ends without a change, so an ended=true callback
     * always follows a drag of this thumb.
     */
    private void setSelectionStart(final int value, final boolean ended) {
        final boolean changed = setSelectionStart(value);
        if (null != mListener && (changed || ended)) {
            mListener.onSelectionStartValueChanged(this, mSelectionStart, ended);
        }
    }

    /**
     * Value of the end of the selection in the range this RangeSlider represents.
     */
    public int getSelectionEnd() {
        return mSelectionEnd;
    }

    /**
     * Set the value of the end of the selection in the range this RangeSlider represents.
     *
     * @return true if the value has indeed changed.
     */
    public boolean setSelectionEnd(final int value) {
        boolean changed = false;
        if (value != mSelectionEnd && isInRange(value)) {
            // This mirrors setSelectionStart: end may not fall below start plus the minimum gap,
            // capped at mRangeMax.
            final int min = Math.min(mRangeMax, mSelectionStart + mSelectionRangeMin);
            if (value < min) {
                if (mSelectionEnd == min) {
                    return false;
                }
                mSelectionEnd = min;
            } else {
                mSelectionEnd = value;
            }
            invalidate();
            changed = true;
        }

        return changed;
    }

    private void setSelectionEnd(final int value, final boolean ended) {
        final boolean changed = setSelectionEnd(value);
        if (null != mListener && (changed || ended)) {
            mListener.onSelectionEndValueChanged(this, mSelectionEnd, ended);
        }
    }

    /**
     * Value of the progress the range this RangeSlider represents,
     * This value is kept between SelectionStart and SelectionEnd.
     */
    public int getProgress() {
        return mProgress;
    }

    /**
     * Set the value of the progress in the range this RangeSlider represents.
     *
     * @return true if the value has indeed changed.
     */
    public boolean setProgress(final int value) {
        // Progress is clamped into the current selection; with selection 1000..5000, a value of
        // 7000 is stored as 5000.
        final int clamp = Math.min(Math.max(value, mSelectionStart), mSelectionEnd);
        boolean changed = false;
        if (clamp != mProgress) {
            changed = true;
            mProgress = clamp;
            invalidate();
        }

        return changed;
    }

    private void setProgress(final int value, final boolean ended) {
        final boolean changed = setProgress(value);
        if (null != mListener && (changed || ended)) {
            mListener.onProgressValueChanged(this, mProgress, ended);
        }
    }

    /**
     * Set a new OnValueChangedListener.
     */
    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        mListener = listener;
    }

    /**
     * Move the currently pressed element to the position of a MotionEvent.
     */
    private void processTouchEventsForThumbs(final MotionEvent event, final boolean ended) {
        // NONE matches no case, so a touch that grabbed nothing moves nothing and sends no
        // callback.
        switch (mPressedElement) {
            case POINTER:
                setProgress(positionToValue(event.getX()), ended);
                break;
            case THUMB_START:
                setSelectionStart(positionToValue(event.getX()), ended);
                break;
            case THUMB_END:
                setSelectionEnd(positionToValue(event.getX()), ended);
                break;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // While disabled, events are ignored but still consumed, because true is returned either
        // way.
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The hit test runs only here; the element stays grabbed until UP or CANCEL,
                    // even if the finger slides off it.
                    mPressedElement = hitTest(event);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    processTouchEventsForThumbs(event, false);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The final position is applied with ended=true before the element is
                    // released, so listeners get a closing callback.
                    processTouchEventsForThumbs(event, true);
                    mPressedElement = Element.NONE;
                    invalidate();
                    break;
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width falls back to 200 only when unspecified; height is never larger than mMinHeight.
        int w = 200;
        int h = mMinHeight;

        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            w = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The filter is set on every draw, so enabling or disabling shows up on the next
        // invalidate.
        mPaint.setColorFilter(isEnabled() ? null : mDisabledBarrier);
        //////////////////// Draw background
        mPaint.setAntiAlias(true);
        mGaugeRect.set(mPadding, mGaugeTop, getWidth() - mPadding, mGaugeBottom);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_EMPTY);

        // A corner radius of half the gauge height gives the background fully rounded ends.
        final float rx = (mGaugeBottom - mGaugeTop) / 2.f;
        canvas.drawRoundRect(mGaugeRect, rx, rx, mPaint);

        mPaint.setAntiAlias(false);
        final float pointerPos = valueToPosition(mSelectionStart);
        final float progressPos = valueToPosition(mProgress);

        //////////////////// Draw selected area
        // Bar
        mGaugeRect.left = Math.max(progressPos, pointerPos);
        // The selection bar starts at whichever is further right, start or progress, so the part
        // before progress is left for the progress bar. A negative end falls back to the gauge's
        // right edge.
        mGaugeRect.right = mSelectionEnd >= 0 ? valueToPosition(mSelectionEnd) : getWidth() - mPadding;
        mPaint.setColor(COLOR_SELECTION);
        canvas.drawRect(mGaugeRect, mPaint);

        //////////////////// Draw progress bar
        if (progressPos > pointerPos) {
            // The progress bar covers start up to progress, but its right edge never passes the
            // selection bar's right edge.
            mGaugeRect.left = pointerPos;
            if (progressPos < mGaugeRect.right) {
                mGaugeRect.right = progressPos;
            }
            mPaint.setColor(COLOR_PROGRESS);
            canvas.drawRect(mGaugeRect, mPaint);
        }

        //////////////////// Draw pointer
        if (mPressedElement != Element.THUMB_START && mPressedElement != Element.THUMB_END) {
            // The pointer is hidden while a thumb is dragged. Otherwise it is centred on progress
            // with its top at the gauge top, so it hangs below the gauge.
            canvas.drawBitmap(mPointer, progressPos - mPointerHalfWidth, mGaugeTop, mPaint);
        }

        //////////////////// Draw thumbs
        final float thumbTop = (mGaugeTop + mGaugeBottom) / 2 - mThumbHalfHeight;
        // The thumb should always be above the gauge
        canvas.drawBitmap(mPressedElement == Element.THUMB_START ? mThumbStartPressed : mThumbStart,
                pointerPos - mThumbWidth + THUMB_DROP_SHADOW, thumbTop, mPaint);
        // Both thumbs are centred vertically on the gauge. The start thumb above lies left of its
        // value and this end thumb lies right of its value, each overlapping by THUMB_DROP_SHADOW.
        canvas.drawBitmap(mPressedElement == Element.THUMB_END ? mThumbEndPressed : mThumbEnd,
                valueToPosition(mSelectionEnd) - THUMB_DROP_SHADOW, thumbTop, mPaint);
    }

    /**
     * Thumbs reach out to one side, so a full thumb width on either side of the value counts as a
     * hit.
     */
    private boolean isOnThumb(final float x, final int value) {
        return Math.abs(x - valueToPosition(value)) <= mThumbWidth;
    }

    /**
     * Get the element under the finger. Returns NONE if there's no element.
     */
    private Element hitTest(final float x, final float y) {
        // The pointer counts when x is within half its width of progress. Thumbs are tested first,
        // start before end, unless the finger is on the pointer and below the gauge bottom. The
        // pointer also needs y at or below the gauge top.
        final boolean onPointer = Math.abs(x - valueToPosition(mProgress)) <= mPointerHalfWidth;
        if (!onPointer || y <= mGaugeBottom) {
            if (isOnThumb(x, mSelectionStart)) {
                return Element.THUMB_START;
            }
            if (isOnThumb(x, mSelectionEnd)) {
                return Element.THUMB_END;
            }
        }

        if (onPointer && y >= mGaugeTop) {
            return Element.POINTER;
        }
        return Element.NONE;
    }

    private Element hitTest(final MotionEvent event) {
        return hitTest(event.getX(), event.getY());
    }

    /**
     * This is a linear map inside the padding: with padding 10, width 220 and range 0..60000, the
     * value 30000 lands at 10 + 0.5*200 = 110.
     */
    private float valueToPosition(final int value) {
        return (float) (mPadding + ((double) (value - getRangeMin()) / getRange()) * (getWidth() - mPadding * 2));
    }

    /**
     * This is the inverse of valueToPosition, rounded: x=110 gives round(100*60000/200) = 30000.
     * It returns 0 while the width has no room beyond the padding. Results outside the range are
     * rejected by the selection setters and clamped by setProgress.
     */
    private int positionToValue(final float x) {
        final int w = getWidth();
        return w <= mPadding * 2 ? 0 : getRangeMin() + Math.round((x - mPadding) * getRange() / (w - mPadding * 2));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The minimum gap is not stored; onRestoreInstanceState recomputes it from the range.
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.mRangeMin = mRangeMin;
        ss.mRangeMax = mRangeMax;
        ss.mSelectionStart = mSelectionStart;
        ss.mSelectionEnd = mSelectionEnd;
        ss.mProgress = mProgress;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // State not written by this view is passed straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mRangeMin = ss.mRangeMin;
        mRangeMax = ss.mRangeMax;
        mSelectionStart = ss.mSelectionStart;
        mSelectionEnd = ss.mSelectionEnd;
        mProgress = ss.mProgress;
        // The minimum gap must be rebuilt because it follows from the restored range.
        updateSelectionRangeBound();
    }

    /**
     * The parcel constructor must read the five ints in the same order that writeToParcel writes
     * them.
     */
    private static class SavedState extends BaseSavedState {
        int mRangeMin;
        int mRangeMax;
        int mSelectionStart;
        int mSelectionEnd;
        int mProgress;

        SavedState(final Parcelable superState) {
            super(superState);
        }

        private SavedState(final Parcel in) {
            super(in);
            mRangeMin = in.readInt();
            mRangeMax = in.readInt();
            mSelectionStart = in.readInt();
            mSelectionEnd = in.readInt();
            mProgress = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mRangeMin);
            out.writeInt(mRangeMax);
            out.writeInt(mSelectionStart);
            out.writeInt(mSelectionEnd);
            out.writeInt(mProgress);
        }

        @Override
        public String toString() {
            return "RangeSlider.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " start=" + mSelectionStart + " end=" + mSelectionEnd + " range=" + mRangeMin + "," + mRangeMax + " progress=" + mProgress + "}";
        }

        /**
         * Android uses CREATOR to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * In each callback, ended is true only for the final value of a gesture, sent on UP or CANCEL.
     */
    public interface OnValueChangedListener {
        void onSelectionStartValueChanged(RangeSlider slider, int value, boolean ended);

        void onSelectionEndValueChanged(RangeSlider slider, int value, boolean ended);

        void onProgressValueChanged(RangeSlider slider, int value, boolean ended);
    }

    {
        // The initializer runs after the ImageView constructor, so resources are available. All
        // geometry derives from bitmap sizes.
        mThumbStart = BitmapFactory.decodeResource(getResources(), R.drawable.btn_trim_left_n);
        mThumbStartPressed = BitmapFactory.decodeResource(getResources(), R.drawable.btn_trim_left_p);
        mThumbEnd = BitmapFactory.decodeResource(getResources(), R.drawable.btn_trim_right_n);
        mThumbEndPressed = BitmapFactory.decodeResource(getResources(), R.drawable.btn_trim_right_p);
        mPointer = BitmapFactory.decodeResource(getResources(), R.drawable.indicator);
        mThumbWidth = mThumbStart.getWidth();
        mThumbHeight = mThumbStart.getHeight();
        mThumbHalfHeight = mThumbHeight / 2;
        mPointerWidth = mPointer.getWidth();
        mPointerHalfWidth = mPointerWidth / 2;
        mPointerHeight = mPointer.getHeight();
        // A padding of half the pointer width keeps the pointer inside the view when progress sits
        // at either end.
        mPadding = mPointerHalfWidth;
        mMinHeight = mPointerHeight * 2 - GAUGE_SIZE;

        // With a 30 px pointer the gauge spans y 24..30, leaving room for the thumb above and the
        // pointer hanging below.
        mGaugeTop = mPointerHeight - GAUGE_SIZE;
        mGaugeBottom = mGaugeTop + GAUGE_SIZE;
    }

    /**
     * A simple test activity providing a slider.
     */
    public static class TestActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This hosts one full-width slider with 100 px side margins, centred in a
            // RelativeLayout.
            RelativeLayout layout = new RelativeLayout(this);
            layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            layout.setGravity(Gravity.CENTER);

            final RangeSlider slider = new RangeSlider(this);
            // The range is 60000 (one minute in milliseconds), wide enough to enforce a 500 gap
            // between the thumbs.
            slider.setRange(0, 1 * 60 * 1000);
            // The view height is its minimum height, matching what onMeasure allows.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, slider.mMinHeight);
            params.setMargins(100, 0, 100, 0);
            layout.addView(slider, params);

            setContentView(layout);
        }
    }
}
