/*
 * Tests the driver's main screen against the seeded server: its header and two dispatch cards,
 * where "continue" leads for each step, what a refresh shows as dispatches change state, the
 * drawer, the back dialog, and an ended session. open() logs in, starts the screen and settles, so
 * each check sees the server's reply already applied. Tests move dispatches between states by
 * editing the server's store, then pull to refresh. click() pops the next queued activity start,
 * which the assertions inspect for screen class and extras.
 */
package com.torlarel.www.ceslogistics.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.SettledTestBase;
import com.torlarel.www.ceslogistics.Service.protectService;
import com.torlarel.www.ceslogistics.view.DeclareActivity;
import com.torlarel.www.ceslogistics.view.DetailsActivity;
import com.torlarel.www.ceslogistics.view.HistoryActivity;
import com.torlarel.www.ceslogistics.view.LoginActivity;
import com.torlarel.www.ceslogistics.view.MassageActivity;
import com.torlarel.www.ceslogistics.view.PersonalCenterActivity;
import com.torlarel.www.ceslogistics.view.PickUpImgActivity;
import com.torlarel.www.ceslogistics.view.PointActivity;
import com.torlarel.www.ceslogistics.view.ShowPointActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import ceslogistics.server.Store.Dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityFirstTest extends SettledTestBase {

    private MainActivityFirst open(String phone) throws Exception {
        loginAs(phone);
        ((CustomApplication) app).setUin(phone);
        MainActivityFirst main = start(MainActivityFirst.class, new Intent().putExtra("serverReStr", "{\"errno\":0}")).get();
        settle();
        return main;
    }

    private Intent click(MainActivityFirst main, int button) {
        main.findViewById(button).performClick();
        // This returns the oldest queued start, or null; a start left over from an earlier action
        // would be returned before the click's own.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Pulls the list down: the layout hands the gesture to the screen's refresh listener. */
    private void pullToRefresh(MainActivityFirst main) throws Exception {
        // The private mListener field of SwipeRefreshLayout is read by reflection and its
        // onRefresh called directly, so a rename of that field in the support library breaks this
        // helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.id_swipe_ly))).onRefresh();
        settle();
    }

    private void setStep(String id, int status, int step) {
        // Status and step change together while the store's monitor is held.
        synchronized (server.store) {
            Dispatch d = server.dispatch(id);
            d.status = status;
            d.step = step;
        }
    }

    private static void assertStarted(Class<?> screen, String dispatchId, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(dispatchId, started.getStringExtra("dispatchId"));
    }

    @Test
    public void showsTheDriverAndBothCardsAndContinuesTheRunningDispatch() throws Exception {
        MainActivityFirst main = open(DRIVER);
        View header = main.findViewById(R.id.nav_view);
        assertEquals("张伟", text(header, R.id.real_name));
        assertEquals(DRIVER, text(header, R.id.user_account_phone));
        assertEquals("1002", text(main, R.id.order_id));
        assertEquals("陈调度 (075583000001)", text(main, R.id.dispatcher_name));
        assertEquals("1001", text(main, R.id.order_id_new));
        assertEquals(View.VISIBLE, main.findViewById(R.id.executing_new).getVisibility());

        // The seeded running dispatch 1002 continues to ShowPointActivity with index "2" and step
        // 30.
        Intent next = click(main, R.id.continue_button);
        assertStarted(ShowPointActivity.class, "1002", next);
        assertEquals("2", next.getStringExtra("index"));
        assertEquals(30, next.getIntExtra("step", 0));
        assertStarted(DetailsActivity.class, "1002", click(main, R.id.details_click_but));
        assertStarted(DetailsActivity.class, "1001", click(main, R.id.click_but_new));
        // Opening the main screen also queued the protectService start.
        assertEquals(protectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void continueFollowsTheStepAfterEachRefresh() throws Exception {
        CustomApplication.taskIdIndex = ""; // as the app starts
        MainActivityFirst main = open(DRIVER);
        // Pairs by position: step 40 opens DeclareActivity, 50 PointActivity, 35 PickUpImgActivity
        // and 10 PointActivity, each read after a refresh.
        Class<?>[] screens = {DeclareActivity.class, PointActivity.class, PickUpImgActivity.class, PointActivity.class};
        int[] steps = {40, 50, 35, 10};
        Intent next = null;
        for (int i = 0; i < steps.length; i++) {
            setStep("1002", 30, steps[i]);
            pullToRefresh(main);
            next = click(main, R.id.continue_button);
            assertStarted(screens[i], "1002", next);
            assertEquals(steps[i], next.getIntExtra("step", 0));
            if (steps[i] == 35) { // the pickup point whose pushes PushCesReceiver routes
                assertEquals(next.getStringExtra("index"), CustomApplication.taskIdIndex);
            }
        }
        // This needNum comes from the last start in the loop, the step 10 one.
        assertEquals(1, next.getIntExtra("needNum", 0)); // truck 170 carries a container: numbers needed
        synchronized (server.store) {
            server.dispatch("1002").trucktype = 100; // one without
        }
        pullToRefresh(main);
        // The default of -1 makes a missing extra fail instead of reading as 0.
        assertEquals(0, click(main, R.id.continue_button).getIntExtra("needNum", -1));

        // RETURNING's dispatch 1003 continues to ShowPointActivity with backTask T100302 and sets
        // getBack() to 1.
        MainActivityFirst returning = open(RETURNING);
        next = click(returning, R.id.continue_button);
        assertStarted(ShowPointActivity.class, "1003", next);
        assertEquals("T100302", next.getStringExtra("backTask"));
        assertEquals(1, CustomApplication.getBack());
        synchronized (server.store) { // a waiting dispatch beside it: the two-card branch
            server.dispatch("1001").driver = RETURNING;
        }
        MainActivityFirst both = open(RETURNING);
        assertEquals("1001", text(both, R.id.order_id_new));
        assertEquals("T100302", click(both, R.id.continue_button).getStringExtra("backTask"));
    }

    @Test
    public void refreshShowsAWaitingDispatchAloneAndThenNone() throws Exception {
        MainActivityFirst main = open(DRIVER);
        // With 1002 at status 60 and step 100, only the waiting 1001 remains: it moves into the
        // first card, continue and the second card are gone, and its details open with come 1.
        setStep("1002", 60, 100);
        pullToRefresh(main);
        assertEquals("1001", text(main, R.id.order_id));
        assertEquals(View.GONE, main.findViewById(R.id.continue_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.executing_new).getVisibility());
        Intent details = click(main, R.id.details_click_but);
        assertStarted(DetailsActivity.class, "1001", details);
        assertEquals(1, details.getIntExtra("come", 0));

        // Once 1001 is also at status 40, neither card is shown and textView62 appears instead.
        setStep("1001", 40, 10);
        pullToRefresh(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView62).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.executing).getVisibility());
    }

    @Test
    public void drawerOpensTheOtherScreensAndBackAsksBeforeLeaving() throws Exception {
        MainActivityFirst main = open(DRIVER);
        int[] items = {R.id.nav_history_order, R.id.nav_manage, R.id.message_item};
        Class<?>[] screens = {HistoryActivity.class, PersonalCenterActivity.class, MassageActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each menu item is run by id, and the start it queues is popped and checked in order.
            main.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Back asks first: the negative button starts nothing, and the positive one starts an
        // intent with the HOME category.
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void anEndedSessionWipesTheLoginAndReturnsToLogin() throws Exception {
        // Without loginAs the server holds no session for this cookie, which makes the screen's
        // first request fail its session check.
        app.getSharedPreferences("loginInfo", 0).edit().putString("cookie", "sid=gone;").putString("accountSP", DRIVER).commit();
        MainActivityFirst main = start(MainActivityFirst.class, new Intent()).get();
        // The return to login is awaited; it carries noAuto 1, the loginInfo preferences end up
        // empty, and the main screen is finishing.
        Intent next = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("noAuto", 0));
        assertTrue(app.getSharedPreferences("loginInfo", 0).getAll().isEmpty());
        assertTrue(main.isFinishing());
    }
}
