/*
 * Walks through four profile questions (workout location, level, goal and diet exclusions), one
 * activity instance per question, chosen by the "index" extra. Each instance builds a
 * RegisterQuestion in onResume and hands it to the adapter, and the list toggles its booleans as
 * rows are tapped. next() writes the answer into the shared static user. It then either starts the
 * next index or, after the diet question of a new sign-up, registers on a background thread and
 * finishes in completeRegister on the UI thread. When loggedInProfile is set, the screen edits
 * that profile's single answer and closes instead of advancing.
 */
package com.aldevia.qdq.activities.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.model.Photo;
import com.aldevia.qdq.model.RegisterQuestion;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;

public class RegisterQuestionActivity extends BaseActivity {

    /**
     * Question number read from the launch intent, 0 to 3; next() starts the following screen with
     * index + 1.
     */
    private int index;
    private ListView listView;
    private RegisterQuestionAdapter adapter;
    /**
     * Current question, rebuilt on every onResume; the adapter, the click handler and next() all
     * read or change its booleans array.
     */
    private RegisterQuestion question;
    private TextView title;
    private TextView subTitle;
    /**
     * Photo picked in the previous step, saved as the new account's profile photo only after
     * registration succeeds.
     */
    public static Bitmap chosenImage;
    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private ImageView dot4;

