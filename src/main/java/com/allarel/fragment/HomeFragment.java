/*
 * Drives the home screen of a NAS client, with a two-page pager. Page 0 lists the mounted disks of
 * one chosen device. Page 1 browses the files of a tapped disk, with a breadcrumb FlowLayout above
 * the list. The device is found either by LAN discovery through ApiNetWork or from the account's
 * bound-device list when remote, and initDiskData then installs a pager adapter whose constructor
 * logs in and requests the mounted disks. Network callbacks reach the views through one Handler
 * keyed by message codes, or through runOnUiThread. The code also checks for app and firmware
 * updates, downloads them, and in the firmware case uploads the image to the first disk and polls
 * the upgrade. Menu, sort, upload-type, new-folder and update popups all dim the window with
 * backgroundAlpha while shown and restore it on dismiss.
 */
package com.allarel.fragment;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.allarel.R;
import com.allarel.activity.BindDeviceActivity1;
import com.allarel.activity.DownloadFileActivity;
import com.allarel.activity.FenLeiActivity;
import com.allarel.activity.HomeActivity;
import com.allarel.activity.SearchActivity;
import com.allarel.activity.TransferActivity;
import com.allarel.activity.UploadActivity;
import com.allarel.adapter.HLListViewFileListWithNavigationAdapter;
import com.allarel.bean.CheckversionInfo;
import com.allarel.fragment.base.BaseFragment;
import com.allarel.global.GlobalContent;
import com.allarel.utils.TimeChange;
import com.allarel.utils.ToastUtils;
import com.allarel.view.FlowLayout;
import com.allarel.view.FlowLayout.onTabClickListener;
import com.allarel.view.NoScrollViewPager;
import com.calberio.HlinkCallBack;
import com.calberio.device.api.Device;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.callback.AppDownloadCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.remotefile2.MD5FileUtil;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.task.Task;
import com.calberio.nassdk.task.TaskState;
import com.calberio.nassdk.utils.DensityUtil;
import com.calberio.nassdk.utils.EditTextInputUtils;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.HttpDownload;
import com.calberio.nassdk.utils.NetStateUtils;
import com.calberio.nassdk.utils.NetWorkUtils;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.nassdk.utils.PrefUtils;
import com.calberio.nassdk.utils.SortType;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiNetWork;
import com.calberio.network.api.ApiResponse;
import com.calberio.network.impl.ApiNetWorkHttpImpl;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;
import com.calberio.utils.ThreadManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for nearly every view and popup row it inflates, so onClick
 * dispatches on view ids from many layouts. It also receives breadcrumb tab and back events from
 * the FlowLayout.
 */
public class HomeFragment extends BaseFragment implements OnClickListener, onTabClickListener, Serializable {
	public static final String LOG_TAG = "HomeFragment";

	/**
	 * Has the same value as handler code 10, which shares the device-list branch with code 5.
	 */
	public static final int START_BACKUP_TASK = 10;
	/**
	 * Static, so it is shared across instances. It anchors the more menus and is the target point
	 * of playReadingAnimation.
	 */
	public static ImageView ivMore;
	/**
	 * Each show method assigns a freshly built PopupWindow here, so the field only ever refers to
	 * the most recent popup of that kind. That latest instance is the one the dismiss calls in
	 * onClick and the listeners act on.
	 */
	private PopupWindow MorePopWindow, sortPopWindow, upLoadPopWindow, newForderPopWindow,
			showCheckNewVersionPopWindow, showDownloadApkPopupWindow;
	/**
	 * Breadcrumb of opened folders. It is static like ivMore, and its tab clicks and back events
	 * come back through onTabClick and onBackParent.
	 */
	public static FlowLayout mFlowLayout;
	/**
	 * Page 0 holds the disk list and page 1 the file list. The adapter is a
	 * HomeFragmenPagerAdapter that initDiskData replaces whenever a device is chosen.
	 */
	private NoScrollViewPager vpPager;
	/**
	 * tvUpload also serves as the anchor for most popups. The two task-count badges are refreshed
	 * by handler code 4 from the transfer-service broadcast.
	 */
	private TextView tvCancel, tvConfirm, tvUpload, tvUploadTitle, tvCancel2, tvBottom, tvOricoTaskCount,
			tvOoricoHomeSubTaskCount, tvTaskCount;
	private View line3_more;
	/**
	 * Both lists are created only when the pager instantiates its pages. They stay null until
	 * then, which is why onResume and the refresh click check them first.
	 */
	private PullToRefreshListView lvFileList, lvHome;
	private LinearLayout llPciture, llMusic, llVideo, llDocument, llZip, llFile, llRenovate, llList, llNewFolder,
			llSort, llA2Z, llZ2A, llD2X, llX2D, llX2J, llJ2X, llOricoTransfer, llOricoNewDev, llOricoRefresh,
			oricoHomeSubTitle, oricoSubTitle, llOricoSubTransfer, llOricoSubUpload, llOricoSubFenlei, llOricoSubSort,
			llOricoSubNew, llOricoSubRefersh, llFenlei, llNewDevice;
	private ImageView ivOricoBack, ivA2Z, ivZ2A, ivD2X, ivX2D, ivX2J, ivJ2X, ivDelete;
	private TextView tvOricoEdit;
	private EditText etNewForder;
	public RelativeLayout rlTitle;
	/**
	 * Created on the first jumpToFileVp and reused afterwards through setData. Several onClick
	 * cases call it without a null check, so those actions require a disk to have been opened
	 * first.
	 */
	private HLListViewFileListWithNavigationAdapter hlListViewFileListAdapter;
	private TextView tvNewReTitle, tvLookFile;
	private LinearLayout llOricoSearch;
	private Map<String, List<FileItem>> mAllData;
	private View view;
	/**
	 * Registered in onCreate against the host activity and unregistered in onDestroy.
	 */
	private BroadcastReceiver broadcastReceiver;
	private AnimationDrawable anim;
	private List<FileItem> mData;
	private ListView mListView;
	private PopupWindow emptyDevicePopWindow, emptyDiskPopWindow, diskRootFileItempopWindow, inputPwdPopwindow,
			uploadToastPopwindow;
	private EditText etPwd;
	/**
	 * The floating label moved by playReadingAnimation, exposed through getTextView.
	 */
	private TextView moveingIV;
	private ViewGroup anim_mask_layout;

	/**
	 * Rebuilt from scratch on every code 0 message. initDevice and initDiskData clear its list
	 * when no device or no bound device is found.
	 */
	private HomeAdapter homeAdapter;
	private UserApi userApi;
	private ApiNetWork apiNetWork;

	/**
	 * A Handler created without a Looper binds to the thread constructing the fragment. Callbacks
	 * from network and worker threads post numbered messages here so that view changes run on that
	 * thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// obj is the mounted-disk list delivered by getMountedDisk. A null or empty list shows
			// the bottom hint and the empty-disk popup instead of hiding the hint.
			case 0:
				List<Disk> mounteds = null;
				if (msg.obj != null) {
					mounteds = (List) msg.obj;
				}

				if (mounteds != null && mounteds.size() > 0) {
					if (tvBottom != null) {
						tvBottom.setVisibility(View.GONE);
					}
				} else {
					if (tvBottom != null) {
						tvBottom.setVisibility(View.VISIBLE);
					}
					showEmptyDisk();
				}
				// The old adapter is discarded on each code 0, so the list always shows exactly
				// the disks of the latest result.
				homeAdapter = null;
				if (homeAdapter == null) {
					homeAdapter = new HomeAdapter(mounteds);
				}
				lvHome.setAdapter(homeAdapter);

				break;

			// Leaves checkbox mode, restores the title bar, home bar and breadcrumb, and stops the
			// loading dialog. There is no break, so execution continues into case 2 and also ends
			// the file-list refresh animation.
			case 1:
				hlListViewFileListAdapter.setCheckboxMode(false);
				rlTitle.setVisibility(View.VISIBLE);
				HomeActivity.llHome.setVisibility(View.VISIBLE);
				mFlowLayout.setVisibility(View.VISIBLE);
				LoadingDialog.stop();
			case 2:
				lvFileList.onRefreshComplete();
				break;
			// Restores the same views as case 1, but neither stops the dialog nor ends the
			// refresh.
			case 3:
				mFlowLayout.setVisibility(View.VISIBLE);
				hlListViewFileListAdapter.setCheckboxMode(false);
				rlTitle.setVisibility(View.VISIBLE);
				HomeActivity.llHome.setVisibility(View.VISIBLE);
				break;
			// obj is the totalTaskCount from the broadcast. Counts above 99 are capped in the
			// text: 150 shows "99+", while 7 shows "7". A count of 0 or less hides each badge that
			// exists. The visible branch only runs when both badges are non-null.
			case 4:
				int count = (Integer) msg.obj;
				if (count > 0) {
					if (tvOricoTaskCount != null && tvOoricoHomeSubTaskCount != null) {
						tvOricoTaskCount.setVisibility(View.VISIBLE);
						tvOoricoHomeSubTaskCount.setVisibility(View.VISIBLE);
						if (count > 99) {
							tvOricoTaskCount.setText("99+");
							tvOoricoHomeSubTaskCount.setText("99+");
						} else {
							tvOricoTaskCount.setText(count + "");
							tvOoricoHomeSubTaskCount.setText(count + "");
						}
					}
				} else {
					if (tvOricoTaskCount != null) {
						tvOricoTaskCount.setVisibility(View.GONE);
					}
					if (tvOoricoHomeSubTaskCount != null) {
						tvOoricoHomeSubTaskCount.setVisibility(View.GONE);
					}
				}
				break;
			// obj must be a non-null device list. An empty list shows the empty-device popup.
			// Otherwise the list is saved through userApi and initDiskData picks a device from it.
			case 5:
			case 10:
				List<Device> deviceList = (List) msg.obj;
				if (deviceList.size() == 0) {
					showEmptyDevice();
				} else {
					userApi.saveDeviceList(deviceList);
					initDiskData();
				}
				break;
			// Codes 7 and 8 open the bottom loading popup and stop the shared loading dialog. Code
			// 9 starts the file-list spinner.
			case 7:
				showLoadingPopwindow();
				break;
			case 8:
				LoadingDialog.stop();
				break;
			case 9:
				lvFileList.setRefreshing(true);
				break;
			// Sent 3 s after a remote folder creation finishes. It stops the dialog, reloads the
			// current folder and shows the spinner.
			case 11:
				LoadingDialog.stop();
				hlListViewFileListAdapter.refresh();
				lvFileList.setRefreshing();
				break;
			// Sent 1.2 s after onResume when page 1 is current, so the spinner starts once the
			// page is back.
			case 12:
				lvFileList.setRefreshing();
				break;
			// App-update offer. The popup opens only when version, url and md5 are all present,
			// and the trailing true marks it as an app update.
			case 13: {
				CheckversionInfo checkVersionInfo = (CheckversionInfo) msg.obj;
				if (checkVersionInfo != null) {
					String appVersion = checkVersionInfo.getVersion();
					String appUrl = checkVersionInfo.getUrl();
					String appMd5 = checkVersionInfo.getMd5();
					int appLevel = checkVersionInfo.getLevel();
					String vInfo = checkVersionInfo.getvInfo();
					String enDesc = checkVersionInfo.getEnDesc();
					if (appVersion != null && appUrl != null && appMd5 != null) {
						showCheckNewVersionPopwindow(appVersion, appUrl, appMd5, appLevel, vInfo, enDesc, true);
					}
				}
				break;
			}
			// Firmware-update offer, parsed like case 13. It passes false, which later makes the
			// download path upload the file to the NAS instead of installing it.
			case 14: {
				CheckversionInfo firmwareVersionInfo = (CheckversionInfo) msg.obj;
				if (firmwareVersionInfo != null) {
					String version = firmwareVersionInfo.getVersion();
					String url = firmwareVersionInfo.getUrl();
					String md5 = firmwareVersionInfo.getMd5();
					int level = firmwareVersionInfo.getLevel();
					String vInfo = firmwareVersionInfo.getvInfo();
					String enDesc = firmwareVersionInfo.getEnDesc();
					if (version != null && url != null && md5 != null) {
						showCheckNewVersionPopwindow(version, url, md5, level, vInfo, enDesc, false);
					}
				}
				break;
			}
			// Ends the disk-list pull animation that onResume or initDevice started.
			case 15:
				if (lvHome != null) {
					lvHome.onRefreshComplete();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Reads the preview_auto preference, which defaults to true when unset, into GlobalContent,
	 * then starts the contacts backup for the host activity.
	 */
	private void startBackupTask() {
		boolean preView_auto = PrefUtils.getBoolean(mActivity, "preview_auto", true);
		GlobalContent.getInstance().setPreview(preView_auto);
		GlobalContent.getInstance().startContactsBackup(getActivity(), true);
	}

