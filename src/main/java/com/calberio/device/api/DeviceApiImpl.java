/*
 * Sends control requests to a device either over a remote topic-based channel or over the local
 * network, depending on the device's isRemote flag. A lazily created singleton holds the shared
 * network layer, which every method delegates to. The blocking execFunc wraps the request with the
 * user token and sysId and returns the response or null, while the callback execFunc sends the
 * bare request body and reports a missing user through the callback. Topics follow
 * /company/product/sysId with /in for publishing and /out for subscribing, the same out topic
 * unBindDevice passes on.
 */
package com.calberio.device.api;

import com.calberio.HlinkCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiNetWork;
import com.calberio.network.api.ApiRequest;
import com.calberio.network.impl.ApiNetWorkHttpImpl;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceApiImpl implements DeviceApi {

    private static DeviceApiImpl deviceApi;
    /**
     * Assigned together with the instance on the first getInstance call and shared by every later
     * call.
     */
    private static ApiNetWork netWork;

    public static DeviceApi getInstance() {
        if (deviceApi != null) {
            return deviceApi;
        }
        deviceApi = new DeviceApiImpl();
        netWork = ApiNetWorkHttpImpl.getInstance();
        return deviceApi;
    }

    private void sendToNetWorkByMqtt(final ApiRequest request, final DeviceRequestCallback callBack) {
        netWork.sendDeviceRequestByMqtt(request, callBack);
    }

    private void sendDeviceRequestByLan(final DeviceRequest request, final DeviceRequestCallback dcb) {
        netWork.sendDeviceRequestByLan(request, dcb);
    }

    /**
     * Turns an ApiException into a printed stack trace and a null result, so null is the only sign
     * of a failed send to callers.
     */
    private DeviceResponse sendToNetWorkByMqtt(final ApiRequest request) {
        try {
            return netWork.sendDeviceRequestByMqtt(request);
        } catch (final ApiException e) {
            e.printStackTrace();
        }
        return null;
    }

    private DeviceResponse sendDeviceRequestByLan(final DeviceRequest request) {
        try {
            return netWork.sendDeviceRequestByLan(request);
        } catch (final ApiException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public DeviceResponse execFunc(final Device device, final DeviceRequest request) {
        if (device.isRemote()) {
            final UserInfo user = UserApiImpl.getInstance().getUserInfo();
            if (user == null) {
                return null;
            }
            final ApiRequest aRequest = new ApiRequest();
            aRequest.setAction("controlDevice");
            aRequest.setUrl("Device");
            final JSONObject devObj = new JSONObject();
            // A message id is generated only when missing and is written back into the caller's
            // request object, so the caller can read it after the call.
            if (request.getMsgId() == null) {
                request.setMsgId(ApiNetWorkHttpImpl.JSONRPC_id());
            }
            // A JSONException is only printed; the request is still sent with whatever fields were
            // put before the failure.
            try {
                devObj.put("id", request.getMsgId());
                if (request.getSession() != null) {
                    devObj.put("r_session", request.getSession());
                }
                devObj.put("method", request.getMethod());
                devObj.put("params", request.getParams());
                // The body sent remotely is {token, sysId, data: {id, r_session, method, params}},
                // with r_session left out when the request has no session.
                final JSONObject pObj = new JSONObject();
                pObj.put("token", user.getToken());
                pObj.put("sysId", device.getSysId());
                pObj.put("data", devObj);
                aRequest.setP(pObj);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            // Topics are filled in only when the request has none; for company c1, product p9 and
            // sysId s5 the pair is /c1/p9/s5/in and /c1/p9/s5/out.
            if (aRequest.getPubTopic() == null) {
                aRequest.setPubTopic("/" + device.getN_company() + "/" + device.getN_producteId() + "/"
                        + device.getSysId() + "/in");
            }
            if (aRequest.getSubTopic() == null) {
                aRequest.setSubTopic("/" + device.getN_company() + "/" + device.getN_producteId() + "/"
                        + device.getSysId() + "/out");
            }
            return sendToNetWorkByMqtt(aRequest);
        } else {
            return sendDeviceRequestByLan(request);
        }
    }

    @Override
    public void execFunc(final Device device, final DeviceRequest request, final DeviceRequestCallback dcb) {
        if (device.isRemote()) {
            final UserInfo user = UserApiImpl.getInstance().getUserInfo();
            if (user == null) {
                // With no user info the callback gets an ApiError built with code 4001 and nothing
                // is sent.
                dcb.error(new ApiError(4001));
                return;
            }
            final ApiRequest aRequest = new ApiRequest();
            final JSONObject devObj = new JSONObject();
            if (request.getMsgId() == null) {
                request.setMsgId(ApiNetWorkHttpImpl.JSONRPC_id());
            }
            try {
                devObj.put("id", request.getMsgId());
                if (request.getSession() != null) {
                    devObj.put("r_session", request.getSession());
                }
                devObj.put("method", request.getMethod());
                devObj.put("params", request.getParams());
                // Unlike the blocking variant, the payload is the bare device object with no token
                // or sysId, and the message id is also set on the outer request.
                aRequest.setMsgId(request.getMsgId());
                aRequest.setP(devObj);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            if (aRequest.getPubTopic() == null) {
                aRequest.setPubTopic("/" + device.getN_company() + "/" + device.getN_producteId() + "/"
                        + device.getSysId() + "/in");
            }
            if (aRequest.getSubTopic() == null) {
                aRequest.setSubTopic("/" + device.getN_company() + "/" + device.getN_producteId() + "/"
                        + device.getSysId() + "/out");
            }
            sendToNetWorkByMqtt(aRequest, dcb);
            System.out.println("哈哈111111111 ->aRequest getSubTopic()" + aRequest.getSubTopic());
        } else {
            sendDeviceRequestByLan(request, dcb);
        }
    }

    @Override
    public void discoverDevice(final String userId, final String sysId, final HlinkCallBack cb) {
        netWork.discoverDevice(userId, sysId, cb);
    }

    @Override
    public boolean unBindDevice(final Device device) {
        // Builds the same out topic the execFunc methods subscribe to, and returns true once the
        // network call returns.
        final String topic = "/" + device.getN_company() + "/" + device.getN_producteId() + "/" + device.getSysId()
                + "/out";
        netWork.unBindDevice(topic);
        return true;
    }
}
