/*
 * Lets the user pick a source disk and then a target disk on the current device, asks the device
 * to copy one onto the other, and shows the copy's progress. Tapping the copy button fetches the
 * mounted disks on a worker thread and opens a first popup. Its next button stores the source,
 * removes it from the list and opens a second popup, whose confirm button calls diskCopy. A Timer
 * polls getDiskCopyInfo and posts each reply to the handler, which redraws the status views from
 * the reported status code. srcDisk, targetDisk and isNewDiskCopy are static, so they outlive one
 * instance of the screen; onResume starts polling and onPause stops it.
 */
package com.allarel.activity;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.calberio.HlinkCallBack;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.adapter.HLBaseAdapter;
import com.calberio.nassdk.utils.NetWorkUtils;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.utils.ThreadManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数字管家复制页面
 */
public class DigitalPartnerActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvShu1,tvCopy,tvDate,tvSurplus,tvArrow,tvLocal,tvCloud;
	private ListView lvDevice;
	private ImageView ivBack,ivBack1,ivBack2;
	private SelectRootDeviceAdapter selectRootDeviceAdapter;
	private PopupWindow rootDevicePopWindow,targetDevicePopWindow;
	private TextView tvCopy1,tvTitle1,tvCopy2,tvTitle2;
	private RotateAnimation rotateAnimation;
	private ImageView progress;
	private Timer timer;
	/**
	 * Cycles 0, 1, 2 on each progress reply to pick how many arrows tvArrow shows.
	 */
	private int  step = 0;
	/**
	 * Static, so a later visit to this screen can still fall back to these names when a progress
	 * reply lacks src and dest.
	 */
	private static Disk srcDisk = null; // 源盘
	private static Disk targetDisk = null; //目标盘
	/**
	 * Set only after diskCopy succeeds and cleared when a finished status is handled, so the end
	 * toast shows once per copy started here.
	 */
	private static boolean isNewDiskCopy = false; //新的复制任务
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_digital_partner);
		initView();
		defaultView();
	}
	
	/**
	 * Cancels any running timer first, so repeated calls from onResume and a copy success never
	 * stack two pollers. The first poll runs after 1000 ms and then every 3000 ms on the timer's
	 * own thread. Only successful replies are forwarded, as message 1; failures are dropped and
	 * polling goes on.
	 */
	protected void getDiskCopyInfo() {
		if (timer != null) {
			timer.cancel();
		}
		// A cancelled java.util.Timer cannot schedule again, so each call needs a new one.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				GlobalContent.getInstance().getCurrentDevice().getDiskCopyInfo(new DeviceRequestCallback() {
					@Override
					public void success(DeviceResponse response) {
						Message msg = handler.obtainMessage(1, response);
						handler.sendMessage(msg);
					}
					@Override
					public void exception(ApiException e) {}
					@Override
					public void error(ApiError error) {}
				});
			}
		}, 1000, 3000);
	}	
	
	//获取Handler对象
	private Handler handler = new Handler(){
		// A Handler built with no Looper argument binds to the thread that constructs the
		// activity, so handleMessage runs there and may touch views.
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Message 0 carries a disk list and replaces lvDevice's adapter with one built from
			// it.
			case 0:
				List<Disk> list =  (List<Disk>)msg.obj;
				selectRootDeviceAdapter = new SelectRootDeviceAdapter(list,DigitalPartnerActivity.this);
				lvDevice.setAdapter(selectRootDeviceAdapter);
				break;
			
			case 1: //刷新ui消息
				DeviceResponse deviceInfo =  (DeviceResponse)msg.obj;
				try {
					  // progress, rate and status are required. If one is missing, JSONException
					  // is caught below and the whole redraw for that tick is skipped.
					  JSONObject jsonObject = new JSONObject(deviceInfo.getResult());
					  String srcStr = "";
					  String targetStr = "";
					  // Both keys must be present. Otherwise the static disks' names are used, and
					  // if either static disk is null the names stay empty strings.
					  if (jsonObject.has("src") && jsonObject.has("dest")) {
						  srcStr = jsonObject.getString("src");
						  targetStr = jsonObject.getString("dest");
					  } else if (srcDisk != null && targetDisk != null) {
						  srcStr = srcDisk.getName();
						  targetStr = targetDisk.getName();
					  }
					  final int progress = jsonObject.getInt("progress");
					  int rate = jsonObject.getInt("rate");
					  int status = jsonObject.getInt("status");
					  
					  // Successive ticks show one, two and three arrows, then wrap back to one.
					  if (step == 0) {
				    	  tvArrow.setText(">    ");
				      } else if (step == 1) {
				    	  tvArrow.setText(">>  ");
				      } else if (step == 2) {
				    	  tvArrow.setText(">>>");
				      }
					  step++;
				      if (step > 2) {
				    	  step = 0;
				      }
					  
					  // For example, progress 42 and rate 15 give the backuping text followed by
					  // "42% / 15MB/s".
					  tvSurplus.setText(getResources().getString(R.string.backuping)+progress+"% / "+rate+"MB/s");
					  //根据复制状态刷新界面
					  switch (status) {
					// Status 0 means no copy is running: polling stops and the progress views are
					// hidden.
					case 0:
						if (timer != null) {
							timer.cancel();
						}
						tvLocal.setVisibility(View.GONE);
						tvCloud.setVisibility(View.GONE);
						tvSurplus.setVisibility(View.GONE);
						tvArrow.setVisibility(View.GONE);
						tvShu1.setText(getResources().getString(R.string.shu_ma_ban_lv1));
						tvLocal.setText("");
						tvCloud.setText("");
						break;
					// Status 1 means a copy is running. startRotateAnim only installs an animation
					// when none is set, so repeated ticks keep one spin going.
					case 1: //开始复制 或者正在复制过程中
						startRotateAnim();
						tvCopy.setText(getResources().getString(R.string.backuping));
						tvLocal.setVisibility(View.VISIBLE);
						tvCloud.setVisibility(View.VISIBLE);
						tvSurplus.setVisibility(View.VISIBLE);
						tvArrow.setVisibility(View.VISIBLE);
						tvCopy.setEnabled(false);
						tvShu1.setText(getResources().getString(R.string.shu1));
						if (srcDisk != null && targetDisk != null) {
							tvLocal.setText(srcDisk.getName());
							tvCloud.setText(targetDisk.getName());
						} 
						tvLocal.setText(""+srcStr);
						tvCloud.setText(""+targetStr);
						tvArrow.setVisibility(View.VISIBLE);
						break;
					// Status 2 means the copy has finished: the spinner stops, the copy button is
					// enabled again and polling stops. A copy that had already finished before
					// this screen opened gives no toast, because isNewDiskCopy is false then.
					case 2: //复制结束
						
						stopRotateAnim();
						tvShu1.setText(getResources().getString(R.string.shu_ma_ban_lv1));
						tvCopy.setText(getResources().getString(R.string.backup_end));
						tvCopy.setText(getResources().getString(R.string.backup_the));
						tvSurplus.setText(getResources().getString(R.string.backup_end));
						tvCopy.setEnabled(true);
						tvLocal.setVisibility(View.GONE);
						tvCloud.setVisibility(View.GONE);
						tvSurplus.setVisibility(View.GONE);
						tvArrow.setVisibility(View.GONE);
						if (isNewDiskCopy) {
							ToastUtils.showToast(DigitalPartnerActivity.this, getResources().getString(R.string.backup_end));
							isNewDiskCopy =  false;
						}
						if (timer != null) {
							timer.cancel();
						}
						tvLocal.setText("");
						tvCloud.setText("");
						break;
					// Any other status leaves the views as the last tick set them.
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
		};
	};
	
	/**
	 * tvArrow starts hidden and is shown by the first running status. Only tvCopy and ivBack get
	 * this activity as their click listener.
	 */
	private void initView() {
		tvShu1 = (TextView) findViewById(R.id.tv_shu1);
		tvCopy = (TextView) findViewById(R.id.tv_copy);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvDate = (TextView) findViewById(R.id.tv_date);
		tvSurplus = (TextView) findViewById(R.id.tv_surplus);
		tvArrow = (TextView) findViewById(R.id.tv_arrow);
		tvLocal = (TextView) findViewById(R.id.tv_local);
		tvCloud = (TextView) findViewById(R.id.tv_cloud);
		progress = (ImageView) findViewById(R.id.donutProgress1);
		tvArrow.setVisibility(View.GONE);
		
		tvCopy.setOnClickListener(this);
		ivBack.setOnClickListener(this);
	}
	
	private void defaultView(){
		tvShu1.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The mounted-disk query runs through ThreadManager. The popup is built through
		// runOnUiThread because views must be touched on the main thread. Both failure callbacks
		// show the network error toast.
		case R.id.tv_copy://复制
			ThreadManager.exec(new Runnable() {
				@Override
				public void run() {
					GlobalContent.getInstance().getCurrentDevice().getMountedDisk(new HlinkCallBack() {
						@Override
						public void success(Object result) {
							final List<Disk> disks = (List<Disk>) result;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showSelectRootDevicePopWindow(disks);
								}
							});
						}
						@Override
						public void exception(Exception e) {
							ToastUtils.showToastOnUiThread(DigitalPartnerActivity.this, getResources().getString(R.string.network_is_error));
						}
						@Override
						public void error(Object error) {
							ToastUtils.showToastOnUiThread(DigitalPartnerActivity.this, getResources().getString(R.string.network_is_error));
						}
					}, false);
				}
			});
			break;
		case R.id.iv_back:
			back();
			break;
		default:
			break;
		}
	}
	
	//计算弹窗高度（屏幕高度减去状态栏高度）
	private int getPopwindowHeight(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int screenHeigh = dm.heightPixels;
		int height = screenHeigh - statusBarHeight;
		return height;
	}
	
	/**
	 * Reassigns lvDevice and the popup fields on each call. The target popup later reassigns
	 * lvDevice too, so lvDevice always refers to the list shown last.
	 */
	private void showSelectRootDevicePopWindow(final List<Disk> disks){
		View view = View.inflate(this, R.layout.popwindow_root_device, null);
		tvCopy1 = (TextView) view.findViewById(R.id.tv_copy);
		tvTitle1 = (TextView) view.findViewById(R.id.tv_title);
		ivBack1 = (ImageView) view.findViewById(R.id.iv_back);
		lvDevice = (ListView) view.findViewById(R.id.lv_device);
		tvTitle1.setText(R.string.root_device);
		rootDevicePopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,getPopwindowHeight());
		rootDevicePopWindow.setFocusable(true);
		rootDevicePopWindow.setOutsideTouchable(true);
		rootDevicePopWindow.setBackgroundDrawable(new BitmapDrawable());
		// Dims the activity window while the popup is open. onDismiss restores full opacity and
		// clears the field.
		backgroundAlpha(0.5f);
		rootDevicePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				backgroundAlpha(1.0f);
				rootDevicePopWindow = null;
			}
			
		});
		tvCopy1.setText(getResources().getString(R.string.next));
		tvCopy1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				SelectRootDeviceAdapter adapter =(SelectRootDeviceAdapter) lvDevice.getAdapter();
				List checkedList = adapter.getCheckedList();
				// The adapter's row click clears the checked list before adding, so at most one
				// disk is checked and this only rejects an empty selection.
				if (checkedList.size() != 1) {
					ToastUtils.showToast(DigitalPartnerActivity.this , getResources().getString(R.string.plause_select_source_disk));
					return;
				}

				srcDisk = (Disk) checkedList.get(0);
				
				// The adapter's list, minus the chosen source disk, becomes the target popup's
				// list, so the source cannot also be picked as the target.
				List list = adapter.getList();
				list.remove(srcDisk);
				
				// Dismissing first runs onDismiss, which restores the alpha; the target popup then
				// dims the window again.
				rootDevicePopWindow.dismiss();
				showSelectTargetDevicePopWindow(list);

			}
		});
		ivBack1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rootDevicePopWindow.dismiss();
			}
		});
		rootDevicePopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		rootDevicePopWindow.showAtLocation(tvCopy, Gravity.BOTTOM, 0, 0);
		// Selection is handled by each row's own click listener in the adapter, not by the list's
		// item listener.
		lvDevice.setAdapter(new SelectRootDeviceAdapter(disks,this));
		lvDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
	/**
	 * Uses the same layout and adapter as the source popup. Unlike that popup, its onDismiss only
	 * restores the alpha and leaves the field set.
	 */
	protected void showSelectTargetDevicePopWindow(final List disk) {
		View view = View.inflate(this, R.layout.popwindow_root_device, null);
		tvCopy2 = (TextView) view.findViewById(R.id.tv_copy);
		tvTitle2 = (TextView) view.findViewById(R.id.tv_title);
		ivBack2 = (ImageView) view.findViewById(R.id.iv_back);
		lvDevice = (ListView) view.findViewById(R.id.lv_device);
		tvTitle2.setText(R.string.target_device);
		targetDevicePopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,getPopwindowHeight());
		targetDevicePopWindow.setFocusable(true);
		targetDevicePopWindow.setOutsideTouchable(true);
		targetDevicePopWindow.setBackgroundDrawable(new android.graphics.drawable.BitmapDrawable());
		backgroundAlpha(0.5f);
		targetDevicePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				backgroundAlpha(1.0f);
			}
			
		});
		
		targetDevicePopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		targetDevicePopWindow.showAtLocation(tvCopy2, Gravity.BOTTOM, 0, 0);

		tvCopy2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectRootDeviceAdapter adapter =(SelectRootDeviceAdapter) lvDevice.getAdapter();
				List checkedList = adapter.getCheckedList();
				if (checkedList.size() != 1) {
					ToastUtils.showToast(DigitalPartnerActivity.this , getResources().getString(R.string.plause_select_target_disk));
					return;
				}

				// The button is disabled before the request is sent, so it cannot be sent twice
				// while pending. onDiskCopyFailed enables it again.
				targetDevicePopWindow.dismiss();
				tvCopy.setText(R.string.backuping);
				tvCopy.setEnabled(false); // 禁用复制按钮
				
				// srcDisk was set by the source popup's next button before this popup could open.
				targetDisk = (Disk) checkedList.get(0);
				String srcDiskStr = srcDisk.getName();
				String targetDiskStr = targetDisk.getName();
				
				Log.i("info", "src -> "+srcDiskStr+" -> "+targetDiskStr);
			
				// On success, polling starts and the flag is set. The first poll waits 1000 ms, so
				// the flag is set before any reply is handled. Both failure paths go through
				// onDiskCopyFailed, which moves to the UI thread.
				GlobalContent.getInstance().getCurrentDevice().diskCopy(srcDiskStr, targetDiskStr, new DeviceRequestCallback() {
					@Override
					public void success(DeviceResponse response) {
						getDiskCopyInfo();
						isNewDiskCopy = true;
					}

					@Override
					public void exception(ApiException e) {
						onDiskCopyFailed();
					}

					@Override
					public void error(ApiError error) {
						onDiskCopyFailed();
					}
				});

			}
		});
		ivBack2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				targetDevicePopWindow.dismiss();
			}
		});
		lvDevice.setAdapter(new SelectRootDeviceAdapter(disk,this));
		
	}
	
	/**
	 * Runs each time the window gains focus. Without a network it stops the spinner and writes the
	 * error into three views and a toast. Polling is not stopped here.
	 */
	@Override  
	public void onWindowFocusChanged(boolean hasFocus) {  
	   super.onWindowFocusChanged(hasFocus); 
	   if (hasFocus) {
		   if (!NetWorkUtils.isNetworkAvailable2(DigitalPartnerActivity.this)) {
			   stopRotateAnim();
			   tvShu1.setText(getResources().getString(R.string.network_is_error));
			   ToastUtils.showToast(this, getResources().getString(R.string.network_conn_lose));
			   tvSurplus.setText(getResources().getString(R.string.network_is_error));
			   tvCopy.setText(getResources().getString(R.string.network_is_error));
			   return;
		   }
	   }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ConnDevicePermission();
		// This tests whatever the last completed permission response stored. It starts as true and
		// stays unchanged when no request was made. The reply to this request is checked by
		// leaveWithoutPermission.
		if (!isConnDevicePermission()) {
			ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.interent_toggle_close));
			finish();
			return;
		}
		// Polling restarts on every resume. getDiskCopyInfo cancels any older timer first.
		getDiskCopyInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while the screen is hidden. onResume schedules a new timer.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Called from request callbacks, so the view changes are posted to the UI thread. The button
	 * goes back to its idle text and is enabled again.
	 */
	private void onDiskCopyFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tvCopy.setText(R.string.backup_the);
				tvCopy.setEnabled(true);
				ToastUtils.showToast(DigitalPartnerActivity.this, getResources().getString(R.string.network_is_error));
			}
		});
	}

	/**
	   * 设置添加屏幕的背景透明度
	   *
	   * @param bgAlpha
	   */
	public void backgroundAlpha(float bgAlpha) {
		// Sets the alpha of the whole activity window: 0.5 while a popup is open and 1.0 after it
		// closes.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	public void startRotateAnim() {
		// Makes repeat calls during running ticks do nothing. After stopRotateAnim clears the
		// animation, the next call builds a fresh one: a full turn about the image's centre every
		// 1000 ms, at constant speed, repeating forever.
		if (progress.getAnimation() == null ) {
			rotateAnimation = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			LinearInterpolator lir = new LinearInterpolator();
			rotateAnimation.setInterpolator(lir);// 匀速
			rotateAnimation.setDuration(1000);// 设置动画持续周期
			rotateAnimation.setRepeatCount(Animation.INFINITE);// 设置重复次数
			progress.setAnimation(rotateAnimation);
		}
	}
	
	public void stopRotateAnim() {
		progress.clearAnimation();
	}
	
	/**
	 * Starts true and is changed only by the ConnDevicePermission reply.
	 */
	private boolean isConnDevicePermission = true;
	public boolean isConnDevicePermission() {
		return isConnDevicePermission;
	}

	public void setConnDevicePermission(boolean isConnDevicePermission) {
		this.isConnDevicePermission = isConnDevicePermission;
	}

	/**
	 * The permission reply comes after onResume has checked the flag, so a refusal closes the
	 * screen here.
	 */
	private void leaveWithoutPermission() {
		if (!isConnDevicePermission()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastUtils.showToast(DigitalPartnerActivity.this, getResources().getString(R.string.interent_toggle_close));
					finish();
				}
			});
		}
	}

	/**
	 * If the MAC or the current device is null, no request is made and the flag keeps its value.
	 * Entries in the devices array are checked in order: each passing entry sets the flag true,
	 * and the first entry with internet or storage equal to 0 sets it false and stops the scan.
	 * For example, entries with internet and storage of 1,1 and then 0,1 leave it false. An empty
	 * array leaves the flag unchanged. A parse error skips leaveWithoutPermission, and request
	 * failures are ignored.
	 */
	private void ConnDevicePermission() {
		String mac = NetWorkUtils.getMac();
		NasDevice nas = SingletonSetting.getInstance().getCurrentDevice();
		if (mac != null && nas != null) {
			nas.getConnDevice(mac, new DeviceRequestCallback() {
				@Override
				public void success(DeviceResponse response) {
					String result = response.getResult();
					try {
						JSONObject jsonObject = new JSONObject(result);
						JSONArray deivceJson = jsonObject.getJSONArray("devices");
						for (int i = 0; i < deivceJson.length(); i++) {
							 JSONObject deviceJson = deivceJson.getJSONObject(i);
							 int internet = deviceJson.getInt("internet"); 	//internet
							 // The value is discarded, but a missing name key still throws
							 // JSONException and ends the scan.
							 deviceJson.getString("name");     //设备类型
							 int storage = deviceJson.getInt("storage");        //存储
							 if (internet == 0 || storage == 0) {
								 setConnDevicePermission(false);
								 break;
							 }else{
								 setConnDevicePermission(true);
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
	}
	
	
	private void back() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, and a back key press leaves the screen. Other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			back();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Caches one row's child views on the row through setTag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder{
		private RelativeLayout rlDevice;
		private TextView tvDeviceSize;
		private TextView tvDeviceName;
		private ProgressBar progressBar;
		private CheckBox checkBox;
	}
	
	/**
	 * Single-choice list over the base adapter's disk list and checked list, shared by both
	 * popups.
	 */
	class SelectRootDeviceAdapter extends HLBaseAdapter{

		public SelectRootDeviceAdapter(List disks, Context context) {
			super(disks, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			final Disk disk = (Disk) getList().get(position);
			if (null == convertView){
				convertView = View.inflate(DigitalPartnerActivity.this, R.layout.root_device_item, null);
				mHolder = new ViewHolder();
				mHolder.rlDevice = (RelativeLayout) convertView.findViewById(R.id.rl_device);
				mHolder.tvDeviceSize = (TextView) convertView.findViewById(R.id.tv_device_size);
				mHolder.tvDeviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
				mHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pro_progressbar);
				mHolder.checkBox = (CheckBox) convertView.findViewById(R.id.file_checkbox);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.progressBar.setProgress(disk.getProgress());
			mHolder.tvDeviceName.setText(disk.getName());
			// Shows used over total size, so values of "3 GB" and "8 GB" read "3 GB/8 GB".
			mHolder.tvDeviceSize.setText(disk.getUsedHumanSize() + "/" + disk.getTotalHumanSize());
			// Finds the same checkbox the holder caches, and checks it only when the disk is in
			// the checked list.
			final CheckBox file_checkbox = (CheckBox) convertView.findViewById(R.id.file_checkbox);
			
			if (getCheckedList().contains(disk)) {
				file_checkbox.setChecked(true);
			} else {
				file_checkbox.setChecked(false);
			}
			
			// The checkbox only shows state. Making it unclickable lets taps reach the row's
			// listener.
			file_checkbox.setClickable(false);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					
					// A checkbox shown checked for a disk outside the checked list is just
					// unchecked. Otherwise the list is emptied and refilled with this disk alone,
					// so tapping the selected disk keeps it selected.
					if (file_checkbox.isChecked() && !getCheckedList().contains(disk)) {
						file_checkbox.setChecked(false);
					} else {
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
