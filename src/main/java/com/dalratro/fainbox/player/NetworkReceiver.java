/*
 * Turns connectivity broadcasts into networkReconnect or networkDisconnect calls on an optional
 * listener, and tracks its own registration so register and unregister can be called repeatedly
 * without registering twice.
 */
package com.dalratro.fainbox.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class NetworkReceiver extends BroadcastReceiver {
    OnNetworkReceiverListener listener;
    public boolean isRegistered;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isInitialStickyBroadcast()) { //This assures that the code you are running will not run on the initial sticky broadcast
            // Connectivity is checked anew through ConnectivityStatus when the broadcast arrives
            // rather than read from the intent.
            if (ConnectivityStatus.isConnected(context) && listener != null) {
                listener.networkReconnect();
            } else if (listener != null) {
                listener.networkDisconnect();
            }
        }
    }

    public Intent register(Context context, IntentFilter filter) {
        try {
            // When already registered this returns null and skips a second registration.
            return isRegistered ? null : context.registerReceiver(this, filter);
        } finally {
            isRegistered = true;
        }
    }

    public boolean unregister(Context context) {
        // Unregistering when not registered returns false without touching the Context, whose
        // unregisterReceiver throws for a receiver it does not hold.
        return isRegistered ? unregisterInternal(context) : false;
    }

    public void setOnNetworkReceiverListener(OnNetworkReceiverListener listener) {
        this.listener = listener;
    }

    private boolean unregisterInternal(Context context) {
        context.unregisterReceiver(this);
        isRegistered = false;
        return true;
    }

    public interface OnNetworkReceiverListener {
        void networkReconnect();
        void networkDisconnect();
    }
}
