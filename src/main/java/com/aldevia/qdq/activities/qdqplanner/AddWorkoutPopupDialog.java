/*
 * Schedules one given workout at a chosen quarter-hour on the planner activity's current day. The
 * workout is fixed at construction and shown by name, so the only choice is the time, picked from
 * a 96-row list built in chooseOption, whose OK handler stores both the label and the row index.
 * The add button turns the index into minutes after midnight, appends an entry marked as from the
 * library, marks the day unsynced, reorders and saves it through DataManager, refreshes the
 * activity's adapter and dismisses the dialog.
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
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerEntryItem;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.List;

public class AddWorkoutPopupDialog extends Dialog implements View.OnClickListener
{

    public Button backButton;
    public Dialog d;
    public Button addButton;
    public QDQPlannerActivity c;
    public View addTimeContainer;
    public TextView workoutName;
    public TextView addTimeText;
    /**
     * -1 until a time is confirmed; the add button rejects the entry while it is negative.
     */
    private int chosenTimeIndex = -1;
    /**
     * Must be non-null when the dialog is shown, because onCreate reads its name.
     */
    private RealTimeWorkout chosenWorkout;
    /**
     * Label of the chosen time, used only for display.
     */
    private String chosenTime;

    public AddWorkoutPopupDialog(QDQPlannerActivity context, RealTimeWorkout workout)
    {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.c = context;
        this.chosenWorkout = workout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_add_workout_popup);

        workoutName = (TextView) findViewById(R.id.AddWorkoutWorkoutName);
        // Set once here; the workout cannot be changed within this dialog.
        workoutName.setText(this.chosenWorkout.getName());

        addTimeContainer = (View) findViewById(R.id.AddFromPlanTimeContainer);
        addTimeContainer.setOnClickListener(this);
        addTimeText = (TextView) findViewById(R.id.AddFromPlanTimeTextView);

        addButton = findViewById(R.id.AddFromPlanAddButton);
        addButton.setOnClickListener(this);
        backButton = findViewById(R.id.AddFromPlanBackButton);
        backButton.setOnClickListener(this);

        // Runs after addTimeText is found, and shows the placeholder until a time is chosen.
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
            // Only the time needs checking, since the workout came with the dialog.
            if (chosenTimeIndex >= 0)
            {
                QDQPlannerEntryItem newEntry = new QDQPlannerEntryItem();

                // Quarter-hour index to minutes: index 70 gives 1050, which is 17:30.
                newEntry.minuteOfDay = chosenTimeIndex * 15;
                newEntry.realTimeWorkout = chosenWorkout;
                // Unlike the plan-based dialog, this entry holds the workout directly and has no
                // search options.
                newEntry.isFromLibrary = true;
                c.diaryEntry.days.get(c.dayIndex).entries.add(newEntry);
                // The day is marked unsynced and reordered before the save, so the stored day
                // holds the entry in order.
                c.diaryEntry.days.get(c.dayIndex).synced = false;
                c.diaryEntry.days.get(c.dayIndex).orderEntries();

                //Sync and store
                DataManager.getSharedInstance(c).saveQDQPlannerDiaries(c, true, c);
                // Redraws the activity's list to show the new entry.
                c.adapter.notifyDataSetChanged();

                dismiss();
            }
            else
            {
                UserInterfaceUtils.showAlertDialogMessage(c, "Error", "Please choose all fields", "OK");
            }
        }
        else if (v == addTimeContainer)
        {
            // Opens the time picker; the label changes only after OK.
            this.chooseOption(1);
        }
    }

    public void chooseOption(final int index)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this.c);
        builder.setTitle("Category");

        String[] options = null;
        final List<WorkoutCategory> categories = DataManager.getSharedInstance(c).categories;
        final String[] finalOptions;
        // Times of day in 15-minute steps
        options = new String[96];
        // Four labels per hour for 24 hours fill all 96 rows, from "0:00" to "23:45", with hours
        // not zero-padded; row p is hour p / 4 and quarter p % 4.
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
        finalOptions = options;

        // Not cancelable, so only OK or Cancel close the picker; no row starts checked, and
        // tapping a row only checks it.
        builder.setCancelable(false).
                setSingleChoiceItems(options, -1, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        // Pressing OK with nothing checked gives a negative position, so the
                        // earlier time is kept.
                        if (selectedPosition < 0 || selectedPosition >= finalOptions.length)
                        {
                            return;
                        }

                        chosenTime = finalOptions[selectedPosition];
                        chosenTimeIndex = selectedPosition;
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
        // Placeholder first, then the chosen label if there is one, so the text always matches
        // chosenTime.
        addTimeText.setText("select a time");
        if (this.chosenTime != null)
        {
            addTimeText.setText(this.chosenTime);
        }
    }

}
