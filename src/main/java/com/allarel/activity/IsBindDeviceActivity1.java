/*
 * Shows the devices bound to the user, marks which one is online and which is current, and lets
 * the user rename, switch, unbind or update the firmware of a device through popups. The device
 * list comes from the settings singleton and is drawn by DeviceListViewAdapter. Tapping a row
 * opens the edit popup, whose actions run user API calls or the device's getRouterVersionInfo on
 * ThreadManager worker threads. Results come back to the UI through runOnUiThread, toast helpers
 * or sHandler messages that refresh the adapter. A firmware update requests action 2 once, then
 * polls action 3 on the shared Timer t and draws the progress into the row's holder.
 */
package com.allarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.allarel.R;
import com.allarel.bean.CheckversionInfo;
import com.allarel.utils.TimeChange;
import com.allarel.utils.ToastUtils;
import com.calberio.device.api.Device;
import com.calberio.device.api.DeviceApi;
import com.calberio.device.api.DeviceApiImpl;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.utils.EditTextInputUtils;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;
import com.calberio.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IsBindDeviceActivity1 extends BaseActivity {

	/**
	 * Besides showing the screen title, this view is the anchor that every popup in this class
	 * passes to showAtLocation.
	 */
	private TextView tvTitle;

	private UserApi userApi;
	/**
	 * Kept as a field so that both the confirm handler and the asynchronous rename success
	 * callback can read the typed name. Each rename popup replaces it.
	 */
	private EditText etRename;
	
	private DeviceApi deviceApi;
	/**
	 * Each show method below replaces its popup field with a new window, and the dismiss listener
	 * of each window restores the background alpha to 1.
	 */
	private PopupWindow renamePopWindow;
	private PopupWindow unBindDevicePopWindow;
	private PopupWindow checkNewVersionPopupWindow;
	private SingletonSetting singletonSetting;
	/**
	 * Compared against Device.getState(). A state that equals neither constant takes neither
	 * branch in switchDevice.
	 */
	private static final int OFFLINE = 0;
	private static final int ONLINE = 1;

	private PopupWindow deviceEditPopupWindow;
	/**
	 * Set only by switchDevice when it switches to an online device. onKeyDown reads it to decide
	 * whether Back returns through HomeActivity.
	 */
	private boolean isSwitchDevice = false;
	private DeviceListViewAdapter deviceListViewAdapter;
	private PullToRefreshListView lvDevList;
	/**
	 * The current device, read once in onCreate. Later switches do not update it, and only
	 * checkRemoteFirmwareVersion reads it.
	 */
	private NasDevice nas;

	/**
	 * View holder stored in each row's tag. It is also handed to the switch and update flows, so
	 * they write names, versions and progress straight into that row's views.
	 */
	class DeviceListHolder {
		private ImageView ivDevState;
		private TextView tvDevName;
		private TextView tvDevVersion;
		private TextView tvUpdate;
		private TextView tvBtnUpdate;
		private ProgressBar progress;
	}

	/**
	 * The Timer shared by all firmware updates; its thread runs the progress polls.
	 */
	Timer t = new Timer();

	@Override
	protected void onDestroy() {
		// Cancelling ends every scheduled progress poll and the timer thread, so no poll touches
		// row views after the activity is gone.
		t.cancel();
		super.onDestroy();
	}

	/**
	 * Created without an explicit Looper while the activity is being constructed, so it is bound
	 * to the main thread and handleMessage runs on the UI thread even when messages are sent from
	 * worker callbacks.
	 */
	private Handler sHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			CheckversionInfo checkFirmwareVersionInfo = null;
			switch (msg.what) {
			// Sent by unBindDevice, with the adapter to refresh in msg.obj.
			case 0:
				DeviceListViewAdapter deviceAdapter = (DeviceListViewAdapter) msg.obj;
				deviceAdapter.notifyDataSetChanged();
				break;
			// Sent by the rename success callback. It refreshes the activity's own adapter field.
			case 1:
				deviceListViewAdapter.notifyDataSetChanged();
				break;
			case 2:
				// msg.obj is the CheckversionInfo that checkRemoteFirmwareVersion builds for a
				// 3102 response.
				checkFirmwareVersionInfo = (CheckversionInfo) msg.obj;
				if (checkFirmwareVersionInfo != null) {
					checkFirmwareVersionInfo.getVersion();
					checkFirmwareVersionInfo.getUrl();
					checkFirmwareVersionInfo.getMd5();
					checkFirmwareVersionInfo.getLevel();
					checkFirmwareVersionInfo.getvInfo();
					checkFirmwareVersionInfo.getEnDesc();
				}
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_is_bind_device1);

		// The API singletons and settings must be fetched before initView, which reads the device
		// list from singletonSetting, and before checkRemoteFirmwareVersion, which uses nas and
		// userApi.
		deviceApi = DeviceApiImpl.getInstance();
		userApi = UserApiImpl.getInstance();
		singletonSetting = SingletonSetting.getInstance();

		nas = singletonSetting.getCurrentDevice();

		initView();

		checkRemoteFirmwareVersion();
	}

	private void initView() {
		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		
		lvDevList = (PullToRefreshListView) findViewById(R.id.lv_device_list);

		tvTitle.setText(getResources().getString(R.string.device));

		ivBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// When getDevice returns null, no adapter is set and deviceListViewAdapter stays null.
		// getAdapter then returns null and the unbind confirm does nothing. The adapter keeps this
		// list object itself, so removerDevice acts on whatever list getDevice returned.
		List<Device> deviceList = singletonSetting.getDevice();
		if (deviceList != null) {
			deviceListViewAdapter = new DeviceListViewAdapter(deviceList);
			
			lvDevList.setAdapter(deviceListViewAdapter);
		}

	}

	/**
	 * dev is the tapped row's device. list and p are passed on so switchDevice can look the device
	 * up again, and devHolder is the row whose views later flows update. Each option dismisses
	 * this popup before starting its own flow.
	 */
	private void showDeviceEditPopwindow(final Device dev,
			final List<Device> list, final int p,
			final DeviceListHolder devHolder) {
		View view = View.inflate(this, R.layout.show_device_edit_popwindow,
				null);

		LinearLayout llDevRename = (LinearLayout) view
				.findViewById(R.id.ll_dev_rename);
		LinearLayout llSwitchDev = (LinearLayout) view
				.findViewById(R.id.ll_switch_dev);
		LinearLayout llCheckdDev = (LinearLayout) view
				.findViewById(R.id.ll_check_new_firmware);
		LinearLayout llDevUnbind = (LinearLayout) view
				.findViewById(R.id.ll_dev_unbind);

		deviceEditPopupWindow = new PopupWindow(view,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		deviceEditPopupWindow.setFocusable(true);
		deviceEditPopupWindow.setOutsideTouchable(true);
		deviceEditPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// The window behind the popup is dimmed to half alpha before it is shown, and the dismiss
		// listener restores full alpha. Every popup in this class uses this same pairing.
		singletonSetting.backgroundAlpha(0.5f, this);
		deviceEditPopupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {

				singletonSetting.backgroundAlpha(1f, IsBindDeviceActivity1.this);
			}
		});
		deviceEditPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		// Gravity.BOTTOM with zero offsets pins the popup to the bottom edge of the window.
		// tvTitle only supplies the window token.
		deviceEditPopupWindow.showAtLocation(tvTitle, Gravity.BOTTOM, 0, 0);
		
		llDevUnbind.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deviceEditPopupWindow.dismiss();
				showUnBindDevicePopwindow(dev);
			}
		});
		
		llDevRename.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deviceEditPopupWindow.dismiss();
				// The rename flow requires dev to be a NasDevice; any other Device type throws
				// ClassCastException here.
				NasDevice nasDevice = (NasDevice) dev;
				showRenamePopwindow(nasDevice);
				// Called after the popup is shown, so the posted toggle opens the keyboard for the
				// rename field.
				showKeyBoard();
			}
		});

		llSwitchDev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deviceEditPopupWindow.dismiss();
				switchDevice(list, p, devHolder);
			}
		});

		llCheckdDev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deviceEditPopupWindow.dismiss();
				
				// The version query runs on a worker thread. Its callback either shows a toast
				// through the UI-thread helper or posts the popup with runOnUiThread.
				ThreadManager.exec(new Runnable() {
					
					@Override
					public void run() {

						final NasDevice device = (NasDevice) dev;
						// Action 1 returns JSON holding n_state, n_version and n_info. An n_state
						// of 0 or less means no newer firmware, and the user gets the
						// is_new_version toast. A positive value opens the update popup.
						device.getRouterVersionInfo(1, new DeviceRequestCallback() {
							
							@Override
							public void success(DeviceResponse arg0) {
								// A null result ends the check silently, with no toast.
								if(arg0.getResult() == null){
									return;
								}
								
								try {
									final JSONObject json = new JSONObject(arg0.getResult());
									int n_state = json.getInt("n_state");
									if(n_state <= 0){
										ToastUtils.showToastOnUiThread(IsBindDeviceActivity1.this,
												getResources().getString(R.string.is_new_version));
									
										return;
									}
									
									// The popup has to be built on the UI thread, so the JSON
									// fields are read and the popup is shown inside this runnable.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											try {
												String n_version = json.getString("n_version");
												String n_info = json.getString("n_info");
												
												showCheckNewVersionPopwindow(n_version, n_info, devHolder, device);
												
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
												
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							// Exceptions and errors from this check are ignored, so the user sees
							// no response.
							@Override
							public void exception(ApiException arg0) {
								
							}
							
							@Override
							public void error(ApiError arg0) {
								
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * Builds a bottom popup with a single text field. Confirming sends the new name to the server
	 * on a worker thread and closes the popup immediately, without waiting for the reply.
	 */
	private void showRenamePopwindow(final NasDevice device) {
		View view = View.inflate(this, R.layout.newforder_popwindow, null);

		renamePopWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		etRename = (EditText) view.findViewById(R.id.et_newforder);
		TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel2);
		TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
		ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
		TextView tvRenameTitle = (TextView) view
				.findViewById(R.id.tv_newfolder_rename_title);

		etRename.setHint(getResources().getString(R.string.rename));
		// The input filters from EditTextInputUtils are applied before the user can type anything.
		EditTextInputUtils.setEditTextInhibitInputSpace(etRename);
		EditTextInputUtils.setEditTextInhibitInputSpeChat(this, etRename);

		
		renamePopWindow.setFocusable(true);
		renamePopWindow.setOutsideTouchable(true);
		renamePopWindow.setBackgroundDrawable(new BitmapDrawable());
		// ADJUST_RESIZE makes the popup resize when the soft keyboard opens, so the field stays
		// visible above it.
		renamePopWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		singletonSetting.backgroundAlpha(0.5f, this);
		renamePopWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				singletonSetting.backgroundAlpha(1f, IsBindDeviceActivity1.this);
			}
		});

		tvRenameTitle.setText(R.string.rename);

		renamePopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		renamePopWindow.showAtLocation(tvTitle, Gravity.BOTTOM, 0, 0);

		tvCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				renamePopWindow.dismiss();
			}
		});

		ivDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				etRename.setText("");

			}
		});

		tvConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input is rejected with a toast, and the popup stays open for another try.
				if (TextUtils.isEmpty(etRename.getText())) {
					ToastUtils.showToast(
							IsBindDeviceActivity1.this,
							getResources().getString(R.string.rename_is_not_null));
					return;
				}

				ThreadManager.exec(new Runnable() {

					@Override
					public void run() {
						
						// Requires getUserInfo to return a user with a token. The device is
						// identified to the server by its sysId.
						userApi.renameDevice(device.getSysId(), userApi
								.getUserInfo().getToken(), etRename.getText()
								.toString(), new ApiCallBack() {

							@Override
							public void success(ApiResponse arg0) {
								System.out.println("device rename succ->"
										+ arg0.getMessage());
								ToastUtils.showToastOnUiThread(IsBindDeviceActivity1.this,
										getResources().getString(
												R.string.edit_success));
								
								// The local device name changes only after the server reports
								// success. Message 1 then redraws the list on the UI thread, so
								// the row shows the new name.
								device.setName(etRename.getText()
										.toString());
								sHandler.sendEmptyMessage(1);
							}

							@Override
							public void exception(ApiException arg0) {

							}

							@Override
							public void error(ApiError arg0) {
								// Only state 5013 produces a toast. Other errors and all
								// exceptions leave the user without feedback.
								if (arg0.getState() == 5013) {
									ToastUtils.showToastOnUiThread(
											IsBindDeviceActivity1.this,
											getResources()
													.getString(
															R.string.edit_device_name_failed));
								}
							}
						});
					}
				});

				renamePopWindow.dismiss();
			}
		});
	}
	
	/**
	 * Returns the list adapter, or null when initView found no device list.
	 */
	private DeviceListViewAdapter getAdapter(){
		if(deviceListViewAdapter != null){
			return deviceListViewAdapter;
		}
		
		return null;
	}
	
	/**
	 * The current popup is copied into a local before posting, so the window that is dismissed is
	 * the one shown at call time. Because it posts to the UI thread, network callbacks on any
	 * thread can call it.
	 */
	private void dismissUnBindPopWindow() {
		final PopupWindow popup = unBindDevicePopWindow;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				popup.dismiss();
			}
		});
	}

	/**
	 * Used when the action 2 request fails. It hides the row's progress bar and enables the update
	 * button again, and it leaves both of their visibilities otherwise unchanged.
	 */
	private void resetUpdateRow(final DeviceListHolder devHolder) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				devHolder.progress.setVisibility(View.GONE);
				devHolder.tvBtnUpdate.setEnabled(true);
			}
		});
	}

	/**
	 * Shows a centred confirmation dialog. Cancel only closes it, and the popup closes on confirm
	 * only when an unbind result arrives.
	 */
	private void showUnBindDevicePopwindow(final Device device){
		View view = View.inflate(this, R.layout.show_unbind_hint_popwindow, null);
		TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
		TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The display width in pixels, so the popup is 100 px narrower than the screen. For
		// example, a 1080 px wide screen gives a 980 px popup.
		int width = wm.getDefaultDisplay().getWidth();
		
		unBindDevicePopWindow = new PopupWindow(view,
				width - 100,  LayoutParams.WRAP_CONTENT);

		
		unBindDevicePopWindow.setFocusable(true);
		unBindDevicePopWindow.setOutsideTouchable(true);
		unBindDevicePopWindow.setBackgroundDrawable(new BitmapDrawable());
		singletonSetting.backgroundAlpha(0.5f, this);
		unBindDevicePopWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				singletonSetting.backgroundAlpha(1f, IsBindDeviceActivity1.this);
			}
		});

		unBindDevicePopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		unBindDevicePopWindow.showAtLocation(tvTitle, Gravity.CENTER, 0, 0);
		
		tvCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				unBindDevicePopWindow.dismiss();		
			}
		});
		
		tvConfirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When no adapter exists, nothing is sent and the popup stays open.
				DeviceListViewAdapter adapter = getAdapter();
				if(adapter != null){
					unBindDevice(adapter, device);
				}	
			}
		});
	}

	/**
	 * Sends the unbind request with the user's token and id and the device's sysId. Every callback
	 * path ends by dismissing the unbind popup.
	 */
	private void unBindDevice(final DeviceListViewAdapter adapter, final Device device) {

		ThreadManager.exec(new Runnable() {

			@Override
			public void run() {

				String sysid = device.getSysId();
				UserInfo userInfo = userApi.getUserInfo();
				userApi.unbindDevice(userInfo.getToken(),
						userInfo.getUserId(), sysid, new ApiCallBack() {

							@Override
							public void success(ApiResponse arg0) {
								System.out.println("unBind device ->"
										+ arg0.getMessage());

								// Only state 2007 removes the device from the adapter and clears
								// the current device when it is the unbound one. The list
								// refresh and dismissal below run for every success.
								if (arg0.getState() == 2007) {
									ToastUtils.showToastOnUiThread(IsBindDeviceActivity1.this, 
											getResources().getString(R.string.device_cancel_bind_success));

									if (device != null) {
										// After the server unbinds the device, deviceApi drops it
										// locally as well.
										deviceApi.unBindDevice(device);
										NasDevice current = SingletonSetting.getInstance().getCurrentDevice();
										// TextUtils.equals compares null-safely, so a current
										// device without a sysId is not cleared by mistake.
										if (current != null && TextUtils.equals(current.getSysId(), device.getSysId())) {
											SingletonSetting.getInstance()
													.setCurrentDevice(null);
										}
									}

									// The list change and notifyDataSetChanged run on the UI
									// thread, because a ListView adapter's data must only change
									// there.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											adapter.removerDevice(device);
											adapter.notifyDataSetChanged();
										}
									});
								}

								// Whether the callback runs on a worker or on the UI thread, the
								// removal posted above is queued on the main thread before this
								// refresh message, so the refresh sees the list without the
								// device.
								Message msg = sHandler.obtainMessage(0, adapter);
								sHandler.sendMessage(msg);
								dismissUnBindPopWindow();
							}

							@Override
							public void exception(ApiException arg0) {
								ToastUtils.showToastOnUiThread(IsBindDeviceActivity1.this,
										getResources().getString(
												R.string.unbind_exception));
								dismissUnBindPopWindow();
							}

							@Override
							public void error(ApiError arg0) {

								// Only state 5010 shows a failure toast. Every error still
								// dismisses the popup.
								if (arg0.getState() == 5010) {
									ToastUtils
											.showToastOnUiThread(
													IsBindDeviceActivity1.this,
													getResources()
															.getString(
																	R.string.device_cancel_bind_lose));

								}
								dismissUnBindPopWindow();
							}
						});
			}
		});
	}

	/**
	 * Re-reads the device at index p of list and makes it the current device only if it is online.
	 * The chosen row is labelled as current, and the redraw moves the label onto that row.
	 */
	private void switchDevice(List<Device> list, int p,
			DeviceListHolder devHolder) {
		NasDevice devs = (NasDevice) list.get(p);
		if (devs != null) {

			// Offline devices cannot become current. The user gets a toast and nothing else
			// changes.
			if (devs.getState() == OFFLINE) {
				ToastUtils
						.showToast(
								this,
								getResources()
										.getString(
												R.string.no_switch_offline_device));
				return;
			} else if (devs.getState() == ONLINE) {
				singletonSetting.setCurrentDevice(devs);
				isSwitchDevice = true;
				ToastUtils
						.showToast(
								this,
								getResources()
										.getString(
												R.string.switch_device_success));
			}
			String name = singletonSetting.getCurrentDevice()
					.getName();
			// The label is set on the row directly. The notifyDataSetChanged below then redraws
			// every row, and getView's sysId check removes the old label from the previously
			// current device.
			devHolder.tvDevName.setText(name
					+ "("
					+ getResources()
							.getString(R.string.current_device) + ")");
			deviceListViewAdapter.notifyDataSetChanged();
			System.out.println("switch device name ->" + name);

		} else {
			ToastUtils.showToast(this,
					getResources()
							.getString(R.string.no_find_online_device));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first Back event. Repeats fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			if (isSwitchDevice) {
				// After a switch, the home screen is restarted so that it picks up the new current
				// device, and the custom transition is used.
				startActivity(new Intent(this, HomeActivity.class));
				overridePendingTransition(R.anim.side_left, R.anim.side_right);
			}

			finish();

			// Returning true consumes the key, so the default Back behaviour does not also run.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Binds each Device in its list to a row. The row shows the name with a current marker, the
	 * version, an online or offline icon, and update controls, and the adapter wires the update
	 * button and the row tap.
	 */
	class DeviceListViewAdapter extends BaseAdapter {

		private List<Device> list;

		DeviceListViewAdapter(List<Device> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// The list is never null here, because initView builds the adapter only from a
			// non-null list.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final DeviceListHolder deviceListHolder;
			// Rows are recycled. A new row inflates its views once and stores the holder in its
			// tag, and a reused row takes the holder back from the tag.
			if (convertView == null) {
				deviceListHolder = new DeviceListHolder();
				convertView = View.inflate(IsBindDeviceActivity1.this,
						R.layout.bind_device_item_new, null);
				deviceListHolder.ivDevState = (ImageView) convertView
						.findViewById(R.id.iv_device);
				deviceListHolder.tvDevName = (TextView) convertView
						.findViewById(R.id.tv_dev_name);
				deviceListHolder.tvDevVersion = (TextView) convertView
						.findViewById(R.id.tv_dev_version);
				deviceListHolder.tvUpdate = (TextView) convertView
						.findViewById(R.id.tv_update_state);
				deviceListHolder.tvBtnUpdate = (TextView) convertView
						.findViewById(R.id.tv_btn_update);
				deviceListHolder.progress = (ProgressBar) convertView
						.findViewById(R.id.pro_progressbar);

				convertView.setTag(deviceListHolder);
			} else {
				deviceListHolder = (DeviceListHolder) convertView.getTag();
			}

			final Device dev = list.get(position);
			final int p = position;
			final DeviceListHolder devHolder = deviceListHolder;
			deviceListHolder.tvBtnUpdate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// A device that is null, or whose version code is below 27, is refused with a
					// toast. For example, code 26 is refused and code 27 goes on to the query.
					if (dev == null || dev.getVersionCode() < 27) {
						ToastUtils
								.showToast(
										IsBindDeviceActivity1.this,
										getResources()
												.getString(
														R.string.firmware_too_low));
						return;
					}
					// The bar is shown before the query starts, so the user sees activity while
					// action 1 runs.
					devHolder.progress.setVisibility(View.VISIBLE);

					ThreadManager.exec(new Runnable() {

						@Override
						public void run() {

							final NasDevice device = (NasDevice) dev;
							device.getRouterVersionInfo(1,
									new DeviceRequestCallback() {
										@Override
										public void success(DeviceResponse arg0) {
											Log.i("IsBindDeviceActivity",
													"getRouterVersionInfo success ->"
															+ arg0.getResult());
											String result = null;
											if (arg0.getResult() == null) {
												return;
											}

											result = arg0.getResult();
											try {
												final JSONObject json = new JSONObject(
														result);
												
												int n_state = json.getInt("n_state");
												String n_version = json.getString("n_version");

												String n_info = json.getString("n_info");
												// All three keys are read before n_state is tested,
												// so if any of them is missing a JSONException goes
												// to the catch even when no update is available. The
												// popup opens only when n_state is positive.
												if (n_state > 0) {
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															showCheckNewVersionPopwindow(n_version, n_info, devHolder, (NasDevice)dev);
														}
													});
												}
												
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

										@Override
										public void exception(ApiException arg0) {
											Log.i("IsBindDeviceActivity",
													"getRouterVersionInfo exception ->"
															+ arg0.getLocalizedMessage());
											
										}

										@Override
										public void error(ApiError arg0) {
											Log.i("IsBindDeviceActivity",
													"getRouterVersionInfo error ->"
															+ arg0.getDesc()
															+ " , arg0.getState()"
															+ arg0.getState());
										}
									});
						}
					});
				}
			});

			// Each bind resets the name and version text, which also overwrites any progress text
			// an update wrote into this row.
			deviceListHolder.tvDevName.setText(dev.getName());

			deviceListHolder.tvDevVersion.setText(getResources().getString(
					R.string.current_version)
					+ dev.getVersion());

			// The update label and button show only when the device needs an update and its state
			// is 1 (online). Otherwise they are INVISIBLE, which keeps the row layout stable.
			if (isNeedUpdate(dev) && dev.getState() == 1) {
				deviceListHolder.tvUpdate.setVisibility(View.VISIBLE);
				deviceListHolder.tvBtnUpdate.setVisibility(View.VISIBLE);
			} else {
				deviceListHolder.tvUpdate.setVisibility(View.INVISIBLE);
				deviceListHolder.tvBtnUpdate.setVisibility(View.INVISIBLE);
			}

			if (dev.getState() == 1) {
				deviceListHolder.ivDevState.setImageDrawable(getResources()
						.getDrawable(R.mipmap.ic_equipment_online));
			} else {
				deviceListHolder.ivDevState.setImageDrawable(getResources()
						.getDrawable(R.mipmap.ic_equipment_offline));
			}

			// The current marker is added only when both sysIds are non-empty and equal, so
			// devices without a sysId never match.
			NasDevice currentDevice = singletonSetting.getCurrentDevice();
			if (currentDevice != null && !TextUtils.isEmpty(dev.getSysId())
					&& !TextUtils.isEmpty(currentDevice.getSysId())
					&& dev.getSysId().equals(currentDevice.getSysId())) {
				deviceListHolder.tvDevName.setText(dev.getName() + "("
						+ getResources().getString(R.string.current_device)
						+ ")");
			}

			// Compares each row with the user API's device list. A matching device id, an online
			// state and a local version code above the listed one, for example 30 against 28,
			// force the update controls visible and hide the bar.
			List deviceList = userApi.getDeviceList();
			for (int i = 0; i < deviceList.size(); i++) {
				Device devs = (Device) deviceList.get(i);

				if (dev.getDeviceId().equals(devs.getDeviceId())
						&& dev.getVersionCode() > devs.getVersionCode()
						&& dev.getState() == ONLINE) {
					deviceListHolder.tvBtnUpdate.setVisibility(View.VISIBLE);
					deviceListHolder.tvUpdate.setVisibility(View.VISIBLE);
					deviceListHolder.progress.setVisibility(View.GONE);
				}
			}

			// The state check uses the list entry at click time, while dev was captured at bind
			// time. Offline rows (state 0) only show a toast.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (list.get(position).getState() == 0) {
						ToastUtils
								.showToast(
										IsBindDeviceActivity1.this,
										getResources().getString(
												R.string.device_offline));
						return;
					}

					showDeviceEditPopwindow(dev, list, p, devHolder);
					
				}
			});

			return convertView;
		}

		/**
		 * List.remove(Object) removes the first element equal to the device. If there is no match,
		 * the list is unchanged.
		 */
		public void removerDevice(Device device) {
			list.remove(device);
		}
	}

	/**
	 * A null device counts as not needing an update.
	 */
	private boolean isNeedUpdate(Device nas) {
		if (nas != null) {
			return nas.isNeedUpdate();
		}

		return false;
	}

	/*************************** 判断设备是否需要升级 *******************************/
	private void checkRemoteFirmwareVersion() {
		// Asks the user API whether newer firmware exists for the current device. The check is
		// skipped when there is no current device, when the device does not need an update, or
		// when the product or device id is missing.
		if (nas != null) {
			String companyId = nas.getCompanyId();
			String productId = nas.getProductId();
			String deviceId = nas.getDeviceId();
			final boolean needUpdate = nas.isNeedUpdate();

			if (!needUpdate || productId == null || deviceId == null) {
				return;
			}

			userApi.deviceCheckVersion(companyId, productId, deviceId, "",
					singletonSetting.getPhoneImei(this), new ApiCallBack() {

						@Override
						public void success(ApiResponse arg0) {
							Log.i("IsBIndDeviceActivity1",
									"deviceCheckVersion success ->"
											+ arg0.getMessage());
							// The message holds a JSON body with a code. Code 3102 carries the
							// release details under result and is forwarded as message 2. Code
							// 3103 shows the is_new_version toast. Other codes are ignored.
							String msg = arg0.getMessage();
							if (msg == null) {
								return;
							}

							try {
								// Any missing key or malformed body ends in the catch, so a
								// partial 3102 result sends no message.
								JSONObject json = new JSONObject(msg);
								int code = json.getInt("code");

								switch (code) {
								case 3102:
									JSONObject setJson = json
											.getJSONObject("result");
									int level = setJson.getInt("level");
									String md5 = setJson.getString("md5");
									String url = setJson.getString("url");
									int v_code = setJson.getInt("v_code");
									String version = setJson
											.getString("version");
									String v_info = setJson.getString("v_info");
									String en_desc = setJson
											.getString("en_desc");
									CheckversionInfo checkversionInfo = new CheckversionInfo(
											version, url, md5, level, v_info,
											en_desc);
									Message msg2 = sHandler.obtainMessage(2,
											checkversionInfo);
									sHandler.sendMessage(msg2);

									break;
								case 3103:
									ToastUtils
											.showToastOnUiThread(
													IsBindDeviceActivity1.this,
													getResources()
															.getString(
																	R.string.is_new_version));
									break;

								default:
									break;
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void exception(ApiException arg0) {
							Log.i("IsBIndDeviceActivity1",
									"deviceCheckVersion exception ->"
											+ arg0.getMessage());
						}

						@Override
						public void error(ApiError arg0) {
							Log.i("IsBIndDeviceActivity1",
									"deviceCheckVersion error ->"
											+ arg0.getDesc()
											+ " , arg0.getState()"
											+ arg0.getState());
						}
					});
		}
	}
	
	/**
	 * Shows the new version and its description. Confirming starts the update for dev and reports
	 * its progress into devHolder, and version is written back into the row when the update
	 * finishes.
	 */
	private void showCheckNewVersionPopwindow(String version, String v_info, final DeviceListHolder devHolder,
			final NasDevice dev) {
		
		View vPop = View.inflate(this, R.layout.show_check_new_version, null);
		TextView tvVersion = (TextView) vPop.findViewById(R.id.tv_version);
		ListView lvUpdateDesc = (ListView) vPop
				.findViewById(R.id.lv_update_desc);
		TextView tvCancel = (TextView) vPop.findViewById(R.id.tv_cancel);
		TextView tvUpdate = (TextView) vPop.findViewById(R.id.tv_update);
		ImageView ivBeta = (ImageView) vPop.findViewById(R.id.iv_beta);

		// For example, a version of "1.2.3" is shown as "V1.2.3".
		tvVersion.setText("V" + version);
		AppNewVersionDescAdapter appVersionDesc;
		// The description list always holds one entry, v_info, and it is shown through
		// AppNewVersionDescAdapter.
		List<String> descList = new ArrayList<String>();
		if (singletonSetting.isZh(IsBindDeviceActivity1.this)) {

			descList.add(v_info);
		} else {
			descList.add(v_info);
		}

		appVersionDesc = new AppNewVersionDescAdapter(descList);
		lvUpdateDesc.setAdapter(appVersionDesc);
		
		checkNewVersionPopupWindow = new PopupWindow(
				vPop, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		checkNewVersionPopupWindow.setFocusable(true);
		checkNewVersionPopupWindow.setOutsideTouchable(true);
		checkNewVersionPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		singletonSetting.backgroundAlpha(0.5f, this);
		checkNewVersionPopupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				singletonSetting.backgroundAlpha(1f, IsBindDeviceActivity1.this);
			}
		});
		tvCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				checkNewVersionPopupWindow.dismiss();
			}
		});

		tvUpdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup closes first, and the row's progress bar then becomes the only update
				// indicator.
				checkNewVersionPopupWindow.dismiss();
				
				devHolder.progress.setVisibility(View.VISIBLE);
				// The update button stays disabled until the bar reaches 100 or the action 2
				// request fails, and only those paths enable it again.
				devHolder.tvBtnUpdate.setEnabled(false);
				
				ThreadManager.exec(new Runnable() {
					
					@Override
					public void run() {
					
						// Action 2 is requested once, and only a non-null result from it starts
						// the polling with action 3. Errors and exceptions here are logged,
						// and they hide the bar and enable the button again.
						dev.getRouterVersionInfo(2, new DeviceRequestCallback() {
							
							@Override
							public void success(DeviceResponse arg0) {
								
								String result = arg0.getResult();
								if(result != null){
									
									// 定时查询升级进度; each update schedules its own task on the shared Timer
									t.schedule(new TimerTask() {
										
										// The task first runs 1000 ms after scheduling and then
										// every 4400 ms. Each run sends one action 3 request for
										// this device.
										@Override
										public void run() {
											// The task keeps a reference to itself so that the
											// asynchronous callbacks can cancel it.
											final TimerTask task = this;
											dev.getRouterVersionInfo(3, new DeviceRequestCallback() {
												
												@Override
												public void success(DeviceResponse arg0) {
													Log.i("IsBIndDeviceActivity1",
															"deviceCheckVersion  " +
															"action 3 success ->"
																	+ arg0.getResult());
													
													// A null result skips this poll only, and the task
													// keeps polling.
													if(arg0.getResult() == null){
														return;
													}
													
													
													try {
														JSONObject json = new JSONObject(arg0.getResult());
														int download_size = json.getInt("download_size");
														int total_size = json.getInt("total_size");
														int upgrade_state = json.getInt("upgrade_state");
														int down_progress = json.getInt("down_progress");
														// The bar runs in two phases. While it is below 50,
														// it shows half the download percentage, so
														// down_progress 60 sets it to 30 and a full download
														// reaches 50. From 50 on, each poll adds 1 until
														// 100, so the second phase takes 50 polls, about 220
														// seconds at 4400 ms each.
														final int dProgress = down_progress / 2;
														
														if(devHolder.progress.getProgress() < 50){
															runOnUiThread(new Runnable() {
																
																@Override
																public void run() {

																	devHolder.progress.setProgress(dProgress);
																	// The byte counts are formatted by
																	// TimeChange.bytes2kb and shown as downloaded/total
																	// next to the percentage.
																	String totalSize = TimeChange.bytes2kb(total_size);
																	String downloadSize = TimeChange.bytes2kb(download_size);
																	devHolder.tvDevVersion.setText(getResources().getString(R.string.downloading_apk)
																			+  dProgress + "%(" +
																			downloadSize + "/" + totalSize + ")");
																}
															});
														}else{
															
															runOnUiThread(new Runnable() {
																
																@Override
																public void run() {
																	// At 100 the task stops, the update controls are
																	// hidden, the button is enabled again and the
																	// version line shows the new version.
																	if(devHolder.progress.getProgress() < 100){
																		int i = devHolder.progress.getProgress();
																		i = i + 1;
																		devHolder.progress.setProgress(i);
																		devHolder.tvDevVersion.setText(getResources().getString(R.string.new_firmware_updateing)
																				+  i + "%");
																	}else{
																		// Cancelling stops this update's polling; the
																		// shared Timer keeps running for other updates.
																		task.cancel();
																		devHolder.progress.setVisibility(View.GONE);
																		devHolder.tvBtnUpdate.setVisibility(View.GONE);
																		devHolder.tvUpdate.setVisibility(View.GONE);
																		devHolder.tvBtnUpdate.setEnabled(true);
																		devHolder.tvDevVersion.setText(getResources().getString(R.string.current_version) + version);
																		ToastUtils.showToast(IsBindDeviceActivity1.this, 
																				getResources().getString(R.string.new_firmware_update_finish));
																	} 
																}
															});
														}
																						
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
												
												@Override
												public void error(ApiError arg0) {
													
													// A failed poll cancels only this task, and the row
													// keeps the state it had.
													task.cancel();
													Log.i("IsBIndDeviceActivity1",
															"deviceCheckVersion " +
															" action 3 error ->"
																	+ arg0.getDesc());
												}
												
												@Override
												public void exception(ApiException arg0) {
													
													task.cancel();
													Log.i("IsBIndDeviceActivity1",
															"deviceCheckVersion  " +
															"action 3 exception ->"
																	+ arg0.getMessage());
												}
											});
										}
									},1000,4400);
								}
							}
							
							@Override
							public void error(ApiError arg0) {

								Log.i("IsBIndDeviceActivity1",
										"deviceCheckVersion  " +
										"error ->"
												+ arg0.getDesc());
								// Action 2 failed, so the row is reset and the user can try the
								// update again.
								resetUpdateRow(devHolder);
							}
							
							@Override
							public void exception(ApiException arg0) {

								Log.i("IsBIndDeviceActivity1",
										"deviceCheckVersion  " +
										"exception ->"
												+ arg0.getMessage());
								resetUpdateRow(devHolder);
							}
						});

					}
				});
			}
		});

		checkNewVersionPopupWindow
				.setAnimationStyle(R.style.popwindow_anim_style);
		checkNewVersionPopupWindow.showAtLocation(tvTitle, Gravity.BOTTOM, 0,
				0);
	}
	
	/**
	 * Shows each description string in its own row, using the same holder-in-tag reuse as the
	 * device adapter.
	 */
	class AppNewVersionDescAdapter extends BaseAdapter {
		private List<String> list;

		public AppNewVersionDescAdapter(List<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppHolder aHolder;
			if (convertView == null) {
				convertView = View.inflate(IsBindDeviceActivity1.this,
						R.layout.app_desc_item, null);
				aHolder = new AppHolder();
				aHolder.tvAppDesc = (TextView) convertView
						.findViewById(R.id.tv_app_desc);
				convertView.setTag(aHolder);
			} else {
				aHolder = (AppHolder) convertView.getTag();
			}

			// A newline is appended to each entry, which adds a blank line below its text.
			aHolder.tvAppDesc.setText(list.get(position) + "\n");
			return convertView;
		}

	}

	/**
	 * Holder for a description row, stored in the row view's tag.
	 */
	class AppHolder {
		public TextView tvAppDesc;
	}
	
	/**
	 * Posts the toggle with no delay, so it runs after the current UI work, once the rename popup
	 * is shown. toggleSoftInput opens the keyboard if it is hidden.
	 */
	private void showKeyBoard() {

		sHandler.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputManager =
	                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 0);
	}
	
}
