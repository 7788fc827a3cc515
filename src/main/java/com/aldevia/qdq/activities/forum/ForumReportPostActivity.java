/*
 * Lets the user report a forum post, comment or story for one of four reasons. onResume reads
 * whichever of the "post", "comment" and "story" extras are present. report maps the checked radio
 * button to a reason string and sends it with the item's id on a background thread. completeSend
 * then shows the outcome on the UI thread and closes the screen on success.
 */
package com.aldevia.qdq.activities.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.model.forum.ForumPostComment;
import com.aldevia.qdq.model.forum.ForumStory;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;

public class ForumReportPostActivity extends BaseNavBarActivity {

    private RadioButton inappropriateButton, spamButton, bullyingButton, harmfulButton;

    /**
     * report takes the id from post first, then comment, then story, so only the first non-null
     * one is used.
     */
    private ForumPost post;
    private ForumPostComment comment;
    private ForumStory story;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_report_post);
        spamButton = findViewById(R.id.ForumReportPostSpam);
        inappropriateButton = findViewById(R.id.ForumReportPostInappropriate);
        bullyingButton = findViewById(R.id.ForumReportPostBullying);
        harmfulButton = findViewById(R.id.ForumReportPostHarmful);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read from the same intent on every resume.
        post = (ForumPost) getIntent().getSerializableExtra("post");
        comment = (ForumPostComment) getIntent().getSerializableExtra("comment");
        story = (ForumStory) getIntent().getSerializableExtra("story");
    }

    public void report(View view) {
        // An empty string means no reason is chosen. The buttons are checked in order spam,
        // inappropriate, bullying, harmful, and the first checked one wins.
        String reportType = "";
        if (spamButton.isChecked()) {
            reportType = "spam";
        } else if (inappropriateButton.isChecked()) {
            reportType = "inappropriate";
        } else if (bullyingButton.isChecked()) {
            reportType = "bullying";
        } else if (harmfulButton.isChecked()) {
            // The value sent differs from the button's name.
            reportType = "harmful_content";
        }

        if (UserInterfaceUtils.isBlank(reportType)) {
            UserInterfaceUtils.showToastMessage(ForumReportPostActivity.this,
                    "Please choose why you are reporting this post.");
        } else {
            showProgress("Sending...");
            final String finalReportType = reportType;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // If none of the three extras was given, id stays empty and is still sent.
                    String id = "";
                    if (post != null) {
                        id = post.id;
                    } else if (comment != null) {
                        id = comment.id;
                    } else if (story != null) {
                        id = story.id;
                    }

                    // Runs on the background thread; the reply is passed to completeSend through
                    // runOnUiThread because it updates views.
                    final JSONObject json = WebService.getInstance()
                            .reportForumPost(ForumReportPostActivity.this, id, finalReportType);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            completeSend(json);
                        }
                    });
                }
            }
            ).start();
        }

    }

    /**
     * This reply is checked on "code", not "responseCode". Code 1 thanks the user and closes the
     * screen. Anything else, including a missing code, shows an error and leaves the screen open
     * for another try.
     */
    private void completeSend(JSONObject json) {
        hideProgress();
        if (json == null) {
            UserInterfaceUtils.showToastMessage(ForumReportPostActivity.this, "Please check your connection.");
        } else {
            if (json.optInt("code") == 1) {
                UserInterfaceUtils.showToastMessage(ForumReportPostActivity.this, "Thanks for reporting this post.");
                finish();
            } else {
                UserInterfaceUtils.showToastMessage(ForumReportPostActivity.this, "Error, please try again.");
            }
        }
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return nav4Button;
    }

}
