/*
 * Rebuilds the whole row on every layout. Each adapter item is bound, reusing the old child at the
 * same index, then measured and placed left to right, shifted left by mScrollX. A GestureDetector
 * handles taps, scrolls and long presses: a scroll changes mScrollX and asks for a new layout, and
 * a long press starts a drag that onTouchEvent handles itself until the finger lifts. Data changes
 * only ask for a new layout. Selection does nothing here: getSelectedView returns null and
 * setSelection is empty.
 */
package com.torletro.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays the adapter's views out in one row and scrolls them sideways. A tap calls the
 * OnItemClickListener with this list as the parent; a long press picks an item up, and the
 * release drops it at the place it was dragged to.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Both view arguments receive the same dragged child in the calls made here.
     */
    public interface OnReorderListener {
        void onReorderStart(View vfg, int position, View vbg);

        /**
         * toPosition counts positions in the list without the dragged item.
         */
        void onReorderTo(View vfg, int fromPosition, int toPosition, View vbg);
    }

    private ListAdapter mAdapter;
    private OnReorderListener mOnReorderListener;
    /**
     * Scroll offset in pixels, kept by clampScroll between 0 and max(0, mContentWidth −
     * getWidth()).
     */
    private int mScrollX = 0;
    /**
     * Total width of all children from the last layout.
     */
    private int mContentWidth = 0;
    /**
     * A non-null mDragView means a drag is in progress; mDragPosition is its child index and
     * mDragStartX the x where the long press happened.
     */
    private View mDragView = null;
    private int mDragPosition = INVALID_POSITION;
    private float mDragStartX;
    private final GestureDetector mGestureDetector;

    /**
     * Any change or invalidation of the data only triggers a new layout, which binds every item
     * again.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the old adapter so it no longer triggers layouts here. Its children are
        // dropped so the new adapter never receives the old adapter's views for reuse.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        removeAllViewsInLayout();
        requestLayout();
    }

    public void setOnReorderListener(OnReorderListener listener) {
        mOnReorderListener = listener;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        // Every item is bound again in order, each reusing the view it had before.
        View[] oldViews = new View[getChildCount()];
        for (int i = 0; i < oldViews.length; i++) {
            oldViews[i] = getChildAt(i);
        }
        removeAllViewsInLayout();

        final int height = bottom - top;
        int x = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Views are reused by index alone, whatever the item type at that index.
            View child = mAdapter.getView(i, i < oldViews.length ? oldViews[i] : null, this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                // Children without params get wrap-content width and the list's full height.
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, lp, true);
            // A fixed width is measured exactly. A negative width, meaning wrap or match parent,
            // is measured unspecified so the child takes its natural width. The height is at most
            // the list's height.
            int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            // Content x minus the scroll offset: with mScrollX at 150, an item at content x 200 is
            // placed at 50.
            child.layout(x - mScrollX, 0, x - mScrollX + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        mContentWidth = x;
        // If the content shrank, mScrollX may exceed the new limit. After clamping, another layout
        // is needed to place the children at the corrected offset.
        if (clampScroll()) {
            requestLayout();
        }
    }

    private boolean clampScroll() {
        // For example, with content 1200 wide and a view 480 wide the range is 0..720, so 800
        // clamps to 720 and −30 to 0. Content narrower than the view makes the upper bound
        // negative, and max then holds the scroll at 0.
        int clamped = Math.max(0, Math.min(mScrollX, mContentWidth - getWidth()));
        boolean changed = clamped != mScrollX;
        mScrollX = clamped;
        return changed;
    }

    /**
     * Children's edges already include the scroll, so x is in view coordinates. Because children
     * are added in adapter order, the child index equals the adapter position.
     */
    private int positionAt(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drag, every event goes to the gesture detector and is always consumed.
        if (mDragView == null) {
            mGestureDetector.onTouchEvent(event);
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The dragged child follows the finger's offset from the press point.
                mDragView.setTranslationX(event.getX() - mDragStartX);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The detector also receives the release, so it sees the end of the gesture.
                mGestureDetector.onTouchEvent(event);
                View dragged = mDragView;
                // The drop index counts the other children whose centers lie left of the dragged
                // child's center. With centers at 50, 150, 250 and 350, dragging item 0 to a
                // center of 200 passes only the 150 child, so to is 1.
                float center = (dragged.getLeft() + dragged.getRight()) / 2f + dragged.getTranslationX();
                int to = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child != dragged && (child.getLeft() + child.getRight()) / 2f < center) {
                        to++;
                    }
                }
                // The translation is reset before the listener runs, so the view is back in its
                // slot when the data is reordered.
                dragged.setTranslationX(0);
                mDragView = null;
                mOnReorderListener.onReorderTo(dragged, mDragPosition, to, dragged);
                mDragPosition = INVALID_POSITION;
                break;
        }
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Tap position maps to a child, and its adapter id is passed with the click.
            int position = positionAt(e.getX());
            if (position != INVALID_POSITION) {
                performItemClick(getChildAt(position), position, mAdapter.getItemId(position));
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is positive when the finger moves left, which raises mScrollX and shows
            // content further to the right.
            mScrollX += (int) distanceX;
            clampScroll();
            requestLayout();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int position = positionAt(e.getX());
            // A drag starts only over an item and only when a reorder listener is set.
            if (position != INVALID_POSITION && mOnReorderListener != null) {
                mDragPosition = position;
                mDragView = getChildAt(position);
                mDragStartX = e.getX();
                mOnReorderListener.onReorderStart(mDragView, position, mDragView);
            }
        }
    }
}
