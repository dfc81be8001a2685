/*
 * Tests reporting an event from the floating button of the point and customs screens. The cases
 * are an accident at a pickup point, a truck change at customs that ends the dispatch, an event on
 * a back task, refused pictures and a halted dispatch, and retries after the server was out of
 * reach. openFrom taps the given button, checks that the started intent targets the event screen
 * and opens it. onlyEvent waits until the server has exactly one event and returns it.
 * CustomApplication's static canNot and type are reset after each test so no value carries over.
 */
package com.torlarel.www.ceslogistics.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.errorCode;
import com.torlarel.www.ceslogistics.WordWrapView;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ceslogistics.server.Store.Event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Report an event, opened from the point, customs and back-task screens. */
public class EventActivityTest extends AppTestBase {

    @After
    public void dispatchMayContinue() {
        CustomApplication.canNot = 0;
        CustomApplication.type = 0;
    }

    /** Opens the event screen with the fab of the screen given, as the driver does. */
    private EventActivity openFrom(Activity screen, int fab) throws Exception {
        screen.findViewById(fab).performClick();
        Intent next = nextStarted(screen);
        assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
        return start(EventActivity.class, next).get();
    }

    private ShowPointActivity point(String driver, Intent extras) throws Exception {
        loginAs(driver);
        // Every point screen opened here gets come=2 on top of the extras the caller gives.
        return showPoint(extras.putExtra("come", 2));
    }

    /** Pickup point 2 of dispatch 1002, where the driver is. */
    private ShowPointActivity pickupPoint() throws Exception {
        // Step 30 with index "2" is the second pickup point of 1002.
        return point(DRIVER, new Intent().putExtra("step", 30).putExtra("index", "2").putExtra("dispatchId", "1002"));
    }

    private Event onlyEvent() throws Exception {
        // The report is sent in the background, so the store is polled until the event arrives
        // rather than read at once.
        waitFor(() -> server.events().size() == 1);
        return server.events().get(0);
    }

