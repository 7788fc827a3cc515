/*
 * Base activity shared by the app's screens, adding lifecycle handling, progress indicators, a
 * photo and video picking flow, task-clearing navigation helpers and notification setup. On resume
 * it may redirect to the splash screen when the static re-purchase flag is set, and on the first
 * resume it wires the optional back and help buttons and a keyboard-visibility detector. The media
 * flow runs checkStoragePermissionAndTakePhoto, then onRequestPermissionsResult when permissions
 * were missing, then the takePhoto menu, then onActivityResult. Images are scaled and rotated
 * before reaching setupImageBitmap, and videos are transcoded by Mp4Composer before reaching
 * setupVideo or videoMuted; subclasses override these empty hooks. The fields photoUri,
 * choosingVideo and allowVideo carry state between those separate callbacks, and static fields
 * such as REQUIRES_NEW_PURCHASE and SHARED_LAST_LOCATION are shared by all activities.
 */
package com.aldevia.qdq.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.composer.Mp4Composer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.SplashActivity;
import com.aldevia.qdq.activities.account.LoginHomeActivity;
import com.aldevia.qdq.activities.account.PurchaseListActivity;
import com.aldevia.qdq.activities.account.RegisterStep1Activity;
import com.aldevia.qdq.activities.account.ShareDialog;
import com.aldevia.qdq.activities.fitness.LiveWorkoutExoActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutDetailActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutExoActivity;
import com.aldevia.qdq.activities.fitness.RealtimeWorkoutsActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.model.Achievement;
import com.aldevia.qdq.model.Challenge;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.RealtimeWorkoutCategory;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.model.fooddiary.Recipe;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataSyncManager;
import com.aldevia.qdq.utils.UriUtils;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the keyboard listener in onResume, so subclasses react to keyboard changes
 * by overriding onKeyboardVisibilityChanged or myOnGlobalLayout.
 */
public class BaseActivity extends AppCompatActivity implements OnKeyboardVisibilityListener {
    /**
     * Base activity
     *
     */

    private static final String TAG = "BaseActivity";

    /**
     * Boolean intent extra key that onCreate reads into fromAllExercises; a launch without the
     * extra yields false.
     */
    public static String FROM_ALL_EXERCISES_KEY = "fromAllExercises";

    /**
     * Static, so one value is shared by every activity instance; it stays null until some other
     * code assigns it.
     */
    public static Location SHARED_LAST_LOCATION = null;

    /**
     * Screen that goToHomeOrPurchase, goToPurchaseOrSignUp and goToPurchaseOrRegister open for
     * users without a subscription.
     */
    private Class purchaseClass = PurchaseListActivity.class;
    /**
     * Static flag checked on every onResume of any subclass; once set, the next activity to resume
     * clears the stored expiry and restarts at the splash screen.
     */
    public static boolean REQUIRES_NEW_PURCHASE = false;

    /**
     * Camera output location chosen in takePhoto, kept so onActivityResult can still load the
     * photo when the camera returns no data in its result intent.
     */
    private Uri photoUri;
    /**
     * Activity-result request codes. SELECT_FILE shares the value 1 with the permission code
     * STORAGE, which causes no clash because permission results arrive through
     * onRequestPermissionsResult instead of onActivityResult.
     */
    private static final int REQUEST_CAMERA = 0;
    private static final int SELECT_FILE = 1;
    private static final int TRIM_VIDEO = 2;
    /**
     * setup makes onResume wire listeners only once; choosingVideo remembers which picker was
     * opened until its result arrives; allowVideo survives the permission round-trip so the same
     * menu can be shown afterwards.
     */
    private boolean setup, choosingVideo, allowVideo = false;

    protected boolean fromAllExercises;

    /**
     * True between onResume and onPause, so subclasses can check whether the screen is in the
     * foreground.
     */
    protected boolean isVisible;
    protected View progressView;
    protected Dialog progressDialog;

