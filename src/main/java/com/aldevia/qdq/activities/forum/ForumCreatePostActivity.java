/*
 * Creates a forum post or edits one passed in as "editingPost", with a title, a category, text and
 * either an image or a looping video preview. next validates the input, can first mute the chosen
 * video through a callback round trip, works out the video's size and sends the post on a
 * background thread. completeSend then either uploads the video to an endpoint returned by the
 * server, closes the screen, shows an awaiting-approval popup or reports an error. Choosing an
 * image and choosing a video replace each other: setupImageBitmap clears the video state and
 * setupVideo clears the image preview.
 */
package com.aldevia.qdq.activities.forum;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.activities.forum.redesign.ForumPost2Activity;
import com.aldevia.qdq.activities.forum.redesign.ForumPostsListActivity;
import com.aldevia.qdq.model.forum.ForumCategory;
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ForumCreatePostActivity extends ForumBaseVideoActivity {

    private EditText title;
    private EditText category;
    private CheckBox muteButton;
    private EditText text;
    private View uploadPhotoButton;
    private ImageView photoImageView;
    /**
     * Kept in a field because Picasso holds targets only weakly, and an anonymous target held
     * nowhere else could be garbage collected before the image arrives.
     */
    private Target editImageTarget;

    private CheckBox noCommentsButton;

    private View confirmPopup;

    /**
     * If both an image and a video are set, only the video is sent, because next passes the image
     * only when videoUri is null.
     */
    private Bitmap chosenImage;
    /**
     * The unmuted source video. Muting always starts from it, while videoUri holds the file that
     * will actually be uploaded.
     */
    private Uri originalVideoUri;
    private Uri videoUri;

    private ForumPost editingPost;

    ForumCategory selectedCategory;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_create_post);
        this.title = findViewById(R.id.ForumCreatePostTitle);
        this.category = findViewById(R.id.ForumCreatePostCategory);
        this.text = findViewById(R.id.ForumCreatePostText);
        this.title = findViewById(R.id.ForumCreatePostTitle);
        this.muteButton = findViewById(R.id.ForumCreatePostMuteButton);
        this.uploadPhotoButton = findViewById(R.id.ForumCreatePostUploadImage);
        this.photoImageView = findViewById(R.id.ForumCreatePostImage);
        this.noCommentsButton = findViewById(R.id.ForumCreatePostLockOff);
        this.confirmPopup = findViewById(R.id.ForumCreatePostConfirmPopup);
        this.confirmPopup.setVisibility(View.GONE);

        this.setupImage();

        this.editingPost = (ForumPost) getIntent().getSerializableExtra("editingPost");
        // In edit mode the media cannot be replaced, so the upload button is hidden and takePhoto
        // does nothing.
        if (this.editingPost != null) {
            this.uploadPhotoButton.setVisibility(View.GONE);
            this.title.setText(this.editingPost.title);
            this.text.setText(this.editingPost.text);
            this.noCommentsButton.setChecked(this.editingPost.acceptingReplies);
            // Finds the post's category by id among the cached categories. If none matches,
            // selectedCategory stays null and next refuses to post until the user picks one.
            for (ForumCategory cat : DataManager.getSharedInstance(this).forumCategories) {
                if (cat.id.equals(this.editingPost.categoryId)) {
                    this.selectedCategory = cat;
                    this.category.setText(cat.name);
                    break;
                }
            }

            String imagePath = this.editingPost.image;
            String videoPath = this.editingPost.videoUrl;

            // A video takes priority over an image. An image path that is the literal text "null"
            // is treated as having no image.
            if (UserInterfaceUtils.isNotBlank(videoPath)) {
                this.initializePlayer(videoPath);
                this.photoImageView.setAdjustViewBounds(false);


            } else if (UserInterfaceUtils.isNotBlank(imagePath) && !"null".equalsIgnoreCase(imagePath)) {
                Picasso.with(this).load(imagePath).into(editImageTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Returns early on a null bitmap so the upload button keeps its current
                        // state.
                        if (bitmap == null)
                            return;

                        photoImageView.setImageBitmap(bitmap);
                        photoImageView.setAdjustViewBounds(true);
                        setupImage();

                        uploadPhotoButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
            }
        }

        // Binds playerView from the base class.
        this.afterOnCreate();
    }

    @Override
    protected void takePhoto(boolean imageOnly) {
        if (this.editingPost == null)
            super.takePhoto(imageOnly);
    }

    public void next(View v) {
        this.next(v, false);
    }

    /**
     * muted is true only on the second pass that videoMuted starts, which stops the video from
     * being muted again.
     */
    public void next(View v, boolean muted) {
        String error = null;

        if (UserInterfaceUtils.isBlank(this.title.getText().toString()))
        {
            error = "Please fill in your post title.";
        }
        else if (this.selectedCategory == null)
        {
            error = "Please choose a category.";
        }
        else if (this.chosenImage == null && this.videoUri == null && this.editingPost == null && UserInterfaceUtils.isBlank(this.text.getText().toString())) {
            error = "Please choose an image or enter a description";
        }

        if (UserInterfaceUtils.isNotBlank(error))
        {
            UserInterfaceUtils.showToastMessage(this, error);
        }
        else
        {
            // Muting runs first and calls back into next via videoMuted
            if (this.videoUri != null && this.muteButton.isChecked() && !muted) {
                // Returns without posting. videoMuted later stores the muted file and calls next
                // again with muted set to true.
                this.muteVideo(this.originalVideoUri);
            } else {
                long videoSize = 0;
                if (this.videoUri != null) {
                    try {
                        // Reads the size from the content provider's SIZE column. If there is no
                        // cursor, the URI text is treated as a file path and the file length is
                        // used.
                        Cursor cursor = getContentResolver().query(this.videoUri, null, null, null, null);
                        if (cursor != null) {
                            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                            cursor.moveToFirst();
                            videoSize = cursor.getLong(sizeIndex);
                            cursor.close();
                        } else {
                            videoSize = new File(this.videoUri.toString()).length();
                        }
                    } catch (Exception e) {
                        // Assume 10 MB
                        videoSize = 10 * 1000 * 1000;
                    }
                }


                this.showProgress("Posting...");
                final ForumPost post = new ForumPost();

                post.text = this.text.getText().toString();
                post.title = this.title.getText().toString();

                this.showProgress("Sending...");
                if (this.editingPost == null) {
                    // A copy is needed because the anonymous Runnable can only capture an
                    // effectively final local.
                    final long finalVideoSize = videoSize;
                    new Thread(new Runnable() {
                        public void run() {
                            WebService webService = WebService.getInstance();
                            JSONObject results = webService.createForumPost(ForumCreatePostActivity.this, post, videoUri == null ? chosenImage : null, videoUri, finalVideoSize, selectedCategory, noCommentsButton.isChecked());
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    completeSend(results);
                                }
                            });
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            WebService webService = WebService.getInstance();
                            // An edit sends only the text fields, the category and the comments
                            // setting. It does not send an image or a video.
                            JSONObject results = webService.editForumPost(ForumCreatePostActivity.this, editingPost.id, post, selectedCategory, noCommentsButton.isChecked());
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    completeSend(results);
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    protected void videoMuted(Uri uri) {
        this.videoUri = uri;
        this.next(null, true);
    }

    public void takePhoto(View v) {
        this.checkStoragePermissionAndTakePhoto(false);
    }

    @Override
    protected void setupImageBitmap(Bitmap image) {
        // Choosing an image discards any chosen video and releases its preview player, so only one
        // kind of media is ever pending.
        this.chosenImage = image;
        this.photoImageView.setImageBitmap(image);
        this.photoImageView.setAdjustViewBounds(true);

        this.videoUri = null;
        this.originalVideoUri = null;

        this.muteButton.setVisibility(View.GONE);
        this.releasePlayer();

        this.setupImage();
    }

    @Override
    protected void setupVideo(Uri uri, Uri originalUri, Bitmap image) {
        this.photoImageView.setImageBitmap(null);
        this.photoImageView.setAdjustViewBounds(false);
        this.videoUri = uri;
        this.originalVideoUri = originalUri;

        this.muteButton.setVisibility(View.VISIBLE);
        this.initializePlayer(uri, false);

        this.setupImage();
    }

    private void completeSend(JSONObject results)
    {
        this.hideProgress();

        if (results == null)
        {
            UserInterfaceUtils.showToastMessage(this, "Please check your connection.");
        }
        else if (results.optInt("code") == 1)
        {
            ForumHome2Activity.LOAD_POSTS = ForumPostsListActivity.LOAD_POSTS = true;
            // Makes the edited post's ForumPost2Activity close itself when it resumes.
            ForumPost2Activity.FINISH_ON_RESUME = this.editingPost != null;

            // A new post whose response includes an upload endpoint needs its video sent before
            // the screen closes. Edits never upload video.
            if (this.editingPost == null && results.has("video_upload_endpoint")) {
                this.uploadVideo(results.optString("video_upload_endpoint", ""));
            } else  if (results.optBoolean("approved", false)) {
                UserInterfaceUtils.showToastMessage(this, "Thanks for posting.");
                this.finish();
            } else {
                this.confirmPopup.setVisibility(View.VISIBLE);
            }
        }
        else if (results.optInt("code") == 503) {
            String message = results.optString("message");
            String explanation = results.optString("explanation");
            UserInterfaceUtils.showAlertDialogMessage(this, UserInterfaceUtils.isBlank(message) ? "Forum disabled" : message, UserInterfaceUtils.isBlank(explanation) ? "The forum is currently offline. Please check back later." : explanation, "OK");
        } else {
            UserInterfaceUtils.showToastMessage(this, "Error, please try again.");
        }
    }

    private void setupImage() {
        // The upload button shows only while there is neither an image nor a video.
        this.uploadPhotoButton.setVisibility(this.chosenImage == null && this.videoUri == null ? View.VISIBLE : View.GONE);
    }

    public void removeImage(View view) {
        // Clears only the image. A chosen video stays, so the upload button remains hidden in that
        // case.
        this.photoImageView.setImageDrawable(null);
        this.chosenImage = null;
        this.setupImage();
    }

    public void closePopup(View view) {
        this.finish();
    }

    public void chooseCategory(View view)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Category");

        // Copies the cached categories so the indices in the dialog stay matched to the list even
        // if the cache changes while the dialog is open.
        final List<ForumCategory> categories = new ArrayList<>(DataManager.getSharedInstance(this).forumCategories);
        final String[] options = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++)
            options[i] = categories.get(i).name;

        alert
                .setCancelable(false)
                .setSingleChoiceItems(options, -1, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int choice) {
                        final AlertDialog dialog = (AlertDialog) dialogInterface;
                        int selected = dialog.getListView().getCheckedItemPosition();
                        // Pressing OK with nothing selected gives position -1, which is ignored
                        // and leaves the previous category unchanged.
                        if (selected >= 0 && selected < options.length) {
                            selectedCategory = categories.get(selected);
                            category.setText(selectedCategory.name);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return this.nav4Button;
    }

    /**
     * Uploads the current videoUri, which is the muted copy if muting ran, to the endpoint the
     * server returned. On failure the screen stays open with an error toast.
     */
    private void uploadVideo(final String uploadUrl) {
        this.showProgress("Sending...");
        new Thread(new Runnable() {
            public void run() {
                WebService webService = WebService.getInstance();
                final boolean success = webService.forumUploadVideoToVimeo(ForumCreatePostActivity.this, uploadUrl, videoUri);

                runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgress();
                        if (success) {
                            UserInterfaceUtils.showToastMessage(ForumCreatePostActivity.this, "Thanks for posting, your video is being processed and will appear shortly.");
                            finish();
                        } else {
                            UserInterfaceUtils.showToastMessage(ForumCreatePostActivity.this, "Error, please try again.");
                        }
                    }
                });
            }
        }).start();
    }


}
