/*
 * Launches SplashActivity for a stored subscribed user, with notification extras asking to view
 * forum post "2". The test follows the splash to QDQHomeActivity, checks that home then starts
 * ForumWelcomeActivity, and reads the post id from the static
 * ForumHome2Activity.FORUM_POST_TO_LOAD, through which it is handed on.
 */
package com.aldevia.qdq.account;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.aldevia.qdq.SplashActivity;
import com.aldevia.qdq.activities.forum.ForumWelcomeActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;

import org.junit.Test;

public class StartTest extends AccountTestBase {

    /** A stored subscribed user goes home; a notification's forum post is handed to the forum tab. */
    @Test
    public void subscribedUserLaunchedFromNotificationReachesTheForumPost() throws Exception {
        signedIn("ann@mail.example", true);
        // The "action" and "forum_post_id" extras carry what a notification tap would deliver to
        // the splash screen.
        Intent push = new Intent(app, SplashActivity.class).putExtra("action", "view_forum_post").putExtra("forum_post_id", "2");
        SplashActivity splash = launch(SplashActivity.class, push).get();
        QDQHomeActivity home = follow(splash, QDQHomeActivity.class, 10000);
        assertEquals(ForumWelcomeActivity.class.getName(), started(home, 5000).getComponent().getClassName());
        assertEquals("2", ForumHome2Activity.FORUM_POST_TO_LOAD);
    }
}
