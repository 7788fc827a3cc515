package com.aldevia.qdq.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

import com.aldevia.qdq.activities.forum.redesign.ForumPost2Activity;
import com.aldevia.qdq.model.forum.ForumCategory;
import com.aldevia.qdq.model.forum.ForumPost;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A tall screen, so that every row of the forum's lists is laid out; users signed up on the stand-in. */
@Config(qualifiers = "w411dp-h12000dp")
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

    @After
    public void forgetForumRequests() {
        ForumPost2Activity.FINISH_ON_RESUME = false;
        ForumHome2Activity.FORUM_POST_TO_LOAD = null;
    }

    /** Posts as the signed-in user through the app's web client (setup, not what is tested). */
    protected String post(String title, String categoryId, String text) {
        ForumPost p = new ForumPost();
        p.title = title;
        p.text = text;
        ForumCategory c = new ForumCategory();
        c.id = categoryId;
        return WebService.getInstance().createForumPost(app, p, null, null, 0, c, true).optString("post_id");
    }

    /** The forum tab as the nav bar opens it, followed to the forum home with its posts loaded. */
    protected ActivityController<ForumHome2Activity> openForum() {
        ForumWelcomeActivity welcome = launch(ForumWelcomeActivity.class, new Intent(app, ForumWelcomeActivity.class)).get();
        ActivityController<ForumHome2Activity> home = next(welcome, ForumHome2Activity.class);
        waitFor(() -> !ForumHome2Activity.LOAD_POSTS, 5000);
        return home;
    }

    /** As follow, but keeps the controller so that the screen can be returned to. */
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 10000);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, next[0]).setup();
    }

    /** Back to a screen below: it pauses and resumes as the system does when the screen above finishes. */
    protected <T extends Activity> T back(ActivityController<T> c) {
        c.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return c.get();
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

    /** The list comes to rest with its last row on screen. */
    protected void scrolledToEnd(ListView list) {
        row(list, 0);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The rows of a list, header and footers left out. */
    protected int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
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

    /** Grants the camera permission, picks "Choose from Library" and answers the picker with a PNG. */
    protected void pickPhoto(Activity a, int buttonId) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(a, buttonId);
        choose(1, false);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).getNextStartedActivity();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    protected void confirm(boolean yes) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(yes ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The laid-out row of a list whose view with this id shows this text. */
    protected int rowWith(ListView list, int id, String value) {
        for (int i = 0; row(list, i) != null && list.getHeaderViewsCount() + i < list.getCount() - list.getFooterViewsCount(); i++) {
            if (value.equals(text(row(list, i), id))) return i;
        }
        return -1;
    }
}
