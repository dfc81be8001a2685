/*
 * Drives a returning driver through both back tasks of dispatch 1003 and checks each screen,
 * intent extra and server record along the way. arriveAt checks the intent it is given, opens the
 * point screen, taps arrival and opens the photo screen. The test calls it twice: the intent
 * started by finishing the first back task becomes the input for the second. Reads of the server's
 * store are made while holding the server.store lock, as in the other tests here.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.widget.Button;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ceslogistics.server.Store;

import static org.junit.Assert.assertEquals;

/** Returning goods to the factory: dispatch 1003 of 13800000003 is at step 90 with two back tasks. */
public class BackTaskTest extends AppTestBase {

    /** Goes to the back task the intent names, arrives, and returns the photo screen it opens. */
    private PickUpImgActivity arriveAt(Intent intent, String taskId, String shipper) throws Exception {
        assertEquals(taskId, intent.getStringExtra("backTask"));
        assertEquals(90, intent.getIntExtra("step", 0));
        ShowPointActivity show = showPoint(intent);
        assertEquals("返厂", text(show, R.id.main_title_show_point));
        assertEquals(taskId, text(show, R.id.pick_text_show));
        assertEquals(shipper, text(show, R.id.textView45));
        // Tapping arrival moves the back task from step 90 to step 95 in the started intent, and
        // the server sets the task's statusFlag to 55.
        show.findViewById(R.id.point_reach).performClick();
        Intent arrived = nextStarted(show);
        assertEquals(taskId, arrived.getStringExtra("backTask"));
        assertEquals(95, arrived.getIntExtra("step", 0));
        synchronized (server.store) {
            assertEquals(55, server.dispatch("1003").task(taskId).statusFlag);
        }
        PickUpImgActivity img = start(PickUpImgActivity.class, arrived).get();
        assertEquals("返厂完毕", ((Button) img.findViewById(R.id.arrive_over)).getText().toString());
        return img;
    }

    @Test
    public void returnsEachBackTaskAndThenTheDispatchIsDone() throws Exception {
        // canNot is a static on CustomApplication, so it is reset here; otherwise a value left by
        // an earlier test would carry into this one.
        CustomApplication.canNot = 0;
        loginAs(RETURNING);
        PickUpImgActivity img = arriveAt(new Intent().putExtra("dispatchId", "1003").putExtra("step", 90)
                .putExtra("backTask", "T100302"), "T100302", "深圳科技园精密制造有限公司");
        // Exactly one picture is picked, which is why the upload checked below must report a count
        // of 1.
        pick(img, R.id.gridView, image("goods.png"));
        img.findViewById(R.id.arrive_over).performClick();
        Intent next = nextStarted(img);
        assertEquals(ShowPointActivity.class.getName(), next.getComponent().getClassName());
        Store.Upload up = server.uploads().get(0);
        // The four fields are joined with spaces into one string, so a single assert checks task
        // id, group 20, picture count and back flag together.
        assertEquals("T100302 20 1 true", up.taskId + " " + up.group + " " + up.count() + " " + up.back);

        // The second back task is reached only through the intent that finishing the first one
        // started; no picture is picked for it.
        img = arriveAt(next, "T100303", "东莞长安五金制品厂");
        img.findViewById(R.id.arrive_over).performClick();
        next = nextStarted(img);
        // Finishing the last back task leads to the main screen with the toast that dispatch 1003
        // is complete, and sets both the task's statusFlag and the dispatch status to 60.
        assertEquals(MainActivityFirst.class.getName(), next.getComponent().getClassName());
        assertEquals("派车单1003已经完成", ShadowToast.getTextOfLatestToast());
        Store.Dispatch d = server.dispatch("1003");
        synchronized (server.store) {
            assertEquals(60, d.task("T100303").statusFlag);
            assertEquals(60, d.status);
        }
    }
}
