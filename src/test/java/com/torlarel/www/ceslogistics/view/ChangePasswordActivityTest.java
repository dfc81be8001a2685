/*
 * Covers the password screen reached two ways. One path is from login with an inactive account,
 * where the SMS code the server issued activates the account. The other is with extra from=2 for a
 * logged-in driver, who types the old password and the new one twice. submit fills those three
 * fields and taps the button. assertBackToLogin checks that the login screen is started with
 * noAuto set to 1, along with the success toast. Refusals are checked both on the screen (field
 * errors, button still enabled) and on the server (toasts, password unchanged).
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.widget.TextView;

import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChangePasswordActivityTest extends AppTestBase {

    @Test
    public void activatesTheAccountFromLogin() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent()).get();
        set(login, R.id.account, INACTIVE);
        set(login, R.id.password, PASSWORD);
        // Logging in with the inactive account starts another screen; that started intent is what
        // opens the change screen below.
        login.findViewById(R.id.login).performClick();
        ChangePasswordActivity screen = start(ChangePasswordActivity.class, nextStarted(login)).get();
        // The phone number is shown with its middle four digits masked.
        assertEquals("138****0002", text(screen, R.id.phoneNum));

        enterPictureCode(screen, R.id.get_code_but, false);
        final TextView getCode = (TextView) screen.findViewById(R.id.get_code_but);
        // The button text ends in "秒" (seconds) once the countdown has begun. Waiting for it
        // ensures the SMS request has been answered before the server's last code is read.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return getCode.getText().toString().endsWith("秒");
            }
        });
        set(screen, R.id.identifying_code, server.lastSmsCode(INACTIVE));
        set(screen, R.id.password_new, "654321");
        screen.findViewById(R.id.button_change_pass).performClick();

        assertBackToLogin(screen);
        assertTrue(server.driver(INACTIVE).activated);
        assertEquals("654321", server.driver(INACTIVE).pwd);
    }

    @Test
    public void changesThePassword() throws Exception {
        loginAs(DRIVER);
        ChangePasswordActivity screen = open();
        submit(screen, PASSWORD, "654321", "654321");
        assertBackToLogin(screen);
        assertEquals("654321", server.driver(DRIVER).pwd);
        // A successful change also drops the stored cookie from the loginInfo preferences, so the
        // old session cannot be reused.
        assertFalse("stored login wiped", app.getSharedPreferences("loginInfo", 0).contains("cookie"));
    }

    @Test
    public void refusesBadNewPasswords() throws Exception {
        loginAs(DRIVER);
        ChangePasswordActivity screen = open();
        // Two new passwords that differ put the error on the second field. A five-character
        // password puts the length error on the first field.
        submit(screen, PASSWORD, "654321", "654322");
        assertEquals(screen.getString(R.string.error_ped_required), error(screen, R.id.newped2));
        submit(screen, PASSWORD, "12345", "12345");
        assertEquals(screen.getString(R.string.error_ped_long), error(screen, R.id.newped));
        // The button still being enabled shows that neither refusal sent a request.
        assertTrue("nothing sent", screen.findViewById(R.id.button_change_pass).isEnabled());

        // These two cases reach the server. A new password equal to the old one, and a wrong old
        // password, each come back as a toast, and the stored password stays PASSWORD.
        submit(screen, PASSWORD, PASSWORD, PASSWORD);
        assertEquals("新密码与原密码一致，请重新输入", nextToast());
        submit(screen, "000000", "654321", "654321");
        assertEquals("密码错误", nextToast());
        assertEquals(PASSWORD, server.driver(DRIVER).pwd);
    }

    private ChangePasswordActivity open() {
        // from=2 is the extra this screen gets when opened for a driver who is already logged in,
        // as opposed to the login path above.
        return start(ChangePasswordActivity.class, new Intent().putExtra("from", 2)).get();
    }

    private static void submit(ChangePasswordActivity screen, String old, String pwd, String again) {
        set(screen, R.id.oldpwd, old);
        set(screen, R.id.newped, pwd);
        set(screen, R.id.newped2, again);
        screen.findViewById(R.id.button_change_pass).performClick();
    }

    private void assertBackToLogin(ChangePasswordActivity screen) throws Exception {
        Intent next = nextStarted(screen);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is started with noAuto set to 1, and the same success toast follows
        // both paths.
        assertEquals(1, next.getIntExtra("noAuto", 0));
        assertEquals("密码修改成功,账户已激活", ShadowToast.getTextOfLatestToast());
    }
}
