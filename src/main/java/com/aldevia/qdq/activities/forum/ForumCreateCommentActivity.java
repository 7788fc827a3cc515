/*
 * Lets the user write a comment on a forum post, or edit an existing one when an "editingComment"
 * extra is present. send checks that the text is not blank, calls the web service on a background
 * thread and passes the result back to the UI thread in completeSend. On success, completeSend
 * marks the post lists to reload and closes the screen.
 */
package com.aldevia.qdq.activities.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.activities.forum.redesign.ForumPostsListActivity;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.model.forum.ForumPostComment;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;

public class ForumCreateCommentActivity extends BaseNavBarActivity {

    private EditText text;
    private ForumPost post;
    /**
     * When it is non-null, the screen edits this comment and does not create a new one on post.
     */
    private ForumPostComment editingComment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_create_comment);
        this.text = findViewById(R.id.ForumCreateCommentText);

        // Prefills the box with the existing comment text so the user edits it instead of retyping
        // it.
        this.editingComment = (ForumPostComment) getIntent().getSerializableExtra("editingComment");
        if (this.editingComment != null)
            this.text.setText(this.editingComment.text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume. It is only used when creating a comment, because the edit
        // path needs just the comment id.
        this.post = (ForumPost) getIntent().getSerializableExtra("post");
    }

    public void send(View view) {
        String error = null;

        // Text made only of whitespace counts as blank and is rejected before any network call.
        if (UserInterfaceUtils.isBlank(this.text.getText().toString()))
        {
            error = "Please fill in your comment.";
        }
        if (UserInterfaceUtils.isNotBlank(error))
        {
            UserInterfaceUtils.showToastMessage(this, error);
        }
        else
        {
            this.showProgress("Sending...");
            // The network call runs off the main thread, and its result is passed back through
            // runOnUiThread because completeSend touches views.
            new Thread(new Runnable() {
                public void run() {
                    if (editingComment != null) {
                        WebService service = WebService.getInstance();

                        // Both branches send the current text. Edits are addressed by the comment
                        // id, and new comments by the post id.
                        final JSONObject results = service.forumEditComment(ForumCreateCommentActivity.this, editingComment.id, text.getText().toString());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                completeSend(results);
                            }
                        });
                    } else {
                        WebService service = WebService.getInstance();

                        final JSONObject results = service.forumCreateComment(ForumCreateCommentActivity.this, post.id, text.getText().toString());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                completeSend(results);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void completeSend(JSONObject results)
    {
        this.hideProgress();

        // A null result is treated as a connection failure. The progress indicator is hidden
        // above, so every outcome clears it.
        if (results == null)
        {
            UserInterfaceUtils.showToastMessage(this, "Please check your connection.");
        }
        else if (results.optInt("code") == 1)
        {
            // Static flags that tell both post list screens to reload, so the new comment count
            // shows when the user returns.
            ForumHome2Activity.LOAD_POSTS = ForumPostsListActivity.LOAD_POSTS = true;

            UserInterfaceUtils.showToastMessage(this, "Thanks for your comment.");
            this.finish();
        }
        else
        {
            UserInterfaceUtils.showToastMessage(this, "Error, please try again.");
        }
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        // Highlights the fourth navigation bar button while this screen is open.
        return this.nav4Button;
    }
}
