/*
 * Tests the push receiver by broadcasting payloads into the app and checking three effects: posted
 * notifications, rows in msg_table of massage_content.db, and the JumpActivity intent started as a
 * notice. Most tests log in through the seeded server, open MainActivityFirst, and sometimes a
 * point screen, before pushing. The first test instead starts the push service from the login
 * screen and compares the push client id with the channel id the app holds. Static fields on
 * CustomApplication are set before and after each test, because they outlive a single test.
 */
package com.torlarel.www.ceslogistics.Receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.igexin.sdk.PushManager;
import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.Service.keepPush;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;
import com.torlarel.www.ceslogistics.view.JumpActivity;
import com.torlarel.www.ceslogistics.view.LoginActivity;
import com.torlarel.www.ceslogistics.view.PointActivity;
import com.torlarel.www.ceslogistics.view.ShowPointActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The push receiver (client id, payloads). */
public class PushCesReceiverTest extends AppTestBase {

    @Before
    public void freshStart() {
        CustomApplication.taskIdIndex = ""; // as the app starts, before a point screen sets it
    }

    @After
    public void leaveTheScreens() {
        // These statics persist between tests in one run, so each test leaves them at 0 and -1.
        CustomApplication.type = 0;
        CustomApplication.loginStatus = -1;
    }

    /** Delivers a payload as the push service does. */
    private void push(int msgtype, String driverId) {
        // Only msgtype and driverId vary; needjump 1, basecode ZH100202, taskId T100202 and
        // seqindex 2 are fixed in every payload.
        String json = "{\"msgtype\":" + msgtype + ",\"needjump\":1,\"driverId\":\"" + driverId + "\",\"title\":\"派车单通知\","
                + "\"ContentText\":\"请返厂\",\"basecode\":\"ZH100202\",\"taskId\":\"T100202\",\"seqindex\":2}";
        // setPackage limits delivery to this app's receivers, and the extras carry the action code
        // 10001 and the JSON as UTF-8 bytes.
        app.sendBroadcast(new Intent("com.igexin.sdk.action.pushmessage").setPackage(app.getPackageName())
                .putExtra("action", 10001).putExtra("payload", json.getBytes(StandardCharsets.UTF_8)));
        // Idling the main looper lets the receiver run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the notice the receiver opens. */
    private Intent notice() throws Exception {
        final Intent[] found = new Intent[1];
        // Each poll pops one started activity and drops anything that is not JumpActivity, so
        // earlier unrelated starts cannot be matched later.
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(JumpActivity.class.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private int messages() {
        // The test opens the same database file the app writes and counts every row of msg_table.
        Cursor rows = app.openOrCreateDatabase("massage_content.db", 0, null).rawQuery("select * from msg_table", null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    @Test
    public void theClientIdReachesTheAppWhenThePushServiceStarts() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent()).get();
        Intent service = shadowOf(login).getNextStartedService();
        assertEquals(keepPush.class.getName(), service.getComponent().getClassName());
        // The intent the login screen queued is replayed into a real keepPush instance, with flags
        // 0 and start id 1.
        Robolectric.buildService(keepPush.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(PushManager.getInstance().getClientid(app));
        assertEquals(PushManager.getInstance().getClientid(app), ((CustomApplication) app).getChannelId());
    }

    @Test
    public void aPushBecomesANotificationAMessageAndANotice() throws Exception {
        loginAs(DRIVER);
        start(MainActivityFirst.class, new Intent());
        push(20, DRIVER);
        // One push for the logged-in driver yields exactly one notification, which carries the
        // payload's title and ContentText, and one stored row.
        assertEquals(1, notifications().size());
        assertEquals("派车单通知", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("请返厂", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, messages());
        // For msgtype 20 the notice carries from 7 and repeats msgtype, needjump and basecode from
        // the payload.
        Intent notice = notice();
        assertEquals(7, notice.getIntExtra("from", 0));
        assertEquals(20, notice.getIntExtra("msgtype", 0));
        assertEquals(1, notice.getIntExtra("needjump", 0));
        assertEquals("ZH100202", notice.getStringExtra("basecode"));
    }

    @Test
    public void aPushForAnotherDriverOrOnTheLoginScreenIsIgnored() throws Exception {
        loginAs(DRIVER);
        start(MainActivityFirst.class, new Intent());
        // A push naming RETURNING while DRIVER is logged in, and then a push for DRIVER while the
        // login screen is open, leave no notification and no row.
        push(20, RETURNING);
        start(LoginActivity.class, new Intent());
        push(20, DRIVER);
        assertEquals(0, notifications().size());
        assertEquals(0, messages());
    }

    @Test
    public void eachKindOfPushOpensItsNotice() throws Exception {
        loginAs(DRIVER);
        start(MainActivityFirst.class, new Intent());
        start(ShowPointActivity.class, new Intent().putExtra("come", 2).putExtra("step", 30)
                .putExtra("index", "2").putExtra("dispatchId", "1002")); // at pickup point 2
        // The point screen sits at index "2", the same as the payload's seqindex 2. Each push
        // waits for its own notice: msgtype 140 gives from 8 with the taskId as tid, 10 gives 9,
        // 50 gives 10, and 150 gives 11 with the ContentText.
        push(140, DRIVER);
        Intent deleted = notice();
        assertEquals(8, deleted.getIntExtra("from", 0));
        assertEquals("T100202", deleted.getStringExtra("tid"));
        push(10, DRIVER);
        assertEquals(9, notice().getIntExtra("from", 0));
        push(50, DRIVER);
        assertEquals(10, notice().getIntExtra("from", 0));
        push(150, DRIVER);
        Intent text = notice();
        assertEquals(11, text.getIntExtra("from", 0));
        assertEquals("请返厂", text.getStringExtra("ContentText"));
    }

    @Test
    public void aTaskPushWhileThePointsAreOrderedIsStoredAndShown() throws Exception {
        loginAs(DRIVER);
        synchronized (server.store) { // just started (执行)
            server.dispatch("1001").status = 30;
        }
        start(MainActivityFirst.class, new Intent());
        start(PointActivity.class, new Intent().putExtra("dispatchId", "1001").putExtra("step", 5));
        // With dispatch 1001 at status 30 and PointActivity open at step 5, a task push (msgtype
        // 10) still gives one notification and one stored row.
        push(10, DRIVER);
        assertEquals(1, notifications().size());
        assertEquals(1, messages());
    }
}
