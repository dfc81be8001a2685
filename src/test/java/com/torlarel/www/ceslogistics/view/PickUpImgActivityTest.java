/*
 * Drives PickUpImgActivity, the arrival screen where photo groups are attached before leaving a
 * point, against dispatch 1002 on the test server. Each test rewrites task statusFlag, sendseq and
 * the dispatch step under the store lock, then opens the screen with the dispatchId, index, step
 * and two extras. It picks images into the grids and taps arrive_over. It then checks the next
 * screen and step, the uploads the server recorded and the stored statuses. The setup resets the
 * static CustomApplication.canNot and logs the driver in.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.TreeMap;

import ceslogistics.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PickUpImgActivityTest extends AppTestBase {

    /**
     * Dispatch 1002 as the server holds it; its fields are changed in place, always inside
     * synchronized (server.store).
     */
    private Store.Dispatch d;

    @Before
    public void driverLoggedIn() {
        CustomApplication.canNot = 0;
        loginAs(DRIVER);
        d = server.dispatch("1002");
    }

    private PickUpImgActivity open(String index, int step, int two) {
        return start(PickUpImgActivity.class, new Intent().putExtra("dispatchId", "1002")
                .putExtra("index", index).putExtra("step", step).putExtra("two", two)).get();
    }

    /** 1002 after customs, its delivery points ordered, arrived at the first (not a warehouse). */
    private void atFirstDelivery() {
        synchronized (server.store) {
            // All three tasks get status 30 and sendseq 1, 2, 3. Task 0 is then raised to 40 and
            // the dispatch put at step 65.
            for (int i = 0; i < 3; i++) {
                d.tasks.get(i).statusFlag = 30;
                d.tasks.get(i).sendseq = i + 1;
            }
            d.tasks.get(0).statusFlag = 40;
            d.step = 65;
        }
    }

    @Test
    public void uploadsFourPhotoGroupsWithTheSignedNoteAndLeaves() throws Exception {
        atFirstDelivery();
        PickUpImgActivity img = open("1", 65, 0);
        // textView63 is visible only where a signed note is required; at the warehouse it is GONE.
        assertEquals(View.VISIBLE, img.findViewById(R.id.textView63).getVisibility());
        img.findViewById(R.id.arrive_over).performClick();
        // Leaving with no photos is refused with a toast.
        assertEquals("签收单附件必须上传", ShadowToast.getTextOfLatestToast());

        String png = image("goods.png");
        pick(img, R.id.gridView, png);
        // The jpg goes to gridView2, the note group; the other three grids get the png.
        pick(img, R.id.gridView2, image("note.jpg"));
        pick(img, R.id.gridView4, png);
        pick(img, R.id.gridView5, png);
        img.findViewById(R.id.arrive_over).performClick();
        Intent next = nextStarted(img);
        assertEquals(ShowPointActivity.class.getName(), next.getComponent().getClassName());
        // Back to ShowPointActivity at step 60 with index 2, the next delivery point.
        assertEquals(60, next.getIntExtra("step", 0));
        assertEquals("2", next.getStringExtra("index"));

        // The TreeMap sorts by group, so the string below does not depend on upload order.
        TreeMap<String, String> groups = new TreeMap<String, String>();
        for (Store.Upload u : server.uploads()) {
            assertEquals("T100201", u.taskId);
            groups.put(u.group, u.types.toString());
        }
        // One upload per group, each with a single file type. Group 21 holds the jpg picked into
        // gridView2.
        assertEquals("{20=[png], 21=[jpg], 22=[png], 99=[png]}", groups.toString());
        synchronized (server.store) {
            // Leaving moves task 0 from 40 to 50 and the dispatch from 65 to 60.
            assertEquals(50, d.tasks.get(0).statusFlag);
            assertEquals(60, d.step);
        }
    }

    private Intent leave(String index) throws Exception {
        // Step 35 with nothing picked: the leave relies on no photo being required here.
        PickUpImgActivity img = open(index, 35, 0);
        img.findViewById(R.id.arrive_over).performClick();
        return nextStarted(img);
    }

    /** Puts 1002 at the given pickup point (arrived), the earlier ones left. */
    private void atPickup(int seq, boolean customs) {
        synchronized (server.store) {
            // Earlier tasks become 20 and the one at seq becomes 10. For example, atPickup(2,
            // true) sets task 0 to 20 and task 1 to 10 and leaves task 2 unchanged.
            for (int i = 0; i < seq - 1; i++) d.tasks.get(i).statusFlag = 20;
            d.tasks.get(seq - 1).statusFlag = 10;
            d.customs = customs;
            d.step = 35;
        }
    }

    @Test
    public void theNextTaskStepChoosesTheNextScreen() throws Exception {
        atPickup(2, true);
        // Pickup 2 left with a third still to go gives ShowPointActivity at step 30, index 3.
        Intent next = leave("2");
        assertEquals(ShowPointActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(30, next.getIntExtra("step", 0));
        assertEquals("3", next.getStringExtra("index"));

        atPickup(3, true);
        next = leave("3");
        // Leaving the last pickup with customs gives DeclareActivity at step 40. In the next case,
        // without customs, it gives PointActivity at step 50, where the deliveries are ordered.
        assertEquals(DeclareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(40, next.getIntExtra("step", 0));

        atPickup(3, false);
        next = leave("3");
        assertEquals(PointActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(50, next.getIntExtra("step", 0));
        assertEquals("1002", next.getStringExtra("dispatchId"));
    }

    @Test
    public void theLastDeliveryAtAWarehouseNeedsNoNoteAndFinishesTheDispatch() throws Exception {
        synchronized (server.store) {
            // Tasks 0 and 2 are delivered (50). Task 1 is the last delivery, sendseq 3, still at
            // 30.
            d.tasks.get(0).statusFlag = d.tasks.get(2).statusFlag = 50;
            d.tasks.get(0).sendseq = 1;
            d.tasks.get(2).sendseq = 2;
            d.tasks.get(1).statusFlag = 30; // goes to the warehouse 落马洲仓
            d.tasks.get(1).sendseq = 3;
            d.step = 60;
        }
        ShowPointActivity show = showPoint(new Intent().putExtra("dispatchId", "1002").putExtra("step", 60).putExtra("index", "3"));
        show.findViewById(R.id.point_reach).performClick();
        Intent arrived = nextStarted(show);
        // Reaching the warehouse sends two=1 and step 65 to the arrival screen.
        assertEquals(1, arrived.getIntExtra("two", 0));
        assertEquals(65, arrived.getIntExtra("step", 0));

        PickUpImgActivity img = start(PickUpImgActivity.class, arrived).get();
        // No note group is shown, so the leave goes through with nothing picked.
        assertEquals(View.GONE, img.findViewById(R.id.textView63).getVisibility());
        img.findViewById(R.id.arrive_over).performClick();
        Intent next = nextStarted(img);
        assertEquals(MainActivityFirst.class.getName(), next.getComponent().getClassName());
        assertEquals("派车单1002已经完成", ShadowToast.getTextOfLatestToast());
        synchronized (server.store) {
            // The dispatch ends with status 60 and step 100.
            assertEquals(60, d.status);
            assertEquals(100, d.step);
        }
    }

    @Test
    public void aNextStepWithNoScreenOfItsOwnReturnsToMyDispatches() throws Exception {
        synchronized (server.store) { // the last delivery, at the warehouse, with goods to take back: step 90
            // Task 0 is done, task 1 (sendseq 2) is the point reached at 40, and task 2 stays at
            // 20 with back set.
            d.tasks.get(0).statusFlag = 50;
            d.tasks.get(0).sendseq = 1;
            d.tasks.get(1).statusFlag = 40;
            d.tasks.get(1).sendseq = 2;
            d.tasks.get(2).statusFlag = 20;
            d.tasks.get(2).back = true;
            d.step = 65;
        }
        PickUpImgActivity img = open("2", 65, 1);
        img.findViewById(R.id.arrive_over).performClick();
        // Step 90 has no screen of its own, so the leave returns to MainActivityFirst while the
        // server records 90.
        assertEquals(MainActivityFirst.class.getName(), nextStarted(img).getComponent().getClassName());
        assertEquals(90, server.dispatch("1002").step);
    }

    @Test
    public void onlyJpgJpegAndPngAreAccepted() throws Exception {
        atPickup(2, true);
        PickUpImgActivity img = open("2", 35, 0);
        String gif = image("truck.gif");
        // A jpeg and a gif in the same group: the gif alone blocks the whole leave.
        pick(img, R.id.gridView, image("a.jpeg"), gif);
        View leave = img.findViewById(R.id.arrive_over);
        leave.performClick();
        assertEquals("图片.gif格式不支持请重新选择", ShadowToast.getTextOfLatestToast());
        // Nothing reached the server and task 1 stays at 10. The leave button is enabled and
        // visible and the progress bar hidden, so the screen is ready for another try.
        assertTrue(server.uploads().isEmpty());
        synchronized (server.store) {
            assertEquals(10, d.tasks.get(1).statusFlag);
        }
        assertTrue(leave.isEnabled() && leave.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, img.findViewById(R.id.progressBar_pic).getVisibility());
    }

    @Test
    public void eachGroupsPickerIsHandedThatGroupsPictures() throws Exception {
        atPickup(2, true);
        PickUpImgActivity img = open("2", 35, 0);
        pick(img, R.id.gridView4, image("bill.png"));
        // pick returns what the gridView picker was handed: the single entry shown, not the
        // picture picked into gridView4.
        assertEquals(Arrays.asList("000000"), pick(img, R.id.gridView, image("goods.png")));
    }

    @Test
    public void aLeaveRetriedAfterTheServerWasOutOfReachSendsEveryPictureShown() throws Exception {
        atPickup(2, true);
        PickUpImgActivity img = open("2", 35, 0);
        pick(img, R.id.gridView, image("a.png"), image("b.png"));
        // With the server stopped, the leave fails with a toast and the two pictures stay in the
        // grid.
        server.stop();
        img.findViewById(R.id.arrive_over).performClick();
        assertEquals("与服务器通讯失败，请稍后重试", nextToast());
        assertEquals(3, ((GridView) img.findViewById(R.id.gridView)).getCount()); // and the add tile

        serverBack();
        // Once the server is back, d is read from it again and the pickup state set again before
        // the retry.
        d = server.dispatch("1002");
        atPickup(2, true);
        img.findViewById(R.id.arrive_over).performClick();
        nextStarted(img);
        // The retry sends both pictures that were still shown.
        assertEquals(2, server.uploads().get(0).count());
    }

    @Test
    public void emptyOrOversizedNotesAreLeftOutAndTheLeaveIsRefused() throws Exception {
        atFirstDelivery();
        PickUpImgActivity img = open("1", 65, 0);
        File empty = new File(img.getFilesDir(), "empty.png");
        empty.createNewFile();
        File big = new File(img.getFilesDir(), "big.png"); // 11 MB, over FileSizeUtil's 10000 KB bound
        RandomAccessFile raf = new RandomAccessFile(big, "rw");
        // 11L << 20 = 11 × 1,048,576 = 11,534,336 bytes.
        raf.setLength(11L << 20);
        raf.close();
        // Both notes are dropped before sending: one has zero bytes and the other exceeds the size
        // bound.
        pick(img, R.id.gridView2, empty.getPath(), big.getPath());
        img.findViewById(R.id.arrive_over).performClick();

        assertEquals("送货签收单必须上传", nextToast());
        // An upload still goes out, with no files, but the leave is refused: task 0 stays at 40
        // and the dispatch at 65.
        assertEquals(1, server.uploads().size());
        assertEquals(0, server.uploads().get(0).count());
        synchronized (server.store) {
            assertEquals(40, d.tasks.get(0).statusFlag);
            assertEquals(65, d.step);
        }
    }
}
