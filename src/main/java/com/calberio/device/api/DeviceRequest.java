/*
 * A plain mutable holder: each field starts null, and every setter stores its value as given, with
 * no checks, for its getter to return.
 */
package com.calberio.device.api;

import org.json.JSONObject;

/**
 * One JSON-RPC call to a device: method, params, the device session and, on LAN, the device URL.
 */
public class DeviceRequest {

    private String session;
    private String method;
    /**
     * Kept by reference, so changes made to the JSONObject after setParams still show through
     * getParams.
     */
    private JSONObject params;
    private String url;
    private String msgId;

    public String getSession() {
        return session;
    }

    public void setSession(final String session) {
        this.session = session;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(final String method) {
        this.method = method;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(final JSONObject params) {
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(final String msgId) {
        this.msgId = msgId;
    }
}
