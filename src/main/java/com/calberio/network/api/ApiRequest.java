/*
 * Holds the fields of one outgoing call. A cloud call through sendRequest uses url, action and p.
 * A device call through sendDeviceRequestByMqtt uses pubTopic, subTopic, msgId and p.
 */
package com.calberio.network.api;

import org.json.JSONObject;

/**
 * A cloud request (url, action, p) or, over MQTT, a device request with its topics and message id.
 */
public class ApiRequest {

    private String url;
    private String action;
    /**
     * For MQTT this is the whole published payload. When msgId is null, the message id is read
     * from it, from "id" or from "data"."id".
     */
    private JSONObject p;
    private String pubTopic;
    private String subTopic;
    /**
     * Matches a reply on subTopic to this request. It is optional when the payload carries the id.
     */
    private String msgId;

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getAction() {
        return action;
    }

    public void setAction(final String action) {
        this.action = action;
    }

    public JSONObject getP() {
        return p;
    }

    public void setP(final JSONObject p) {
        this.p = p;
    }

    public String getPubTopic() {
        return pubTopic;
    }

    public void setPubTopic(final String pubTopic) {
        this.pubTopic = pubTopic;
    }

    public String getSubTopic() {
        return subTopic;
    }

    public void setSubTopic(final String subTopic) {
        this.subTopic = subTopic;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(final String msgId) {
        this.msgId = msgId;
    }
}
