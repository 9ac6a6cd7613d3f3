// Stand-in for the OneSignal push SDK, written for this app: told of each subscription change.
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
