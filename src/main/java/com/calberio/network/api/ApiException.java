package com.calberio.network.api;

/**
 * A transport failure: no reply, or a reply that cannot be read.
 */
public class ApiException extends Exception {

    public ApiException(final String message) {
        super(message);
    }

    public ApiException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
