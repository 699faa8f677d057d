package com.calberio.network.api;

import com.calberio.HlinkCallBack;
import com.calberio.device.api.DeviceRequest;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;

/**
 * The SDK's transports: cloud HTTP, device JSON-RPC over LAN HTTP or MQTT, and LAN discovery.
 */
public interface ApiNetWork {

    /**
     * POSTs {"action","p"} to the cloud at request.getUrl(); 2xxx/3xxx codes go to success, 4xxx/5xxx
     * to error, failures to exception, all on the main thread.
     */
    void sendRequest(ApiRequest request, ApiCallBack callBack);

    void sendDeviceRequestByMqtt(ApiRequest request, DeviceRequestCallback callBack);

    DeviceResponse sendDeviceRequestByMqtt(ApiRequest request) throws ApiException;

    void sendDeviceRequestByLan(DeviceRequest request, DeviceRequestCallback callBack);

    DeviceResponse sendDeviceRequestByLan(DeviceRequest request) throws ApiException;

    /** success receives a List of Device. */
    void discoverDevice(String userId, String sysId, HlinkCallBack callBack);

    void unBindDevice(String topic);
}
