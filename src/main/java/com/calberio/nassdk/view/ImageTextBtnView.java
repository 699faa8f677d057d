/*
 * Horizontal button made of an icon and a label inflated from filter_item, carrying a filterConfig
 * string for the caller.
 */
package com.calberio.nassdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.nassdk.R;

public class ImageTextBtnView extends LinearLayout {
    private ImageView ivFilter;

    private TextView tvFilter;
    public String filterConfig;


    /**
     * This constructor inflates nothing, so the setters below need the two-argument constructor,
     * which runs initView.
     */
    public ImageTextBtnView(Context context) {
        super(context);
    }

    public ImageTextBtnView(Context context, String filterConfig) {
        super(context);
        this.filterConfig = filterConfig;
        initView(context);

    }


    private void initView(Context context) {
        // Passing true attaches the inflated layout as a child of this view, so findViewById on
        // this finds its views.
        LayoutInflater.from(context).inflate(R.layout.filter_item, this, true);
        ivFilter = this.findViewById(R.id.iv_filter);
        tvFilter = this.findViewById(R.id.tv_filter);

    }


    public void setImageResource(int resource) {
        ivFilter.setImageResource(resource);
    }

    /**
     * text is a string resource id, not literal text.
     */
    public void setTextViewText(int text) {
        tvFilter.setText(text);
    }

    public void setTextViewColor(int color) {
        tvFilter.setTextColor(color);
    }

}