    /**
     * When non-null, the activity runs in edit mode: answers are preloaded from and written to
     * this profile, and next() finishes instead of advancing.
     */
    public static User loggedInProfile;
    /**
     * Profile being filled in across all the screens; in edit mode onResume points it at
     * loggedInProfile, so the setters in next() change that same object.
     */
    public static User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_question);
        title = (TextView) findViewById(R.id.RegisterQuestionTitle);
        subTitle = (TextView) findViewById(R.id.RegisterQuestionSubTitle);
        listView = (ListView) findViewById(R.id.RegisterQuestionList);

        // The header and footer rows shift list positions by one, which the click handler below
        // corrects for.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.header_register_question, null);
        listView.addHeaderView(headerView);
        headerView = inflater.inflate(R.layout.footer_register_question, null);
        listView.addFooterView(headerView);

        adapter = new RegisterQuestionAdapter(this) {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // skip the list header row
                position--;
                // After the decrement, a header click gives -1 and a footer click gives
                // booleans.length, so this range check ignores both and only option rows toggle.
                if (position >= 0 && position < question.booleans.length) {
                    question.booleans[position] = !question.booleans[position];
                    // single choice: clear the other options
                    if (question.showSwitches == false) {
                        for (int i = 0; i < question.booleans.length; i++) {
                            if (i != position) {
                                question.booleans[i] = false;
                            }
                        }
                    }
                    // Redraws the rows so the new selection colours show.
                    adapter.notifyDataSetChanged();
                }
            }
        };
        listView.setAdapter(adapter);
        // The anonymous adapter subclass also acts as the click listener, so taps reach the
        // override above.
        listView.setOnItemClickListener(adapter);

        dot1 = (ImageView) findViewById(R.id.Dot1);
        dot2 = (ImageView) findViewById(R.id.Dot2);
        dot3 = (ImageView) findViewById(R.id.Dot3);
        dot4 = (ImageView) findViewById(R.id.Dot4);
    }

    @Override
    protected void onResume() {
        super.onResume();
        View buttonBar = findViewById(R.id.RegisterQuestionFooterBar);
        View buttonBar2 = findViewById(R.id.RegisterQuestionFooterBar2);
        buttonBar.setVisibility(View.VISIBLE);
        buttonBar2.setVisibility(View.GONE);
        // A missing extra gives 0, so the first launch from step two starts at workout location.
        index = getIntent().getIntExtra("index", 0);
        // Edit mode swaps the bottom button bars and makes answers apply directly to the logged-in
        // profile.
        if (loggedInProfile != null) {
            user = loggedInProfile;
            buttonBar.setVisibility(View.GONE);
            buttonBar2.setVisibility(View.VISIBLE);
        }
        if (index == 0) {
            question = new RegisterQuestion();
            question.title = "WORKOUT LOCATION";
            question.subTitle = "Please select your workout location";
            question.titles = new String[] { "GYM", "HOME", "BOTH" };
            question.booleans = new boolean[] { false, false, false };
            if (loggedInProfile != null) {
                String location = loggedInProfile.getWorkoutLocation();
                // Preselects the option matching the stored value; for example, a location of
                // "home" gives {false, true, false}, and an unknown or null value leaves all
                // options unselected.
                question.booleans = new boolean[] { "gym".equals(location), "home".equals(location), "both".equals(location) };
            }
            question.showSwitches = false;
        } else if (index == 1) {
            question = new RegisterQuestion();
            question.title = "WORKOUT LEVEL";
            question.subTitle = "Please select your workout level";
            question.titles = new String[] { "BEGINNER", "INTERMEDIATE", "ADVANCED" };
            question.booleans = new boolean[] { false, false, false };
            if (loggedInProfile != null) {
                String activity = loggedInProfile.getFitnessActivity();
                // Level titles map to activity values in order: BEGINNER to not_active,
                // INTERMEDIATE to lightly_active, ADVANCED to active; next() writes them back with
                // the same mapping.
                question.booleans = new boolean[] { "not_active".equals(activity), "lightly_active".equals(activity), "active".equals(activity) };
            }
            question.showSwitches = false;
            question.index = 1;
        } else if (index == 2) {
            question = new RegisterQuestion();
            question.title = "WORKOUT GOAL";
            question.subTitle = "Please select your workout goal";
            question.titles = new String[] { "TONE UP", "BUILD MUSCLE", "LOSE WEIGHT" };
            question.texts = new String[] { "Lean & toned is my motivation", "I'm ready to get stronger", "Healthy weight loss is my goal" };
            question.footerText = "";
            question.booleans = new boolean[] { false, false, false };
            if (loggedInProfile != null) {
                String goal = loggedInProfile.getFitnessGoal();
                // TONE UP maps to maintenance_improve_health, BUILD MUSCLE to muscle_weight_gain
                // and LOSE WEIGHT to lose_weight, matching the mapping in next().
                question.booleans = new boolean[] { "maintenance_improve_health".equals(goal), "muscle_weight_gain".equals(goal), "lose_weight".equals(goal) };
            }
            question.showSwitches = false;
            question.index = 2;
        } else if (index == 3) {
            question = new RegisterQuestion();
            question.title = "YOUR DIET";
            question.subTitle = "Please select your workout diet";
            question.titles = new String[] { "NO FISH", "NO NUTS", "NO MEAT", "NO FRUIT", "NO DAIRY", "NO GLUTEN", "NO EGG" };
            question.footerText = "You can select multiple options";
            question.booleans = new boolean[] { false, false, false, false, false, false, false };
            // options are exclusions, so a selected option means the diet flag is off
            if (loggedInProfile != null) {
                question.booleans = new boolean[] {
                        !loggedInProfile.isDietFish(),
                        !loggedInProfile.isDietNuts(),
                        !loggedInProfile.isDietMeat(),
                        !loggedInProfile.isDietFruit(),
                        !loggedInProfile.isDietDairy(),
                        !loggedInProfile.dietGluten,
                        !loggedInProfile.dietEgg
                };
            }
            // Only the diet question allows several selections, because the click handler clears
            // the other options only when showSwitches is false.
            question.showSwitches = true;
            question.index = 3;
        }

        // Fills the header views and hands the question to the adapter, which redraws the list
        // from its arrays.
        title.setText(question.title);
        subTitle.setText(question.subTitle);
        adapter.setQuestion(question);
        TextView footer = (TextView) findViewById(R.id.RegisterQuestionFooter);
        footer.setText(question.footerText);

        // Highlights the one progress dot matching question.index.
        dot1.setImageResource(question.index == 0 ? R.drawable.dot_selected : R.drawable.dot);
        dot2.setImageResource(question.index == 1 ? R.drawable.dot_selected : R.drawable.dot);
        dot3.setImageResource(question.index == 2 ? R.drawable.dot_selected : R.drawable.dot);
        dot4.setImageResource(question.index == 3 ? R.drawable.dot_selected : R.drawable.dot);
    }

    public void previous(View v) {
        back(v);
    }

    public void next(View v) {
        // Diet answers may be left empty, since selecting nothing means no exclusions; every other
        // question needs a selection before moving on.
        if (question.hasAnswer() == false && question.index != 3) {
            UserInterfaceUtils.showToastMessage(this, "Please choose an option.");
            return;
        }

        if (question.index == 0) {
            // With single choice at most one flag is set; for example, {true, false, false} gives
            // "gym", and any state with neither BOTH nor GYM selected falls through to "home".
            user.setWorkoutLocation(question.booleans[2] ? "both" : (question.booleans[0] ? "gym" : "home"));
        } else if (question.index == 2) {
            user.setFitnessGoal(question.booleans[0] ? "maintenance_improve_health" : (question.booleans[1] ? "muscle_weight_gain" : "lose_weight"));
        } else if (question.index == 3) {
            // Turns each exclusion back into a diet flag: selecting NO FISH stores dietFish =
            // false, and leaving it unselected stores true.
            user.dietFish = !question.booleans[0];
            user.dietNuts = !question.booleans[1];
            user.dietMeat = !question.booleans[2];
            user.dietFruit = !question.booleans[3];
            user.dietDairy = !question.booleans[4];
            user.dietGluten = !question.booleans[5];
            user.dietEgg = !question.booleans[6];
            // The diet question is the last one, so a new sign-up registers here instead of
            // opening another screen.
            if (loggedInProfile == null) {
                showProgress("Registering...");
                // The web call runs off the main thread; the progress indicator stays up until
                // completeRegister hides it.
                new Thread(new Runnable(){

                    @Override
                    public void run() {
                        JSONObject json = WebService.getInstance().register(RegisterQuestionActivity.this, user);
                        // Toasts and navigation must run on the main thread, so the result is
                        // posted back to it.
                        runOnUiThread(new Runnable(){

                            @Override
                            public void run() {
                                completeRegister(json);
                            }
                        });
                    }
                }).start();
                // Returns so the navigation below does not also run while registration is pending.
                return;
            }
        } else if (question.index == 1) {
            user.setFitnessActivity(question.booleans[0] ? "not_active" : (question.booleans[1] ? "lightly_active" : "active"));
        }

        // Edit mode saves one answer and closes; a sign-up opens the next question with index + 1.
        if (loggedInProfile != null) {
            finish();
        } else {
            Intent intent = new Intent(this, RegisterQuestionActivity.class);
            intent.putExtra("index", index + 1);
            startActivity(intent);
        }
    }

    /**
     * Hides the progress indicator and handles the server reply. Null means the request failed;
     * responseCode 1 logs in the returned user, 2 reports a taken email and 3 a weak password. A
     * missing code reads as 0 through optInt and falls to the unknown-error case.
     */
    private void completeRegister(JSONObject json) {
        hideProgress();
        if (json == null) {
            UserInterfaceUtils.showToastMessage(this, "Please check your connection.");
        } else if (json.optInt("responseCode") == 1) {
            User loginUser = new User(json.optJSONObject("loginData"));
            // The photo is stored under the id the server returned, so it can only be saved once
            // the login data has arrived.
            if (chosenImage != null) {
                Photo photo = new Photo();
                photo.getImage().bitmap = chosenImage;
                DataManager.getSharedInstance(this).setProfilePhoto(this, loginUser.getId(), photo);
            }
            MyApplication.loginUser(loginUser, this);
            // Sets the home screen's popup flag before navigating there as the new user.
            QDQHomeActivity.SHOW_POPUP = true;
            goToHomeOrPurchase(true);
        } else if (json.optInt("responseCode") == 2) {
            UserInterfaceUtils.showToastMessage(this, "This email address is already in use.");
        } else if (json.optInt("responseCode") == 3) {
            UserInterfaceUtils.showToastMessage(this, "Password too weak.");
        } else {
            UserInterfaceUtils.showToastMessage(this, "Unknown error, please try again.");
        }
    }
}