    /**
     * Shows the dialog-style indicator; the full-screen variant is only reached through the
     * two-argument overload.
     */
    public void showProgress(String message) {
        showProgress(message, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the flag from the launch intent once at creation; later intents delivered to the
        // same instance do not update it.
        fromAllExercises = getIntent().getBooleanExtra(FROM_ALL_EXERCISES_KEY, false);

        MyApplication.checkApplicationState(getApplication());
    }

    @Override
    public void onPause() {
        super.onPause();

        isVisible = false;

        // turn off animations
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before the purchase check so code running during the redirect already sees the
        // activity as visible.
        isVisible = true;

        if (REQUIRES_NEW_PURCHASE) {

            // clear the local purchase
            DataManager.getSharedInstance(BaseActivity.this).setExpiry(BaseActivity.this, null);
            if (MyApplication.user != null) {
                MyApplication.user.subscriptionStatus = "cancelled";
            }
            // Reset before navigating, so only the first activity that resumes performs the
            // redirect.
            REQUIRES_NEW_PURCHASE = false;

            // clear stack and go to start
            clearStackFullyAndShowIntent(new Intent(this, SplashActivity.class));
        }

        if (!setup) {
            // Listeners are attached only on the first resume because the views persist; attaching
            // them again would stack global-layout listeners that each report every keyboard
            // change.
            setup = true;

            setKeyboardVisibilityListener(BaseActivity.this);

            // BackButton and HelpButton are optional ids; layouts without them simply skip the
            // wiring.
            View backButton = (View) findViewById(R.id.BackButton);
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Routed through back(), so a subclass that overrides back() also changes
                        // this button's behaviour.
                        back(backButton);
                    }
                });
            }
            View helpButton = (View) findViewById(R.id.HelpButton);
            if (helpButton != null) {
                helpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        showHelp(helpButton);
                    }
                });
            }
        }

        Map<String, String> lastMsg = QDQHomeActivity.LAST_MESSAGE;
    }

    /**
     * Detects the soft keyboard by comparing the root view height with the visible window frame
     * after every layout pass, and reports only changes of state.
     */
    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        // Requires the content view to be set before the first onResume; without it getChildAt(0)
        // returns null and the next line throws.
        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final int defaultKeyboardHeightDP = 100;
            // The threshold is 148 dp on API 21 and above (100 plus 48 for the system navigation
            // bar) and 100 dp below.
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= 21 ? 48 : 0);
            private final Rect rect = new Rect();

            private boolean alreadyOpen;

            @Override
            public void onGlobalLayout() {
                // Converted to pixels on every layout pass so a density change is picked up; at
                // density 3.0, 148 dp becomes 444 px.
                int estimatedKeyboardHeight = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());

                parentView.getWindowVisibleDisplayFrame(rect);

                // Example: root height 2400 px and visible frame 1500 px leave 900 px hidden,
                // which is at least 444 px, so the keyboard counts as shown.
                boolean isShown = parentView.getRootView().getHeight() - (rect.bottom - rect.top) >= estimatedKeyboardHeight;

                // Layout passes happen often, so only a change between shown and hidden reaches
                // the listener; alreadyOpen starts false, so an initially closed keyboard produces
                // no call.
                if (isShown == alreadyOpen) {
                    Log.i("Keyboard state", "Ignoring global layout change...");
                    return;
                }

                alreadyOpen = isShown;
                onKeyboardVisibilityListener.onKeyboardVisibilityChanged(isShown);
                // Called right after the listener, so subclasses get a second hook that fires only
                // when keyboard visibility changes.
                myOnGlobalLayout();
            }
        });
    }

    /**
     * Empty hook for subclasses, invoked by the keyboard detector after each visibility change.
     */
    protected void myOnGlobalLayout() {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        // override if needed
    }

    /**
     * With fullScreen, the loading_dialog layout is inflated and tinted once and reused, and later
     * calls only update its CategoryLabel text; otherwise a dialog is shown.
     */
    protected void showProgress(String message, boolean fullScreen) {

        if (fullScreen) {
            if (progressView == null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                progressView = (View) inflater
                        .inflate(R.layout.loading_dialog, null);
                ProgressBar progress1 = (ProgressBar) progressView.findViewById(R.id.progressBar1);
                progress1.getIndeterminateDrawable()
                        .setColorFilter(getResources().getColor(R.color.qdqPink), PorterDuff.Mode.SRC_IN);
            } else {
                TextView textView = (TextView) progressView.findViewById(R.id.CategoryLabel);
                textView.setText(message);
            }
        } else {
            // Passes the previous dialog to the helper, so repeated calls can reuse it, then
            // re-applies the cancel settings each time.
            progressDialog = UserInterfaceUtils.showProgressDialog(BaseActivity.this, message, progressDialog);
            progressDialog.show();
            // Both back-press cancelling and touch-outside cancelling follow isCancellable, which
            // is false unless a subclass overrides it.
            progressDialog.setCancelable(isCancellable());
            progressDialog.setCanceledOnTouchOutside(isCancellable());
        }
    }

    protected boolean isCancellable() {
        return false;
    }

    /**
     * Safe to call when nothing is showing; each indicator is checked for null first.
     */
    public void hideProgress() {

        if (progressDialog != null) {
            try {
                // Dismissing can throw when the activity window is already gone, so the error is
                // logged instead of crashing the caller.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (progressView != null) {
            // The full-screen view is hidden, not removed, so a later showProgress(..., true)
            // reuses it.
            progressView.setVisibility(View.GONE);
        }
    }

    public float getDensity() {
        float scale = getResources().getDisplayMetrics().density;
        return scale;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel; at density 2.0, 10 dp gives 20.5,
     * stored as 20 px.
     */
    public int convertDiptoPix(int dip) {
        float density = getDensity();
        float pix = (density * dip) + 0.5f;
        return (int) pix;
    }

    /**
     * Subtracts the same 0.5 before dividing, so at density 2.0, 21 px gives 10.25, truncated to
     * 10 dp.
     */
    public int convertPixtoDip(int pix) {
        float density = getDensity();
        float dp = (pix - 0.5f) / density;
        return (int) dp;
    }

    /**
     * Passes an empty parameter map to the two-argument overload, which hands this activity as the
     * context to the static logEvent.
     */
    protected void logEvent(String event) {
        Map<String, String> params = new HashMap<>();
        logEvent(event, params);
    }

    protected void logEvent(String event, Map<String, String> params) {
        logEvent(BaseActivity.this, event, params);
    }

    public static void logEvent(Context context, String event, Map<String, String> params) {
    }

    /**
     * Default for subclasses; returns null, meaning no button is highlighted.
     */
    protected ImageButton getButtonToHighlight() {
        return null;
    }


    /**
     * Default behaviour of the BackButton wired in onResume; subclasses override it to change what
     * back does.
     */
    public void back(View view) {
        finish();
    }


    public void showUrl(String url) {
        // Leaves the choice of app to the system; startActivity throws ActivityNotFoundException
        // when no app can view the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public void showUrlWithCustomTabs(String url) {

        // Default builder settings, so the tab uses the browser's standard toolbar.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    //=========== IMAGE UPLOAD ==================
    protected void checkStoragePermissionAndTakePhoto() {
        checkStoragePermissionAndTakePhoto(false);
    }

    /**
     * When showVideo is true the menu offers photo and video picking instead of camera capture;
     * the flag is stored in allowVideo because the permission callback cannot receive it.
     */
    protected void checkStoragePermissionAndTakePhoto(boolean showVideo) {

        allowVideo = showVideo;

        // Collects only the permissions not yet granted; when the list is empty the menu opens at
        // once without a system prompt.
        List<String> neededPermissions = new ArrayList<>();

        // build a list of permissions we need to request
        if (needsWriteExternalStoragePermission() && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(Manifest.permission.CAMERA);
        }

        // if there are any requested permisisons, then ask for them
        if (!neededPermissions.isEmpty()) {
            // Asynchronous: the menu is opened later from onRequestPermissionsResult with request
            // code STORAGE.
            requestPermissions(neededPermissions.toArray(
                    new String[neededPermissions.size()]),
                    STORAGE);

            // else the permission has been granted
        } else {
            takePhoto(showVideo);
        }
    }

    /**
     * Storage write permission is requested only below API 30.
     */
    private boolean needsWriteExternalStoragePermission() {
        return Build.VERSION.SDK_INT < 30;
    }

    /**
     * Permission request code that connects requestPermissions in
     * checkStoragePermissionAndTakePhoto with this activity's onRequestPermissionsResult.
     */
    private final int STORAGE = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case STORAGE: {
                // The map is seeded with storage as granted, so a request that asked only for the
                // camera is not rejected for a missing storage entry.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with the storage permission
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++) {
                    // Actual results overwrite the seeded value; an empty result array, as when
                    // the request is interrupted, leaves only the seed.
                    perms.put(permissions[i], grantResults[i]);
                }

                // if the permission is needed, then check the permission
                Boolean hasStorage = true;
                // On API 30 and above storage is not checked at all and counts as granted.
                if (needsWriteExternalStoragePermission()) {
                    hasStorage = perms.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                            perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                }

                // Camera counts as granted only if it appears in this result and was granted; a
                // result without a camera entry leaves it false and shows the toast.
                Boolean hasCamera = false;
                if (perms.containsKey(Manifest.permission.CAMERA)) {
                    hasCamera = perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                }

                // Check for permissions
                if (hasStorage && hasCamera) {
                    // Reuses the stored allowVideo flag so the same photo or photo-and-video menu
                    // appears as on the first call.
                    takePhoto(allowVideo);
                } else {
                    UserInterfaceUtils.showToastMessage(this, "Please ensure you gave permission to add a photo.");
                }
            }
        }
    }

    /**
     * Shows a three-item chooser; the click handler decides the action by comparing label text, so
     * the labels here and the checks below must stay identical.
     */
    protected void takePhoto(final boolean allowVideo) {

        final CharSequence[] items;
        if (allowVideo) {
            items = new CharSequence[]{"Choose Photo", "Choose Video", "Cancel"};
        } else {
            items = new CharSequence[]{"Take Photo", "Choose from Library", "Cancel"};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(allowVideo ? "Add Photo / Video!" : "Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Only in the photo-only menu; the video menu has no camera option.
                if (items[item].equals("Take Photo")) {

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Stored in the field because the result intent may not carry the photo
                    // location back.
                    photoUri = UserInterfaceUtils.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);

                    // Before API 24 a plain file URI can be handed to the camera; from API 24 on,
                    // exposing a file URI to another app throws, so it is wrapped by the
                    // FileProvider registered under the package name plus ".provider".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    } else {
                        File outFile = new File(photoUri.getPath());
                        Uri imageUri = FileProvider.getUriForFile(
                                getApplicationContext(),
                                getApplicationContext().getPackageName() + ".provider", outFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    }
                    // A front-camera hint that the camera app may ignore.
                    intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
                    startActivityForResult(intent, REQUEST_CAMERA);

                } else if (items[item].equals("Choose from Library") ||
                        items[item].equals("Choose Photo")) {
                    // Reset before the picker opens so an earlier video choice does not send this
                    // image result down the video path.
                    choosingVideo = false;
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);

                } else if (items[item].equals("Choose Video")) {
                    // Read back in onActivityResult to send the picked item to setupVideoUri
                    // instead of setupImageUri.
                    choosingVideo = true;
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("video/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);

                } else if (items[item].equals("Cancel")) {
                    // Cancel only closes the menu and starts nothing.
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Cancelled results and unknown request codes are ignored, so no hook runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri ur = null;

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {

                // Camera results are tried in order: a URI in the result, then a bitmap in the
                // "data" extra, then the photoUri chosen before launching; the first one found
                // wins.
                if (data != null) {
                    Uri fileUri = data.getData();
                    if (fileUri != null) {
                        setupImageUri(fileUri);
                        return;
                    }

                    Bundle b = data.getExtras();
                    if (b != null) {
                        // If the camera API was called without an output file passed
                        // in, the captured bitmap will be in the "data" field of the extras
                        Bitmap thumbnail = (Bitmap) b.get("data");
                        if (thumbnail != null) {
                            setupImageBitmap(thumbnail);
                            return;
                        }
                    }
                }

                // Reached when the result carried no URI and no bitmap, which is the usual case
                // when EXTRA_OUTPUT was supplied.
                if (photoUri != null) {
                    setupImageUri(photoUri);
                }

            } else if (requestCode == SELECT_FILE) {

                // Assumes a picker returning RESULT_OK always includes an intent; a null data here
                // would throw.
                ur = data.getData();
                if (ur != null) {

                    if (choosingVideo) {
                        setupVideoUri(ur);
                    } else {
                        setupImageUri(ur);
                    }
                }
            }
        }
    }

    /**
     * Any failure is swallowed; getThumbnail returns null when decoding fails, so setupImageBitmap
     * can be called with null.
     */
    private void setupImageUri(Uri ur) {
        try {
            Bitmap thumbnail = getThumbnail(ur);
            setupImageBitmap(thumbnail);
        } catch (Exception ex) {
        }
    }

    /**
     * Override to receive the picked or captured image, already scaled and rotated by
     * getThumbnail, or null when the image could not be read.
     */
    protected void setupImageBitmap(Bitmap bitmap) {
        // to override
    }

    /**
     * Grabs the frame at time zero as a preview; if the retriever fails, thumbnail stays null and
     * the video is still processed.
     */
    private void setupVideoUri(Uri ur) {

        Bitmap thumbnail = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this, ur);
            thumbnail = retriever.getFrameAtTime(0);
        } catch (Exception ex) {
        }

        processVideo(ur, thumbnail);
    }

    /**
     * Transcodes the picked video into the fixed processed.mp4 file, keeping the first 15 seconds,
     * and reports through setupVideo on the UI thread.
     */
    protected void processVideo(final Uri ur, final Bitmap thumbnail) {
        // get video resolution, default to 720p
        Size res = getVideoResolution(UriUtils.getPath(this, ur));

        // Defaults to portrait 720x1280; for example a displayed size of 1080x1920 keeps it, while
        // 1920x1080, a square video, or an unreadable size (null) switches to 1280x720.
        int width = 720;
        int height = 1280;
        // if the height is more than the width, default to 720 x 1280, else 1280 x 720
        if (res == null || res.getHeight() <= res.getWidth()) {
            width = 1280;
            height = 720;
        }

        // Dialog-style indicator, hidden again by each listener callback below.
        showProgress("Processing video");

        // Fixed output path, so each run overwrites the previous processed video.
        final String dest = getVideoFilePath(false);

        // delete file first
        try {
            // Removes any earlier output so a stale file is never mistaken for the new result; a
            // missing file is not an error.
            File fileToDelete = new File(dest);
            fileToDelete.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // PRESERVE_ASPECT_FIT scales the video into the target frame without cropping, and trim(0,
        // 15000) keeps only the first 15 seconds (values in milliseconds).
        new Mp4Composer(ur, dest, this)
                .size(width, height)
                .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                .trim(0, 15 * 1000)
                .listener(new Mp4Composer.Listener() {
                    @Override
                    public void onProgress(double progress) {
                        Log.d(TAG, "onProgress = " + progress);
                    }

                    @Override
                    public void onCurrentWrittenVideoTime(long timeUs) {
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted()");
                        // Listener callbacks are moved to the UI thread with runOnUiThread before
                        // views are touched.
                        runOnUiThread(() -> {
                            hideProgress();
                            Uri fileUri = Uri.parse(dest);
                            // The output path is parsed into a Uri and passed together with the
                            // original source URI; the thumbnail is always passed as null here.
                            setupVideo(fileUri, ur, null);
                        });
                    }

                    @Override
                    public void onCanceled() {
                        Log.d(TAG, "onCanceled");
                        runOnUiThread(() -> {
                            hideProgress();
                            UserInterfaceUtils.showToastMessage(BaseActivity.this, "Error, could not process video.");
                        });
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        Log.e(TAG, "onFailed()", exception);
                        runOnUiThread(() -> {
                            hideProgress();
                            // On failure the subclass still receives a video: the untranscoded
                            // original is passed as both the file and the source.
                            setupVideo(ur, ur, null);
                        });
                    }
                })
                .start();
    }

    /**
     * Override to receive the processed video; fileUri is the transcoded file or, after a failure,
     * the original.
     */
    protected void setupVideo(Uri fileUri, Uri sourceUri, Bitmap thumbnail) {
        // to override
    }

    /**
     * Empty hook for subclasses.
     */
    protected void trimVideo() {
        // to override
    }

    /**
     * Override to receive the muted copy produced by muteVideo.
     */
    protected void videoMuted(Uri fileUri) {
        // to override
    }

    /**
     * Same size rule as processVideo, but the audio track is dropped and the result goes to
     * processed-mute.mp4, so muting a processed.mp4 input does not overwrite its own source.
     */
    protected void muteVideo(final Uri fileUri) {
        // get video resolution, default to 720p
        Size res = getVideoResolution(UriUtils.getPath(this, fileUri));

        int width = 720;
        int height = 1280;
        // if the height is more than the width, default to 720 x 1280, else 1280 x 720
        if (res == null || res.getHeight() <= res.getWidth()) {
            width = 1280;
            height = 720;
        }

        showProgress("Muting video");

        // Fixed path, deleted first for the same reason as in processVideo.
        final String dest = getVideoFilePath(true);

        // delete file first
        try {
            File fileToDelete = new File(dest);
            fileToDelete.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // set duration to 15 seconds
        new Mp4Composer(fileUri, dest, this)
                .size(width, height)
                .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                .trim(0, 15 * 1000)
                .mute(true)
                .listener(new Mp4Composer.Listener() {
                    @Override
                    public void onProgress(double progress) {
                        Log.d(TAG, "onProgress = " + progress);
                    }

                    @Override
                    public void onCurrentWrittenVideoTime(long timeUs) {
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted()");
                        runOnUiThread(() -> {
                            hideProgress();
                            Uri newFileUri = Uri.parse(dest);
                            // Only reached on success; unlike processVideo, a failure shows a
                            // toast and does not fall back to the original file.
                            videoMuted(newFileUri);
                        });
                    }

                    @Override
                    public void onCanceled() {
                        Log.d(TAG, "onCanceled");
                        runOnUiThread(() -> {
                            hideProgress();
                            UserInterfaceUtils.showToastMessage(BaseActivity.this, "Error, could not mute video.");
                        });
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        Log.e(TAG, "onFailed()", exception);
                        runOnUiThread(() -> {
                            hideProgress();
                            UserInterfaceUtils.showToastMessage(BaseActivity.this, "Error, could not mute video.");
                        });
                    }
                })
                .start();
    }

    /**
     * Public shared Movies directory on external storage, where both processed files are written.
     */
    public File getAndroidMoviesFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    /**
     * Only two fixed file names exist, one per mode, so concurrent runs of the same mode would
     * write the same file.
     */
    public String getVideoFilePath(final boolean mute) {
        if (mute) {
            return this.getAndroidMoviesFolder().getAbsolutePath() + "/" + "processed-mute.mp4";
        } else {
            return this.getAndroidMoviesFolder().getAbsolutePath() + "/" + "processed.mp4";
        }
    }

    /**
     * Returns the size as displayed. A stored 1920x1080 video with rotation 90 becomes 1080x1920,
     * which processVideo treats as portrait. If the path is null or unreadable, or the width,
     * height or rotation metadata is missing, it returns null and the callers use their default.
     */
    public Size getVideoResolution(String videoFilePath) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoFilePath);
            int width = Integer.valueOf(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            );
            int height = Integer.valueOf(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            );
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Rotation is read after the size so that a 90 or 270 degree video is reported in its
            // displayed orientation.
            int rotation = getVideoRotation(videoFilePath);
            if (rotation == 90 || rotation == 270) {
                return new Size(height, width);
            } else {
                return new Size(width, height);
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Stored size without applying rotation; unlike getVideoResolution it does not catch
     * exceptions, so a bad path or missing metadata throws to the caller.
     */
    public Size getNaturalVideoResolution(String videoFilePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoFilePath);
        int width = Integer.valueOf(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        );
        int height = Integer.valueOf(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        );
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Size(width, height);
    }

    /**
     * Returns the rotation metadata in degrees; missing metadata makes Integer.valueOf throw
     * NumberFormatException, which getVideoResolution catches.
     */
    public int getVideoRotation(String videoFilePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoFilePath);
        int rotation = Integer.valueOf(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        );
        return rotation;
    }

    /**
     * Loads the full bitmap, scales it with resize using 1024 as both limits, then rotates it by
     * the orientation from determineOrientation; any failure returns null.
     */
    private Bitmap getThumbnail(Uri ur) {
        Bitmap original = null;
        try {
            original = MediaStore.Images.Media.getBitmap(this.getContentResolver(), ur);

            if (original != null) {
                original = resize(original, 1024, 1024);

                Matrix matrix = new Matrix();

                // Rotation is applied after scaling, so the matrix works on the smaller bitmap.
                int orientation = determineOrientation(ur);

                if (orientation == 0) {
                    return original;
                } else {

                    matrix.postRotate(orientation);
                    // A rotation of 90 or 270 degrees swaps the scaled width and height in the
                    // returned bitmap.
                    Bitmap rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                    return rotated;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the input unchanged when either limit is zero or negative; otherwise the bitmap is
     * rescaled and smaller images are enlarged as well.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;
            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            // With equal limits ratioMax is 1, so the else branch runs: width becomes maxWidth and
            // height follows the aspect ratio, e.g. 4000x3000 gives 1024 by 1024/1.333 = 768.
            if (ratioMax > 1) {
                finalWidth = (int) ((float) maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float) maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }

    /**
     * Returns the clockwise rotation in degrees, from EXIF when present, otherwise from the
     * MediaStore ORIENTATION column; 0 when neither gives a value.
     */
    public int determineOrientation(Uri selectedImage) {
        int orientation = 0;

        try {

            // Reads EXIF from the URI's path component; when that is not a readable file the
            // IOException is logged and orientation stays 0 for the fallback.
            ExifInterface ei = new ExifInterface(selectedImage.getPath());
            int orientCode = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Other EXIF codes, including flips and ORIENTATION_NORMAL, leave the rotation at 0.
            switch (orientCode) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // make sure we got the orientation
        if (orientation == 0) {
            // Fallback used whenever EXIF gave 0; a cursor with no row leaves result at -1 and the
            // orientation unchanged.
            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            Cursor cur = managedQuery(selectedImage, orientationColumn, null, null, null);
            int result = -1;
            if (cur != null && cur.moveToFirst()) {
                result = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
            }
            if (result != -1) {
                orientation = result;
            }
        }

        return orientation;
    }
    //========== END IMAGE UPLOAD ===============

    public void chooseDate(final View view) {

        // Also the dialog's starting value, so the picker opens on the current date.
        final Calendar myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker picker, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based, matching Calendar.MONTH, so it is stored unchanged;
                // the formatter prints it one-based.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Day-month-year with two-digit day and month and a four-digit year, separated by
                // hyphens.
                SimpleDateFormat timeFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                Date thisDate = myCalendar.getTime();

                // set the date
                if (view instanceof EditText) {
                    ((EditText) view).setText(timeFormat.format(thisDate));
                }
            }

        };

        // Views that are not EditText are ignored by the listener, so the picker opens but nothing
        // is written.
        DatePickerDialog dialog = new DatePickerDialog(BaseActivity.this, AlertDialog.THEME_HOLO_DARK, date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Starts the intent and finishes this activity unless the target is this same class; the
     * intent must name an explicit component, or getComponent() returns null and the comparison
     * throws.
     */
    protected void clearStackAndShowIntent(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // Compares class names so that relaunching the current screen does not finish the activity
        // that just started itself.
        if (!getClass().getName().equals(intent.getComponent().getClassName())) {
            finish();
        }
    }

    /**
     * Makes the target the root of a new task, removing every activity of the current task.
     */
    protected void clearStackFullyAndShowIntent(Intent intent) {
        // show intent and clear stack... as in, going to a new root
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        if (!getClass().getName().equals(intent.getComponent().getClassName())) {
            finish();
        }
    }

    /**
     * With clearData, local user data and sync state are wiped and a full sync starts before
     * navigating, so the next screen starts from server data.
     */
    protected void goToHomeOrPurchase(boolean clearData) {

        // clear the local user data and resync everything
        if (clearData) {
            // Both managers are cleared before syncAll runs so the sync does not merge with stale
            // local data.
            DataManager.getSharedInstance(this).clearUserData(BaseActivity.this);
            DataSyncManager.getSharedInstance(this).clearUserData(BaseActivity.this);
            DataSyncManager.getSharedInstance(this).syncAll(this);
        }

        // make sure the user has a payment set up
        if (!UserInterfaceUtils.TESTING_SHOW_PURCHASE) {
            // if we lock purchases, branch off to home
            clearStackFullyAndShowIntent(new Intent(this, QDQHomeActivity.class));
        } else if (MyApplication.isSubscribed()) {
            // if the user is a paid member
            goToSignUpOrHome();
        } else {
            // show welcome option
            LoginHomeActivity.intentToShow = new Intent(this, purchaseClass);
            clearStackFullyAndShowIntent(new Intent(this, LoginHomeActivity.class));
        }
    }

    /**
     * When purchases are disabled or the user is subscribed, this behaves like goToSignUpOrHome;
     * otherwise the purchase screen replaces this one.
     */
    protected void goToPurchaseOrSignUp() {

        // make sure the user has a payment set up
        if (!UserInterfaceUtils.TESTING_SHOW_PURCHASE) {
            // if we lock purchases, branch off to home
            goToSignUpOrHome();
        } else if (MyApplication.isSubscribed()) {
            // if the user is a paid member
            goToSignUpOrHome();
        } else {
            // show purchase option
            clearStackAndShowIntent(new Intent(this, purchaseClass));
        }
    }

    /**
     * Same decision as goToPurchaseOrSignUp, but a logged-out user is sent to registration instead
     * of login.
     */
    protected void goToPurchaseOrRegister() {

        // make sure the user has a payment set up
        if (!UserInterfaceUtils.TESTING_SHOW_PURCHASE) {
            // if we lock purchases, branch off to home
            goToRegisterOrHome();
        } else if (MyApplication.isSubscribed()) {
            // if the user is a paid member
            goToRegisterOrHome();
        } else {
            // show purchase option
            clearStackAndShowIntent(new Intent(this, purchaseClass));
        }
    }


    /**
     * Login state is only whether MyApplication.user is non-null; either target becomes the new
     * task root.
     */
    protected void goToSignUpOrHome() {

        // check if they are logged out, if so go to login
        boolean isLoggedIn = MyApplication.user != null;

        // clear stack if not logged in
        if (!isLoggedIn) {
            Intent intent = new Intent(this, LoginHomeActivity.class);
            clearStackFullyAndShowIntent(intent);

        } else {
            Intent intent = new Intent(this, QDQHomeActivity.class);
            clearStackFullyAndShowIntent(intent);
        }
    }

    /**
     * Logged-out users are sent to the first registration step, others to the home screen, each as
     * a new task root.
     */
    protected void goToRegisterOrHome() {

        // check if they are logged out, if so go to registration
        boolean isLoggedIn = MyApplication.user != null;

        // clear stack if not logged in
        if (!isLoggedIn) {
            // A fresh User is stored in the static field before launching, so registration starts
            // empty rather than with a previous attempt's data.
            RegisterStep1Activity.user = new User();
            Intent intent = new Intent(this, RegisterStep1Activity.class);
            clearStackFullyAndShowIntent(intent);

        } else {
            Intent intent = new Intent(this, QDQHomeActivity.class);
            clearStackFullyAndShowIntent(intent);
        }
    }

    protected void goToHome() {
        clearStackFullyAndShowIntent(new Intent(this, QDQHomeActivity.class));
    }

    /**
     * Default index sent to HelpActivity; subclasses override it together with getHelpDetails.
     */
    protected int getButtonIndexToHighlight() {
        return 0;
    }

    /**
     * Returns the help title at index 0 and the help id at index 1; overrides must return at least
     * two entries or showHelp throws.
     */
    public String[] getHelpDetails() {
        return new String[] {"Your Plan", "your_plan"};
    }

    /**
     * Wired to the optional HelpButton in onResume; the extras come from the two overridable
     * getters.
     */
    public void showHelp(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        String[] helpDetails = getHelpDetails();
        intent.putExtra("title", helpDetails[0]);
        intent.putExtra("helpId", helpDetails[1]);
        intent.putExtra("buttonIndexToHighlight", getButtonIndexToHighlight());
        startActivity(intent);
    }

    /**
     * The token arrives asynchronously; failed tasks and blank tokens are ignored, and only a
     * non-blank token is stored.
     */
    protected void checkFirebaseToken() {
        // add the token
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                try {
                    // Get new FCM registration token
                    String token = task.getResult();
                    if (UserInterfaceUtils.isNotBlank(token)) {
                        // The activity is captured by the callback, so the token is saved even if
                        // the screen has moved on by then.
                        DataManager.getSharedInstance(BaseActivity.this).setFirebaseToken(BaseActivity.this, token);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // requests the notification permission; the result is not used
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });


    /**
     * Does nothing below API 33 or when the permission is already granted; otherwise it shows an
     * explanation dialog first when the system asks for one, or requests directly.
     */
    protected void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                // True when the user declined before without choosing never ask again, so an
                // explanation is shown before the system prompt.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // here, show an explanation why the permission is needed, and then request the permission.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setTitle("Notifications");
                    builder.setMessage("By enabling notifications, we can let you know when new workouts and features are coming. Would you like to enable this?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Directly ask for the permission
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    });
                    builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    // Directly ask for the permission
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    /**
     * Returns the logged-in user's id, or null when no user is loaded.
     */
    protected String getObfuscatedAccountId() {

        String apiKey = null;
        if (MyApplication.user != null) {
            apiKey = MyApplication.user.id;
        }
        return apiKey;
    }

    /**
     * Keeps only digits and dots before parsing: "12.5 kg" gives 12.5, "-3" gives 3.0, and "1.2.3"
     * or an empty result fails to parse and returns 0; a null argument throws before the try.
     */
    protected double getDoubleFromString(String str) {
        // remove non-numeric first
        str = str.replaceAll("[^0-9.]", "");

        try {
            return Double.parseDouble(str);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Passes the workout as an extra, so RealTimeWorkout must be Serializable or Parcelable.
     */
    public void showRealtimeWorkoutDetail(RealTimeWorkout workout) {
        Intent intent = new Intent(this, RealtimeWorkoutDetailActivity.class);
        intent.putExtra("realtimeWorkout", workout);
        startActivity(intent);
    }

    public void showRealtimeWorkout(RealTimeWorkout workout) {
        showRealtimeWorkout(workout, null);
    }

    public void showRealtimeWorkout(RealTimeWorkout workout, ServerChallenge serverChallenge) {
        // A workout with either an HLS or a plain video URL opens the recorded-video player; one
        // with neither opens the live player.
        if(UserInterfaceUtils.isNotBlank(workout.getVideoHlsUrl()) || UserInterfaceUtils.isNotBlank(workout.getVideoUrl())) {
            Intent intent = new Intent(this, RealtimeWorkoutExoActivity.class);
            // serverChallenge may be null, as with the single-argument overload; the extra is
            // still added.
            intent.putExtra("serverChallenge", serverChallenge);
            intent.putExtra("workout", workout);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LiveWorkoutExoActivity.class);
            intent.putExtra("serverChallenge", serverChallenge);
            intent.putExtra("workout", workout);
            startActivity(intent);
        }
    }

    /**
     * The target screen reads its setup from static fields, so they are set before startActivity;
     * diaryEntry is cleared so an earlier selection does not carry over.
     */
    public void showAllFavourites(View v) {
        // show the favourites category
        RealtimeWorkoutsActivity.SELECTED_CATEGORY_TO_LOAD = new RealtimeWorkoutCategory("-3", "Favourites");
        RealtimeWorkoutsActivity.addingToDayIndex = 0;
        RealtimeWorkoutsActivity.diaryEntry = null;
        startActivity(new Intent(this, RealtimeWorkoutsActivity.class));
    }

    /**
     * Each content argument may be null; ShareDialog decides what to share from whichever are
     * given, and closeAfter is passed through to it.
     */
    public void showShare(final Challenge challenge, final ServerChallenge serverChallenge, final RealTimeWorkout realtimeWorkout, final Recipe recipe, final SearchOptions search, final Achievement achievement, final boolean closeAfter) {

        final ShareDialog shareDialog = new ShareDialog(this, challenge, serverChallenge, realtimeWorkout, recipe, search, achievement, closeAfter) {

        };

        // transparent background, blur what is behind the dialog
        shareDialog.getWindow().setBackgroundDrawable(null);
        shareDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Asks the window manager to blur what is behind the dialog; devices without blur support
        // ignore the flag.
        shareDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);


        // show the dialog
        shareDialog.show();
    }
}
