/*
 * Checks that the post, reply and profile forms stay open when the server does not answer. The
 * data manager is pointed at a local port the test expects no answer from, and the web service's
 * URLs are rebuilt before any submit. sendsNothing then clicks each submit button and expects a
 * new connection toast while the form is still open. The profile case also checks that the user's
 * display name did not change.
 */
package com.aldevia.qdq.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.forum.ForumCreateCommentActivity;
import com.aldevia.qdq.activities.forum.ForumCreatePostActivity;
import com.aldevia.qdq.activities.forum.ForumRegisterActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ForumOfflineTest extends ForumTestBase {

    /** With no answer from the server, the post, reply and profile forms stay open and say to check the connection. */
    @Test
    public void formsWithoutAConnectionAskToCheckIt() throws Exception {
        signIn("lou@example.com", "LouLifts");
        ForumHome2Activity home = openForum().get();
        drainStarted(home);
        click(home, R.id.handler_newPost);
        ForumCreatePostActivity create = next(home, ForumCreatePostActivity.class).get();
        type(create, R.id.ForumCreatePostTitle, "Offline post");
        type(create, R.id.ForumCreatePostText, "Will it send?");
        click(create, R.id.ForumCreatePostCategory);
        choose(0, true);

        DataManager.getSharedInstance(app).setOverriddenUrl(app, "http://127.0.0.1:9");
        // setupUrls makes the web service use the overridden address for the submits below.
        WebService.getInstance().setupUrls(app);
        sendsNothing(create, R.id.handler_next);

        // A post built from a small JSON object is all the reply form needs as its post extra.
        ForumPost post = new ForumPost(new JSONObject("{\"id\":\"42\",\"title\":\"Best pre-workout snack?\",\"date_published\":1736326800}"));
        ForumCreateCommentActivity reply = launch(ForumCreateCommentActivity.class, new Intent(app, ForumCreateCommentActivity.class).putExtra("post", post)).get();
        type(reply, R.id.ForumCreateCommentText, "Oats.");
        sendsNothing(reply, R.id.handler_send);

        // editingProfile opens the register form as an edit of the current profile.
        ForumRegisterActivity profile = launch(ForumRegisterActivity.class, new Intent(app, ForumRegisterActivity.class).putExtra("editingProfile", true)).get();
        type(profile, R.id.ForumRegisterDisplayName, "LouLiftsMore");
        sendsNothing(profile, R.id.handler_next);
        assertEquals("LouLifts", MyApplication.user.forumDisplayName);
    }

    /**
     * Counts toasts before the click and waits for a new one, so an earlier toast with the same
     * text cannot pass the check; the form must still not be finishing afterwards.
     */
    private void sendsNothing(Activity a, int button) {
        int shown = ShadowToast.shownToastCount();
        click(a, button);
        waitFor(() -> ShadowToast.shownToastCount() > shown, 5000);
        assertEquals("Please check your connection.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
