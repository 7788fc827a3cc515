/*
 * Lets the user create or edit their forum profile: a required display name and an optional photo.
 * onCreate reads the "editingProfile" extra. That flag picks the title and, when editing,
 * pre-fills the display name and loads the current profile picture through Picasso. next checks
 * the name and copies the logged-in user through storage. It sends the copy and the chosen bitmap
 * to the web service on a background thread, and completeForumRegister handles the reply on the UI
 * thread. Photo state lives in chosenImage, and setupImage derives the visibility of the photo,
 * upload button and remove/change controls from it.
 */
package com.aldevia.qdq.activities.forum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.StorageUtils;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONObject;

public class ForumRegisterActivity extends BaseNavBarActivity {

    private EditText displayName, firstName, lastName, username;
    private TextView titleTextView;
    /**
     * The photo the user picked through setupImageBitmap, which next uploads; null means no new
     * photo was picked.
     */
    private Bitmap chosenImage;
    private View removeChangeView, uploadPhotoButton;
    private ImageView photoImageView;
    /**
     * Set once in onCreate from the intent extra. It picks the title and decides whether a
     * successful save opens the forum home.
     */
    private boolean editingProfile;
    /**
     * Kept in a field so the Target stays strongly referenced while the load is pending, since
     * Picasso does not hold targets strongly.
     */
    private Target profileImageTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_register);
        firstName = findViewById(R.id.ForumRegisterFirstName);
        lastName = findViewById(R.id.ForumRegisterLastName);
        username = findViewById(R.id.ForumRegisterUsername);
        displayName = findViewById(R.id.ForumRegisterDisplayName);
        titleTextView = findViewById(R.id.ForumRegisterTitle);

        uploadPhotoButton = findViewById(R.id.ForumRegisterUploadButton);
        photoImageView = findViewById(R.id.ForumRegisterImage);
        removeChangeView = findViewById(R.id.ForumRegisterRemoveChangeView);

        editingProfile = getIntent().getBooleanExtra("editingProfile", false);
        // chosenImage is still null here, so this shows the upload button and hides the photo and
        // the remove/change controls.
        setupImage();
        if (editingProfile) {
            displayName.setText(MyApplication.user.forumDisplayName);
            String imageUrl = MyApplication.user.forumProfilePicture;
            // Skips both a blank URL and a stored value that is the literal text "null".
            if (UserInterfaceUtils.isNotBlank(imageUrl) && !"null".equalsIgnoreCase(imageUrl)) {
                profileImageTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Shows the loaded picture by setting visibility directly, because
                        // chosenImage stays null. A later setupImage call (for example from
                        // removeImage) therefore returns to the empty state.
                        if (bitmap != null) {
                            photoImageView.setImageBitmap(bitmap);
                            removeChangeView.setVisibility(View.VISIBLE);
                            uploadPhotoButton.setVisibility(View.GONE);
                            photoImageView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                    }
                };
                Picasso.with(this).load(imageUrl).into(profileImageTarget);
            }
        }
        titleTextView.setText(editingProfile ? "EDIT PROFILE" : "CREATE PROFILE");
    }

    public void next(View view) {
        String error = null;
        // Only the display name is checked before sending.
        if (UserInterfaceUtils.isBlank(displayName.getText().toString())) {
            error = "Please fill in your display name";
        }
        if (error != null) {
            UserInterfaceUtils.showToastMessage(ForumRegisterActivity.this, error);
        } else {
            // Work on a stored copy so the logged-in user is only replaced once the server confirms
            StorageUtils.storeObjectOnThisThread(this, MyApplication.user, "tempUser");
            // The new name is set on the retrieved object, so MyApplication.user keeps its old
            // name until completeForumRegister logs in the server's returned user.
            final User userToSave = (User) StorageUtils.retrieveObject(this, "tempUser");
            userToSave.forumDisplayName = displayName.getText().toString();

            showProgress("Updating...");
            // The network call runs off the main thread, and the result is handed back through
            // runOnUiThread because completeForumRegister touches views.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject results = WebService.getInstance().updateUserForum(
                            ForumRegisterActivity.this,
                            userToSave,
                            chosenImage
                    );

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completeForumRegister(results);
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * Delegates to the base class, which checks storage permission before taking a photo.
     */
    public void takePhoto(View view) {
        checkStoragePermissionAndTakePhoto();
    }

    /**
     * A null result means no reply and shows the connection message. responseCode 1 is success and
     * 6 means the display name is taken. Any other code, including a missing one (optInt gives 0),
     * shows the generic error.
     */
    private void completeForumRegister(JSONObject results) {
        hideProgress();
        if (results == null) {
            UserInterfaceUtils.showToastMessage(this, "Please check your connection.");
        } else if (results.optInt("responseCode") == 1) {
            WebService.getInstance().clearCache();
            // Replaces the logged-in user with the server's loginData rather than the locally
            // edited copy.
            MyApplication.loginUser(new User(results.optJSONObject("loginData")), this);

            // A newly created profile goes on to the forum home, while an edit just returns to the
            // previous screen.
            if (!editingProfile) {
                startActivity(new Intent(this, ForumHome2Activity.class));
            }
            finish();

        } else if (results.optInt("responseCode") == 6) {
            UserInterfaceUtils.showToastMessage(this, "Error, forum display name already in use.");
        } else {
            UserInterfaceUtils.showToastMessage(this, "Unknown error, please try again.");
        }
    }

    /**
     * Clears the chosen photo. setupImage then also hides any remotely loaded picture, because the
     * image view becomes GONE.
     */
    public void removeImage(View view) {
        chosenImage = null;
        photoImageView.setImageBitmap(null);
        setupImage();
    }

    private void setupImage() {
        // Rule: with a chosen photo, show it and the remove/change controls. Without one, show
        // only the upload button.
        removeChangeView.setVisibility(chosenImage == null ? View.GONE : View.VISIBLE);
        uploadPhotoButton.setVisibility(chosenImage != null ? View.GONE : View.VISIBLE);
        photoImageView.setVisibility(chosenImage != null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setupImageBitmap(Bitmap bitmap) {
        chosenImage = bitmap;
        photoImageView.setImageBitmap(bitmap);
        setupImage();
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        // Marks nav4Button as the current section in the navigation bar.
        return nav4Button;
    }

}
