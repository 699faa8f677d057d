/*
 * Hosts the main tabbed screen: a ViewPager whose pages come from mFragmentPagers, which initData
 * fills according to whether the session is remote and, on LAN, whether the stored user name is
 * admin. Three FragmentPagerAdapter subclasses map page positions to map keys, the bottom tab bar
 * drives the pager through onClick, and page listeners repaint the tab highlight through the
 * init*View methods. onCreate also starts the play and transfer services, binds the transfer
 * service, registers a time-tick receiver once per process and checks storage permission. Back
 * presses go to the home fragment or, on other pages, need two presses within two seconds to end
 * the process.
 */
package com.allarel.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.broadcastreceiver.LockScreenBroadcastReceiver;
import com.allarel.fragment.HomeFragment;
import com.allarel.fragment.MyFragment;
import com.allarel.fragment.OricoFragment;
import com.allarel.fragment.ToolsFragment;
import com.allarel.fragment.base.BaseFragment;
import com.allarel.global.GlobalContent;
import com.allarel.utils.LogUtils;
import com.allarel.utils.ToastUtils;
import com.calberio.HlinkCallBack;
import com.calberio.device.api.Device;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.http.HLNanoSmbFileHttpd;
import com.calberio.nassdk.service.play.PlayFileService;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.utils.CheckPermissionsUtils;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.nassdk.utils.PrefUtils;
import com.calberio.network.api.ApiNetWork;
import com.calberio.network.impl.ApiNetWorkHttpImpl;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home activity
 * 
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {

	public static final String LOG_TAG = "HomeActivity";

	private TextView tvDoc;
	private TextView tvTools;
	private TextView tvMy;
	private TextView tvOrico;
	private ImageView ivFile;
	private ImageView ivTools;
	private ImageView ivMine;
	private ImageView ivOrico;
	private LinearLayout llOrico;
	private LinearLayout llFile;
	private LinearLayout llTools;
	private LinearLayout llMine;
	/**
	 * Static so other classes can reach this layout; each initView call overwrites it with the
	 * newest instance's view.
	 */
	public static LinearLayout llHome;

	public static HomeActivity hActivity;

	public static HomeActivity getHomeActivity() {
		return hActivity;
	}

	

	/**
	 * Keyed by "home", "my", "doc" or "orico"; every adapter returns the map's size as its page
	 * count, so the keys initData puts decide how many tabs exist: 3 for remote or admin, 2 for
	 * guest.
	 */
	private Map<String, BaseFragment> mFragmentPagers = new HashMap<String, BaseFragment>();
	private ViewPager vpPager;
	private FragmentManager fm;

	private ApiNetWork apiNetWork;

	private UserApi userApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Registered so finishAllActivity on exit can close this screen too; removed again in
		// onDestroy.
		BaseActivity.AtyContainer.getInstance().addActivity(this);

		UMConfigure.setLogEnabled(true);
		UMConfigure.setEncryptEnabled(true);
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		MobclickAgent.setSessionContinueMillis(1000);

		UMConfigure.setLogEnabled(true);
		UMConfigure.setEncryptEnabled(true);
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		MobclickAgent.setSessionContinueMillis(1000);

		userApi = UserApiImpl.getInstance();

		apiNetWork = ApiNetWorkHttpImpl.getInstance();
		
		// Each service intent gets its own ParamsCached.putPrams string under the "ctx" extra.
		Intent it = new Intent().setClass(this, PlayFileService.class);
		String ctx = ParamsCached.putPrams(this);
		it.putExtra("ctx", ctx);

		Intent it2 = new Intent().setClass(this, TransferServiceImpl.class);
		String ctx1 = ParamsCached.putPrams(this);
		it2.putExtra("ctx", ctx1);

		startService(it);
		// Restarts PlayFileService on the minute's tick if it stopped, for as long as the app runs.
		if (lockScreenReceiver == null) {
			lockScreenReceiver = new LockScreenBroadcastReceiver();
			getApplicationContext().registerReceiver(lockScreenReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		}
		// The callbacks are empty; the binding keeps a connection to the transfer service open
		// until onDestroy unbinds it.
		conn = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				
			}
		};
		// Flags 0 means binding does not create the service by itself; startService on the next
		// line is what creates it, and the binding connects once it runs.
		bindService(it2, conn, 0);
		startService(it2);
		// initView must run first: initFileView colours the views it finds, and initData builds
		// the pager that the tab clicks use.
		initView();
		initFileView();
		initData();
		CheckPermissionsUtils.verifyStoragePermissions(this);
		// Creates the play service's temporary folder, with any missing parents, the first time it
		// is absent.
		File tmpDir = new File(PlayServiceImpl.tmpFolderPath);
		if (!tmpDir.exists()) {
			if (!tmpDir.isDirectory()) {
				tmpDir.mkdirs();
			}
		}
		// The Wi-Fi state is read once here and cached in SingletonSetting; it is not refreshed by
		// this class afterwards.
		boolean wfiFlag = SingletonSetting.getInstance().isWifi(this);
		SingletonSetting.getInstance().setWifiEnvironment(wfiFlag);
	}

	/**
	 * Request code for the app settings screen; onActivityResult re-checks permissions on any
	 * result, whatever the code.
	 */
	private int REQUEST_PERMISSION_SETTING = 2;

	private ServiceConnection conn;
	// Registered once on the application, so it stays for as long as the app runs.
	private static LockScreenBroadcastReceiver lockScreenReceiver;

	List<Device> deviceList;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// conn is set in onCreate, so this unbinds the connection made there.
		if (conn != null) {
			unbindService(conn);
		}
		BaseActivity.AtyContainer.getInstance().removeActivity(this);
	}

