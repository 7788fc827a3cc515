package com.aldevia.qdq.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.AppTestBase;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.activities.qdqplanner.AddWorkoutPopupDialog;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerActivity;
import com.aldevia.qdq.utils.DataSyncManager;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Signs a user in as the login screen does, and reads and drives the planner's screens. */
@Config(qualifiers = "w411dp-h2000dp")
public abstract class PlannerTestBase extends AppTestBase {

    protected static final String EMAIL = "ana@example.com", PASSWORD = "Secret123";

    /** Registers the user with the stand-in (subscribed or not), then signs in as LoginActivity does. */
    protected void signUp(boolean subscribed, Date dob) throws Exception {
        User user = new User();
        user.setEmail(EMAIL);
        user.setPassword(PASSWORD);
        user.setFirstName("Ana");
        user.setNewsletterSignedUp(0);
        user.setDobToUse(dob);
        assertTrue(WebService.getInstance().register(app, user).optInt("responseCode") == 1);
        if (subscribed) backend.setSubscriptionStatus(EMAIL, "active");
        signIn();
    }

    protected void signIn() {
        JSONObject reply = WebService.getInstance().login(app, EMAIL, PASSWORD);
        MyApplication.loginUser(new User(reply.optJSONObject("loginData")), app);
        DataSyncManager.getSharedInstance(app).syncAll(app);
    }

    /** Home's "planner" button: the planner opens on the user's own diary. */
    protected QDQPlannerActivity openPlanner() {
        QDQHomeActivity home = Robolectric.buildActivity(QDQHomeActivity.class).setup().get();
        click(home, R.id.handler_showPlanner);
        return Robolectric.buildActivity(QDQPlannerActivity.class, next(home)).setup().get();
    }

    protected int version() {
        return DataSyncManager.getSharedInstance(app).workoutPlannerVersion;
    }

    protected void chooseTime(AddWorkoutPopupDialog add, int slot) {
        add.addButton.performClick();
        assertEquals("Please choose all fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        add.addTimeContainer.performClick();
        choose(slot);
        add.addButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected Intent next(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    protected void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps day (0 = Monday) of week (0 = last week) in the planner's day strip. */
    protected void pickDay(Activity a, int week, int day) {
        RecyclerView strip = a.findViewById(R.id.QDQPlannerDays);
        strip.scrollToPosition(week * 7 + day);
        strip.measure(View.MeasureSpec.makeMeasureSpec(strip.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(strip.getHeight(), View.MeasureSpec.EXACTLY));
        strip.layout(strip.getLeft(), strip.getTop(), strip.getRight(), strip.getBottom());
        strip.findViewHolderForAdapterPosition(week * 7 + day).itemView.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The rows a list shows, each as the text of its TextViews. */
    protected List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.QDQPlannerList);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            if (position >= list.getHeaderViewsCount() && position < list.getCount() - list.getFooterViewsCount()) rows.add(text(list.getChildAt(i)));
        }
        return rows;
    }

    protected View row(Activity a, int index) {
        rows(a);
        ListView list = a.findViewById(R.id.QDQPlannerList);
        return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
    }

    protected static String text(View v) {
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE && ((TextView) v).length() > 0 ? ((TextView) v).getText() + " " : "";
        if (!(v instanceof android.view.ViewGroup)) return "";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s.append(text(((android.view.ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a row of the latest list dialog and presses OK. */
    protected void choose(int item) {
        AlertDialog d = (AlertDialog) dialog();
        d.getListView().setItemChecked(item, true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
