/*
 * Lets a logged-in user view and edit their profile and account settings. Every resume refills the
 * form from the User passed in the intent. The first resume in the process also fetches a fresh
 * profile on a background thread, logs it in and refills the form; the static loaded flag records
 * that this fetch succeeded. next validates the fields, writes them into that same User and posts
 * an update, and a successful reply logs the returned user in, may reset workouts, stores any
 * chosen photo and returns to the home screen. Further handlers open registration question
 * screens, subscription management, logout, account deletion and a debug endpoint switch that logs
 * out.
 */
package com.aldevia.qdq.activities.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.SplashActivity;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.fitness.AchievementsActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.model.Photo;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import de.cketti.mailto.EmailIntentBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class EditProfileActivity extends BaseNavBarActivity implements Slider.OnChangeListener {

    /**
     * Static, so it lasts beyond this activity instance: once a profile load succeeds, later opens
     * of this screen skip the server fetch for the rest of the process. Only completeLoadUser sets
     * it.
     */
    public static boolean loaded = false;

    private EditText email, password, firstName, lastName, gender, dob;
    private Slider heightSlider, weightSlider;
    private TextView heightText, weightText;
    /**
     * One decimal place, so a slider value of 172.5 shows as "172.5".
     */
    private String format = "%.1f";
    /**
     * Set by setupImageBitmap after the user picks a photo. setupUser shows it in place of the
     * stored profile photo, and a successful update saves it.
     */
    private Bitmap chosenImage;
    private ImageView photoImageView;
    private Switch hideMacros, enableChallenge;
    private User user;
    private View debugToolsTitle, overrideUrlButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        email = (EditText) findViewById(R.id.RegisterStep1Email);
        password = (EditText) findViewById(R.id.RegisterStep1Password);
        firstName = (EditText) findViewById(R.id.RegisterStep2FirstName);
        lastName = (EditText) findViewById(R.id.RegisterStep2LastName);
        gender = (EditText) findViewById(R.id.RegisterStep2Gender);
        dob = (EditText) findViewById(R.id.RegisterStep2Dob);

        weightSlider = (Slider) findViewById(R.id.RegisterStep2WeightSlider);
        weightText = (TextView)  findViewById(R.id.RegisterStep2WeightText);

        heightSlider = (Slider)  findViewById(R.id.RegisterStep2HeightSlider);
        heightText = (TextView)  findViewById(R.id.RegisterStep2HeightText);

        photoImageView = (ImageView) findViewById(R.id.RegisterStep1PhotoImageView);

        hideMacros = (Switch) findViewById(R.id.EditProfileHideMacros);
        enableChallenge = (Switch) findViewById(R.id.EditProfileEnableChallenge);

        heightSlider.addOnChangeListener(this);
        weightSlider.addOnChangeListener(this);

        // Height runs from 60 to 300 and starts at 160. Weight runs from 30 to 200 and starts at
        // 70. These are the same bounds setupUser checks before applying a user's stored values.
        heightSlider.setValueTo(300);
        heightSlider.setValue(160);
        heightSlider.setValueFrom(60);

        weightSlider.setValueTo(200);
        weightSlider.setValue(70);
        weightSlider.setValueFrom(30);

        // The launching intent must carry a serializable User under "user". This object is also
        // the one next edits and the one handed to the register question screens.
        user = (User)getIntent().getExtras().getSerializable("user");

        View achievementsButton = findViewById(R.id.AchievementsButton);
        if(!UserInterfaceUtils.TESTING_ACHIEVEMENTS_ON)
            achievementsButton.setVisibility(View.GONE);
        else
            achievementsButton.setVisibility(View.VISIBLE);

        debugToolsTitle = findViewById(R.id.DebugToolsTitle);
        overrideUrlButton = findViewById(R.id.OverrideUrlButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The form is refilled from the intent's user on every resume. The server fetch only runs
        // while no load has succeeded in this process.
        setupUser(user);
        if(!loaded) {
            showProgress("Loading...");
            updateUser();
        }

        // The endpoint switch and its heading appear only when DataManager reports debug tools as
        // enabled.
        overrideUrlButton.setVisibility(DataManager.getSharedInstance(this).showDebugTools() ? View.VISIBLE : View.GONE);
        debugToolsTitle.setVisibility(!DataManager.getSharedInstance(this).showDebugTools() ? View.GONE : View.VISIBLE);
    }

    /**
     * Lists DataManager's endpoints in a single-choice dialog. On OK it builds the web service
     * base for the chosen endpoint and compares it with the one in use. A different system needs a
     * second confirmation, which stores the choice and logs out.
     */
    public void overrideUrl(View v){
        List<String> items = DataManager.getSharedInstance(this).getEndpoints();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Override URL");

        final String options[] = new String[items.size()];
        for(int i = 0; i < items.size(); i++)
            options[i] = items.get(i);

        // Passing -1 leaves no item preselected. Pressing OK without a choice then reports no
        // checked position, which the range check below rejects, so nothing changes.
        builder.setCancelable(false).setSingleChoiceItems(options, -1, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                        if (selectedPosition >= 0 && selectedPosition < options.length ) {
                            final String newUrl = items.get(selectedPosition);
                            // An endpoint with or without a trailing slash ends up with exactly
                            // one slash before "webservices/v2/", so both forms compare equal to
                            // the same base URL.
                            String currentUrl = newUrl;
                            if(currentUrl.endsWith("/"))
                                currentUrl += "webservices/v2/";
                            else
                                currentUrl += "/webservices/v2/";

                            // Already on the chosen system
                            if(currentUrl.equals(WebService.BASE_URL))return;

                            AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                            builder.setMessage("Are you sure? Changing systems will log you out and wipe all local data.");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The raw endpoint is stored, not the suffixed URL built for
                                    // the comparison. Logging out afterwards clears the session
                                    // tied to the old system.
                                    DataManager.getSharedInstance(EditProfileActivity.this).setOverriddenUrl(EditProfileActivity.this, newUrl);
                                    logout(null);
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fetches the logged-in user's profile off the main thread and hands the reply to
     * completeLoadUser on the UI thread. Without a logged-in user it sends no request.
     */
    public void updateUser(){
        if(MyApplication.user != null) {
            Thread t = new Thread(new Runnable() {
                JSONObject results;

                public void run() {
                    results = WebService.getInstance().retrieveUser(EditProfileActivity.this, MyApplication.user);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            completeLoadUser(results);
                        }
                    });
                }
            });
            t.start();
        }
    }

    private void completeLoadUser(JSONObject results) {
        hideProgress();
        // Only response code 1 counts as success. On any other result loaded stays false, so the
        // next resume tries again.
        if (results == null || results.optInt("responseCode") != 1) {
            UserInterfaceUtils.showToastMessage(this, "Error loading profile information.");
            return;
        }

        loaded = true;

        // Two separate User objects are built from the same loginData: one is handed to loginUser,
        // the other fills the form.
        User user = new User(results.optJSONObject("loginData"));
        User duser = new User(results.optJSONObject("loginData"));
        MyApplication.loginUser(user, this);
        setupUser(duser);
    }

    /**
     * Copies a user's fields into the form and settings switches. Only values inside the slider
     * ranges are applied; out-of-range values leave the slider where it was.
     */
    private void setupUser(User user){
        email.setText(user.getEmail());
        password.setText(user.getPassword());
        firstName.setText(user.getFirstName());
        lastName.setText(user.getLastName());
        // A blank gender is shown as "Other" instead of the capitalised empty value.
        gender.setText(UserInterfaceUtils.capitalizeString(user.getGender()));
        if(UserInterfaceUtils.isBlank(user.getGender()))
            gender.setText("Other");

        // Weight is accepted from 30 to 200 inclusive. A stored 25 leaves the slider at its
        // current value, 70 on a fresh screen.
        if(user.getWeightDouble() >= 30 && user.getWeightDouble() <= 200)
            weightSlider.setValue((float)user.getWeightDouble());

        // Height must be above 60, so exactly 60 is not applied even though the slider allows it.
        if(user.getHeightDouble() > 60 && user.getHeightDouble() <= 300)
            heightSlider.setValue((float)user.getHeightDouble());

        if(user.getDobToUse() != null)
            dob.setText(UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy").format(user.getDobToUse()));

        Bitmap photo = DataManager.getSharedInstance(this).getProfilePhoto(user.getId());
        photoImageView.setImageBitmap(photo);
        // A photo picked in this session replaces the stored one, so refills on resume keep the
        // user's new choice on screen.
        if(chosenImage != null)
            photoImageView.setImageBitmap(chosenImage);

        hideMacros.setChecked(DataManager.getSharedInstance(this).hideMacros);
        enableChallenge.setChecked(DataManager.getSharedInstance(this).currentChallenge != null);

        View manageSubscription = findViewById(R.id.ManageSubscriptionButton);
        // The manage subscription button only appears for users subscribed through Stripe.
        manageSubscription.setVisibility(user.isSubscribedToStripe() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both switches are written back when the screen pauses. Turning the challenge switch off
        // clears the current challenge, while turning it on changes nothing here.
        DataManager.getSharedInstance(this).hideMacros = hideMacros.isChecked();
        if(!enableChallenge.isChecked())
            DataManager.getSharedInstance(this).setCurrentChallenge(this, null);
        DataManager.getSharedInstance(this).saveHideMacros(this);
    }

    private void setupValues(){
        // For example, a height of 172.5 and a weight of 70 show as "172.5cm" and "70.0kg".
        heightText.setText(String.format(format, heightSlider.getValue()) + "cm");
        weightText.setText(String.format(format, weightSlider.getValue()) + "kg");
    }

    @Override
    public void onValueChange(Slider slider, float value, boolean fromUser) {
        setupValues();
    }

    public void showAchievements(View v){
        startActivity(new Intent(this, AchievementsActivity.class));
    }

    public void takePhoto(View v){
        checkStoragePermissionAndTakePhoto();
    }

    public void next(View v){
        // duser is the same object as the field, so the setters below change the intent's user
        // even if the update then fails.
        final User duser = user;

        String dobtext = dob.getText().toString();
        SimpleDateFormat sdf = UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy");
        Date d = null;
        try {
            // The date of birth must match dd-MM-yyyy. A parse failure leaves d null, which the
            // checks below report as an invalid date.
            d = sdf.parse(dobtext);
        } catch (ParseException ignored) {
        }

        boolean passwordBlank = UserInterfaceUtils.isBlank(password.getText().toString());

        int digitCount = 0, letterCount = 0;
        String pw = password.getText().toString();
        if (pw == null) pw = "";
        // Counts letters and digits so the rule below can require at least one of each. For
        // example, "abc12345" passes and "abcdefgh" does not.
        for (int i = 0, len = pw.length(); i < len; i++) {
            if (Character.isDigit(pw.charAt(i))) digitCount++;
            if (Character.isLetter(pw.charAt(i))) letterCount++;
        }

        String error = null;
        // Checks run in order and only the first failure is shown. A blank password skips both
        // password rules, so the other fields can be saved without choosing a new password.
        if (UserInterfaceUtils.isBlank(email.getText().toString()))
            error = "Please fill in your email";
        // When a new password was entered, the password rules are checked first
        else if (!passwordBlank && password.getText().length() < 8)
            error = "Please choose a password with at least 8 characters";
        else if (!passwordBlank && (digitCount == 0 || letterCount == 0))
            error = "Please ensure your password contains both a letter and a number";
        else if (UserInterfaceUtils.isBlank(firstName.getText().toString()))
            error = "Please fill in your first name";
        else if (UserInterfaceUtils.isBlank(lastName.getText().toString()))
            error = "Please fill in your surname";
        else if (d == null)
            error = "Please enter a valid date of birth";
        else if (UserInterfaceUtils.isBlank(gender.getText().toString()))
            error = "Please choose your gender";

        if (error != null) {
            UserInterfaceUtils.showToastMessage(this, error);
            return;
        }

        duser.setEmail(email.getText().toString());
        // The password text is copied as typed, including when it is blank.
        duser.setPassword(password.getText().toString());
        duser.setFirstName(firstName.getText().toString());
        duser.setLastName(lastName.getText().toString());
        duser.setDobToUse(d);
        duser.setHeightDouble(heightSlider.getValue());
        duser.setWeightDouble(weightSlider.getValue());
        // Gender is sent in lower case; setupUser capitalises it again for display.
        duser.setGender(gender.getText().toString().toLowerCase());

        showProgress("Updating...");

        Thread t = new Thread(new Runnable() {
            JSONObject results;

            public void run() {
                results = WebService.getInstance().update(EditProfileActivity.this, duser);

                runOnUiThread(new Runnable() {
                    public void run() {
                        completeRegister(results);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Offers three fixed gender options. OK without a selection leaves the field as it was.
     */
    public void chooseGender(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Gender");

        final List<String> items = new ArrayList<String>();
        items.add("Female");
        items.add("Male");
        items.add("Other");

        final String options[] = new String[items.size()];
        for(int i = 0; i < items.size(); i++)
            options[i] = items.get(i);

        builder.setCancelable(false).setSingleChoiceItems(options, -1, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                        if (selectedPosition >= 0 && selectedPosition < options.length ) {
                            gender.setText(items.get(selectedPosition));
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void completeRegister(JSONObject results){
        hideProgress();
        // A null reply is treated as a connection problem. Response code 1 means success, and
        // codes 2 and 3 get their own messages.
        if(results == null) {
            UserInterfaceUtils.showToastMessage( this, "Please check your connection.");
            return;
        }
        if (results.optInt("responseCode") == 1) {
            WebService.getInstance().clearCache();

            User user = new User(results.optJSONObject("loginData"));

            // Workouts depend on location, activity and goal, so a change to any of them resets them
            if (MyApplication.user != null &&
                    (!TextUtils.equals(MyApplication.user.getWorkoutLocation(), user.getWorkoutLocation()) ||
                            !TextUtils.equals(MyApplication.user.getFitnessActivity(), user.getFitnessActivity()) ||
                            !TextUtils.equals(MyApplication.user.getFitnessGoal(), user.getFitnessGoal())))
                DataManager.getSharedInstance(this).resetWorkouts(this);

            MyApplication.loginUser(user, this);

            if (chosenImage != null) {
                Photo p = new Photo();
                p.getImage().bitmap = chosenImage;
                // The photo is saved under the id from the server's reply.
                DataManager.getSharedInstance(this).setProfilePhoto(this, user.getId(), p);
            }

            // Clears the back stack so returning from the home screen does not reopen this form.
            clearStackAndShowIntent( new Intent(this, QDQHomeActivity.class ));
        } else if (results.optInt("responseCode") == 2) {
            UserInterfaceUtils.showToastMessage(this, "This email address is already in use.");
        } else if (results.optInt("responseCode") == 3) {
            UserInterfaceUtils.showToastMessage(this, "Password too weak.");
        } else {
            UserInterfaceUtils.showToastMessage(this, "Unknown error, please try again.");
        }
    }


    @Override
    protected ImageButton getButtonToHighlight() {
        return nav5Button;
    }

    @Override
    protected void setupImageBitmap(Bitmap bitmap){
        // Called with the picked photo. Keeping it in chosenImage means later setupUser calls and
        // a successful update both use it.
        chosenImage = bitmap;
        photoImageView.setImageBitmap(chosenImage);
    }

    public void changeWorkoutLocation(View v){
        showRegisterQuestion(0);
    }

    public void changeGoal(View v){
        showRegisterQuestion(2);
    }

    public void changeAbility(View v){
        showRegisterQuestion(1);
    }

    public void changeDiet(View v){
        showRegisterQuestion(3);
    }

    /**
     * Also called with a null view after an endpoint change. It clears cached responses, logs out
     * and restarts at the splash screen with the whole stack cleared.
     */
    public void logout(View v){
        WebService.getInstance().clearCache();
        MyApplication.logoutUser(EditProfileActivity.this);
        clearStackFullyAndShowIntent(new Intent(this, SplashActivity.class));
    }

    /**
     * Asks the web service for a subscription management URL off the main thread. The reply is
     * handled on the UI thread by completeManageSubscription.
     */
    public void manageSubscription(View v){
        showProgress("Loading...");
        Thread t = new Thread(new Runnable() {
            JSONObject results;

            public void run() {
                results = WebService.getInstance().getManageStripeUrl(EditProfileActivity.this);

                runOnUiThread(new Runnable() {
                    public void run() {
                        completeManageSubscription(results);
                    }
                });
            }
        });
        t.start();
    }

    private void completeManageSubscription(JSONObject results){
        hideProgress();
        if(results == null){
            UserInterfaceUtils.showToastMessage(this, "Please check your connection.");
            return;
        }
        if(results.optInt("responseCode") == 1){
            // On success the page address comes from the "manage_stripe_subscription_url" field of
            // the reply.
            String url = results.optString("manage_stripe_subscription_url");
            showUrl(url);
        } else {
            UserInterfaceUtils.showToastMessage(this, "Error, please contact support.");
        }
    }

    /**
     * Confirming does not call the web service here. It raises
     * LoginHomeActivity.SHOW_DELETE_ACCOUNT, logs out and restarts at the splash screen.
     */
    public void deleteAccount(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");

        builder.setMessage("This will delete your data on any and all of our systems, you will still need to " +
                "cancel your subscription via your chosen payment type, either the app store or Stripe. Email support@app.example for more information.");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginHomeActivity.SHOW_DELETE_ACCOUNT = true;
                WebService.getInstance().clearCache();
                MyApplication.logoutUser(EditProfileActivity.this);
                clearStackAndShowIntent(new Intent(EditProfileActivity.this, SplashActivity.class));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void cancelSubscription(View v){
        // Opens a chooser for an email app with a prefilled recipient and a "Cancellation"
        // subject.
        Intent sendIntent = EmailIntentBuilder.from(this)
                .to("support@app.example")
                .subject("Cancellation")
                .build();
        startActivity(Intent.createChooser(sendIntent, "Cancellation..."));
    }

    /**
     * Callers pass 0 for workout location, 1 for ability, 2 for goal and 3 for diet. The question
     * screen receives this activity's user through its static fields rather than the intent.
     */
    public void showRegisterQuestion(int b){
        Intent intent = new Intent(this, RegisterQuestionActivity.class);
        RegisterQuestionActivity.user = user;
        RegisterQuestionActivity.loggedInProfile = user;
        intent.putExtra("index", b);
        startActivity(intent);
    }

    @Override
    public String[] getHelpDetails() {
        // Returns the help screen title followed by its key.
        return new String[]{"Edit Profile", "edit_profile"};
    }
}
