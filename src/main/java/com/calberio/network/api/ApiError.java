package com.calberio.network.api;

/**
 * A refusal: a server error code (4xxx/5xxx) with its description, or a local refusal (no code).
 */
public class ApiError {

    private int state;
    private String desc;

    public ApiError() {
    }

    public ApiError(final int state) {
        this.state = state;
    }

    public ApiError(final int state, final String desc) {
        this.state = state;
        this.desc = desc;
    }

    public int getState() {
        return state;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return "ApiError{state=" + state + ", desc=" + desc + "}";
    }
}
