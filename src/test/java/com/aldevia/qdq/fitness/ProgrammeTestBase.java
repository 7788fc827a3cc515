package com.aldevia.qdq.fitness;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.AppTestBase;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.fitness.AllPlansActivity;
import com.aldevia.qdq.activities.fitness.ChoosePlanActivity;
import com.aldevia.qdq.activities.fitness.WorkoutDayActivity;
import com.aldevia.qdq.activities.fitness.WorkoutOverviewActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** A signed-in, subscribed user; clicks on the views the layouts wire. */
public abstract class ProgrammeTestBase extends AppTestBase {

    protected static final String EMAIL = "ann@example.com";

    protected void signIn() throws Exception {
        User u = new User();
        u.email = EMAIL;
        u.setPassword("secret123");
        WebService.getInstance().register(app, u);
        backend.setSubscriptionStatus(EMAIL, "active");
        JSONObject login = WebService.getInstance().login(app, EMAIL, "secret123");
        MyApplication.loginUser(new User(login.getJSONObject("loginData")), app);
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS); // the user said yes before

    }

    /** Home, then "All plans", then the row at the position (1 gym, 2 on demand, 3 home). */
    protected Activity openAllPlansRow(int position, Class<? extends Activity> next) {
        QDQHomeActivity home = Robolectric.buildActivity(QDQHomeActivity.class).setup().get();
        click(home, "handler_showAllPlans");
        AllPlansActivity all = follow(home, AllPlansActivity.class, 5000);
        tapRow(all.findViewById(R.id.List), position);
        return follow(all, next, 5000);
    }

    /** The gym programme's first day (three main exercises, the first two a superset), loaded. */
    protected WorkoutDayActivity openFirstGymDay() {
        ChoosePlanActivity choose = (ChoosePlanActivity) openAllPlansRow(1, ChoosePlanActivity.class);
        ListView list = choose.findViewById(R.id.List);
        waitFor(() -> list.getAdapter().getCount() == 3, 10000);
        tapRow(list, 1);
        WorkoutOverviewActivity overview = follow(choose, WorkoutOverviewActivity.class, 5000);
        tapRow(overview.findViewById(R.id.ProgrammesList), 1);
        WorkoutDayActivity day = follow(overview, WorkoutDayActivity.class, 5000);
        waitFor(() -> ticks(day).size() == 3, 10000);
        return day;
    }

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
    }
}
