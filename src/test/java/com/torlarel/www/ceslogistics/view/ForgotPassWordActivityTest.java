/*
 * Tests resetting a forgotten password with a picture code, then an SMS code, then a new password.
 * The happy path waits for the countdown that follows the SMS request and reads the code the
 * server issued. The refusal test checks each gate in order. A missing phone number stops
 * everything before the picture dialog. A wrong picture code leaves no SMS code. A short password
 * is caught on the screen. A wrong SMS code is refused by the server.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.widget.TextView;

import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ForgotPassWordActivityTest extends AppTestBase {

    @Test
    public void resetsThePasswordWithPictureAndSmsCodes() throws Exception {
        ForgotPassWordActivity screen = start(ForgotPassWordActivity.class, new Intent()).get();
        set(screen, R.id.phoneNum_f, DRIVER);
        // false here, unlike the refusal test where true leads to the code-error toast and no SMS
        // code.
        enterPictureCode(screen, R.id.get_code_but_f, false);
        final TextView getCode = (TextView) screen.findViewById(R.id.get_code_but_f);
        // The countdown text ending in "秒" (seconds) shows the SMS request has been answered, so
        // the server's last code for DRIVER can be read.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return getCode.getText().toString().endsWith("秒");
            }
        });
        set(screen, R.id.identifying_code_f, server.lastSmsCode(DRIVER));
        set(screen, R.id.password_new_f, "654321");
        screen.findViewById(R.id.button_change_pass_f).performClick();

        Intent next = nextStarted(screen);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("密码设置成功,请重新登陆", ShadowToast.getTextOfLatestToast());
        assertEquals("654321", server.driver(DRIVER).pwd);
    }

    @Test
    public void refusesMissingFieldsAndWrongCodes() throws Exception {
        ForgotPassWordActivity screen = start(ForgotPassWordActivity.class, new Intent()).get();
        // Without a phone number the tap stops at a field error and no picture-code dialog opens.
        screen.findViewById(R.id.get_code_but_f).performClick();
        assertEquals(screen.getString(R.string.error_field_required_phone), error(screen, R.id.phoneNum_f));
        assertNull("no picture code dialog without a phone number", ShadowAlertDialog.getLatestAlertDialog());

        set(screen, R.id.phoneNum_f, DRIVER);
        enterPictureCode(screen, R.id.get_code_but_f, true);
        assertEquals("验证码错误", nextToast());
        // After the refused picture code the server holds no SMS code for DRIVER.
        assertNull(server.lastSmsCode(DRIVER));

        set(screen, R.id.identifying_code_f, "111111");
        set(screen, R.id.password_new_f, "12345");
        screen.findViewById(R.id.button_change_pass_f).performClick();
        assertEquals(screen.getString(R.string.error_ped_long), error(screen, R.id.password_new_f));

        set(screen, R.id.password_new_f, "654321");
        // With a valid-length password the request reaches the server, which refuses the code and
        // leaves PASSWORD in place.
        screen.findViewById(R.id.button_change_pass_f).performClick();
        assertEquals("验证码错误", nextToast());
        assertEquals(PASSWORD, server.driver(DRIVER).pwd);
    }
}
