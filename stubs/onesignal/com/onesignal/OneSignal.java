// Stand-in for the OneSignal push SDK, written for this app: subscribes the device under a player
// id made on the device (kept across starts) and tells the observers. Nothing is sent anywhere.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

public class OneSignal {
    private static final String PREFS_NAME = "onesignal";
    private static final String KEY_PLAYER_ID = "player_id";

    private static final ArrayList<OSSubscriptionObserver> observers = new ArrayList<>();
    private static OSSubscriptionState subscriptionState = new OSSubscriptionState(null, false);

    /** Subscribes the device, making its player id on the first start, and tells the observers. */
    public static void initWithContext(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String playerId = prefs.getString(KEY_PLAYER_ID, null);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_PLAYER_ID, playerId).apply();
        }
        OSSubscriptionState from = subscriptionState;
        // The device is subscribed at once and the observers are told synchronously; the SDK
        // subscribes only after its server registers the device.
        subscriptionState = new OSSubscriptionState(playerId, true);
        OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges(from, subscriptionState);
        for (OSSubscriptionObserver observer : new ArrayList<>(observers)) {
            observer.onOSSubscriptionChanged(changes);
        }
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        observers.add(observer);
    }

    public static void removeSubscriptionObserver(OSSubscriptionObserver observer) {
        observers.remove(observer);
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(subscriptionState);
    }
}
