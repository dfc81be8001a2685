// Stand-in for the Getui push SDK's PushManager: turns push on and hands the app a client id by the SDK's broadcast.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    private static PushManager instance = new PushManager();
    private static boolean turnedOn;
    private static String clientId;

    public static PushManager getInstance() {
        return instance;
    }

    /**
     * Turns push on and delivers the client id (made once per process) to the app's receiver:
     * action "com.igexin.sdk.action.pushmessage", int "action" 10002, String "clientid".
     */
    public void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        turnedOn = true;
        Intent intent = new Intent("com.igexin.sdk.action.pushmessage");
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", clientId);
        context.getApplicationContext().sendBroadcast(intent);
    }

    public boolean isPushTurnedOn(Context context) {
        return turnedOn;
    }

    public String getClientid(Context context) {
        return turnedOn ? clientId : null;
    }
}
