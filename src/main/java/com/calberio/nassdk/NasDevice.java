/*
 * Client for a storage router. Each operation becomes a named method call with JSON parameters,
 * which buildRequest passes to the shared DeviceApi, and replies come back through callbacks
 * supplied by the caller. login or remoteLogin must succeed first: a reply carrying r_session sets
 * isLogin and stores the session, and buildRequest then attaches it to every later request. Most
 * operations check isLogin and, when it is false, report an ApiError to the callback without
 * sending anything. getMountedDisk logs in automatically when needed before it fetches disk
 * details, and the Disk list it keeps in diskList feeds the backup and photo folder lookups.
 */
package com.calberio.nassdk;

import android.util.Log;

import com.calberio.HlinkCallBack;
import com.calberio.device.api.Device;
import com.calberio.device.api.DeviceApi;
import com.calberio.device.api.DeviceApiImpl;
import com.calberio.device.api.DeviceRequest;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.MD5;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NasDevice extends Device {
	private Disk disk;
	/**
	 * Null until the first getMountedDisk call that does not use the cache. That call replaces it
	 * with a fresh empty list before any request, and getMountedDiskRequest clears it and refills
	 * it from the reply. It is package-private, so other classes in the package can reach it
	 * directly.
	 */
	List<Disk> diskList;
	/**
	 * Session token from the last login reply that contained one. Nothing in this class clears it,
	 * and once it is set buildRequest attaches it to every request.
	 */
	private String r_session;
	/**
	 * Sent in place of the caller's password for any user other than admin, in both login and
	 * getMountedDisk.
	 */
	private final String GUEST_PASSWORD = "guest";

	/**
	 * Taken from DeviceApiImpl.getInstance() in both constructors; every request in this class
	 * goes out through its execFunc.
	 */
	DeviceApi deviceApi;
	/**
	 * Becomes true only when a login or remoteLogin reply contains r_session. No code here resets
	 * it. It gates most of the operations below.
	 */
	private boolean isLogin = false;

	public NasDevice() {
		super();
		deviceApi = DeviceApiImpl.getInstance();
	}

	public NasDevice(String name, String version, int state) {
		super();
		this.setName(name);
		this.setVersion(version);
		this.setState(state);
		deviceApi = DeviceApiImpl.getInstance();
	}

	public Disk getDisk() {
		return disk;
	}

	public void setDisk(Disk disk) {
		this.disk = disk;
	}

	public String getR_session() {
		return r_session;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public boolean isConnectedInternet(final ActionCallBack acb) {
		return false;
	}

	/**
	 * Common path for every device call. It wraps the method name and params in a DeviceRequest,
	 * adds the session when one exists, picks the URL, and passes the request with dcb to
	 * deviceApi.execFunc, which invokes the callback later.
	 */
	private void buildRequest(String url, String method, JSONObject params, DeviceRequestCallback dcb) {
		DeviceRequest req = new DeviceRequest();
		if (r_session != null) {
			req.setSession(r_session);
		}
		req.setMethod(method);
		req.setParams(params);

		// Every caller in this class passes null, so the URL always comes from this branch: null
		// for a remote device, otherwise the kimax.cgi endpoint over http on getHost().
		if (url == null) {

			if (isRemote()) {
				req.setUrl(null);
			} else {
				req.setUrl("http://" + this.getHost() + "/kimax.cgi");
				Log.e("wu", "局域网登陆 URL " + "http://" + this.getHost() + "/kimax.cgi");
			}

		} else {
			req.setUrl(url);
		}

		Log.e("wu", "登陆URL    " + url);
		deviceApi.execFunc(this, req, dcb);

	}

	/**
	 * Sends router_login. The callback gets true for a successful reply that parses as JSON. It
	 * gets false for a null user name, a failed reply, a parse failure or an ApiError. An
	 * ApiException is passed on to onException.
	 */
	public void login(String userName, String password, final ActionCallBack acb) {
		if (userName == null) {
			acb.onFinished(false);
			return;
		}
		JSONObject params = new JSONObject();
		try {
			params.put("username", userName);
			// only the admin account uses the given password
			if (userName.equals("admin")) {
				params.put("password", password);
			} else {
				params.put("password", GUEST_PASSWORD);
			}
		} catch (JSONException e1) {
			// A put failure is only logged; the request is still sent with whatever params were
			// set.
			e1.printStackTrace();
		}

		buildRequest(null, "router_login", params, new DeviceRequestCallback() {
			@Override
			public void success(DeviceResponse response) {
				Log.e("wu", "++++++++++  " + response.isSuccess() + "     " + response.getError());
				if (response.isSuccess()) {
					String result = response.getResult();
					Log.e("wu", "服务器返回");
					try {
						JSONObject resultJson = new JSONObject(result);
						// Success is reported even when r_session is absent; in that case isLogin
						// and r_session keep their previous values.
						if (resultJson.has("r_session")) {
							isLogin = true;
							r_session = resultJson.getString("r_session");
						}
						acb.onFinished(true);
					} catch (JSONException e) {
						e.printStackTrace();
						acb.onFinished(false);
					}
				}else{
					acb.onFinished(false);
				}
			}

			@Override
			public void exception(ApiException exception) {
				acb.onException(exception);
			}

			@Override
			public void error(ApiError error) {
				acb.onFinished(false);
			}
		});
	}

	/**
	 * Logs in to a remote device by sending router_gen_token, with the value MD5.encrypt returns
	 * for sysId as the token. The reply is handled the same way as in login.
	 */
	public void remoteLogin(String sysId, final ActionCallBack acb) {
		JSONObject params = new JSONObject();
		try {
			String token = MD5.encrypt(sysId);
			params.put("token", token);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		buildRequest(null, "router_gen_token", params, new DeviceRequestCallback() {
			@Override
			public void success(DeviceResponse response) {
				if (response.isSuccess()) {
					String result = response.getResult();
					try {
						JSONObject resultJson = new JSONObject(result);
						if (resultJson.has("r_session")) {
							isLogin = true;
							r_session = resultJson.getString("r_session");
						}
						acb.onFinished(Boolean.TRUE);
					} catch (JSONException e) {
						e.printStackTrace();
						acb.onFinished(false);
					}
				} else {
					acb.onFinished(false);
				}
			}

			@Override
			public void exception(ApiException exception) {
				acb.onException(exception);
			}

			@Override
			public void error(ApiError error) {
				acb.onFinished(false);
			}
		});
	}

	public String getSummaryInfo(ActionCallBack acb) {
		return null;
	}

	public AssociatedDevice getAssociatedDevice(ActionCallBack acb) {
		return null;
	}

	/**
	 * Fetches router_disk_detail and rebuilds diskList from the reply. It must run after
	 * getMountedDisk has assigned diskList, because the success branch clears the list without a
	 * null check.
	 */
	private void getMountedDiskRequest(final HlinkCallBack hcb) {
		// The Disk constructor needs this device, and inside the anonymous callback this would
		// refer to the callback, so the outer instance is captured here.
		final NasDevice device = this;
		buildRequest(null, "router_disk_detail", new JSONObject(), new DeviceRequestCallback() {
			@Override
			public void success(DeviceResponse response) {
				System.out.println("result router_disk_detail -> " + response.getResult());
				Log.i("wu", "磁盘详情==    " + response.getResult());
				if (response.isSuccess()) {
					String result = response.getResult();
					// The list is cleared before parsing, so a reply that fails partway leaves
					// diskList holding only the disks parsed before the error, and hcb.exception
					// is called instead of success.
					diskList.clear();
					try {
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							// Sizes in the reply are multiplied by disk_size_unit when present.
							// For example, total 500 with disk_size_unit 1024 becomes 512000;
							// without the key the factor stays 1 and the raw values are kept.
							long unitSize = 1;
							if (jsonObject.has("disk_size_unit")) {
								unitSize *= jsonObject.getInt("disk_size_unit");
							}
							Disk disk = new Disk(jsonObject.getString("dev"), jsonObject.getLong("total") * unitSize, jsonObject.getLong("free") * unitSize, jsonObject.getLong("used") * unitSize, jsonObject.getString("filesystem"), device);
							diskList.add(disk);
						}
						// hcb receives the shared diskList itself, which is the same list returned
						// later on cache hits.
						hcb.success(diskList);
					} catch (JSONException e) {
						e.printStackTrace();
						hcb.exception(e);
					}
				} else {
					hcb.error(response.getError());
				}
			}

			@Override
			public void exception(ApiException exception) {
				hcb.exception(exception);
			}

			@Override
			public void error(ApiError error) {
				hcb.error(error.getState());
			}
		});
	}

	/**
	 * Returns disks either from the cache or from a fresh router_disk_detail request, logging in
	 * first when no session exists yet.
	 */
	public void getMountedDisk(HlinkCallBack hcb, boolean useCache) {

		// The cache is used only when requested and non-empty, so an empty list from a device with
		// no disks always triggers a new request.
		if (useCache && diskList != null && diskList.size() > 0) {
			hcb.success(diskList);
			return;
		}

		// Replacing the list here drops the old cache before the request finishes. Until the reply
		// arrives, the folder lookups near the end of the class return null.
		diskList = new ArrayList<Disk>();
		final HlinkCallBack loginHcb = hcb;

		ActionCallBack acb = new ActionCallBack() {

			@Override
			public void onProcessing(Object obj) {
				Log.i("mountedisk", "onPregress obj");
			}

			@Override
			public void onFinished(Object obj) {
				// login reports true as an autoboxed Boolean and remoteLogin passes Boolean.TRUE,
				// so either successful login continues to the disk request. Any other result
				// becomes error code 0.
				if (obj.equals(true)) {
					getMountedDiskRequest(loginHcb);
				} else {
					loginHcb.error(0);
				}
			}

			@Override
			public void onException(Exception e) {
				Log.i("mountedisk", "excpeption" + e.getStackTrace().toString());
				loginHcb.exception(e);
			}
		};

		// A null user name reaches login, which finishes with false, so hcb gets error(0).
		if (!isLogin()) {
			if (isRemote()) {
				remoteLogin(getSysId(), acb);
			} else {
				String userName = SingletonSetting.getInstance().getUserName();
				String pwd = SingletonSetting.getInstance().getPassWord();
				// login itself substitutes the guest password for non-admin users, so both
				// branches send the same params.
				if (userName != null && userName.equals("admin")) {
					login(userName, pwd, acb);
				} else {
					login(userName, GUEST_PASSWORD, acb);
				}
			}
		} else {
			// With an existing session, the request goes out directly and hcb receives the results
			// without the login wrapper.
			getMountedDiskRequest(hcb);
		}
	}

	/**
	 * Behaves like the four-argument diskCopy with type 0.
	 */
	public void diskCopy(String src, String dest, DeviceRequestCallback dcb) {
		// Like most operations below, this refuses to send without a session. It passes a new
		// ApiError straight to dcb and returns, so dcb runs synchronously on the calling thread.
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("src", src);
				json.put("dest", dest);
				json.put("type", 0);
				// buildRequest sits inside the try, so if a put throws, the request is never sent
				// and dcb gets no call at all. The same holds for every other method built this
				// way.
				buildRequest(null, "router_disk_copy", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void diskCopy(String src, String dest, int type, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("src", src);
				json.put("dest", dest);
				json.put("type", type);
				buildRequest(null, "router_disk_copy", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void getDiskCopyInfo(DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			buildRequest(null, "router_disk_copy_info", json, dcb);
		}
	}

	public FileItem getRootFileItem(ActionCallBack acb) {
		return null;
	}

	public void reboot(ActionCallBack acb) {

	}

	public boolean internetSetting(ActionCallBack acb) {
		return false;
	}

	public void getInternetSetting(DeviceRequest request, ActionCallBack acb) {
	}

	/**
	 * This method has no isLogin check and sends router_admin_password even without a session. The
	 * current r_session also goes into the params, but a null session leaves that key out, because
	 * org.json put removes the mapping for a null value.
	 */
	public void adminPasswdSetting(String userName, String oldPwd, String newPwd, String confirm_pwd, DeviceRequestCallback dcb) {
		JSONObject json = new JSONObject();
		try {
			json.put("r_session", getR_session());
			json.put("username", userName);
			json.put("old_pwd", oldPwd);
			json.put("new_pwd", newPwd);
			json.put("confirm_pwd", confirm_pwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		buildRequest(null, "router_admin_password", json, dcb);
	}

	public boolean factoryRestore(ActionCallBack acb) {
		return false;
	}

	public boolean versionUpdate(ActionCallBack acb) {
		return false;
	}

	@Override
	public String toString() {
		return "NasDevices [name=" + this.getName() + ", version=" + this.getVersion() + ", state=" + this.getState() + "]";
	}

	/**
	 * Reads the first Disk in diskList, which is the first entry of the last disk reply. Returns
	 * null when getMountedDisk has not produced any disk yet.
	 */
	public FileItem getBackupPhotoFileItem() {
		if (diskList == null || diskList.size() == 0)
			return null;
		Disk disk = diskList.get(0);
		return disk.getBackupPhotoPath();
	}

	public FileItem getTakePhotoSaveFileItem() {
		if (diskList == null || diskList.size() == 0)
			return null;
		Disk disk = diskList.get(0);
		return disk.getTakePhotoSavePath();
	}

	public FileItem getBackupContactsFileItem() {
		if (diskList == null || diskList.size() == 0)
			return null;
		Disk disk = diskList.get(0);
		return disk.getBackupContactsItem();
	}

	/**
	 * Returns the same result as getBackupContactsFileItem, with the emptiness check written the
	 * other way round.
	 */
	public FileItem getBackupContactFileItem() {
		if (diskList != null && diskList.size() > 0) {
			Disk mDisk = diskList.get(0);
			return mDisk.getBackupContactsItem();
		}
		return null;
	}

	/*
	 * wifi 信息 getWifiInfo
	 */
	public void getWifiInfo(DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			buildRequest(null, "router_wifi_info", json, dcb);
		}
	}

	/*
	 * wifi 设置 setWifiSetting
	 */
	public void setWifiSetting(String ssid, int authMode, String password, int hide, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("ssid", ssid);
				json.put("authMode", authMode);
				json.put("password", password);
				json.put("hide", hide);
				buildRequest(null, "router_wifi_setting", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 网络设置信息 getNetworkSetting
	 */
	public void getNetworkSetting(DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			buildRequest(null, "router_wan_info", json, dcb);
		}
	}

	/*
	 * 网络设置 setNetworkSetting
	 */
	public void setNetworkSetting(int type, String pppoe_name, String pppoe_password, String static_ip, String static_netmask, String static_gateway, String static_dns, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("type", type);
				json.put("pppoe_name", pppoe_name);
				json.put("pppoe_password", pppoe_password);
				json.put("static_ip", static_ip);
				json.put("static_netmask", static_netmask);
				json.put("static_gateway", static_gateway);
				json.put("static_dns", static_dns);
				buildRequest(null, "router_wan_setting", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 路由中继的 扫描 setScan
	 */
	public void setScan(DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			buildRequest(null, "router_apclient_scanning", json, dcb);
		}
	}

	/*
	 * 路由中继的 连接设置 setScanSetting
	 */
	public void setScanSetting(String ssid, String bssid, String security, String channel, String key, int action, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("ssid", ssid);
				json.put("bssid", bssid);
				json.put("security", security);
				json.put("channel", channel);
				json.put("key", key);
				json.put("action", action);
				buildRequest(null, "router_apclient_setting", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 获取在线设备 getOnlineDevice
	 */
	public void getOnlineDevice(DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			buildRequest(null, "router_assoc_dev_info", json, dcb);
		}
	}

	/*
	 * 获取 连接设备 getConnDevice
	 */
	public void getConnDevice(String mac, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			// Uses the same router_assoc_dev_info method as getOnlineDevice, adding mac to the
			// params.
			JSONObject json = new JSONObject();
			try {
				json.put("mac", mac);
				buildRequest(null, "router_assoc_dev_info", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 设置 联网权限 setNetworkPermission
	 */
	public void setNetworkPermission(String mac, int sw, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("mac", mac);
				json.put("sw", sw);
				buildRequest(null, "router_equip_internet", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 设置 存储权限 setStoragePermission
	 */
	public void setStoragePermission(String mac, int sw, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("mac", mac);
				json.put("sw", sw);
				buildRequest(null, "router_equip_storage", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 文件列表(目录) fileList
	 */
	public void fileList(String path, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("path", path);
				buildRequest(null, "router_file_list", json, dcb);
				Log.i("wu", "+++path   " + path);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The file helpers below all go through fileAction and differ only in the action code and
	 * which optional fields they fill: 0 for mkDir, 1 for delete, 2 for download and play, 3 for
	 * upload, 5 for rename.
	 */
	public void deleteFile(String path, DeviceRequestCallback dcb) {
		fileAction(path, 1, null, 0, null, dcb);
	}

	public void renameFile(String path, String newPath, DeviceRequestCallback dcb) {
		fileAction(path, 5, null, 0, newPath, dcb);
	}

	public void mkDir(String path, String name, DeviceRequestCallback dcb) {
		fileAction(path, 0, name, 0, null, dcb);
	}

	public void downloadFile(String path, int taskId, DeviceRequestCallback dcb) {
		fileAction(path, 2, null, taskId, null, dcb);
	}

	/**
	 * Builds exactly the same request as downloadFile.
	 */
	public void playFile(String path, int taskId, DeviceRequestCallback dcb) {
		fileAction(path, 2, null, taskId, null, dcb);
	}

	public void uploadFile(String path, String name, int taskId, String md5, long size, DeviceRequestCallback dcb) {
		fileAction(path, 3, name, taskId, null, dcb);
	}

	/*
	 * 文件操作(添加删除文件重命名) fileAction
	 */
	public void fileAction(String path, int action, String name, int taskId, String newPath, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				// Optional fields are left out when null, so the request carries only the keys the
				// action uses. taskId and action are always sent, and taskId is 0 for helpers that
				// have no task.
				if (path != null) {
					json.put("path", path);
				}
				if (name != null) {
					json.put("name", name);
				}

				if (newPath != null) {
					json.put("newPath", newPath);
				}
				json.put("taskId", taskId);
				json.put("action", action);
				buildRequest(null, "router_file_action", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 路由重启 reoterReset
	 */
	public void reoterReset(DeviceRequestCallback dcb) {
		// Sends router_restart without checking isLogin, so the request goes out with no session
		// attached when none exists.
		JSONObject json = new JSONObject();
		buildRequest(null, "router_restart", json, dcb);
	}

	/*
	 * 外网设置 动态IP setRouterWANToDynamicIp
	 */
	public void setRouterWANToDynamicIp(int type, DeviceRequestCallback dcb) {
		// The four setRouterWAN methods and setNetworkSetting all send router_wan_setting; they
		// differ only in which fields accompany type.
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("type", type);
				buildRequest(null, "router_wan_setting", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 外网设置 静态IP setRouterWANToStaticIp
	 */
	public void setRouterWANToStaticIp(int type, String static_ip, String static_netmask, String static_gateway, String static_dns, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("type", type);
				json.put("static_ip", static_ip);
				json.put("static_netmask", static_netmask);
				json.put("static_gateway", static_gateway);
				json.put("static_dns", static_dns);
				buildRequest(null, "router_wan_setting", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 外网设置 PPPOE类型设置 setRouterWANToPPPoe
	 */
	public void setRouterWANToPPPoe(int type, String pppoe_name, String pppoe_pasword, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("type", type);
				json.put("pppoe_name", pppoe_name);
				json.put("pppoe_password", pppoe_pasword);
				buildRequest(null, "router_wan_setting", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 外网设置 路由中继直接设置 setRouterWANToRelay
	 */
	public void setRouterWANToRelay(int type, String apcli_ssid, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("type", type);
				json.put("apcli_ssid", apcli_ssid);
				buildRequest(null, "router_wan_setting", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns every backslash into a forward slash. The pattern is a regex matching a single
	 * backslash, so dir\sub\a.txt becomes dir/sub/a.txt. A null path throws NullPointerException.
	 */
	public String coverToNasPath(String path) {
		return path.replaceAll("\\\\", "/");
	}

	/*
	 * 文件list move moveTo
	 */
	public void moveTo(String[] files, String target, int copy, int sync, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			JSONArray ja = new JSONArray();
			// Each source path is normalized the same way as target. An empty array sends an empty
			// files list.
			for (int i = 0; i < files.length; i++) {
				ja.put(coverToNasPath(files[i]));
			}
			try {
				json.put("files", ja);
				json.put("target", coverToNasPath(target));
				json.put("sync", sync);
				json.put("copy", copy);
				buildRequest(null, "router_file_move", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 移动或复制状态 queryFileState
	 */
	public void queryFileState(DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			buildRequest(null, "router_file_move_state", json, dcb);
		}
	}

	/*
	 * 文件搜索 searchToNas
	 */
	public void searchToNas(String dir_path, String key, int recursion, int regular, int offset, int length, int sync, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("dir_path", dir_path);// 要被搜索的路径
				json.put("key", key);// 搜索的关键字
				json.put("recursion", recursion);
				json.put("regular", regular);
				json.put("offset", offset);// 分页起始位置
				json.put("length", length);// 分页长度
				json.put("sync", sync);
				buildRequest(null, "router_file_search", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void searchState(DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			buildRequest(null, "router_file_search_state", json, dcb);
		}
	}

	/*
	 * 分享文件或者文件夹shareFile
	 */
	public void shareFile(String[] files, int share_type, long valid_time, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			JSONArray ja = new JSONArray();
			// Paths get the same backslash conversion as in moveTo before being sent.
			for (int i = 0; i < files.length; i++) {
				ja.put(coverToNasPath(files[i]));
			}
			try {
				json.put("files", ja);
				json.put("share_type", share_type);
				json.put("valid_time", valid_time);
				buildRequest(null, "router_file_share", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * shareFileInfo
	 */
	public void shareFileInfo(String share_id, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("share_id", share_id);
				buildRequest(null, "router_file_share_info", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * shareFileDelete
	 */
	public void shareFileDelete(String share_id, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("share_id", share_id);
				buildRequest(null, "router_file_share_del", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * shareFileDownload
	 */
	public void shareFileDownload(String share_id, String code, String file, DeviceRequestCallback dcb) {
		if (!isLogin) {
			dcb.error(new ApiError());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("share_id", share_id);
				json.put("code", code);
				json.put("file", file);
				buildRequest(null, "router_file_share_download", json, dcb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 固件操作 router_lan_version
	 * @param action 操作类型
	 * @param upgrade_path 固件地址
	 * @param md5 固件MD5
	 * @param callback
	 */
	public void getCheckFirmwareVersionInfo(int action, String upgrade_path, String md5, DeviceRequestCallback callback){
		// Neither this method nor getRouterVersionInfo checks isLogin, so both requests are sent
		// with or without a session. The params are logged only after buildRequest has handed the
		// request off.
		JSONObject json = new JSONObject();
		try {
			json.put("action", action);
			json.put("upgrade_path", upgrade_path);
			json.put("md5", md5);
			buildRequest(null, "router_lan_version", json, callback);
			Log.i("NasDevice", "router_lan_version ->"+json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查看路由固件版本信息
	 */
	public void getRouterVersionInfo(int action, DeviceRequestCallback callback){
		JSONObject json = new JSONObject();
		try {
			json.put("action", action);
			buildRequest(null, "router_version", json,callback);
			Log.i("NasDevice", "router_version ->"+json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