    @Test
    public void reportsAnAccidentAtAPickupPoint() throws Exception {
        // The last known GPS fix is set before the screens open. The report's coordinate is
        // expected as longitude then latitude: "113.945,22.552".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.552); // at the point's address
        fix.setLongitude(113.945);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ShowPointActivity show = pickupPoint();
        EventActivity event = openFrom(show, R.id.fab_show_point);

        Button accident = (Button) event.findViewById(R.id.jiaotongshigu);
        // The chosen event type is marked by white text, which the other type buttons do not get.
        accident.performClick();
        int white = event.getResources().getColor(R.color.white);
        assertEquals(white, accident.getCurrentTextColor());
        assertTrue(white != ((Button) event.findViewById(R.id.duche)).getCurrentTextColor());
        pick(event, R.id.gridView_event, image("crash.png"));
        ((EditText) event.findViewById(R.id.editText_event)).setText("追尾");
        event.findViewById(R.id.arrive_event).performClick();

        Event sent = onlyEvent();
        // An accident is sent as reportType 3 with type "1"; taskIndex "2" comes from the point's
        // index extra.
        assertEquals(3, sent.reportType);
        assertEquals("1", sent.type);
        assertEquals("2", sent.taskIndex);
        assertEquals("追尾", sent.remark);
        assertEquals("113.945,22.552", sent.coordinate);
        assertEquals("中国深圳市南山区科技园北区12号", sent.address);
        // lengths holds one entry per picture sent, here 1.
        assertEquals(1, sent.lengths.size());
        waitFor(() -> event.isFinishing());
        assertEquals("上报成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTruckChangeFromCustomsNeedsItsPlaceAndTasksAndEndsTheDispatch() throws Exception {
        loginAs(DRIVER);
        // The customs screen is opened at step 40 so its floating button offers the truck change.
        DeclareActivity declare = start(DeclareActivity.class, new Intent().putExtra("come", 2)
                .putExtra("step", 40).putExtra("dispatchId", "1002")).get();
        EventActivity event = openFrom(declare, R.id.fab_declare);
        final WordWrapView tasks = (WordWrapView) event.findViewById(R.id.view_wordwrap);
        // One checkbox per task of dispatch 1002 is added once the task list loads.
        waitFor(() -> tasks.getChildCount() == 3);
        Button submit = (Button) event.findViewById(R.id.arrive_event);
        EditText remark = (EditText) event.findViewById(R.id.editText_event);

        // The checks run in order, each stopping the submit. No event chosen gives a toast. A
        // truck change without a place puts the error on the remark field. A place without any
        // task gives a second toast. The server gets nothing.
        submit.performClick();
        assertEquals("没有选择事件", ShadowToast.getTextOfLatestToast());
        event.findViewById(R.id.need_change).performClick();
        submit.performClick();
        assertEquals(event.getString(R.string.error_field_need_car), String.valueOf(remark.getError()));
        remark.setText("皇岗口岸停车场");
        submit.performClick();
        assertEquals("没有选择任务单", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.events().size());

        ((CheckBox) tasks.getChildAt(0)).setChecked(true);
        ((CheckBox) tasks.getChildAt(2)).setChecked(true);
        submit.performClick();
        Event sent = onlyEvent();
        assertEquals(10, sent.reportType);
        assertEquals("T100201,T100203", sent.taskId);
        assertEquals("皇岗口岸停车场", sent.remark);
        // A truck change ends the dispatch: the server status becomes 50, and the app returns to
        // the main screen with the termination toast.
        assertEquals(50, server.dispatch("1002").status);
        assertEquals(MainActivityFirst.class.getName(), nextStarted(event).getComponent().getClassName());
        assertEquals("上报成功,因为上报因素，所以派车单终止", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEventOnTheWayBackIsReportedForTheBackTask() throws Exception {
        // On the way back the index is empty and the back task id is given instead.
        ShowPointActivity show = point(RETURNING, new Intent().putExtra("step", 90).putExtra("index", "")
                .putExtra("backTask", "T100302").putExtra("dispatchId", "1003"));
        EventActivity event = openFrom(show, R.id.fab_show_point);
        event.findViewById(R.id.duche).performClick();
        event.findViewById(R.id.arrive_event).performClick();
        Event sent = onlyEvent();
        // The event is flagged back and carries the back task id rather than a point index.
        assertTrue(sent.back);
        assertEquals("T100302", sent.taskId);
        assertEquals(1, sent.reportType);
    }

    @Test
    public void refusedPicturesAndAHaltedDispatchAreTold() throws Exception {
        ShowPointActivity show = pickupPoint();
        EventActivity event = openFrom(show, R.id.fab_show_point);
        event.findViewById(R.id.others).performClick();
        // One gif among the pictures refuses the whole report with a format toast. The button
        // stays enabled for another try.
        pick(event, R.id.gridView_event, image("a.png"), image("b.gif"));
        Button submit = (Button) event.findViewById(R.id.arrive_event);
        submit.performClick();
        assertEquals("图片.gif格式不支持请重新选择", ShadowToast.getTextOfLatestToast());
        assertTrue(submit.isEnabled());

        // The dispatch is halted on the server, so the next submit is answered with error 100201.
        // Its message is shown after returning to the main screen, and no event is stored.
        synchronized (server.store) {
            server.dispatch("1002").status = 50;
            server.dispatch("1002").halted = 8;
        }
        // Only a png this time, so the format check passes and the request reaches the server.
        pick(event, R.id.gridView_event, image("a.png"));
        submit.performClick();
        assertEquals(MainActivityFirst.class.getName(), nextStarted(event).getComponent().getClassName());
        assertEquals(errorCode.errMsg(100201), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.events().size());
    }

    @Test
    public void aReportRetriedAfterTheServerWasOutOfReachSendsEveryPictureShown() throws Exception {
        ShowPointActivity show = pickupPoint();
        EventActivity event = openFrom(show, R.id.fab_show_point);
        event.findViewById(R.id.others).performClick();
        pick(event, R.id.gridView_event, image("a.png"), image("b.png"));
        // With the server stopped the submit fails with the communication toast; serverBack
        // restores it for the retry.
        server.stop();
        event.findViewById(R.id.arrive_event).performClick();
        assertEquals("与服务器通讯失败，请稍后重试", nextToast());

        serverBack();
        event.findViewById(R.id.arrive_event).performClick();
        // The retried report carries both pictures still shown, not just a subset.
        assertEquals(2, onlyEvent().lengths.size());
    }

    @Test
    public void anEmptyRunReportThatFailedLeavesTheDriverFreeToArrive() throws Exception {
        ShowPointActivity show = pickupPoint();
        EventActivity event = openFrom(show, R.id.fab_show_point);
        // A failed fankong report does not block the point: after the server is back, arrival
        // still opens the photo screen.
        event.findViewById(R.id.fankong).performClick();
        server.stop();
        event.findViewById(R.id.arrive_event).performClick();
        assertEquals("与服务器通讯失败，请稍后重试", nextToast());

        serverBack();
        show.findViewById(R.id.point_reach).performClick();
        assertEquals(PickUpImgActivity.class.getName(), nextStarted(show).getComponent().getClassName());
    }
}
