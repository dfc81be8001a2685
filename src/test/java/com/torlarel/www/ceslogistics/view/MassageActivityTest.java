/*
 * Fills msg_table in massage_content.db directly, with two rows for DRIVER and one for RETURNING.
 * It then checks that MassageActivity, after setUin(DRIVER), lists only DRIVER's rows with the
 * later time first.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.SettledTestBase;
import com.torlarel.www.ceslogistics.Tools.DatabaseHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MassageActivityTest extends SettledTestBase {

    @Test
    public void showsTheDriversOwnMessagesNewestFirst() throws Exception {
        SQLiteDatabase db = new DatabaseHelper(app, "massage_content.db", null, 1).getWritableDatabase();
        String insert = "insert into msg_table (uin, title, content, time) values(?, ?, ?, ?)"; // as PushCesReceiver stores a push
        db.execSQL(insert, new String[]{DRIVER, "新派车单", "派车单1001已派给您", "2026-01-02 08:00:00"});
        // The other user's row falls between DRIVER's two rows in time, so a list that ignored uin
        // would show it second.
        db.execSQL(insert, new String[]{RETURNING, "他人消息", "不应显示", "2026-01-02 09:00:00"});
        db.execSQL(insert, new String[]{DRIVER, "地址变更", "任务T100202提货地点已变更", "2026-01-03 10:30:00"});
        ((CustomApplication) app).setUin(DRIVER);

        MassageActivity messages = start(MassageActivity.class, new Intent()).get();
        ListView list = messages.findViewById(R.id.msg_list);
        // 2 rather than 3: the row whose uin is RETURNING is left out.
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 holds the latest DRIVER row, so the ordering is newest first.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("地址变更", text(newest, R.id.msg_item_title));
        assertEquals("任务T100202提货地点已变更", text(newest, R.id.msg_item_content));
        assertEquals("2026-01-03 10:30:00", text(newest, R.id.msg_item_time));
        // Position 1 is the earlier DRIVER row.
        assertEquals("新派车单", text(list.getAdapter().getView(1, null, list), R.id.msg_item_title));
    }
}
