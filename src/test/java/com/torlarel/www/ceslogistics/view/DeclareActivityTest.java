/*
 * Tests the customs declaration screen for dispatch 1002, with DRIVER logged in and canNot reset
 * before each test. open waits until the screen shows the dispatch id, which means its data has
 * loaded. The first test moves the dispatch to step 40 with every task picked up, declares
 * arrival, and then confirms the delivery order on the point screen. That order must reach step 60
 * and number the third task's delivery 3. The second test leaves the dispatch at step 30 and
 * expects the server to refuse.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.view.View;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import ceslogistics.server.Store;

import static org.junit.Assert.assertEquals;

public class DeclareActivityTest extends AppTestBase {

    /**
     * A live reference into the server's store, so its fields reflect what the app's requests
     * changed; it is read and written under the store lock.
     */
    private Store.Dispatch d;

    @Before
    public void driverLoggedIn() {
        CustomApplication.canNot = 0;
        loginAs(DRIVER);
        // Looked up once per test after login, for use by both setup and assertions.
        d = server.dispatch("1002");
    }

    private DeclareActivity open() throws Exception {
        final DeclareActivity declare = start(DeclareActivity.class, new Intent().putExtra("dispatchId", "1002")).get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(declare, R.id.textView51).equals("1002");
            }
        });
        return declare;
    }

    @Test
    public void customsPassedThenTheDeliveryPointsAreOrdered() throws Exception {
        synchronized (server.store) {
            // Setting the store directly puts the dispatch at step 40 without going through the
            // pickup screens.
            for (Store.Task t : d.tasks) t.statusFlag = 20; // all picked up
            d.step = 40;
        }
        DeclareActivity declare = open();
        assertEquals("陈调度 (075583000001)", text(declare, R.id.textView53));
        assertEquals("香港葵涌货柜码头3号闸口", text(declare, R.id.textView57));
        assertEquals(View.VISIBLE, declare.findViewById(R.id.TableRow_change).getVisibility());

        // Declaring arrival at customs takes the dispatch from step 40 to 50 and sets the third
        // task's statusFlag from 20 to 30.
        declare.findViewById(R.id.declare_reach).performClick();
        Intent next = nextStarted(declare);
        assertEquals(PointActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(50, next.getIntExtra("step", 0));
        synchronized (server.store) {
            assertEquals(50, d.step);
            assertEquals(30, d.tasks.get(2).statusFlag);
        }

        // the delivery ordering needs no container number, even on this container truck
        final PointActivity point = start(PointActivity.class, next).get();
        // The list fills asynchronously; three entries means one per task of dispatch 1002.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((android.widget.ListView) point.findViewById(R.id.point_list)).getCount() == 3;
            }
        });
        assertEquals("送货地点排序", text(point, R.id.main_title_point));
        // l1 stays GONE, so the next button can be tapped without filling anything in it.
        assertEquals(View.GONE, point.findViewById(R.id.l1).getVisibility());
        // Confirming the order reaches step 60. The started intent points at the first stop, index
        // "1" with task T100201, and the third task's sendseq follows the listed order, giving 3.
        point.findViewById(R.id.button_point_next).performClick();
        next = nextStarted(point);
        assertEquals(ShowPointActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(60, next.getIntExtra("step", 0));
        assertEquals("1", next.getStringExtra("index"));
        assertEquals("T100201", next.getStringExtra("taskId"));
        synchronized (server.store) {
            assertEquals(60, d.step);
            assertEquals(3, d.tasks.get(2).sendseq);
        }
    }

    @Test
    public void declaringBeforeThePickupsAreDoneIsRefused() throws Exception {
        DeclareActivity declare = open(); // 1002 is still at step 30
        // At step 30 the declaration conflicts with the dispatch state: the app returns to the
        // main screen with the conflict toast, and the step stays 30.
        declare.findViewById(R.id.declare_reach).performClick();
        Intent next = nextStarted(declare);
        assertEquals(MainActivityFirst.class.getName(), next.getComponent().getClassName());
        assertEquals("当前操作与派车单状态冲突", ShadowToast.getTextOfLatestToast());
        assertEquals(30, server.dispatch("1002").step);
    }
}
