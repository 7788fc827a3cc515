/*
 * Drives the forum's post screen under Robolectric with the helpers inherited from ForumTestBase.
 * Each test signs in a new user and opens the forum home. It then taps a post row in the feed by
 * its title and works on the post screen or on the reply, edit or report screens that the post
 * screen starts. Server answers come back asynchronously, so list contents are polled with waitFor
 * up to a timeout rather than asserted at once. drainStarted runs before each click whose started
 * screen is then read with next, so next cannot return an intent queued earlier.
 */
package com.aldevia.qdq.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.SplashActivity;
import com.aldevia.qdq.activities.forum.ForumCreateCommentActivity;
import com.aldevia.qdq.activities.forum.ForumReportPostActivity;
import com.aldevia.qdq.activities.forum.ForumWelcomeActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.activities.forum.redesign.ForumPost2Activity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.utils.WebService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ForumPostTest extends ForumTestBase {

    /**
     * Set by every call to open and read by back(home) to return to the feed. A second open in the
     * same test replaces it with the newer home.
     */
    private ActivityController<ForumHome2Activity> home;

    /** Opens the post with this title from the forum home's feed. */
    private ActivityController<ForumPost2Activity> open(String title) {
        home = openForum();
        ListView feed = home.get().findViewById(R.id.PostsListView);
        // The home may already have started screens while loading. Draining them here makes next
        // return the post screen that the row click starts.
        drainStarted(home.get());
        // rowWith gives -1 when no laid-out row shows the title. The post must therefore already
        // be in the loaded feed.
        clickRow(feed, rowWith(feed, R.id.ForumRowTitle, title));
        return next(home.get(), ForumPost2Activity.class);
    }

    private ListView replies(ForumPost2Activity a) {
        return a.findViewById(R.id.ListView);
    }

    private int rowsOf(ForumPost2Activity a) {
        ListView l = replies(a);
        // Counts only reply rows. For example, getCount 3 with one header and one footer gives 1.
        return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    private View decor(ForumPost2Activity a) {
        // The post's own fields are looked up from the whole window, not from a reply row, so the
        // lookup finds them wherever they are placed.
        return a.getWindow().getDecorView();
    }

    /** A post with its replies, from the feed; and from a notification's forum_post_id through the app's start. */
    @Test
    public void postShowsItsRepliesFromTheFeedAndFromANotification() throws Exception {
        signIn("dee@example.com", "DeeLifts");
        ForumPost2Activity post = open("Best pre-workout snack?").get();
        // The test expects exactly one reply on this post.
        waitFor(() -> rowsOf(post) == 1, 5000);
        assertEquals("What do you eat before a morning session?", text(decor(post), R.id.HeaderForumPostText));
        assertEquals("RunnerJo", text(decor(post), R.id.HeaderForumPostAuthorName));
        assertEquals("CoachMaya", text(row(replies(post), 0), R.id.ForumPostCommentAuthorName));
        assertEquals("A banana and some yoghurt works well.", text(row(replies(post), 0), R.id.ForumPostCommentText));
        // For another member's post, the signed-in user may report it but not edit it.
        assertEquals(View.VISIBLE, post.findViewById(R.id.ForumPostReportButton).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.ForumPostEditButton).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // shown a notification, the user had said yes
        // A tapped push arrives as extras on the splash screen's intent. The chain below follows
        // splash, app home, forum welcome, forum home and post, each read with next on the screen
        // before it.
        Intent push = new Intent(app, SplashActivity.class).putExtra("action", "view_forum_post").putExtra("forum_post_id", "41");
        SplashActivity splash = launch(SplashActivity.class, push).get();
        QDQHomeActivity start = next(splash, QDQHomeActivity.class).get();
        ForumWelcomeActivity welcome = next(start, ForumWelcomeActivity.class).get();
        ForumHome2Activity forum = next(welcome, ForumHome2Activity.class).get();
        ForumPost2Activity pushed = next(forum, ForumPost2Activity.class).get();
        assertEquals("Welcome to the community", text(decor(pushed), R.id.HeaderForumPostTitle));
        // The assertion requires the forum home to clear its pending post id once it has started
        // the post screen.
        assertEquals(null, ForumHome2Activity.FORUM_POST_TO_LOAD);
    }

    /** A reply (a blank one refused), then editing it; the feed's reply count follows. */
    @Test
    public void replyToAPostThenEditTheReply() throws Exception {
        signIn("eve@example.com", "EveMoves");
        ActivityController<ForumPost2Activity> c = open("Best pre-workout snack?");
        ForumPost2Activity post = c.get();
        waitFor(() -> rowsOf(post) == 1, 5000);
        drainStarted(post);
        click(post, R.id.ForumPostCommentButton);
        ForumCreateCommentActivity reply = next(post, ForumCreateCommentActivity.class).get();
        // Sending an empty reply must show the error toast and leave the reply screen open. Only
        // the second send, with text, finishes it.
        click(reply, R.id.handler_send);
        expectToast("Please fill in your comment.");
        type(reply, R.id.ForumCreateCommentText, "Porridge with honey.");
        click(reply, R.id.handler_send);
        expectToast("Thanks for your comment.");
        assertTrue(reply.isFinishing());
        // Robolectric does not return to the post screen by itself when the reply screen finishes.
        // Pausing and resuming it through the controller stands in for that.
        back(c);
        // The new reply follows the existing one, so it is row index 1.
        waitFor(() -> rowsOf(post) == 2 && row(replies(post), 1) != null, 5000);
        assertEquals("EveMoves", text(row(replies(post), 1), R.id.ForumPostCommentAuthorName));

        // Clears anything started since the reply was sent, so next reads the edit screen that
        // this click starts.
        drainStarted(post);
        row(replies(post), 1).findViewById(R.id.ForumPostCommentEditButton).performClick();
        ForumCreateCommentActivity edit = next(post, ForumCreateCommentActivity.class).get();
        // The edit screen opens with the reply's current text filled in.
        assertEquals("Porridge with honey.", text(edit.getWindow().getDecorView(), R.id.ForumCreateCommentText));
        type(edit, R.id.ForumCreateCommentText, "Porridge with banana.");
        click(edit, R.id.handler_send);
        waitFor(edit::isFinishing, 5000);
        back(c);
        // An edited reply shows a marker beginning "(edited", a blank line, then the new text.
        // Waiting on the end and then checking the start covers both parts.
        waitFor(() -> text(row(replies(post), 1), R.id.ForumPostCommentText).endsWith("\n\nPorridge with banana."), 5000);
        assertTrue(text(row(replies(post), 1), R.id.ForumPostCommentText).startsWith("(edited"));

        // Returns to the home kept in the field. After the new reply, its feed row for the post
        // must show 2 comments.
        ListView feed = back(home).findViewById(R.id.PostsListView);
        waitFor(() -> "2".equals(text(row(feed, rowWith(feed, R.id.ForumRowTitle, "Best pre-workout snack?")), R.id.ForumRowComments)), 5000);
    }

    /** Like and unlike a post and a reply; the feed shows the post's likes on return. */
    @Test
    public void likeAndUnlikeAPostAndAReply() throws Exception {
        signIn("fay@example.com", "FayFlex");
        ActivityController<ForumPost2Activity> c = open("Best pre-workout snack?");
        ForumPost2Activity post = c.get();
        waitFor(() -> rowsOf(post) == 1, 5000);
        click(post, R.id.ForumPostLikeContainer);
        // The count reaches 1 here and returns to 0 after the later tap on the reopened post, so
        // it starts at 0 for this user.
        waitFor(() -> "1".equals(text(decor(post), R.id.ForumPostLikeText)), 5000);
        View likeReply = row(replies(post), 0).findViewById(R.id.ForumPostCommentLikeButton);
        likeReply.performClick();
        waitFor(() -> "1 likes".equals(text(row(replies(post), 0), R.id.ForumPostCommentLikes)), 5000);
        // The row is fetched again instead of reusing likeReply, so the click goes to the view
        // laid out after the count changed.
        row(replies(post), 0).findViewById(R.id.ForumPostCommentLikeButton).performClick();
        waitFor(() -> "0 likes".equals(text(row(replies(post), 0), R.id.ForumPostCommentLikes)), 5000);

        ListView feed = back(home).findViewById(R.id.PostsListView);
        // The feed reads the post's like count after return, so this checks the like outside the
        // post screen too.
        waitFor(() -> "1".equals(text(row(feed, rowWith(feed, R.id.ForumRowTitle, "Best pre-workout snack?")), R.id.ForumRowLikes)), 5000);
        // A new post screen must load the count of 1 from the server. One tap then removes the
        // like.
        ForumPost2Activity again = open("Best pre-workout snack?").get();
        assertEquals("1", text(decor(again), R.id.ForumPostLikeText));
        click(again, R.id.ForumPostLikeContainer);
        waitFor(() -> "0".equals(text(decor(again), R.id.ForumPostLikeText)), 5000);
    }

    /** Deleting one's own reply (cancel first, then yes) and one's own post. */
    @Test
    public void deleteOwnReplyThenOwnPost() throws Exception {
        signIn("gus@example.com", "GusGains");
        // The post and its one reply both belong to the signed-in user, which is why the delete
        // buttons below are used.
        String id = post("Selling my old bike", "63", "Barely used.");
        WebService.getInstance().forumCreateComment(app, id, "Still available.");
        ActivityController<ForumPost2Activity> c = open("Selling my old bike");
        ForumPost2Activity post = c.get();
        waitFor(() -> rowsOf(post) == 1, 5000);
        // On one's own post the report button is hidden, unlike the other member's post in the
        // first test.
        assertEquals(View.GONE, post.findViewById(R.id.ForumPostReportButton).getVisibility());
        row(replies(post), 0).findViewById(R.id.ForumPostCommentDeleteButton).performClick();
        // Cancelling keeps the reply, so the same row's delete button can be clicked again.
        confirm(false);
        row(replies(post), 0).findViewById(R.id.ForumPostCommentDeleteButton).performClick();
        confirm(true);
        waitFor(() -> rowsOf(post) == 0, 5000);

        click(post, R.id.ForumPostDeleteButton);
        confirm(true);
        // Deleting the post closes the post screen. Back in the feed, the title is expected to be
        // gone, so rowWith returns -1.
        waitFor(post::isFinishing, 5000);
        ListView feed = back(home).findViewById(R.id.PostsListView);
        waitFor(() -> rowWith(feed, R.id.ForumRowTitle, "Selling my old bike") < 0, 5000);
    }

    /** Deleting a reply from a later page shows the replies again from the first page, once each. */
    @Test
    public void deleteAReplyFromALaterPage() throws Exception {
        signIn("ivy@example.com", "IvyIron");
        String id = post("Twelve replies", "63", "Count them.");
        // Twelve replies give a first page of ten and a second page of two, as the waits below
        // expect.
        for (int i = 1; i <= 12; i++) WebService.getInstance().forumCreateComment(app, id, "Reply " + i);
        ForumPost2Activity post = open("Twelve replies").get();
        waitFor(() -> rowsOf(post) == 10, 10000);
        // Reporting that the list has come to rest at its end is what makes the screen ask for the
        // next page.
        scrolledToEnd(replies(post));
        waitFor(() -> rowsOf(post) == 12, 10000);
        // Index 10 is the eleventh reply, the first one on the second page.
        assertEquals("Reply 11", text(row(replies(post), 10), R.id.ForumPostCommentText));
        row(replies(post), 10).findViewById(R.id.ForumPostCommentDeleteButton).performClick();
        confirm(true);
        waitFor(() -> rowsOf(post) != 12, 10000);
        // After the delete, the replies are read again from the first page only. There are ten
        // rows, and row 9 is Reply 10, so no reply shows twice.
        assertEquals(10, rowsOf(post));
        assertEquals("Reply 10", text(row(replies(post), 9), R.id.ForumPostCommentText));
    }

    /** Reporting a post (no reason chosen first) and a reply. */
    @Test
    public void reportAPostAndAReply() throws Exception {
        signIn("hal@example.com", "HalHikes");
        ForumPost2Activity post = open("Best pre-workout snack?").get();
        waitFor(() -> rowsOf(post) == 1, 5000);
        drainStarted(post);
        click(post, R.id.ForumPostReportButton);
        ForumReportPostActivity report = next(post, ForumReportPostActivity.class).get();
        click(report, R.id.handler_report);
        // Reporting without a reason is refused with a toast, and the report screen stays open.
        expectToast("Please choose why you are reporting this post.");
        click(report, R.id.ForumReportPostBullying);
        click(report, R.id.handler_report);
        expectToast("Thanks for reporting this post.");
        assertTrue(report.isFinishing());

        // Clears what was started before, so next reads the screen that the reply's report button
        // starts.
        drainStarted(post);
        row(replies(post), 0).findViewById(R.id.ForumPostCommentReportButton).performClick();
        ForumReportPostActivity reportReply = next(post, ForumReportPostActivity.class).get();
        click(reportReply, R.id.ForumReportPostSpam);
        click(reportReply, R.id.handler_report);
        // A reason is chosen this time, so the screen finishes once the request returns.
        waitFor(reportReply::isFinishing, 5000);
    }
}
