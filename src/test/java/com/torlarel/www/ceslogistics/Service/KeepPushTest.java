/*
 * Checks that the guard service started by the main screen restarts keepPush on each minute tick
 * and stops doing so once destroyed. After the guard is created, the app's channel id is cleared
 * and an ACTION_TIME_TICK broadcast must queue a keepPush start. Running that service must set the
 * channel id back to the push client id. After the guard is destroyed and the queue cleared, a
 * further tick must queue no keepPush.
 */
package com.torlarel.www.ceslogistics.Service;

import android.content.Intent;
import android.os.Looper;

import com.igexin.sdk.PushManager;
import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Keep the push service alive while the app runs. */
public class KeepPushTest extends AppTestBase {

    @After
    public void leaveTheMainScreen() {
        CustomApplication.loginStatus = -1;
    }

    private Intent started(Class<?> service) {
        // The started-services queue is drained, dropping other services until a match, so each
        // call consumes what it reads; null means the queue ran empty.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) {
                return next;
            }
        }
        return null;
    }

    private void tick() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMinuteTickRestartsThePushWhileTheAppRuns() throws Exception {
        loginAs(DRIVER);
        start(MainActivityFirst.class, new Intent());
        Intent protect = started(protectService.class);
        assertNotNull(protect);
        ServiceController<protectService> guard = Robolectric.buildService(protectService.class, protect).create();

        CustomApplication custom = (CustomApplication) app;
        // Clearing the channel id lets the check below prove that the restarted service set it
        // again.
        custom.setChannelId(null);
        tick();
        Intent keep = started(keepPush.class);
        assertNotNull(keep);
        Robolectric.buildService(keepPush.class, keep).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(custom.getChannelId());
        assertEquals(PushManager.getInstance().getClientid(app), custom.getChannelId());

        guard.destroy();
        // Leftover starts are cleared so the final null reflects only the last tick.
        shadowOf(app).clearStartedServices();
        tick();
        assertNull(started(keepPush.class));
    }
}
