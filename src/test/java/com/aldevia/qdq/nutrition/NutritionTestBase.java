package com.aldevia.qdq.nutrition;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.aldevia.qdq.AppTestBase;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.account.LoginActivity;
import com.aldevia.qdq.activities.nutrition.MealPlannerActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;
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
        JSONObject user = new JSONObject().put("email", EMAIL).put("password", PASSWORD).put("first_name", "Ann")
                .put("gender", "female").put("height", "165").put("weight", "60");
        for (String diet : new String[]{"nuts", "meat", "fruit", "dairy", "gluten", "egg"}) user.put("diet_" + diet, true);
        WebService.getInstance().register(app, new User(user));
        backend.setSubscriptionStatus(EMAIL, "active");
    }

    /** Signs in on the login screen and taps the nutrition tab of the home screen it leads to. */
    protected ActivityController<MealPlannerActivity> signInAndOpenMealPlanner() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.LoginEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.LoginPassword)).setText(PASSWORD);
        login.findViewById(R.id.handler_login).performClick();
        QDQHomeActivity home = follow(login, QDQHomeActivity.class, 10000);
        home.findViewById(R.id.Nav2Button).performClick();
        return next(home, MealPlannerActivity.class);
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
