package com.calberio.network.api;

/**
 * A successful cloud reply: state is the body's "code", message the whole body as JSON text.
 */
public class ApiResponse {

    private int state;
    private String message;

    public ApiResponse(final int state, final String message) {
        this.state = state;
        this.message = message;
    }

    public int getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }
}
