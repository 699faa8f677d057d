/*
 * Mutable holder for a firmware check result with two ints and two strings. The constructor sets
 * all four fields, and each can then be read or replaced through its own getter and setter. No
 * value is checked, so null strings and any int are stored as given.
 */
package com.allarel.bean;

public class CheckFirmwareVersionInfo {
	private int c_code;
	private String c_pid;
	private String c_version;
	private int upgrade_state;
	
	/**
	 * c_pid and c_version are both Strings, so swapping them at a call site still compiles.
	 */
	public CheckFirmwareVersionInfo(int c_code, String c_pid,
			String c_version, int upgrade_state) {
		super();
		this.c_code = c_code;
		this.c_pid = c_pid;
		this.c_version = c_version;
		this.upgrade_state = upgrade_state;
	}

	public int getC_code() {
		return c_code;
	}

	public void setC_code(int c_code) {
		this.c_code = c_code;
	}

	public String getC_pid() {
		return c_pid;
	}

	public void setC_pid(String c_pid) {
		this.c_pid = c_pid;
	}

	public String getC_version() {
		return c_version;
	}

	public void setC_version(String c_version) {
		this.c_version = c_version;
	}

	public int getUpgrade_state() {
		return upgrade_state;
	}

	public void setUpgrade_state(int upgrade_state) {
		this.upgrade_state = upgrade_state;
	}
	
}
