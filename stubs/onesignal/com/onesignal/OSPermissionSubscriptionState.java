// Stand-in for the OneSignal push SDK, written for this app: the device's current subscription
// state.
package com.onesignal;

/**
 * Carries only the subscription state; the SDK's also carries the permission and email
 * subscription states.
 */
public class OSPermissionSubscriptionState {
    private final OSSubscriptionState subscriptionStatus;

    OSPermissionSubscriptionState(OSSubscriptionState subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public OSSubscriptionState getSubscriptionStatus() {
        return subscriptionStatus;
    }
}
