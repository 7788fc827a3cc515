/*
 * Covers the redesigned forum home and the lists it opens. The first test posts ten entries and
 * then checks the paged feed: a failed page load leaves ten rows, a retry adds three, and a
 * further scroll adds none. It goes on to the category grid, the featured cards, liking and
 * sorting, and a refresh after an edit made through the web service. The second test opens a
 * category, searches posts and accounts from the home and then from the results screen, and opens
 * an account's profile. Both tests use assertNoBlockUnderText for rows without a photo.
 */
package com.aldevia.qdq.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.forum.ForumUserProfileActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.activities.forum.redesign.ForumPost2Activity;
import com.aldevia.qdq.activities.forum.redesign.ForumPostsListActivity;
import com.aldevia.qdq.model.forum.ForumCategory;
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.WebService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ForumHomeTest extends ForumTestBase {

    /** A post without a photo: its like/reply bar follows its text, with no empty block between. */
    private void assertNoBlockUnderText(View row) {
        // The like button's parent is the bar. Its top must lie less than 8 dp below the text's
        // bottom, so at density 1.5 a gap of 12 px or more fails.
        View text = row.findViewById(R.id.ForumRowPostText);
        View bar = (View) row.findViewById(R.id.ForumRowLikeButton).getParent();
        int gap = bar.getTop() - text.getBottom();
        assertTrue("gap of " + gap + " px under a post without a photo", gap < 8 * row.getResources().getDisplayMetrics().density);
    }

    /** Featured cards, the category grid (first run: categories arrive after the screen), a paged feed, sort, refresh. */
    @Test
    public void homeShowsFeaturedCategoriesPagedFeedSortAndRefresh() throws Exception {
        signIn("bea@example.com", "BeaFit");
        // Only the first post's id is kept, for the edit later on; all ten go to category 61 and
        // fill the first page.
        String first = post("Week 1 check-in", "61", "Day 1");
        for (int i = 2; i <= 10; i++) post("Week " + i + " check-in", "61", "Day " + i);
        ActivityController<ForumHome2Activity> c = openForum();
        ForumHome2Activity home = c.get();
        ListView feed = home.findViewById(R.id.PostsListView);
        assertEquals(10, rows(feed));
        assertVisibleToUser(row(feed, 0).findViewById(R.id.ForumRowTitle));
        assertNoBlockUnderText(row(feed, 0));
        // Pointing the data manager at a local port the test expects to get no answer from makes
        // the next page load fail. The test waits for the progress bar to go away, and the row
        // count must stay 10.
        DataManager.getSharedInstance(app).setOverriddenUrl(app, "http://127.0.0.1:9");
        scrolledToEnd(feed);
        waitFor(() -> home.findViewById(R.id.progressBar).getVisibility() == View.GONE, 10000);
        // The backend's address is restored before the retry.
        DataManager.getSharedInstance(app).setOverriddenUrl(app, backend.getUrl());
        assertEquals(10, rows(feed));
        scrolledToEnd(feed);
        // The second page adds three rows, the first of them by CoachMaya.
        waitFor(() -> rows(feed) == 13, 5000);
        assertEquals("Form check: squats", text(row(feed, 10), R.id.ForumRowTitle));
        assertEquals("CoachMaya", text(row(feed, 10), R.id.ForumRowAuthorName));
        // A further scroll must leave 13 rows and hide the progress bar, with the footer that
        // holds it at zero height.
        scrolledToEnd(feed);
        waitFor(() -> home.findViewById(R.id.progressBar).getVisibility() == View.GONE, 5000);
        assertEquals(13, rows(feed));
        row(feed, 0);
        assertEquals("the footer shows nothing once the last page is in", 0, ((View) home.findViewById(R.id.progressBar).getParent()).getHeight());

        ListView categories = home.findViewById(R.id.ForumHomeCategoriesList);
        // Categories arrive after the screen, so the grid is waited on; each grid row holds
        // several categories, with names 1 and 3 of row 0 being TRAINING and MOTIVATION.
        waitFor(() -> row(categories, 0) != null, 5000);
        assertEquals("TRAINING", text(row(categories, 0), R.id.HomeCategoryRowName1));
        assertEquals("MOTIVATION", text(row(categories, 0), R.id.HomeCategoryRowName3));
        assertVisibleToUser(row(categories, 0).findViewById(R.id.HomeCategoryRowName3));

        RecyclerView featured = home.findViewById(R.id.ForumHomeFeaturedRecyclerView);
        // Two featured cards are expected, the first being the same squats post that heads page
        // two.
        waitFor(() -> featured.getChildCount() == 2, 5000);
        assertEquals("Form check: squats", text(featured.getChildAt(0), R.id.ForumRowTitle));
        assertVisibleToUser(featured.getChildAt(0).findViewById(R.id.ForumRowLikeButton));

        View snack = row(feed, rowWith(feed, R.id.ForumRowTitle, "Best pre-workout snack?"));
        // Once the like shows a count of 1, sort option 1, most popular, must put this post first.
        snack.findViewById(R.id.ForumRowLikeButton).performClick();
        waitFor(() -> "1".equals(text(row(feed, rowWith(feed, R.id.ForumRowTitle, "Best pre-workout snack?")), R.id.ForumRowLikes)), 5000);
        click(home, R.id.ForumHomeSort);
        choose(1, true);
        waitFor(() -> "Best pre-workout snack?".equals(text(row(feed, 0), R.id.ForumRowTitle)), 5000);
        assertEquals("Sort by most popular", text(home.getWindow().getDecorView(), R.id.ForumHomeSort));
        // back to the newest first: the ten own posts fill the first page, whatever second each was posted in
        click(home, R.id.ForumHomeSort);
        choose(0, true);
        // The wait ends once the liked post is no longer among the rows.
        waitFor(() -> rowWith(feed, R.id.ForumRowTitle, "Best pre-workout snack?") < 0, 5000);

        ForumPost edited = new ForumPost();
        edited.title = "Week 1 recap";
        edited.text = "Done";
        ForumCategory training = new ForumCategory();
        training.id = "61";
        // The edit goes straight through the web service, using the id kept from the first post
        // and category 61, and the home shows it only after onRefresh.
        WebService.getInstance().editForumPost(app, first, edited, training, true);
        home.onRefresh();
        waitFor(() -> rowWith(feed, R.id.ForumRowTitle, "Week 1 recap") >= 0, 5000);

        drainStarted(home);
        // Clicking the first featured card opens that post's screen with its title in the header.
        featured.getChildAt(0).performClick();
        ForumPost2Activity opened = next(home, ForumPost2Activity.class).get();
        assertEquals("Form check: squats", text(opened.getWindow().getDecorView(), R.id.HeaderForumPostTitle));
    }

    /** A category's posts; searching posts (none found, then some) and accounts; an account opens its profile. */
    @Test
    public void categoryAndSearchListPostsAndAccounts() throws Exception {
        signIn("cy@example.com", "CyRuns");
        post("Snack ideas for runners", "62", "Dates and nuts");
        ForumHome2Activity home = openForum().get();
        ListView categories = home.findViewById(R.id.ForumHomeCategoriesList);
        waitFor(() -> row(categories, 0) != null, 5000);
        drainStarted(home);
        // HomeCategoryRowContainer2 of grid row 0 is Nutrition, which must list two rows, one of
        // them the post made here.
        row(categories, 0).findViewById(R.id.HomeCategoryRowContainer2).performClick();
        ForumPostsListActivity nutrition = next(home, ForumPostsListActivity.class).get();
        ListView list = nutrition.findViewById(R.id.ListView);
        waitFor(() -> rows(list) == 2, 5000);
        assertEquals("Nutrition", text(nutrition.getWindow().getDecorView(), R.id.Title));
        // The category list hides its HeaderBar.
        assertEquals(View.GONE, nutrition.findViewById(R.id.HeaderBar).getVisibility());
        View snack = row(list, rowWith(list, R.id.ForumRowTitle, "Snack ideas for runners"));
        assertVisibleToUser(snack.findViewById(R.id.ForumRowPostText));
        assertNoBlockUnderText(snack);

        EditText search = home.findViewById(R.id.ForumHomeSearch);
        search.setText("zzz");
        // Calling onEditorAction with IME_ACTION_SEARCH submits the search the way the keyboard's
        // search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no results still opens the results screen with a toast, and the next query
        // is typed on that screen.
        ForumPostsListActivity found = next(home, ForumPostsListActivity.class).get();
        expectToast("No posts found.");
        EditText again = found.findViewById(R.id.ForumFeedSearchEditText);
        again.setText("snack");
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = found.findViewById(R.id.ListView);
        waitFor(() -> rows(results) == 2, 5000);
        // The results screen uses the query as its title.
        assertEquals("snack", text(found.getWindow().getDecorView(), R.id.Title));

        // Switching to accounts reuses the query snack, which matches no account; searching for
        // runs then finds exactly one.
        click(found, R.id.ForumFeedAccounts);
        expectToast("No accounts found.");
        again.setText("runs");
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(results) == 1, 5000);
        assertEquals("CyRuns", text(row(results, 0), R.id.ForumRowAccountName));
        drainStarted(found);
        clickRow(results, 0);
        ForumUserProfileActivity profile = next(found, ForumUserProfileActivity.class).get();
        assertEquals("CyRuns", text(profile.getWindow().getDecorView(), R.id.ForumUserProfileUserName));
        // The profile belongs to the signed-in user, so its edit button is shown.
        assertTrue(profile.findViewById(R.id.EditProfileButton).isShown());
    }
}
