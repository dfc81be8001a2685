/*
 * An unbound service whose every start command initializes the push SDK with the application
 * context, then returns Service's default start mode.
 */
package com.torlarel.www.ceslogistics.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.PushManager;

/**
 * Turns the push service on each time it is started.
 */
public class keepPush extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is offered, so the service is driven only by start requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushManager.getInstance().initialize(getApplicationContext());
        return super.onStartCommand(intent, flags, startId);
    }
}
