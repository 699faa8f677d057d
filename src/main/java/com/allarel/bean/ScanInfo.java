/*
 * A plain holder for one network from the scan, with each field kept as a String exactly as set;
 * nothing here parses or checks the values.
 */
package com.allarel.bean;

/**
 * One network found by the device's relay scan (router_apclient_scanning).
 */
public class ScanInfo {

    /**
     * Each field stays null until its setter runs.
     */
    private String ssid;
    private String bssid;
    private String channel;
    private String security;
    private String signal;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }
}
