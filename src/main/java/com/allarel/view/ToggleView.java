/*
 * On/off switch drawn from bitmaps. The background bitmap follows the current state, and a knob
 * bitmap is drawn at the left end when off and the right end when on. Each touch release flips the
 * state, notifies the listener and swaps the background. setToggleState changes the state from
 * code without notifying anyone. Bitmaps are decoded from the resource ids held in the int fields.
 */
package com.allarel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allarel.R;

public class ToggleView extends View {

    private Bitmap switch_background;

    private Bitmap slide_button_background;

    private boolean toggleCurrentState = false;

    /**
     * Every shown path sets this to false, so onDraw always reaches the knob-drawing branch.
     */
    private boolean isSliding = false;

    private int switchBackground = R.mipmap.ic_switch_off;
    private int slidingBackground = R.mipmap.ic_switch_circle;
    private int switchOnBackground = R.mipmap.ic_switch_on;
    /**
     * Overwritten with the touch x on down, move and up. The ACTION_UP value is the one compared
     * with the centre.
     */
    private int downX;


    /**
     * This constructor and the two-argument one decode only the knob. switch_background stays
     * null, so onDraw draws nothing and onMeasure uses its fallback until setToggleBackground or
     * setToggleState sets a background.
     */
    public ToggleView(Context context) {
        super(context);
        setToggleSlidBackGround(slidingBackground);
    }

    public ToggleView(Context context,
                      AttributeSet attrs) {
        super(context, attrs);
        setToggleSlidBackGround(slidingBackground);
    }

        public ToggleView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            // Attributes are read by their position in the styleable array, indexes 1 to 4, with
            // the current field values as defaults. recycle must follow the reads.
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.ToggleView, defStyle, 0);
            switchBackground = array.getResourceId(2, switchBackground);
            slidingBackground = array.getResourceId(1, slidingBackground);
            switchOnBackground = array.getResourceId(3, switchOnBackground);
            toggleCurrentState = array.getBoolean(4, false);
            array.recycle();
            // The starting background is chosen to match the initial state read from the
            // attributes.
            if (toggleCurrentState) {
                setToggleBackground(switchOnBackground);
            } else {
                setToggleBackground(switchBackground);
            }
            setToggleSlidBackGround(slidingBackground);
        }

    public void setToggleBackground(int switchBackground) {
        switch_background = BitmapFactory.decodeResource(getResources(),
                switchBackground);
    }

    public void setToggleSlidBackGround(int slideButtonBackground) {
        slide_button_background = BitmapFactory.decodeResource(getResources(),
                slideButtonBackground);
    }

    /**
     * With a background present, the view's measured size is exactly the bitmap's size.
     */
    @Override protected void onMeasure(
            int widthMeasureSpec,
            int heightMeasureSpec) {
        if (switch_background != null) {
            setMeasuredDimension(switch_background.getWidth(),
                    switch_background.getHeight());
        } else
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override protected void onDraw(Canvas canvas) {
        // Without a background nothing is drawn. The knob bitmap must also be non-null once a
        // background exists.
        if (switch_background == null)
            return;
        canvas.drawBitmap(switch_background, 0, 0, null);

        if (!isSliding) {
            if (toggleCurrentState) {
                // When on, the knob is right-aligned. For example, a background 100 wide and a
                // knob 40 wide put the knob's left edge at 60.
                int left = switch_background.getWidth()
                        - slide_button_background.getWidth();
                canvas.drawBitmap(slide_button_background, left, 0, null);
            } else {
                canvas.drawBitmap(slide_button_background, 0, 0, null);
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Returns true for every event, so the view keeps receiving the MOVE and UP events that follow
     * a DOWN. The view is invalidated on every event so state changes redraw.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isSliding = false;
                downX = (int) event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                downX = (int) event.getX();
                break;

            case MotionEvent.ACTION_UP:
                downX = (int) event.getX();
                isSliding = false;

                // Reads the background width, so a touch release requires a background bitmap to
                // be set.
                final int center = switch_background.getWidth() / 2;

                if (downX > center) {

                } else {

                }
                // The state flips on every release, whatever the position. The listener receives
                // the new state before the background is swapped and the view redrawn.
                toggleCurrentState = !toggleCurrentState;
                if (mToggleStateChangeListener != null) {
                    mToggleStateChangeListener
                            .onToggleState(toggleCurrentState);
                }
                if (toggleCurrentState) {
                    this.setToggleBackground(switchOnBackground);
                } else
                    this.setToggleBackground(switchBackground);
                break;
        }

        invalidate();

        return true;
    }

    /**
     * @param b 设置开关状态
     */
    public void setToggleState(boolean b) {
        // Unlike a touch, this does not call the state listener.
        toggleCurrentState = b;

        if (toggleCurrentState) {
            this.setToggleBackground(switchOnBackground);
        } else
            this.setToggleBackground(switchBackground);

        invalidate();

    }
    public boolean getToggleState(){
        return toggleCurrentState;
    }

    /**
     * 开关状态监听回调
     */
    private OnToggleStateChangeListener mToggleStateChangeListener;

    /**
     * 为开关视图对象设置开关状态监听回调
     */
    public void setOnToggleStateLinstener(
            OnToggleStateChangeListener listen) {
        // Replaces any earlier listener. Passing null turns notifications off, because the touch
        // handler checks for null.
        mToggleStateChangeListener = listen;
    }

    /**
     * 开关状态监听回调类
     */
    public interface OnToggleStateChangeListener {
        void onToggleState(boolean paramBoolean);
    }
}
