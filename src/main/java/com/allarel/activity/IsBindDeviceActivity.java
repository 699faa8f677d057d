/*
 * Lists the devices bound to the user in a swipeable list and lets the user unbind, rename or
 * switch the current device. The adapter wraps the list returned by GlobalContent.getDevice().
 * Each row's swipe-revealed unbind button opens a confirm popup that calls unBindDevice on a
 * worker thread. Tapping an online row marks it and points the rename and switch buttons at that
 * row's position, so those buttons act on the last tapped device. Network callbacks reach the main
 * thread through sHandler or runOnUiThread to refresh the list and dismiss popups. A successful
 * switch sets isSwitchDevice, which makes the back key open HomeActivity.
 */
package com.allarel.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.allarel.view.SwipeItemLayout;
import com.allarel.view.SwipeListView;
import com.calberio.device.api.Device;
import com.calberio.device.api.DeviceApi;
import com.calberio.device.api.DeviceApiImpl;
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

import java.lang.reflect.Field;
import java.util.List;

/**
 * 是否绑定设备
 */
public class IsBindDeviceActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * These two values are compared with Device.getState() as device states, and sHandler also
	 * uses them as message codes.
	 */
	private static final int OFFLINE = 0;
	private static final int ONLINE = 1;
	private GetBindDeviceListViewAdapter getBindDeviceListViewAdapter;
	private SwipeListView lvBindDevice;
	private EditText etRename;
	private TextView tvRenameDevice;
	private PopupWindow renamePopWindow;
	private TextView tvSwitchDevice;
	private TextView tvTitle;
	private ImageView ivBack;
	private LinearLayout llSwitch;
	/**
	 * Set to true only by switchDevice after switching to an online device; onKeyDown reads it to
	 * decide whether to open HomeActivity.
	 */
	private boolean isSwitchDevice = false;
	private DeviceApi deviceApi;
	private UserApi userApi;
	private PopupWindow unBindDevicePopWindow;
	private GlobalContent globalContent;
	/**
	 * Set to true by the first row tap, including a tap on an offline row, and never reset here;
	 * once true it suppresses the "select a device" toasts in onClick.
	 */
	private boolean isOnclickItem = false;

	/**
	 * Built with no Looper during activity construction, so it runs on the main thread;
	 * worker-thread API callbacks send messages here so that notifyDataSetChanged runs where the
	 * ListView can safely redraw.
	 */
	private Handler sHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case OFFLINE:
				// The unbind path passes the adapter to refresh in msg.obj.
				GetBindDeviceListViewAdapter adapter = (GetBindDeviceListViewAdapter) msg.obj;
				adapter.notifyDataSetChanged();
				break;
			case ONLINE:
				// The rename path sends an empty message, so the activity's own adapter field is
				// refreshed.
				getBindDeviceListViewAdapter.notifyDataSetChanged();
				break;

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_is_bind_device);
		deviceApi = DeviceApiImpl.getInstance();
		// 启用跑马灯渐隐效果
		ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
		// 获取ViewConfiguration的class
		Class<?> class1 = viewConfiguration.getClass();
		// 获取ViewConfiguration类中的字段
		Field field;
		// Sets the private ViewConfiguration flag by reflection so that marquee text fades at its
		// edges; getView marks row names as selected so they scroll. If the field does not exist
		// on a platform version, the exception is only printed and the default behaviour stays.
		try {
			// 获取字段
			field = class1.getDeclaredField("mFadingMarqueeEnabled");
			field.setAccessible(true);
			// 参数1：设置那个字段，参数2：设置什么值
			field.set(viewConfiguration, true);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		userApi = UserApiImpl.getInstance();
		globalContent = GlobalContent.getInstance();
		// initView must run first because setAdapter below needs lvBindDevice, and getView later
		// uses llSwitch, tvRenameDevice and tvSwitchDevice.
		initView();
		getBindDeviceListViewAdapter = new GetBindDeviceListViewAdapter(
				globalContent.getDevice());
		lvBindDevice.setAdapter(getBindDeviceListViewAdapter);
	}

	/**
	 * Finds the views and sends back, rename and switch clicks to onClick; row taps later replace
	 * the rename and switch listeners.
	 */
	private void initView() {
		lvBindDevice = (SwipeListView) findViewById(R.id.lv_device_list);
		tvRenameDevice = (TextView) findViewById(R.id.tv_rename_device);
		tvSwitchDevice = (TextView) findViewById(R.id.tv_switch_device);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		llSwitch = (LinearLayout) findViewById(R.id.ll_switch);

		tvTitle.setText(getResources().getString(R.string.binded_device));
		ivBack.setOnClickListener(this);
		tvRenameDevice.setOnClickListener(this);
		tvSwitchDevice.setOnClickListener(this);
	}

	/**
	 * The unbind callbacks run on a worker thread, and a popup is dismissed on the main thread.
	 */
	private void dismissUnBindPopWindow() {
		runOnUiThread(new Runnable() {
			public void run() {
				unBindDevicePopWindow.dismiss();
			}
		});
	}

	/**
	 * Reads sysId and the user's token on a ThreadManager worker, then asks the server to unbind.
	 * The local device is removed, and the current device cleared, only when the success response
	 * has state 2007. Every outcome dismisses the confirm popup.
	 */
	private void unBindDevice(final GetBindDeviceListViewAdapter adapter,
			final Device device) {
		ThreadManager.exec(new Runnable() {

			public void run() {
				String sysId = device.getSysId();
				final UserInfo userInfo = userApi.getUserInfo();
				userApi.unbindDevice(userInfo.getToken(), userInfo.getUserId(),
						sysId, new ApiCallBack() {

							public void success(ApiResponse arg0) {
								System.out.println("unBind device ->"
										+ arg0.getMessage());
								if (arg0.getState() == 2007) {
									ToastUtils.showToastOnUiThread(IsBindDeviceActivity.this,
											getResources()
													.getString(
															R.string.device_cancel_bind_success));
									if (device != null) {
										// Removes the device from the device API and clears
										// SingletonSetting's current device, so no screen keeps
										// using the removed device.
										deviceApi.unBindDevice(device);
										SingletonSetting.getInstance()
												.setCurrentDevice(null);
									}
									// The list is shortened before the refresh message is sent, so
									// the redraw no longer shows the device.
									adapter.removerDevice(device);
								}

								// Sent for every success response, even one with a different
								// state, so the list is redrawn either way.
								Message msg = sHandler.obtainMessage(OFFLINE,
										adapter);
								sHandler.sendMessage(msg);
								dismissUnBindPopWindow();

							}

							// On an exception the list is left unchanged; the user only sees the
							// failure toast.
							public void exception(ApiException arg0) {
								ToastUtils.showToastOnUiThread(IsBindDeviceActivity.this,
										getResources().getString(
												R.string.unbind_exception));
								dismissUnBindPopWindow();
							}

							public void error(ApiError arg0) {
								// Only error state 5010 shows a toast; other errors just close the
								// popup.
								if (arg0.getState() == 5010) {
									ToastUtils.showToastOnUiThread(IsBindDeviceActivity.this,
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
	 * Handles the back, rename and switch buttons until a row tap replaces the rename and switch
	 * listeners.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.tv_rename_device:

			List<Device> devices = globalContent.getDevice();
			// With exactly one device there is nothing to choose, so it is renamed directly; with
			// zero or several devices the user is asked to pick a row first.
			if (devices != null && devices.size() == 1) {
				Device dev = devices.get(0);
				showRenamePopwindow((NasDevice) dev);
				showKeyBoard();

			} else {
				if (!isOnclickItem) {
					ToastUtils.showToast(IsBindDeviceActivity.this,
							getResources()
									.getString(R.string.select_rename_device));
				}
			}
			break;
		case R.id.tv_switch_device:
			List<Device> deviceList = globalContent.getDevice();
			// For example, a list of one online device shows "only one online device" and returns;
			// a list of one offline device, or an empty list, falls through to the prompt below.
			for (int position = 0; position < deviceList.size(); position++) {
				Device device = deviceList.get(position);
				int status = device.getState();
				if (status == ONLINE && deviceList.size() == 1) {
					ToastUtils
							.showToast(IsBindDeviceActivity.this,
									getResources().getString(
											R.string.only_one_online_device));
					return;
				}
			}

			if (!isOnclickItem) {
				ToastUtils.showToast(
						IsBindDeviceActivity.this,
						getResources().getString(
								R.string.select_switch_device));
			}
			break;
		}
	}

	/**
	 * Makes the tapped device current only if its state is ONLINE; OFFLINE shows a toast and
	 * returns. Any other state changes nothing but still prints the current name.
	 */
	private void switchDevice(List<Device> list, int position) {
		NasDevice devs = (NasDevice) list.get(position);
		if (devs != null) {
			if (devs.getState() == OFFLINE) {
				ToastUtils.showToast(IsBindDeviceActivity.this, getResources()
						.getString(R.string.no_switch_offline_device));
				return;
			}
			if (devs.getState() == ONLINE) {
				globalContent.setCurrentDevice(devs);
				isSwitchDevice = true;
				ToastUtils.showToast(IsBindDeviceActivity.this, getResources()
						.getString(R.string.switch_device_success));
			}

			// After a successful switch this is the name of devs, read back through GlobalContent.
			String name = globalContent.getCurrentDevice().getName();
			System.out.println("switch device name ->" + name);

		} else {
			ToastUtils.showToast(IsBindDeviceActivity.this, getResources()
					.getString(R.string.no_find_online_device));
		}

	}

	/**
	 * Builds the rename popup at the bottom of the screen and dims the window to half alpha; the
	 * dismiss listener restores full alpha. On confirm, the new name is sent on a worker thread,
	 * and the popup closes at once without waiting for the reply.
	 */
	private void showRenamePopwindow(final NasDevice device2) {
		View view = View.inflate(IsBindDeviceActivity.this,
				R.layout.newforder_popwindow, null);
		renamePopWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		etRename = (EditText) view.findViewById(R.id.et_newforder);
		TextView tvCancel2 = (TextView) view.findViewById(R.id.tv_cancel2);
		TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
		ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
		TextView tvTitle = (TextView) view
				.findViewById(R.id.tv_newfolder_rename_title);
		etRename.setHint(getResources().getString(R.string.rename));
		// 禁止输入空格
		EditTextInputUtils.setEditTextInhibitInputSpace(etRename);
		// 禁止输入特殊字符
		EditTextInputUtils.setEditTextInhibitInputSpeChat(IsBindDeviceActivity.this,etRename);
		// These activity listeners are replaced below, because a view keeps only its latest
		// OnClickListener.
		tvCancel2.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
		// Focusable lets the EditText take keyboard input inside the popup; the outside-touch flag
		// with a background drawable lets a tap outside close it, which also fires the
		// alpha-restoring dismiss listener.
		renamePopWindow.setFocusable(true);
		renamePopWindow.setOutsideTouchable(true);
		renamePopWindow.setBackgroundDrawable(new BitmapDrawable());
		// Resize mode keeps the bottom-anchored popup above the soft keyboard.
		renamePopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		backgroundAlpha(0.5f);
		renamePopWindow.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
		tvTitle.setText(R.string.rename);
		renamePopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		renamePopWindow.showAtLocation(tvRenameDevice, Gravity.BOTTOM, 0, 0);

		tvCancel2.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				renamePopWindow.dismiss();
			}
		});
		ivDelete.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				etRename.setText("");
			}
		});

		tvConfirm.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (TextUtils.isEmpty(etRename.getText())) {
					ToastUtils
							.showToast(
									IsBindDeviceActivity.this,
									getResources().getString(
											R.string.rename_is_not_null));
					return;
				}

				// The network call runs off the main thread; the typed name is read from etRename
				// when the request is built.
				ThreadManager.exec(new Runnable() {

					public void run() {
						userApi.renameDevice(device2.getSysId(), userApi
								.getUserInfo().getToken(), etRename.getText()
								.toString(), new ApiCallBack() {

							public void success(ApiResponse arg0) {
								System.out.println("device rename succ->"
										+ arg0.getMessage());
								ToastUtils.showToastOnUiThread(IsBindDeviceActivity.this,
										getResources().getString(
												R.string.edit_success));
								// The local name is read again from etRename when the reply
								// arrives, and the ONLINE message then redraws the row with it.
								device2.setName(etRename.getText().toString());

								sHandler.sendEmptyMessage(ONLINE);
							}

							// Exceptions are ignored, so the old name stays without any toast.
							public void exception(ApiException arg0) {
							}

							public void error(ApiError arg0) {
								// Only error state 5013 shows a failure toast.
								if (arg0.getState() == 5013) {
									ToastUtils
											.showToastOnUiThread(
													IsBindDeviceActivity.this,
													getResources()
															.getString(R.string.edit_device_name_failed));
								}
							}

						});
					}
				});
				// Dismissed right after the request starts, which restores the window alpha
				// through the dismiss listener.
				renamePopWindow.dismiss();

			}
		});

	}

	/**
	 * Holds the list reference it was given; removerDevice changes that same list, and getItemId
	 * is just the position.
	 */
	class GetBindDeviceListViewAdapter extends BaseAdapter {

		List<Device> list;

		public GetBindDeviceListViewAdapter(List<Device> list) {
			this.list = list;

		}

		public int getCount() {
			return list.size();
		}

		public Device getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each row is a SwipeItemLayout with the device view in front and the unbind view behind
		 * it; the holder caches the child views so recycled rows skip findViewById.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			BindDeviceItemHolder bHolder;
			// Copied to a final local so the unbind listener below refers to this row's position
			// even after the view is recycled.
			final int itemPosition = position;
			if (convertView == null) {
				bHolder = new BindDeviceItemHolder();

				View bindBiew = View.inflate(IsBindDeviceActivity.this,
						R.layout.bind_device_item, null);
				View unBindView = View.inflate(IsBindDeviceActivity.this,
						R.layout.unbind_device_item, null);
				convertView = new SwipeItemLayout(bindBiew, unBindView, null,
						null);
				bHolder.ivIcon = (ImageView) convertView
						.findViewById(R.id.iv_device);
				bHolder.tvName = (TextView) convertView
						.findViewById(R.id.tv_device_name);
				bHolder.tvState = (TextView) convertView
						.findViewById(R.id.tv_state);
				bHolder.ivState = (ImageView) convertView
						.findViewById(R.id.iv_state);
				bHolder.tvUnBind = (TextView) convertView
						.findViewById(R.id.tv_unbind);
				convertView.setTag(bHolder);
			} else {
				bHolder = (BindDeviceItemHolder) convertView.getTag();
			}
			final BindDeviceItemHolder itemHolder = bHolder;
			Device dev = list.get(position);
			bHolder.tvName.setText(dev.getName());
		    bHolder.tvName.setSelected(true);
			// The check mark shows only on the row whose sysId equals the current device's. If
			// either sysId is empty, the visibility is left as the recycled view had it.
			NasDevice currentDevice = globalContent.getCurrentDevice();
			if (currentDevice != null) {
				if (!TextUtils.isEmpty(dev.getSysId())
						&& !TextUtils.isEmpty(currentDevice.getSysId())) {

					if (dev.getSysId().equals(currentDevice.getSysId())) {
						bHolder.ivState.setVisibility(View.VISIBLE);
					} else {
						bHolder.ivState.setVisibility(View.GONE);
					}
				}
			}else{
				bHolder.ivState.setVisibility(View.GONE);
			}

			// Counts online devices across the whole list on every bind to style the switch
			// button: for example, 2 online gives radius_square_button, 1 gives
			// btn_toggle_equipment and 0 gives the switch_device drawable.
			int onLineNumber = 0;
			for (int state = 0; state < list.size(); state++) {
				Device device = list.get(state);
				int onLineStatus = device.getState();
				if (onLineStatus == ONLINE) {
					onLineNumber = onLineNumber + 1;
				}
			}
			if (onLineNumber == 1) {
				llSwitch.setBackgroundDrawable(getResources().getDrawable(
						R.mipmap.btn_toggle_equipment));
			} else if (onLineNumber > 1) {
				llSwitch.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.radius_square_button));
			} else if (onLineNumber < 1) {
				llSwitch.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.radius_square_button_switch_device));
			}
			// A state other than OFFLINE or ONLINE leaves the icon and text from whichever row
			// last used this view.
			int status = dev.getState();
			switch (status) {
			case OFFLINE:
				bHolder.ivIcon.setImageDrawable(getResources().getDrawable(
						R.mipmap.ic_equipment_offline));
				bHolder.tvState.setText(R.string.offline);
				break;

			case ONLINE:
				bHolder.ivIcon.setImageDrawable(getResources().getDrawable(
						R.mipmap.ic_equipment_online));
				bHolder.tvState.setText(R.string.online);
				break;
			}

			// Recreated on every bind, so a recycled view always unbinds the device at its current
			// position.
			bHolder.tvUnBind.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					ToastUtils.showToast(IsBindDeviceActivity.this,
							getResources().getString(R.string.unbind_device));

					showUnBindDevicePopwindow(list.get(itemPosition));

				}

				private void showUnBindDevicePopwindow(final Device device) {
					View view = View
							.inflate(IsBindDeviceActivity.this,
									R.layout.show_unbind_hint_popwindow, null);
					TextView tvCancel = (TextView) view
							.findViewById(R.id.tv_cancel);
					TextView tvConfirm = (TextView) view
							.findViewById(R.id.tv_confirm);
					WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
					int width = wm.getDefaultDisplay().getWidth();
					// The popup is the screen width less 100 pixels, leaving a margin on each
					// side.
					unBindDevicePopWindow = new PopupWindow(view, width - 100,
							LayoutParams.WRAP_CONTENT);
					unBindDevicePopWindow.setFocusable(true);
					unBindDevicePopWindow.setOutsideTouchable(true);
					unBindDevicePopWindow
							.setBackgroundDrawable(new BitmapDrawable());
					backgroundAlpha(0.5f);
					unBindDevicePopWindow
							.setOnDismissListener(new OnDismissListener() {
								public void onDismiss() {
									backgroundAlpha(1f);
								}
							});
					unBindDevicePopWindow
							.setAnimationStyle(R.style.popwindow_anim_style);
					// tvState is only the anchor that supplies the window token; CENTER gravity
					// places the popup in the middle of the window.
					unBindDevicePopWindow.showAtLocation(
							itemHolder.tvState, Gravity.CENTER, 0, 0);
					tvCancel.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							unBindDevicePopWindow.dismiss();
						}
					});
					tvConfirm.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							// Does not dismiss the popup itself; the unBindDevice callbacks do
							// that once the server answers.
							unBindDevice(GetBindDeviceListViewAdapter.this,
									device);
						}
					});

				}
			});
			// Set again on every getView call; the last one set wins, and all of them read the
			// same list.
			lvBindDevice.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Set before the offline check, so even an offline tap silences the onClick
					// prompts.
					isOnclickItem = true;
					Device devs = list.get(position);
					if (devs.getState() == OFFLINE) {
						ToastUtils.showToast(IsBindDeviceActivity.this,
								getResources().getString(R.string.no_off_line_device));
						return;
					}
					// Only on-screen children exist, so marks on off-screen rows are fixed when
					// those rows are bound again through the current-device comparison.
					for (int i = 0; i < parent.getChildCount(); i++) {
						parent.getChildAt(i).findViewById(R.id.iv_state)
								.setVisibility(View.GONE);
					}
					// 子视图下标需减去第一个可见项的位置
					parent.getChildAt(position - parent.getFirstVisiblePosition())
							.findViewById(R.id.iv_state)
							.setVisibility(View.VISIBLE);

					// Points the rename button at this position for as long as no other online row
					// is tapped.
					rename(position);
					// With a single device the switch button is not repointed, so it keeps its
					// earlier behaviour and the user gets the "only one online device" toast.
					if (!(devs.getState() == 0) && list.size() > 1) {
						switchDevs(list, position);
					} else {
						ToastUtils.showToast(IsBindDeviceActivity.this,
								getResources().getString(R.string.only_one_online_device));
					}
				}

				private void switchDevs(final List<Device> list,
						final int position) {
					tvSwitchDevice.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							switchDevice(list, position);
						}
					});

				}

				private void rename(final int position) {
					tvRenameDevice.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							Device device = list.get(position);
							showRenamePopwindow((NasDevice) device);
							showKeyBoard();
						}
					});
				}
			});

			return convertView;
		}

		/**
		 * List.remove(Object) removes only the first element equal to device; the caller must then
		 * notify the adapter.
		 */
		public void removerDevice(Device device) {
			list.remove(device);
		}
	}

	/**
	 * Caches a row's views, stored as the row's tag.
	 */
	static class BindDeviceItemHolder {
		private ImageView ivIcon;
		private TextView tvName;
		private TextView tvState;
		private ImageView ivState;
		private TextView tvUnBind;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first press, not to the repeats of a held key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isSwitchDevice) {
				// Opens HomeActivity only after a successful switch, with a slide transition,
				// before this screen finishes.
				startActivity(new Intent(IsBindDeviceActivity.this,
						HomeActivity.class));
				overridePendingTransition(R.anim.side_left, R.anim.side_right);

			}

			finish();
			System.out.println("哈哈 IsBindDeviceActivity onKeyDown() ->");
			// Returning true consumes the key so the default back handling does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};

	protected void onDestroy() {
		super.onDestroy();
		System.out.println("哈哈 IsBindDeviceActivity onDestory() ->");
	}

	private void showKeyBoard() {
		// A delay of 0 still queues the toggle behind the current main-thread work, so it runs
		// after the popup has been shown; toggleSoftInput shows the keyboard when it is hidden.
		sHandler.postDelayed(new Runnable() {

			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

			}
		}, 0);
	}
	//调整透明度的
		public void backgroundAlpha(float bgAlpha) {
			// Changes the whole activity window's alpha: 0.5 dims it behind an open popup, and 1
			// restores it when the popup is dismissed.
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.alpha = bgAlpha;
			getWindow().setAttributes(lp);
		}
}
