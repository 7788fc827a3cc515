package com.aldevia.qdq.fitness;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevia.qdq.AppTestBase;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.stubs.ShadowCastContext;
import com.aldevia.qdq.utils.WebService;

import com.aldevia.qdq.activities.fitness.RealtimeWorkoutExoActivity;
import com.aldevia.qdq.model.RealTimeWorkout;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** A signed-in subscriber, with the Cast module stand-in installed. */
@Config(shadows = {ShadowCastContext.class, ShadowCastContext.Sessions.class,
        ShadowCastContext.Receiver.class})
public abstract class FitnessTestBase extends AppTestBase {

    @Before
    public void freshCastPlayer() {
        RealtimeWorkoutExoActivity.castPlayer = null; // a static of the app: a new process has none
    }

    protected void signIn() throws Exception {
        User u = new User();
        u.setEmail("fit@example.com");
        u.setPassword("Secret123");
        WebService.getInstance().register(app, u);
        backend.setSubscriptionStatus(u.email, "active");
        JSONObject r = WebService.getInstance().login(app, u.email, "Secret123");
        MyApplication.loginUser(new User(r.getJSONObject("loginData")), app);
    }

    /** The texts of the TextViews with this id under root, in layout order. */
    protected static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    /** The names of the workouts a list shows, in order. */
    protected static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) instanceof RealTimeWorkout) out.add(((RealTimeWorkout) a.getItem(i)).getName());
        return out;
    }

    /** The row the list's adapter builds for this list position (headers count), as the list would show it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Ticks an item of the (AppCompat) choice dialog on top and presses OK. */
    protected static void pick(int item) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getListView().setItemChecked(item, true);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    protected static View view(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Runs what the owner's java.util.Timer field has scheduled, as if its delay had passed, and cancels the timer. */
    protected static void fireTimer(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        fireTimer((Timer) f.get(owner));
    }

    /** Runs what the timer has scheduled, as if its delay had passed, and cancels it. */
    protected static void fireTimer(Timer timer) throws Exception {
        Field q = Timer.class.getDeclaredField("queue");
        q.setAccessible(true);
        Object queue = q.get(timer);
        Field a = queue.getClass().getDeclaredField("queue");
        a.setAccessible(true);
        List<TimerTask> tasks = new ArrayList<>();
        synchronized (queue) {
            for (Object t : (Object[]) a.get(queue)) if (t != null) tasks.add((TimerTask) t);
        }
        timer.cancel();
        for (TimerTask t : tasks) t.run();
    }
}
