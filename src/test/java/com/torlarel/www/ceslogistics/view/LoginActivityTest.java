/*
 * Drives LoginActivity against the test server and checks where each input leads. A valid login
 * opens MainActivityFirst, and empty or short fields are refused locally with an error on the
 * field. A wrong password shows a toast, while the inactive account opens ChangePasswordActivity
 * with from=1. It also checks the remember-password preferences, the stored login that is sent
 * automatically within 30 days unless the intent has noAuto=1, and the permission round trip
 * through PermissionsActivity. LoginActivity.permissionRefused is static, so it is reset after
 * each test.
 */
package com.torlarel.www.ceslogistics.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {
    /**
     * Milliseconds in a day: 24 * 3600 * 1000L = 86,400,000. The L makes the product a long, so 31
     * * DAY (2,678,400,000) cannot overflow an int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @After
    public void resetPermissionFlag() {
        // A static field keeps its value across tests in the same JVM, so a refusal recorded in
        // one test would otherwise carry into the next.
        LoginActivity.permissionRefused = 0;
    }

    @Test
    public void logsInAndOpensMyDispatches() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent()).get();
        ((EditText) login.findViewById(R.id.account)).setText(DRIVER);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        // The Intent checked is the one LoginActivity started once the server accepted the
        // credentials.
        Intent next = nextStarted(login);
        assertEquals(MainActivityFirst.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusesEmptyAndShortFieldsWithoutSending() {
        LoginActivity login = start(LoginActivity.class, new Intent()).get();
        // Each submit clears the field's error, clicks login and reads the error back. An empty
        // account, an empty password and the five-character password 12345 each produce a
        // different string resource.
        assertEquals(login.getString(R.string.error_field_required), submit(login, "", PASSWORD, R.id.account));
        assertEquals(login.getString(R.string.error_field_required_Pw), submit(login, DRIVER, "", R.id.password));
        assertEquals(login.getString(R.string.error_ped_long), submit(login, DRIVER, "12345", R.id.password));
        // The button is still enabled, so none of the three refused submissions started a request.
        assertTrue("no request under way", login.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void showsServerErrorsAndOpensActivationForErrno45() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent()).get();
        submit(login, DRIVER, "654321", R.id.account);
        // The server refusal comes back as a toast, and the button is enabled again for another
        // try.
        assertEquals("请输入正确用户名和密码", nextToast());
        assertTrue(login.findViewById(R.id.login).isEnabled());

        // INACTIVE is the errno 45 account. It goes to ChangePasswordActivity with from=1, unlike
        // the from=2 that PersonalCenterActivity sends.
        submit(login, INACTIVE, PASSWORD, R.id.account);
        Intent next = nextStarted(login);
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("from", 0));
    }

    @Test
    public void remembersThePassword() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent()).get();
        ((CheckBox) login.findViewById(R.id.remember_pass)).setChecked(true);
        submit(login, DRIVER, PASSWORD, R.id.account);
        nextStarted(login);
        // Mode 0 is Context.MODE_PRIVATE. After a successful login with the box ticked, the file
        // holds the flag and both credentials.
        SharedPreferences remember = app.getSharedPreferences("remember", 0);
        assertTrue(remember.getBoolean("remember_password", false));
        assertEquals(DRIVER, remember.getString("account", null));
        assertEquals(PASSWORD, remember.getString("password", null));

        // noAuto=1 keeps the stored-login path from running, so the form restored from the
        // remember file can be read.
        LoginActivity again = start(LoginActivity.class, new Intent().putExtra("noAuto", 1)).get();
        assertEquals(DRIVER, text(again, R.id.account));
        assertEquals(PASSWORD, text(again, R.id.password));
        assertTrue(((CheckBox) again.findViewById(R.id.remember_pass)).isChecked());
    }

    @Test
    public void logsInWithTheStoredAccountFor30Days() throws Exception {
        // 31 days is past the 30-day window. The activity toasts, removes accountSP from loginInfo
        // and leaves the form enabled.
        storeAccount(System.currentTimeMillis() - 31 * DAY);
        LoginActivity expired = start(LoginActivity.class, new Intent()).get();
        assertEquals("请重新登陆", ShadowToast.getTextOfLatestToast());
        assertNull(app.getSharedPreferences("loginInfo", 0).getString("accountSP", null));
        assertTrue(expired.findViewById(R.id.login).isEnabled());

        // 29 days is inside the window, but noAuto=1 still keeps the form usable and starts
        // nothing.
        storeAccount(System.currentTimeMillis() - 29 * DAY);
        LoginActivity noAuto = start(LoginActivity.class, new Intent().putExtra("noAuto", 1)).get();
        assertTrue("noAuto=1 leaves the form usable", noAuto.findViewById(R.id.login).isEnabled());
        assertNull(shadowOf(noAuto).getNextStartedActivity());

        LoginActivity login = start(LoginActivity.class, new Intent()).get();
        // Without noAuto the same stored login is sent at start, so the button is disabled while
        // the request is under way.
        assertFalse(login.findViewById(R.id.login).isEnabled());
        Intent next = nextStarted(login);
        assertEquals(MainActivityFirst.class.getName(), next.getComponent().getClassName());
        // MainActivityFirst receives the raw server reply in serverReStr; errno 0 marks success.
        assertTrue(next.getStringExtra("serverReStr").contains("\"errno\":0"));
    }

    @Test
    public void asksForMissingPermissionsAndExitsWhenRefused() {
        // With READ_PHONE_STATE denied, LoginActivity starts PermissionsActivity for a result and
        // passes the lacking list.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = start(LoginActivity.class, new Intent()).get();
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                asked.intent.getStringArrayListExtra("lackPermissionList").get(0));
        // A second lookup returning null shows that only one request was made, including the first
        // onResume.
        assertNull("asked once, not again on the first resume", shadowOf(login).getNextStartedActivityForResult());
        // The login button gets its listener only once the permissions are settled.
        assertFalse(login.findViewById(R.id.login).hasOnClickListeners());

        // data_return 0 is not the granted answer, so the activity shows an exit dialog, whose
        // message is compared verbatim.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("data_return", 0));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("无法获取所需权限，程序即将退出，请手动赋予权限",
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());

        LoginActivity granted = start(LoginActivity.class, new Intent()).get();
        // The new activity asks again because the permission is still denied. Resetting
        // ShadowDialog clears the earlier exit dialog, so the null check below concerns this
        // activity only.
        ShadowDialog.reset();
        // -2 is the all-granted answer from PermissionsActivity. No dialog appears and the form is
        // wired up.
        shadowOf(granted).receiveResult(shadowOf(granted).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("data_return", -2));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue("-2 goes on to the login form", granted.findViewById(R.id.login).hasOnClickListeners());
    }

    /** Types the account and password, taps login and returns the error set on the given field. */
    private static String submit(LoginActivity login, String account, String password, int errorField) {
        // The field is fetched first and its error cleared before the click, so a stale error from
        // an earlier submit cannot pass as this one's result.
        EditText field = (EditText) login.findViewById(errorField);
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        field.setError(null);
        login.findViewById(R.id.login).performClick();
        // Returns null when the click set no error on that field.
        return field.getError() == null ? null : field.getError().toString();
    }

    /**
     * Writes the three loginInfo entries LoginActivity reads at start. commit writes
     * synchronously, so the next start sees them.
     */
    private void storeAccount(long dateTag) {
        app.getSharedPreferences("loginInfo", 0).edit().putString("accountSP", DRIVER)
                .putString("passwordSP", PASSWORD).putLong("dateTag", dateTag).commit();
    }
}
