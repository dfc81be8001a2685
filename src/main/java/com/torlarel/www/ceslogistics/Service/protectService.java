package com.torlarel.www.ceslogistics.Service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.torlarel.www.ceslogistics.Receiver.keepReceiver;

/**
 * While it runs, keepReceiver gets the minute tick and starts keepPush again.
 */
public class protectService extends Service {
    private keepReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_TIME_TICK is only delivered to receivers registered in code.
        receiver = new keepReceiver();
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
