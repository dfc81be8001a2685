/*
 * Tests the notice screen a push opens: which text it shows for each from and msgtype, and where
 * its positive button leads. notice builds the extras, text reads the latest dialog's message, and
 * confirmed taps the positive button and checks which screen was started. The destination depends
 * on the from value, the logged-in driver, the dispatch's state, servetypes and the static
 * CustomApplication.type, which is reset along with back after each test.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notice a push opens, its text and where confirming it leads. */
public class JumpActivityTest extends AppTestBase {

    @After
    public void leaveTheScreens() {
        CustomApplication.type = 0;
        CustomApplication.setBack(0);
    }

    /** Opens the notice as PushCesReceiver does. */
    private JumpActivity notice(int from, int msgtype, String basecode) {
        // tid T1 and basecode fill the standard texts, while ContentText is what from 11 shows as
        // it stands.
        return start(JumpActivity.class, new Intent().putExtra("from", from).putExtra("msgtype", msgtype)
                .putExtra("needjump", 1).putExtra("tid", "T1").putExtra("basecode", basecode)
                .putExtra("ContentText", "明早八点前到厂")).get();
    }

    private String text() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Intent confirmed(JumpActivity jump, Class<?> next) throws Exception {
        confirm();
        Intent started = nextStarted(jump);
        assertEquals(next.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void theNoticeTellsWhatHappenedToTheTask() {
        // The basecode is appended in parentheses only when it is not empty, as the msgtype 35 and
        // 130 cases show.
        notice(8, 0, "B2");
        assertEquals("任务单T1被删除 (综合单号：B2)", text());
        notice(7, 30, "B2");
        assertEquals("任务单T1商品被修改，需要返厂加减货 (综合单号：B2)", text());
        notice(7, 35, "");
        assertEquals("任务单T1漏装，需要返厂补货", text());
        notice(9, 60, "B2");
        assertEquals("任务单T1提货时间或地址被修改，请重新排序 (综合单号：B2)", text());
        notice(9, 130, "");
        assertEquals("派车单有加单，请重新排序", text());
        notice(10, 50, "B2");
        assertEquals("任务单T1有商品被修改 (综合单号：B2)", text());
        notice(11, 150, "B2");
        assertEquals("明早八点前到厂", text());
    }

    @Test
    public void confirmingLeadsWhereTheDispatchNowStands() throws Exception {
        // From 8 leads to the main screen.
        confirmed(notice(8, 140, "B2"), MainActivityFirst.class);
        // From 10 only closes the notice and starts no screen.
        JumpActivity changed = notice(10, 50, "B2");
        confirm();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed.isFinishing());
        assertNull(shadowOf(changed).getNextStartedActivity());

        CustomApplication.type = 2;
        loginAs(RETURNING);
        // With type 2 and the returning driver, from 7 resumes the back task at step 90 for
        // dispatch 1003 and sets back to 1.
        Intent back = confirmed(notice(7, 20, "B2"), ShowPointActivity.class);
        assertEquals(90, back.getIntExtra("step", 0));
        assertEquals("T100302", back.getStringExtra("backTask"));
        assertEquals("1003", back.getStringExtra("dispatchId"));
        assertEquals(1, CustomApplication.getBack());

        synchronized (server.store) {
            // Once the dispatch is finished, the same notice leads to the main screen with a
            // completed toast instead.
            server.dispatch("1003").status = 60;
        }
        confirmed(notice(7, 20, "B2"), MainActivityFirst.class);
        assertEquals("派车单已经完成", ShadowToast.getTextOfLatestToast());

        loginAs(DRIVER);
        // For DRIVER, from 9 reopens the ordering screen of 1002 at step 20.
        Intent order = confirmed(notice(9, 10, "B2"), PointActivity.class);
        assertEquals("1002", order.getStringExtra("dispatchId"));
        assertEquals(20, order.getIntExtra("step", 0));
    }

    @Test
    public void aServiceType70DispatchPastItsPickupsReturnsToTheMainScreenAlone() throws Exception {
        // servetypes 70 together with type 6 sends both the from 7 and the from 9 notice straight
        // to the main screen.
        synchronized (server.store) {
            server.dispatch("1002").servetypes = 70;
        }
        loginAs(DRIVER);
        CustomApplication.type = 6;
        JumpActivity back = notice(7, 20, "B2");
        confirmed(back, MainActivityFirst.class);
        // After the main screen intent is taken, nothing else was started, so no second screen
        // follows it.
        assertNull(shadowOf(back).getNextStartedActivity());
        JumpActivity order = notice(9, 10, "B2");
        confirmed(order, MainActivityFirst.class);
        assertNull(shadowOf(order).getNextStartedActivity());
    }
}
