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

    /** Registers a user on the stand-in as the app does (optionally subscribed by test code) and returns it. */
    User account(String email, String password, boolean subscribed) throws Exception {
        User u = new User();
        u.setEmail(email);
        u.setPassword(password);
        u.setFirstName("Ann");
        u.setLastName("Lee");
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

    void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }
}
