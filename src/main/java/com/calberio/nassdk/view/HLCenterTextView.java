package com.calberio.nassdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView whose text, on every line, is centred in the view (dialog titles and notices).
 */
public class HLCenterTextView extends TextView {

    public HLCenterTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public HLCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public HLCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
    }
}