@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only request code 1 is handled; other results are ignored.
		switch (requestCode) {
			case 1:
				for(int i = 0; i < grantResults.length; i++){
					if(grantResults[i] == PackageManager.PERMISSION_DENIED){
						// True only when the user denied without choosing never ask again; then a
						// toast and the app details settings screen follow, once per such
						// permission. When it is false nothing happens.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])){
							ToastUtils.showToast(this,getResources().getString(R.string.please_open_all_pormissions));
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
						}
					}
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CheckPermissionsUtils.verifyStoragePermissions(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume so analytics can time each visit to this screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// With a current device, asks for its mounted disks; success is ignored, and failures
		// toast through showToastOnUiThread since the callback may not arrive on the main thread.
		NasDevice nasDevice = SingletonSetting.getInstance().getCurrentDevice();
		if (nasDevice != null) {
			nasDevice.getMountedDisk(new HlinkCallBack() {
				@Override
				public void success(Object object) {

				}

				@Override
				public void exception(Exception e) {
					ToastUtils.showToastOnUiThread(HomeActivity.this, getResources().getString(R.string.get_disk_exception));
				}

				@Override
				public void error(Object errorObj) {
					ToastUtils.showToastOnUiThread(HomeActivity.this, getResources().getString(R.string.get_disk_error));
				}
			},false);
		}

		// getIntent is the launching intent, because onNewIntent does not call setIntent; the
		// value "prams" opens page 1, which is orico when remote, tools for admin and my for
		// guest.
		String prams = getIntent().getStringExtra("prams");
		if (prams != null) {
			if (prams.equals("prams")) {
				vpPager.setCurrentItem(1);
			}
		}
	}


	@Override
	protected void onStop() {
		super.onStop();

	}

	private void initView() {

		tvDoc = (TextView) findViewById(R.id.tv_doc);
		tvTools = (TextView) findViewById(R.id.tv_tools);
		tvMy = (TextView) findViewById(R.id.tv_my);
		tvOrico = (TextView) findViewById(R.id.tv_orico);
		ivFile = (ImageView) findViewById(R.id.iv_file);
		ivTools = (ImageView) findViewById(R.id.iv_tools);
		ivMine = (ImageView) findViewById(R.id.iv_mine);
		ivOrico = (ImageView) findViewById(R.id.iv_orico);
		llOrico = (LinearLayout) findViewById(R.id.ll_orico);
		llFile = (LinearLayout) findViewById(R.id.ll_file);
		llTools = (LinearLayout) findViewById(R.id.ll_tools);
		llMine = (LinearLayout) findViewById(R.id.ll_mine);
		llHome = (LinearLayout) findViewById(R.id.ll_home);
		llFile.setOnClickListener(this);
		llTools.setOnClickListener(this);
		llMine.setOnClickListener(this);
		llOrico.setOnClickListener(this);

		// Remote sessions hide tools and keep orico; LAN sessions hide orico and show tools only
		// when the stored name is admin, which is also the default when none is stored.
		if (GlobalContent.getInstance().isRemote()) {
			llTools.setVisibility(View.GONE);
		} else {
			String userName = PrefUtils.getString(HomeActivity.this, "login_lan_username", "admin");
			llOrico.setVisibility(View.GONE);
			if (userName.equals("admin")) {
				llTools.setVisibility(View.VISIBLE);
			} else {
				llTools.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Pages follow the adapter order; tools moves only for admin, and orico only when
		// SingletonSetting reports a remote session.
		switch (v.getId()) {
		case R.id.ll_file:
			vpPager.setCurrentItem(0);
			break;
		case R.id.ll_tools:
			String userName = PrefUtils.getString(HomeActivity.this, "login_lan_username", "admin");
			if (userName.equals("admin")) {
				vpPager.setCurrentItem(1);
			}
			break;
		case R.id.ll_orico:
            if (SingletonSetting.getInstance().isRemote()) {
                vpPager.setCurrentItem(1);
            }
			break;
		case R.id.ll_mine:
			// ViewPager clamps an index past the end to the last page, so 3 becomes 2 with three
			// pages and 1 with guest's two, which is the my page either way.
			vpPager.setCurrentItem(3);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// True means a guest login; the map is emptied and initData builds fresh fragments and
		// sets a new adapter on the pager.
		boolean user = intent.getBooleanExtra("userName", false);
		LogUtils.e("是否是  guest 登陆  " + user);
		if (user) {
			mFragmentPagers.clear();
			initData();
		}
	}

	private void initData() {
		LogUtils.e("是否 是远程登录  " + GlobalContent.getInstance().isRemote());
		// Remote: pages home, orico and my; an offscreen limit of 2 keeps all three alive.
		if (GlobalContent.getInstance().isRemote()) {
			LogUtils.e("这个是远程登录=========== ");
			mFragmentPagers.put("home", new HomeFragment());
			mFragmentPagers.put("my", new MyFragment());
			mFragmentPagers.put("orico", new OricoFragment());
			fm = getSupportFragmentManager();

			vpPager = (ViewPager) findViewById(R.id.vp_ViewPager);
			vpPager.setOffscreenPageLimit(2);
			HomeViewPagerRemote vpPagerAdp = new HomeViewPagerRemote(fm);
			vpPager.setAdapter(vpPagerAdp);
			vpPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {

					// Reads getCurrentItem rather than the position argument; once a page is
					// selected both hold the same index.
					int curr = vpPager.getCurrentItem();
					switch (curr) {
						case 0:
							initFileView();
							break;
						case 1:
							initOricoView();
							break;
						case 2:
							initMyView();
							break;
						default:
							break;
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});

		} else {

			String userName = PrefUtils.getString(HomeActivity.this, "login_lan_username", "admin");
			LogUtils.e("局域网登录类型   " + userName);
			System.out.println("哈哈 SingletonSetting.getInstance() userName ->" + userName);
			// A missing preference reads as admin, so this branch is the default on LAN.
			if (userName.equals("admin")) {
				LogUtils.e("这个是 admin 登录=========== ");
				mFragmentPagers.put("home", new HomeFragment());
				mFragmentPagers.put("my", new MyFragment());
				mFragmentPagers.put("doc", new ToolsFragment());
				fm = getSupportFragmentManager();

				vpPager = (ViewPager) findViewById(R.id.vp_ViewPager);
				// A limit of 3 is at least the page count, so no page is torn down when swiping.
				vpPager.setOffscreenPageLimit(3);
				HomeViewPager vpPagerAdp = new HomeViewPager(fm);
				vpPager.setAdapter(vpPagerAdp);
				vpPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					public void onPageSelected(int position) {

						int cur = vpPager.getCurrentItem();
						switch (cur) {
							case 0:
								initFileView();
								break;
							case 1:
								initToolsView();
								break;
							case 2:
								initMyView();
								break;
							default:
								break;
						}
					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});
			} else {
				LogUtils.e("这个是 guest 登录=========== ");
				mFragmentPagers.put("home", new HomeFragment());
				mFragmentPagers.put("my", new MyFragment());
				fm = getSupportFragmentManager();
				vpPager = (ViewPager) findViewById(R.id.vp_ViewPager);
				vpPager.setOffscreenPageLimit(3);
				HomeGuestViewPager vpPagerAdp = new HomeGuestViewPager(fm);
				vpPager.setAdapter(vpPagerAdp);
				// The guest pager sets page 0 and its highlight explicitly, since selecting the
				// current page fires no page-change callback.
				vpPager.setCurrentItem(0);
				initFileView();
				vpPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					public void onPageSelected(int position) {

						int cur = vpPager.getCurrentItem();
						switch (cur) {
							case 0:
								initFileView();
								break;
							case 1:
								initMyView();
								break;
							default:
								break;
						}
					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});
			}
		}
	}

	/**
	 * Remote order: 0 home, 1 orico, 2 my; any other position falls back to home.
	 */
	class HomeViewPagerRemote extends FragmentPagerAdapter {

		public HomeViewPagerRemote(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			String key = "home";
			switch (position) {
			case 1:
				key = "orico";
				break;
			case 0:
				key = "home";
				break;
			case 2:
				key = "my";
				break;
			default:
				break;
			}

			return mFragmentPagers.get(key);
		}

		public int getCount() {
			return mFragmentPagers.size();
		}

	}

	/**
	 * Admin LAN order: 0 home, 1 doc (the tools fragment), 2 my; any other position falls back to
	 * home.
	 */
	class HomeViewPager extends FragmentPagerAdapter {

		public HomeViewPager(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			String key = "home";
			switch (position) {
			case 1:
				key = "doc";
				break;
			case 0:
				key = "home";
				break;
			case 2:
				key = "my";
				break;
			default:
				break;
			}

			return mFragmentPagers.get(key);
		}

		public int getCount() {
			return mFragmentPagers.size();
		}

	}

	/**
	 * Guest order: 1 is my, every other position home.
	 */
	class HomeGuestViewPager extends FragmentPagerAdapter {

		public HomeGuestViewPager(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			String key = "home";
			if (position == 1) {
				key = "my";
			}
			return mFragmentPagers.get(key);
		}

		public int getCount() {
			return mFragmentPagers.size();
		}

	}

	/**
	 * Highlights the file tab: the selected tab gets the bule_orico text colour and its *_off
	 * drawable, all others gray_k and *_on; the three methods below follow the same pattern for
	 * their tab.
	 */
	private void initFileView() {
		tvDoc.setTextColor(getResources().getColor(R.color.bule_orico));
		tvTools.setTextColor(getResources().getColor(R.color.gray_k));
		tvMy.setTextColor(getResources().getColor(R.color.gray_k));
		tvOrico.setTextColor(getResources().getColor(R.color.gray_k));
		ivFile.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_doc_off));
		ivTools.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_tool_box_on));
		ivMine.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_mine_on));
		ivOrico.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_mall_on));
	}

	private void initToolsView() {
		tvDoc.setTextColor(getResources().getColor(R.color.gray_k));
		tvTools.setTextColor(getResources().getColor(R.color.bule_orico));
		tvMy.setTextColor(getResources().getColor(R.color.gray_k));
		tvOrico.setTextColor(getResources().getColor(R.color.gray_k));
		ivFile.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_doc_on));
		ivTools.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_tool_box_off));
		ivMine.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_mine_on));
		ivOrico.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_mall_on));
	}

	private void initMyView() {
		tvDoc.setTextColor(getResources().getColor(R.color.gray_k));
		tvTools.setTextColor(getResources().getColor(R.color.gray_k));
		tvMy.setTextColor(getResources().getColor(R.color.bule_orico));
		tvOrico.setTextColor(getResources().getColor(R.color.gray_k));
		ivFile.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_doc_on));
		ivTools.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_tool_box_on));
		ivMine.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_mine_off));
		ivOrico.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_mall_on));
	}

	private void initOricoView() {
		tvDoc.setTextColor(getResources().getColor(R.color.gray_k));
		tvTools.setTextColor(getResources().getColor(R.color.gray_k));
		tvMy.setTextColor(getResources().getColor(R.color.gray_k));
		tvOrico.setTextColor(getResources().getColor(R.color.bule_orico));
		ivFile.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_doc_on));
		ivTools.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_tool_box_on));
		ivMine.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_mine_on));
		ivOrico.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_mall_off));
	}

	long time = 0;

	public HomeFragment getHomeFragment() {
		return ((HomeFragment) mFragmentPagers.get("home"));
	}
	/**
	 * Null when remote; on a guest LAN login the map has no "doc" key, so it is null there too.
	 */
	public ToolsFragment getToolsFragment() {
		if(!GlobalContent.getInstance().isRemote()){
			return ((ToolsFragment) mFragmentPagers.get("doc"));
		}
		return null;
	}
	public MyFragment getMyFragment() {
		return ((MyFragment) mFragmentPagers.get("my"));
	}

	/**
	 * Only remote sessions put "orico", so this is null otherwise.
	 */
	public OricoFragment getOricoFragment() {
		return ((OricoFragment) mFragmentPagers.get("orico"));
	}

	/**
	 * Index 0 is home; 1 and 2 follow the current adapter's page order; 3 is my; anything else
	 * home.
	 */
	public Fragment getCurrentFragment() {

		BaseFragment fragment = null;

		int cur = vpPager.getCurrentItem();

		if (cur == 0) {
			fragment = getHomeFragment();
		} else if (cur == 2) {
			// These adapters look the fragment up in mFragmentPagers, so getItem returns the
			// stored instance, not a new one.
			fragment = (BaseFragment) ((FragmentPagerAdapter) vpPager.getAdapter()).getItem(cur);
		} else if (cur == 3) {
			fragment = getMyFragment();
		} else if (cur == 1) {
			fragment = (BaseFragment) ((FragmentPagerAdapter) vpPager.getAdapter()).getItem(cur);
		} else {
			fragment = getHomeFragment();
		}

		return fragment;
	}

	private long firstTime = 0;

	/**
	 * On the home page the home fragment handles every key, back included. Elsewhere the first
	 * back press toasts and records the time; a second within 2000 ms saves the transfer task
	 * list, stops the HTTP server, finishes all activities and ends the process. Presses at 10000
	 * and 11500 ms exit (1500 ≤ 2000); at 10000 and 12500 ms the second press toasts again and
	 * becomes the new start time. firstTime starts at 0, so the first press always toasts.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		BaseFragment fragment = (BaseFragment) getCurrentFragment();

		if (fragment instanceof HomeFragment) {
			return ((HomeFragment) fragment).onKeyDown(keyCode, event);
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				long secondTime = System.currentTimeMillis();
				if (secondTime - firstTime > 2000) {
					ToastUtils.showToast(HomeActivity.this, getResources().getString(R.string.again_according_to_exit));
					firstTime = secondTime;
					return true;
				} else {
					TransferServiceImpl.getInstance().saveTaskList();
					HLNanoSmbFileHttpd.getInstance().stop();
					BaseActivity.AtyContainer.getInstance().finishAllActivity();
					System.exit(0);
				}
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * false moves the whole task to the background with this activity still alive; true finishes
	 * it through the superclass.
	 */
	private void setBackTask(boolean isRealFinished) {
		if (isRealFinished == false) {
			moveTaskToBack(true);
		} else {
			super.finish();
		}
	}

}
