/*
 * Tests the details screen of a waiting dispatch opened as from the main screen. The list holds a
 * header row, one row per task and a final execute row; row reads any position through the
 * adapter. The first test checks the row contents, the dispatcher dial intent and starting the
 * dispatch. The second changes the status on the server first and expects the start to be refused.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.SettledTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DetailsActivityTest extends SettledTestBase {

    /** Opens the details of a waiting dispatch as the main screen's Details button does (come=1). */
    private DetailsActivity open(String dispatchId) throws Exception {
        loginAs(DRIVER);
        // come=1 is the extra the main screen's Details button passes.
        DetailsActivity details = start(DetailsActivity.class, new Intent().putExtra("come", 1).putExtra("dispatchId", dispatchId)).get();
        // settle lets the asynchronous load finish before the list is read.
        settle();
        return details;
    }

    /** The row the list shows at this position. */
    private static View row(DetailsActivity details, int position) {
        ListView list = details.findViewById(R.id.details_list);
        // A null convertView makes the adapter build a fresh row each call, so a row can be read
        // without the ListView laying it out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsTheTasksDialsTheDispatcherAndStartsTheDispatch() throws Exception {
        DetailsActivity details = open("1001");
        ListView list = details.findViewById(R.id.details_list);
        assertEquals(5, list.getAdapter().getCount()); // header, three tasks, 执行
        View header = row(details, 0);
        assertEquals("1001", text(header, R.id.textView28));
        // The header shows the status with the task count, here 3.
        assertEquals("待执行 (任务数：3)", text(header, R.id.textView30));
        View task = row(details, 2);
        assertEquals("T100102", text(task, R.id.textView9));
        assertEquals("深圳科技园精密制造有限公司", text(task, R.id.textView14));
        assertEquals("孙先生（13900000012）", text(task, R.id.textView18));
        assertEquals("大浪仓库", text(task, R.id.textView24));
        assertEquals("待执行", text(task, R.id.state));

        // Tapping the dispatcher field starts an ACTION_DIAL intent for the dispatcher's number,
        // so nothing is called without the user.
        header.findViewById(R.id.textView35).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:075583000001", dial.getDataString());

        // Position 4 is the execute row after the header and three tasks.
        row(details, 4).findViewById(R.id.details_button_do).performClick();
        Intent next = nextStarted(details);
        assertEquals(PointActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("dispatchId"));
        assertEquals(5, next.getIntExtra("step", 0));
        // Starting the dispatch opens the point screen at step 5 and sets the server status to 30.
        // The execute row then disappears, leaving 4 rows.
        assertEquals(30, server.dispatch("1001").status);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void aDispatchNoLongerWaitingIsNotStartedAgain() throws Exception {
        DetailsActivity details = open("1001");
        synchronized (server.store) {
            // The status is changed behind the screen's back, so the screen still shows the
            // dispatch as waiting.
            server.dispatch("1001").status = 30;
        }
        View button = row(details, 4).findViewById(R.id.details_button_do);
        button.performClick();
        // The button is disabled at the tap, the conflict toast is shown, and no screen is
        // started.
        assertFalse(button.isEnabled());
        assertEquals("当前操作与派车单状态冲突", nextToast());
        assertNull(shadowOf(details).getNextStartedActivity());
    }
}
