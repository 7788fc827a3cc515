/*
 * Opens four older forum activities directly from intents, using one JSON object both as the post
 * and as the only story, and checks that none of them finishes itself.
 */
package com.aldevia.qdq.forum;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.aldevia.qdq.activities.forum.ForumFeedActivity;
import com.aldevia.qdq.activities.forum.ForumHomeActivity;
import com.aldevia.qdq.activities.forum.ForumPostActivity;
import com.aldevia.qdq.activities.forum.ForumStoryActivity;
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.model.forum.ForumStory;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

public class ForumOldScreensTest extends ForumTestBase {

    /** The older screens that nothing starts still open with their layouts and load from the stand-in. */
    @Test
    public void olderScreensOpen() throws Exception {
        signIn("kim@example.com", "KimCore");
        // The JSON carries the fields the post and the story are built from here, including
        // category 62 and accepting_replies set to true.
        JSONObject json = new JSONObject("{\"id\":\"42\",\"title\":\"Best pre-workout snack?\",\"content\":\"?\",\"category_id\":\"62\","
                + "\"accepting_replies\":true,\"date_published\":1736326800,\"date_created\":1736326800}");
        ArrayList<ForumStory> stories = new ArrayList<>();
        stories.add(new ForumStory(json));
        Activity[] screens = {
                launch(ForumHomeActivity.class, new Intent(app, ForumHomeActivity.class)).get(),
                launch(ForumFeedActivity.class, new Intent(app, ForumFeedActivity.class)).get(),
                launch(ForumPostActivity.class, new Intent(app, ForumPostActivity.class).putExtra("post", new ForumPost(json))).get(),
                launch(ForumStoryActivity.class, new Intent(app, ForumStoryActivity.class).putExtra("stories", stories).putExtra("index", 0)).get()};
        waitFor(() -> true, 1000);
        // A screen that finished fails the test with its class's simple name as the message.
        for (Activity a : screens) assertFalse(a.getClass().getSimpleName(), a.isFinishing());
    }
}
