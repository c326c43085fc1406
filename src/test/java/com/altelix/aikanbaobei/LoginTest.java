package com.altelix.aikanbaobei;

import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class LoginTest extends AppTest {

    @Test
    public void goodMobileAndPasswordOpenTheMainScreen() {
        String id = AppDriver.newUser("13800000001", "secret1", "张三").id;
        MainActivity main = AppDriver.login("13800000001", "secret1");
        assertEquals(id, UserManager.getUserId(RuntimeEnvironment.getApplication()));
        assertEquals(MainActivity.class, main.getClass());
    }
}
