/*
 * Version-check record whose six fields are set only by the constructor and then only read, so a
 * changed value needs a new object.
 */
package com.allarel.bean;

public class CheckversionInfo {
	private String version;
	private String url;
	private String md5;
	private int level;
	private String vInfo;
	private String enDesc;

	/**
	 * Four of the six parameters are Strings, so callers must keep this exact order.
	 */
	public CheckversionInfo(String version, String url, String md5, int level, String vInfo, String enDesc) {
		this.version = version;
		this.url = url;
		this.md5 = md5;
		this.level = level;
		this.vInfo = vInfo;
		this.enDesc = enDesc;
	}

	public String getEnDesc() {
		return enDesc;
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}

	public String getvInfo() {
		return vInfo;
	}

	public String getMd5() {
		return md5;
	}

	public int getLevel() {
		return level;
	}
}
