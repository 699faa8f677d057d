package com.allarel.brmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * In-app broadcasts by action name, one receiver per action. Delivery is on the main thread,
 * whatever thread sends.
 */
public class BroadcastManager {

    private static BroadcastManager instance;

    private final LocalBroadcastManager localBroadcastManager;
    private final Map<String, BroadcastReceiver> receivers = new HashMap<String, BroadcastReceiver>();

    private BroadcastManager(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static synchronized BroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastManager(context);
        }
        return instance;
    }

    /**
     * Registers receiver for action, replacing the receiver registered for it before.
     */
    public synchronized void addAction(String action, BroadcastReceiver receiver) {
        destroy(action);
        localBroadcastManager.registerReceiver(receiver, new IntentFilter(action));
        receivers.put(action, receiver);
    }

    public void sendBroadcast(String action) {
        localBroadcastManager.sendBroadcast(new Intent(action));
    }

    /**
     * Unregisters the receiver of action; nothing happens when none is registered.
     */
    public synchronized void destroy(String action) {
        BroadcastReceiver receiver = receivers.remove(action);
        if (receiver != null) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
    }
}
