/*
 * Tests the app's update check against the versionCode and versionName the seeded server
 * advertises. Each check is triggered from the personal centre and followed by settle(), so the
 * dialog or toast is in place before any assertion. A newer version must be offered and, once
 * accepted, downloaded into update.apk and handed to an install intent. An equal version is
 * reported by a toast only when asked from the centre, while opening the main screen shows neither
 * a toast nor a dialog.
 */
package com.torlarel.www.ceslogistics.Tools;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.SettledTestBase;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;
import com.torlarel.www.ceslogistics.view.PersonalCenterActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SoftUpdateTest extends SettledTestBase {

    private int appVersion() throws Exception {
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    private PersonalCenterActivity checkFromTheCentre() throws Exception {
        loginAs(DRIVER);
        PersonalCenterActivity centre = start(PersonalCenterActivity.class, new Intent()).get();
        centre.findViewById(R.id.check_update_LinearLayout).performClick();
        settle();
        return centre;
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
        // The server advertises one more than the installed code; for example, installed 3 means
        // the server offers 4.
        server.versionCode = appVersion() + 1;
        server.versionName = "1.1";
        PersonalCenterActivity centre = checkFromTheCentre();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.1，是否更新？", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The install intent arrives only after the download, so this waits for it instead of
        // reading the queue once.
        Intent install = nextStarted(centre);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(app.getExternalFilesDir(null), "update.apk");
        assertNotNull(new ZipFile(apk).getEntry("README.txt")); // the file the server serves
    }

    @Test
    public void anUpToDateAppIsToldSoOnlyWhenItAsked() throws Exception {
        server.versionCode = appVersion();
        checkFromTheCentre();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        // Reset so the null below reflects only what the main screen did.
        ShadowToast.reset();
        MainActivityFirst main = start(MainActivityFirst.class, new Intent()).get();
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // The order card being shown confirms the main screen loaded normally instead of stopping
        // at a dialog.
        assertTrue(main.findViewById(R.id.order_id).isShown());
    }
}
