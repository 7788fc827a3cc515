package com.aldevia.qdq.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.account.EditProfileActivity;
import com.aldevia.qdq.activities.account.LoginHomeActivity;
import com.aldevia.qdq.activities.account.PurchaseListActivity;
import com.aldevia.qdq.activities.account.RegisterQuestionActivity;
import com.aldevia.qdq.activities.account.RegisterStep1Activity;
import com.aldevia.qdq.activities.account.RegisterStep2Activity;
import com.aldevia.qdq.activities.introslides.*;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.WebService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.slider.Slider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RegisterTest extends AccountTestBase {

    /**
     * Moves to the next screen. If nothing started, the latest toast is added to the failure
     * message, so it shows which validation blocked the step.
     */
    private Activity next(Activity from, Class<? extends Activity> to) {
        click(from, R.id.handler_next);
        try {
            return follow(from, to, 2000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The clip has to reach STATE_READY and actually be playing, not just be loaded.
     */
    private void playsItsClip(Activity slide) {
        Player player = ((PlayerView) slide.findViewById(R.id.video_view)).getPlayer();
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.isPlaying(), 10000);
    }

    /** Sign-up → slides → steps → questions → register on the stand-in (a taken email first) → paywall. */
    @Test
    public void newUserRegistersThroughAllStepsAndReachesThePaywall() throws Exception {
        // an earlier session in this run changed a question answer on edit profile, then logged out
        signedIn("ann@mail.example", false);
        // Saves the diet answer unchanged, then logs out. started() takes the logout intent so it
        // can't be mistaken for a later one.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(app, EditProfileActivity.class).putExtra("user", new User(MyApplication.user))).setup().get();
        waitFor(() -> EditProfileActivity.loaded, 10000);
        click(edit, R.id.handler_changeDiet);
        click(follow(edit, RegisterQuestionActivity.class, 1000), R.id.handler_save);
        click(edit, R.id.handler_logout);
        started(edit, 1000);

        LoginHomeActivity start = Robolectric.buildActivity(LoginHomeActivity.class).setup().get();
        click(start, R.id.SignUpButton);
        Activity slide = follow(start, IntroSlide1Activity.class, 1000);
        slide = next(slide, IntroSlide2Activity.class);
        playsItsClip(slide);
        slide = next(slide, IntroSlide3Activity.class);
        playsItsClip(slide);
        slide = next(next(next(slide, IntroSlide4Activity.class), IntroSlide5Activity.class), IntroSlide6Activity.class);
        RegisterStep1Activity step1 = (RegisterStep1Activity) next(slide, RegisterStep1Activity.class);

        assertEquals(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((android.widget.EditText) step1.findViewById(R.id.RegisterStep1Password)).getInputType());
        // This email was registered by the session above, so registration fails at the end with
        // "already in use".
        type(step1, R.id.RegisterStep1Email, "ann@mail.example");
        // "secretpw" has no digit, so it is rejected. "secret99" passes.
        type(step1, R.id.RegisterStep1Password, "secretpw");
        click(step1, R.id.handler_next);
        waitForToast("Please ensure your password contains both a letter and a number");
        type(step1, R.id.RegisterStep1Password, "secret99");
        // The newsletter box, stored as 1 in the checks at the end.
        step1.findViewById(R.id.RegisterStep1Newsletter).performClick();
        RegisterStep2Activity step2 = (RegisterStep2Activity) next(step1, RegisterStep2Activity.class);

        type(step2, R.id.RegisterStep2FirstName, "Bea");
        type(step2, R.id.RegisterStep2LastName, "Stone");
        click(step2, R.id.RegisterStep2Dob);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so 4 is May. The stored day of the month is checked as 5.
        date.updateDate(1990, 4, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        click(step2, R.id.handler_chooseGender);
        // The first gender option is stored as "female".
        choose(0);
        ((Slider) step2.findViewById(R.id.RegisterStep2HeightSlider)).setValue(172);
        ((Slider) step2.findViewById(R.id.RegisterStep2WeightSlider)).setValue(61.5f);
        assertEquals("61.5kg", ((android.widget.TextView) step2.findViewById(R.id.RegisterStep2WeightText)).getText().toString());
        assertVisibleToUser(step2.findViewById(R.id.RegisterStep2WeightText));

        Activity question = next(step2, RegisterQuestionActivity.class);
        // Next with no answer chosen is refused.
        click(question, R.id.handler_next);
        waitForToast("Please choose an option.");
        // Answers 0, 1 and 2 to the three single-choice questions end up stored as "gym",
        // "lightly_active" and "lose_weight".
        for (int answer : new int[]{0, 1, 2}) {
            tapRow(question.findViewById(R.id.RegisterQuestionList), answer);
            question = next(question, RegisterQuestionActivity.class);
        }
        ListView diet = question.findViewById(R.id.RegisterQuestionList);
        // The diet question takes several answers. Rows 1 and 6 end up with fish set and nuts and
        // egg unset.
        tapRow(diet, 1);
        tapRow(diet, 6);
        // After the header, child 1 is the row for answer 1.
        android.view.View chosen = diet.getChildAt(diet.getHeaderViewsCount() + 1); // the chosen answer's text sits on its highlighted container
        assertSame(chosen.findViewById(R.id.RegisterQuestionRowContainer), chosen.findViewById(R.id.RegisterQuestionRowText).getParent());
        assertVisibleToUser(chosen.findViewById(R.id.RegisterQuestionRowText));
        click(question, R.id.handler_next);
        // The taken email is only refused at registration, after all the questions have been
        // answered.
        waitForToast("This email address is already in use.");

        // back to step 1 for another email, and on again
        type(step1, R.id.RegisterStep1Email, "bea@mail.example");
        // Step 1 is still alive behind the questions, so its new email can be checked again.
        // started() takes the step 2 intent that this starts.
        click(step1, R.id.handler_next);
        started(step1, 1000);
        click(question, R.id.handler_next);
        // Registering succeeds, and LoginHome sends the new, unpaid user on to the paywall.
        follow(follow(question, LoginHomeActivity.class, 10000), PurchaseListActivity.class, 1000);

        // Fetched from the server so the checks below cover what was sent, not just local state.
        User stored = new User(WebService.getInstance().retrieveUser(app, MyApplication.user).getJSONObject("loginData"));
        assertEquals("bea@mail.example", stored.getEmail());
        assertEquals("Bea", stored.getFirstName());
        assertEquals("female", stored.getGender());
        assertEquals(172, stored.getHeightDouble(), 0.01);
        assertEquals(61.5, stored.getWeightDouble(), 0.01);
        assertEquals("gym", stored.getWorkoutLocation());
        assertEquals("lightly_active", stored.getFitnessActivity());
        assertEquals("lose_weight", stored.getFitnessGoal());
        assertEquals(1, stored.getNewsletterSignedUp());
        assertTrue(stored.isDietFish());
        assertFalse(stored.isDietNuts());
        assertFalse(stored.dietEgg);
        assertEquals(5, stored.getDobToUse().getDate());
        assertFalse(MyApplication.isSubscribed());
    }
}
