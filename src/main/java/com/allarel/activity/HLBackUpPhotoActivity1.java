/*
 * Shows the photo backup state of the current NAS device and lets the user pick local albums to
 * back up, browse the device's backup folder, start or stop a backup, and switch auto backup on or
 * off. On each resume the activity asks the device for its mounted disks, takes the first disk's
 * backup photo path, then starts and binds the album backup service. Once bound, it waits one
 * second, observes the service's Observable and turns on the main click targets; from then on each
 * BackupInfo pushed to update() redraws the counters, status text and toggle. The device browser
 * and the album picker are two PopupWindows that wrap the same inflated view, so
 * initPhotoAlbumPopWindow must run before either one and the show methods switch that view's
 * children between modes.
 */
package com.allarel.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.adapter.HLAlbumBackupAdapter;
import com.allarel.adapter.HLDevicePhotoAlbumListFileListAdapter;
import com.allarel.bean.DeviceInfo;
import com.allarel.utils.LogUtils;
import com.allarel.utils.ToastUtils;
import com.allarel.view.ToggleView;
import com.calberio.HlinkCallBack;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.backup.AlbumBackupService;
import com.calberio.nassdk.service.backup.AlbumBackupServiceImpl;
import com.calberio.nassdk.service.backup.BackupFolderMapping;
import com.calberio.nassdk.service.backup.BackupInfo;
import com.calberio.nassdk.service.backup.BackupStatus;
import com.calberio.nassdk.service.play.PlayService;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.utils.DensityUtil;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.HLToastUtil;
import com.calberio.nassdk.utils.PrefUtils;
import com.calberio.nassdk.view.ScrollingTextView;
import com.calberio.utils.ThreadManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Registered as click listener for every clickable it wires up, with onClick dispatching on view
 * id, and as the Observer that the backup service notifies with BackupInfo objects.
 */
