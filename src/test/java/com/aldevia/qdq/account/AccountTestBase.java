package com.aldevia.qdq.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.aldevia.qdq.AppTestBase;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

abstract class AccountTestBase extends AppTestBase {

    /** The sandbox keeps the app's one-shot statics between tests. */
    @org.junit.After
    public void forgetHandOffs() {
        com.aldevia.qdq.activities.account.RegisterQuestionActivity.loggedInProfile = null;
        com.aldevia.qdq.activities.account.EditProfileActivity.loaded = false;
        com.aldevia.qdq.activities.account.LoginHomeActivity.SHOW_DELETE_ACCOUNT = false;
    }

    /** Registers a user on the stand-in as the app does (optionally subscribed by test code) and returns it. */
    User account(String email, String password, boolean subscribed) throws Exception {
        User u = new User();
        u.setEmail(email);
        u.setPassword(password);
        u.setFirstName("Ann");
        u.setLastName("Lee");
        u.setGender("female");
        u.setHeightDouble(165);
        u.setWeightDouble(60);
        u.setDobToUse(new java.util.Date(500000000000L));
        JSONObject reply = WebService.getInstance().register(app, u);
        if (subscribed) backend.setSubscriptionStatus(email, "active");
        return new User(subscribed ? WebService.getInstance().retrieveUser(app, new User(reply.getJSONObject("loginData"))).getJSONObject("loginData") : reply.getJSONObject("loginData"));
    }

    /** Signs the user in for this run, as a stored user. */
    User signedIn(String email, boolean subscribed) throws Exception {
        User u = account(email, "secret123", subscribed);
        MyApplication.loginUser(u, app);
        return u;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (!v.performClick()) throw new AssertionError("nothing wired on " + a.getResources().getResourceEntryName(id));
    }

    /** The next activity the given one starts, without starting it. */
    Intent started(Activity from, long ms) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, ms);
        return next[0];
    }

    /** Picks the item of the latest single-choice dialog (framework or AppCompat) and presses OK. */
    static void choose(int item) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        boolean compat = d instanceof androidx.appcompat.app.AlertDialog;
        (compat ? ((androidx.appcompat.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView()).setItemChecked(item, true);
        (compat ? ((androidx.appcompat.app.AlertDialog) d).getButton(-1) : ((android.app.AlertDialog) d).getButton(-1)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the question row (the list has a header row first). */
    static void tapRow(android.widget.ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row + 1, null, list), row + 1, row);
    }

    void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }
}
