/*
 * Copies one mounted disk of the current NAS device onto another: the user picks a source and a
 * target disk in popup lists, starts a full or incremental copy, can stop it, and can browse the
 * backup folder over SMB. onResume checks the phone's connection permissions, restores the
 * incremental toggle, warns when fewer than two disks are mounted and starts a Timer that polls
 * copy status. Each poll reply is posted to the main-thread handler, which parses the JSON and
 * updates the progress, button, date and path views. The texts of tvNeedDiskName and
 * tvTargetDiskName are exactly what diskCopy receives. isStopBackup, isOnclickStopBackup and the
 * static isNewDiskCopy carry start/stop state between clicks, requests and polls, and firmware
 * version code 28 or more is needed for incremental copy, stopping, size-based progress and the
 * backup browser.
 */
package com.allarel.activity;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.adapter.HLDevicePhotoAlbumListFileListAdapter;
import com.allarel.global.GlobalContent;
import com.allarel.utils.TimeChange;
import com.allarel.utils.ToastUtils;
import com.allarel.view.ToggleView;
import com.allarel.view.ToggleView.OnToggleStateChangeListener;
import com.calberio.HlinkCallBack;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.adapter.HLBaseAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.SMBFileItem;
import com.calberio.nassdk.utils.DensityUtil;
import com.calberio.nassdk.utils.NetWorkUtils;
import com.calberio.nassdk.utils.PrefUtils;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalPartnerActivity1 extends BaseActivity implements OnClickListener{
	/**
	 * Message code whose list of disks replaces the adapter of the current disk ListView.
	 */
	protected static final int RESET_DATA_BACKUP = 0;
	/**
	 * Message code for a copy-status reply; msg.obj holds the DeviceResponse from getDiskCopyInfo.
	 */
	protected static final int RESET_DATA1 = 1;
	private ImageView ivBack;
	private TextView tvDate;
	private ImageView ivAnim;
	private AnimationDrawable anim;
	private RotateAnimation rotateAnimation;
	private TextView tvCopy;
	private ToggleView toggleView;
	/**
	 * True while polls report a running copy; on newer firmware a tap on tvCopy then opens the
	 * stop confirmation instead of starting a copy.
	 */
	private boolean isStopBackup = false;
	/**
	 * Set when the user confirmed a stop, so the finished status shows the stop text instead of
	 * the end text.
	 */
	private boolean isOnclickStopBackup = false;
	private ImageView ivBack1;
	private PopupWindow rootDevicePopWindow;
	private TextView tvCopy1;
	private TextView tvTitle1;
	private TextView tvCopy2;
	private TextView tvTitle2;
	private ImageView ivBack2;
	private ListView lvDevice;
	private RelativeLayout rlNeedBackupDisk;
	private RelativeLayout rlTargetBackupDisk;
	private RelativeLayout rlLookbackup;
	/**
	 * Static, so the chosen source disk outlives this activity instance and serves as a name
	 * fallback in later status replies.
	 */
	private static Disk srcDisk;
	private PopupWindow targetDevicePopWindow;
	private static Disk targetDisk;
	private TextView tvProgress;
	private TextView tvTargetDiskName;
	private TextView tvNeedDiskName;
	private PopupWindow backupFileItemsPopWindow;
	private NasDevice nas;
	private TextView tvGoSetting;
	private TextView tvCancel_setting;
	private TextView tvBackupPath;
	/**
	 * Static flag set after a start request succeeds and cleared once the finished status has been
	 * handled, so the end or error toast appears for that one copy, not on every later poll.
	 */
	private static boolean isNewDiskCopy = false;
	private PopupWindow settingBackUpPathPopwindow;
	private PopupWindow diskSizeShortToastPopWindow;
	/**
	 * Last destination path reported by the device; null until a status reply carries dest_path,
	 * and while null the browse button only shows a toast.
	 */
	private String dest;
	private String lastTime;
	private SelectRootDeviceAdapter selectRootDeviceAdapter;
	/**
	 * Mounted disks minus the chosen source; null until a source is confirmed, and the target
	 * picker refuses to open until then.
	 */
	private List<Disk> disks;

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public List<Disk> getDisks() {
		return disks;
	}

	public void setDisks(List<Disk> disks) {
		this.disks = disks;
	}

	/**
	 * Created without a Looper while the activity is constructed, so it runs on the main thread;
	 * the Timer thread and request callbacks post here to touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESET_DATA_BACKUP:
				List<Disk> list = (List<Disk>)msg.obj;
				selectRootDeviceAdapter = new SelectRootDeviceAdapter(list, DigitalPartnerActivity1.this);
				lvDevice.setAdapter(selectRootDeviceAdapter);
				break;
			case RESET_DATA1:
				DeviceResponse deviceInfo = (DeviceResponse)msg.obj;
				JSONObject json;
				try {
					json = new JSONObject(deviceInfo.getResult());
					String src = null;
					String dest = null;
					// Names come from the reply when it has both keys, otherwise from the static
					// disks chosen in this process, otherwise from the names saved by the pickers,
					// with an empty string as default.
					if(json.has("src")&&json.has("dest")){
						src = json.getString("src");
						dest = json.getString("dest");
					}else if(srcDisk!=null&&targetDisk!=null){
						src = srcDisk.getName();
						dest = targetDisk.getName();
					}else{
						src = PrefUtils.getString(DigitalPartnerActivity1.this, "src_name", "");
						dest = PrefUtils.getString(DigitalPartnerActivity1.this, "target_name", "");
					}
					// getInt and getLong throw JSONException when a key is absent, so a reply
					// missing any of these fields skips the rest of the update, including the
					// status handling.
					int progress = json.getInt("progress");
					int rate = json.getInt("rate");
					int status = json.getInt("status");
					long total = json.getLong("total");
					long copyed = json.getLong("copyed");
					int error = json.getInt("error");
					String btime = null;
					// dest_path is stored whatever the status, so the browser can open as soon as
					// any reply has carried it.
					if(json.has("dest_path")){
						String dest_path = json.getString("dest_path");
						setDest(dest_path);
						if(dest_path!=null){
							tvBackupPath.setVisibility(View.VISIBLE);
							tvBackupPath.setText(dest_path);
						}	
					}
					// btime is stored here but shown in tvDate only for the not-started and
					// finished states.
					if(json.has("btime")){
						btime = json.getString("btime");
						if(btime!=null){
							setLastTime(btime);
						}	
					}
					// Status 0 is not started, 1 running and 2 finished; any other value changes
					// nothing beyond the path and time above.
					switch (status) {
					case 0://未开始
						// No copy is running, so polling stops until onResume or a new backup
						// restarts it.
						if(timer!=null){
							timer.cancel();
						}							
						tvProgress.setVisibility(View.GONE);
						if(btime!=null){
							tvDate.setText(getResources().getString(R.string.last_backip_time)+btime);
						}
						break;
					case 1://进行中
						startRotateAnim();
						tvProgress.setVisibility(View.VISIBLE);
						// Newer firmware reports copied and total bytes and supports stopping, so
						// the button offers stop; older firmware shows percent and rate and the
						// button only reads as busy. Example: progress 40 and rate 12 on old
						// firmware give the backuping text followed by "40% / 12MB/s".
						if(nas!=null&&nas.getVersionCode()>=28){//可以获取拷贝的文件大小
							tvProgress.setText(getResources().getString(R.string.backuping)+progress+"%("+TimeChange.getNetFileSizeDescription(copyed)+"/"+TimeChange.getNetFileSizeDescription(total)+")");	
							tvCopy.setText(getResources().getString(R.string.stop_backup));
						}else{//隐藏停止备份功能
							tvProgress.setText(getResources().getString(R.string.backuping)+progress+"% / "+rate+"MB/s");
							tvCopy.setText(getResources().getString(R.string.backuping));
						}
						// Keeps later tvCopy taps on the stop path for as long as polls report a
						// running copy.
						isStopBackup = true;
						// Overwrites the picker text with the names resolved above, so the views
						// and any next diskCopy match the copy in progress.
						if(src!=null&&dest!=null){
							tvNeedDiskName.setText(src);
							tvTargetDiskName.setText(dest);
						}
						break;
					case 2://结束
						stopRotateAnim();
						// Each view is set twice in a row; only the second text of each pair stays
						// visible.
						tvCopy.setText(getResources().getString(R.string.backup_end));//拷贝完成
						tvCopy.setText(getResources().getString(R.string.backup_the));//继续拷贝
						tvProgress.setText(getResources().getString(R.string.backup_end));					
						tvProgress.setText(getResources().getString(R.string.backup_no));
						// Copy finished, so polling stops.
						if(timer!=null){
							timer.cancel();
						}
						if(btime!=null){
							tvDate.setText(getResources().getString(R.string.last_backip_time)+btime);
						}
						isStopBackup = false;
						// Error toasts show only for a copy started from this screen; codes 15 and
						// 10 each return early, so the path and stop-text updates below are
						// skipped for that reply.
						if(isNewDiskCopy){
							if(error==15){
								ToastUtils.showToast(DigitalPartnerActivity1.this, getResources().getString(R.string.target_disk_space_is_insufficient));// 内存空间不足
								isNewDiskCopy = false;
								return;
							}else if(error==10){
								ToastUtils.showToast(DigitalPartnerActivity1.this, getResources().getString(R.string.path_error));// 源目录或者目标目录有误
								isNewDiskCopy = false;
								return;
							}
						}
						// Reached only when neither error above ended the branch; clearing the
						// flag makes the end toast show once.
						if(isNewDiskCopy){
							ToastUtils.showToast(DigitalPartnerActivity1.this, getResources().getString(R.string.backup_end));// 备份完成
							isNewDiskCopy = false;
						}
						if(getDest()!=null){
							tvBackupPath.setVisibility(View.VISIBLE);
							tvBackupPath.setText(getDest());	
						}
						// A user-confirmed stop replaces the progress text set above.
						if(isOnclickStopBackup){
							tvProgress.setText(getResources().getString(R.string.stop_backup));
						}
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}								
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Current polling timer; replaced by each getDiskCopyInfo call and cancelled by a finished or
	 * not-started status and by onPause.
	 */
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
		setContentView(R.layout.activity_digital_partner1);
		// Read once; every later call in this screen uses this device, while polling reads
		// GlobalContent's current device.
		nas = SingletonSetting.getInstance().getCurrentDevice();
		initView();
	}	
	
	/**
	 * Polls the device for copy status: first request after 1 s, then every 3 s, on the Timer's
	 * own thread. Any earlier timer is cancelled first so only one poll loop runs, since onResume
	 * and every successful backup() both call this. Failed or throwing requests are ignored and
	 * polling continues; the loop stops when a status of 0 or 2 arrives or the screen pauses.
	 */
	protected void getDiskCopyInfo() {
		if(timer!=null){
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so the reply is handed to the handler instead of
				// touching views here.
				GlobalContent.getInstance().getCurrentDevice().getDiskCopyInfo(new DeviceRequestCallback() {
					@Override
					public void success(DeviceResponse result) {
						Message msg = handler.obtainMessage(RESET_DATA1, result);
						handler.sendMessage(msg);
					}
					@Override
					public void exception(ApiException e) {
						
					}
					@Override
					public void error(ApiError error) {
						
					}
				});
			}
		},1*1000, 3*1000);
	}	

	/**
	 * 初始化界面
	 */
	private void initView() {
		// Looks up the main views and routes their taps to onClick; must run after setContentView.
		tvCopy = (TextView)findViewById(R.id.tv_copy);
		ivBack = (ImageView)findViewById(R.id.iv_back);
		tvDate = (TextView)findViewById(R.id.tv_date);
		ivAnim = (ImageView)findViewById(R.id.iv_anim);
		toggleView = (ToggleView)findViewById(R.id.toggleView);
		rlNeedBackupDisk = (RelativeLayout)findViewById(R.id.rl_need_backup_disk);
		rlTargetBackupDisk = (RelativeLayout)findViewById(R.id.rl_target_backup_disk);
		rlLookbackup = (RelativeLayout)findViewById(R.id.rl_look_backup);
		tvProgress = (TextView)findViewById(R.id.tv_progress);
		tvTargetDiskName = (TextView)findViewById(R.id.tv_target_disk_name);
		tvNeedDiskName = (TextView)findViewById(R.id.tv_need_disk_name);
		tvBackupPath = (TextView)findViewById(R.id.tv_backup_path);
		
		tvCopy.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		rlNeedBackupDisk.setOnClickListener(this);
		rlTargetBackupDisk.setOnClickListener(this);
		rlLookbackup.setOnClickListener(this);
		// The frame animation is the ImageView's background drawable; startRotateAnim and
		// stopRotateAnim act on it and do nothing if it is null.
		anim = (AnimationDrawable) ivAnim.getBackground();
		toggleView.setOnToggleStateLinstener(new OnToggleStateChangeListener() {
			@Override
			public void onToggleState(boolean isOpen) {
				// Older firmware cannot do incremental copies, so the toggle is forced back off
				// and nothing is saved.
				if(nas!=null&&nas.getVersionCode()>=28){
					// Saved both in the shared settings and in preferences; onResume restores the
					// toggle from the preference.
					SingletonSetting.getInstance().setIncrementalBackup(isOpen);  //记录当前是增量备份还是全量备份
					PrefUtils.putBoolean(DigitalPartnerActivity1.this, "isIncrementalBackup", isOpen);	
				}else{
					ToastUtils.showToast(DigitalPartnerActivity1.this, getResources().getString(R.string.please_update_new_firmware));
					toggleView.setToggleState(false);
				}			
			}
		});
		// The backup browser entry is hidden on firmware below 28.
		if(nas!=null&&nas.getVersionCode()>=28){
			rlLookbackup.setVisibility(View.VISIBLE);
		}else{
			rlLookbackup.setVisibility(View.GONE);
		}			
	}

	private void showGotoSelectDiskPopwindow() {
		// The window is reused while it exists; its dismiss listener nulls it, so the next call
		// inflates a fresh layout. Its two buttons go through onClick as tv_go_setting and
		// tv_cancel.
		if(settingBackUpPathPopwindow==null){
			View view1 = View.inflate(this, R.layout.no_set_backup_path_popwindow, null);
			settingBackUpPathPopwindow = new PopupWindow(view1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tvGoSetting = (TextView) view1.findViewById(R.id.tv_go_setting);
			tvCancel_setting = (TextView) view1.findViewById(R.id.tv_cancel);
			TextView tvDest1 = (TextView) view1.findViewById(R.id.tv_dest1);
			TextView tvDest2 = (TextView) view1.findViewById(R.id.tv_dest2);
			tvDest1.setText(getResources().getString(R.string.current_no_set_backup_path_disk));
			tvDest2.setText(getResources().getString(R.string.if_set_up_disk));
			tvGoSetting.setText(getResources().getString(R.string.to_choose));
		}		
		settingBackUpPathPopwindow.setFocusable(true);
		settingBackUpPathPopwindow.setOutsideTouchable(true);
		settingBackUpPathPopwindow.setBackgroundDrawable(new BitmapDrawable());
		// Dims the screen behind the popup; the dismiss listener restores full opacity.
		backgroundAlpha(0.5f);
		settingBackUpPathPopwindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);	
				settingBackUpPathPopwindow = null;
			}
		});
		settingBackUpPathPopwindow.setAnimationStyle(R.style.popwindow_anim_style);
		tvGoSetting.setOnClickListener(this);
		tvCancel_setting.setOnClickListener(this);
		
		if(settingBackUpPathPopwindow != null && !settingBackUpPathPopwindow.isShowing()){
			settingBackUpPathPopwindow.showAtLocation(ivBack, Gravity.BOTTOM, 0, 0);
		}
	}

	private void showDiskSizeShortToastPopwindow(List<Disk> disks) {
		// Built anew on each call, even when one is already showing.
		View view = View.inflate(this, R.layout.show_digital_partner_toast_popwindow, null);
		diskSizeShortToastPopWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		diskSizeShortToastPopWindow.setFocusable(true);
		diskSizeShortToastPopWindow.setOutsideTouchable(true);
		diskSizeShortToastPopWindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		diskSizeShortToastPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1.0f);
				diskSizeShortToastPopWindow = null;
			}
		});
		diskSizeShortToastPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		if(diskSizeShortToastPopWindow != null && !diskSizeShortToastPopWindow.isShowing()){
			diskSizeShortToastPopWindow.showAtLocation(ivBack, Gravity.BOTTOM, 0, 0);
		}
		TextView tvKnow = (TextView) view.findViewById(R.id.tv_know);
		TextView tv_toast_desc = (TextView) view.findViewById(R.id.tv_toast_desc);
		// The message embeds the mounted disk count, for example 1 when only one disk is mounted.
		tv_toast_desc.setText(getResources().getString(R.string.current_one_disk)+"("+disks.size()+")"+getResources().getString(R.string.current_one_disk2));
		tvKnow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				diskSizeShortToastPopWindow.dismiss();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back://后退到上一个界面
			finish();			
			break;
		case R.id.rl_need_backup_disk://选择备份根目录
			// Confirming a source disk is the only path that fills disks for the target picker.
			selectRootDisk();
			break;
		case R.id.rl_target_backup_disk://选择目标位置（目标设备）
			// The target list exists only after a source was confirmed.
			List<Disk> listDisks = getDisks();
			if(listDisks!=null){
				showSelectTargetDevicePopWindow(listDisks);
			}else{
				ToastUtils.showToast(this, getResources().getString(R.string.please_select_root_disk));
			}
			break;
		case R.id.rl_look_backup://查看备份文件
			// Null until a status reply has carried dest_path.
			FileItem backupFileItems = getBackupFileItems();
			if(backupFileItems==null){
				ToastUtils.showToast(this, getResources().getString(R.string.please_check_backup_file));
				return;
			}
			showBackupFileItemsPopwindow(backupFileItems);
			break;
		case R.id.tv_cancel:
			if(settingBackUpPathPopwindow!=null){
				settingBackUpPathPopwindow.dismiss();
			}
			break;
		case R.id.tv_go_setting:
			if(settingBackUpPathPopwindow!=null){
				settingBackUpPathPopwindow.dismiss();
			}	
			// Closes the prompt and opens the source picker directly.
			selectRootDisk();
			break;
		case R.id.tv_copy://开始复制
			if (nas != null) {
				// The disk list is fetched off the main thread; the checks below run on the main
				// thread because they read and change views.
				ThreadManager.exec(new Runnable() {
					@Override
					public void run() {
						nas.getMountedDisk(new HlinkCallBack() {
							@Override
							public void success(Object result) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										List<Disk> disks = (List<Disk>) result;
										// Fewer than two mounted disks cannot form a source and
										// target pair, so only the warning shows.
										if(disks.size()<=1){//显示提示框，源硬盘不能少于2个
											showDiskSizeShortToastPopwindow(disks);
										}else if(tvNeedDiskName.getText().toString().startsWith("/")&&tvTargetDiskName.getText().toString().startsWith("/")){
											int backupType = 0;
											// Only newer firmware honours the toggle and the stop
											// path; older firmware always sends copy type 0 and
											// shows the busy text at once.
											if (nas.getVersionCode() >= 28) {	
												// isStopBackup true means the last poll saw a
												// running copy, so the tap asks to stop instead.
												if(!isStopBackup){//点击的是备份
													if(toggleView.getToggleState()){
														backupType =  1;//增量备份
													}else{
														backupType =  0;//全量备份
													}
												}else{//点击的是停止备份
													showStopBackupPopwindow();//显示停止备份的确认框
													return;
												}
											} else {
												tvCopy.setText(getResources().getString(R.string.backuping));
											}
											// Saves the last reported destination path, which may
											// still be null, before the request.
											PrefUtils.putString(DigitalPartnerActivity1.this, "tvTargetDiskName", getDest());
											// A fresh start clears any earlier stop so the next
											// finished status shows the normal end text.
											isOnclickStopBackup = false;
											backup(backupType);	
										}else if(tvNeedDiskName.getText().toString().startsWith("/")&&!tvTargetDiskName.getText().toString().startsWith("/")){
											ToastUtils.showToast(DigitalPartnerActivity1.this, getResources().getString(R.string.please_select_target_disk));
										}else{
											showGotoSelectDiskPopwindow();
										}
									}
								});									
							}

							@Override
							public void exception(Exception e) {
							}

							@Override
							public void error(Object error) {
							}
						}, false);
					}
				});
			}
			break;
		case R.id.iv_back_pop:
			// Steps the browser up one folder, or closes it at the top level; onKeyDown does the
			// same for the back key.
			if(backupFileItemsPopWindow.isShowing()){
				if (hlBackupFileItemListAdapter != null && hlBackupFileItemListAdapter.hasParent()) {
					hlBackupFileItemListAdapter.backToParent();
				} else {
					backupFileItemsPopWindow.dismiss();
				}
			}
			break;
		case R.id.iv_edit:
			// Switches the browser list into selection mode; dismissing the browser switches it
			// off again.
			hlBackupFileItemListAdapter.setCheckboxMode(true);
			break;
		default:
			break;
		}
	}

	/**
	 * 显示停止备份的确认框
	 */
	private void showStopBackupPopwindow() {
		View view = View.inflate(this, R.layout.stop_backup_dialog, null);
		// A new 148 dp tall window on every call.
		toastStopBackupPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 148));
		toastStopBackupPopupWindow.setFocusable(true);
		toastStopBackupPopupWindow.setOutsideTouchable(true);
		toastStopBackupPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		toastStopBackupPopupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1);
			}
		});
		toastStopBackupPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		toastStopBackupPopupWindow.showAtLocation(tvCopy, Gravity.BOTTOM, 0, 0);	
		TextView tvCancelDelete = (TextView) view.findViewById(R.id.tv_cancel_dialog);
		TextView tvStop = (TextView) view.findViewById(R.id.tv_stop);
		
		tvCancelDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toastStopBackupPopupWindow.dismiss();
			}
		});
		tvStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flags change before the request: isStopBackup false makes the next tap start a
				// copy, and isOnclickStopBackup makes the finished status show the stop text;
				// onBackupRequestFailed undoes both if the request fails.
				toastStopBackupPopupWindow.dismiss();
				isOnclickStopBackup = true;
				isStopBackup = false;
				// Type 10 is the stop request, which backup and onBackupRequestFailed treat apart
				// from copy types 0 and 1.
				backup(10);//停止备份
			}
		});
	}

	protected void backup(int backupType) {
		// Source and target are the texts of the two name views, not the Disk objects, so names
		// restored from a status reply are sent as they stand.
		nas.diskCopy(tvNeedDiskName.getText().toString(), tvTargetDiskName.getText().toString(), backupType,new DeviceRequestCallback() {
			@Override
			public void success(DeviceResponse response) {
				// Restarts polling so the new state shows; a start request sets isNewDiskCopy so
				// the finished toast appears, while a stop request clears it.
				getDiskCopyInfo();	
				 isNewDiskCopy = backupType != 10;
			}		
			@Override
			public void exception(ApiException e) {
				// Both failure callbacks share one handler that reverts the UI on the main thread.
				onBackupRequestFailed(backupType);
			}
			@Override
			public void error(ApiError error) {
				onBackupRequestFailed(backupType);
			}
		});		
	}

	private void onBackupRequestFailed(final int backupType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A failed stop leaves the copy running, so the stop state is restored; a failed
				// start returns the button to its start text.
				if(backupType==10){
					isStopBackup = true;
					isOnclickStopBackup = false;
				}else{
					tvCopy.setText(getResources().getString(R.string.backup_the));
				}
				ToastUtils.showToast(DigitalPartnerActivity1.this, getResources().getString(R.string.network_is_error));
			}
		});
	}
	
	
	/**
	 * Adapter of the backup browser; null until the browser is first opened, and replaced on each
	 * opening.
	 */
	private HLDevicePhotoAlbumListFileListAdapter hlBackupFileItemListAdapter;
	private PopupWindow toastStopBackupPopupWindow;
	
	private void showBackupFileItemsPopwindow(FileItem backupFileItems) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The visible frame's top is taken as the status bar height, and the browser fills the
		// rest of the screen, e.g. 1920 - 63 = 1857 px.
		int statusBarHeight = frame.top;
		
		int screenHeigh = dm.heightPixels;
		int height = screenHeigh - statusBarHeight;
		
		View view = View.inflate(this, R.layout.photo_album_popwindow, null);
		ListView lvAlbum = (ListView) view.findViewById(R.id.lv_album);
		RelativeLayout rlProgress = (RelativeLayout) view.findViewById(R.id.rl_progress);
		ImageView ivBackPop = (ImageView) view.findViewById(R.id.iv_back_pop);
		TextView tvTitlePop = (TextView) view.findViewById(R.id.tv_title_pop);
		ImageView ivEdit = (ImageView) view.findViewById(R.id.iv_edit);
		RelativeLayout rlBackUpPop = (RelativeLayout) view.findViewById(R.id.rl_backup_pop);
		
		// Both icons route to the onClick cases iv_edit and iv_back_pop.
		ivEdit.setOnClickListener(this);
		ivBackPop.setOnClickListener(this);
		// The window is built only once. Later calls reuse this window with their new view.
		if(backupFileItemsPopWindow==null){
			backupFileItemsPopWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, height);
		}else{
			backupFileItemsPopWindow.setContentView(view);
		}
		
		// Unlike the other popups this one is not made focusable; the back key for it is handled
		// in onKeyDown.
		backupFileItemsPopWindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		// setSoftInputMode replaces the whole mode, so only ADJUST_RESIZE remains after the second
		// call.
		backupFileItemsPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		backupFileItemsPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		backupFileItemsPopWindow.setOnDismissListener(new OnDismissListener() {		
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
				// Leaving the browser always drops selection mode.
				hlBackupFileItemListAdapter.setCheckboxMode(false);
			}
		});
		backupFileItemsPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		backupFileItemsPopWindow.showAtLocation(rlLookbackup, Gravity.BOTTOM, 0, 0);
		tvTitlePop.setText(R.string.backuped);
		// tvDate is handed to the adapter along with the root folder.
		hlBackupFileItemListAdapter = new HLDevicePhotoAlbumListFileListAdapter(backupFileItems, this, tvDate);
		lvAlbum.setAdapter(hlBackupFileItemListAdapter);
		
		rlProgress.setVisibility(View.GONE);
		ivBackPop.setVisibility(View.VISIBLE);
		tvTitlePop.setVisibility(View.VISIBLE);
		ivEdit.setVisibility(View.VISIBLE);
		lvAlbum.setVisibility(View.VISIBLE);
		rlBackUpPop.setVisibility(View.GONE);
		hlBackupFileItemListAdapter.setCheckboxMode(false);
	}
	
	private FileItem getBackupFileItems() {
		List<FileItem> list = new ArrayList<FileItem>();
		String path = getDest();
		if(path==null) return null;
		if (!path.startsWith("smb://")) {
			path = "smb://" + nas.getHost() + path;
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		// Credentials come from the shared settings.
		FileItem item = new SMBFileItem(path, nas.getHost(), SingletonSetting.getInstance().getUserName(), SingletonSetting.getInstance().getPassWord());
		return item;
	}

	/**
	 * Screen height minus status bar, the same figure the backup browser computes, used for both
	 * disk pickers.
	 */
	private int getPopwindowHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect frame = new Rect();  
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
		int statusBarHeight = frame.top;
		int screenHeigh = dm.heightPixels;
		int height = screenHeigh - statusBarHeight;
		return height;
	}

	//选择备份根目录
	private void selectRootDisk() {//获取硬盘信息，显示硬盘选择窗口
		// Does nothing without a device; failures and exceptions are ignored, so no picker opens
		// then.
		if (nas != null) {
			ThreadManager.exec(new Runnable() {
				@Override
				public void run() {
					nas.getMountedDisk(new HlinkCallBack() {
						@Override
						public void success(Object result) {
							List<Disk> disks = (List<Disk>) result;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The picker views are built on the main thread.
									showSelectRootDevicePopWindow(disks);
								}
							});
						}
						@Override
						public void exception(Exception e) {
						}
						@Override
						public void error(Object error) {
						}
					}, false);
				}
			});
		}	
	}

	private void showSelectRootDevicePopWindow(List<Disk> disks) {
		View view = View.inflate(this, R.layout.popwindow_root_device, null);
		// lvDevice is shared with the target picker; each opening reassigns it, and the OK
		// handlers read its adapter at the moment they are tapped.
		tvCopy1 = (TextView) view.findViewById(R.id.tv_copy);
		tvTitle1 = (TextView) view.findViewById(R.id.tv_title);
		ivBack1 = (ImageView) view.findViewById(R.id.iv_back);
		lvDevice = (ListView) view.findViewById(R.id.lv_device);
		tvTitle1.setText(R.string.root_device);
		rootDevicePopWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, getPopwindowHeight());
		rootDevicePopWindow.setFocusable(true);
		rootDevicePopWindow.setOutsideTouchable(true);
		rootDevicePopWindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		rootDevicePopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1.0f);
				rootDevicePopWindow = null;
			}
		});
		tvCopy1.setText(getResources().getString(R.string.ok));
		tvCopy1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectRootDeviceAdapter adapter = (SelectRootDeviceAdapter) lvDevice.getAdapter();
				List<Disk> checkedList = adapter.getCheckedList();
				// Exactly one disk must be checked; otherwise a toast asks for a source and the
				// picker stays open.
				if(checkedList.size()!=1){
					ToastUtils.showToast(DigitalPartnerActivity1.this, getResources().getString(R.string.plause_select_source_disk));
					return;
				}
				srcDisk = checkedList.get(0);
				tvNeedDiskName.setText(srcDisk.getName());	
				// Saved so later status replies can fall back to it.
				PrefUtils.putString(DigitalPartnerActivity1.this, "src_name", srcDisk.getName());	
				List<Disk> list = adapter.getList();
				// The source is removed from the list, e.g. [A, B, C] with B picked leaves [A, C]
				// for the target picker.
				list.remove(srcDisk);
				setDisks(list);
				rootDevicePopWindow.dismiss();
			}
		});
		ivBack1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rootDevicePopWindow.dismiss();
			}
		});
		rootDevicePopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		rootDevicePopWindow.showAtLocation(tvCopy, Gravity.BOTTOM, 0, 0);
		// The adapter is set after the window is shown; row taps inside the adapter handle
		// selection.
		lvDevice.setAdapter(new SelectRootDeviceAdapter(disks,this));
		lvDevice.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	//选择目标需要备份的硬盘的位置
	protected void showSelectTargetDevicePopWindow(List disk) {
		View view = View.inflate(this, R.layout.popwindow_root_device, null);
		tvCopy2 = (TextView) view.findViewById(R.id.tv_copy);
		tvTitle2 = (TextView) view.findViewById(R.id.tv_title);
		ivBack2 = (ImageView) view.findViewById(R.id.iv_back);
		lvDevice = (ListView) view.findViewById(R.id.lv_device);
		tvTitle2.setText(R.string.target_device);
		tvCopy2.setText(getResources().getString(R.string.ok));
		
		// Same height as the source picker.
		targetDevicePopWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, getPopwindowHeight());
		targetDevicePopWindow.setFocusable(true);
		targetDevicePopWindow.setOutsideTouchable(true);
		targetDevicePopWindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		targetDevicePopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1.0f);
			}
		});
		targetDevicePopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		targetDevicePopWindow.showAtLocation(tvCopy2, Gravity.BOTTOM, 0, 0);
		
		tvCopy2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {//必须且只能选择一个硬盘
				SelectRootDeviceAdapter adapter = (SelectRootDeviceAdapter) lvDevice.getAdapter();
				List<Disk> checkedList = adapter.getCheckedList();
				if(checkedList.size()!=1){
					ToastUtils.showToast(DigitalPartnerActivity1.this, getResources().getString(R.string.plause_select_target_disk));
					return;
				}
				// Unlike the source picker, the window closes before the choice is stored.
				targetDevicePopWindow.dismiss();
				targetDisk = checkedList.get(0);	
				tvTargetDiskName.setText(targetDisk.getName());	
				// Saved as the last fallback for target names in status replies.
				PrefUtils.putString(DigitalPartnerActivity1.this, "target_name", targetDisk.getName());	
			}
		});
		ivBack2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				targetDevicePopWindow.dismiss();
			}
		});
		// The raw list matches HLBaseAdapter's constructor; each row casts its item to Disk.
		lvDevice.setAdapter(new SelectRootDeviceAdapter(disk,this));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Checked on each focus gain, such as after a popup closes; polling is not stopped, so a
		// later running status starts the animation again.
		if(hasFocus){
			if (!NetWorkUtils.isNetworkAvailable2(this)) {
				stopRotateAnim();
				ToastUtils.showToast(this,getResources().getString(R.string.network_conn_lose));
				tvCopy.setText(getResources().getString(R.string.network_is_error));
				return ;
			}
		}	
	}

	@Override
	protected void onResume() {
		super.onResume();
		ConnDevicePermission();
		// Finishing here returns before the disk check and polling start.
		if(!isConnDevicePermission()){
			ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.interent_toggle_close));
			finish();
			return;
		}
		
		// The toggle comes from the preference written by the toggle listener; older firmware
		// always shows it off.
		if(nas!=null&&nas.getVersionCode()>=28){
			//区分全备份和增量备份
			boolean isIncrementalBackup = PrefUtils.getBoolean(this, "isIncrementalBackup",false);
			toggleView.setToggleState(isIncrementalBackup);
		}else{
			toggleView.setToggleState(false);
		}
		
		//进入备份数字伙伴的界面的时候判断源硬盘个数，如果源硬盘个数<2就显示警告弹框
		if (nas != null ) 
		nas.getMountedDisk(new HlinkCallBack() {
			@Override
			public void success(Object result) {
				// The warning popup is built on the main thread whatever thread the callback runs
				// on.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						List<Disk> disks = (List<Disk>) result;
						if(disks.size()<=1){//显示提示框，源硬盘不能少于2个
							//弹出提示窗口
							showDiskSizeShortToastPopwindow(disks);
						}
					}
				});									
			}

			@Override
			public void exception(Exception e) {
			}

			@Override
			public void error(Object error) {
			}
		}, false);
		
		// Polling starts on every resume, and onPause cancels it.
		getDiskCopyInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Polling restarts in onResume.
		if(timer!=null){
			timer.cancel();
		}
	}

	/**
	 * 设置背景透明度
	 */
	public void backgroundAlpha(float bgAlpha)
	{
		// Alpha of the whole activity window: popups set 0.5 to dim it and restore 1 when
		// dismissed.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; //0.0-1.0
		getWindow().setAttributes(lp);
	}

	public void startRotateAnim() {
		if (anim != null) {
			anim.start();
		}			 
	}

	public void stopRotateAnim() {
		if (anim != null) {
			anim.stop();
		}
	}
	
	public boolean isConnDevicePermission() {
		return isConnDevicePermission;
	}

	public void setConnDevicePermission(boolean isConnDevicePermission) {
		this.isConnDevicePermission = isConnDevicePermission;
	}

	/**
	 * Starts true so the first onResume passes before any reply; only ConnDevicePermission changes
	 * it.
	 */
	private boolean isConnDevicePermission = true;

	/**
	 * The permission reply comes after onResume has checked the flag, so a refusal closes the
	 * screen here.
	 */
	private void leaveWithoutPermission() {
		// Called only after a parsed reply; the toast and finish are posted to the main thread.
		if (!isConnDevicePermission()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastUtils.showToast(DigitalPartnerActivity1.this, getResources().getString(R.string.interent_toggle_close));
					finish();
				}
			});
		}
	}

	/**
	 * Any listed device with internet or storage set to 0 clears the permission flag and ends the
	 * scan. Otherwise the flag is set to true. If the reply arrives after this method returns,
	 * onResume's check sees the value from an earlier reply (the flag starts as true), and
	 * leaveWithoutPermission then acts on the reply.
	 */
	private void ConnDevicePermission() {
		String mac = NetWorkUtils.getMac();
		NasDevice nas = SingletonSetting.getInstance().getCurrentDevice();
		// No request is made without a MAC or device, so the flag stays as it was.
		if(mac==null||nas==null) return;
		nas.getConnDevice(mac, new DeviceRequestCallback() {
			@Override
			public void success(DeviceResponse result) {
				String res = result.getResult();
				try {
					JSONObject json = new JSONObject(res);
					JSONArray array1 = json.getJSONArray("devices");
					// An empty devices array leaves the flag unchanged. Example: entries with
					// (internet, storage) of (1,1) then (0,1) set the flag true, then false, and
					// stop.
					for (int i = 0; i < array1.length(); i++) {
						JSONObject json1 = array1.getJSONObject(i);
						int internet = json1.getInt("internet");
						String name = json1.getString("name");
						int storage = json1.getInt("storage");
						if(internet==0||storage==0){
							setConnDevicePermission(false);
							break;
						}else{
							setConnDevicePermission(true);
							continue;
						}
					}
					leaveWithoutPermission();
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
			@Override
			public void exception(ApiException e) {
				
			}
			@Override
			public void error(ApiError error) {
				
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps up a folder or closes the browser; super is skipped, so the activity stays
		// open.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			if(backupFileItemsPopWindow!=null&&backupFileItemsPopWindow.isShowing()){
				if (hlBackupFileItemListAdapter != null && hlBackupFileItemListAdapter.hasParent()) {
					hlBackupFileItemListAdapter.backToParent();
				} else {
					backupFileItemsPopWindow.dismiss();
				}
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Row views cached in each row's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		private RelativeLayout rlDevice;
		private TextView tvDeviceSize;
		private TextView tvDeviceName;
		private ProgressBar progressBar;
		private CheckBox checkBox;
	}
	/**
	 * Single-choice disk list used by both pickers, keeping the selection in the base adapter's
	 * checked list.
	 */
	class SelectRootDeviceAdapter extends HLBaseAdapter{

		public SelectRootDeviceAdapter(List disks, Context context) {
			super(disks, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Disk disk = (Disk) getList().get(position);
			ViewHolder mHolder = null;
			if (convertView == null) {
				convertView = View.inflate(DigitalPartnerActivity1.this, R.layout.root_device_item, null);
				mHolder = new ViewHolder();
				mHolder.rlDevice = (RelativeLayout) convertView.findViewById(R.id.rl_device);
				mHolder.tvDeviceSize = (TextView) convertView.findViewById(R.id.tv_device_size);
				mHolder.tvDeviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
				mHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pro_progressbar);
				mHolder.checkBox = (CheckBox) convertView.findViewById(R.id.file_checkbox);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// Every row field is set on each bind because recycled rows arrive showing another
			// disk.
			mHolder.progressBar.setProgress(disk.getProgress());
			mHolder.tvDeviceName.setText(disk.getName());
			mHolder.tvDeviceSize.setText(disk.getUsedHumanSize()+"/"+disk.getTotalHumanSize());
			// Same view as mHolder.checkBox, looked up again.
			final CheckBox file_checkbox = (CheckBox) convertView.findViewById(R.id.file_checkbox);
			if(getCheckedList().contains(disk)){
				file_checkbox.setChecked(true);
			}else{
				file_checkbox.setChecked(false);
			}
			// The checkbox ignores taps; the row click below decides selection.
			file_checkbox.setClickable(false);
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A row showing checked but not in the list is only unchecked; any other tap
					// makes this disk the sole selection, so tapping a selected row keeps it
					// selected.
					if(file_checkbox.isChecked()&&!getCheckedList().contains(disk)){
						file_checkbox.setChecked(false);
					}else{
						getCheckedList().clear();
						getCheckedList().add(disk);
						reloadData();
					}
				}
			});
			return convertView;
		}
		
	}
}