public class HLBackUpPhotoActivity1 extends BaseActivity
		implements View.OnClickListener, Observer {

	PlayService playService = PlayServiceImpl.getInstance();
	/**
	 * Null until onServiceConnected; the click targets that dereference it and update() are only
	 * wired up after the connection, one second later.
	 */
	AlbumBackupService backupService = null;
	/**
	 * The service's change source, taken from the binder; this activity is removed from it in
	 * onServiceDisconnected and in onDestroy.
	 */
	Observable obServable;

	private NasDevice nas;
	private ListView lvAlbum;
	private TextView tvTitle;
	/**
	 * Set inside the disk callback in onResume from the first mounted disk; it is used as the
	 * default destination folder, the path label and the root of the device browser.
	 */
	private FileItem backupPhotoPath;
	private RelativeLayout rlSelect;
	private RelativeLayout rlLook;
	private TextView tvBackUp;
	private TextView tvCloud;
	private TextView tvNews;
	private TextView tvLocal;
	private ProgressBar progress;
	private ToggleView toggle;
	private ImageView ivIcon;
	private TextView tvDate;
	private TextView tvDest;
	private ImageView ivBack;
	private PopupWindow devicePhotoAlbumPopWindow;
	/**
	 * The single content view that is shared by devicePhotoAlbumPopWindow and
	 * selectLocalPhotoAlbumPopwindow.
	 */
	private View view;
	private ImageView ivBackPop;
	private TextView tvTitlePop;
	private ImageView ivEdit;
	private TextView tvBackupToPop;
	private ImageView ivMode;
	private RelativeLayout rlProgress;
	private RelativeLayout rlBackUpPop;
	private PopupWindow toastStopBackupPopupWindow;
	private PopupWindow loadingPopwindw;
	private PopupWindow settingBackUpPathPopwindow;
	/**
	 * Null whenever the picker is not in use, because its onDismiss clears it; update() reads null
	 * as meaning the picker is not open.
	 */
	private PopupWindow selectLocalPhotoAlbumPopwindow;
	private TextView tvGoSetting;
	private TextView tvCancel_setting;
	private ImageView ivLoading;
	private AnimationDrawable anim;
	/**
	 * Written on a worker thread by showAlbumLoadingPopwindow and read on the UI thread by
	 * loadLocalAlbum after the scan finishes.
	 */
	private List<BackupFolderMapping> scanAlbums;
	PowerManager.WakeLock wakeLock;
	/**
	 * Together with bindService, this lets onStop unbind only after a successful bind and only
	 * once per bind.
	 */
	private boolean isUnbinded = false;
	private ScrollingTextView tvBackUpPath;
	private List<DeviceInfo> list = new ArrayList<>();
	private HLDevicePhotoAlbumListFileListAdapter hlPhotoListViewFileListAdapter;
	private HLAlbumBackupAdapter bakcupAdapter;
	private boolean bindService;

	/**
	 * The service calls this for each change. The data is stored in the backupInfo field and the
	 * redraw is posted to the UI thread; because the Runnable reads the field when it runs, it
	 * shows whichever BackupInfo was stored last.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Any data that is not a BackupInfo throws ClassCastException here.
		backupInfo = (BackupInfo) data;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Each counter label is built as a prefix resource, then the count, then a suffix
				// resource.
				tvCloud.setText(getResources().getString(R.string.cloud_count) + backupInfo.getCloudCount()
						+ getResources().getString(R.string.xiang));
				tvNews.setText(getResources().getString(R.string.news_count) + backupInfo.getIncresedCount()
						+ getResources().getString(R.string.xiang));
				tvLocal.setText(getResources().getString(R.string.local_count) + backupInfo.getSrcCount()
						+ getResources().getString(R.string.xiang));

				// A null or empty last time shows the auto backup prompt in place of a timestamp.
				if (TextUtils.isEmpty(backupInfo.getLastTime())) {
					tvDate.setText(R.string.photo_auto_backup);
				} else {
					tvDate.setText(getResources().getString(R.string.back_time) + backupInfo.getLastTime());
				}
				// In auto mode the manual backup button is hidden and the toggle shows on.
				if (backupInfo.isAuto()) {
					tvBackUp.setVisibility(View.GONE);
					toggle.setToggleState(true);
				} else {
					tvBackUp.setVisibility(View.VISIBLE);
					toggle.setToggleState(false);
				}
				BackupStatus status = backupInfo.getStatus();
				switch (status) {
					case BACKING:

						progress.setVisibility(View.VISIBLE);
						progress.setProgress(backupInfo.getProgress());
						if (backupInfo.getCurrentFileItem() != null && backupInfo.getCurrentFileItem().getFileType() != null&&backupInfo.getCurrentFileItem().isFile() ) {
							if(backupInfo.getCurrentFileItem().getFileType() == FileType.IMG_FILE)
							ImageLoader.getInstance().displayImage(
									"file://" + backupInfo.getCurrentFileItem().getPath(), ivIcon);
						}
						// For example, a progress of 42 shows the backing prefix followed by
						// "42%".
						tvDest.setText(
								getResources().getString(R.string.backuping) + backupInfo.getProgress() + "%");
						tvBackUp.setText(R.string.stop_backup);
						break;
					case IDLE:
						// When idle with no folder mapping and no picker, the setup prompt is
						// scheduled one second later, unless the device browser is showing or the
						// activity is finishing. When a picker exists but is hidden and there is
						// still no mapping, the prompt opens at once.
						if (!backupService.hasBackupFolderSetted() && selectLocalPhotoAlbumPopwindow == null) {
							if ((devicePhotoAlbumPopWindow == null || !devicePhotoAlbumPopWindow.isShowing()) && !isFinishing()) {
								backupHandler.sendEmptyMessageDelayed(1, 1000);
							}
						} else if (selectLocalPhotoAlbumPopwindow!=null&&!selectLocalPhotoAlbumPopwindow.isShowing() && !backupService.hasBackupFolderSetted()) {
							showToAlbumSettingWindow();

						}
						tvDest.setText(getResources().getString(R.string.no_backup));
						tvBackUp.setText(R.string.backup_the);
						break;

					case STOPED:
						progress.setVisibility(View.GONE);
						tvDest.setText(getResources().getString(R.string.backup_interrupted));
						tvBackUp.setText(R.string.backup_the);
						break;
					case COMPELETED:
						progress.setVisibility(View.GONE);
						tvDest.setText(getResources().getString(R.string.backup_end));
						tvBackUp.setText(R.string.backup_the);
						break;
					// PAUSED shares the interrupted text but leaves the progress bar's visibility
					// as it is.
					case PAUSED:
						tvDest.setText(getResources().getString(R.string.backup_interrupted));
						tvBackUp.setText(R.string.backup_the);
						break;
					default:
						break;
				}
			}
		});
		Log.i(HLBackUpPhotoActivity1.class.getName(), "backupInfo -> " + backupInfo.getStatus());

	}

	// Message 1 asks the user to set up the backup albums
	Handler backupHandler = new Handler() {
		// A no-argument Handler binds to the looper of the thread that builds the activity, which
		// is the main thread, so the prompt popup is created on the UI thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					showToAlbumSettingWindow();
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// While a manual backup is running, the back arrow only shows a toast; every other id
		// falls through to the switch below.
		if (backupInfo.getStatus() == BackupStatus.BACKING) {
			if (v.getId() != R.id.tv_backup) {
				if (!backupInfo.isAuto()) {
					if (v.getId() == R.id.iv_back){
						HLToastUtil.createToast(this, R.string.back_state_running).show();
						return ;
					}
                }
			}
		}
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.rl_select:
				// Choosing albums is blocked while any backup is running, whether auto or manual.
				if (backupInfo.getStatus() == BackupStatus.BACKING) {
					HLToastUtil.createToast(this, R.string.back_state_running).show();
					return;
				}
				showAlbumLoadingPopwindow();
				break;
			case R.id.rl_look_album:
				if (backupInfo.getStatus() == BackupStatus.BACKING) {
					HLToastUtil.createToast(this, R.string.back_state_running).show();
					return;
				}
				// An empty backup folder on the device gives a toast in place of the browser.
				if (!backupPhotoPath.listFiles().isEmpty()) {
					showDevicePhotoAlbumPopwindw();
				} else {
					ToastUtils.showToast(this, getResources().getString(R.string.please_check_backup_file));
				}
				break;
			case R.id.iv_back_pop:
				// Back inside the browser moves up one folder when the adapter has a parent; at
				// the root it closes the popup.
				if (devicePhotoAlbumPopWindow.isShowing()) {
					if (hlPhotoListViewFileListAdapter != null && hlPhotoListViewFileListAdapter.hasParent()) {
						hlPhotoListViewFileListAdapter.backToParent();
					}else {
						devicePhotoAlbumPopWindow.dismiss();
					}
				}
				break;

			case R.id.iv_edit:
				hlPhotoListViewFileListAdapter.setCheckboxMode(true);
				break;
			// Dismissing clears settingBackUpPathPopwindow through its onDismiss, and then the
			// album picker opens if the service is bound.
			case R.id.tv_go_setting:
				settingBackUpPathPopwindow.dismiss();
				if (backupService != null) {
					showAlbumLoadingPopwindow();
				}
				break;

			case R.id.tv_cancel:
				settingBackUpPathPopwindow.dismiss();
				break;

			case R.id.tv_backup:
				// With no folders mapped, the button opens the setup prompt and does not start a
				// backup.
				if (!backupService.hasBackupFolderSetted()) {
					showToAlbumSettingWindow();
					return;
				}
				// While backing with the toggle off, the user must confirm the stop in a dialog;
				// in every other case the service's bakcup is called.
				if (backupInfo.getStatus() == BackupStatus.BACKING && toggle.getToggleState()
						== false) {
					showStopBackupToastPopwindow();
				} else {
					backupService.bakcup();
				}
				break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hlback_up_photo);
		initView();
		initPhotoAlbumPopWindow();
	}

	/**
	 * The lock is created and acquired only when none is held, and it is kept from onResume until
	 * onPause; releaseWakeLock nulls it so that the next resume creates a new one.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	// 释放设备电源锁
	private void releaseWakeLock() {
		// The isHeld check avoids releasing a lock that is not held, which the platform rejects
		// with an exception for reference-counted locks.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		synchronized (this) {
			releaseWakeLock();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		acquireWakeLock();
		nas = SingletonSetting.getInstance().getCurrentDevice();
		if (nas != null) {
			// The callbacks may run off the UI thread, which is why the toasts are posted through
			// runOnUiThread.
			nas.getMountedDisk(new HlinkCallBack() {

				@Override
				public void success(Object data) {
					LogUtils.i("照片备份   " + data);
					List<Disk> disks = (List<Disk>) data;
					// The assignment inside the condition stores the first disk's path; a null or
					// empty disk list, or a null path, leads to the empty-disk toast and no
					// binding.
					if (disks != null && !disks.isEmpty() && (backupPhotoPath = disks.get(0).getBackupPhotoPath())
							!= null) {
						Intent intent = new Intent(HLBackUpPhotoActivity1.this, AlbumBackupServiceImpl.class);
						// Starting the service before binding keeps it running after onStop
						// unbinds it.
						startService(intent);
						// The boolean result is saved so that onStop unbinds only after a bind
						// that succeeded.
						bindService = bindService(intent, serviceConnect, Context.BIND_AUTO_CREATE);
						isUnbinded = false;
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								HLToastUtil.createToast(HLBackUpPhotoActivity1.this,
										getResources().getString(R.string.empty_disk)).show();
							}
						});
					}
				}

				@Override
				public void exception(Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.showToast(HLBackUpPhotoActivity1.this,
									getResources().getString(R.string.get_disk_exception));
						}
					});
				}

				@Override
				public void error(Object errorObj) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.showToast(HLBackUpPhotoActivity1.this,
									getResources().getString(R.string.get_disk_error));
						}
					});
				}
			}, false);

			// If the device browser stayed open across a pause, its listing is refreshed right
			// away without waiting for the disk callback.
			if (devicePhotoAlbumPopWindow != null && devicePhotoAlbumPopWindow.isShowing() && hlPhotoListViewFileListAdapter != null) {
				hlPhotoListViewFileListAdapter.refresh();
			}
		} else {
			ToastUtils.showToast(this, getResources().getString(R.string.not_find_device_wifi));
		}
	}

	@Override
	protected void onStop() {
 	    // Unbinding twice throws IllegalArgumentException, so isUnbinded is set after the first
 	    // unbind and reset by the next bind.
 	    if(bindService && serviceConnect != null&&!isUnbinded){
			unbindService(serviceConnect);
			isUnbinded = true;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Removing message 1 keeps a pending setup prompt from opening after destroy, deleting the
		// observer stops further update() calls, and dismissing the popups releases their windows.
		super.onDestroy();
		backupHandler.removeMessages(1);
		if (obServable != null) {
			obServable.deleteObserver(this);
		}
		if (selectLocalPhotoAlbumPopwindow != null) {
			selectLocalPhotoAlbumPopwindow.dismiss();
		}
		if (devicePhotoAlbumPopWindow != null) {
			devicePhotoAlbumPopWindow.dismiss();
		}

		if (settingBackUpPathPopwindow != null) {
			settingBackUpPathPopwindow.dismiss();
		}

	}

	/**
	 * Inflates the shared popup view once and caches its children; the popups built later wrap
	 * this view and change these children's visibility to switch modes.
	 */
	private void initPhotoAlbumPopWindow() {

		view = View.inflate(this, R.layout.photo_album_popwindow, null);
		lvAlbum = (ListView) view.findViewById(R.id.lv_album);
		rlProgress = (RelativeLayout) view.findViewById(R.id.rl_progress);
		ivLoading = (ImageView) view.findViewById(R.id.iv_loading);
		tvBackupToPop = (TextView) view.findViewById(R.id.tv_backup_pop);
		ivBackPop = (ImageView) view.findViewById(R.id.iv_back_pop);
		tvTitlePop = (TextView) view.findViewById(R.id.tv_title_pop);
		ivEdit = (ImageView) view.findViewById(R.id.iv_edit);
		rlBackUpPop = (RelativeLayout) view.findViewById(R.id.rl_backup_pop);

		tvBackupToPop.setOnClickListener(this);
		ivEdit.setOnClickListener(this);
		ivBackPop.setOnClickListener(this);

	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvDate = (TextView) findViewById(R.id.tv_date);
		ivIcon = (ImageView) findViewById(R.id.iv_icon);
		progress = (ProgressBar) findViewById(R.id.progress);
		tvDest = (TextView) findViewById(R.id.tv_dest);
		tvLocal = (TextView) findViewById(R.id.tv_surplus);
		tvCloud = (TextView) findViewById(R.id.tv_cloud);
		tvNews = (TextView) findViewById(R.id.tv_news);
		toggle = (ToggleView) findViewById(R.id.toggleView);
		rlSelect = (RelativeLayout) findViewById(R.id.rl_select);
		rlLook = (RelativeLayout) findViewById(R.id.rl_look_album);
		tvBackUp = (TextView) findViewById(R.id.tv_backup);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivMode = (ImageView) findViewById(R.id.iv_show_mode);
		tvBackUpPath = (ScrollingTextView) findViewById(R.id.tv_backup_path);
		tvBackUpPath.setSelected(true);
		ivBack.setOnClickListener(this);
		// The progress bar stays hidden until a BACKING update makes it visible.
		progress.setVisibility(View.GONE);
		toggle.setOnToggleStateLinstener(new ToggleView.OnToggleStateChangeListener() {

			@Override
			public void onToggleState(boolean state) {
				// Turning auto backup on before the service is bound or without mapped folders flips
				// the toggle back and prompts for album setup after 1 s.
				if (state && (backupService == null || !backupService.hasBackupFolderSetted())) {
					toggle.setToggleState(false);
					if (!isFinishing()) {
						backupHandler.sendEmptyMessageDelayed(1, 1000);
					}
					return;
				}
				// Turning the toggle off stops a running backup first, then shows the manual
				// button again with its start text.
				if (state) {
					tvBackUp.setVisibility(View.GONE);
					toggle.setToggleState(true);
				} else {
					if (backupInfo.getStatus() == BackupStatus.BACKING) {
						backupService.stop();
					}
					tvBackUp.setVisibility(View.VISIBLE);
					tvBackUp.setText(R.string.backup_the);
					toggle.setToggleState(false);
				}
				// The chosen state goes both to the service and to the "auto_photo" preference.
				backupService.setAutoBackup(state);
				PrefUtils.putBoolean(HLBackUpPhotoActivity1.this, "auto_photo", state);
			}
		});
		// Until the first update arrives, the date label comes from the saved "backup_time"
		// preference; this format puts a space between the prefix and the time, and update() does
		// not.
		String time = PrefUtils.getString(this, "backup_time", null);
		if (time == null) {
			tvDate.setText(R.string.photo_auto_backup);
		} else {
			tvDate.setText(getResources().getString(R.string.back_time) + " " + time);
		}
	}

	/**
	 * Starts as a default instance so that onClick and onKeyDown can read a status before the
	 * service's first update.
	 */
	private BackupInfo backupInfo = new BackupInfo();

	/**
	 * Hides the popup header and loading area and puts the device browser into checkbox mode.
	 */
	private void showDeviceEditView() {
		rlProgress.setVisibility(View.GONE);
		ivBackPop.setVisibility(View.GONE);
		tvTitlePop.setVisibility(View.GONE);
		ivEdit.setVisibility(View.GONE);
		hlPhotoListViewFileListAdapter.setCheckboxMode(true);
	}

	/**
	 * Browse mode for the shared view: the header and list are visible, the loading area and local
	 * backup bar are hidden, and checkboxes are off.
	 */
	private void showDeviceDefaultView() {
		rlProgress.setVisibility(View.GONE);
		ivBackPop.setVisibility(View.VISIBLE);
		tvTitlePop.setVisibility(View.VISIBLE);
		ivEdit.setVisibility(View.VISIBLE);
		lvAlbum.setVisibility(View.VISIBLE);
		rlBackUpPop.setVisibility(View.GONE);
		hlPhotoListViewFileListAdapter.setCheckboxMode(false);
	}

	/**
	 * Picker mode for the shared view: the backup bar, loading area and list are visible, and the
	 * header is hidden.
	 */
	private void showLocalDefaultView() {
		rlBackUpPop.setVisibility(View.VISIBLE);
		rlProgress.setVisibility(View.VISIBLE);
		ivBackPop.setVisibility(View.GONE);
		tvTitlePop.setVisibility(View.GONE);
		ivEdit.setVisibility(View.GONE);
		lvAlbum.setVisibility(View.VISIBLE);
	}
	ServiceConnection serviceConnect = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (obServable != null) {
				obServable.deleteObserver(HLBackUpPhotoActivity1.this);

			}

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only when the service returns its BackupBinder, as it does when it
			// runs in the same process.
			AlbumBackupServiceImpl.BackupBinder binder = (AlbumBackupServiceImpl.BackupBinder) service;
			backupService = binder.getBackupService();
			obServable = binder.getBackupServiceObservable();
			// After one second on the main thread this registers the observer, wires the three
			// click targets and shows the path. Until then those views ignore taps and update() is
			// not called.
			backupHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					obServable.addObserver(HLBackUpPhotoActivity1.this);
					rlSelect.setOnClickListener(HLBackUpPhotoActivity1.this);
					rlLook.setOnClickListener(HLBackUpPhotoActivity1.this);
					tvBackUp.setOnClickListener(HLBackUpPhotoActivity1.this);
					// The regex matches one backslash, so a relative path written as "a\b" is
					// shown as "a/b".
					String src = backupPhotoPath.getRelativePath().replaceAll("\\\\", "/");
					tvBackUpPath.setText("" +src);

				}
			}, 1000);
			// On a worker thread, the destination is set to the disk's backup path only if the
			// service has none, so an existing destination is kept.
			ThreadManager.exec(new Runnable() {

				@Override
				public void run() {
					if (backupService.getDestFolder() == null) {

						backupService.setDestFolder(backupPhotoPath);
					}
				}
			});
		}
	};

	/**
	 * Builds a new 148 dp confirmation popup on each call, dims the window to half alpha, and
	 * restores full alpha on dismiss; Stop dismisses the popup and then stops the service.
	 */
	private void showStopBackupToastPopwindow() {
		View view = View.inflate(this, R.layout.stop_backup_dialog, null);
		toastStopBackupPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 148));
		toastStopBackupPopupWindow.setFocusable(true);
		toastStopBackupPopupWindow.setOutsideTouchable(true);
		// The background drawable lets the focusable popup close on an outside touch or on back.
		toastStopBackupPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		toastStopBackupPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
		toastStopBackupPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		toastStopBackupPopupWindow.showAtLocation(tvBackUp, Gravity.BOTTOM, 0, 0);
		TextView tvCancelDelete = (TextView) view.findViewById(R.id.tv_cancel_dialog);

		TextView tvStop = (TextView) view.findViewById(R.id.tv_stop);
		tvCancelDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toastStopBackupPopupWindow.dismiss();

			}
		});
		tvStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toastStopBackupPopupWindow.dismiss();
				backupService.stop();
			}
		});
	}

	/**
	 * Reuses the popup if one is alive; its onDismiss nulls the field, so the next call inflates a
	 * fresh view. The two buttons are routed to onClick on every call.
	 */
	private void showToAlbumSettingWindow() {
		if (settingBackUpPathPopwindow == null) {
			View settingView = View.inflate(HLBackUpPhotoActivity1.this, R.layout.no_set_backup_path_popwindow, null);
			settingBackUpPathPopwindow = new PopupWindow(settingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tvGoSetting = (TextView) settingView.findViewById(R.id.tv_go_setting);
			tvCancel_setting = (TextView) settingView.findViewById(R.id.tv_cancel);
		}
		settingBackUpPathPopwindow.setFocusable(true);
		settingBackUpPathPopwindow.setOutsideTouchable(true);
		settingBackUpPathPopwindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		settingBackUpPathPopwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
				settingBackUpPathPopwindow = null;
			}
		});
		settingBackUpPathPopwindow.setAnimationStyle(R.style.popwindow_anim_style);
		tvGoSetting.setOnClickListener(this);
		tvCancel_setting.setOnClickListener(this);
		// The isShowing check keeps the delayed message and an IDLE update from showing the prompt
		// twice.
		if (settingBackUpPathPopwindow != null && !settingBackUpPathPopwindow.isShowing()) {
			settingBackUpPathPopwindow.showAtLocation(tvBackUpPath, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * Opens the device folder browser over the shared view. Its height is the screen height minus
	 * the status bar top; for example, 1920 minus 72 gives 1848 px. The popup is created once and
	 * reused, but the adapter is rebuilt on each call, rooted at backupPhotoPath.
	 */
	private void showDevicePhotoAlbumPopwindw() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int screenHeigh = dm.heightPixels;
		final int height = screenHeigh - statusBarHeight;
		if (devicePhotoAlbumPopWindow == null) {
			devicePhotoAlbumPopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, height);
		}
		devicePhotoAlbumPopWindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		devicePhotoAlbumPopWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		devicePhotoAlbumPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		devicePhotoAlbumPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
				// Leaving the browser always turns checkbox mode off.
				hlPhotoListViewFileListAdapter.setCheckboxMode(false);
			}
		});
		devicePhotoAlbumPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		devicePhotoAlbumPopWindow.showAtLocation(rlSelect, Gravity.BOTTOM, 0, 0);
		tvTitlePop.setText(R.string.photo);
		hlPhotoListViewFileListAdapter = new HLDevicePhotoAlbumListFileListAdapter(backupPhotoPath, HLBackUpPhotoActivity1.this, tvTitle);
		lvAlbum.setAdapter(hlPhotoListViewFileListAdapter);
		showDeviceDefaultView();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		if (hlPhotoListViewFileListAdapter != null) {
			hlPhotoListViewFileListAdapter.setCheckboxMode(false);
		}
	}

	/**
	 * Runs on the UI thread after the album scan. The first call builds the picker adapter from
	 * scanAlbums with its Cancel and Backup handlers, and a later call while an adapter exists
	 * reloads it. The folders already mapped in the service are then pre-checked.
	 */
	private void loadLocalAlbum() {
		if (bakcupAdapter == null) {
			bakcupAdapter = new HLAlbumBackupAdapter(HLBackUpPhotoActivity1.this, scanAlbums, rlSelect);
			bakcupAdapter.setCancelOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					bakcupAdapter.setCheckboxMode(false);
					selectLocalPhotoAlbumPopwindow.dismiss();
				}
			});

			bakcupAdapter.setonBackUpClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With nothing checked, a toast asks for a selection and no mapping is
					// changed.
					if(bakcupAdapter.getCheckedList().isEmpty()){
						HLToastUtil.createToast(HLBackUpPhotoActivity1.this,getResources().getString(R.string.select_need_backup_album)).show();
						return ;
					}
					// The checked list becomes the service's mapping and a backup starts at once,
					// before the picker closes.
					backupService.setBackupMapping(bakcupAdapter.getCheckedList());
					backupService.bakcup();
					bakcupAdapter.setCheckboxMode(false);
					selectLocalPhotoAlbumPopwindow.dismiss();
				}
			});
			lvAlbum.setAdapter(bakcupAdapter);
		} else {
			bakcupAdapter.reloadData();
		}
		bakcupAdapter.setCheckboxMode(true);
		bakcupAdapter.addAllCheckedItem(backupService.getBackupFolders());
		showLocalDefaultView();
		// With the scan done, the loading area is hidden and the backup bar and list are shown.
		rlProgress.setVisibility(View.GONE);
		rlBackUpPop.setVisibility(View.VISIBLE);
		lvAlbum.setVisibility(View.VISIBLE);
		ivBackPop.setVisibility(View.GONE);
		tvTitlePop.setVisibility(View.GONE);
	}

	/**
	 * Opens the album picker over the shared view in loading state, using the same full-height
	 * calculation as the device browser. The album scan runs on a worker thread and its result is
	 * handed to loadLocalAlbum on the UI thread.
	 */
	private void showAlbumLoadingPopwindow() {
		showLocalDefaultView();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int screenHeigh = dm.heightPixels;
		tvTitlePop.setText(R.string.select_need_backup_album);
		// The backup bar stays hidden until the album list is loaded.
		rlBackUpPop.setVisibility(View.GONE);
		final int height = screenHeigh - statusBarHeight;
		if (selectLocalPhotoAlbumPopwindow == null) {
			selectLocalPhotoAlbumPopwindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, height);
		}
		selectLocalPhotoAlbumPopwindow.setFocusable(true);
		selectLocalPhotoAlbumPopwindow.setOutsideTouchable(true);
		selectLocalPhotoAlbumPopwindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		selectLocalPhotoAlbumPopwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (bakcupAdapter != null) {
					bakcupAdapter.setCheckboxMode(false);
				}
				backgroundAlpha(1f);
				// Clearing both fields means each new opening builds a fresh popup and adapter.
				selectLocalPhotoAlbumPopwindow = null;
				bakcupAdapter = null;
			}
		});
		selectLocalPhotoAlbumPopwindow.setAnimationStyle(R.style.popwindow_anim_style);
		selectLocalPhotoAlbumPopwindow.showAtLocation(rlSelect, Gravity.BOTTOM, 0, 0);
		ivLoading.setImageResource(R.drawable.backup_loading);
		// The animation is read from the loading view's background, so that background must be an
		// AnimationDrawable or the cast fails.
		anim = (AnimationDrawable) ivLoading.getBackground();
		anim.start();
		ThreadManager.exec(new Runnable() {

			@Override
			public void run() {
				scanAlbums = backupService.scanAlbums();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadLocalAlbum();
					}


				});
			}
		});
	}

	/**
	 * Builds a non-touchable 67 dp loading strip only once; the window is dimmed and the animation
	 * started at creation, and dismissing restores full alpha and stops the animation.
	 */
	private void initLoadingProgressPopwindow() {

		if (loadingPopwindw == null) {
			View view = View.inflate(this, R.layout.logging_in_popwindow, null);
			ImageView ivLoading = (ImageView) view.findViewById(R.id.iv_loading);
			TextView tvLoading = (TextView) view.findViewById(R.id.tv_loadingmsg);
			tvLoading.setText(R.string.loading);
			ivLoading.setImageResource(R.drawable.backup_loading);
			final AnimationDrawable loadingAnim = (AnimationDrawable) ivLoading.getBackground();
			loadingPopwindw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 67));
			loadingPopwindw.setFocusable(false);
			loadingPopwindw.setOutsideTouchable(false);
			loadingPopwindw.setTouchable(false);
			loadingPopwindw.setBackgroundDrawable(new BitmapDrawable());
			backgroundAlpha(0.5f);
			loadingPopwindw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					backgroundAlpha(1f);
					loadingAnim.stop();
				}
			});
			loadingPopwindw.setAnimationStyle(R.style.popwindow_anim_style);
			loadingAnim.start();
		}
	}

	/**
	 * After 500 ms this shows the loading strip if it exists and disables the main controls.
	 * hideLoading uses the same delay on the same handler, so a hide posted after a show runs
	 * after it.
	 */
	private void showLoading() {
		backupHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (loadingPopwindw != null && !loadingPopwindw.isShowing()) {
					loadingPopwindw.showAtLocation(tvBackUpPath, Gravity.BOTTOM, 0, 0);
				}
				rlSelect.setEnabled(false);
				tvBackUp.setEnabled(false);
				toggle.setEnabled(false);
				rlLook.setEnabled(false);
			}
		}, 500);

	}

	private void hideLoading() {
		backupHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (loadingPopwindw != null && loadingPopwindw.isShowing()) {
					loadingPopwindw.dismiss();
				}
				rlSelect.setEnabled(true);
				tvBackUp.setEnabled(true);
				toggle.setEnabled(true);
				rlLook.setEnabled(true);
			}
		}, 500);

	}

	/**
	 * Hides the browser header and turns on the adapter's checkbox mode.
	 */
	public void showEditView() {
		tvTitlePop.setVisibility(View.GONE);
		ivEdit.setVisibility(View.GONE);
		ivBackPop.setVisibility(View.GONE);
		hlPhotoListViewFileListAdapter.setCheckboxMode(true);
	}

	public void showDotEditView() {
		ivBackPop.setVisibility(View.GONE);
		tvTitlePop.setVisibility(View.GONE);
		ivEdit.setVisibility(View.GONE);
	}

	/**
	 * Restores the browser header and turns checkbox mode off; the adapter must already exist.
	 */
	public void showDefaultView() {
		ivBackPop.setVisibility(View.VISIBLE);
		tvTitlePop.setVisibility(View.VISIBLE);
		ivEdit.setVisibility(View.VISIBLE);
		hlPhotoListViewFileListAdapter.setCheckboxMode(false);
	}

	/**
	 * Back closes or climbs the device browser first, is refused while a manual backup is running,
	 * and otherwise finishes the activity. The first two branches return without calling super, so
	 * the default back handling does not start.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (devicePhotoAlbumPopWindow != null && devicePhotoAlbumPopWindow.isShowing()) {
				if (hlPhotoListViewFileListAdapter != null && hlPhotoListViewFileListAdapter.hasParent()) {
					hlPhotoListViewFileListAdapter.backToParent();
				}else {
					devicePhotoAlbumPopWindow.dismiss();
                }
				return false;
			}else if (backupInfo.getStatus() == BackupStatus.BACKING&&!backupInfo.isAuto()) {
				ToastUtils.showToast(this, getResources().getString(R.string.back_state_running2));
				return false;
			}else{
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Dims or restores the activity window; each popup sets 0.5 when shown and 1 when dismissed.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; //0.0-1.0
		getWindow().setAttributes(lp);
	}

}
