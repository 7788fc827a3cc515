package com.aldevia.qdq.nutrition;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.AppTestBase;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.account.LoginActivity;
import com.aldevia.qdq.activities.nutrition.MealPlannerActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A subscribed user who eats everything but fish, signed in through the login screen, on the meal planner tab. */
@Config(qualifiers = "w360dp-h1400dp")
public abstract class NutritionTestBase extends AppTestBase {

    protected static final String EMAIL = "ann@example.com", PASSWORD = "secret123a";

    @Before
    public void resetScreenState() {
        // statics that live as long as the process
        MealPlannerActivity.NEEDS_TO_SET_SELECTED_WEEK_INDEX = true;
    }

    protected void registerSubscribedUser() throws Exception {
        registerSubscribedUser(null);
    }

    /** The same user, born on that day ("yyyy-MM-dd"), or with no date of birth when null. */
    protected void registerSubscribedUser(String dob) throws Exception {
        JSONObject user = new JSONObject().put("email", EMAIL).put("password", PASSWORD).put("first_name", "Ann")
                .put("gender", "female").put("height", "165").put("weight", "60").putOpt("dob", dob);
        for (String diet : new String[]{"nuts", "meat", "fruit", "dairy", "gluten", "egg"}) user.put("diet_" + diet, true);
        WebService.getInstance().register(app, new User(user));
        backend.setSubscriptionStatus(EMAIL, "active");
    }

    /** Signs in on the login screen and taps the nutrition tab of the home screen it leads to. */
    protected ActivityController<MealPlannerActivity> signInAndOpenMealPlanner() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.LoginEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.LoginPassword)).setText(PASSWORD);
        while (shadowOf(app).getNextStartedActivity() != null) { } // left by screens before
        login.findViewById(R.id.handler_login).performClick();
        QDQHomeActivity home = follow(login, QDQHomeActivity.class, 10000);
        home.findViewById(R.id.Nav2Button).performClick();
        return next(home, MealPlannerActivity.class);
    }

    /** Taps the list row showing this text (a header row counts as a position, as on a device). */
    protected void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The texts shown under a view, in screen order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Texts of the views with this id under root, e.g. the recipe titles of a list. */
    protected static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root.getId() == id) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    protected static List<String> recipeRows(MealPlannerActivity planner) {
        shadowOf(Looper.getMainLooper()).idle();
        return texts(planner.findViewById(R.id.MealPlannerList), R.id.RowMealPlanRecipeTitle);
    }

    /** Taps the day strip's cell of that week (0 last, 1 this, 2 next) and day (0 Monday). */
    protected static void chooseDay(MealPlannerActivity planner, int week, int day) {
        RecyclerView strip = planner.findViewById(R.id.MealPlannerDays);
        strip.scrollToPosition(week * 7 + day);
        shadowOf(Looper.getMainLooper()).idle();
        strip.findViewHolderForAdapterPosition(week * 7 + day).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that `from` started, created and resumed as the system would. */
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null, 10000);
        if (!intent[0].getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("started " + intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent[0]).setup();
    }
}
