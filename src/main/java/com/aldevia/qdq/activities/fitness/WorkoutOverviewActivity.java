/*
 * Shows one workout category and phase: a header with name, instructions, banner, week count, days
 * per week, session time and trainer, then a horizontal strip of the phase's weeks, the equipment,
 * and the days of the current week. onCreate reads the category and phase from the launching
 * intent and wires up three adapters. From then on, showTheWeek is the one path that changes the
 * shown week, refreshing the header, the day list and the week strip together. On opening, the
 * screen jumps to the first incomplete week. Tapping a day starts WorkoutDayActivity for that day.
 */
package com.aldevia.qdq.activities.fitness;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.challenges.ChallengeDayWeeksAdapter;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetailAdapter;
import com.aldevia.qdq.model.Equipment;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutPhase;
import com.aldevia.qdq.model.WorkoutWeek;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.ArrayList;
import java.util.List;

public class WorkoutOverviewActivity extends BaseNavBarActivity
{
    /**
     * The category and phase are read once in onCreate. week changes whenever another week is
     * shown.
     */
    protected WorkoutCategory category;
    protected WorkoutPhase phase;
    protected WorkoutWeek week;

    private ImageView imageView;
    private TextView title;
    private TextView subTitle;
    private ListView dayList;
    private TextView perWeekText;
    private TextView timeText;
    private ImageView trainerImage;
    private TextView trainerName;
    private TextView leftText;
    private TextView rightText;
    private RecyclerView equipmentRecyclerView;
    private View equipmentTitle;
    private RecyclerView detailsRecyclerView;
    private RecyclerView weeksRecyclerView;
    private Button chooseResetPlanButton;
    private TextView weeksText;

    private EquipmentAdapter equipmentAdapter;
    private WorkoutOverviewDayAdapter dayAdapter;
    private ChallengeDayWeeksAdapter weeksAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(com.aldevia.qdq.R.layout.activity_workout_overview);

        // category, phase and week arrive as Serializable extras. The phase must not be null,
        // because its weeks feed the week strip straight away.
        this.category = (WorkoutCategory)getIntent().getSerializableExtra("category");
        this.phase = (WorkoutPhase)getIntent().getSerializableExtra("phase");
        this.week = (WorkoutWeek)getIntent().getSerializableExtra("week");
        int selectedDayIndex = getIntent().getIntExtra("selectedDayIndex", 0);
        int selectedWeekIndex = getIntent().getIntExtra("selectedWeekIndex", 0);
        final WorkoutDay selectedDay = (WorkoutDay)getIntent().getSerializableExtra("day");

        this.dayList = (ListView) findViewById(R.id.ProgrammesList);
        UserInterfaceUtils.disableAutofill(this.dayList);
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // The header and footer are added to the ListView, so list positions are shifted by one
        // relative to the day rows. The day adapter's onItemClick relies on this shift.
        @SuppressLint("InflateParams") View headerView = inflater.inflate(R.layout.header_workout_overview, null);
        this.dayList.addHeaderView(headerView);
        @SuppressLint("InflateParams") View footerView = inflater.inflate(R.layout.footer_challenge_day, null);
        this.dayList.addFooterView(footerView);

        this.chooseResetPlanButton = findViewById(R.id.ChooseResetPlanButton);
        this.equipmentTitle = findViewById(R.id.EquipmentListTitle);

        this.title = findViewById(R.id.HeaderTitle);
        this.subTitle = findViewById(R.id.HeaderText);
        this.imageView = findViewById(R.id.HeaderImage);
        this.perWeekText = findViewById(R.id.WorkoutDayPerWeekText);
        this.timeText = findViewById(R.id.WorkoutDayTimeText);
        this.trainerName = findViewById(R.id.LibraryCategoryTrainerName);

        this.trainerImage = findViewById(R.id.LibraryCategoryTrainerImage);
        this.leftText = findViewById(R.id.ShortcutLeftText);
        this.rightText = findViewById(R.id.ShortcutRightText);
        this.weeksText = findViewById(R.id.LibraryCategoryWeeks);
        this.detailsRecyclerView = findViewById(R.id.LibraryCategoryRecyclerView);

