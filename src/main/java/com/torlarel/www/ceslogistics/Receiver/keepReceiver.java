/*
 * Starts the keepPush service on every broadcast this receiver gets. If Util.isRunning then
 * reports that service's class name as not running, it calls startService a second time.
 */
package com.torlarel.www.ceslogistics.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlarel.www.ceslogistics.Service.keepPush;
import com.torlarel.www.ceslogistics.Tools.Util;

public class keepReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {


		context.startService(new Intent(context , keepPush.class));
		if (!Util.isRunning(context, "com.torlarel.www.ceslogistics.Service.keepPush")) { 
            Intent i = new Intent(context , keepPush.class); 
            context.startService(i); 
        } 
	}

}
