package com.fenvidex.model;

/**
 * Reply of the calls that only report an outcome: {"success":true,"message":"..."}.
 */
public class CommonResponse {

    boolean success;
    String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
