package com.torlarel.www.ceslogistics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidong.photopicker.PhotoPickerActivity;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.view.ShowPointActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ceslogistics.server.LogisticsServer;
import ceslogistics.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a freshly seeded server replacement on the port that the app's config.properties names,
 * grants the manifest's permissions, and waits for the app's worker threads through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String DRIVER = "13800000001";
    protected static final String INACTIVE = "13800000002";
    protected static final String RETURNING = "13800000003";
    protected static final String PASSWORD = "123456";

    protected LogisticsServer server;
    protected Application app;
    private int port;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        port = new URL(MyProperUtil.getProperties(app, "serverLoginUrl").getProperty("serverLoginUrl")).getPort();
        server = LogisticsServer.start(port);
        PackageManager pm = app.getPackageManager();
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** After server.stop(), as when the phone lost its connection: the server again, seeded afresh, with its sessions. */
    protected void serverBack() {
        Map<String, Store.Session> sessions = server.store.sessions;
        server = LogisticsServer.start(port);
        synchronized (server.store) {
            server.store.sessions.putAll(sessions);
        }
    }

    /** Logs the driver in at the server as LoginActivity does and stores the session cookie. */
    protected void loginAs(String phone) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("pwd", PASSWORD);
        String[] result = HttpUtils.loginByPost(MyProperUtil.getProperties(app, "serverLoginUrl")
                .getProperty("serverLoginUrl"), params, "utf-8");
        app.getSharedPreferences("loginInfo", 0).edit().putString("cookie", result[2]).commit();
    }

    /** A small picture the picker could hand back: a PNG written into the app's files dir. */
    protected String image(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f.getPath();
    }

    /** Taps a grid's add tile and answers the photo picker it opens with these paths; returns what the picker was handed as selected. */
    protected static List<String> pick(Activity screen, int grid, String... paths) {
        GridView g = (GridView) screen.findViewById(grid);
        g.performItemClick(null, g.getCount() - 1, 0);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        List<String> handed = new ArrayList<String>(picker.getStringArrayListExtra(PhotoPickerActivity.EXTRA_DEFAULT_SELECTED_LIST));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<String>(Arrays.asList(paths))));
        return handed;
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
    }

    /** Opens the point screen with these extras and waits until it shows its point. */
    protected ShowPointActivity showPoint(Intent extras) throws Exception {
        final ShowPointActivity show = start(ShowPointActivity.class, extras).get();
        waitFor(() -> show.findViewById(R.id.point_nav).isEnabled());
        return show;
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static void set(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The error that a field shows, or null. */
    protected static String error(Activity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Taps the button that opens the picture code dialog, waits for the picture and confirms its code (or a wrong one). */
    protected void enterPictureCode(Activity screen, int button, boolean wrong) throws Exception {
        screen.findViewById(button).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.pic_code)).getDrawable() != null);
        ((EditText) dialog.findViewById(R.id.codeText)).setText(server.lastPictureCode() + (wrong ? "0" : ""));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the server. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the activity to start another screen and returns that intent. */
    protected Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Waits for a toast and returns its text. */
    protected String nextToast() throws Exception {
        final int before = ShadowToast.shownToastCount();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > before;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }
}
