/*
 * Stands in for InstanceIdResult of com.google.firebase:firebase-iid (an interface there), the
 * result of the stand-in FirebaseInstanceId.getInstanceId(). The real library needs Google Play
 * services on the device to produce one; this one just carries the token made on the device.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
