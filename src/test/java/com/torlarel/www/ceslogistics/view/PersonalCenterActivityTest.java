/*
 * Checks both actions of PersonalCenterActivity for a logged-in driver. Change password opens
 * ChangePasswordActivity with from=2. Exit opens LoginActivity with noAuto=1, empties loginInfo,
 * stops the keepPush service and leaves no server session for the driver's phone.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;

import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.SettledTestBase;
import com.torlarel.www.ceslogistics.Service.keepPush;

import org.junit.Test;

import ceslogistics.server.Store.Session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PersonalCenterActivityTest extends SettledTestBase {

    @Test
    public void changesThePasswordAndLogsOut() throws Exception {
        loginAs(DRIVER);
        PersonalCenterActivity centre = start(PersonalCenterActivity.class, new Intent()).get();
        centre.findViewById(R.id.change_password_LinearLayout).performClick();
        Intent change = shadowOf(centre).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(2, change.getIntExtra("from", 0));

        centre.findViewById(R.id.exit_LinearLayout).performClick();
        Intent login = nextStarted(centre);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // noAuto=1 keeps LoginActivity from signing straight back in with stored credentials.
        assertEquals(1, login.getIntExtra("noAuto", 0));
        assertTrue(app.getSharedPreferences("loginInfo", 0).getAll().isEmpty());
        assertEquals(keepPush.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Server sessions are read under the store lock, which the server's own threads also use.
        synchronized (server.store) {
            for (Session s : server.store.sessions.values()) {
                assertNotEquals(DRIVER, s.phone);
            }
        }
    }
}
