package com.aldevia.qdq.forum;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.AppTestBase;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.activities.forum.ForumWelcomeActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A tall screen, so that every row of the forum's lists is laid out; users signed up on the stand-in. */
@Config(qualifiers = "w411dp-h3000dp")
public abstract class ForumTestBase extends AppTestBase {

    /** Signs a new subscriber up on the stand-in and signs them in; a forum name also makes the forum profile. */
    protected User signIn(String email, String forumName) throws Exception {
        User u = new User();
        u.setEmail(email);
        u.setPassword("Secret123!");
        WebService.getInstance().register(app, u);
        backend.setSubscriptionStatus(email, "active");
        JSONObject r = WebService.getInstance().login(app, email, "Secret123!");
        MyApplication.loginUser(new User(r.optJSONObject("loginData")), app);
        if (forumName != null) {
            MyApplication.user.forumDisplayName = forumName;
            r = WebService.getInstance().updateUserForum(app, MyApplication.user, null);
            MyApplication.loginUser(new User(r.optJSONObject("loginData")), app);
        }
        return MyApplication.user;
    }

    /** The forum tab as the nav bar opens it, followed to the forum home with its posts loaded. */
    protected ForumHome2Activity openForum() {
        ForumWelcomeActivity welcome = launch(ForumWelcomeActivity.class, new Intent(app, ForumWelcomeActivity.class)).get();
        ForumHome2Activity home = follow(welcome, ForumHome2Activity.class, 5000);
        waitFor(() -> !ForumHome2Activity.LOAD_POSTS, 5000);
        return home;
    }

    /** Forgets the screens started so far (follow reads the latest one). */
    protected void drainStarted(Activity a) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        while (shadowOf(a).getNextStartedActivity() != null) { }
    }

    protected void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The laid-out row views of a list (header and footers left out). */
    protected View row(ListView list, int index) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
    }

    protected void clickRow(ListView list, int index) {
        int position = list.getHeaderViewsCount() + index;
        list.performItemClick(row(list, index), position, list.getAdapter().getItemId(position));
    }

    /** Waits for a toast with this text. */
    protected void expectToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an entry in the latest alert dialog's list; then presses its positive button if asked. */
    protected void choose(int index, boolean ok) {
        Dialog d = dialog();
        ListView list = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : ((androidx.appcompat.app.AlertDialog) d).getListView();
        if (ok) {
            list.setItemChecked(index, true);
            (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                    : ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        } else {
            list.getOnItemClickListener().onItemClick(list, null, index, index);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
