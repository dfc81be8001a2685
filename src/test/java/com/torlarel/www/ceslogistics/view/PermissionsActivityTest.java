/*
 * Tests PermissionsActivity, which reads lackPermissionList, requests those permissions and
 * finishes with RESULT_OK and a data_return code. The code is -2 when all are granted, 1 in the
 * denial case here and -1 on back. A denial also sets the static LoginActivity.permissionRefused
 * to 1, so it is reset after each test. The last test checks that
 * PermissionsChecker.lacksPermissions returns only the permissions still denied.
 */
package com.torlarel.www.ceslogistics.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.Tools.PermissionsChecker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionsActivityTest extends AppTestBase {
    /**
     * assertArrayEquals compares order as well as content, so this is the order in which the
     * permissions must be requested.
     */
    private static final String[] LACKING = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @After
    public void resetPermissionFlag() {
        LoginActivity.permissionRefused = 0;
    }

    @Test
    public void requestsTheMissingPermissionsAndAnswersGranted() {
        PermissionsActivity screen = open();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(LACKING, asked.requestedPermissions);

        // No system dialog runs here, so the result callback is called with the request code the
        // activity used.
        screen.onRequestPermissionsResult(asked.requestCode, LACKING, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(-2, answer(screen));
    }

    @Test
    public void answersTheFirstDeniedPermissionOrBack() {
        PermissionsActivity screen = open();
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        // The second permission is denied, so the answer is 1 and permissionRefused becomes 1.
        screen.onRequestPermissionsResult(code, LACKING, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals(1, answer(screen));
        assertEquals("LoginActivity then shows its exit dialog", 1, LoginActivity.permissionRefused);

        PermissionsActivity back = open();
        // Leaving with back gives no permission answer and finishes with -1.
        back.onBackPressed();
        assertEquals(-1, answer(back));
    }

    @Test
    public void aSecondCheckListsOnlyWhatIsStillMissing() {
        shadowOf(app).denyPermissions(LACKING);
        PermissionsChecker checker = new PermissionsChecker(app);
        assertEquals(Arrays.asList(LACKING), checker.lacksPermissions(LACKING));
        shadowOf(app).grantPermissions(LACKING[0]);
        // Once the first permission is granted, only the second stays in the returned list.
        assertEquals(Arrays.asList(LACKING[1]), checker.lacksPermissions(LACKING));
    }

    private PermissionsActivity open() {
        return start(PermissionsActivity.class, new Intent()
                .putStringArrayListExtra("lackPermissionList", new ArrayList<>(Arrays.asList(LACKING)))).get();
    }

    private static int answer(PermissionsActivity screen) {
        // Every outcome finishes with RESULT_OK, so only the extra tells them apart.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // -99 is returned when data_return is absent, so a missing extra fails every comparison.
        return shadowOf(screen).getResultIntent().getIntExtra("data_return", -99);
    }
}
