package com.dorbetix.host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's stand-in for the instance ID service of Google Play services, which the Robolectric
 * device lacks and which gives each install of the app its push token. Each install (the
 * FirebaseInstanceId of a new app) is given a token of its own, kept while the install lives.
 */
public final class HostInstanceId {
    private HostInstanceId() {
    }

    @Implements(FirebaseInstanceId.class)
    public static class ShadowFirebaseInstanceId {
        private final String id = UUID.randomUUID().toString();

        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            return Tasks.forResult(new InstanceIdResult() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getToken() {
                    return "host-token-" + id;
                }
            });
        }
    }
}
