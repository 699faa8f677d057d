package com.calberio.device.api;

/**
 * A device's JSON-RPC reply: result as text when it succeeded, else null and the device error code.
 */
public class DeviceResponse {

    private String id;
    private String result;
    private int error;

    public DeviceResponse(final String id, final String result, final int error) {
        this.id = id;
        this.result = result;
        this.error = error;
    }

    public String getId() {
        return id;
    }

    public boolean isSuccess() {
        return result != null;
    }

    public String getResult() {
        return result;
    }

    public int getError() {
        return error;
    }
}
