/*
 * Tests PointActivity, where the driver orders a dispatch's points by dragging rows of a
 * CanDragListView and confirms with button_point_next. The open helper starts the screen and, when
 * rows are expected, waits until the adapter holds that many, then idles the main looper so the
 * rows have positions for drag to aim at. Confirming saves the container and seal numbers and
 * writes pickseq 1, 2, 3 in the new order. The next screen is ShowPointActivity for the first
 * point not yet left. Opening at a step that conflicts with the dispatch returns to
 * MainActivityFirst.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.CanDragListView;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import ceslogistics.server.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PointActivityTest extends AppTestBase {

    @Before
    public void driverLoggedIn() {
        // canNot is static on CustomApplication, so it is set back to 0 before each test.
        CustomApplication.canNot = 0;
        loginAs(DRIVER);
    }

    private PointActivity open(String dispatchId, int step, final int rows) throws Exception {
        final PointActivity point = start(PointActivity.class, new Intent()
                .putExtra("dispatchId", dispatchId).putExtra("step", step)).get();
        // rows 0 skips the wait, for screens expected to leave at once.
        if (rows > 0) {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list(point).getAdapter() != null && list(point).getAdapter().getCount() == rows;
                }
            });
            // drag uses getChildAt and the row's top and bottom, which only exist once the rows
            // are laid out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lays the rows out
        }
        return point;
    }

    private static CanDragListView list(PointActivity point) {
        return (CanDragListView) point.findViewById(R.id.point_list);
    }

    /** Long-presses row from and moves the finger onto row to, as the driver drags a row. */
    private static void drag(CanDragListView list, int from, int to) {
        View row = list.getChildAt(from), target = list.getChildAt(to);
        // The long press starts the drag on row from, passing from as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, row, from, from);
        long now = SystemClock.uptimeMillis();
        // Vertical centre of the target row; for example, top 100 and bottom 200 give y 150.
        float y = (target.getTop() + target.getBottom()) / 2f;
        // A move to y and then an up at the same y drop the dragged row onto the target.
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
    }

    private static String row(CanDragListView list, int i) {
        // Adapter items are maps, and orderID holds the task id shown in the row.
        return (String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("orderID");
    }

    @Test
    public void ordersPickupPointsWithContainerAndOpensTheFirst() throws Exception {
        Store.Dispatch d = server.dispatch("1001");
        synchronized (server.store) {
            d.status = 30; // started by the driver, still at step 10
        }
        PointActivity point = open("1001", 10, 3);
        CanDragListView list = list(point);
        // l1 is visible when pickup points are ordered from step 10.
        assertEquals(View.VISIBLE, point.findViewById(R.id.l1).getVisibility());

        assertEquals("T100101", ((TextView) list.getChildAt(0).findViewById(R.id.point_item_orderid)).getText());
        // Dragging row 1 onto row 0 swaps the first two tasks.
        drag(list, 1, 0);
        assertEquals("T100102", row(list, 0));
        assertEquals("T100101", row(list, 1));

        point.findViewById(R.id.button_point_next).performClick();
        // With both inputs empty, the click is refused with a toast and d.step stays 10.
        assertEquals("柜号或者封条号必须填写", ShadowToast.getTextOfLatestToast());
        assertEquals(10, d.step);

        ((EditText) point.findViewById(R.id.editText3)).setText("CSQU3054383");
        ((EditText) point.findViewById(R.id.editText4)).setText("SN001");
        point.findViewById(R.id.button_point_next).performClick();
        Intent next = nextStarted(point);
        assertEquals(ShowPointActivity.class.getName(), next.getComponent().getClassName());
        // Index 1 and T100102, the row now on top.
        assertEquals("1", next.getStringExtra("index"));
        assertEquals("T100102", next.getStringExtra("taskId"));
        assertEquals(30, next.getIntExtra("step", 0));
        assertEquals("1001", next.getStringExtra("dispatchId"));
        synchronized (server.store) {
            assertEquals(30, d.step);
            assertEquals("CSQU3054383", d.cid);
            assertEquals("SN001", d.sealNo);
            // pickseq follows the dragged order; T100103, which was not moved, stays 3.
            assertEquals(1, d.task("T100102").pickseq);
            assertEquals(2, d.task("T100101").pickseq);
            assertEquals(3, d.task("T100103").pickseq);
        }
    }

    @Test
    public void leftPointsAreNotOfferedAndTheOrderGoesOnFromThem() throws Exception {
        // 1002 is at step 30 with its first pickup point left; the driver reorders the rest
        PointActivity point = open("1002", 20, 2);
        CanDragListView list = list(point);
        // The inputs come pre-filled with the container and seal numbers already stored on 1002.
        assertEquals("TGHU1234567", ((EditText) point.findViewById(R.id.editText3)).getText().toString());
        assertEquals("SL778899", ((EditText) point.findViewById(R.id.editText4)).getText().toString());
        // Only two rows are shown: T100201, already left, is not offered, and T100202 is first.
        assertEquals("T100202", row(list, 0));
        drag(list, 1, 0);

        point.findViewById(R.id.button_point_next).performClick();
        Intent next = nextStarted(point);
        assertEquals(ShowPointActivity.class.getName(), next.getComponent().getClassName());
        // Index 2, because one pickup is already behind; T100203, dragged to the top, is next.
        assertEquals("2", next.getStringExtra("index"));
        assertEquals("T100203", next.getStringExtra("taskId"));
        Store.Dispatch d = server.dispatch("1002");
        synchronized (server.store) {
            // T100201 keeps pickseq 1, and the two reordered tasks take 2 and 3 after it.
            assertEquals(1, d.task("T100201").pickseq);
            assertEquals(2, d.task("T100203").pickseq);
            assertEquals(3, d.task("T100202").pickseq);
        }
    }

    @Test
    public void orderingOutOfStepIsRefusedAndReturnsToMyDispatches() throws Exception {
        // 1002 still has pickup points to go: its delivery points can't be ordered yet
        PointActivity point = open("1002", 50, 0);
        // Step 50 orders deliveries, which 1002 cannot do yet. The screen shows a toast, starts
        // MainActivityFirst and leaves the server step at 30.
        Intent next = nextStarted(point);
        assertEquals(MainActivityFirst.class.getName(), next.getComponent().getClassName());
        assertEquals("当前操作与派车单状态冲突", ShadowToast.getTextOfLatestToast());
        assertEquals(30, server.dispatch("1002").step);
    }
}
