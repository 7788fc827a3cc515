/*
 * Checks the forum profile screen, reached from the home's profile button for the signed-in user
 * and from a post author's picture for another member. Posts are created beforehand through the
 * web client. The profile's list is then read row by row, where each row holds up to three posts
 * side by side and unused slots are made invisible. As in the post tests, each started screen is
 * read with next after drainStarted, and a return to a lower screen is done with back on its kept
 * controller.
 */
package com.aldevia.qdq.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.forum.ForumRegisterActivity;
import com.aldevia.qdq.activities.forum.ForumUserProfileActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.activities.forum.redesign.ForumPost2Activity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ForumProfileTest extends ForumTestBase {

    /** One's own profile with its posts and its edit; another member's profile from a post's author. */
    @Test
    public void ownProfileWithPostsAndEditThenAnotherMembersProfile() throws Exception {
        signIn("jon@example.com", "JonJumps");
        // Two posts, so the first row fills slots one and two and leaves the third invisible.
        post("Box jumps", "61", "Three sets of ten.");
        post("Rest days", "63", "Take them.");
        ForumHome2Activity home = openForum().get();
        drainStarted(home);
        click(home, R.id.handler_editProfile);
        ActivityController<ForumUserProfileActivity> c = next(home, ForumUserProfileActivity.class);
        ForumUserProfileActivity mine = c.get();
        ListView grid = mine.findViewById(R.id.ListView);
        // Until the first page arrives, the only row is the load-more footer, which postRow
        // rejects.
        waitFor(() -> postRow(grid) != null, 5000);
        assertEquals("JonJumps", text(mine.getWindow().getDecorView(), R.id.ForumUserProfileUserName));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.EditProfileButton).getVisibility());
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.ForumUserProfileRowPost2Container).getVisibility());
        assertEquals(View.INVISIBLE, row(grid, 0).findViewById(R.id.ForumUserProfileRowPost3Container).getVisibility());
        assertVisibleToUser(row(grid, 0).findViewById(R.id.ForumUserProfileRowPost2));
        drainStarted(mine);
        row(grid, 0).findViewById(R.id.ForumUserProfileRowPost2).performClick();
        ForumPost2Activity second = next(mine, ForumPost2Activity.class).get();
        // Either title is accepted, so the check does not depend on the order in which the profile
        // lists the two posts.
        assertTrue(java.util.Arrays.asList("Box jumps", "Rest days").contains(text(second.getWindow().getDecorView(), R.id.HeaderForumPostTitle)));

        click(mine, R.id.EditProfileButton);
        ForumRegisterActivity edit = next(mine, ForumRegisterActivity.class).get();
        // The register screen opens in edit mode, shown by its title and the prefilled display
        // name.
        assertEquals("EDIT PROFILE", text(edit.getWindow().getDecorView(), R.id.ForumRegisterTitle));
        assertEquals("JonJumps", text(edit.getWindow().getDecorView(), R.id.ForumRegisterDisplayName));
        type(edit, R.id.ForumRegisterDisplayName, "JonJumpsHigh");
        click(edit, R.id.handler_next);
        waitFor(edit::isFinishing, 5000);
        // Saving updates the signed-in user's display name in memory. After back, the profile
        // header must show it too.
        assertEquals("JonJumpsHigh", MyApplication.user.forumDisplayName);
        back(c);
        assertEquals("JonJumpsHigh", text(mine.getWindow().getDecorView(), R.id.ForumUserProfileUserName));

        ListView feed = home.findViewById(R.id.PostsListView);
        drainStarted(home);
        // Goes back to the earlier home to open a post by another member. Its title must be among
        // the feed's laid-out rows.
        clickRow(feed, rowWith(feed, R.id.ForumRowTitle, "Welcome to the community"));
        ForumPost2Activity post = next(home, ForumPost2Activity.class).get();
        click(post, R.id.HeaderForumPostAuthorImageContainer);
        ForumUserProfileActivity theirs = next(post, ForumUserProfileActivity.class).get();
        ListView theirGrid = theirs.findViewById(R.id.ListView);
        waitFor(() -> postRow(theirGrid) != null, 5000);
        assertEquals("CoachMaya", text(theirs.getWindow().getDecorView(), R.id.ForumUserProfileUserName));
        // On another member's profile the edit button is gone. The test expects the second slot
        // shown and the third invisible.
        assertEquals(View.GONE, theirs.findViewById(R.id.EditProfileButton).getVisibility());
        assertEquals(View.INVISIBLE, row(theirGrid, 0).findViewById(R.id.ForumUserProfileRowPost3Container).getVisibility());
        assertTrue(row(theirGrid, 0).findViewById(R.id.ForumUserProfileRowPost2Container).isShown());
    }

    /** Back on one's own profile after a second page, the posts are read again from the first page, each once. */
    @Test
    public void ownProfileAfterASecondPageShowsEachPostOnce() throws Exception {
        signIn("kim@example.com", "KimKicks");
        // Thirteen posts in rows of three take five rows (3, 3, 3, 3, 1). The first page of ten
        // takes four rows (3, 3, 3, 1).
        for (int i = 1; i <= 13; i++) post("Session " + i, "61", "Done.");
        ForumHome2Activity home = openForum().get();
        drainStarted(home);
        click(home, R.id.handler_editProfile);
        ActivityController<ForumUserProfileActivity> c = next(home, ForumUserProfileActivity.class);
        ForumUserProfileActivity mine = c.get();
        ListView grid = mine.findViewById(R.id.ListView);
        waitFor(() -> postRow(grid) != null, 10000);
        scrolledToEnd(grid);
        waitFor(() -> rows(grid) == 5, 10000);
        drainStarted(mine);
        row(grid, 0).findViewById(R.id.ForumUserProfileRowPost1).performClick();
        next(mine, ForumPost2Activity.class);
        back(c);
        // Returning from the post makes the profile read its posts again, so the count drops from
        // five.
        waitFor(() -> rows(grid) != 5, 10000);
        assertEquals("ten posts of the first page in rows of three", 4, rows(grid));
        scrolledToEnd(grid);
        // Five rows again, not more, means no post from the first page was added a second time.
        waitFor(() -> rows(grid) == 5, 10000);
    }

    /** The first row of posts, once loaded (until then the load-more footer stands there). */
    private View postRow(ListView grid) {
        View row = row(grid, 0);
        // Returns null both when nothing is laid out and when the first child lacks the slot
        // views, as the footer does.
        return row != null && row.findViewById(R.id.ForumUserProfileRowPost2Container) != null ? row : null;
    }
}
