/*
 * A plain holder for a device's name, IP, MAC address and two flags, with getters, setters and a
 * toString.
 */
package com.calberio.nassdk;

public class AssociatedDevice {

	private String name;
	private String ip;
	private String mac;
	private boolean isNetWork;
	private boolean isShareDisk;
	public AssociatedDevice() {
		super();
	}
	/**
	 * The isIntent argument is stored in isNetWork; isIntent() and setIntent() read and write that
	 * same field.
	 */
	public AssociatedDevice(String name, String ip, String mac,
			boolean isIntent, boolean isShareDisk) {
		super();
		this.name = name;
		this.ip = ip;
		this.mac = mac;
		this.isNetWork = isIntent;
		this.isShareDisk = isShareDisk;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public boolean isIntent() {
		return isNetWork;
	}
	public void setIntent(boolean isIntent) {
		this.isNetWork = isIntent;
	}
	public boolean isShareDisk() {
		return isShareDisk;
	}
	/**
	 * Sets the isShareDisk flag, which isShareDisk() returns.
	 */
	public void setDisk(boolean isShareDisk) {
		this.isShareDisk = isShareDisk;
	}
	@Override
	public String toString() {
		// The isNetWork value is printed under the label "isIntent".
		return "AssoictedDeVice [name=" + name + ", ip=" + ip + ", mac=" + mac
				+ ", isIntent=" + 
				isNetWork + ", isShareDisk=" + isShareDisk + "]";
	}
}
