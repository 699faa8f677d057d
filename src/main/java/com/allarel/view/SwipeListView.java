/*
 * Turns a horizontal drag on a row into a shift of that SwipeItemLayout instead of a list scroll.
 * The down event records the start point and the touched row; once a move passes the touch slop
 * horizontally, each move's delta goes to the row's dragBy, and release lets settle choose open or
 * closed, which is remembered in openRow.
 */
package com.allarel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose SwipeItemLayout rows can be dragged left to show their menu. One row is open at
 * a time: touching another row, or tapping the open one, closes it.
 */
public class SwipeListView extends ListView {

    /**
     * Pixels a finger must move before a drag counts as a swipe.
     */
    private final int touchSlop;
    /**
     * downX follows the latest x once swiping, so each move passes only the new distance; downY
     * keeps the down point.
     */
    private float downX, downY;
    private boolean swiping;
    private SwipeItemLayout touchedRow;
    private SwipeItemLayout openRow;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                touchedRow = rowAt(ev.getX(), ev.getY());
                // Closing at any other row's down keeps at most one row open; the open row itself
                // stays for this gesture to drag or tap.
                if (openRow != null && openRow != touchedRow) {
                    openRow.smoothClose();
                    openRow = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isHorizontalSwipe(ev)) {
                    swiping = true;
                    downX = ev.getX();
                    // Taking the gesture here sends the rest of it to onTouchEvent with swiping
                    // already set.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Covers gestures the list handles itself, where moves skip onInterceptTouchEvent.
                if (!swiping && isHorizontalSwipe(ev)) {
                    swiping = true;
                    downX = ev.getX();
                    // The list stops treating this touch as a press or scroll.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // Down at x 300, move to 280: dragBy(20) shifts the row 20 pixels toward open.
                    touchedRow.dragBy((int) (downX - ev.getX()));
                    downX = ev.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    touchedRow.settle();
                    // settle sets the row's open flag at once, before its animation ends, so
                    // openRow is right immediately.
                    openRow = touchedRow.isOpen() ? touchedRow : null;
                    return true;
                }
                if (touchedRow != null && touchedRow == openRow && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && ev.getX() < touchedRow.getWidth() - touchedRow.getMenuWidth()) {
                    // A tap on the visible content of the open row closes it instead of clicking.
                    openRow.smoothClose();
                    openRow = null;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // No row under the down point means no swipe.
        return touchedRow != null && dx > touchSlop && dx > dy;
    }

    private SwipeItemLayout rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        // The adapter position minus the first visible one gives the child index.
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
    }
}
