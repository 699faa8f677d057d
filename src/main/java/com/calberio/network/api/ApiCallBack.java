package com.calberio.network.api;

/**
 * Result of a cloud request, delivered on the main thread.
 */
public interface ApiCallBack {

    void success(ApiResponse response);

    void exception(ApiException e);

    void error(ApiError error);
}
