/*
 * Holds app-wide session state in one shared instance: the signed-in user, the selected NasDevice
 * and the device list, backup and preview flags, sort options and the local download folder.
 * Device lists are either passed in ready-built or parsed from a JSON array, where each entry
 * becomes a bound, remote Device converted to NasDevice. Camera and contact backup jobs are
 * started through TransferServiceImpl once a current device is set, then cached in static fields
 * so later calls return the same Backup. The remaining methods are Android helpers for package
 * info, locale, storage volumes, window dimming, duplicate folder-name checks and APK install.
 */
package com.calberio.nassdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;

import com.calberio.device.api.Device;
import com.calberio.nassdk.file.Backup;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.service.play.PlayService;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.utils.HLToastUtil;
import com.calberio.nassdk.utils.NetStateUtils;
import com.calberio.nassdk.utils.SortType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingletonSetting {

	/**
	 * Created eagerly when the class loads. Instance field initializers run before the constructor
	 * body, so playService is already assigned when the constructor uses it.
	 */
	private static final SingletonSetting globalContent = new SingletonSetting();
	private Context ctx;
	private boolean isAutoPhotoBackup;
	private String deviceVersion;
	/**
	 * Folder backup starts enabled; photo and contact auto-backup start disabled.
	 */
	private boolean isAutoFolderBackup = true;
	private boolean isAutoContactBackup;
	private NasDevice currentDevice;
	/**
	 * Static even though it is read and written through instance methods, so there is one value
	 * per class loader.
	 */
	private static boolean ispreView;
	/**
	 * Evaluated once at class load, and already ends with "/HL/", so setDownloadFolderPath stores
	 * it unchanged.
	 */
	public static final String defaultDownloadFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HL/";
	/**
	 * Stays null until the first getter or setter call; the getters fill it lazily with the
	 * default.
	 */
	public String downloadFolderPath ;
	public FileItem downloadFolderFileItem;
	/**
	 * A null value means no job is cached, so the next start call may create one.
	 */
	private static Backup cameraBackup = null;
	private static Backup contactsBackup = null;
	private static Backup folderBackup = null;
	private SortType sortType;
	private boolean sortByDesc;
	private String ip;
	private boolean isIncrementalBackup = false;
	private boolean isWifiEnvironment = false;
	private boolean isRemote;
	private boolean isAutoDelete;
	private String userName;
	private String passWord;
	private String sysId;

	/**
	 * Replaced wholesale by either saveDeivces overload and handed out directly by getDevice.
	 */
	private List<Device> devs = new ArrayList<>();

	public static final String GUEST_USER_NAME="guest";
	
	public static final String WECHAT_MALL="http://n.weixin12315.com/Custom/Index.aspx?m=00000000&id=000000&openid=";
	public static final String TMALL="https://vendor.tmall.com/index.htm";
	public static final String JINGDONG="https://mall.jd.com/index-0000000000.html";


	public static final String FACEBOOK="https://www.facebook.com/VendorOfficial";

	public static final String TWITTER="https://twitter.com/VendorOfficial";

	public static final String YOUTOBE="https://www.youtube.com/user/VendorVlog";

	public static final String FEED_BACK="http://bbs.feedback.example";

	public static final String ORICO_HOME="http://www.vendor.example";

	public static final String ORICO_HOME_EN="http://en.vendor.example/";

	public static final String OFFICIAL_FORUM="http://bbs.vendor.example/portal.php";

	public static final String OFFICIAL_WEIBO="http://weibo.com/u/0000000000";

	public static final String CAMERA_AUTO="auto_camera";

	public static final String CONTACT_AUTO="auto_contact";

	public static final String PREVIEW_AUTO="preview_auto";

	public static final String DELETE_AUTO="auto_delete";

	public static final String PHOTO_AUTO = "auto_photo";


	public static final int BIND_TYPE_MOBIL=0;
	public static final int BIND_TYPE_QQ=1;
	public static final int BIND_TYPE_WECHAT=2;
	public static final int BIND_TYPE_EMAIL=3;
	public static final int BIND_TYPE_FACEBOOK=4;
	public static final int BIND_TYPE_TWITTER=5;

	public void setRemote(boolean isRemote) {
		this.isRemote = isRemote;
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public boolean isIncrementalBackup() {
		return isIncrementalBackup;
	}

	public void setIncrementalBackup(boolean incrementalBackup) {
		isIncrementalBackup = incrementalBackup;
	}
	/**
	 * Asks NetStateUtils on every call. isWifiEnvironment instead returns whatever was last passed
	 * to setWifiEnvironment.
	 */
	public boolean isWifi(Context ctx){
		return NetStateUtils.getAPNType(ctx) != 1;
	}

	public boolean isWifiEnvironment(){
		return isWifiEnvironment;
	}

	public void setWifiEnvironment(boolean isContent){
		isWifiEnvironment = isContent;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getSysId() {
		return sysId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public boolean isRemote(){
		return isRemote;
	}

	/**
	 * Clears the list first, so null input leaves it empty. A JSONException on any entry ends the
	 * loop, and the devices parsed before it stay in the list.
	 */
	public void saveDeivces(JSONArray jsonDevices){
		devs.clear();
		if (jsonDevices == null){
			return;
		}
		try {
			for(int i = 0; i < jsonDevices.length(); i++) {
				JSONObject jsonObject = jsonDevices.getJSONObject(i);
				String deviceId = jsonObject.getString("deviceId");
				String name = jsonObject.getString("name");
				// Each entry needs a nested "product" object containing a "company" object.
				// getString and getInt throw when a key is absent, which aborts parsing of this
				// entry and all later ones.
				JSONObject jsonProduct = jsonObject.getJSONObject("product");
				JSONObject jsonCompany = jsonProduct.getJSONObject("company");
				String companyName = jsonCompany.getString("name");
				String officeSite = jsonCompany.getString("officeSite");
				String shortName = jsonCompany.getString("shortName");
				String companyId = jsonProduct.getString("companyId");
				String desc = jsonProduct.getString("desc");
				int deviceTypeId = jsonProduct.getInt("deviceTypeId");
				String model = jsonProduct.getString("model");
				String productId = jsonObject.getString("productId");
				int state = jsonObject.getInt("state");
				String sysId = jsonObject.getString("sysId");
				int versionCode = jsonObject.getInt("versionCode");
				String version = jsonObject.getString("version");
				// "isNeedUpdate" is the only optional key; it is false when absent.
				boolean isNeedUpdate = false;
				if (jsonObject.has("isNeedUpdate")) {
					isNeedUpdate = jsonObject.getBoolean("isNeedUpdate");
				}

				// Every device built from JSON is marked bound and remote.
				Device device = new Device();
				device.setBind(true);
				device.setName(name);
				device.setN_devType(deviceTypeId);
				device.setN_model(model);
				device.setState(state);
				device.setRemote(true);
				device.setN_company(companyId);
				device.setN_producteId(productId);
				device.setSysId(sysId);
				device.setVersionCode(versionCode);
				device.setVersionCode(versionCode);
				device.setVersion(version);
				device.setDeviceId(deviceId);
				device.setProductId(productId);
				device.setCompanyId("" + companyId);

				device.setNeedUpdate(isNeedUpdate);
				// The list receives the NasDevice produced by instanceSubClass, not the plain
				// Device built above.
				NasDevice nasDevice= (NasDevice) device.instanceSubClass(NasDevice.class);
				devs.add(nasDevice);

			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Copies the elements of ds into the existing list, so later changes to ds itself are not
	 * reflected here.
	 */
	public void saveDeivces(List<Device> ds){
		devs.clear();
		devs.addAll(ds);
	}
	
	/**
	 * Returns the internal list rather than a copy, so callers see the effects of later
	 * saveDeivces calls.
	 */
	public List<Device> getDevice(){
		return devs;
	}
	
	
	public static SingletonSetting getInstance() {
		return globalContent;
	}
	
	public boolean isAutoDelete() {
		return isAutoDelete;
	}

	public void setAutoDelete(boolean b) {
		this.isAutoDelete = b;
	}
	
	
	public boolean isPreview() {
		return ispreView;
	}

	public void setPreview(boolean preiview) {
		// The flag is also forwarded to playService so playback stays in step with the stored
		// value.
		ispreView = preiview;
		playService.setPreview(ispreView);
	}
	
	public NasDevice getCurrentDevice() {
		return currentDevice;
	}
	public void setCurrentDevice(NasDevice nasDevice){
		this.currentDevice = nasDevice;
		
	}
	private PlayService playService = PlayServiceImpl.getInstance();


	/**
	 * Private, so getInstance is the only way to reach the object. At this point ispreView is
	 * still false, so the play service starts with preview off.
	 */
	private SingletonSetting() {
		playService.setPreview(ispreView);
	}
	
	public void setAutoPhotoBackup(boolean isAutoPhotoBackup) {
		this.isAutoPhotoBackup = isAutoPhotoBackup;
	}

	public void setAutoFolderBackup(boolean isAutoFolderBackup) {
		this.isAutoFolderBackup = isAutoFolderBackup;
	}

	public void setAutoContactBackup(boolean isAutoContactBackup) {
		this.isAutoContactBackup = isAutoContactBackup;
	}

	
	public FileItem getDownloadFolderFileItem(){
		// Falls back to the default folder on first use, which also creates the directory.
		if (downloadFolderFileItem == null) setDownloadFolderPath(defaultDownloadFolder);
		return downloadFolderFileItem;
	}
	
	public String getDownloadFolderPath(){
		if (downloadFolderPath == null) setDownloadFolderPath(defaultDownloadFolder);
		return downloadFolderPath;
	}
	/**
	 * Appends "/HL/" unless the path already ends with it. For example, "/storage/sdcard1" becomes
	 * "/storage/sdcard1/HL/". Returns false for null or when the result is not a directory. The
	 * fields are updated before that check, so a false return still leaves the new path stored.
	 */
	public boolean setDownloadFolderPath(String p){
		if (p == null) return false;
		if (!p.endsWith("/HL/")) {
			p += "/HL/";
		}
		this.downloadFolderPath = p;
		downloadFolderFileItem = new LocalFileItem(this.downloadFolderPath);

		// Missing directories are created here, which lets isDir below succeed on a first run.
		File file = new File(downloadFolderPath);
		if (!file.exists()){
			file.mkdirs();
		}

		if (!downloadFolderFileItem.isDir()) return false;
		return true;
	}

	public void setSortType(int type, boolean desc) {
		// Only the direction is recorded here; the SortType value comes from the other overload.
		this.sortByDesc = desc;
	}
	
	public void setSortType(SortType sortType) {
		this.sortType = sortType;
	}


	public SortType getSortType() {
		return sortType;
	}
	
	public boolean isSortByDesc() {
		return sortByDesc;
	}

	
	public FileItem getRootMoblieFileItem() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// A new LocalFileItem is built on every call.
		FileItem roopLFileItem = new LocalFileItem(path);

		return roopLFileItem;
	}
	
	
	public FileItem getLoaclPhotoFolderPath(){
		File  photoFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// Points at DCIM/Camera on shared storage, which startCameraBackup uses as its source.
		FileItem loaclFileItem = new LocalFileItem(photoFile.getAbsolutePath() + "/Camera");
		return loaclFileItem;
	}


	public List<FileItem> getMountedCards(Context ctx){
		// Keeps only volumes that exist, are readable and writable, and report a total size above
		// zero. If a reflection step fails, the error is printed and the volumes collected so far
		// are returned, possibly none.
		StorageManager sm=(StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
		List<FileItem> dirs = new ArrayList<>();
		try {
			// getVolumePaths is hidden, so it is reached through reflection
			Method getVolumePaths = sm.getClass().getMethod("getVolumePaths");
			String[] paths = (String[]) getVolumePaths.invoke(sm);
			for (int i = 0; i < paths.length ; i++){
				File file = new File(paths[i]);
				if (file.exists() && file.canWrite() && file.canRead() && file.getTotalSpace() > 0) {
					dirs.add(new LocalFileItem(file));
				}
			}
		}catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		return dirs;
	}


	public boolean isAutoPhotoBackup() {
		return isAutoPhotoBackup;
	}

	public boolean isAutoFolderBackup() {

		return isAutoFolderBackup;
	}

	public boolean isAutoContactBackup() {

		return isAutoContactBackup;
	}




	/**
	 * A job is started only when none is cached and a current device is set. Otherwise the cached
	 * value is returned, which is null if no job was ever started. Calling setContactsBackup(null)
	 * lets the next call start a fresh job.
	 */
	public Backup startContactsBackup(Context ctx,boolean isBackup) {
		if (contactsBackup != null && !isBackup) {
			return contactsBackup;
		}
		if (getCurrentDevice() != null) {
			if (contactsBackup == null)
				contactsBackup = TransferServiceImpl.getInstance().startContactBackup(ctx,getCurrentDevice().getBackupContactFileItem(),isAutoContactBackup());
		}
		return contactsBackup;
	}


	public static void setCameraBackup(Backup cameraBackup) {
		SingletonSetting.cameraBackup = cameraBackup;
	}

	/**
	 * Follows the same pattern as startContactsBackup. The source is the local camera folder and
	 * the target is the current device's photo backup item, with the auto-photo flag passed along.
	 */
	public Backup startCameraBackup(boolean isBackup) {
		if (cameraBackup != null && !isBackup) {
			return cameraBackup;
		}
		if (getCurrentDevice() != null) {
			if (cameraBackup == null)
				cameraBackup = TransferServiceImpl.getInstance().startCameraBackup(getLoaclPhotoFolderPath(), getCurrentDevice().getBackupPhotoFileItem(), isAutoPhotoBackup());
		}
		return cameraBackup;
	}



	public static void setContactsBackup(Backup contactsBackup) {
		SingletonSetting.contactsBackup = contactsBackup;
	}


	public static Backup getFolderBackup() {
		return folderBackup;
	}

	public static void setFolderBackup(Backup folderBackup) {
		SingletonSetting.folderBackup = folderBackup;
	}

	public FileItem getPhotoAlbumFileItem(){
		// Requires a current device; otherwise getCurrentDevice() returns null and this line
		// throws NullPointerException. getTakePhotoFileItem has the same precondition.
		return getCurrentDevice().getBackupPhotoFileItem();
	}
	public FileItem getTakePhotoFileItem(){
		return getCurrentDevice().getTakePhotoSaveFileItem();
	}

	public boolean isZhLanguage(Context ctx){
		// Returns true when the current configuration's language code ends with "zh"; isZh applies
		// the same test.
		Locale locale = ctx.getResources().getConfiguration().locale;
		String lan = locale.getLanguage();
		if (lan.endsWith("zh")){
			return true;
		}
		return false;
	}


	public static String getAppName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			// Resolves the app label through its resource id. Returns null only when the package
			// lookup fails.
			int labelRes = packageInfo.applicationInfo.labelRes;
			return context.getResources().getString(labelRes);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public boolean isAvilible(Context context, String packageName){
	    // Scans every installed package and compares names without regard to case.
	    List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
	    for(int i=0; i<pinfo.size(); i++){  
	        if (pinfo.get(i).packageName.equalsIgnoreCase(packageName)) {
	            return true;
	        }
	    }  
	    return false;
	}




	/**
	 * Returns true when the typed name clashes with an existing entry, after showing a toast; it
	 * returns false when there is no clash. Null arguments also return true. Case and a single
	 * trailing "/" on either name are ignored. For example, typing "Photos/" when "photos" exists
	 * reaches the last branch, strips the slash and reports a clash.
	 */
	public boolean checkNewfolderName(Context ctx,EditText createNewFolderEditText, List<FileItem> contents){
		if (ctx == null || createNewFolderEditText == null || contents == null) return true;
		for (int i = 0; i <contents.size(); i++) {
			FileItem temp = contents.get(i);
			String name=temp.getName();
			// An exact case-insensitive match is caught here, before the slash-stripping branches.
			if (createNewFolderEditText.getText().toString().equalsIgnoreCase(name)) {
				HLToastUtil.createToast(ctx,
						R.string.folder_name_existence).show();
				return true;
			} else if (name.endsWith("/") && createNewFolderEditText.getText().toString().endsWith("/")) {
				// endsWith("/") was just checked, so lastIndexOf finds that trailing slash and the
				// substring removes only it.
				String temp_name = name.substring(0,name.lastIndexOf("/"));
				String etName = createNewFolderEditText.getText().toString();
				String temp_etName = etName.substring(0,etName.lastIndexOf("/"));
				if (temp_etName.equalsIgnoreCase(temp_name)){
					HLToastUtil.createToast(ctx, R.string.folder_name_existence).show();
					return true;
				}
			} else if (name.endsWith("/") && (createNewFolderEditText.getText().toString().endsWith("/") == false)) {
				String temp_name = name.substring(0,name.lastIndexOf("/"));
				if (createNewFolderEditText.getText().toString().equalsIgnoreCase(temp_name)){
					HLToastUtil.createToast(ctx, R.string.folder_name_existence).show();
					return true;
				}
			} else if ((name.endsWith("/") == false) && (createNewFolderEditText.getText().toString().endsWith("/") == false)) {
				if (createNewFolderEditText.getText().toString().equalsIgnoreCase(name)){
					HLToastUtil.createToast(ctx, R.string.folder_name_existence).show();
					return true;
				}
			}else if ((name.endsWith("/") == false) && createNewFolderEditText.getText().toString().endsWith("/")){
				String etName = createNewFolderEditText.getText().toString();
				String temp_etName = etName.substring(0,etName.lastIndexOf("/"));
				if (temp_etName.equalsIgnoreCase(name)) {
					HLToastUtil.createToast(ctx, R.string.folder_name_existence).show();
					return true;
				}

			}
		}
		return false;
	}

	public boolean isZh(Context ctx){
		Locale locale = ctx.getResources().getConfiguration().locale;
		String lan = locale.getLanguage();
		if (lan.endsWith("zh")){
			return true;
		}
		return false;
	}

	public void setLanguage(Context ctx,Locale locale){
		if(locale == null){
			return;
		}
		Locale.setDefault(locale);
		// A fresh Configuration carries only the locale, and resources are updated with no display
		// metrics. The JVM default locale is changed as well.
		Configuration config = new Configuration();
		config.locale=locale;
		ctx.getResources().updateConfiguration(config,null);
	}


	public boolean isVersionCode() {
		NasDevice nasDevice=getInstance().getCurrentDevice();
		if (nasDevice != null) {
			// With no current device, this returns false.
			return nasDevice.getVersionCode()>=23;
		}
		return false;

	}


	public String getPhoneImei(Context ctx){
		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission at runtime.
		String imei = tm.getDeviceId();
		return imei;
	}

	public boolean isAdmin(){
		// Exact, case-sensitive match against "admin"; a null userName yields false.
		return userName != null && userName.equals("admin");
	}

	public String getVersionName(Context ctx){
		// getPackageInfo returns null after a failure, so this getter and the two below would then
		// throw NullPointerException.
		return getPackageInfo(ctx).versionName;
	}

	public int getVersionCode(Context ctx){
		return getPackageInfo(ctx).versionCode;
	}

	public String getPackageName(Context ctx){
		return getPackageInfo(ctx).packageName;
	}

	private PackageInfo getPackageInfo(Context ctx){
		PackageInfo pi = null;
		try {
			PackageManager pm = ctx.getPackageManager();
			// Any exception from the lookup is printed, and null is returned.
			pi = pm.getPackageInfo(ctx.getPackageName(),PackageManager.GET_CONFIGURATIONS);

		}catch (Exception e){
			e.printStackTrace();
		}
		return pi;
	}

	public void backgroundAlpha(float bgAlpha, Activity mActivity) {
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		// Applies the alpha to the activity's whole window. For example, 0.5f dims it to half and
		// 1f restores it.
		lp.alpha = bgAlpha;
		mActivity.getWindow().setAttributes(lp);
	}


	// Splits text numbered as "1*...2*...3*..." into its entries, with '*' turned into '.'
	public List<String> getDesc(String content) {
		List<String> strings = new ArrayList<>();
		if(content==null){
			// Null input returns null rather than an empty list.
			return null;
		}
		// Content without "1*" leaves this at 0, so the whole content is kept as a single entry.
		int longToOne =  0;
		// Counts consecutive markers "1*", "2*", and so on, up to 50, stopping at the first one
		// missing. For example, "1*a2*b3*c" gives longToOne = 3.
		for (int i = 0; i < 50; i++) {
			boolean isContent =content.contains(1+i + "*");
			if(isContent){
				longToOne = longToOne+1;
			}else{
				break;
			}
		}

		// Each entry runs from marker i up to marker i+1. For "1*a2*b3*c", i=1 yields "1*a" and
		// i=2 yields "2*b". At i=3, "4*" is absent (-1), so the loop breaks.
		for (int i = 1; i <= longToOne; i++) {
			int first = content.indexOf(i + "*");
			int seconed = content.indexOf(i + 1 + "*");
			if(first == seconed||seconed==-1){
				break;
			}
			String ss = content.substring(first, seconed);
			if(ss.contains("*")){
				// Replaces every "*" in the piece, not only the one in its marker.
				ss =  ss.replace("*",".");

			}
			strings.add(ss);
		}
		// Adds the tail from the last marker to the end, giving "3.c" in the example above. With
		// no markers, the whole content is used.
		String ss = content.substring(longToOne == 0 ? 0 : content.indexOf(longToOne + "*"), content.length());
		if(ss.contains("*")){
			ss =  ss.replace("*",".");
		}
		strings.add(ss);
		return strings;
	}


	public void installapk(File installFile ,Activity activity ) {
		if( installFile != null){
			Log.e("SingletonSetting","apk  路径    "+installFile.getPath());

			Intent intent=new Intent(Intent.ACTION_VIEW);
			// From API 24 the APK is shared through a FileProvider content URI with a read grant.
			// Older releases use a plain file URI plus FLAG_ACTIVITY_NEW_TASK.
			if (Build.VERSION.SDK_INT >=24){
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri apkUri = FileProvider.getUriForFile(activity, "com.calberio.fileprovider", installFile);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			}else{
				intent.setDataAndType(Uri.fromFile(installFile),"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			// The intent is started only when some activity can handle it, which avoids
			// ActivityNotFoundException. A null file does nothing.
			if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
				activity.startActivity(intent);
			}
		}


	}
}
