/*
 * Lets the user put one already-chosen real-time workout into the weekly planner diary at a picked
 * date and quarter-hour time. onCreate binds the views and shows the default labels. The date
 * picker and the time list each store a choice and refresh their label. The add button turns the
 * stored date into a week key and a day slot, appends a new item to that day of the matching diary
 * entry, and saves the diaries through the shared DataManager. Adding is refused until a time has
 * been picked, and the date starts as the moment the dialog was built.
 */
package com.aldevia.qdq.activities.qdqplanner;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerDiaryEntry;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerEntryItem;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddWorkoutWithDatePopupDialog extends Dialog implements android.view.View.OnClickListener{

    public Dialog d;
    public BaseActivity c;
    public Button addButton, backButton;
    public View addTimeContainer, addDateContainer;
    public TextView addTimeText, addDateText, workoutName;

    private String chosenTime;
    private RealTimeWorkout chosenWorkout;
    /**
     * Position in the 96-slot time list, or -1 until a time is picked; onClick refuses to add
     * while it is negative.
     */
    private int chosenTimeIndex = -1;
    /**
     * Defaults to now, so setupDate in onCreate has a day to show even if the picker is never
     * opened.
     */
    private Date date = new Date();
    /**
     * Day offset 0 to 6 of date from its week's Monday; setupDate recomputes it whenever date
     * changes, and onClick uses it to pick the day inside the diary entry.
     */
    private int dayIndex = 0;

    public AddWorkoutWithDatePopupDialog(BaseActivity activity, RealTimeWorkout chosenWorkout) {
        // The fullscreen theme makes the dialog cover the whole activity.
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.c = activity;
        this.chosenWorkout = chosenWorkout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_workout_with_date_popup);
        workoutName = (TextView) findViewById(R.id.AddWorkoutWorkoutName);
        workoutName.setText(chosenWorkout.getName());

        addDateContainer = findViewById(R.id.AddFromPlanDateContainer);
        addDateContainer.setOnClickListener(this);
        addDateText = (TextView) findViewById(R.id.AddFromPlanDateTextView);

        addTimeContainer = findViewById(R.id.AddFromPlanTimeContainer);
        addTimeContainer.setOnClickListener(this);
        addTimeText = (TextView) findViewById(R.id.AddFromPlanTimeTextView);

        addButton = (Button) findViewById(R.id.AddFromPlanAddButton);
        addButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.AddFromPlanBackButton);
        backButton.setOnClickListener(this);

        // Both setters run once here so the labels show the time placeholder and the current date
        // before any choice; setupDate also fills dayIndex.
        setupText();
        setupDate();
    }

    public void onClick(View v) {
        if (v == backButton) {
            dismiss();
        } else if (v == addButton){
            if (chosenTimeIndex >= 0){
                QDQPlannerEntryItem item = new QDQPlannerEntryItem();
                // Each index is one 15-minute slot from midnight, e.g. index 34 is 8:30 (hour 8,
                // quarter 2) and stores 34 * 15 = 510.
                item.minuteOfDay = chosenTimeIndex * 15;
                item.realTimeWorkout = chosenWorkout;
                item.isFromLibrary = true;

                // The week key is the Monday of the chosen date formatted with WEEK_FORMATTER, so
                // any day of the same week lands in the same diary entry.
                String plannerWeek = DataManager.WEEK_FORMATTER.format(UserInterfaceUtils.getMondayOfWeek(date));
                QDQPlannerDiaryEntry entry = DataManager.getSharedInstance(c).getOrCreateQDQPlannerDiaryEntry(c, plannerWeek);
                // Relies on entry.days holding an element at dayIndex (0 to 6); the day is marked
                // unsynced and orderEntries is called after the append, before the diaries are
                // saved.
                entry.days.get(dayIndex).entries.add(item);
                entry.days.get(dayIndex).synced = false;
                entry.days.get(dayIndex).orderEntries();
                DataManager.getSharedInstance(c).saveQDQPlannerDiaries(c, true, null);
                dismiss();
            } else {
                UserInterfaceUtils.showAlertDialogMessage(c, "Error", "Please choose all fields", "OK");
            }
        } else if (v == addTimeContainer){
            chooseOption(1);
        } else if (v == addDateContainer){
            chooseDate();
        }
    }

    public void chooseDate(){
        // A fresh Calendar on each call, so the picker always opens on today rather than on the
        // last chosen date, and the result keeps the current time of day.
        final Calendar myCalendar = Calendar.getInstance();

        // The local listener name hides the date field, which is why the callback writes through
        // AddWorkoutWithDatePopupDialog.this.
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                AddWorkoutWithDatePopupDialog.this.date = myCalendar.getTime();
                // Recomputes dayIndex and the date label from the new date.
                setupDate();
            }

        };

        DatePickerDialog dialog = new DatePickerDialog(c, DatePickerDialog.THEME_HOLO_DARK, date,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    public void chooseOption(int type){
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle("Category");
        List<WorkoutCategory> categories = DataManager.getSharedInstance(c).categories;

        // 96 labels, four per hour, built as hour:minute with the hour not zero-padded, so index
        // i*4+j reads i followed by minutes[j], from 0:00 to 23:45.
        final String options[] = new String[24 * 4];
        String minutes[] = {"00", "15", "30", "45"};
        int optionIndex = 0;
        for (int i = 0; i < 24; i ++){
            for (int j = 0; j < 4; j++){
                options[optionIndex] = i + ":" + minutes[j];
                optionIndex++;
            }
        }

        // Not cancelable, so the list closes only through OK or Cancel; with checkedItem -1
        // nothing is preselected, even after an earlier choice.
        builder.setCancelable(false);
        final int checkedItem = -1;

        builder.setSingleChoiceItems(options, checkedItem, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The item listener is null, so the checked position is read from the list
                        // on OK; with nothing checked it is -1, the range check fails and the
                        // earlier choice stays.
                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        if (selectedPosition >= 0 && selectedPosition < options.length){
                            chosenTime = options[selectedPosition];
                            chosenTimeIndex = selectedPosition;
                            setupText();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog timeDialog = builder.create();
        timeDialog.show();
    }

    private void setupText(){
        // Shows the placeholder first and replaces it only once a time has been chosen.
        addTimeText.setText("select a time");
        if (chosenTime != null){
            addTimeText.setText(chosenTime);
        }
    }

    private void setupDate(){
        Date shortDate = UserInterfaceUtils.getMidnightOfDate(date);
        Date monday = UserInterfaceUtils.getMondayOfWeek(date);

        // Whole days between the date's midnight and its Monday, clamped to 0..6; e.g. a midnight
        // two days after Monday gives 172,800,000 / 86,400,000 = 2.
        dayIndex = (int) Math.min(6, Math.max(0, ((shortDate.getTime() - monday.getTime()) / (1000 * 60 * 60 * 24))));

        // The label shows the chosen date itself formatted with WEEK_FORMATTER, not its Monday.
        addDateText.setText(DataManager.WEEK_FORMATTER.format(date));
    }
}
