/*
 * Centered popup that asks the user which video player to use, held as a single instance through a
 * lazy holder class. init stores the context, then builds and shows a new popup at once, dimming
 * the activity window to half alpha until the popup is dismissed. Each option button reports its
 * choice to the listener and then closes the popup. show only reopens the last popup when it is
 * hidden.
 */
package com.calberio.nassdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calberio.nassdk.R;

/**
 * 视屏播放时，用于让用户选择播放器的弹窗样式
 */
public class VideoPlaySelect {
    private View mRoot;
    private Context mContext;
    private PopupWindow mPopWindow;
    private OnSelectVideoPlayerListener mListener;

    public static VideoPlaySelect get() {
        return VideoPlaySelect.SingletonHolder.instance;
    }

    private VideoPlaySelect() {

    }

    /**
     * The context must be an Activity, because backgroundAlpha casts it to reach the window.
     */
    public void init(Context context) {
        this.mContext = context;
        showPopWindow(context);
    }

    private void showPopWindow(Context context) {
        // A new root and a new PopupWindow are built on every call, for the given context.
        mRoot = LayoutInflater.from(context).inflate(R.layout.popwindow_video_play_select, null);
        // Dismissing the old popup first runs its dismiss listener and restores full alpha before
        // the new popup dims the window again.
        if (mPopWindow != null) {
            mPopWindow.dismiss();
        }
        mPopWindow = new PopupWindow(mRoot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView mTvSelectOther = mRoot.findViewById(R.id.tvSelectOther);
        TextView mTvtvDirectBroadcast = mRoot.findViewById(R.id.tvDirectBroadcast);

        //动画效果
        mPopWindow.setAnimationStyle(R.style.PopWindow_VideoPlayer_Select);

        //消费掉点击事件
        mPopWindow.setFocusable(true);
        //点击外面消失
        mPopWindow.setOutsideTouchable(true);

        // A background drawable together with the focusable and outside-touchable flags lets a tap
        // outside close the popup.
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());

        backgroundAlpha(0.5f);
        mPopWindow.showAtLocation(mRoot, Gravity.CENTER, 0, 0);

        //添加pop窗口关闭事件
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        mTvSelectOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choice 1 comes from the select-other button and 0 from the direct-broadcast
                // button; the listener must be set before either button is tapped.
                mListener.onSelect(1);
                dismis();
            }
        });

        mTvtvDirectBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSelect(0);
                dismis();
            }
        });
    }

    public void setOnSelectVideoPlayerListener(OnSelectVideoPlayerListener listener) {
        this.mListener = listener;
    }

    /**
     * Reopens the existing popup without rebuilding it and without calling backgroundAlpha.
     */
    public void show() {
        if (mPopWindow != null && !mPopWindow.isShowing()) {
            mPopWindow.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
        }
    }

    public void dismis() {
        if (mPopWindow != null) mPopWindow.dismiss();
    }


    /**
     * Sets the activity window's alpha: 0.5 while the popup shows and 1 once it closes.
     */
    public void backgroundAlpha(float bgAlpha) {
        Log.e("wu", "执行了屏幕变暗");
        WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
        lp.alpha = bgAlpha;
        ((Activity) mContext).getWindow().setAttributes(lp);
    }

    public interface OnSelectVideoPlayerListener {
        void onSelect(int choice);
    }

    private static class SingletonHolder {
        private static VideoPlaySelect instance = new VideoPlaySelect();
    }
}
