package com.aldevia.qdq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import androidx.startup.InitializationProvider;

import com.aldevia.qdq.stubs.BackendStub;
import com.aldevia.qdq.utils.DataManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in, does the host's part (providers), points the app at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendStub backend;
    protected MyApplication app;

    @Before
    public void startApp() throws Exception {
        backend = new BackendStub().start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.aldevia.qdq.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.aldevia.qdq.androidx-startup");
        DataManager.getSharedInstance(app).setOverriddenUrl(app, backend.getUrl());
    }

    @After
    public void stopApp() throws Exception {
        endProcess();
        backend.stop();
        forgetApp();
    }

    /** The process ends: its timers stop, and what its background calls post lands before, not after. */
    private void endProcess() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals("java.util.TimerThread")) {
                Field q = t.getClass().getDeclaredField("queue"), more = t.getClass().getDeclaredField("newTasksMayBeScheduled");
                q.setAccessible(true);
                more.setAccessible(true);
                Object queue = q.get(t);
                java.lang.reflect.Method clear = queue.getClass().getDeclaredMethod("clear");
                clear.setAccessible(true);
                synchronized (queue) {
                    more.setBoolean(t, false);
                    clear.invoke(queue);
                    queue.notify();
                }
            }
        }
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** A fresh install: the app's files go and its singletons are made anew. */
    protected void freshInstall() throws Exception {
        endProcess();
        for (java.io.File f : app.getFilesDir().listFiles()) f.delete();
        MyApplication running = MyApplication.THIS;
        forgetApp();
        MyApplication.THIS = running;
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.aldevia.qdq.firebaseinitprovider");
        DataManager.getSharedInstance(app).setOverriddenUrl(app, backend.getUrl());
    }

    private void forgetApp() throws Exception {
        // the sandbox keeps static state between tests: forget this run's app
        MyApplication.THIS = null;
        com.aldevia.qdq.activities.account.LoginHomeActivity.intentToShow = null; // a screen to show after LoginHome
        forgetSingletons();
        FirebaseApp.clearInstancesForTest();
        Field picasso = Picasso.class.getDeclaredField("singleton"); // set once per app by MyApplication
        picasso.setAccessible(true);
        picasso.set(null, null);
    }

    /** As after the process restarts: the app's singletons are built again from its stored files. */
    protected void restartProcess() throws Exception {
        endProcess();
        forgetSingletons();
        MyApplication.checkApplicationState(app);
        DataManager.getSharedInstance(app).setOverriddenUrl(app, backend.getUrl());
    }

    private void forgetSingletons() throws Exception {
        MyApplication.user = null;
        for (String name : new String[]{"utils.DataManager", "utils.DataSyncManager", "utils.WebService",
                "utils.AchievementManager", "utils.HealthConnectManager", "utils.SoundManager"}) {
            Class<?> c = Class.forName("com.aldevia.qdq." + name);
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    protected void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one, and starts that one as the system would. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected, long timeoutMs) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        if (!next[0].getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("started " + next[0].getComponent().getClassName() + ", expected " + expected.getName());
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** Draws the window as a user sees it and saves it as target/screens/<name>.png (needs @GraphicsMode(NATIVE)). */
    protected File saveScreen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    /** Fails unless a user can see the view: shown, not empty, and inside the window once its scroll view has moved to it. */
    protected void assertVisibleToUser(View view) {
        if (!view.isShown()) throw new AssertionError(name(view) + " is not shown");
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect visible = new Rect();
        if (view.getWidth() == 0 || view.getHeight() == 0 || !view.getGlobalVisibleRect(visible) || visible.height() < Math.min(view.getHeight(), 8))
            throw new AssertionError(name(view) + " is outside the window or empty: " + visible + " of " + view.getWidth() + "x" + view.getHeight());
    }

    private static String name(View view) {
        return view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup();
    }
}
