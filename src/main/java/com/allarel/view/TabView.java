/*
 * Single-line, vertically centred TextView used as a breadcrumb tab. It fills its background with
 * a resource colour and strokes a right-pointing chevron near its right edge in a line colour.
 * Both colours are read once in init.
 */
package com.allarel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.allarel.R;

public class TabView extends TextView {



    private Paint mPaint;
    private Path mPath;
    private int mBgColor;
    private int mLineColor;

    @Override
    protected void onDraw(
            Canvas canvas) {
        super.onDraw(canvas);
        // First strokes whatever path the previous draw left in mPath, using the background
        // colour, over the old chevron. On the first draw the path is still empty.
        mPaint.setColor(mBgColor);
        canvas.drawPath(mPath, mPaint);

        mPaint.setColor(mLineColor);
        mPath.reset();
        // The chevron's tip sits 20 pixels from the right edge and its arms span half the height.
        // For example, width 200 and height 40 gives (160,0) to (180,20) to (160,40).
        mPath.moveTo(getWidth() - 20 - getHeight() / 2, 0);
        mPath.lineTo(getWidth() - 20, getHeight() / 2);
        mPath.lineTo(getWidth() - 20 - getHeight() / 2, getHeight());
        canvas.drawPath(mPath, mPaint);
    }

    public void setTab(String tab) {
        this.setText(tab);
    }

    private void init() {
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setMaxLines(1);
        mBgColor = this.getContext().getResources()
                .getColor(R.color.TabBackGroundColor);
        mLineColor = this.getContext().getResources()
                .getColor(R.color.TabLineColor);
        this.setBackgroundColor(mBgColor);
        mPath = new Path();
        mPaint = new Paint();
        // A 2-pixel stroke with STROKE style draws only the outline, so the chevron is two lines
        // rather than a filled triangle.
        mPaint.setStrokeWidth(2);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(
            Context context,
            AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
