package com.aldevia.qdq.fitness;

import android.app.Activity;
<<<<<<<< HEAD:src/test/java/com/aldevia/qdq/fitness/ProgrammeTestBase.java
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
========
import android.widget.ListAdapter;
>>>>>>>> main:src/test/java/com/aldevia/qdq/fitness/FitnessTestBase.java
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

<<<<<<<< HEAD:src/test/java/com/aldevia/qdq/fitness/ProgrammeTestBase.java
/** A signed-in, subscribed user; clicks on the views the layouts wire. */
public abstract class ProgrammeTestBase extends AppTestBase {
========
/** A signed-in subscriber, with the Cast module stand-in installed. */
@Config(shadows = {ShadowCastContext.class, ShadowCastContext.Sessions.class, ShadowCastContext.Session.class,
        ShadowCastContext.Receiver.class})
public abstract class FitnessTestBase extends AppTestBase {
>>>>>>>> main:src/test/java/com/aldevia/qdq/fitness/FitnessTestBase.java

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

<<<<<<<< HEAD:src/test/java/com/aldevia/qdq/fitness/ProgrammeTestBase.java
    /** The tick of each main exercise row (warm-up and cool-down rows show none), in order. */
    protected List<ImageView> ticks(WorkoutDayActivity day) {
        ListView list = day.findViewById(R.id.ProgrammesList);
        List<ImageView> ticks = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            ImageView tick = list.getAdapter().getView(i, null, list).findViewById(R.id.RowKimFrenchTick);
            if (isTick(tick)) ticks.add(tick);
        }
        return ticks;
    }

    private static boolean isTick(ImageView tick) {
        return tick.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) tick.getDrawable()).getBitmap() != null;
    }

    /** The list position of the i-th main exercise row. */
    protected int mainRow(WorkoutDayActivity day, int i) {
        ListView list = day.findViewById(R.id.ProgrammesList);
        for (int p = 1, n = 0; p < list.getAdapter().getCount() - 1; p++) {
            ImageView tick = list.getAdapter().getView(p, null, list).findViewById(R.id.RowKimFrenchTick);
            if (isTick(tick) && n++ == i) return p;
        }
        throw new AssertionError("no main row " + i);
    }

    /** Taps an item of a horizontal list as the adapter binds it (such lists may not be laid out here). */
    @SuppressWarnings("unchecked")
    protected void tapItem(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        holder.itemView.performClick();
    }

    protected View view(Activity a, String id) {
        View v = a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
        if (v == null) throw new AssertionError("no view " + id);
        return v;
    }

    protected void click(Activity a, String id) {
        view(a, id).performClick();
    }

    /** Taps a data row of a list (positions count the header). */
    protected void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
========
    /** The names of the workouts a list shows, in order. */
    protected static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) instanceof RealTimeWorkout) out.add(((RealTimeWorkout) a.getItem(i)).getName());
        return out;
    }

    protected static View view(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Runs what the owner's java.util.Timer field has scheduled, as if its delay had passed, and cancels the timer. */
    protected static void fireTimer(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        Timer timer = (Timer) f.get(owner);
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
>>>>>>>> main:src/test/java/com/aldevia/qdq/fitness/FitnessTestBase.java
    }
}
