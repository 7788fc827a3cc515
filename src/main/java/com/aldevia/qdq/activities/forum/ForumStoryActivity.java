/*
 * Plays a list of forum stories one at a time, each an image or a video with a text overlay, and
 * moves on automatically. The "stories" list and starting "index" come from the intent. setupStory
 * renders stories.get(index), but starts the timers only once the image has loaded or, for video,
 * once playerStarted reports the length. Two Timers share the state: timer fires once after
 * timerDuration seconds to advance, and progressTimer updates the progress bar every 25 ms. Both
 * are cancelled for each new story and in onPause, and onResume rebuilds the current story. Going
 * past the last story calls back(null). The author sees a delete button and others a report
 * button.
 */
package com.aldevia.qdq.activities.forum;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.model.forum.ForumStory;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ForumStoryActivity extends ForumBaseVideoActivity {

    private ImageView postImage, userImage;
    private TextView textLabelTop, textLabelMiddle, textLabelBottom, userName, userInitials;
    private Button nextButton, previousButton;
    /**
     * Replaced in onCreate by the intent's list; index must stay within its bounds.
     */
    private List<ForumStory> stories = new ArrayList<>();
    private int index = 0;
    private ProgressBar progressBar;
    private Timer timer, progressTimer;
    /**
     * timerStarted is in milliseconds from System.currentTimeMillis. timerDuration is in seconds:
     * 15 for image stories, or the video length set by playerStarted.
     */
    private double timerStarted = 0, timerDuration = 15;
    private View reportButton, deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_story);
        postImage = findViewById(R.id.ForumStoryImage);
        nextButton = findViewById(R.id.ForumStoryNext);
        previousButton = findViewById(R.id.ForumStoryPrevious);
        index = getIntent().getIntExtra("index", 0);
        stories = (List<ForumStory>) getIntent().getSerializableExtra("stories");
        textLabelTop = findViewById(R.id.ForumStoryTextLabelTop);
        textLabelMiddle = findViewById(R.id.ForumStoryTextLabelMiddle);
        textLabelBottom = findViewById(R.id.ForumStoryTextLabelBottom);
        userImage = findViewById(R.id.StoryAuthorImage);
        userInitials = findViewById(R.id.StoryAuthorInitials);
        userName = findViewById(R.id.ForumStoryAuthorName);
        deleteButton = findViewById(R.id.ForumStoryDeleteButton);
        reportButton = findViewById(R.id.ForumStoryReportButton);
        progressBar = findViewById(R.id.ForumStoryProgress);
        afterOnCreate();
    }

    private void nextTimer() {
        // Same advance rule as next, called when the story timer expires.
        if (index < stories.size() - 1) {
            index++;
            setupStory();
        } else {
            back(null);
        }
    }

    private void updateProgressTimer() {
        // Example: 6 s into a 15 s story gives 6 * 100 / 15 = 40 percent. The clamp keeps ticks
        // that arrive after the duration at 100.
        double millis = System.currentTimeMillis() - timerStarted;
        double seconds = millis / 1000d;
        double percent = (seconds * 100d) / timerDuration;
        percent = Math.max(0, percent);
        percent = Math.min(100, percent);
        progressBar.setProgress((int) percent);
    }

    public void next(View view) {
        if (index < stories.size() - 1) {
            index++;
            setupStory();
        } else {
            back(null);
        }
    }

    public void previous(View view) {
        if (index > 0) {
            index--;
            setupStory();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupStory();
    }

    private void setupStory() {
        // Previous is dimmed on the first story. Next stays fully opaque because on the last story
        // it leaves via back(null).
        previousButton.setAlpha(index > 0 ? 1f : 0.3f);
        nextButton.setAlpha(1f);
        ForumStory story = stories.get(index);
        // Cancels the old timers first so a previous story's countdown cannot advance or redraw
        // this one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        progressBar.setProgress(0);

        // Video stories keep the old value until playerStarted overwrites it. No timer runs in
        // between, so the stale value is never used.
        if (UserInterfaceUtils.isBlank(story.videoUrl)) {
            timerDuration = 15;
        }

        reportButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);

        // A null authorId leaves the report button showing.
        if (story.authorId != null && story.authorId.equals(MyApplication.user.getId())) {
            reportButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        }

        // The story is recorded as read as soon as it is shown, before its media loads.
        DataManager.getSharedInstance(this).addReadForumStory(this, story.id);

        // Clears the old author image so the previous story's picture does not show while the new
        // one loads.
        userImage.setImageBitmap(null);
        UserInterfaceUtils.safeSetImage(this, userImage, story.authorImage);
        userName.setText(story.authorUsername);
        userInitials.setText(UserInterfaceUtils.getInitials(story.authorUsername));

        postImage.setImageBitmap(null);
        playerView.setVisibility(View.GONE);
        // Stops any video from the previous story before the new media is set up.
        releasePlayer();

        // defaults: small red text at the top
        TextView textLabel = textLabelTop;

        // "med" and "lge" both give size 22, and anything else 16. For colour, "black" and "white"
        // are recognised and anything else keeps the default.
        int textSizeValue = 16;
        int textColorValue = 0xFFFF0000;

        if ("med".equals(story.textSize) || "lge".equals(story.textSize)) {
            textSizeValue = 22;
        }

        if ("black".equals(story.textColor)) {
            textColorValue = 0xFF000000;
        } else if ("white".equals(story.textColor)) {
            textColorValue = 0xFFFFFFFF;
        }

        if ("mid".equals(story.textPosition)) {
            textLabel = textLabelMiddle;
        } else if ("btm".equals(story.textPosition)) {
            textLabel = textLabelBottom;
        }

        // All three labels get the same style and text, so showText only has to toggle which one
        // is visible.
        TextView[] textViews = {textLabelTop, textLabelMiddle, textLabelBottom};

        for (TextView tv : textViews) {
            tv.setTextColor(textColorValue);
            tv.setTextSize(textSizeValue);
            tv.setVisibility(textLabel == tv ? View.VISIBLE : View.GONE);
            tv.setText(story.text);
        }

        // Overrides the visibility just set: text stays hidden until the media is ready and
        // showText runs.
        hideAllText();

        if (UserInterfaceUtils.isNotBlank(story.videoUrl)) {
            // For video, the timers start from playerStarted once the player reports the length.
            initializePlayer(story.videoUrl);
            postImage.setAdjustViewBounds(false);
        } else {
            postImage.setAdjustViewBounds(true);
            // Timers start only when the image loads. If loading fails, nothing advances until the
            // user taps next or previous.
            UserInterfaceUtils.safeSetImage(this, postImage, story.image, null, new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    showText();
                    setupTimer();
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }
            });
        }
    }

    protected void hideAllText() {
        for (TextView tv : new TextView[]{textLabelTop, textLabelMiddle, textLabelBottom}) {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Repeats setupStory's position choice: "mid" uses the middle label, "btm" the bottom one, and
     * anything else the top.
     */
    protected void showText() {
        ForumStory story = stories.get(index);
        TextView textLabel = textLabelTop;
        if ("mid".equals(story.textPosition)) {
            textLabel = textLabelMiddle;
        } else if ("btm".equals(story.textPosition)) {
            textLabel = textLabelBottom;
        }
        textLabel.setVisibility(View.VISIBLE);
    }

    private void setupTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        // Start time read by updateProgressTimer to compute elapsed seconds.
        timerStarted = System.currentTimeMillis();
        timer = new Timer();
        // TimerTasks run on the Timer's own thread, so view work is posted back with
        // runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nextTimer();
                    }
                });
            }
        }, ((long) (timerDuration * 1000)));
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgressTimer();
                    }
                });
            }
        }, 0L, 25);
    }

    @Override
    protected void playerStarted(double durationSeconds) {
        timerDuration = durationSeconds;
        showText();
        setupTimer();
    }

    @Override
    public void onPause() {
        // Stops the timers so nothing advances while paused. onResume calls setupStory, which
        // restarts the current story from zero.
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return nav4Button;
    }

    /**
     * Asks for confirmation, then deletes the current story on a background thread and handles the
     * reply on the UI thread.
     */
    public void deleteStory(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure you want to delete this story permanently?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress("Deleting...");
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        final JSONObject results = WebService.getInstance().forumDeletePost(
                                ForumStoryActivity.this,
                                stories.get(index).id
                        );

                        ForumStoryActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (results != null && results.optInt("code") == 1) {
                                    // On success, sets the static ForumHomeActivity.LOAD_STORIES
                                    // flag and closes this screen. On failure, it hides the
                                    // progress and stays on the story.
                                    ForumHomeActivity.LOAD_STORIES = true;
                                    ForumStoryActivity.this.finish();
                                } else {
                                    hideProgress();
                                    UserInterfaceUtils.showToastMessage(ForumStoryActivity.this, "Error, please try again.");
                                }
                            }
                        });

                    }

                }
                ).start();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void reportStory(View view) {
        Intent intent = new Intent(ForumStoryActivity.this, ForumReportPostActivity.class);
        // Passed as the "story" extra, which ForumReportPostActivity reads when choosing the id to
        // report.
        intent.putExtra("story", stories.get(index));
        startActivity(intent);
    }

    public void showStoryAuthor(View view) {
        Intent intent = new Intent(ForumStoryActivity.this, ForumUserProfileActivity.class);
        // Opens the author's profile using the story's getProfile result as the "profile" extra.
        intent.putExtra("profile", stories.get(index).getProfile());
        startActivity(intent);
    }

}
