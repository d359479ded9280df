/*
 * Stands in for FirebaseInstanceId of com.google.firebase:firebase-iid. The real getInstanceId()
 * needs Google Play services on the device and always fails without them, so sign-in and sign-up
 * would never get a messaging token. This plain class has only the members LoginActivity and
 * RegisterActivity call and answers with a token made on the device, the same for the whole run.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String TOKEN = "device-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** An already completed task holding the token. */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(TOKEN));
    }
}
