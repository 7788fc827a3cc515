/*
 * Exercises post creation from the forum home. It covers the create form's checks in order (title,
 * category, then image or description), a photo post that ends in a confirmation popup and never
 * appears in the feed, and editing the first post through its post screen. Each screen is reached
 * by clicking on the one before and taking the activity that click started. The feed is read after
 * going back on the home controller.
 */
package com.aldevia.qdq.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.forum.ForumCreatePostActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.activities.forum.redesign.ForumPost2Activity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ForumCreatePostTest extends ForumTestBase {

    /** A post (its three checks first), a photo post held for moderation, then editing one's own post. */
    @Test
    public void createAPostAPhotoPostHeldForModerationThenEditThePost() throws Exception {
        // The second argument, IvyStrong, is the name the feed later shows as the post's author.
        signIn("ivy@example.com", "IvyStrong");
        ActivityController<ForumHome2Activity> c = openForum();
        ForumHome2Activity home = c.get();
        ListView feed = home.findViewById(R.id.PostsListView);
        // Called before each click that starts a screen, so that next picks up the activity
        // started by that click.
        drainStarted(home);
        click(home, R.id.handler_newPost);
        ForumCreatePostActivity create = next(home, ForumCreatePostActivity.class).get();
        // Each handler_next click is answered with a toast for the first check that still fails,
        // so filling one field at a time walks through all three messages in order.
        click(create, R.id.handler_next);
        expectToast("Please fill in your post title.");
        type(create, R.id.ForumCreatePostTitle, "My first 5k");
        click(create, R.id.handler_next);
        expectToast("Please choose a category.");
        click(create, R.id.ForumCreatePostCategory);
        // Option 2 of the category chooser, which the next line expects to read Motivation.
        choose(2, true);
        assertEquals("Motivation", text(create.getWindow().getDecorView(), R.id.ForumCreatePostCategory));
        click(create, R.id.handler_next);
        expectToast("Please choose an image or enter a description");
        type(create, R.id.ForumCreatePostText, "Finished in 31 minutes!");
        click(create, R.id.handler_next);
        expectToast("Thanks for posting.");
        assertTrue(create.isFinishing());
        // Going back on the home controller brings the feed up to date, with the new post expected
        // as row 0 within 5000.
        back(c);
        waitFor(() -> "My first 5k".equals(text(row(feed, 0), R.id.ForumRowTitle)), 5000);
        assertEquals("IvyStrong", text(row(feed, 0), R.id.ForumRowAuthorName));

        drainStarted(home);
        click(home, R.id.handler_newPost);
        ForumCreatePostActivity photo = next(home, ForumCreatePostActivity.class).get();
        type(photo, R.id.ForumCreatePostTitle, "Race day photo");
        click(photo, R.id.ForumCreatePostCategory);
        choose(2, true);
        pickPhoto(photo, R.id.ForumCreatePostUploadImage);
        // Once a photo is picked, the upload button hides and the image view takes its place.
        waitFor(() -> photo.findViewById(R.id.ForumCreatePostUploadImage).getVisibility() == View.GONE, 5000);
        assertVisibleToUser(photo.findViewById(R.id.ForumCreatePostImage));
        click(photo, R.id.handler_next);
        // A photo post shows ForumCreatePostConfirmPopup instead of the thanks toast, and closing
        // the popup finishes the form.
        waitFor(() -> photo.findViewById(R.id.ForumCreatePostConfirmPopup).getVisibility() == View.VISIBLE, 5000);
        assertVisibleToUser(photo.findViewById(R.id.handler_closePopup));
        click(photo, R.id.handler_closePopup);
        assertTrue(photo.isFinishing());
        back(c);
        // The static LOAD_POSTS flag must clear before the feed is read; rowWith then returns -1
        // because the held photo post is not listed.
        waitFor(() -> !ForumHome2Activity.LOAD_POSTS, 5000);
        assertEquals(-1, rowWith(feed, R.id.ForumRowTitle, "Race day photo"));

        drainStarted(home);
        // Row 0 is the user's own post, so its screen shows the edit button.
        clickRow(feed, 0);
        ActivityController<ForumPost2Activity> p = next(home, ForumPost2Activity.class);
        assertEquals(View.VISIBLE, p.get().findViewById(R.id.ForumPostEditButton).getVisibility());
        drainStarted(p.get());
        click(p.get(), R.id.ForumPostEditButton);
        ForumCreatePostActivity edit = next(p.get(), ForumCreatePostActivity.class).get();
        // The edit form opens filled with the post's current title and category.
        assertEquals("My first 5k", text(edit.getWindow().getDecorView(), R.id.ForumCreatePostTitle));
        assertEquals("Motivation", text(edit.getWindow().getDecorView(), R.id.ForumCreatePostCategory));
        type(edit, R.id.ForumCreatePostTitle, "My first 5k (31 min)");
        click(edit, R.id.handler_next);
        // Saving an edit finishes the form asynchronously, so the test waits for it instead of
        // asserting at once.
        waitFor(edit::isFinishing, 5000);
        back(p);
        assertTrue(p.get().isFinishing());
        back(c);
        waitFor(() -> "My first 5k (31 min)".equals(text(row(feed, 0), R.id.ForumRowTitle)), 5000);
    }
}
