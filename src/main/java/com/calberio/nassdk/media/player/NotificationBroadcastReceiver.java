/*
 * Handles the notification's control broadcasts, picked by intent action "pause", "next", "last"
 * or "cancel", against the player held by PlayServiceImpl. It toggles playback, skips tracks, or
 * tears down the notification and the service, and copies the resulting state into
 * PlayingActivity's static views and PlayMusicService's static RemoteViews. After a skip, the
 * refresh is posted a second later because playFileItem prepares on a worker thread, so the new
 * title and state are not ready at once.
 */
package com.calberio.nassdk.media.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calberio.nassdk.R;
import com.calberio.nassdk.service.play.PlayServiceImpl;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Reassigned on every broadcast; the handler and updateNotification read whichever player the
     * latest broadcast fetched.
     */
    private HLMediaPlayer mediaPlayer;

    /**
     * Message 0, sent one second after a skip, refreshes the title and forces the pause icon. That
     * icon is set after updateNotification, so it wins even if isPlaying was still false.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==0){
                PlayingActivity.ivPlayOrPause.setImageResource(R.drawable.ic_spotify_pause); //设置暂停
                if (mediaPlayer.getCurrentFileItem() != null) {
                    PlayMusicService.mRemoteView.setTextViewText(R.id.noti_title, mediaPlayer.getCurrentFileItem().getName());//初始化歌曲标题
                }
                updateNotification();
                PlayMusicService.mRemoteView.setImageViewResource(R.id.btn_noti_pause, R.drawable.ic_spotify_notice_pause);
                PlayMusicService.mNotificationManager.notify(PlayMusicService.NOTI_ID, PlayMusicService.mNotification);
            }
        }
    };


    @Override
    public void onReceive(Context context, Intent intent) {
        final String ctrl_code = intent.getAction();
        // A null player means no playback service exists yet, so the broadcast is dropped.
        mediaPlayer = PlayServiceImpl.getInstance().getMediaPlayer();
        if (mediaPlayer==null){
            return;
        }
        // Toggles playback: a playing track is paused, and otherwise play() resumes the current
        // item, which does nothing if none has played yet.
        if ("pause".equals(ctrl_code)) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                PlayingActivity.ivPlayOrPause.setImageResource(R.drawable.ic_spotify_start);
                PlayingActivity.mAlbumCoverView.pause();
                updateNotification();
            } else {
                mediaPlayer.play(context);
                PlayingActivity.ivPlayOrPause.setImageResource(R.drawable.ic_spotify_pause);
                PlayingActivity.mAlbumCoverView.start();
                updateNotification();
            }
        } else if ("next".equals(ctrl_code)) {
            mediaPlayer.next(context);
            handler.sendEmptyMessageDelayed(0,1000);
        } else if ("last".equals(ctrl_code)) {
            mediaPlayer.last(context);
            handler.sendEmptyMessageDelayed(0,1000);
        }

        // A separate if rather than an else branch; "cancel" matches none of the actions above, so
        // only this block runs for it.
        if ("cancel".equals(ctrl_code)) {
            if (PlayMusicService.mNotificationManager != null) {
                PlayMusicService.mNotificationManager.cancel(PlayMusicService.NOTI_ID);
                PlayMusicService.mNotificationManager.cancelAll();
            }
            // Stopped here; PlayMusicService, stopped below, releases the player in its onDestroy.
            mediaPlayer.stop();
            PlayingActivity.ivPlayOrPause.setImageResource(R.drawable.ic_spotify_start);
            PlayingActivity.mAlbumCoverView.pause();
            context.stopService(new Intent(context, PlayMusicService.class));
        }

    }

    /**
     * Requires PlayMusicService's static mRemoteView, mNotificationManager and mNotification to be
     * set. The button shows the pause icon while playing and the play icon otherwise, and notify
     * with the same NOTI_ID replaces the shown notification rather than adding one.
     */
    public void updateNotification() {
        Log.i("TAG", "update notification");
        //设置歌曲名称发生变化，所以更新通知栏
        if (mediaPlayer.getCurrentFileItem() != null) {
            PlayMusicService.mRemoteView.setTextViewText(R.id.noti_title, mediaPlayer.getCurrentFileItem().getName());
        }
        System.out.println("isPlay:"+mediaPlayer.isPlaying());
        //设置播放的状态
        if (mediaPlayer.isPlaying())//如果现在处于播放状态
        {
            //给通知栏模块中按钮设置相应的变化
            PlayMusicService.mRemoteView.setImageViewResource(R.id.btn_noti_pause, R.drawable.ic_spotify_notice_pause);
        } else {
            PlayMusicService.mRemoteView.setImageViewResource(R.id.btn_noti_pause, R.drawable.ic_spotify_notice_play);
        }
        //实时更新通知栏
        PlayMusicService.mNotificationManager.notify(PlayMusicService.NOTI_ID, PlayMusicService.mNotification);
    }

}
