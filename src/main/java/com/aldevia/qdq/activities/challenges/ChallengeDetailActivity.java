/*
 * Shows a details screen for a workout day, built from up to three serialized intent extras: a
 * challenge, a day and an optional real-time workout. onCreate reads the extras and finds the
 * views. It attaches the day's detail list and an equipment list that starts empty, then setupUI
 * fills text, images and the start button from whichever objects are present. When a workout is
 * present, setupEquipment drops repeated equipment ids and loads the matching equipment. Button
 * handlers start the workout, open a dialog that schedules it in the planner, or open sharing.
 */
package com.aldevia.qdq.activities.challenges;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.fitness.EquipmentAdapter;
import com.aldevia.qdq.activities.qdqplanner.AddWorkoutWithDatePopupDialog;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetailAdapter;
import com.aldevia.qdq.model.Equipment;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class ChallengeDetailActivity extends BaseNavBarActivity
{
    private TextView title;
    private TextView subTitle;
    private ImageView imageView;
    private RecyclerView detailsRecyclerView;
    private TextView timeText;
    private TextView perWeekText;

    protected ServerChallenge   challenge;
    protected WorkoutDay day;
    protected RealTimeWorkout workout;
    private TextView leftText;
    private TextView rightText;
    private Button startChallengeButton;
    private TextView trainerName;
    private ImageView trainerImage;
    private TextView weeksText;

    private RecyclerView equipmentRecyclerView;
    private EquipmentAdapter equipmentAdapter;
    private View equipmentTitle;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_detail);

        // A missing extra comes back as null; setupUI branches on workout and challenge, but day
        // is dereferenced unconditionally here and in setupUI, so callers have to supply it.
        challenge = (ServerChallenge)getIntent().getSerializableExtra("challenge");
        day = (WorkoutDay)getIntent().getSerializableExtra("day");
        workout = (RealTimeWorkout)getIntent().getSerializableExtra("workout");

        equipmentTitle = findViewById(R.id.EquipmentListTitle);

        title = findViewById(R.id.HeaderTitle);
        subTitle = findViewById(R.id.HeaderText);
        imageView = findViewById(R.id.HeaderImage);
        perWeekText = findViewById(R.id.WorkoutDayPerWeekText);
        timeText = findViewById(R.id.WorkoutDayTimeText);
        trainerName = findViewById(R.id.LibraryCategoryTrainerName);
        trainerImage = findViewById(R.id.LibraryCategoryTrainerImage);
        leftText = findViewById(R.id.ShortcutLeftText);
        rightText = findViewById(R.id.ShortcutRightText);
        weeksText = findViewById(R.id.LibraryCategoryWeeks);
        startChallengeButton = findViewById(R.id.StartChallengeButton);

        detailsRecyclerView = findViewById(R.id.LibraryCategoryRecyclerView);
        // The null check lets a layout without this list skip the detail setup entirely.
        if (detailsRecyclerView != null)
        {
            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
            // A column flex direction starting at FLEX_START stacks the day's detail entries from
            // the top.
            layoutManager.setFlexDirection(FlexDirection.COLUMN);
            layoutManager.setJustifyContent(JustifyContent.FLEX_START);
            detailsRecyclerView.setLayoutManager(layoutManager);

            QDQPlannerRowDetailAdapter adapter = new QDQPlannerRowDetailAdapter(this, day.getDetails());
            adapter.setHasStableIds(true);
            detailsRecyclerView.setAdapter(adapter);
            detailsRecyclerView.setHasFixedSize(true);
            detailsRecyclerView.setEnabled(false);
        }

        equipmentRecyclerView = findViewById(R.id.KimFrenchEquipment);
        // Starts with an empty list; setupEquipment fills it only when a workout was passed.
        equipmentAdapter = new EquipmentAdapter(this, new ArrayList<>());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        equipmentRecyclerView.setLayoutManager(layoutManager);
        equipmentRecyclerView.setAdapter(equipmentAdapter);

        setupUI();
    }

    public void showShare(View v)
    {
        // Hands the base class share routine only the challenge; the remaining arguments are null
        // and false.
        showShare(null, challenge, null, null, null, null, false);
    }

    private void setupUI()
    {
        // The workout's name takes priority for the title; the challenge name is used only when no
        // workout was passed.
        if (workout != null)
        {
            title.setText(workout.getName());

            // The button is reset to fully opaque and enabled first, then dimmed to 30% and
            // disabled when the workout is not yet available. In that case it is labelled "STARTS
            // " plus the posting date, which is read as epoch milliseconds through new Date(long).
            startChallengeButton.setAlpha(1.0f);
            startChallengeButton.setEnabled(true);
            startChallengeButton.setText("START THIS WORKOUT");
            if (!workout.isAvailableNow())
            {
                startChallengeButton.setAlpha(0.3f);
                startChallengeButton.setEnabled(false);
                startChallengeButton.setText("STARTS " + UserInterfaceUtils.dayMonthYearSlashesFormatter.format(new Date(workout.getDatePosted())));
            }
        }
        else if  (challenge != null)
        {
            title.setText(challenge.name);
        }

        subTitle.setText(day.instructions);

        if (workout != null)
        {
            UserInterfaceUtils.safeSetImage(this, imageView, workout.getImageBanner());

            leftText.setText(workout.getLeftBoxMessage());
            leftText.setVisibility(View.VISIBLE);

            setupEquipment();
        }
        // The right-hand box is hidden whatever extras were passed.
        rightText.setVisibility(View.GONE);

        if (challenge != null)
        {
            weeksText.setText(challenge.getNumberOfWeeks() + " WEEKS");
            perWeekText.setText(challenge.perWeekText);
            timeText.setText(challenge.timeText);

            // Cleared before the lookup, so an unknown trainer id leaves the name and image blank.
            trainerImage.setImageBitmap(null);
            trainerName.setText("");
            Trainer trainer = DataManager.getSharedInstance(this).getTrainer(challenge.trainer);
            if (trainer != null)
            {
                UserInterfaceUtils.safeSetImage(this, trainerImage, trainer.imageUrl);
                trainerName.setText(trainer.name);
            }
        }
        // Runs after the challenge block, so when both are present the day's trainer and time text
        // replace the challenge's; a day time of 30 shows "30mins".
        if (day != null)
        {
            trainerImage.setImageBitmap(null);
            trainerName.setText("");
            Trainer trainer = DataManager.getSharedInstance(this).getTrainer(day.trainer);
            if (trainer != null)
            {
                UserInterfaceUtils.safeSetImage(this, trainerImage, trainer.imageUrl);
                trainerName.setText(trainer.name);
            }

            timeText.setText(day.time + "mins");
        }

    }


    private void setupEquipment()
    {
        // Keeps ids in first-seen order and drops repeats: [a, b, a] becomes [a, b] before the
        // lookup.
        List<String> ss = new ArrayList<>();
        for (String equipmentId : workout.getEquipmentIds())
        {
            if (!ss.contains(equipmentId))
            {
                ss.add(equipmentId);
            }
        }

        List<Equipment> equipments = DataManager.getSharedInstance(this).getEquipmentByIds(ss);
        equipmentAdapter.setItems(equipments);

        // The list and its title are hidden together when no equipment matched, including when the
        // workout listed no ids.
        equipmentRecyclerView.setVisibility(equipmentAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        equipmentTitle.setVisibility(equipmentAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }


    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only replaces the stored intent; the fields and views set up in onCreate are not
        // refreshed here.
        setIntent(intent);
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        // Marks the first navigation button as the current section.
        return nav1Button;
    }

    @Override
    public String[] getHelpDetails()
    {
        // A help title and key pair handed to the base class.
        return new String[] {"Exercise Phases List", "exercise_phases_list"};
    }

    public void showChallenge(View view) {

        // Passes both the workout and its challenge to the base class routine that starts it.
        showRealtimeWorkout(workout, challenge);
    }

    public void addToPlanner(View view) {

        // The dialog is built for the current workout; its window background is made transparent
        // and blur-behind is set before show, so the dialog draws over a blurred screen.
        AddWorkoutWithDatePopupDialog cdd = new AddWorkoutWithDatePopupDialog(ChallengeDetailActivity.this, workout);
        Window window = cdd.getWindow();
        window.setBackgroundDrawable(null);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        cdd.show();
    }
}
