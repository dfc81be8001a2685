/*
 * Robolectric tests of ShowPointActivity for the pickup points of dispatch 1002, run as a
 * logged-in driver against the server the test base provides. They check the details shown for a
 * point and that arriving there opens the photo screen and advances the dispatch on the server.
 * They also check that the screen still orders and arrives when its details fetch fails, and that
 * arriving at a point out of turn is refused and changes nothing.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ceslogistics.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowPointActivityTest extends AppTestBase {

    @Before
    public void driverLoggedIn() {
        // canNot is static, so it is set before every test rather than relying on whatever value
        // an earlier test left.
        CustomApplication.canNot = 0;
        loginAs(DRIVER);
    }

    /** Opens the pickup point with this index of dispatch 1002 and waits for its details. */
    private ShowPointActivity open(String index) throws Exception {
        // Step 30 goes in here; arrival is expected to move it to 35.
        return showPoint(new Intent().putExtra("dispatchId", "1002").putExtra("step", 30).putExtra("index", index));
    }

    @Test
    public void showsThePointAndArrivalOpensThePhotos() throws Exception {
        ShowPointActivity show = open("2");
        // The expected texts are the server's data for task T100202, the second pickup point of
        // dispatch 1002.
        assertEquals("T100202", text(show, R.id.pick_text_show));
        assertEquals("ZH100202", text(show, R.id.textView37));
        assertEquals("50", text(show, R.id.textView39));
        assertEquals("深圳科技园精密制造有限公司", text(show, R.id.textView45));
        assertEquals("深圳市南山区科技园北区12号", text(show, R.id.textView47));
        // The pickup address is expected in red, not only with the right text.
        assertEquals(Color.RED, ((TextView) show.findViewById(R.id.textView47)).getCurrentTextColor());
        assertEquals("孙先生(13900000012)", text(show, R.id.textView49));
        assertEquals("需要装货", text(show, R.id.textView53));

        // Arrival must start the photo screen with the point's index, task id, step 35 and two 0,
        // and must also record step 35 and status flag 10 on the server.
        show.findViewById(R.id.point_reach).performClick();
        Intent next = nextStarted(show);
        assertEquals(PickUpImgActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("index"));
        assertEquals("T100202", next.getStringExtra("taskIdText"));
        assertEquals(35, next.getIntExtra("step", 0));
        assertEquals(0, next.getIntExtra("two", -1));
        assertEquals("1002", next.getStringExtra("dispatchId"));
        Store.Dispatch d = server.dispatch("1002");
        // The store is read under its own lock so the step and the flag are checked from one
        // consistent state.
        synchronized (server.store) {
            assertEquals(35, d.step);
            assertEquals(10, d.task("T100202").statusFlag);
        }
    }

    @Test
    public void withoutItsDetailsThePointStillOpensTheOrderingAndArrives() throws Exception {
        // With the server down before either screen opens, both detail fetches fail, and each
        // failure shows one toast, hence the count of 2.
        server.stop();
        Intent extras = new Intent().putExtra("dispatchId", "1002").putExtra("step", 30).putExtra("index", "2");
        ShowPointActivity order = start(ShowPointActivity.class, extras).get();
        ShowPointActivity arrive = start(ShowPointActivity.class, extras).get();
        waitFor(() -> ShadowToast.shownToastCount() == 2); // both fetches failed
        assertEquals("与服务器通讯失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // The server comes back so the clicks below can reach it, even though neither screen ever
        // got its details.
        serverBack();

        // The ordering row still opens PointActivity, with step 20, using only the extras the
        // screen was started with.
        order.findViewById(R.id.show_point_row).performClick();
        Intent next = shadowOf(order).getNextStartedActivity();
        assertEquals(PointActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(20, next.getIntExtra("step", 0));
        arrive.findViewById(R.id.point_reach).performClick();
        assertEquals(PickUpImgActivity.class.getName(), nextStarted(arrive).getComponent().getClassName());
    }

    @Test
    public void arrivalOutOfOrderIsRefusedAndStays() throws Exception {
        // Index 3 is tried while point 2 has not been reached, so arrival must be refused.
        ShowPointActivity show = open("3");
        show.findViewById(R.id.point_reach).performClick();
        assertEquals("请检查到达任务的顺序", nextToast());
        assertNull(shadowOf(show).getNextStartedActivity());
        // After the refusal the button is enabled again and the task's status flag stays 0.
        assertTrue(show.findViewById(R.id.point_reach).isEnabled());
        synchronized (server.store) {
            assertEquals(0, server.dispatch("1002").task("T100203").statusFlag);
        }
    }
}
