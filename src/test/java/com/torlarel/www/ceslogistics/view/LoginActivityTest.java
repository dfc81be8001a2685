package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.widget.EditText;

import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void logsInAndOpensMyDispatches() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent()).get();
        ((EditText) login.findViewById(R.id.account)).setText(DRIVER);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        Intent next = nextStarted(login);
        assertEquals(MainActivityFirst.class.getName(), next.getComponent().getClassName());
    }
}