        // Checked for null because the inflated layout may not contain this view. When it is
        // missing, the category details are simply not shown.
        if(this.detailsRecyclerView != null)
        {
            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
            layoutManager.setFlexDirection(FlexDirection.COLUMN);
            layoutManager.setJustifyContent(JustifyContent.FLEX_START);
            this.detailsRecyclerView.setLayoutManager(layoutManager);
            QDQPlannerRowDetailAdapter adapter = new QDQPlannerRowDetailAdapter(this, new ArrayList<>());
            adapter.setHasStableIds(true);
            this.detailsRecyclerView.setAdapter(adapter);
            this.detailsRecyclerView.setHasFixedSize(true);
            // Disabled so that the details list is display-only and does not react to touches.
            this.detailsRecyclerView.setEnabled(false);
            adapter.setItems(this.category.getDetails());
        }

        // Overrides the adapter's empty showDay hook so that tapping a day opens it.
        this.dayAdapter = new WorkoutOverviewDayAdapter(this)
        {
            @Override
            public void showDay(WorkoutCategory category, WorkoutPhase program, WorkoutWeek week, WorkoutDay day)
            {
                Intent intent = new Intent(WorkoutOverviewActivity.this, com.aldevia.qdq.activities.fitness.WorkoutDayActivity.class);
                intent.putExtra("category", category);
                // The phase is passed under the key "programme", not "phase". Both indices are
                // worked out from the week's and phase's own lists.
                intent.putExtra("programme", program);
                intent.putExtra("week", week);
                intent.putExtra("day", day);
                intent.putExtra("selectedDayIndex", week.getDayIndex(day));
                intent.putExtra("selectedWeekIndex", program.getWeekIndex(week));
                intent.putExtra("neverShowNextOnPlan", true);
                startActivity(intent);
            }
        };
        this.dayList.setAdapter(this.dayAdapter);
        // The same adapter object supplies the rows and also handles their clicks.
        this.dayList.setOnItemClickListener(this.dayAdapter);

        this.equipmentRecyclerView = (RecyclerView) findViewById(R.id.KimFrenchEquipment);
        this.equipmentAdapter = new EquipmentAdapter(this, new ArrayList<Equipment>());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        this.equipmentRecyclerView.setLayoutManager(layoutManager);
        this.equipmentRecyclerView.setAdapter(this.equipmentAdapter);

        this.weeksRecyclerView = (RecyclerView) findViewById(R.id.WorkoutPlannerDays);
        // Forwards a tapped week to showTheWeek, so picking from the strip updates the header, day
        // list and strip the same way as the initial jump does.
        this.weeksAdapter = new ChallengeDayWeeksAdapter(this, this.phase.weeks)
        {
            @Override
            protected void showWeek(WorkoutWeek week)
            {
                WorkoutOverviewActivity.this.showTheWeek(week);
            }
        };
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        this.weeksRecyclerView.setLayoutManager(layoutManager2);
        this.weeksRecyclerView.setAdapter(this.weeksAdapter);

