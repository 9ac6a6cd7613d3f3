// Stand-in for the OneSignal push SDK, written for this app: whether the device is subscribed and
// under which player id.
package com.onesignal;

public class OSSubscriptionState {
    private final String userId;
    private final boolean subscribed;

    OSSubscriptionState(String userId, boolean subscribed) {
        this.userId = userId;
        this.subscribed = subscribed;
    }

    /** The player id, or null while the device is not subscribed. */
    public String getUserId() {
        return userId;
    }

    public boolean getSubscribed() {
        return subscribed;
    }
}