	/**
	 * Views are inflated here rather than in onCreateView, so onCreateView only returns the cached
	 * view. The firmware check runs only in LAN mode for a user other than "guest". The receiver
	 * turns each transfer-service broadcast into a code 4 badge update.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();

		TelephonyManager TelephonyMgr = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String szImei = TelephonyMgr.getDeviceId();
		// The telephony device id is handed to the network singleton, which initDevice later uses
		// for LAN discovery.
		apiNetWork = ApiNetWorkHttpImpl.getInstance(szImei);
		userApi = UserApiImpl.getInstance();

		if (SingletonSetting.getInstance().isRemote() != true) {
			if (!"guest".equals(SingletonSetting.getInstance().getUserName())) {
				checkFirmwareVersion();
			}
		}

		// 注册接收传输服务轮询通知，设置传输通知。
		TransferServiceImpl.initTransferTaskNotify(getActivity(),
				GlobalContent.getInstance().getDownloadFolderFileItem());

		// Listens only for the "com.calberio.transferService" action that carries totalTaskCount.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calberio.transferService");
		HomeActivity hActivity = (HomeActivity) getActivity();
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra counts as 0, which hides both badges.
				int count = intent.getIntExtra("totalTaskCount", 0);
				android.os.Message msg = handler.obtainMessage(4, count);
				handler.sendMessage(msg);
			}
		};
		hActivity.registerReceiver(broadcastReceiver, intentFilter);

		// Builds MorePopWindow once up front. showMorePopWindow builds a new one on every open
		// anyway.
		initMorePopWindow();
	}

	/**
	 * Runs on a ThreadManager worker and chains two requests. The NAS reports its firmware
	 * identity in mode 0. The account API then decides whether an update exists, and code 3102
	 * produces a handler code 14 offer.
	 */
	private void checkFirmwareVersion() {

		ThreadManager.exec(new Runnable() {
			@Override
			public void run() {
				List<Device> deviceList = userApi.getDeviceList();
				Device deviceInfo = null;
				// Remote with no current device takes the first entry whose state is 1. Remote
				// with a current device keeps it. LAN mode takes element 0 of a non-empty list.
				if (GlobalContent.getInstance().isRemote()) {
					if (GlobalContent.getInstance().getCurrentDevice() == null) {
						for (int i = 0; i < deviceList.size(); i++) {
							Device deviceInfo2 = deviceList.get(i);
							int state = deviceInfo2.getState();
							if (state == 1) {
								deviceInfo = deviceList.get(i);
								break;
							}
						}
					} else {
						deviceInfo = GlobalContent.getInstance().getCurrentDevice();
					}
				} else {
					if (deviceList != null && deviceList.size() > 0) {
						deviceInfo = deviceList.get(0);
					}
				}

				if (deviceInfo == null) {
					ToastUtils.showToast(mActivity, getResources().getString(R.string.no_find_online_device));
				} else {
					NasDevice nas = (NasDevice) deviceInfo.instanceSubClass(NasDevice.class);
					if (nas != null) {
						GlobalContent.getInstance().setCurrentDevice(nas);
					}
				}

				// The current device is read again here rather than taken from deviceInfo. A
				// device set on an earlier call is therefore still checked when none was found
				// this time.
				NasDevice nasDevice = GlobalContent.getInstance().getCurrentDevice();
				if (nasDevice != null) {
					nasDevice.getCheckFirmwareVersionInfo(0, "", "", new DeviceRequestCallback() {

						@Override
						public void success(DeviceResponse deviceResponse) {
							Log.i(LOG_TAG, "getCheckFirmwareVersionInfo success ->" + deviceResponse.getResult());
							try {
								String result = deviceResponse.getResult();

								if (result == null) {
									return;
								}
								// c_code, c_pid, c_version and upgrade_state are all required. A
								// missing key throws JSONException, which is only printed, so no
								// update check follows.
								JSONObject json = new JSONObject(result);
								int c_code = json.getInt("c_code");
								String c_pid = json.getString("c_pid");
								String c_version = json.getString("c_version");
								int upgrade_state = json.getInt("upgrade_state");
								// Stores the reported firmware version globally before the remote
								// check, so it is recorded even when no update is offered.
								SingletonSetting.getInstance().setDeviceVersion(c_version);
								userApi.deviceCheckVersionToLan(c_pid, c_code, "",
										SingletonSetting.getInstance().getPhoneImei(mActivity), new ApiCallBack() {
											@Override
											public void success(ApiResponse apiResponse) {
												Log.i(LOG_TAG, "deviceCheckVersionToLan success->"
														+ apiResponse.getMessage());
												String message = apiResponse.getMessage();
												if (message == null) {
													return;
												}

												try {
													JSONObject json = new JSONObject(message);

													int code = json.getInt("code");
													switch (code) {
													// Every key read from result is required by
													// getString or getInt. A missing one aborts the
													// offer through the catch below.
													case 3102:
														JSONObject resultJson = json.getJSONObject("result");
														int level = resultJson.getInt("level");
														String md5 = resultJson.getString("md5");
														String url = resultJson.getString("url");
														int v_code = resultJson.getInt("v_code");
														String version = resultJson.getString("version");
														String v_info = resultJson.getString("v_info");
														String enDesc = resultJson.getString("en_desc");
														CheckversionInfo checkversionInfo = new CheckversionInfo(
																version, url, md5, level, v_info, enDesc);
														Message msg = handler.obtainMessage(14, checkversionInfo);
														handler.sendMessage(msg);
														break;
													default:
														break;
													}

												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

											@Override
											public void exception(ApiException apiException) {
												Log.i(LOG_TAG, "deviceCheckVersionToLan exception->"
														+ apiException.getMessage());
											}

											@Override
											public void error(ApiError apiError) {
												Log.i(LOG_TAG, "deviceCheckVersionToLan error->" + apiError.getDesc());
											}
										});

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void exception(ApiException apiException) {
							Log.i(LOG_TAG, "getCheckFirmwareVersionInfo exception ->"
									+ apiException.getLocalizedMessage());
						}

						@Override
						public void error(ApiError apiError) {
							Log.i(LOG_TAG, "getCheckFirmwareVersionInfo error ->" + apiError.getDesc());
						}
					});
				}
			}
		});

	}

	/**
	 * Same pattern as checkFirmwareVersion, but for the app itself. It sends version name, version
	 * code, package name and phone id, and code 3100 in the reply becomes a handler code 13 offer.
	 */
	private void checkNewVersion() {
		ThreadManager.exec(new Runnable() {
			@Override
			public void run() {
				String appKey = "YOUR_APP_KEY";
				userApi.appCheckVersion(appKey, SingletonSetting.getInstance().getVersionName(mActivity),
						SingletonSetting.getInstance().getVersionCode(mActivity),
						SingletonSetting.getInstance().getPackageName(mActivity), "",
						SingletonSetting.getInstance().getPhoneImei(mActivity), new ApiCallBack() {
							@Override
							public void success(ApiResponse apiResponse) {
								System.out.println("check app version  success ->" + apiResponse.getMessage());

								String message = apiResponse.getMessage();
								if (message == null) {
									return;
								}
								try {
									JSONObject json = new JSONObject(message);
									int code = json.getInt("code");
									// Any code other than 3100 is ignored, so nothing is shown
									// when no newer build is reported.
									switch (code) {
									case 3100:
										JSONObject resultJson = json.getJSONObject("result");
										int level = resultJson.getInt("level");
										String md5 = resultJson.getString("md5");
										String url = resultJson.getString("url");
										int v_code = resultJson.getInt("v_code");
										String version = resultJson.getString("version");
										String v_info = resultJson.getString("v_info");
										String enDesc = resultJson.getString("en_desc");
										CheckversionInfo checkversionInfo = new CheckversionInfo(version, url, md5,
												level, v_info, enDesc);
										Message msg = handler.obtainMessage(13, checkversionInfo);
										handler.sendMessage(msg);
										break;
									default:
										break;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}

							@Override
							public void exception(ApiException apiException) {
								System.out.println("check app version  exception ->" + apiException.getMessage());
							}

							@Override
							public void error(ApiError apiError) {
								System.out.println("check app version  error ->" + apiError.getDesc());
							}
						});

			}
		});

	}

	/**
	 * Title is a localized prefix plus the version. The description list holds one entry: v_info
	 * when isZh is true, en_desc otherwise. Install closes this popup and opens the download
	 * popup, carrying url, md5 and the app/firmware flag on.
	 */
	private void showCheckNewVersionPopwindow(String version, String url, String md5, int level, String vInfo,
			String enDesc, boolean isAppCheckVersion) {

		View view = View.inflate(mActivity, R.layout.show_check_version_popwindow, null);
		TextView tvCheckTitle = (TextView) view.findViewById(R.id.tv_check_version_title);
		ListView lvUpdateDesc = (ListView) view.findViewById(R.id.lv_update_desc);
		TextView tvInstall = (TextView) view.findViewById(R.id.tv_install);
		if (isAppCheckVersion) {
			tvCheckTitle.setText(getResources().getString(R.string.checked_new_version) + version);
		} else {
			tvCheckTitle.setText(getResources().getString(R.string.checked_new_firmware_version) + version);
		}

		List<String> descList = new ArrayList<String>();
		if (SingletonSetting.getInstance().isZh(mActivity)) {
			descList.add(vInfo);
		} else {
			descList.add(enDesc);
		}

		lvUpdateDesc.setAdapter(new AppNewVersionDescAdapter(descList));

		showCheckNewVersionPopWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		showCheckNewVersionPopWindow.setFocusable(true);
		showCheckNewVersionPopWindow.setOutsideTouchable(true);
		// An empty BitmapDrawable background is what lets outside touches and the back key dismiss
		// a PopupWindow on older platform releases. Every popup in this class repeats it.
		showCheckNewVersionPopWindow.setBackgroundDrawable(new BitmapDrawable());
		// Dims the whole activity window to half opacity. The dismiss listener below resets it to
		// 1.
		backgroundAlpha(0.5f);
		showCheckNewVersionPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1);
			}
		});

		tvInstall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCheckNewVersionPopWindow.dismiss();
				showDonwingApkPopwindow(url, md5, isAppCheckVersion);
			}
		});

		showCheckNewVersionPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		showCheckNewVersionPopWindow.showAtLocation(tvUpload, Gravity.CENTER, 0, 0);
	}

	/**
	 * Not focusable and not outside-touchable, so only the cancel button closes it. The file is
	 * downloaded on a worker into the external storage root, and each callback moves its UI work
	 * onto the main thread with runOnUiThread.
	 */
	private void showDonwingApkPopwindow(final String url, final String md5, final boolean isAppCheckVersion) {
		View view = View.inflate(mActivity, R.layout.show_download_apk_popwindow, null);
		TextView tvProgress = (TextView) view.findViewById(R.id.tv_progress);
		TextView tvSize = (TextView) view.findViewById(R.id.tv_size);
		TextView tvTotalSize = (TextView) view.findViewById(R.id.tv_total_size);
		TextView tvCancelDownload = (TextView) view.findViewById(R.id.tv_cancel);
		ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.pro_progressbar);
		TextView tvDownloadTitle = (TextView) view.findViewById(R.id.tv_download_title);
		showDownloadApkPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		showDownloadApkPopupWindow.setFocusable(false);
		showDownloadApkPopupWindow.setOutsideTouchable(false);
		showDownloadApkPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		showDownloadApkPopupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1);
			}
		});
		tvCancelDownload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the popup is dismissed. Nothing here signals the running HttpDownload.
				showDownloadApkPopupWindow.dismiss();
			}
		});
		ThreadManager.exec(new Runnable() {
			@Override
			public void run() {
				final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				HttpDownload.download(url, path, new AppDownloadCallBack() {
					@Override
					public void onTotalSize(final long totalSize) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Size text is split over two views, "(current / " and "total)".
								// Together they read, for example, "(512 / 2048)" in the units
								// bytes2kb formats.
								String total_size = TimeChange.bytes2kb(totalSize);
								tvTotalSize.setText(total_size + ")");
							}
						});
					}

					@Override
					public void onProgress(final int progress) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A firmware download fills only the first half of the bar: a
								// reported 60 shows 30%. The upgrade poll below moves the
								// remaining half.
								if (isAppCheckVersion) {
									progressbar.setProgress(progress);
									tvProgress.setText(progress + "%");
								} else {
									progressbar.setProgress(progress / 2);
									tvProgress.setText(progress / 2 + "%");
								}
							}
						});
					}

					@Override
					public void onFinished(final Object file) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									File f = (File) file;
									// App update: MD5 of the downloaded file is compared
									// case-insensitively with the server value. It is installed
									// only on a match, and a mismatch shows file_check_error. An
									// IOException from hashing ends in the outer catch.
									if (isAppCheckVersion) {
										showDownloadApkPopupWindow.dismiss();
										ToastUtils.showToast(mActivity,
												getResources().getString(R.string.download_finish));
										String fileMD5String = MD5FileUtil.getFileMD5String(f);
										if (md5 != null && md5.equalsIgnoreCase(fileMD5String)) {
											SingletonSetting.getInstance().installapk((File) file, mActivity);
										} else {
											ToastUtils.showToast(mActivity,
													getResources().getString(R.string.file_check_error));
										}
									} else {
										// Firmware path: the file is uploaded to the root of the
										// first mounted disk, then the NAS is asked in mode 2 to
										// upgrade from that path.
										tvDownloadTitle.setText(
												getResources().getString(R.string.new_firmware_updateing));
										final NasDevice nas = SingletonSetting.getInstance().getCurrentDevice();
										if (nas != null) {
											nas.getMountedDisk(new HlinkCallBack() {
												@Override
												public void success(Object result) {
													final List<Disk> disks = (List) result;
													Disk disk = disks.get(0);
													final FileItem rootFileItem = disk.getDiskRootFileItem();
													final Task uploadFile = transferService
															.uploadFile(new LocalFileItem(f), rootFileItem, false,
																	false);
													uploadFile.run();

													// Polls the upload task every second, starting after
													// 1 s. Only TASK_STATE_FINISH stops this timer and
													// triggers the upgrade request.
													final Timer t1 = new Timer();
													t1.schedule(new TimerTask() {
														@Override
														public void run() {

															if (uploadFile.getTaskState() == TaskState.TASK_STATE_FINISH) {
																t1.cancel();
																String relativePath = rootFileItem.getRelativePath();
																// The NAS path uses forward slashes, so each
																// backslash is replaced: "\a\b\" becomes "/a/b/".
																// The file name is then appended.
																relativePath = relativePath.replaceAll("\\\\", "/");
																nas.getCheckFirmwareVersionInfo(2,
																		relativePath + f.getName(), md5,
																		new DeviceRequestCallback() {

																			@Override
																			public void success(
																					DeviceResponse deviceResponse) {
																				Log.i(LOG_TAG,
																						"getCheckFirmwareVersionInfo success->"
																								+ deviceResponse
																										.getResult());
																				if (deviceResponse
																						.getResult() == null) {
																					return;
																				}

																				try {
																					JSONObject json = new JSONObject(
																							deviceResponse.getResult());
																					int c_code = json.getInt("c_code");
																					String c_pid = json
																							.getString("c_pid");
																					String c_version = json
																							.getString("c_version");
																					int upgrade_state = json
																							.getInt("upgrade_state");

																					// upgrade_state 2 starts a timer that, after 1 s and
																					// then every 4.4 s, adds 1% to the bar. From 50%
																					// that is 50 steps, about 220 s, before it cancels
																					// itself at 100 and reports the update finished.
																					// Other states leave the bar where it is.
																					if (upgrade_state == 2) {
																						final Timer t = new Timer();
																						t.schedule(new TimerTask() {

																							@Override
																							public void run() {
																								mActivity.runOnUiThread(
																										new Runnable() {
																											@Override
																											public void run() {
																												int i = progressbar
																														.getProgress();
																												i++;
																												if (i < 100) {

																													progressbar
																															.setProgress(
																																	i);
																													tvProgress
																															.setText(
																																	i
																																			+ "%");
																												} else {
																													t.cancel();
																													showDownloadApkPopupWindow
																															.dismiss();
																													ToastUtils.showToast(
																															mActivity,
																															getResources()
																																	.getString(
																																			R.string.new_firmware_update_finish));
																												}
																											}
																										});

																							}
																						}, 1000, 4400);
																					}
																				} catch (JSONException e) {
																					e.printStackTrace();
																				}
																			}

																			@Override
																			public void exception(
																					ApiException apiException) {
																				Log.i(LOG_TAG,
																						"getCheckFirmwareVersionInfo exception->"
																								+ apiException
																										.getLocalizedMessage());
																			}

																			@Override
																			public void error(ApiError apiError) {
																				Log.i(LOG_TAG,
																						"getCheckFirmwareVersionInfo error->"
																								+ apiError.getDesc());
																			}
																		});
															}
														}
													}, 1000, 1000);

												}

												// A failure to list the disks closes the progress
												// popup with a toast, so the firmware file is never
												// uploaded.
												@Override
												public void exception(Exception exception) {
													mActivity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															showDownloadApkPopupWindow.dismiss();
															ToastUtils.showToast(mActivity,
																	getResources().getString(R.string.get_disk_exception));
														}
													});
												}

												@Override
												public void error(Object error) {
													mActivity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															showDownloadApkPopupWindow.dismiss();
															ToastUtils.showToast(mActivity,
																	getResources().getString(R.string.get_disk_error));
														}
													});
												}
											}, false);
										}
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
					}

					@Override
					public void onCurrentSize(final long currentSize) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String current_size = TimeChange.bytes2kb(currentSize);
								tvSize.setText("(" + current_size + " / ");
							}
						});
					}

					// Any download error closes the popup with download_error. No retry happens
					// here.
					@Override
					public void onError(Object obj) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showDownloadApkPopupWindow.dismiss();
								ToastUtils.showToast(mActivity, getResources().getString(R.string.download_error));
							}
						});
					}
				});
			}
		});

		// The popup is shown after the worker is started. Callbacks reach its views only through
		// runOnUiThread.
		showDownloadApkPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		showDownloadApkPopupWindow.showAtLocation(tvUpload, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Discovery reruns on the first resume, and on any later resume where the SSID changed or is
	 * now unavailable. Moving from one network name to another triggers it, while the same name
	 * skips it. When the pages exist, the current page's spinner is started or scheduled and then
	 * stopped or kicked 1.2 s later.
	 */
	@Override
	public void onResume() {
		super.onResume();
		WifiManager wifiMgr = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiMgr.getConnectionInfo();
		String wifiId = null;
		if (info != null) {
			wifiId = info.getSSID();
		}
		if (lastWifiSSID != null) {// 初始化的wifi不为空
			if (wifiId == null || !lastWifiSSID.equals(wifiId)) {// 当前wifi为空，或新wifi和旧wifi不一样，重新执行搜索设备
				initDevice();
				lastWifiSSID = wifiId;
			}
		} else {// 初始化的wifi为空
			initDevice();
			lastWifiSSID = wifiId;
		}

		if (vpPager != null && lvFileList != null && lvHome != null) {
			if (vpPager.getCurrentItem() == 0) {
				lvHome.setRefreshing();
				handler.sendEmptyMessageDelayed(15, 1200);
			} else {
				handler.sendEmptyMessageDelayed(12, 1200);
			}
		}
	}

	/**
	 * Set by showUploadPopWindow. The file-type rows in onClick read it to choose between the
	 * upload screen and the category screen.
	 */
	private boolean isUpload = false;
	/**
	 * Null until the first resume records a network name. A null value forces discovery on the
	 * next resume.
	 */
	String lastWifiSSID = null;
	/**
	 * Guards LAN discovery against overlapping calls. It is set before discoverDevice and cleared
	 * in each of its three callbacks.
	 */
	private boolean isIniting = false;

	/*
	 * 多设备情况下，将第一个在线的设备展示出来
	 */
	private void initDevice() {

		// Any dialog from an earlier call is stopped before a new one is shown. The callbacks
		// below stop it again when the request ends.
		LoadingDialog.stop();
		LoadingDialog.start(mActivity, R.string.loading).show();
		final boolean isRemote = GlobalContent.getInstance().isRemote();

		// When the empty-device popup is showing, its dismiss listener calls initDevice again. In
		// LAN mode that inner call starts discovery and sets isIniting, so this outer call then
		// returns at the guard.
		if (emptyDevicePopWindow != null) {
			emptyDevicePopWindow.dismiss();
		}

		if (isRemote != true) {
			if (isIniting) {
				return;
			}
			isIniting = true;
			apiNetWork.discoverDevice(null, null, new HlinkCallBack() {
				@Override
				public void success(Object result) {
					// A null result only stops the dialog. An empty list opens the empty-device
					// popup, and a non-empty list is saved before initDiskData chooses a device
					// from it.
					if (result != null) {
						List<Device> deviceList = (List) result;
						if (deviceList.size() == 0) {
							showEmptyDevice();
						} else {
							userApi.saveDeviceList(deviceList);
							initDiskData();
						}
					}
					LoadingDialog.stop();
					isIniting = false;
				}

				@Override
				public void exception(Exception exception) {
					LoadingDialog.stop();
					ToastUtils.showToastOnUiThread(mActivity,
							getResources().getString(R.string.no_find_online_device));
					isIniting = false;
				}

				@Override
				public void error(Object error) {
					LoadingDialog.stop();
					ToastUtils.showToastOnUiThread(mActivity,
							getResources().getString(R.string.no_find_online_device));
					isIniting = false;
				}
			});
		} else {
			UserInfo userInfo = userApi.getUserInfo();
			// Remote mode reads the bound devices with the stored token and user id. The "result"
			// array replaces the saved device list, and a current device whose state is 0 gets an
			// offline toast naming it.
			userApi.getBindDevice(userInfo.getToken(), userInfo.getUserId(), new ApiCallBack() {
				@Override
				public void success(ApiResponse apiResponse) {
					if (apiResponse != null) {
						String msg = apiResponse.getMessage();
						System.out.println("getBindDevice msg success -> " + msg);
						try {
							JSONObject json = new JSONObject(msg);
							JSONArray devices = json.getJSONArray("result");
							GlobalContent.getInstance().saveDeivces(devices);
							List<Device> devs = GlobalContent.getInstance().getDevice();
							userApi.saveDeviceList(devs);

							NasDevice currentDevice = GlobalContent.getInstance().getCurrentDevice();
							if (currentDevice != null) {
								int numRadioState = currentDevice.getState();
								if (numRadioState == 0) {
									ToastUtils
											.showToast(mActivity,
													getResources().getString(R.string.current_dev_unline) + "("
															+ currentDevice.getName() + ")");
								}
							}
							// With no bound devices, the disk list is emptied and the pull
							// animation is ended 1 s later through code 15. Otherwise initDiskData
							// picks a device.
							if (devs == null || devs.size() == 0) {
								ToastUtils.showToastOnUiThread(mActivity,
										getResources().getString(R.string.go_to_bind_device));
								System.out.println("bindDevice 1 ->");
								if (homeAdapter != null) {
									homeAdapter.getHomeDiskList().clear();
									homeAdapter.notifyDataSetChanged();
								}
								handler.sendEmptyMessageDelayed(15, 1000);
							} else {
								initDiskData();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					LoadingDialog.stop();
				}

				@Override
				public void exception(ApiException apiException) {
					LoadingDialog.stop();
				}

				@Override
				public void error(ApiError apiError) {
					if (apiError.getState() == 5003) {// 无绑定设备
						ToastUtils.showToastOnUiThread(mActivity,
								getResources().getString(R.string.user_no_bind_device));
						startActivity(new Intent(mActivity, BindDeviceActivity1.class));
					}
					// Other error states only stop the dialog.
					LoadingDialog.stop();
				}
			});
		}
	}

	/*
	 * 无设备情况
	 */
	protected void showEmptyDevice() {
		// The popup height excludes the status bar. For example, a screen height of 1920 with a
		// visible frame top of 72 gives 1848, so the popup fills the rest of the screen.
		final DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect frame = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int screenHeigh = dm.heightPixels;

		int height = screenHeigh - statusBarHeight;

		// Shares its layout with showEmptyDisk. The device variant shows the Wi-Fi and "connected"
		// buttons and hides the "know" button.
		View emptyView = View.inflate(mActivity, R.layout.show_emptydevice_disk_popwindow, null);
		ImageView ivEmptyDevice = (ImageView) emptyView.findViewById(R.id.iv_empty_device);
		ImageView ivEmptyDiskDisk = (ImageView) emptyView.findViewById(R.id.iv_empty_device_disk);
		ivEmptyDiskDisk.setVisibility(View.GONE);
		ivEmptyDevice.setVisibility(View.VISIBLE);
		tvLookFile = (TextView) emptyView.findViewById(R.id.tv_look_download_file);
		TextView tvTitle = (TextView) emptyView.findViewById(R.id.tv_title);
		View line = (View) emptyView.findViewById(R.id.line);
		TextView tvKnow = (TextView) emptyView.findViewById(R.id.tv_know);
		ImageView ivBack = (ImageView) emptyView.findViewById(R.id.iv_back);
		TextView tvWifi = (TextView) emptyView.findViewById(R.id.tv_wifi);
		TextView tvYlj = (TextView) emptyView.findViewById(R.id.tv_yilianjie);

		TextView tvMiaoShu = (TextView) emptyView.findViewById(R.id.tv_miaoshu);
		TextView tvMiaoShu2 = (TextView) emptyView.findViewById(R.id.tv_miaoshu2);
		tvMiaoShu2.setText(R.string.conn_device_wifi);
		tvMiaoShu.setText(R.string.device_wifi2);

		tvKnow.setVisibility(View.GONE);
		line.setVisibility(View.VISIBLE);
		tvWifi.setVisibility(View.VISIBLE);
		tvYlj.setVisibility(View.VISIBLE);

		emptyDevicePopWindow = new PopupWindow(emptyView, LayoutParams.MATCH_PARENT, height);
		emptyDevicePopWindow.setFocusable(true);
		emptyDevicePopWindow.setOutsideTouchable(true);
		emptyDevicePopWindow.setBackgroundDrawable(new BitmapDrawable());
		emptyDevicePopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		emptyDevicePopWindow.showAtLocation(HomeActivity.llHome, Gravity.BOTTOM, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		tvTitle.setText(R.string.empty_device);

		ivBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emptyDevicePopWindow.dismiss();
			}
		});

		// Opens the system Wi-Fi picker so the phone can join the device's network.
		tvWifi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
				mActivity.startActivity(intent);
				emptyDevicePopWindow.dismiss();
			}
		});

		tvYlj.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				emptyDevicePopWindow.dismiss();
			}
		});

		tvLookFile.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvLookFile.getPaint().setAntiAlias(true);
		tvLookFile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mActivity, DownloadFileActivity.class));
			}
		});

		// Closing the popup in any way — back, outside touch, Wi-Fi or "connected" — reruns
		// initDevice, so discovery is retried.
		emptyDevicePopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				emptyDevicePopWindow.dismiss();
				initDevice();
			}
		});
	}

	public void initDiskData() {
		// 获取第一个在线的设备
		List<Device> deviceList = userApi.getDeviceList();
		// Device choice mirrors checkFirmwareVersion. Remote mode prefers the current device or
		// the first with state 1, while LAN mode takes element 0 of the list.
		Device deviceInfo = null;
		boolean isRemote = GlobalContent.getInstance().isRemote();
		if (isRemote) {
			if (GlobalContent.getInstance().getCurrentDevice() == null) {
				for (int i = 0; i < deviceList.size(); i++) {
					Device deviceInfo2 = deviceList.get(i);
					int state = deviceInfo2.getState();
					if (state == 1) {
						deviceInfo = deviceList.get(i);
						break;
					}
				}
			} else {
				deviceInfo = GlobalContent.getInstance().getCurrentDevice();
			}
		} else {
			if (deviceList != null) {
				deviceInfo = deviceList.get(0);
			}
		}

		// With no usable device, the disk list is emptied in place instead of the adapter being
		// replaced.
		if (deviceInfo == null) {
			ToastUtils.showToast(mActivity, getResources().getString(R.string.no_find_online_device));
			if (homeAdapter != null) {
				homeAdapter.getHomeDiskList().clear();
				homeAdapter.notifyDataSetChanged();
			}
		} else {
			NasDevice nas = (NasDevice) deviceInfo.instanceSubClass(NasDevice.class);
			if (nas != null) {
				// A new pager adapter is built per chosen device. Its constructor starts the login
				// or disk request whose result arrives as handler code 0.
				vpPager.setAdapter(new HomeFragmenPagerAdapter(nas));
				GlobalContent.getInstance().setCurrentDevice(nas);
				// The transfers saved on the last exit come back once a NAS is logged in.
				TransferServiceImpl.getInstance();
				TransferServiceImpl.loadTaskList();
			}
		}
	}

	/*
	 * 该设备无硬盘情况
	 */
	private void showEmptyDisk() {
		// Same layout and height rule as showEmptyDevice, but with the disk image and the "know"
		// button. It has no dismiss listener, so closing it does not retry anything.
		final DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect frame = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int screenHeigh = dm.heightPixels;

		int height = screenHeigh - statusBarHeight;
		View emptyDiskView = View.inflate(mActivity, R.layout.show_emptydevice_disk_popwindow, null);
		ImageView ivEmptyDevice = (ImageView) emptyDiskView.findViewById(R.id.iv_empty_device);
		ImageView ivEmptyDiskDisk = (ImageView) emptyDiskView.findViewById(R.id.iv_empty_device_disk);
		ivEmptyDiskDisk.setVisibility(View.VISIBLE);
		ivEmptyDevice.setVisibility(View.GONE);
		TextView tvTitle = (TextView) emptyDiskView.findViewById(R.id.tv_title);
		ImageView ivBack = (ImageView) emptyDiskView.findViewById(R.id.iv_back);
		TextView tvWifi = (TextView) emptyDiskView.findViewById(R.id.tv_wifi);
		TextView tvYlj = (TextView) emptyDiskView.findViewById(R.id.tv_yilianjie);

		TextView tvKnow = (TextView) emptyDiskView.findViewById(R.id.tv_know);

		TextView tvMiaoShu = (TextView) emptyDiskView.findViewById(R.id.tv_miaoshu);
		TextView tvMiaoShu2 = (TextView) emptyDiskView.findViewById(R.id.tv_miaoshu2);

		TextView tvLookFile = (TextView) emptyDiskView.findViewById(R.id.tv_look_download_file);
		tvMiaoShu2.setText(R.string.empty_storage_disk);
		View line = (View) emptyDiskView.findViewById(R.id.line);
		tvMiaoShu.setText(R.string.empty_disk2);
		tvKnow.setVisibility(View.VISIBLE);
		line.setVisibility(View.GONE);
		tvWifi.setVisibility(View.GONE);
		tvYlj.setVisibility(View.GONE);

		emptyDiskPopWindow = new PopupWindow(emptyDiskView, LayoutParams.MATCH_PARENT, height);
		emptyDiskPopWindow.setFocusable(true);
		emptyDiskPopWindow.setOutsideTouchable(true);
		emptyDiskPopWindow.setBackgroundDrawable(new BitmapDrawable());
		emptyDiskPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		emptyDiskPopWindow.showAtLocation(HomeActivity.llHome, Gravity.BOTTOM, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		tvTitle.setText(R.string.empty_storage_disk);

		tvLookFile.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvLookFile.getPaint().setAntiAlias(true);
		tvLookFile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mActivity, DownloadFileActivity.class));
			}
		});

		ivBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emptyDiskPopWindow.dismiss();
			}
		});
		tvKnow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emptyDiskPopWindow.dismiss();
			}
		});
	}

	/**
	 * Header for page 0, with the home title shown and the back and edit controls hidden.
	 * showFileItemPagerTitle does the reverse for page 1.
	 */
	private void showDiskPagerTitle() {
		oricoHomeSubTitle.setVisibility(View.VISIBLE);
		oricoSubTitle.setVisibility(View.GONE);
		ivOricoBack.setVisibility(View.GONE);
		tvOricoEdit.setVisibility(View.GONE);
	}

	private void showFileItemPagerTitle() {
		oricoHomeSubTitle.setVisibility(View.GONE);
		oricoSubTitle.setVisibility(View.VISIBLE);
		ivOricoBack.setVisibility(View.VISIBLE);
		tvOricoEdit.setVisibility(View.VISIBLE);
	}

	/**
	 * Called from onCreate and from onCreateView when no view is cached. The upload entry starts
	 * hidden until a disk is opened. Remote mode shows the new-device button and hides the
	 * category button, and LAN mode does the opposite.
	 */
	public View initView() {
		view = View.inflate(getActivity(), R.layout.fragment_home, null);
		rlTitle = (RelativeLayout) view.findViewById(R.id.rl_title);
		tvUpload = (TextView) view.findViewById(R.id.tv_upload);
		tvUpload.setVisibility(View.GONE);
		ivMore = (ImageView) view.findViewById(R.id.iv_more);
		vpPager = (NoScrollViewPager) view.findViewById(R.id.vp_ViewPager);
		mFlowLayout = (FlowLayout) view.findViewById(R.id.flowLayout);
		mFlowLayout.setOnTabClickListener(this);

		ivOricoBack = (ImageView) view.findViewById(R.id.ivBack);
		tvOricoEdit = (TextView) view.findViewById(R.id.tv_orico_edit);
		llOricoTransfer = (LinearLayout) view.findViewById(R.id.ll_orico_transfer_list);
		llOricoNewDev = (LinearLayout) view.findViewById(R.id.ll_orico_new_dev);
		llOricoRefresh = (LinearLayout) view.findViewById(R.id.ll_orico_home_refresh);

		oricoHomeSubTitle = (LinearLayout) view.findViewById(R.id.orico_home_sub_title);
		oricoSubTitle = (LinearLayout) view.findViewById(R.id.orico_sub_title);

		llOricoSubTransfer = (LinearLayout) view.findViewById(R.id.ll_orico_sub_transfer);
		llOricoSubUpload = (LinearLayout) view.findViewById(R.id.ll_orico_sub_upload);
		llOricoSubFenlei = (LinearLayout) view.findViewById(R.id.ll_orico_sub_fenlei);
		llOricoSubSort = (LinearLayout) view.findViewById(R.id.ll_orico_sort);
		llOricoSubNew = (LinearLayout) view.findViewById(R.id.ll_orico_new);
		llOricoSubRefersh = (LinearLayout) view.findViewById(R.id.ll_orico_refresh);
		llOricoSearch = (LinearLayout) view.findViewById(R.id.ll_orico_search);
		tvOricoTaskCount = (TextView) view.findViewById(R.id.orico_task_count);
		tvOoricoHomeSubTaskCount = (TextView) view.findViewById(R.id.orico_home_sub_task_count);

		llOricoTransfer.setOnClickListener(this);
		llOricoNewDev.setOnClickListener(this);
		llOricoRefresh.setOnClickListener(this);
		ivOricoBack.setOnClickListener(this);
		tvOricoEdit.setOnClickListener(this);
		llOricoSubTransfer.setOnClickListener(this);
		llOricoSubUpload.setOnClickListener(this);
		llOricoSubFenlei.setOnClickListener(this);
		llOricoSubSort.setOnClickListener(this);
		llOricoSubNew.setOnClickListener(this);
		llOricoSubRefersh.setOnClickListener(this);
		llOricoSearch.setOnClickListener(this);

		if (SingletonSetting.getInstance().isRemote() != true) {
			llOricoNewDev.setVisibility(View.GONE);
			llOricoSubFenlei.setVisibility(View.VISIBLE);
		} else {
			llOricoNewDev.setVisibility(View.VISIBLE);
			llOricoSubFenlei.setVisibility(View.GONE);
		}

		tvUpload.setOnClickListener(this);
		ivMore.setOnClickListener(this);

		return view;
	}

	/*
	 * 初始化设备的view
	 */
	private View initDeviceViewPaer(ViewGroup container) {
		// Builds page 0 and assigns lvHome and tvBottom, which handler codes 0 and 15 then use. A
		// pull calls initDevice and ends the animation at once, while the disk list is replaced
		// later when code 0 arrives.
		View view = View.inflate(mActivity, R.layout.sonfrgment_home_vp_disk, null);
		tvBottom = (TextView) view.findViewById(R.id.tv_bottom);
		lvHome = (PullToRefreshListView) view.findViewById(R.id.lv_home);
		tvBottom.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		container.addView(view);

		lvHome.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				initDevice();
				lvHome.onRefreshComplete();
			}
		});

		return view;
	}

	/*
	 * 初始化设备盘文件列表的view
	 */
	private View initDataViewPagerView(ViewGroup container) {
		// Builds page 1. Both pull directions get labels, but only pull-down does work: it reloads
		// the folder on a worker and ends the animation 1 s later through the handler.
		View view = View.inflate(mActivity, R.layout.fileitem_popwindow, null);
		lvFileList = (PullToRefreshListView) view.findViewById(R.id.lv_fileList);
		lvFileList.setVisibility(View.VISIBLE);
		ILoadingLayout startLoading = lvFileList.getLoadingLayoutProxy(true, false);
		startLoading.setPullLabel(getResources().getString(R.string.down_refresh));
		startLoading.setRefreshingLabel(getResources().getString(R.string.refreshing));
		startLoading.setReleaseLabel(getResources().getString(R.string.down_refresh2));
		ILoadingLayout endLoading = lvFileList.getLoadingLayoutProxy(false, true);
		endLoading.setPullLabel(getResources().getString(R.string.up_refresh));
		endLoading.setRefreshingLabel(getResources().getString(R.string.loadmore));
		endLoading.setReleaseLabel(getResources().getString(R.string.release_loadmore));
		lvFileList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		lvFileList.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				if (hlListViewFileListAdapter != null) {
					ThreadManager.exec(new Runnable() {
						public void run() {
							hlListViewFileListAdapter.refresh();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									lvFileList.onRefreshComplete();
								}
							}, 1000);
						};
					});

				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {

			}
		});
		container.addView(view);
		return view;
	}

	/**
	 * A full-screen transparent layout added to the decor view lets an animated view travel over
	 * any part of the screen. Each call adds a new layout.
	 */
	private ViewGroup createAnimLayout() {
		ViewGroup rootView = (ViewGroup) mActivity.getWindow().getDecorView();
		LinearLayout animLayout = new LinearLayout(mActivity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	/**
	 * Places the view by margins, so location gives its top-left corner inside the anim layout.
	 */
	private void addViewToAnimLayout(final View view, int[] location) {
		int x = location[0];
		int y = location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
	}

	/**
	 * The start point is a fresh int[2], so it is (0, 0) at the top-left corner. The end is the
	 * right edge of ivMore and one icon height above it. With ivMore at (900, 60) and size 48, the
	 * label moves by (948, 12). The scale animators run 1 to 1, acting as a 200 ms pause after the
	 * move, and at their end the label is removed and the task badge shown.
	 */
	protected void playReadingAnimation() {
		moveingIV = (TextView) View.inflate(mActivity, R.layout.animator_image, null);
		moveingIV.setVisibility(View.VISIBLE);
		anim_mask_layout = createAnimLayout();
		anim_mask_layout.addView(moveingIV);

		final int[] start_location = new int[2];
		int x1 = start_location[0];
		int y1 = start_location[1];

		addViewToAnimLayout(moveingIV, start_location); // 将其"储存"在一个动态生成的view里面,使其能够活动与整个界面

		int[] location = new int[2];
		ivMore.getLocationInWindow(location);
		int x2 = location[0] + ivMore.getWidth();
		int y2 = location[1] - ivMore.getHeight();

		int offsetX = 0;
		int offsetY = 0;

		ObjectAnimator translateAnimationX = ObjectAnimator.ofFloat(moveingIV, "translationX", 0,
				-(x1 - x2) - offsetX);
		translateAnimationX.setDuration(800);
		translateAnimationX.setInterpolator(new LinearInterpolator());

		ObjectAnimator translateAnimationY = ObjectAnimator.ofFloat(moveingIV, "translationY", 0, y2 - y1 + offsetY);
		translateAnimationY.setDuration(800);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());

		ObjectAnimator scaleX = ObjectAnimator.ofFloat(moveingIV, "scaleX", 1, 1);
		scaleX.setDuration(200);

		ObjectAnimator scaleY = ObjectAnimator.ofFloat(moveingIV, "scaleY", 1, 1);
		scaleY.setDuration(200);

		scaleY.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				anim_mask_layout.removeView(moveingIV);
				tvOricoTaskCount.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		AnimatorSet animatorSet = new AnimatorSet();
		// X and Y translation run together. The scale pair starts only after the X translation
		// ends.
		animatorSet.play(translateAnimationX).with(translateAnimationY);
		animatorSet.play(scaleX).with(scaleY).after(translateAnimationX);
		animatorSet.start();
	}

	/**
	 * Caches the row views of a disk item so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		private TextView tvDeviceName, tvDeviceSize;
		private ProgressBar progressBar;
		private RelativeLayout rlDevice;
	}

	/**
	 * Wraps the mounted-disk list from handler code 0. getHomeDiskList returns that same list,
	 * which initDevice and initDiskData clear in place.
	 */
	class HomeAdapter extends BaseAdapter {
		List<Disk> disks = new ArrayList<Disk>();

		public HomeAdapter(List mounteds) {
			disks = mounteds;
		}

		public int getCount() {
			return disks.size();
		}

		public Object getItem(int position) {
			return disks.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Disk disk = disks.get(position);
			ViewHolder mHolder = null;
			if (convertView == null) {
				convertView = View.inflate(mActivity, R.layout.home_listview_item, null);
				mHolder = new ViewHolder();
				mHolder.rlDevice = (RelativeLayout) convertView.findViewById(R.id.rl_device);
				mHolder.tvDeviceSize = (TextView) convertView.findViewById(R.id.tv_device_size);
				mHolder.tvDeviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
				mHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pro_progressbar);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			mHolder.progressBar.setProgress(disk.getProgress());
			mHolder.tvDeviceName.setText(disk.getName());
			// Shows used and total size as "used/total" using the disk's own formatted strings.
			mHolder.tvDeviceSize.setText(disk.getUsedHumanSize() + "/" + disk.getTotalHumanSize());
			mHolder.rlDevice.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean remote = GlobalContent.getInstance().isRemote();

					// In LAN mode a tap first asks the NAS about this phone by its MAC. A null MAC
					// makes the tap do nothing.
					if (!remote) {
						final NasDevice nas = GlobalContent.getInstance().getCurrentDevice();
						String mac = NetWorkUtils.getMac();
						System.out.println("Mac ->" + mac);
						if (mac != null) {
							nas.getConnDevice(mac, new DeviceRequestCallback() {
								@Override
								public void success(DeviceResponse deviceResponse) {
									String result = deviceResponse.getResult();
									if (result == null) {
										return;
									}
									// Starts at 1 so that a parse failure still opens the disk.
									// The loop overwrites storage for each entry, so only the last
									// device in the array decides. A value of 0 blocks the disk
									// with a toast.
									int storage = 1;
									try {
										JSONObject json = new JSONObject(result);
										JSONArray array = json.getJSONArray("devices");
										int internet = 1;
										String name = null;
										for (int i = 0; i < array.length(); i++) {
											JSONObject deviceJson = array.getJSONObject(i);
											internet = deviceJson.getInt("internet");
											name = deviceJson.getString("name");
											storage = deviceJson.getInt("storage");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

									if (storage == 0) {
										ToastUtils.showToastOnUiThread(mActivity,
												getResources().getString(R.string.interent_toggle_close));
										return;
									}

									// Shows the loading popup through code 7. The rest runs on the
									// UI thread because this callback may not.
									handler.sendEmptyMessage(7);
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showFileItemPagerTitle();
											// Records the chosen disk on the NAS before opening
											// it. onClick later reads it back through nas.getDisk
											// for the category views.
											nas.setDisk(disk);
											FileItem fileItem = disk.getDiskRootFileItem();
											if (fileItem == null) {
												ToastUtils.showToast(mActivity,
														getResources().getString(R.string.open_file_failed));
											} else {
												tvUpload.setVisibility(View.VISIBLE);
												vpPager.setCurrentItem(1);
												mFlowLayout.setVisibility(View.VISIBLE);
												// Resets the breadcrumb to just the disk root before
												// the file list jumps there.
												mFlowLayout.clear();
												mFlowLayout.addTab(fileItem);

												HomeFragmenPagerAdapter adapter = (HomeFragmenPagerAdapter) vpPager
														.getAdapter();
												adapter.jumpToFileVp(disk.getDiskRootFileItem());
												// Resets the double-back timer, so the next back
												// press on page 0 shows the exit hint instead of
												// closing.
												firstTime = 0;
												hideLoadingPopwindow();
											}
										}
									});
								}

								@Override
								public void exception(ApiException apiException) {
									ToastUtils.showToastOnUiThread(mActivity,
											getResources().getString(R.string.open_file_failed));
								}

								@Override
								public void error(ApiError apiError) {
									ToastUtils.showToastOnUiThread(mActivity,
											getResources().getString(R.string.open_file_failed));
								}
							});
						}
					} else {
						// Remote mode skips the MAC and storage check and opens the disk root
						// directly.
						showFileItemPagerTitle();
						showLoadingPopwindow();
						FileItem fileItem = disk.getDiskRootFileItem();
						if (fileItem == null) {
							ToastUtils.showToast(mActivity, getResources().getString(R.string.open_file_failed));
						} else {
							tvUpload.setVisibility(View.VISIBLE);
							vpPager.setCurrentItem(1);
							mFlowLayout.setVisibility(View.VISIBLE);
							mFlowLayout.clear();
							mFlowLayout.addTab(fileItem);
							HomeFragmenPagerAdapter adapter = (HomeFragmenPagerAdapter) vpPager.getAdapter();
							adapter.jumpToFileVp(disk.getDiskRootFileItem());
							firstTime = 0;
							hideLoadingPopwindow();
						}
					}
				}
			});

			return convertView;
		};

		public List getHomeDiskList() {
			return disks;
		}
	}

	/**
	 * Two fixed pages. The constructor fetches the disk list for its device, and jumpToFileVp
	 * points page 1 at a folder.
	 */
	class HomeFragmenPagerAdapter extends PagerAdapter {
		NasDevice nas;
		private int count = 0;

		public HomeFragmenPagerAdapter(final NasDevice nas) {
			count = 2;
			this.nas = nas;
			// Logs in with the stored credentials only in LAN mode when not already logged in. The
			// disk request follows the login, and a disk error there reports a password error.
			if (nas.isLogin() != true && GlobalContent.getInstance().isRemote() != true) {
				nas.login(SingletonSetting.getInstance().getUserName(), SingletonSetting.getInstance().getPassWord(),
						new ActionCallBack() {
							@Override
							public void onProcessing(Object obj) {

							}

							@Override
							public void onFinished(Object obj) {
								nas.getMountedDisk(new HlinkCallBack() {
									@Override
									public void success(Object result) {
										System.out.println("msg getMount success ->" + result);
										android.os.Message msg = handler.obtainMessage(0, result);
										handler.sendMessage(msg);
									}

									@Override
									public void exception(Exception exception) {
										ToastUtils.showToastOnUiThread(mActivity,
												getResources().getString(R.string.get_disk_exception));
									}

									@Override
									public void error(Object error) {
										ToastUtils.showToastOnUiThread(mActivity,
												getResources().getString(R.string.pwd_error));

									}
								}, false);
							}

							@Override
							public void onException(Exception e) {

							}
						});
			} else {
				nas.getMountedDisk(new HlinkCallBack() {
					@Override
					public void success(Object result) {
						android.os.Message msg = handler.obtainMessage(0, result);
						handler.sendMessage(msg);
					}

					@Override
					public void exception(Exception exception) {
						System.out.println("exception 1-> " + exception.getStackTrace().toString());
					}

					@Override
					public void error(Object error) {
						System.out.println("error ->" + error);
						// State 203 from the disk request triggers remoteLogin with the device's
						// sys id. Its callbacks are empty, so the disk list is not requested again
						// here.
						int i = error instanceof ApiError ? ((ApiError) error).getState() : 0;
						if (i == 203) {
							nas.remoteLogin(nas.getSysId(), new ActionCallBack() {
								@Override
								public void onProcessing(Object obj) {
								}

								@Override
								public void onFinished(Object obj) {
								}

								@Override
								public void onException(Exception e) {
								}
							});
						}

					}
				}, false);
			}
		}

		@Override
		public int getCount() {
			return count;
		}

		/**
		 * The file adapter is created on the first call and redirected with setData afterwards.
		 * The loading dialog is stopped 2 s later through code 8.
		 */
		public void jumpToFileVp(FileItem fileItem) {
			if (hlListViewFileListAdapter == null) {
				hlListViewFileListAdapter = new HLListViewFileListWithNavigationAdapter(fileItem, mActivity, rlTitle,
						mFlowLayout);
			} else {
				hlListViewFileListAdapter.setData(fileItem);
			}
			lvFileList.setAdapter(hlListViewFileListAdapter);
			handler.sendEmptyMessageDelayed(8, 2000);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			// Position 0 builds the disk page, and any other position builds the file page.
			if (position == 0) {
				view = initDeviceViewPaer(container);
			} else {
				view = initDataViewPagerView(container);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only decrements count and does not remove the page view, so getCount drops below two
			// after pages are destroyed.
			count--;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public HLBaseFileItemAdapter getFileItemAdapter() {
			return hlListViewFileListAdapter;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("HomeFragment", "homeFragment  onCreateView ->>");

		// The view normally exists already from onCreate, so the cached instance is returned.
		if (view == null) {
			return initView();
		} else {
			return view;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (broadcastReceiver != null) {
			mActivity.unregisterReceiver(broadcastReceiver);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.e("HomeFragment", "homeFragment onDestroyView ->>");
		// Detaches the cached view from its old container so onCreateView can return it again
		// without a second parent.
		if (view != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public TextView getTextView() {
		return moveingIV;
	}

	private FileItem getCurrentDiskRootFileItem(Disk disk) {
		FileItem rootFileItem = disk.getDiskRootFileItem();
		return rootFileItem;
	}

	@Override
	public void onClick(View v) {
		// Root of the disk last opened on the current NAS. It is used by the category rows.
		FileItem fileItem_fenlei = null;

		NasDevice nas = GlobalContent.getInstance().getCurrentDevice();
		if (nas != null) {
			Disk disk = nas.getDisk();
			if (disk != null) {
				fileItem_fenlei = getCurrentDiskRootFileItem(disk);
			}
		}

		// The folder currently shown on page 1. It is the target for uploads, new folders and
		// searches.
		FileItem fileItem = null;
		if (vpPager != null && vpPager.getAdapter() != null) {
			HomeFragmenPagerAdapter adapter = (HomeFragmenPagerAdapter) vpPager.getAdapter();
			if (adapter.getFileItemAdapter() != null) {
				fileItem = adapter.getFileItemAdapter().getFileItem();
			}
		}

		FileType fileType;
		switch (v.getId()) {
		case R.id.ll_orico_transfer_list:
			startActivity(new Intent(mActivity, TransferActivity.class));
			break;
		case R.id.ll_orico_new_dev:
			startActivity(new Intent(mActivity, BindDeviceActivity1.class));
			break;
		case R.id.ll_orico_home_refresh:
			initDevice();
			if (lvHome != null) {
				lvHome.setRefreshing();
			}
			break;
		case R.id.ivBack:
			oricoBback();
			break;
		case R.id.tv_orico_edit:
			hlListViewFileListAdapter.setCheckboxMode(true);
			break;
		case R.id.ll_orico_sub_transfer:
			startActivity(new Intent(mActivity, TransferActivity.class));
			break;
		case R.id.ll_orico_sub_upload:
			// APN type 0 stops with a no-network toast. Any type other than 1 opens the
			// confirmation popup, whose confirm button opens the upload picker.
			if (NetStateUtils.getAPNType(mActivity) == 0) {
				ToastUtils.showToast(mActivity, getResources().getString(R.string.current_net_is_no));
				return;
			} else if (NetStateUtils.getAPNType(mActivity) != 1) {
				shownetStateUploadToastPopwindow();
				return;
			} else {
				showUploadPopWindow(true);
			}
			break;
		case R.id.ll_orico_sub_fenlei:
			showUploadPopWindow(false);
			break;
		case R.id.ll_orico_sort:
			SortType oricoSortType = hlListViewFileListAdapter.getSortType();
			showSortPopWindow(oricoSortType);
			break;
		case R.id.ll_orico_new:
			showNewForderPopWindow();
			showKeyBoard();
			break;
		case R.id.ll_orico_refresh:
			if (hlListViewFileListAdapter != null) {
				hlListViewFileListAdapter.refresh();
			}
			lvFileList.setRefreshing();
			break;
		case R.id.ll_orico_search:
			// Search starts in the shown folder, or else in the root of the first mounted disk.
			// The item goes to SearchActivity as a ParamsCached key.
			nas.getMountedDisk(new HlinkCallBack() {
				@Override
				public void success(Object result) {
					List<Disk> mounteds = (List<Disk>) result;
					Disk disk = mounteds.get(0);
					FileItem rootItem = disk.getDiskRootFileItem();

					FileItem item = hlListViewFileListAdapter.getFileItem();
					String prams = null;
					if (item != null) {
						prams = ParamsCached.putPrams(item);
					} else {
						prams = ParamsCached.putPrams(rootItem);
					}
					Intent intent = new Intent(mActivity, SearchActivity.class);
					intent.putExtra("fileItem_search", prams);
					startActivity(intent);
				}

				@Override
				public void exception(Exception exception) {
				}

				@Override
				public void error(Object error) {
				}
			}, false);

			break;
		// Page 0 gets the reduced transfer-and-refresh menu, and page 1 the full menu.
		case R.id.iv_more:
			if (vpPager.getCurrentItem() == 0) {
				showMoreTransferAndFinishPopWindow();
			} else {
				showMorePopWindow();
			}
			break;
		// Unlike the sub-title upload button, a non-type-1 network only warns when the
		// isWifiEnvironment setting is on. Otherwise the upload picker opens directly.
		case R.id.tv_upload:
			if (NetStateUtils.getAPNType(mActivity) == 0) {
				ToastUtils.showToast(mActivity, getResources().getString(R.string.current_net_is_no));
				return;
			} else if (NetStateUtils.getAPNType(mActivity) != 1) {
				boolean wifiEnvironment = SingletonSetting.getInstance().isWifiEnvironment();
				if (wifiEnvironment) {
					shownetStateUploadToastPopwindow();
					return;
				}
			}
			showUploadPopWindow(true);
			break;
		// Each type row sends the chosen FileType either to the upload screen for the shown folder
		// or to the category screen for the disk root, depending on isUpload. The "all files" row
		// passes a null type.
		case R.id.ll_picture:
			fileType = FileType.IMG_FILE;
			if (isUpload) {
				showUploadView(fileType, fileItem);
			} else {
				showfenleiView(fileItem_fenlei, fileType);
			}
			upLoadPopWindow.dismiss();
			break;
		case R.id.ll_music:
			fileType = FileType.AUDIO_FILE;
			if (isUpload) {
				showUploadView(fileType, fileItem);
			} else {
				showfenleiView(fileItem_fenlei, fileType);
			}
			upLoadPopWindow.dismiss();
			break;
		case R.id.ll_video:
			fileType = FileType.MEDIA_FILE;
			if (isUpload) {
				showUploadView(fileType, fileItem);
			} else {
				showfenleiView(fileItem_fenlei, fileType);
			}
			upLoadPopWindow.dismiss();
			break;
		case R.id.ll_document:
			fileType = FileType.TEXT_FILE;
			if (isUpload) {
				showUploadView(fileType, fileItem);
			} else {
				showfenleiView(fileItem_fenlei, fileType);
			}
			upLoadPopWindow.dismiss();
			break;
		case R.id.ll_zip:
			fileType = FileType.ZIP_FILE;
			if (isUpload) {
				showUploadView(fileType, fileItem);
			} else {
				showfenleiView(fileItem_fenlei, fileType);
			}
			upLoadPopWindow.dismiss();
			break;
		case R.id.ll_file:
			fileType = null;
			if (isUpload) {
				Log.e("wu", "上传图片路径 " + fileItem.getPath() + "  ||   " + fileItem.path);
				showUploadView(fileType, fileItem);
			} else {
				showfenleiView(fileItem_fenlei, fileType);
				Log.e("wu", "上传分类路径 " + fileItem.getPath() + "  ||   " + fileItem.path);
			}
			upLoadPopWindow.dismiss();
			break;
		case R.id.tv_cancel:
			upLoadPopWindow.dismiss();
			break;
		case R.id.ll_newfolder:
			showNewForderPopWindow();
			showKeyBoard();
			MorePopWindow.dismiss();
			break;
		case R.id.ll_fenlei:
			showUploadPopWindow(false);
			MorePopWindow.dismiss();
			break;
		case R.id.ll_new_device:
			MorePopWindow.dismiss();
			startActivity(new Intent(mActivity, BindDeviceActivity1.class));
			break;
		case R.id.ll_list:
			startActivity(new Intent(mActivity, TransferActivity.class));
			MorePopWindow.dismiss();
			break;
		// On page 0 this reruns device discovery, and on page 1 it reloads the shown folder.
		case R.id.ll_renovate:
			ToastUtils.showToast(mActivity, getResources().getString(R.string.refresh));
			if (vpPager.getCurrentItem() == 0) {
				initDevice();
			} else {
				hlListViewFileListAdapter.refresh();
			}
			MorePopWindow.dismiss();
			break;
		case R.id.ll_sort:
			SortType sortType = hlListViewFileListAdapter.getSortType();
			showSortPopWindow(sortType);
			MorePopWindow.dismiss();
			break;
		// Each sort row stores the order globally, lights its icon and re-sorts the list before
		// closing the popup.
		case R.id.ll_a_z:
			showClickSortView(SortType.FROM_A_TO_Z);
			GlobalContent.getInstance().setSortType(SortType.FROM_A_TO_Z);
			hlListViewFileListAdapter.setSortType(SortType.FROM_A_TO_Z);
			sortPopWindow.dismiss();
			break;
		case R.id.ll_z_a:
			GlobalContent.getInstance().setSortType(SortType.FROM_Z_TO_A);
			showClickSortView(SortType.FROM_Z_TO_A);
			hlListViewFileListAdapter.setSortType(SortType.FROM_Z_TO_A);
			sortPopWindow.dismiss();
			break;
		case R.id.ll_d_x:
			GlobalContent.getInstance().setSortType(SortType.FROM_BIG_TO_SMALL);
			showClickSortView(SortType.FROM_BIG_TO_SMALL);
			hlListViewFileListAdapter.setSortType(SortType.FROM_BIG_TO_SMALL);
			sortPopWindow.dismiss();
			break;
		case R.id.ll_x_d:
			GlobalContent.getInstance().setSortType(SortType.FROM_SMALL_TO_BIG);
			showClickSortView(SortType.FROM_SMALL_TO_BIG);
			hlListViewFileListAdapter.setSortType(SortType.FROM_SMALL_TO_BIG);
			sortPopWindow.dismiss();
			break;
		case R.id.ll_x_j:
			showClickSortView(SortType.FROM_NEW_TO_OLD);
			GlobalContent.getInstance().setSortType(SortType.FROM_NEW_TO_OLD);
			hlListViewFileListAdapter.setSortType(SortType.FROM_NEW_TO_OLD);
			sortPopWindow.dismiss();
			break;
		case R.id.ll_j_x:
			showClickSortView(SortType.FROM_OLD_TO_NEW);
			GlobalContent.getInstance().setSortType(SortType.FROM_OLD_TO_NEW);
			hlListViewFileListAdapter.setSortType(SortType.FROM_OLD_TO_NEW);
			sortPopWindow.dismiss();
			break;
		case R.id.tv_cancel2:
			newForderPopWindow.dismiss();
			break;
		case R.id.iv_delete:
			etNewForder.setText("");
			break;
		case R.id.tv_confirm:
			// The name must be non-empty after trimming: "   " trims to "" and is rejected. A true
			// result from checkNewfolderName also aborts without creating anything.
			if (TextUtils.isEmpty(etNewForder.getText())) {
				ToastUtils.showToast(mActivity, getResources().getString(R.string.folder_name_is_not_null));
				return;
			}
			if (TextUtils.isEmpty(etNewForder.getText().toString().trim())) {
				ToastUtils.showToast(mActivity, getResources().getString(R.string.folder_name_is_not_null));
				return;
			}
			List<FileItem> list = hlListViewFileListAdapter.getList();
			boolean checkNewfolderName = SingletonSetting.getInstance().checkNewfolderName(mActivity, etNewForder,
					list);
			if (checkNewfolderName) {
				return;
			}
			if (GlobalContent.getInstance().isRemote()) {
				LoadingDialog.start(mActivity, R.string.create_new_folder).show();
			}
			// The folder is created inside the shown folder. Remote creation shows a dialog and
			// reloads 3 s after it finishes through code 11, while LAN mode reloads at once. The
			// popup is closed without waiting for the result.
			fileItem.mkDirs(etNewForder.getText().toString(), new ActionCallBack() {
				@Override
				public void onProcessing(Object obj) {
					Log.i("homeFragment", "onProcessing newfolder->");
				}

				@Override
				public void onFinished(Object obj) {
					Log.i("homeFragment", "onFinished newfolder->");
					if (GlobalContent.getInstance().isRemote()) {
						handler.sendEmptyMessageDelayed(11, 3000);
					} else {
						hlListViewFileListAdapter.refresh();
					}
					ToastUtils.showToastOnUiThread(mActivity, getResources().getString(R.string.create_folder_suc));
				}

				@Override
				public void onException(Exception e) {
					if (GlobalContent.getInstance().isRemote()) {
						handler.sendEmptyMessage(8);
					}
					ToastUtils.showToastOnUiThread(mActivity, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
				}
			});
			newForderPopWindow.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Same as the first half of onKeyDown: climb one folder and restore the page 0 header when
	 * that lands on the disk list.
	 */
	private void oricoBback() {
		HomeFragmenPagerAdapter adapter = (HomeFragmenPagerAdapter) vpPager.getAdapter();
		if (adapter != null && adapter.getFileItemAdapter() != null) {
			FileItem tab = adapter.getFileItemAdapter().getFileItem();
			onBackParent(tab);
		}

		if (vpPager.getCurrentItem() == 0) {
			showDiskPagerTitle();
		}
	}

	/**
	 * A 67 dp bar anchored to the bottom of the title's window. The field is cleared on dismiss,
	 * so hideLoadingPopwindow only dismisses a popup that is still open.
	 */
	private void showLoadingPopwindow() {
		View loadingView = View.inflate(mActivity, R.layout.file_edit_bottom_progress, null);
		loadingPopWindow = new PopupWindow(loadingView, LayoutParams.MATCH_PARENT, DensityUtil.dip2px(mActivity, 67));
		loadingPopWindow.setFocusable(true);
		loadingPopWindow.setOutsideTouchable(true);
		loadingPopWindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		loadingPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1);
				loadingPopWindow = null;
			}
		});
		loadingPopWindow.setAnimationStyle(R.style.popwindow_anim_style);

		ImageView ivLoading = (ImageView) loadingView.findViewById(R.id.iv_loading);
		TextView tvLoadMsg = (TextView) loadingView.findViewById(R.id.tv_loadingmsg);
		tvCancel = (TextView) loadingView.findViewById(R.id.tv_cancel);
		tvCancel.setVisibility(View.GONE);
		tvLoadMsg.setText(getResources().getString(R.string.loading));
		anim = (AnimationDrawable) ivLoading.getBackground();
		anim.start();
		loadingPopWindow.showAtLocation(rlTitle, Gravity.BOTTOM, 0, 0);
	}

	private void hideLoadingPopwindow() {
		if (anim != null) {
			anim.stop();
		}
		if (loadingPopWindow != null) {
			loadingPopWindow.dismiss();
		}
	}

	PopupWindow loadingPopWindow;

	/**
	 * A 148 dp confirmation bar. Confirm opens the upload picker, and cancel only closes it.
	 */
	private void shownetStateUploadToastPopwindow() {
		View view = View.inflate(mActivity, R.layout.net_state_upload_popwindow, null);
		uploadToastPopwindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(mActivity, 148));
		uploadToastPopwindow.setFocusable(true);
		uploadToastPopwindow.setOutsideTouchable(true);
		uploadToastPopwindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		uploadToastPopwindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1);
				uploadToastPopwindow = null;
			}
		});
		uploadToastPopwindow.setAnimationStyle(R.style.popwindow_anim_style);

		TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
		TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadToastPopwindow.dismiss();
			}
		});
		tvConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadToastPopwindow.dismiss();
				showUploadPopWindow(true);
			}
		});

		uploadToastPopwindow.showAtLocation(tvUpload, Gravity.BOTTOM, 0, 0);
	}

	private void getSortType(SortType sortType) {
		switch (sortType) {
		case FROM_A_TO_Z:
			break;
		case FROM_BIG_TO_SMALL:
			break;
		case FROM_NEW_TO_OLD:
			break;
		case FROM_OLD_TO_NEW:
			break;
		case FROM_SMALL_TO_BIG:
			break;
		case FROM_Z_TO_A:
			break;
		default:
			break;
		}

	}

	/*
	 * 显示分类文件
	 */
	private void showfenleiView(FileItem fileItem, FileType fileType) {
		Intent intent = new Intent(mActivity, FenLeiActivity.class);
		String key = ParamsCached.putPrams(fileItem);
		intent.putExtra("fileType", fileType);
		String key1 = ParamsCached.putPrams(getActivity());
		intent.putExtra("key1", key1);
		intent.putExtra("key", key);
		mActivity.startActivity(intent);
	}

	/**
	 * Exactly one of the six icons is set to its "on" image, matching the given order.
	 */
	private void showClickSortView(SortType sortType) {
		switch (sortType) {
		case FROM_A_TO_Z:
			ivA2Z.setImageResource(R.mipmap.ic_doc_sort_a_to_z_on);
			ivZ2A.setImageResource(R.mipmap.ic_doc_sort_z_to_a_off);
			ivD2X.setImageResource(R.mipmap.ic_doc_sort_big_to_small_off);
			ivX2D.setImageResource(R.mipmap.ic_doc_sort_small_to_big_off);
			ivX2J.setImageResource(R.mipmap.ic_doc_sort_new_to_old_off);
			ivJ2X.setImageResource(R.mipmap.ic_doc_sort_old_to_new_off);
			break;
		case FROM_Z_TO_A:
			ivA2Z.setImageResource(R.mipmap.ic_doc_sort_a_to_z_off);
			ivZ2A.setImageResource(R.mipmap.ic_doc_sort_z_to_a_on);
			ivD2X.setImageResource(R.mipmap.ic_doc_sort_big_to_small_off);
			ivX2D.setImageResource(R.mipmap.ic_doc_sort_small_to_big_off);
			ivX2J.setImageResource(R.mipmap.ic_doc_sort_new_to_old_off);
			ivJ2X.setImageResource(R.mipmap.ic_doc_sort_old_to_new_off);
			break;
		case FROM_BIG_TO_SMALL:
			ivA2Z.setImageResource(R.mipmap.ic_doc_sort_a_to_z_off);
			ivZ2A.setImageResource(R.mipmap.ic_doc_sort_z_to_a_off);
			ivD2X.setImageResource(R.mipmap.ic_doc_sort_big_to_small_on);
			ivX2D.setImageResource(R.mipmap.ic_doc_sort_small_to_big_off);
			ivX2J.setImageResource(R.mipmap.ic_doc_sort_new_to_old_off);
			ivJ2X.setImageResource(R.mipmap.ic_doc_sort_old_to_new_off);
			break;
		case FROM_SMALL_TO_BIG:
			ivA2Z.setImageResource(R.mipmap.ic_doc_sort_a_to_z_off);
			ivZ2A.setImageResource(R.mipmap.ic_doc_sort_z_to_a_off);
			ivD2X.setImageResource(R.mipmap.ic_doc_sort_big_to_small_off);
			ivX2D.setImageResource(R.mipmap.ic_doc_sort_small_to_big_on);
			ivX2J.setImageResource(R.mipmap.ic_doc_sort_new_to_old_off);
			ivJ2X.setImageResource(R.mipmap.ic_doc_sort_old_to_new_off);
			break;
		case FROM_NEW_TO_OLD:
			ivA2Z.setImageResource(R.mipmap.ic_doc_sort_a_to_z_off);
			ivZ2A.setImageResource(R.mipmap.ic_doc_sort_z_to_a_off);
			ivD2X.setImageResource(R.mipmap.ic_doc_sort_big_to_small_off);
			ivX2D.setImageResource(R.mipmap.ic_doc_sort_small_to_big_off);
			ivX2J.setImageResource(R.mipmap.ic_doc_sort_new_to_old_on);
			ivJ2X.setImageResource(R.mipmap.ic_doc_sort_old_to_new_off);
			break;
		case FROM_OLD_TO_NEW:
			ivA2Z.setImageResource(R.mipmap.ic_doc_sort_a_to_z_off);
			ivZ2A.setImageResource(R.mipmap.ic_doc_sort_z_to_a_off);
			ivD2X.setImageResource(R.mipmap.ic_doc_sort_big_to_small_off);
			ivX2D.setImageResource(R.mipmap.ic_doc_sort_small_to_big_off);
			ivX2J.setImageResource(R.mipmap.ic_doc_sort_new_to_old_off);
			ivJ2X.setImageResource(R.mipmap.ic_doc_sort_old_to_new_on);
			break;
		default:
			break;
		}
	}

	/**
	 * Width is the display width minus 100 px, for example 980 on a 1080-wide screen. The rows are
	 * wired to onClick, and the icons show the adapter's current order.
	 */
	public void showSortPopWindow(SortType sortType) {
		View view = View.inflate(mActivity, R.layout.sort_popwindow, null);
		llA2Z = (LinearLayout) view.findViewById(R.id.ll_a_z);
		llZ2A = (LinearLayout) view.findViewById(R.id.ll_z_a);
		llD2X = (LinearLayout) view.findViewById(R.id.ll_d_x);
		llX2D = (LinearLayout) view.findViewById(R.id.ll_x_d);
		llX2J = (LinearLayout) view.findViewById(R.id.ll_x_j);
		llJ2X = (LinearLayout) view.findViewById(R.id.ll_j_x);

		ivA2Z = (ImageView) view.findViewById(R.id.iv_a_z);
		ivZ2A = (ImageView) view.findViewById(R.id.iv_z_a);
		ivD2X = (ImageView) view.findViewById(R.id.iv_d_x);
		ivX2D = (ImageView) view.findViewById(R.id.iv_x_d);
		ivX2J = (ImageView) view.findViewById(R.id.iv_x_j);
		ivJ2X = (ImageView) view.findViewById(R.id.iv_j_x);

		llA2Z.setOnClickListener(this);
		llZ2A.setOnClickListener(this);
		llD2X.setOnClickListener(this);
		llX2D.setOnClickListener(this);
		llX2J.setOnClickListener(this);
		llJ2X.setOnClickListener(this);

		WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();

		sortPopWindow = new PopupWindow(view, width - 100, LayoutParams.WRAP_CONTENT);
		sortPopWindow.setFocusable(true);
		sortPopWindow.setOutsideTouchable(true);
		sortPopWindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		sortPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1);
			}
		});

		showClickSortView(sortType);
		sortPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		sortPopWindow.showAtLocation(tvUpload, Gravity.CENTER, 0, 0);
	}

	/**
	 * Opens UploadActivity for the given type, with the target folder passed as a ParamsCached
	 * key.
	 */
	private void showUploadView(FileType fileType, FileItem fileItem) {
		Intent intent = new Intent();
		intent.putExtra("fileType", fileType);
		String key = ParamsCached.putPrams(fileItem);
		intent.putExtra("paramsKey", key);
		intent.setClass(mActivity, UploadActivity.class);
		mActivity.startActivity(intent);
	}

	private void showNewForderPopWindow() {
		View view = View.inflate(mActivity, R.layout.newforder_popwindow, null);
		newForderPopWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		etNewForder = (EditText) view.findViewById(R.id.et_newforder);
		tvCancel2 = (TextView) view.findViewById(R.id.tv_cancel2);
		tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
		ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
		tvNewReTitle = (TextView) view.findViewById(R.id.tv_newfolder_rename_title);

		// The input refuses spaces and special characters. The popup resizes when the soft
		// keyboard appears.
		EditTextInputUtils.setEditTextInhibitInputSpace(etNewForder);
		EditTextInputUtils.setEditTextInhibitInputSpeChat(mActivity, etNewForder);

		tvCancel2.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
		ivDelete.setOnClickListener(this);

		newForderPopWindow.setFocusable(true);
		newForderPopWindow.setOutsideTouchable(true);
		newForderPopWindow.setBackgroundDrawable(new BitmapDrawable());
		newForderPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		backgroundAlpha(0.5f);
		newForderPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1);
			}
		});
		tvNewReTitle.setText(R.string.new_folder);
		newForderPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		newForderPopWindow.showAtLocation(tvUpload, Gravity.BOTTOM, 0, 0);
	}

	// 弹出软键盘
	private void showKeyBoard() {
		// A delay of 0 still defers the call until after the current message, once the popup is
		// shown. toggleSoftInput flips the keyboard, so it opens only if it is hidden at that
		// moment.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 0);
	}

	/**
	 * Sets the alpha of the whole activity window: 0.5 while a popup is up, 1 to restore.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		lp.alpha = bgAlpha;
		mActivity.getWindow().setAttributes(lp);
	}

	private void showUploadPopWindow(boolean isUpload) {
		View view = View.inflate(mActivity, R.layout.upload_window, null);
		llPciture = (LinearLayout) view.findViewById(R.id.ll_picture);
		llMusic = (LinearLayout) view.findViewById(R.id.ll_music);
		llVideo = (LinearLayout) view.findViewById(R.id.ll_video);
		llDocument = (LinearLayout) view.findViewById(R.id.ll_document);
		llZip = (LinearLayout) view.findViewById(R.id.ll_zip);
		llFile = (LinearLayout) view.findViewById(R.id.ll_file);
		tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
		tvUploadTitle = (TextView) view.findViewById(R.id.tv_upload_title);

		// The parameter shadows the field, so the field is written explicitly for the later
		// type-row clicks. Category mode hides the "all files" row with INVISIBLE, keeping its
		// space in the layout.
		HomeFragment.this.isUpload = isUpload;
		if (isUpload) {
			tvUploadTitle.setText(R.string.uploadType);
			llFile.setVisibility(View.VISIBLE);
		} else {
			tvUploadTitle.setText(R.string.lookType);
			llFile.setVisibility(View.INVISIBLE);
		}

		llPciture.setOnClickListener(this);
		llMusic.setOnClickListener(this);
		llVideo.setOnClickListener(this);
		llDocument.setOnClickListener(this);
		llZip.setOnClickListener(this);
		llFile.setOnClickListener(this);
		tvCancel.setOnClickListener(this);

		upLoadPopWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		upLoadPopWindow.setFocusable(true);
		upLoadPopWindow.setOutsideTouchable(true);
		upLoadPopWindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		upLoadPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1);
			}
		});
		upLoadPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		upLoadPopWindow.showAtLocation(tvUpload, Gravity.BOTTOM, 0, 0);
	}

	private void showMorePopWindow() {
		initMorePopWindow();
		MorePopWindow.showAsDropDown(ivMore);
	}

	/**
	 * Width is 40% of the screen, so a 1080-wide screen gives 432. The category row and its
	 * divider are hidden in remote mode.
	 */
	private void initMorePopWindow() {
		View view = View.inflate(mActivity, R.layout.more_popwindow, null);

		int screenWidth = getScreenWidth();
		int popWindowWidth = (int) (screenWidth * 0.40);
		MorePopWindow = new PopupWindow(view, popWindowWidth, LayoutParams.WRAP_CONTENT);

		MorePopWindow.setFocusable(true);
		MorePopWindow.setOutsideTouchable(true);
		MorePopWindow.setBackgroundDrawable(new BitmapDrawable());
		llNewFolder = (LinearLayout) view.findViewById(R.id.ll_newfolder);
		llList = (LinearLayout) view.findViewById(R.id.ll_list);
		llFenlei = (LinearLayout) view.findViewById(R.id.ll_fenlei);
		llSort = (LinearLayout) view.findViewById(R.id.ll_sort);
		llRenovate = (LinearLayout) view.findViewById(R.id.ll_renovate);

		tvTaskCount = (TextView) view.findViewById(R.id.tv_task_count);
		line3_more = (View) view.findViewById(R.id.line3);
		llNewFolder.setOnClickListener(this);
		llList.setOnClickListener(this);
		llFenlei.setOnClickListener(this);
		llSort.setOnClickListener(this);
		llRenovate.setOnClickListener(this);

		boolean remote = GlobalContent.getInstance().isRemote();
		if (remote) {
			llFenlei.setVisibility(View.GONE);
			line3_more.setVisibility(View.GONE);
		} else {
			llFenlei.setVisibility(View.VISIBLE);
			line3_more.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Page 0 menu, shown immediately with offsets 20 and 30. Only the transfer list and refresh
	 * rows are wired, plus the new-device row in remote mode.
	 */
	private void showMoreTransferAndFinishPopWindow() {
		View view = View.inflate(mActivity, R.layout.more_popwindow, null);

		int screenWidth = getScreenWidth();
		int popWindowWidth = (int) (screenWidth * 0.40);

		MorePopWindow = new PopupWindow(view, popWindowWidth, LayoutParams.WRAP_CONTENT);
		MorePopWindow.setFocusable(true);
		MorePopWindow.setOutsideTouchable(true);
		MorePopWindow.setBackgroundDrawable(new BitmapDrawable());
		MorePopWindow.showAsDropDown(ivMore, 20, 30, 0);

		llNewFolder = (LinearLayout) view.findViewById(R.id.ll_newfolder);
		llList = (LinearLayout) view.findViewById(R.id.ll_list);
		llNewDevice = (LinearLayout) view.findViewById(R.id.ll_new_device);
		llFenlei = (LinearLayout) view.findViewById(R.id.ll_fenlei);
		llSort = (LinearLayout) view.findViewById(R.id.ll_sort);
		llRenovate = (LinearLayout) view.findViewById(R.id.ll_renovate);

		View line1 = (View) view.findViewById(R.id.line1);
		View line2 = (View) view.findViewById(R.id.line2);
		View line3 = (View) view.findViewById(R.id.line3);
		View line4 = (View) view.findViewById(R.id.line4);
		View line5 = (View) view.findViewById(R.id.line5);

		line1.setVisibility(View.GONE);
		line2.setVisibility(View.GONE);
		line3.setVisibility(View.GONE);

		boolean remote = GlobalContent.getInstance().isRemote();
		if (remote) {
			line5.setVisibility(View.VISIBLE);
			llNewDevice.setVisibility(View.VISIBLE);
			llNewDevice.setOnClickListener(this);
		} else {
			line5.setVisibility(View.GONE);
			llNewDevice.setVisibility(View.GONE);
		}

		llNewFolder.setVisibility(View.GONE);
		llFenlei.setVisibility(View.GONE);
		llSort.setVisibility(View.GONE);
		llList.setOnClickListener(this);
		llRenovate.setOnClickListener(this);
	}

	@Override
	public void onTabClick(FileItem tab) {
		HomeFragmenPagerAdapter adapter = (HomeFragmenPagerAdapter) vpPager.getAdapter();
		adapter.jumpToFileVp(tab);
	}

	@Override
	public void onBackParent(FileItem tab) {
		HomeFragmenPagerAdapter adapter = (HomeFragmenPagerAdapter) vpPager.getAdapter();
		if (tab.getParent() != null) {
			mFlowLayout.back2Parent(tab.getParent());
			hlListViewFileListAdapter.setCheckboxMode(false);
			adapter.jumpToFileVp(tab.getParent());
		} else {
			mFlowLayout.setVisibility(View.GONE);
			hlListViewFileListAdapter.setCheckboxMode(false);
			vpPager.setCurrentItem(0);
			HomeActivity.llHome.setVisibility(View.VISIBLE);
			tvUpload.setVisibility(View.GONE);
		}
	}

	/**
	 * Lets another screen hide or show the task-count badge directly.
	 */
	public void hideAndVisibleTaskCountView(boolean isHide) {
		if (isHide) {
			tvOricoTaskCount.setVisibility(View.GONE);
		} else {
			tvOricoTaskCount.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Logs in with a null user name and the typed password. A result equal to Boolean true closes
	 * the popup on the handler's thread and requests the disks, delivered as code 0. Anything
	 * else, or an exception, shows pwd_error.
	 */
	private void showInputPwdPopwindow(final NasDevice nas) {
		View view = View.inflate(mActivity, R.layout.lan_login_input_password, null);
		TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
		TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
		etPwd = (EditText) view.findViewById(R.id.et_pwd);

		WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		inputPwdPopwindow = new PopupWindow(view, width - 100, LayoutParams.WRAP_CONTENT);

		inputPwdPopwindow.setFocusable(true);
		inputPwdPopwindow.setOutsideTouchable(true);
		inputPwdPopwindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		inputPwdPopwindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1);
			}
		});
		inputPwdPopwindow.setAnimationStyle(R.style.popwindow_anim_style);
		inputPwdPopwindow.showAtLocation(rlTitle, Gravity.CENTER, 0, 0);

		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inputPwdPopwindow.dismiss();
			}
		});

		tvConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nas.login(null, etPwd.getText().toString(), new ActionCallBack() {
					@Override
					public void onProcessing(Object obj) {
					}

					@Override
					public void onFinished(Object obj) {
						if (obj.equals(true)) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									inputPwdPopwindow.dismiss();
								}
							});
							nas.getMountedDisk(new HlinkCallBack() {
								@Override
								public void success(Object result) {
									android.os.Message msg = handler.obtainMessage(0, result);
									handler.sendMessage(msg);
								}

								@Override
								public void exception(Exception exception) {
									ToastUtils.showToastOnUiThread(mActivity,
											getResources().getString(R.string.get_disk_exception));
								}

								@Override
								public void error(Object error) {
									ToastUtils.showToastOnUiThread(mActivity,
											getResources().getString(R.string.get_disk_error));
								}
							}, false);
						} else {
							ToastUtils.showToastOnUiThread(mActivity, getResources().getString(R.string.pwd_error));
						}
					}

					@Override
					public void onException(Exception e) {
						ToastUtils.showToastOnUiThread(mActivity, getResources().getString(R.string.pwd_error));
					}
				});
			}
		});
	}

	private long firstTime = 0;

	/**
	 * Back presses are consumed: the first climbs one folder. On page 0, two presses within 2000
	 * ms finish the activity. With presses at 10000 and 11500 ms, the second exits; at 12500 ms it
	 * would only re-show the hint. Climbing out of a disk root lands on page 0 in the same call
	 * and so counts as the first press.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			HomeFragmenPagerAdapter adapter = (HomeFragmenPagerAdapter) vpPager.getAdapter();

			Log.i("TAG_vpPager", "vpager" + vpPager);
			Log.i("TAG_vpPager", "adapter" + adapter);
			if (adapter != null && adapter.getFileItemAdapter() != null) {
				FileItem tab = adapter.getFileItemAdapter().getFileItem();
				onBackParent(tab);
			}

			if (vpPager.getCurrentItem() == 0) {
				showDiskPagerTitle();
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					long secondTime = System.currentTimeMillis();
					if (secondTime - firstTime > 2000) {
						ToastUtils.showToast(mActivity, getResources().getString(R.string.one_more_time_click_exit));
						firstTime = secondTime;
						return true;
					} else {
						getActivity().finish();
					}
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Lists the update description lines in the new-version popup, with a trailing newline added
	 * to each row.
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
			AppHolder aHolder = null;
			if (convertView == null) {
				convertView = View.inflate(mActivity, R.layout.app_desc_item, null);
				aHolder = new AppHolder();
				aHolder.tvAppDesc = (TextView) convertView.findViewById(R.id.tv_app_desc);
				convertView.setTag(aHolder);
			} else {
				aHolder = (AppHolder) convertView.getTag();
			}
			aHolder.tvAppDesc.setText(list.get(position) + "\n");
			return convertView;
		}
	}

	/**
	 * Returns the display width in pixels from DisplayMetrics. The popup width calculations use
	 * it.
	 */
	private int getScreenWidth() {
		final DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect frame = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int screenWidth = dm.widthPixels;
		return screenWidth;
	}

	class AppHolder {
		public TextView tvAppDesc;
	}
}
