/*
 * Drives three home and profile flows through Robolectric and checks each result against the
 * shared test base's backend. The flows are the newsletter popup that home shows, choosing a
 * server endpoint on the sign-in screen, and setting a profile photo. Each test signs a user in or
 * builds the start screen, taps widgets through the base class's helpers, and then checks both the
 * screen and what the client or server now holds. Two of the tests change WebService.BASE_URL,
 * which is a static shared by the whole client.
 */
package com.aldevia.qdq.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.account.EditProfileActivity;
import com.aldevia.qdq.activities.account.LoginHomeActivity;
import com.aldevia.qdq.activities.account.NewsletterPopupDialog;
import com.aldevia.qdq.activities.account.ProfileStatsActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.WebService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

public class HomeExtrasTest extends AccountTestBase {

    /** Home asks a user who hasn't answered; no connection keeps it open, the answer is saved on the stand-in. */
    @Test
    public void newsletterAnswerIsSavedFromTheHomePopup() throws Exception {
        // Subscribed, so home opens normally. A fresh account has not answered the newsletter
        // question, so the popup that home shows is the latest dialog.
        User u = signedIn("ann@mail.example", true);
        QDQHomeActivity home = Robolectric.buildActivity(QDQHomeActivity.class).setup().get();
        NewsletterPopupDialog popup = (NewsletterPopupDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The real endpoint is kept so it can be put back once the offline case has been checked.
        String url = WebService.BASE_URL;
        // Port 1 on loopback refuses connections, so the next request fails the way it would with
        // no network.
        WebService.BASE_URL = "http://127.0.0.1:1/webservices/v2/";
        popup.findViewById(R.id.NewsletterPopupDontSubscribeButton).performClick();
        waitForToast("Error, please check your connection and try again.");
        assertTrue(popup.isShowing());
        // After the failure the spinner is hidden again and both buttons are back, so the user can
        // simply retry.
        assertFalse(popup.findViewById(R.id.progressBar1).isShown());
        assertVisibleToUser(popup.findViewById(R.id.NewsletterPopupSubscribeButton));
        assertEquals("No thanks", ((android.widget.Button) popup.findViewById(R.id.NewsletterPopupDontSubscribeButton)).getText().toString());
        // The failed request changed nothing locally: the user still holds -1, the value of
        // someone who hasn't answered.
        assertEquals(-1, MyApplication.user.getNewsletterSignedUp());
        // The endpoint has to be restored before the second tap, or subscribing would hit the dead
        // port too.
        WebService.BASE_URL = url;
        popup.findViewById(R.id.NewsletterPopupSubscribeButton).performClick();
        waitFor(() -> !popup.isShowing(), 10000);
        // The answer is read back from the server rather than from MyApplication.user. 1 means
        // subscribed, against the -1 seen above.
        assertEquals(1, new User(WebService.getInstance().retrieveUser(app, u).getJSONObject("loginData")).getNewsletterSignedUp());
    }

    /** LoginHome's override button lists the endpoints and stores the chosen one, which the client then uses. */
    @Test
    public void serverOverrideIsStoredAndUsed() {
        LoginHomeActivity start = Robolectric.buildActivity(LoginHomeActivity.class).setup().get();
        View button = start.findViewById(R.id.OverrideUrlButton);
        // The button starts out visible. It is hidden only once an item has been chosen, as
        // checked at the end.
        assertEquals(View.VISIBLE, button.getVisibility());
        click(start, R.id.OverrideUrlButton);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        // Pressing OK without picking an item still sets BASE_URL, here to the backend's own URL
        // plus the API path.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(backend.getUrl() + "/webservices/v2/", WebService.BASE_URL);
        click(start, R.id.OverrideUrlButton);
        // The first item of the single-choice list sets the endpoint the next assertion expects.
        choose(0);
        assertEquals("https://api.example/webservices/v2/", WebService.BASE_URL);
        // The choice is also stored in DataManager.overriddenUrl, not just in the static.
        assertEquals(WebService.BASE_URL, DataManager.getSharedInstance(app).overriddenUrl);
        assertEquals(View.GONE, button.getVisibility());
    }

    /** A photo picked on edit profile is stored under the user's id and shown in the nav bar. */
    @Test
    public void pickedProfilePhotoIsStoredAndShown() throws Exception {
        User u = signedIn("ann@mail.example", true);
        File photo = new File(app.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40×30 JPEG gives ExifInterface a real file to write its orientation tag into.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath()); // taken with the phone upside down
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
        exif.saveAttributes();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(app, EditProfileActivity.class).putExtra("user", new User(u))).setup().get();
        waitFor(() -> EditProfileActivity.loaded, 10000);
        click(edit, R.id.handler_takePhoto);
        // Tapping the photo handler asks for the camera permission first.
        String[] asked = shadowOf(edit).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        assertTrue(java.util.Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).contains(asked[0])); // declared, so a device can grant it
        // Robolectric records the permission prompt as a started intent, which has to be consumed
        // before the chooser intent below can be read.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(edit, 1000).getAction()); // the system's prompt
        shadowOf(app).grantPermissions(asked);
        // Granting in the shadow is not enough, so the result callback is called by hand. 0 is
        // PackageManager.PERMISSION_GRANTED.
        edit.onRequestPermissionsResult(1, asked, new int[]{0});
        // The second item of the source dialog leads to the chooser intent checked next.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = started(edit, 1000);
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // Returning the file's Uri as the chooser's result makes the activity load the photo into
        // its image view.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertNotNull(((BitmapDrawable) ((ImageView) edit.findViewById(R.id.RegisterStep1PhotoImageView)).getDrawable()).getBitmap());
        // The 180 comes from the ORIENTATION_ROTATE_180 tag written above.
        assertEquals(180, edit.determineOrientation(Uri.fromFile(photo))); // turned right way up (Robolectric decodes a blank square)
        // Saving goes on to home, which shows the profile was accepted.
        click(edit, R.id.handler_next);
        assertEquals(QDQHomeActivity.class.getName(), started(edit, 10000).getComponent().getClassName());

        // The photo is stored under the user's id, so any later screen can find it.
        assertNotNull(DataManager.getSharedInstance(app).getProfilePhoto(u.getId()));
        ProfileStatsActivity stats = Robolectric.buildActivity(ProfileStatsActivity.class).setup().get();
        // A new screen shows the stored photo as a bitmap in its nav bar, rather than the default
        // image.
        assertTrue(((ImageView) stats.findViewById(R.id.NavProfileImage)).getDrawable() instanceof BitmapDrawable);
        assertFalse(MyApplication.user == null);
    }
}
