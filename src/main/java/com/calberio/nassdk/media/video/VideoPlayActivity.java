/*
 * Sets up a full-screen video screen that shows a video's name. onCreate makes the window
 * fullscreen, reads the name and URL from the launching intent, inflates the layout, and then
 * binds the views. The name is shown in the title text, and the URL is kept in videoUrl.
 */
package com.calberio.nassdk.media.video;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calberio.nassdk.R;

/**
 * @description: 视频播放的activity
 */

public class VideoPlayActivity extends AppCompatActivity {

    private RelativeLayout mRlRoot;
    private RelativeLayout mRlTitle;
    private RelativeLayout mRlBack;
    private RelativeLayout mRlFoot;
    private ImageView mIvPlay;
    private TextView mTvVideoName;
    private SurfaceView mSurfaceView;//显示视频
    private TextView mTvCurrentTime;
    private TextView mTvTotalTime;
    private SeekBar mSeekBar;
    private ProgressBar mPb;

    /**
     * Width and height of the video source.
     */
    private int videoWidth; //视频源的宽高
    private int videoHight;
    private boolean isPress;
    private String videoName;//界面显示视频名称
    private String videoUrl;//视频地址
    private long totalTime = 0;
    protected boolean isDestroy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏状态栏
        Window p = getWindow();
        // Passing the same value as flag and mask turns on only the fullscreen bit and leaves
        // other window flags as they are.
        p.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must run before initView, which reads videoName.
        init();
        // The layout must be inflated before initView, or findViewById would find nothing and
        // return null.
        setContentView(R.layout.activity_video_play);
        initView();
    }

    /**
     * 接收传递过来的视频名称和路径
     */
    private void init() {
        videoName = getIntent().getStringExtra("videoName");
        videoUrl = getIntent().getStringExtra("videoUrl");
    }
    /**
     * Each id must exist in activity_video_play with the cast type, or the cast fails at runtime.
     */
    private void initView() {
        mRlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        mRlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
        mRlBack = (RelativeLayout) findViewById(R.id.rlBack);
        mRlFoot = (RelativeLayout) findViewById(R.id.rlFoot);
        mIvPlay = (ImageView) findViewById(R.id.ivPlay);
        mTvVideoName = (TextView) findViewById(R.id.tvVideoName);
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        mTvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
        mTvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        mSeekBar = (SeekBar) findViewById(R.id.musicSeekBar);
        mPb = (ProgressBar) findViewById(R.id.pb);
        // A missing extra gives null; null or empty leaves the layout's own text in place.
        if (!TextUtils.isEmpty(videoName)){
            mTvVideoName.setText(videoName);
        }
    }


}