        // setupDay fills the header before any week is chosen. goToNextIncompleteDay then picks
        // the week and fills the day list. Without it the day list would stay empty.
        this.setupDay();
        this.goToNextIncompleteDay();
    }

    /**
     * Set to true once goToNextIncompleteDay has chosen a week.
     */
    boolean setIncomplete = false;
    private void goToNextIncompleteDay()
    {
        WorkoutWeek incompleteWeek = null;
        if(this.category != null)
        {
            // Starts from the last week, so that when every week is complete the last one is
            // shown. The loop then replaces it with the first week whose isComplete is false. For
            // weeks 1–3 complete and week 4 not, week 4 is chosen.
            if(UserInterfaceUtils.isNotBlank(this.phase.weeks))
            {
                // fall back to the last week when every week is complete
                incompleteWeek = this.phase.weeks.get(this.phase.weeks.size() - 1);
                for (WorkoutWeek week : this.phase.weeks)
                {
                    if(!week.isComplete(this.phase))
                    {
                        incompleteWeek = week;
                        break;
                    }
                }
            }
        }
        // Stays null when the category is null or the phase has no weeks. In that case no week is
        // shown and the strip is not scrolled.
        if(incompleteWeek != null)
        {
            int index = this.phase.weeks.indexOf(incompleteWeek);
            this.week = incompleteWeek;
            this.showTheWeek(this.week);
            this.setIncomplete = true;
            this.setupDay();
            int maxIndex = this.weeksAdapter.getItemCount() - 1;
            // Clamped to the last strip position, so the scroll target never goes past the end of
            // the week adapter.
            this.weeksRecyclerView.scrollToPosition(Math.min(maxIndex, index));
        }
    }

    /**
     * The label depends on shared DataManager state: "Current Programme" if this category is
     * chosen, "Choose Programme" if none is chosen, and "Change To Programme" if another one is.
     */
    private void setupResetChoosePlanButton()
    {
        this.chooseResetPlanButton.setVisibility(View.VISIBLE);
        if(!DataManager.getSharedInstance(this).hasChosenCategory(this.category.id))
        {
            if(DataManager.getSharedInstance(this).chosenCategories.size() == 0)
                this.chooseResetPlanButton.setText("Choose Programme");
            else
                this.chooseResetPlanButton.setText("Change To Programme");
        }
        else
        {
            this.chooseResetPlanButton.setText("Current Programme");
        }
    }

    public void choosePlan(View view)
    {
        // Does nothing when this category is already chosen. Otherwise it clears every chosen
        // category first, so afterwards this is the only one, and then refreshes the label.
        if(!DataManager.getSharedInstance(this).hasChosenCategory(this.category.id))
        {
            DataManager.getSharedInstance(this).chosenCategories.clear();
            DataManager.getSharedInstance(this).addChosenCategory(this, this.category);
            this.setupResetChoosePlanButton();
        }
    }

    public void showShare(View view)
    {

    }

    private void setupDay()
    {
        if(this.category != null)
        {
            this.title.setText(this.category.name);
            this.subTitle.setText(this.category.instructions);
            UserInterfaceUtils.safeSetImage(this, this.imageView, this.category.imageBanner);

            this.weeksText.setText(this.phase.weeks.size() + " WEEKS");

            // Days per week are counted as 7 minus the rest days. With 2 rest days this shows "5x
            // Per Week".
            int workoutDays = 7 - this.category.restDays.size();
            this.perWeekText.setText(workoutDays + "x Per Week");
            // Shows the raw value first, then, when it is not blank, replaces it with the value
            // plus "mins". For example, "30" becomes "30mins".
            this.timeText.setText(this.category.perWeekText);
            if(UserInterfaceUtils.isNotBlank(this.category.perWeekText))
                this.timeText.setText(this.category.perWeekText + "mins");

            this.leftText.setVisibility(View.INVISIBLE);
            this.rightText.setVisibility(View.INVISIBLE);

            // Cleared before the lookup, so that a category with no matching trainer shows no
            // leftover image or name.
            this.trainerImage.setImageBitmap(null);
            this.trainerName.setText("");
            Trainer trainer = DataManager.getSharedInstance(this).getTrainer(this.category.trainer);
            if(trainer != null)
            {
                UserInterfaceUtils.safeSetImage(this, this.trainerImage, trainer.imageUrl);
                this.trainerName.setText(trainer.name);
            }
        }

        // Runs whether or not category is null, and it reads category.equipmentIds.
        this.setupEquipment();
    }

    protected void showTheWeek(WorkoutWeek week)
    {
        // Stored first, because both setupDay and the day adapter read the current week.
        this.week = week;
        this.setupDay();
        this.dayAdapter.setWorkoutDays(week.getDays(), this.category, this.phase, this.week);
        // Passes the shown week to the strip so it can mark that week as selected.
        this.weeksAdapter.setItems(this.phase.weeks, week);
    }

    private void setupEquipment()
    {
        // A null id list is treated as empty. The equipment title and list are then hidden by the
        // visibility checks below.
        List<String> equipmentIds = this.category.equipmentIds != null ? this.category.equipmentIds : new ArrayList<>();
        List<Equipment> equipment = DataManager.getSharedInstance(this).getEquipmentByIds(equipmentIds);
        this.equipmentAdapter.setItems(equipment);

        this.equipmentRecyclerView.setVisibility(this.equipmentAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        this.equipmentTitle.setVisibility(this.equipmentAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only replaces the intent that getIntent returns. The fields loaded in onCreate are not
        // read again here.
        setIntent(intent);
    }

    @Override
    protected ImageButton getButtonToHighlight()
    {
        return this.nav1Button;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebinds the day rows on every resume, so completion ticks reflect the current state. It
        // also refreshes the button label, since the chosen programme may have changed elsewhere.
        this.dayAdapter.notifyDataSetChanged();
        this.setupResetChoosePlanButton();
    }

    @Override
    public String [] getHelpDetails()
    {
        return new String[] {"Exercise Phases List", "exercise_phases_list"};
    }

}
