package com.torlarel.www.ceslogistics;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import ceslogistics.server.LogisticsServer;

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

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        int port = new URL(MyProperUtil.getProperties(app, "serverLoginUrl").getProperty("serverLoginUrl")).getPort();
        server = LogisticsServer.start(port);
        PackageManager pm = app.getPackageManager();
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @After
    public void stopServer() {
        server.stop();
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

    protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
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
