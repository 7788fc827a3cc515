/*
 * Builds a planner entry from a programme, one of its weeks, one of that week's days and a
 * quarter-hour time, and adds it to the day the activity is showing. The choices cascade: the week
 * picker opens only once a programme is set, the day picker only once a week is set, and choosing
 * a higher level clears the levels below it. chooseOption builds one single-choice picker per
 * level from DataManager's categories or from the chosen objects, and its OK handler writes the
 * choice into the matching field and calls setupText. The add button checks all four choices,
 * appends the entry, marks the day unsynced, reorders it, saves through DataManager and refreshes
 * the activity's adapter.
 */
package com.aldevia.qdq.activities.qdqplanner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldevia.qdq.R;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutWeek;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerEntryItem;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.List;

public class AddFromPlanPopupDialog extends Dialog implements View.OnClickListener
{

    public Button backButton;
    public Dialog d;
    public Button addButton;
    public QDQPlannerActivity c;
    public View addPlanContainer;
    public View addWeekContainer;
    public View addDayContainer;
    public View addTimeContainer;
    public TextView addPlanText;
    public TextView addWeekText;
    public TextView addDayText;
    public TextView addTimeText;
    /**
     * Row index in the 96-row time list, or -1 before a time is picked; the add button requires it
     * to be non-negative.
     */
    private int chosenTimeIndex = -1;
    /**
     * May arrive already set from the constructor, in which case the week picker is usable at
     * once.
     */
    private WorkoutCategory chosenPlan;
    private WorkoutWeek chosenWeek;
    private WorkoutDay chosenDay;
    /**
     * The time's label, kept only for display; the stored time comes from chosenTimeIndex.
     */
    private String chosenTime;

    public AddFromPlanPopupDialog(QDQPlannerActivity context, WorkoutCategory plan)
    {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.c = context;
        // plan may be null, in which case the user picks a programme first.
        this.chosenPlan = plan;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_add_from_plan_popup);

        addPlanContainer = (View) findViewById(R.id.AddFromPlanPlanContainer);
        addPlanContainer.setOnClickListener(this);
        addPlanText = (TextView) findViewById(R.id.AddFromPlanPlanTextView);

        addWeekContainer = (View) findViewById(R.id.AddFromPlanWeekContainer);
        addWeekContainer.setOnClickListener(this);
        addWeekText = (TextView) findViewById(R.id.AddFromPlanWeekTextView);

        addDayContainer = (View) findViewById(R.id.AddFromPlanDayContainer);
        addDayContainer.setOnClickListener(this);
        addDayText = (TextView) findViewById(R.id.AddFromPlanDayTextView);

        addTimeContainer = (View) findViewById(R.id.AddFromPlanTimeContainer);
        addTimeContainer.setOnClickListener(this);
        addTimeText = (TextView) findViewById(R.id.AddFromPlanTimeTextView);

        addButton = findViewById(R.id.AddFromPlanAddButton);
        addButton.setOnClickListener(this);
        backButton = findViewById(R.id.AddFromPlanBackButton);
        backButton.setOnClickListener(this);

