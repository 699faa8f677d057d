/*
 * A Runnable on the main-thread Handler redraws the screen every 500 ms; it is posted in onResume
 * and removed in onPause and onDestroy. The service is bound with no flags, so "music" stays null
 * until the service is running, and in the meantime button presses go straight to the player.
 * refresh remembers the last track and playing state it pushed and calls updateNotification only
 * when one of them changes. onCreate stores the play button and cover in static fields that other
 * code drives.
 */
package com.calberio.nassdk.media.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calberio.nassdk.R;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.play.PlayServiceImpl;

import java.util.Locale;

/**
 * The music screen. It shows what the shared HLMediaPlayer (PlayServiceImpl.getMediaPlayer())
 * plays: title, turning cover, position and length, and lets the user pause, resume, skip,
 * go back a track and seek. It binds PlayMusicService, which the player's start starts and which
 * posts the notification with the same controls; NotificationBroadcastReceiver drives ivPlayOrPause and
 * mAlbumCoverView of the latest screen. The screen polls the player twice a second and
 * refreshes the notification when the track or the playing state changes.
 */
public class PlayingActivity extends Activity implements View.OnClickListener {

    private static final long REFRESH_MILLIS = 500;

    /**
     * These are reassigned in each onCreate, so they always point at the views of the most
     * recently created screen.
     */
    public static ImageView ivPlayOrPause;
    public static AlbumCoverView mAlbumCoverView;

    private TextView tvMusicName;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private SeekBar seekBar;

    private final Handler handler = new Handler();
    /**
     * While the user drags the bar, refresh leaves the bar and the current time alone so the drag
     * is not overwritten.
     */
    private boolean seeking = false;

    private IMusic music;
    private PlayMusicService musicService;
    private boolean bound = false;

    private FileItem shownItem;
    /**
     * A Boolean rather than a boolean, so that null can mean "nothing pushed yet" and force a
     * notification update on the next refresh.
     */
    private Boolean shownPlaying;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder type leaves "music" null, and the buttons then control the player
            // directly.
            if (service instanceof PlayMusicService.MusicListener) {
                PlayMusicService.MusicListener listener = (PlayMusicService.MusicListener) service;
                music = listener;
                musicService = listener.getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            music = null;
            musicService = null;
        }
    };

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            // The task reschedules itself, so polling runs until removeCallbacks is called.
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_playing);

        tvMusicName = (TextView) findViewById(R.id.tv_music_name);
        tvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        seekBar = (SeekBar) findViewById(R.id.musicSeekBar);
        ivPlayOrPause = (ImageView) findViewById(R.id.iv_play_pause);
        mAlbumCoverView = (AlbumCoverView) findViewById(R.id.iv_album_cover);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ImageView ivLast = (ImageView) findViewById(R.id.iv_last);
        ImageView ivNext = (ImageView) findViewById(R.id.iv_next);

        ivBack.setOnClickListener(this);
        ivLast.setOnClickListener(this);
        ivNext.setOnClickListener(this);
        ivPlayOrPause.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    // During a drag the label shows the thumb's time rather than the player's
                    // position.
                    tvCurrentTime.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The player seeks only when the thumb is released, once per drag. An
                // IllegalStateException from the player is caught and logged.
                seeking = false;
                HLMediaPlayer player = getPlayer();
                if (player != null && player.getCurrentFileItem() != null) {
                    try {
                        player.seekTo(bar.getProgress());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Flag 0 binds without creating the service, so onServiceConnected fires only once the
        // service has been started elsewhere. "bound" records whether binding was accepted, so
        // onDestroy unbinds only in that case.
        bound = bindService(new Intent(this, PlayMusicService.class), connection, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the remembered state makes the first refresh after resuming update the
        // notification.
        shownItem = null;
        shownPlaying = null;
        // The first refresh runs at once; later ones run every 500 ms.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresher);
    }

    @Override
    protected void onDestroy() {
        // unbindService throws for a connection that was never bound, hence the "bound" check.
        handler.removeCallbacks(refresher);
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    private HLMediaPlayer getPlayer() {
        return PlayServiceImpl.getInstance().getMediaPlayer();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
            return;
        }
        HLMediaPlayer player = getPlayer();
        // With no current track, every button except back does nothing.
        if (player == null || player.getCurrentFileItem() == null) {
            return;
        }
        if (id == R.id.iv_play_pause) {
            // The choice comes from the player's real state, not from the icon being shown.
            if (isPlaying(player)) {
                if (music != null) {
                    music.pause();
                } else {
                    player.pause();
                }
                // The icon and cover change at once instead of waiting up to 500 ms for the next
                // refresh.
                ivPlayOrPause.setImageResource(R.drawable.ic_spotify_start);
                mAlbumCoverView.pause();
            } else {
                if (music != null) {
                    music.play();
                } else {
                    player.play(getApplicationContext());
                }
                ivPlayOrPause.setImageResource(R.drawable.ic_spotify_pause);
                mAlbumCoverView.start();
            }
        } else if (id == R.id.iv_next) {
            if (music != null) {
                music.next();
            } else {
                player.next(getApplicationContext());
            }
        } else if (id == R.id.iv_last) {
            if (music != null) {
                music.last();
            } else {
                player.last(getApplicationContext());
            }
        }
    }

    /**
     * An IllegalStateException from the player counts as not playing.
     */
    private static boolean isPlaying(HLMediaPlayer player) {
        try {
            return player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Shows the player's current track, position and state, and tells the notification when
     * the track or the state has changed.
     */
    private void refresh() {
        HLMediaPlayer player = getPlayer();
        // A missing player or track gives an empty title and 0:00 for both times.
        FileItem item = player == null ? null : player.getCurrentFileItem();
        boolean playing = player != null && isPlaying(player);

        tvMusicName.setText(item == null ? "" : item.getName());
        int duration = 0;
        int position = 0;
        if (item != null) {
            try {
                // Negative values from the player are clamped to 0 so the bar and labels stay
                // valid.
                duration = Math.max(0, player.getDuration());
                position = Math.max(0, player.getCurrentPosition());
            } catch (IllegalStateException e) {
                duration = 0;
                position = 0;
            }
        }
        seekBar.setMax(duration);
        tvTotalTime.setText(formatTime(duration));
        if (!seeking) {
            // Capping at the duration keeps the progress within the bar's range; a position of
            // 185200 with a duration of 185000 shows 185000.
            seekBar.setProgress(Math.min(position, duration));
            tvCurrentTime.setText(formatTime(position));
        }

        ivPlayOrPause.setImageResource(playing ? R.drawable.ic_spotify_pause : R.drawable.ic_spotify_start);
        if (playing) {
            mAlbumCoverView.start();
        } else {
            mAlbumCoverView.pause();
        }

        // Tracks are compared by reference, so the same FileItem object counts as unchanged. The
        // null test comes first so that shownPlaying is never unboxed while null.
        if (item != shownItem || shownPlaying == null || shownPlaying != playing) {
            shownItem = item;
            shownPlaying = playing;
            // The notification is refreshed only while the service is bound and its notification
            // manager exists.
            if (musicService != null && PlayMusicService.mNotificationManager != null && player != null) {
                musicService.updateNotification();
            }
        }
    }

    /**
     * Milliseconds as m:ss, for example 185000 gives "3:05".
     */
    private static String formatTime(int millis) {
        // Integer division drops the remainder, so 59999 ms shows as "0:59".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
