package com.allarel.bean;

import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.NasDevice;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;

public class DeviceInfo {

	private int connectTime;

	private int connectType;

	private int internet;

	private String ip;

	private String mac;

	private String name;

	private int storage;
	
	private NasDevice nas;

	/**
	 * With this constructor nas stays null, and setInternet and setStorage dereference it.
	 */
	public DeviceInfo() {
		super();
	}

	public DeviceInfo(int connectTime, int connectType, int internet,
			String ip, String mac, String name, int storage, NasDevice nas) {
		super();
		this.connectTime = connectTime;
		this.connectType = connectType;
		this.internet = internet;
		this.ip = ip;
		this.mac = mac;
		this.name = name;
		this.storage = storage;
		this.nas = nas;
	}

	/**
	 * @return the connectTime
	 */
	public int getConnectTime() {
		return connectTime;
	}


	/**
	 * @return the connectType
	 */
	public int getConnectType() {
		return connectType;
	}


	/**
	 * @return the internet
	 */
	public int getInternet() {
		return internet;
	}


	/**
	 * The local field is set before the request goes to the NAS for this MAC. If the NAS fails
	 * the request, the field goes back to its previous value.
	 */
	public void setInternet(final int internet) {
		final int previous = this.internet;
		this.internet = internet;
		nas.setNetworkPermission(mac, internet, new DeviceRequestCallback() {

			@Override
			public void success(DeviceResponse arg0) {
				
			}

			@Override
			public void exception(ApiException arg0) {
				restoreInternet(internet, previous);
			}

			@Override
			public void error(ApiError arg0) {
				restoreInternet(internet, previous);
			}
		});
	}

	private synchronized void restoreInternet(int requested, int previous) {
		if (this.internet == requested) {
			this.internet = previous;
		}
	}


	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}


	/**
	 * @return the mac
	 */
	public String getMac() {
		return mac;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return the storage
	 */
	public int getStorage() {
		return storage;
	}


	/**
	 * This follows setInternet: the field is set first, then the storage permission request is
	 * sent and a failed reply restores the previous value.
	 */
	public void setStorage(final int storage) {
		final int previous = this.storage;
		this.storage = storage;
		nas.setStoragePermission(mac, storage, new DeviceRequestCallback() {

			@Override
			public void success(DeviceResponse arg0) {
				
			}

			@Override
			public void exception(ApiException arg0) {
				restoreStorage(storage, previous);
			}

			@Override
			public void error(ApiError arg0) {
				restoreStorage(storage, previous);
			}
		});
	}

	private synchronized void restoreStorage(int requested, int previous) {
		if (this.storage == requested) {
			this.storage = previous;
		}
	}


	@Override
	public String toString() {
		// nas is not part of the string.
		return "DeviceInfo [connectTime=" + connectTime + ", connectType="
				+ connectType + ", internet=" + internet + ", ip=" + ip
				+ ", mac=" + mac + ", name=" + name + ", storage=" + storage
				+ "]";
	}

}
