/*
 * Starts the app at SplashActivity in a fresh test setup and checks it reaches LoginHomeActivity
 * within 10 seconds, then prints the screen reached and saves a picture of it.
 */
package com.aldevia.qdq;

import static org.junit.Assert.assertEquals;

import com.aldevia.qdq.activities.account.LoginHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Also the README's start command: prints the screen reached and saves it as target/screens/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void freshInstallGoesFromSplashToLoginHome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // follow waits for the splash screen to start its next activity, fails if it is another
        // class, and builds the one it started.
        LoginHomeActivity home = follow(splash, LoginHomeActivity.class, 10000);
        assertEquals(LoginHomeActivity.class, home.getClass());
        File out = saveScreen(home, "start");
        System.out.println("Screen reached: " + home.getClass().getSimpleName() + " (picture: " + out.getAbsolutePath() + ")");
    }
}
