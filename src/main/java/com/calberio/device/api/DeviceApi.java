package com.calberio.device.api;

import com.calberio.HlinkCallBack;

/**
 * Sends router_* requests to a device (LAN HTTP or MQTT) and finds devices on the LAN.
 */
public interface DeviceApi {

    DeviceResponse execFunc(Device device, DeviceRequest request);

    void execFunc(Device device, DeviceRequest request, DeviceRequestCallback dcb);

    void discoverDevice(String userId, String sysId, HlinkCallBack cb);

    boolean unBindDevice(Device device);
}
