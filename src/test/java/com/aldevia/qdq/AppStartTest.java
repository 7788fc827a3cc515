package com.aldevia.qdq;

import static org.junit.Assert.assertEquals;

import com.aldevia.qdq.activities.account.LoginHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {

    @Test
    public void freshInstallGoesFromSplashToLoginHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LoginHomeActivity home = follow(splash, LoginHomeActivity.class, 10000);
        assertEquals(LoginHomeActivity.class, home.getClass());
    }
}