        // Runs after every label view is found, because setupText writes all four.
        this.setupText();
    }

    @Override
    public void onClick(View v)
    {
        if (v == backButton)
        {
            dismiss();
        }
        else if (v == addButton)
        {
            // The time is checked by index rather than by label, since only the index becomes the
            // stored minute.
            if (chosenPlan != null && chosenWeek != null && chosenDay != null && chosenTimeIndex >= 0)
            {
                QDQPlannerEntryItem newEntry = new QDQPlannerEntryItem();

                SearchOptions options = new SearchOptions();
                options.category = chosenPlan;
                // Only the programme's first phase is used, matching the week list built by
                // chooseOption(2).
                options.programme = chosenPlan.phases.get(0);
                options.week = chosenWeek;
                options.day = chosenDay;
                newEntry.searchOptions = options;
                // Turns the quarter-hour index into minutes after midnight: index 38 becomes 570,
                // which is 9:30.
                newEntry.minuteOfDay = chosenTimeIndex * 15;
                // The entry goes into the activity's day at dayIndex.
                c.diaryEntry.days.get(c.dayIndex).entries.add(newEntry);
                // The day is marked unsynced and reordered before saving, so the stored day holds
                // the new entry in its sorted place.
                c.diaryEntry.days.get(c.dayIndex).synced = false;
                c.diaryEntry.days.get(c.dayIndex).orderEntries();

                //Sync and store
                DataManager.getSharedInstance(c).saveQDQPlannerDiaries(c, true, c);
                // Redraws the activity's list so the new entry appears.
                c.adapter.notifyDataSetChanged();

                dismiss();
            }
            else
            {
                UserInterfaceUtils.showAlertDialogMessage(c, "Error", "Please choose all fields", "OK");
            }
        }
        else if (v == addPlanContainer)
        {
            this.chooseOption(1);
        }
        else if (v == addWeekContainer)
        {
            // Week rows come from the chosen programme, so this picker stays shut until one
            // exists.
            if (chosenPlan != null)
            {
                this.chooseOption(2);
            }
        }
        else if (v == addDayContainer)
        {
            // Day rows come from the chosen week, so both programme and week must be set.
            if (chosenPlan != null && chosenWeek != null)
            {
                this.chooseOption(3);
            }
        }
        else if (v == addTimeContainer)
        {
            // The time does not depend on the programme, so this picker always opens.
            this.chooseOption(4);
        }
    }

    public void chooseOption(final int index)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this.c);
        builder.setTitle("Category");

        String[] options = null;
        final List<WorkoutCategory> categories = DataManager.getSharedInstance(c).categories;
        // weeks, days and finalOptions are final so the OK listener can read them, and every
        // branch assigns each one, as Java requires before an inner class captures them.
        final List<WorkoutWeek> weeks;
        final List<WorkoutDay> days;
        final String[] finalOptions;
        if (index == 1)
        {
            options = new String[categories.size()];
            for (int i = 0; i < categories.size(); i++)
            {
                WorkoutCategory category = categories.get(i);
                options[i] = category.getName();
            }
            weeks = null;
            days = null;
            finalOptions = options;
        }
        else if (index == 2)
        {
            // Weeks come from the programme's first phase only.
            weeks = chosenPlan.getPhases().get(0).getWeeks();
            options = new String[weeks.size()];
            for (int i = 0; i < weeks.size(); i++)
            {
                WorkoutWeek week = weeks.get(i);
                options[i] = week.getName();
            }
            days = null;
            finalOptions = options;
        }
        else if (index == 3)
        {
            // Days come from the chosen week, which the caller has already checked is non-null.
            days = chosenWeek.getDays();
            options = new String[days.size()];
            for (int i = 0; i < days.size(); i++)
            {
                WorkoutDay day = days.get(i);
                options[i] = day.getName();
            }
            weeks = null;
            finalOptions = options;
        }
        else
        {
            // Times of day in 15-minute steps
            options = new String[96];
            // Four labels per hour for 24 hours fill all 96 rows, from "0:00" to "23:45", with
            // hours not zero-padded; row p is hour p / 4 and quarter p % 4, so row 38 reads
            // "9:30".
            String[] times = new String[] { "00", "15", "30", "45" };
            int count = 0;
            for (int i = 0; i < 24; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    options[count] = i + ":" + times[j];
                    count++;
                }
            }
            weeks = null;
            days = null;
            finalOptions = options;
        }

        // Not cancelable, so only OK or Cancel close the picker; no row starts checked.
        builder.setCancelable(false).
                setSingleChoiceItems(options, -1, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        // A negative position means OK was pressed with nothing checked; returning
                        // keeps every earlier choice.
                        if (selectedPosition < 0 || selectedPosition >= finalOptions.length)
                        {
                            return;
                        }
                        if (index == 1)
                        {
                            // A new programme clears the week and the day, which belonged to the
                            // previous programme.
                            chosenPlan = categories.get(selectedPosition);
                            chosenWeek = null;
                            chosenDay = null;
                        }
                        else if (index == 2)
                        {
                            chosenWeek = weeks.get(selectedPosition);
                            // A new week clears the day for the same reason.
                            chosenDay = null;
                        }
                        else if (index == 3)
                        {
                            chosenDay = days.get(selectedPosition);
                        }
                        else if (index == 4)
                        {
                            chosenTime = finalOptions[selectedPosition];
                            chosenTimeIndex = selectedPosition;
                        }

                        setupText();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setupText()
    {
        // Every label resets to its placeholder first; the week shows only under a chosen
        // programme and the day only under a chosen week, while the time shows on its own.
        addPlanText.setText("select a programme");
        addWeekText.setText("select a week");
        addDayText.setText("select a day");
        addTimeText.setText("select a time");
        if (this.chosenPlan != null)
        {
            addPlanText.setText(this.chosenPlan.name);
            if (this.chosenWeek != null)
            {
                addWeekText.setText(this.chosenWeek.name);
                if (this.chosenDay != null)
                {
                    addDayText.setText(this.chosenDay.name);
                }
            }
        }

        if (this.chosenTime != null)
        {
            addTimeText.setText(this.chosenTime);
        }
    }

}
