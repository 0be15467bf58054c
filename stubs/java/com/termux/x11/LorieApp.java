/*
 * Stand-in for the X server library's Application (Termux:X11's LorieApp), which can't be had here.
 * It keeps only what the app calls: the X server's start broadcast is received and handed to
 * onBroadcastReceive, and a resumed game screen is reported through onActivityResumed.
 */
package com.termux.x11;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public class LorieApp extends Application {
    public static final String ACTION_START = "com.termux.x11.CmdEntryPoint.ACTION_START";

    /** Whether the X server has announced itself, so a screen can connect to it. */
    static volatile boolean serverStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextCompat.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcastReceive(intent);
            }
        }, new IntentFilter(ACTION_START), ContextCompat.RECEIVER_EXPORTED);
    }

    public void onBroadcastReceive(Intent intent) {
        if (ACTION_START.equals(intent.getAction())) serverStarted = true;
    }

    public void onActivityResumed(MainActivity activity) {
    }
}
