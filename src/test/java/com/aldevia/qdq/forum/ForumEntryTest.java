/*
 * Checks the forum tab's entry path for a user without a forum profile: the welcome screen, then
 * the register form with its display-name checks and photo upload, then the forum home. A second
 * tap on the tab goes through the welcome screen again, which now passes straight to the forum
 * home and finishes itself.
 */
package com.aldevia.qdq.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.forum.ForumRegisterActivity;
import com.aldevia.qdq.activities.forum.ForumWelcomeActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;

import org.junit.Test;


public class ForumEntryTest extends ForumTestBase {

    /** The forum tab asks a new member for a forum profile (name and photo); a member goes straight in. */
    @Test
    public void forumTabRegistersAProfileThenGoesStraightToTheForum() throws Exception {
        // signIn gets null as the forum name, and that is the case in which the tab leads to the
        // welcome and register screens.
        signIn("ann@example.com", null);
        QDQHomeActivity home = launch(QDQHomeActivity.class, new Intent(app, QDQHomeActivity.class)).get();
        drainStarted(home);
        click(home, R.id.Nav4Button);
        ForumWelcomeActivity welcome = follow(home, ForumWelcomeActivity.class, 5000);
        assertEquals("Continue", text(welcome.getWindow().getDecorView(), R.id.handler_pressContinue));
        assertVisibleToUser(welcome.findViewById(R.id.handler_pressContinue));
        click(welcome, R.id.handler_pressContinue);
        ForumRegisterActivity register = follow(welcome, ForumRegisterActivity.class, 5000);
        assertEquals("CREATE PROFILE", text(register.getWindow().getDecorView(), R.id.ForumRegisterTitle));

        click(register, R.id.handler_next);
        expectToast("Please fill in your display name");
        type(register, R.id.ForumRegisterDisplayName, "runnerjo");
        click(register, R.id.handler_next);
        // runnerjo is refused as already in use, so the form stays open for another name.
        expectToast("Error, forum display name already in use.");

        pickPhoto(register, R.id.ForumRegisterUploadButton);
        waitFor(() -> register.findViewById(R.id.ForumRegisterImage).getVisibility() == View.VISIBLE, 5000);
        assertVisibleToUser(register.findViewById(R.id.ForumRegisterImage));
        assertVisibleToUser(register.findViewById(R.id.handler_next));
        type(register, R.id.ForumRegisterDisplayName, "AnnLifts");
        click(register, R.id.handler_next);
        // Registration finishes the form and stores on MyApplication.user the new name and a
        // picture URL that starts with the backend's URL.
        ForumHome2Activity forum = follow(register, ForumHome2Activity.class, 5000);
        assertTrue(register.isFinishing());
        assertEquals("AnnLifts", MyApplication.user.forumDisplayName);
        assertTrue(MyApplication.user.forumProfilePicture.startsWith(backend.getUrl()));

        click(forum, R.id.Nav4Button);
        ForumWelcomeActivity again = follow(forum, ForumWelcomeActivity.class, 5000);
        // With a profile now set, the welcome screen moves on by itself without a Continue click
        // and finishes.
        follow(again, ForumHome2Activity.class, 5000);
        assertTrue(again.isFinishing());
    }
}
