/*
 * Runs an Android service that controls the media player obtained from PlayServiceImpl and mirrors
 * its state in an ongoing custom notification. onCreate fetches the player, then registers a
 * call-state listener that pauses on ringing and resumes on idle. It also registers a receiver for
 * the app's media action broadcasts, and builds the foreground notification. The receiver toggles
 * playback and refreshes the notification's title and play/pause icon, while bound clients drive
 * the player through MusicListener. The notification fields are static and set only by
 * initNotificationBar, so the update methods need onCreate to have run first.
 */
package com.calberio.nassdk.media.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.calberio.nassdk.R;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.play.PlayServiceImpl;

public class PlayMusicService extends Service implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	/**
	 * Shared static state, assigned in initNotificationBar and dereferenced without null checks by
	 * updateNotification, updateNotification2 and onDestroy's cancel path.
	 */
	public static NotificationManager mNotificationManager;

	public static Notification mNotification;
	public static RemoteViews mRemoteView;

	public static int NOTI_CTRL_ID=500;//媒体通知栏的ID
	/**
	 * Used for every notify and for cancel; startForeground uses the literal 1, which equals this
	 * default, so updates replace the foreground notification instead of adding a second one.
	 */
	public static int NOTI_ID=1;//普通通知栏的ID
	/**
	 * Cleared by the first play, next, last or list broadcast; while set, a play broadcast only
	 * refreshes the notification instead of starting playback.
	 */
	private boolean isFirst_play = true;
	/**
	 * Set to null by MusicListener.stop and onDestroy, after which every binder call and every
	 * broadcast is ignored.
	 */
	private HLMediaPlayer mediaPlayer;
	private IntentFilter intentFilter;
	private boolean restart = false;
	private  MyBroadcastReceiver mbr;
	private Intent playIntent;
	private PendingIntent playPendingIntent;
	private Intent nextIntent;
	private PendingIntent nextPendingIntent;
	private boolean isPlay_No = true;
	@Override
	public IBinder onBind(Intent intent) {
		// Returns a fresh binder for each bind; every instance operates on this service's single
		// mediaPlayer field.
		return new MusicListener();
	}

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void onCreate() {
		super.onCreate();
		// Must precede initNotificationBar, which reads the current item from the player to fill
		// the title.
		mediaPlayer = PlayServiceImpl.getInstance().getMediaPlayer();
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		Myphone mPhone = new Myphone();
		// 指示在呼叫状态期间的状态
		tm.listen(mPhone, PhoneStateListener.LISTEN_CALL_STATE);

		// Actions handled by MyBroadcastReceiver; only play, pause, next, last and list change
		// anything.
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.calberio.media.play");
		intentFilter.addAction("com.calberio.media.pause");
		intentFilter.addAction("com.calberio.media.next");
		intentFilter.addAction("com.calberio.media.last");
		intentFilter.addAction("com.calberio.media.list");
		intentFilter.addAction("com.calberio.media.list_search");
		intentFilter.addAction("com.calberio.media.plan_current");
		mbr = new MyBroadcastReceiver();
		// 注册广播//
		registerReceiver(mbr, intentFilter);

		initNotificationBar();


	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Tears down in reverse of onCreate: receiver first so no broadcast reaches a released player,
	 * then the player, then the notification.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (mbr != null) {
			unregisterReceiver(mbr);
			mbr = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(mNotificationManager!=null){
			mNotificationManager.cancel(NOTI_ID);
		}

	}

	/**
	 * Each control is a no-op once mediaPlayer is null; stop releases and nulls it, so it is final
	 * for this service's lifetime.
	 */
	public class MusicListener extends Binder implements IMusic {

		public PlayMusicService getService() {
			return PlayMusicService.this;
		}

		public void play() {
			if (mediaPlayer != null) {
				mediaPlayer.play(PlayMusicService.this.getApplicationContext());
			} 
		}

		public void pause() {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
		}

		public void stop() {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		public void next() {
			if (mediaPlayer != null) {
				System.out.println("来自 playMusicService ->");

				mediaPlayer.next(PlayMusicService.this.getApplicationContext());
			}
		}

		public void last() {
			if (mediaPlayer != null) {
				mediaPlayer.last(PlayMusicService.this.getApplicationContext());
			}
		}

	}


	/**
	 * Shows the pause icon while playing and the play icon otherwise, so the button always offers
	 * the opposite action; notify with the same ID replaces the posted notification.
	 */
	public void updateNotification() {
		Log.i("TAG", "update notification");
		if(mediaPlayer.getCurrentFileItem() !=null ) {
			mRemoteView.setTextViewText(R.id.noti_title, mediaPlayer.getCurrentFileItem().getName());
		}
		System.out.println("isPlay:"+mediaPlayer.isPlaying());
		if(mediaPlayer.isPlaying()){
			mRemoteView.setImageViewResource(R.id.btn_noti_pause,R.drawable.ic_spotify_notice_pause);
		}else{
			mRemoteView.setImageViewResource(R.id.btn_noti_pause,R.drawable.ic_spotify_notice_play);
		}

		mNotificationManager.notify(NOTI_ID, mNotification);
	}

	/**
	 * Runs the normal refresh, then forces the pause icon whatever isPlaying reports and posts a
	 * second time.
	 */
	public void updateNotification2() {
		updateNotification();
		if(mediaPlayer.getCurrentFileItem() !=null ) {
			mRemoteView.setTextViewText(R.id.noti_title, mediaPlayer.getCurrentFileItem().getName());
		}
		mRemoteView.setImageViewResource(R.id.btn_noti_pause, R.drawable.ic_spotify_notice_pause);
		mNotificationManager.notify(NOTI_ID, mNotification);
	}

	/**
	 * Tells other components about the pause through a broadcast, then refreshes the notification
	 * again after the caller's own refresh.
	 */
	public void sendPause() {
		Intent intent = new Intent();
		intent.setAction("com.calberio.media.service.puase");
		sendBroadcast(intent);
		updateNotification();
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			if (mediaPlayer == null) {
				return;
			}
			// Play acts as a toggle: a playing player is paused and announced via sendPause; a
			// stopped one is started, except on the first play after creation.
			if ("com.calberio.media.play".equals(intent.getAction())) {
				// 播放音乐
				if (!mediaPlayer.isPlaying()) {
					if (isFirst_play) {
						isFirst_play = false;
						updateNotification();
					} else {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
							updateNotification();
							sendPause();
						} else {
							mediaPlayer.start();
							updateNotification();
						}
					}
				} else {
					mediaPlayer.pause();
					updateNotification();
					sendPause();;
				}
			} else if ("com.calberio.media.pause".equals(intent.getAction())) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					updateNotification();
					sendPause();
				} else {
					mediaPlayer.start();
					updateNotification();
				}
			} else if ("com.calberio.media.next".equals(intent.getAction())) {
				if (isFirst_play) {
					updateNotification2();
					isFirst_play = false;
				} else {
					updateNotification2();
				}
			} else if ("com.calberio.media.last".equals(intent.getAction())) {
				if (isFirst_play) {
					updateNotification2();
					isFirst_play = false;
				} else {
					updateNotification2();
				}
			} else if ("com.calberio.media.list".equals(intent.getAction())) {

				if (isFirst_play) {
					updateNotification();
					isFirst_play = false;
				} else {
					updateNotification();
				}

			} else if ("com.calberio.media.list_search".equals(intent.getAction())) {

			}else if("com.calberio.media.plan_current".equals(intent.getAction())){
			}
		}
	}

	/**
	 * Only idle and ringing are handled; off-hook falls to default and leaves playback as it is.
	 */
	public class Myphone extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			// Starts the player whenever it is not playing, including when the user had paused it
			// before the call.
			case TelephonyManager.CALL_STATE_IDLE:// 空闲
				// 播放音乐
				if (mediaPlayer != null) {
					if (!mediaPlayer.isPlaying()) {
						mediaPlayer.start();
					}
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:// 电话响铃
				// 暂停播放
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	/**
	 * Builds the notification with the field-style Notification API and a custom RemoteViews
	 * layout, then posts it and promotes the service to the foreground.
	 */
	private void initNotificationBar() {
		mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_music;
		mNotification.tickerText = getResources().getString(R.string.music_welcome)+SingletonSetting.getAppName(this)+
				getResources().getString(R.string.music_welcome2);

		// 通知布局文件内组件的初始化
		//取名叫layout_notification的 布局文件，用于控制notification的显示样式
		mRemoteView = new RemoteViews(getPackageName(), R.layout.layout_notification);
		mRemoteView.setImageViewResource(R.id.iv_art_noti, R.drawable.ic_music_notification);

		FileItem currentFileItem = mediaPlayer.getCurrentFileItem();
		if (currentFileItem != null) {
			mRemoteView.setTextViewText(R.id.noti_title, currentFileItem.getName());
		}

		// Starts with the pause icon regardless of the player's actual state; the first update
		// method call corrects it.
		mRemoteView.setImageViewResource(R.id.btn_noti_pause, R.drawable.ic_spotify_notice_pause);
		mRemoteView.setImageViewResource(R.id.btn_noti_next, R.drawable.ic_spotify_notice_next);
		mRemoteView.setImageViewResource(R.id.btn_noti_last, R.drawable.ic_spotify_notice_last);

		mNotification.contentView = mRemoteView;

		// 开播按钮关联
		Intent intentPause = new Intent("pause").setClass(this, NotificationBroadcastReceiver.class);
		// All four button PendingIntents share request code 0 but carry different actions, so
		// Android treats them as distinct and one does not overwrite another.
		PendingIntent pIntentPause = PendingIntent.getBroadcast(this, 0,intentPause, 0);
		mRemoteView.setOnClickPendingIntent(R.id.btn_noti_pause, pIntentPause);

		// 下一首按钮关联
		Intent intentNext = new Intent("next").setClass(this, NotificationBroadcastReceiver.class);
		PendingIntent pIntentNext = PendingIntent.getBroadcast(this, 0, intentNext,0);
		mRemoteView.setOnClickPendingIntent(R.id.btn_noti_next, pIntentNext);

		// 上一首按钮关联
		Intent intentLast = new Intent("last").setClass(this, NotificationBroadcastReceiver.class);
		PendingIntent pIntentLast = PendingIntent.getBroadcast(this, 0,intentLast, 0);
		mRemoteView.setOnClickPendingIntent(R.id.btn_noti_last, pIntentLast);

		// 关闭按钮关联
		Intent intentCancel = new Intent("cancel").setClass(this, NotificationBroadcastReceiver.class);
		PendingIntent pIntentCancel = PendingIntent.getBroadcast(this, 0, intentCancel, 0);
		mRemoteView.setOnClickPendingIntent(R.id.btn_delete, pIntentCancel);

		Intent appIntent = new Intent(getApplicationContext(),PlayingActivity.class);

		appIntent.setAction("android.intent.action.MAIN");
		appIntent.addCategory("android.intent.category.LAUNCHER");
		appIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT discards any earlier PendingIntent with request code 100 and this
		// intent, so the tap always uses the freshly built launch intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 100,
				appIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		mNotification.contentIntent = contentIntent;
		mNotificationManager.notify(NOTI_ID, mNotification);
		// Without foreground status the system may stop the service while the app is in the
		// background, ending playback control.
		startForeground(1,mNotification);

	}

}
