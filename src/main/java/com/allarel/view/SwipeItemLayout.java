package com.allarel.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * List row with a menu hidden at its right: the content fills the row and the menu sits beyond
 * its right edge. Scrolling the row left by the menu's width shows the menu (SwipeListView drags
 * and settles it). findViewById reaches views in both parts.
 */
public class SwipeItemLayout extends ViewGroup {

    private static final int SETTLE_DURATION = 250;

    private final View contentView;
    private final View menuView;
    private final Scroller openScroller;
    private final Scroller closeScroller;
    private boolean open;

    /**
     * closeInterpolator and openInterpolator shape the settle animations; null gives the default
     * ease.
     */
    public SwipeItemLayout(View contentView, View menuView, Interpolator closeInterpolator, Interpolator openInterpolator) {
        super(contentView.getContext());
        this.contentView = contentView;
        this.menuView = menuView;
        this.closeScroller = new Scroller(getContext(), closeInterpolator);
        this.openScroller = new Scroller(getContext(), openInterpolator);
        setLayoutParams(new android.widget.AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(contentView);
        addView(menuView);
    }

    public int getMenuWidth() {
        return menuView.getMeasuredWidth();
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Follows a drag: the row shifts by dx pixels to the left (negative dx to the right), kept
     * between closed and fully open.
     */
    void dragBy(int dx) {
        openScroller.forceFinished(true);
        closeScroller.forceFinished(true);
        int x = Math.max(0, Math.min(getMenuWidth(), getScrollX() + dx));
        scrollTo(x, 0);
    }

    /**
     * Ends a drag: opens when more than half the menu shows, else closes.
     */
    void settle() {
        if (getScrollX() > getMenuWidth() / 2) {
            smoothOpen();
        } else {
            smoothClose();
        }
    }

    public void smoothOpen() {
        open = true;
        closeScroller.forceFinished(true);
        openScroller.startScroll(getScrollX(), 0, getMenuWidth() - getScrollX(), 0, SETTLE_DURATION);
        postInvalidateOnAnimation();
    }

    public void smoothClose() {
        open = false;
        openScroller.forceFinished(true);
        closeScroller.startScroll(getScrollX(), 0, -getScrollX(), 0, SETTLE_DURATION);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        Scroller scroller = open ? openScroller : closeScroller;
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = contentView.getMeasuredWidth();
        }
        int height = contentView.getMeasuredHeight();
        LayoutParams lp = menuView.getLayoutParams();
        int menuWidthSpec = lp != null && lp.width > 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        menuView.measure(menuWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        contentView.layout(0, 0, width, contentView.getMeasuredHeight());
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
        if (open) {
            scrollTo(getMenuWidth(), 0);
        }
    }
}
