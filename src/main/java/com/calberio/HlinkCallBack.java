package com.calberio;

/**
 * Result of an SDK call. success receives the call's value (discovery: a List of Device), error a
 * refusal, exception a failure.
 */
public interface HlinkCallBack {

    void success(Object obj);

    void exception(Exception e);

    void error(Object obj);
}
