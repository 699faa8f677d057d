package com.calberio.device.api;

import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;

/**
 * Result of a device request, delivered off the main thread. A device-level error arrives in
 * success with isSuccess() false; exception is a transport failure, error a local refusal.
 */
public interface DeviceRequestCallback {

    void success(DeviceResponse response);

    void exception(ApiException exception);

    void error(ApiError error);
}
