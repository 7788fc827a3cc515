/*
 * Runs the profile screens against the backend: viewing stats and achievements, editing and saving
 * the profile, managing or cancelling a subscription, logging out, deleting the account and
 * opening help. Most tests reach edit profile through the stats screen's button and wait for its
 * static loaded flag, which the base class resets after each test. Saved changes are checked both
 * on a reopened screen and by fetching the user from the server.
 */
package com.aldevia.qdq.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.SplashActivity;
import com.aldevia.qdq.activities.HelpActivity;
import com.aldevia.qdq.activities.account.EditProfileActivity;
import com.aldevia.qdq.activities.account.LoginHomeActivity;
import com.aldevia.qdq.activities.account.ProfileStatsActivity;
import com.aldevia.qdq.activities.account.RegisterQuestionActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.WebService;
import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AccountTestBase {

    /**
     * Reads a TextView's text as a String for assertions.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens edit profile the way a user does. "ANN" shows the stats screen puts the first name in
     * upper case. The method returns only once the profile data has loaded.
     */
    private EditProfileActivity editProfile() {
        ProfileStatsActivity stats = Robolectric.buildActivity(ProfileStatsActivity.class).setup().get();
        assertEquals("ANN", text(stats, R.id.ProfileStatsName));
        click(stats, R.id.handler_editProfile);
        EditProfileActivity edit = follow(stats, EditProfileActivity.class, 1000);
        waitFor(() -> EditProfileActivity.loaded, 10000);
        return edit;
    }

    /** Profile tab → edit profile loads from the stand-in, saves with update; reopened, the changes show. */
    @Test
    public void editedProfileIsSavedAndShowsWhenReopened() throws Exception {
        signedIn("ann@mail.example", true);
        // Bob is registered but not signed in, so his email counts as taken when Ann tries to use
        // it.
        account("bob@mail.example", "secret123", false);
        EditProfileActivity edit = editProfile();
        assertEquals("ann@mail.example", text(edit, R.id.RegisterStep1Email));
        for (int id : new int[]{R.id.RegisterStep1Email, R.id.RegisterStep2WeightText, R.id.handler_deleteAccount})
            assertVisibleToUser(edit.findViewById(id));
        // The password field is masked.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((EditText) edit.findViewById(R.id.RegisterStep1Password)).getInputType());
        click(edit, R.id.handler_changeWorkoutLocation);
        RegisterQuestionActivity question = follow(edit, RegisterQuestionActivity.class, 1000);
        // The second answer of the workout-location question. After saving, it is read back as
        // "home".
        tapRow(question.findViewById(R.id.RegisterQuestionList), 1);
        click(question, R.id.handler_save);
        // Saving finishes the question screen, which returns to edit profile.
        assertEquals(true, question.isFinishing());

        // The checks fire in this order: taken email, then a password under 8 characters, then an
        // empty first name. Each field is fixed before the next failure is set up.
        type(edit, R.id.RegisterStep1Email, "bob@mail.example");
        click(edit, R.id.handler_next);
        waitForToast("This email address is already in use.");
        type(edit, R.id.RegisterStep1Email, "ann@mail.example");
        type(edit, R.id.RegisterStep1Password, "short1");
        click(edit, R.id.handler_next);
        waitForToast("Please choose a password with at least 8 characters");
        type(edit, R.id.RegisterStep1Password, "secret1234");
        type(edit, R.id.RegisterStep2FirstName, "");
        click(edit, R.id.handler_next);
        waitForToast("Please fill in your first name");
        // None of the failed saves left the screen.
        assertNull(shadowOf(edit).getNextStartedActivity());
        // The server still has "Ann", so no failed attempt reached the update.
        assertEquals("Ann", new User(WebService.getInstance().retrieveUser(app, MyApplication.user).getJSONObject("loginData")).getFirstName());
        // A blank password passes the checks, and the save below goes through.
        type(edit, R.id.RegisterStep1Password, "");
        type(edit, R.id.RegisterStep2FirstName, "Annie");
        ((Slider) edit.findViewById(R.id.RegisterStep2WeightSlider)).setValue(64);
        click(edit, R.id.handler_next);
        assertEquals(QDQHomeActivity.class.getName(), started(edit, 10000).getComponent().getClassName());

        // Reopened with a copy of the signed-in user, as the intent extra edit profile reads.
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(app, EditProfileActivity.class).putExtra("user", new User(MyApplication.user))).setup().get();
        assertEquals("Annie", text(again, R.id.RegisterStep2FirstName));
        assertEquals("64.0kg", text(again, R.id.RegisterStep2WeightText));
        User stored = new User(WebService.getInstance().retrieveUser(app, MyApplication.user).getJSONObject("loginData"));
        assertEquals("home", stored.getWorkoutLocation());
        assertEquals("Annie", stored.getFirstName());
    }

    /** The profile tab shows the user's name and achievements; with no Health Connect the step tracker says so. */
    @Test
    public void profileTabShowsAchievementsAndStepsUnavailable() throws Exception {
        signedIn("ann@mail.example", true);
        // Two tracked keys still give a single achievement row, "First Workout".
        com.aldevia.qdq.utils.AchievementManager.getSharedInstance(app).trackKey("w1");
        com.aldevia.qdq.utils.AchievementManager.getSharedInstance(app).trackKey("w2");
        ProfileStatsActivity stats = Robolectric.buildActivity(ProfileStatsActivity.class).setup().get();
        assertEquals("ANN", text(stats, R.id.ProfileStatsName));
        androidx.recyclerview.widget.RecyclerView list = stats.findViewById(R.id.ProfileStatsAchievementsRecyclerView);
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(1, adapter.getItemCount());
        // The holder is created and bound by hand to read the row's text without depending on
        // layout.
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertEquals("First Workout", ((TextView) row.itemView.findViewById(R.id.ShortcutName)).getText().toString());
        assertVisibleToUser(list.getChildAt(0).findViewById(R.id.ShortcutName));
        String[] tabs = {"Workouts", "Recipes", "Home", "Community", "Profile"};
        int[] navButtons = {R.id.Nav1Button, R.id.Nav2Button, R.id.Nav3Button, R.id.Nav4Button, R.id.Nav5Button};
        for (int i = 0; i < 5; i++) { // each tab's button carries its word
            // Each tab's word is the last child of the view that holds its nav button.
            android.view.ViewGroup slot = (android.view.ViewGroup) stats.findViewById(navButtons[i]).getParent();
            TextView label = (TextView) slot.getChildAt(slot.getChildCount() - 1);
            assertEquals(tabs[i], label.getText().toString());
            assertVisibleToUser(label);
        }
        // Under Robolectric the step tracker is unavailable, so the tap ends in this toast.
        click(stats, R.id.RequestStepsView);
        waitForToast("Unfortunately the step tracker is not available on this device.");
    }

    /** Manage subscription (Stripe users only) and cancel open their pages; log out returns to LoginHome. */
    @Test
    public void stripeUserManagesSubscriptionThenLogsOut() throws Exception {
        signedIn("ann@mail.example", true);
        // Marking the subscription as coming from Stripe makes the manage button visible.
        backend.setSubscriptionSource("ann@mail.example", "stripe");
        EditProfileActivity edit = editProfile();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ManageSubscriptionButton).getVisibility());
        click(edit, R.id.ManageSubscriptionButton);
        // The link is fetched from the server, so the wait is long. It opens in a browser through
        // ACTION_VIEW.
        Intent page = started(edit, 10000);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(true, page.getDataString().startsWith("https://billing.example/manage/"));
        // Cancelling opens a chooser instead of a page.
        click(edit, R.id.handler_cancelSubscription);
        assertEquals(Intent.ACTION_CHOOSER, started(edit, 1000).getAction());

        click(edit, R.id.handler_logout);
        // Logging out restarts through the splash screen, which goes to LoginHome with no user.
        SplashActivity splash = follow(edit, SplashActivity.class, 1000);
        follow(splash, LoginHomeActivity.class, 10000);
        assertNull(MyApplication.user);
    }

    /** Delete account confirms, signs out and opens the deletion page from LoginHome. */
    @Test
    public void deleteAccountOpensTheDeletionPage() throws Exception {
        signedIn("ann@mail.example", true);
        EditProfileActivity edit = editProfile();
        click(edit, R.id.handler_deleteAccount);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        // After the confirmation, the app signs out through splash to LoginHome, which then opens
        // the deletion page. The base class resets LoginHomeActivity.SHOW_DELETE_ACCOUNT after
        // each test, so this cannot carry into another test.
        LoginHomeActivity home = follow(follow(edit, SplashActivity.class, 1000), LoginHomeActivity.class, 10000);
        assertEquals("https://app.plannerapp.example/delete-account", started(home, 1000).getDataString());
        assertNull(MyApplication.user);
    }

    /** The help page shows the stand-in's text for the screen's help id. */
    @Test
    public void helpShowsTheTextForTheScreen() throws Exception {
        signedIn("ann@mail.example", true);
        EditProfileActivity edit = editProfile();
        click(edit, R.id.HelpButton);
        HelpActivity help = follow(edit, HelpActivity.class, 1000);
        // The help text is fetched, so the test waits until it is there before reading the title.
        waitFor(() -> !text(help, R.id.HelpTextView).isEmpty(), 10000);
        assertEquals("Edit Profile", text(help, R.id.HelpTitleView));
        assertEquals(true, text(help, R.id.HelpTextView).length() > 10);
        // An unknown help id gives an error toast and closes the screen.
        HelpActivity unknown = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class).putExtra("helpId", "nope")).setup().get();
        waitForToast("Error, please try again.");
        assertEquals(true, unknown.isFinishing());
    }
}
