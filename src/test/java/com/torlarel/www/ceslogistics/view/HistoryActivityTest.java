/*
 * Tests the history list with its status and time spinners, paging when the list is dragged to its
 * end, and answers that arrive after they stopped being wanted. select changes a spinner without
 * animation and settles. rows renders each adapter row as "id status". openWithTwelveMore adds
 * twelve finished dispatches so the list needs a second page. dragToTheEnd sends a slow touch
 * drag. Holding the server.store lock in the last test delays the server's answers until both
 * requests are made.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.SettledTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ceslogistics.server.Store;
import ceslogistics.server.Store.Dispatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HistoryActivityTest extends SettledTestBase {

    private HistoryActivity open() throws Exception {
        loginAs(DRIVER);
        HistoryActivity history = start(HistoryActivity.class, new Intent()).get();
        settle();
        return history;
    }

    /** Robolectric's one-argument setSelection also calls the listener itself: this takes Android's path alone. */
    private void select(HistoryActivity history, int spinner, int position) throws Exception {
        // Passing false as the animate flag takes the two-argument path, which only the Android
        // framework itself calls the listener from.
        history.<Spinner>findViewById(spinner).setSelection(position, false);
        settle();
    }

    /** "id status" of every row the list holds. */
    private static List<String> rows(HistoryActivity history) {
        ListView list = history.findViewById(R.id.history_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row afresh, so every position can be
            // read whether laid out or not.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.history_orderid) + " " + text(row, R.id.history_order_stats));
        }
        return rows;
    }

    @Test
    public void theStatusAndTimeFiltersChooseTheRows() throws Exception {
        HistoryActivity history = open();
        assertEquals("[1001 待执行, 1002 执行中, 901 完成, 902 完成, 903 取消]", rows(history).toString());
        // Changing the time spinner alone, to position 3, widens the list from 5 to 8 rows.
        select(history, R.id.spinner_his_time, 3); // the time alone, before any status change
        assertEquals(8, rows(history).size());
        // Status position 5 keeps only the finished rows. Time position 0 then narrows them to 901
        // and 902.
        select(history, R.id.spinner_his, 5);
        assertEquals("[901 完成, 902 完成, 904 完成, 906 完成]", rows(history).toString());
        select(history, R.id.spinner_his_time, 0);
        assertEquals("[901 完成, 902 完成]", rows(history).toString());
    }

    /** Twelve more finished last month: 17 rows, pages of 16 here. */
    private HistoryActivity openWithTwelveMore() throws Exception {
        synchronized (server.store) {
            for (int i = 0; i < 12; i++) {
                Dispatch d = new Dispatch();
                // Ids 800 to 811 are created.
                d.id = String.valueOf(800 + i);
                d.driver = DRIVER;
                d.status = 60;
                // Each is 25 days old (25 * 86400 = 2160000 seconds) minus i more seconds, so they
                // are distinct and 811 is the oldest, sorting last.
                d.odate = Store.now() - 25 * 86400 - i;
                server.store.dispatches.put(d.id, d);
            }
        }
        return open();
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        HistoryActivity history = openWithTwelveMore();
        assertEquals(16, rows(history).size());
        dragToTheEnd(history);
        ListView list = history.findViewById(R.id.history_list);
        // The first visible position is taken before the page arrives. Appending the next page
        // must not scroll the list back.
        int first = list.getFirstVisiblePosition();
        assertEquals("正在获取更多数据...", ShadowToast.getTextOfLatestToast());
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lays the rows out
        assertEquals("the rows stay where the driver left them", first, list.getFirstVisiblePosition());
        List<String> rows = rows(history);
        assertEquals(17, rows.size());
        assertEquals("811 完成", rows.get(16));
        // A second drag finds no third page, and the rows stay the same.
        dragToTheEnd(history); // no third page
        settle();
        assertEquals(rows, rows(history));
    }

    @Test
    public void aFilterChosenAfterScrollingDownStartsAtItsTop() throws Exception {
        HistoryActivity history = openWithTwelveMore();
        dragToTheEnd(history);
        settle();
        assertEquals(17, rows(history).size());
        // Changing a filter after scrolling returns to the top with a first page of 16. A drag
        // then loads the remaining 4, giving 20.
        select(history, R.id.spinner_his_time, 3); // 20 rows in six months
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lays the rows out
        ListView list = history.findViewById(R.id.history_list);
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(16, rows(history).size());
        dragToTheEnd(history);
        assertEquals("正在获取更多数据...", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(20, rows(history).size());
    }

    @Test
    public void aPageAskedForTwiceOrUnderAFilterSinceChangedAddsNoRows() throws Exception {
        HistoryActivity history = openWithTwelveMore();
        // The two drags ask for the same page twice before the first answer arrives, yet the rows
        // end at 17 with no duplicates.
        synchronized (server.store) { // the server answers once both are asked
            dragToTheEnd(history);
            dragToTheEnd(history);
        }
        settle();
        assertEquals(17, rows(history).size());

        synchronized (server.store) { // 完成 chosen, then 执行中 before the first answer
            history.<Spinner>findViewById(R.id.spinner_his).setSelection(5, false);
            shadowOf(Looper.getMainLooper()).idle();
            history.<Spinner>findViewById(R.id.spinner_his).setSelection(2, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
        // Only the answer for the later status filter is kept, so the rows show just 1002.
        assertEquals("[1002 执行中]", rows(history).toString());
    }

    /** A slow finger drag from the bottom of the list to past its top, as far as the rows go. */
    private static void dragToTheEnd(HistoryActivity history) {
        ListView list = history.findViewById(R.id.history_list);
        // Down 2 px above the bottom, then 60 moves of 20 px every 100 ms, a 1200 px climb over 6
        // seconds, and the release 1 second later at the same point.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() - 2;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 60; i++) {
            t += 100;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
        }
        t += 1000;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y - 1200, 0));
    }
}
