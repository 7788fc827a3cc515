/*
 * A full-screen dialog that subscribes the user to an on-demand plan or workout category by
 * choosing a start day, a quarter-hour start time and which weekdays are active. Rest days are
 * stored relative to the start day but shown as Monday-first day buttons, so getRestDays and
 * addPlan convert between the two using the chosen start day. Each edit to the day, time or ticks
 * goes back through setupText, which keeps the Add button enabled only when the number of ticked
 * days equals the plan's active-day count. The request runs on a background thread, and
 * completeAdd handles the result on the UI thread.
 */
package com.aldevia.qdq.activities.ondemandplans;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerActivity;
import com.aldevia.qdq.model.OnDemandPlan;
import com.aldevia.qdq.model.PlanSubscription;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AddOnDemandPlanPopupDialog extends Dialog implements View.OnClickListener {

    private Dialog dialog;
    protected BaseActivity c;

    private OnDemandPlan onDemandPlan;
    private WorkoutCategory workoutCategory;
    private PlanSubscription existingPlanSubscription;

    private View addTimeContainer;
    private TextView addTimeText;
    private View startDayContainer;
    private TextView startDayText;
    private Button addButton;
    private Button backButton;

    private View monButton;
    private View tueButton;
    private View wedButton;
    private View thuButton;
    private View friButton;
    private View satButton;
    private View sunButton;

    private ImageView monImage;
    private ImageView tueImage;
    private ImageView wedImage;
    private ImageView thuImage;
    private ImageView friImage;
    private ImageView satImage;
    private ImageView sunImage;

    private TextView activeRestMessage;

    private Date chosenStartDay = new Date();
    private String chosenTime = "12:00";
    /**
     * Quarter-hour slot index, hour * 4 + quarter, matching the positions in chooseOption's list:
     * the default 48 is "12:00". A negative value makes add() refuse to submit.
     */
    protected int chosenTimeIndex = 12 * 4;


    public SimpleDateFormat dateFormatter = UserInterfaceUtils.getSimpleDateFormat("EEEE dd MMMM");


    /**
     * The start day passed in may be replaced in onCreate by an existing subscription's start
     * date.
     */
    public AddOnDemandPlanPopupDialog(BaseActivity c, OnDemandPlan onDemandPlan, WorkoutCategory workoutCategory, PlanSubscription existingPlanSubscription, Date startDay) {
        super(c, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.c = c;
        this.chosenStartDay = startDay;
        this.onDemandPlan = onDemandPlan;
        this.workoutCategory = workoutCategory;
        this.existingPlanSubscription = existingPlanSubscription;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Both layouts must supply every view id looked up below, since the listeners are attached
        // without null checks.
        this.setContentView(this instanceof EditOnDemandPlanPopupDialog ? R.layout.dialog_edit_on_demand_plan_popup : R.layout.dialog_add_on_demand_plan_popup);

        addTimeContainer = findViewById(R.id.AddOnDemandPlanTimeContainer);
        addTimeContainer.setOnClickListener(this);
        addTimeText = (TextView)findViewById(R.id.AddOnDemandPlanTimeTextView);
        startDayContainer = findViewById(R.id.AddOnDemandStartDayContainer);
        startDayContainer.setOnClickListener(this);
        startDayText = (TextView)findViewById(R.id.AddOnDemandStartDayTextView);
        addButton = (Button)findViewById(R.id.AddOnDemandAddButton);
        addButton.setOnClickListener(this);
        backButton = (Button)findViewById(R.id.AddOnDemandBackButton);
        backButton.setOnClickListener(this);

        monButton = findViewById(R.id.AddOnDemandPlanMondayButton);
        tueButton = findViewById(R.id.AddOnDemandPlanTuesdayButton);
        wedButton = findViewById(R.id.AddOnDemandPlanWednesdayButton);
        thuButton = findViewById(R.id.AddOnDemandPlanThursdayButton);
        friButton = findViewById(R.id.AddOnDemandPlanFridayButton);
        satButton = findViewById(R.id.AddOnDemandPlanSaturdayButton);
        sunButton = findViewById(R.id.AddOnDemandPlanSundayButton);

        monImage = findViewById(R.id.AddOnDemandPlanMondayImage);
        tueImage = findViewById(R.id.AddOnDemandPlanTuesdayImage);
        wedImage = findViewById(R.id.AddOnDemandPlanWednesdayImage);
        thuImage = findViewById(R.id.AddOnDemandPlanThursdayImage);
        friImage = findViewById(R.id.AddOnDemandPlanFridayImage);
        satImage = findViewById(R.id.AddOnDemandPlanSaturdayImage);
        sunImage = findViewById(R.id.AddOnDemandPlanSundayImage);

        activeRestMessage = (TextView)findViewById(R.id.AddOnDemandPlanActiveRestMessage);

        // An existing subscription overrides the default time. For "07:30" the index becomes 7 * 4
        // + 2 = 30, which is options[30] in chooseOption. Minutes other than 15, 30 or 45 fall
        // into quarter 0, while chosenTime keeps the raw string. Strings without exactly one colon
        // are ignored.
        if (existingPlanSubscription != null && UserInterfaceUtils.isNotBlank(existingPlanSubscription.startTime)) {
            String startTime = existingPlanSubscription.startTime;
            String[] parts = startTime.split(":");
            if (parts.length == 2) {
                int hour = UserInterfaceUtils.safeParseInt(parts[0], 0);
                int minute = UserInterfaceUtils.safeParseInt(parts[1], 0);
                chosenTime = startTime;
                chosenTimeIndex = hour * 4 + (minute == 45 ? 3 : minute == 30 ? 2 : minute == 15 ? 1 : 0);
            }
        }
        if (existingPlanSubscription != null && UserInterfaceUtils.isNotBlank(existingPlanSubscription.startDate)) {
            // If parsing fails the start day becomes null, which leaves the start-day text unset
            // and makes the base add() refuse to submit.
            chosenStartDay = UserInterfaceUtils.safeParseDate(UserInterfaceUtils.getSimpleDateFormat("ddMMyyyy"), existingPlanSubscription.startDate, null);
        }

        // This must come after the start day is settled, because the mapping of rest days onto
        // buttons depends on it.
        setupSelectedDays();

        setupText();
    }

    /**
     * Ticks every day button except the rest days, so any manual ticks are reset. The date picker
     * calls this again so that the rest days move with a new start day.
     */
    private void setupSelectedDays() {
        View[] buttons = new View[]{monButton, tueButton, wedButton, thuButton, friButton, satButton, sunButton};
        List<Integer> restDays = getRestDays();
        for (int i=0; i<buttons.length; i++) {
            View v = buttons[i];
            v.setOnClickListener(this);
            v.setSelected(!restDays.contains(i));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            dismiss();
        } else if (v == addButton) {
            add();
        } else if (v == startDayContainer) {
            chooseStartDay();
        } else if (v == addTimeContainer) {
            chooseOption(1);
        } else if (v == monButton || v == tueButton || v == wedButton || v == thuButton || v == friButton || v == satButton || v == sunButton) {
            // The clamped active-day count is 7 - restDays. Unticking is always allowed, but a new
            // tick is blocked once that many days are ticked. For example, with 4 active days and
            // 4 ticked, tapping an unticked day returns before setupText.
            int restDays = 7 - Math.min(Math.max(0, getActiveDaysPerWeek()), 7);
            View[] buttons = new View[]{monButton, tueButton, wedButton, thuButton, friButton, satButton, sunButton};
            int count = 0;
            for (int i=0; i<buttons.length; i++) {
                count += buttons[i].isSelected() ? 1 : 0;
            }
            if (count < 7 - restDays || v.isSelected()) {
                v.setSelected(!v.isSelected());
            } else {
                return;
            }
            setupText();
        }
    }

    /**
     * Checks the start day and time before submitting. The edit subclass overrides this and skips
     * the start-day check.
     */
    protected void add() {
        if (chosenStartDay == null) {
            UserInterfaceUtils.showAlertDialogMessage(c, "Error", "Please choose a start day", "OK");
        } else if (chosenTimeIndex < 0) {
            UserInterfaceUtils.showAlertDialogMessage(c, "Error", "Please choose a time", "OK");
        } else {
            addPlan();
        }
    }

    /**
     * Shows progress before starting the network call on a worker thread. completeAdd hides it
     * again on the UI thread.
     */
    protected void addPlan() {
        c.showProgress("Adding...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int startDayOfWeek = UserInterfaceUtils.getDayIndex(chosenStartDay);
                // Java's % can be negative: for a day index of 1 this gives -1, which correctDay
                // wraps to 6.
                int dayOffset = correctDay((startDayOfWeek - 2) % 7); // an offset from Monday

                List<String> restDays = new ArrayList<>();
                View[] buttons = new View[]{monButton, tueButton, wedButton, thuButton, friButton, satButton, sunButton};
                for (int i=0; i<buttons.length; i++) {
                    View v = buttons[i];
                    if (!v.isSelected()) {
                        // This reverses the mapping in getRestDays. With an offset of 2, an
                        // unticked button 2 is sent as "0", meaning the start day itself.
                        restDays.add("" + correctDay((i - dayOffset) % 7));
                        // this will be an offset from the start day of the week
                    }
                }

                // The plan id is sent when there is a plan, otherwise the category id. A null
                // result is treated as a connection failure in completeAdd.
                final JSONObject results = WebService.getInstance().addOnDemandOrGymPlan(c, onDemandPlan != null ? onDemandPlan.id : null, workoutCategory != null ? workoutCategory.id : null, chosenStartDay, chosenTime, restDays);

                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completeAdd(results);
                    }
                });
            }
        }).start();
    }

    private void completeAdd(JSONObject results) {
        c.hideProgress();

        // A responseCode of 1 means success. Any other code shows the server's "error" text, or a
        // fallback message. On success the returned subscriptions replace the stored ones and the
        // planner screen is refreshed before closing.
        if (results != null) {
            int success = results.optInt("responseCode");
            if (success == 1) {
                DataManager.getSharedInstance(c).updatePlanSubscriptions(c, results.optJSONArray("plan_subscriptions"));

                if (c instanceof QDQPlannerActivity) {
                    ((QDQPlannerActivity) c).updatePlanner();
                }
                UserInterfaceUtils.showToastMessage(c, "Success");
                dismiss();
            } else {
                String error = results.optString("error", "Unknown error. Please try again.");
                UserInterfaceUtils.showToastMessage(c, error);
            }
        } else {
            UserInterfaceUtils.showToastMessage(c, "Please check your connection.");
        }
    }

    /**
     * The picker opens on today's date, not on the currently chosen day. The chosen date keeps the
     * current time of day, because only the year, month and day are set.
     */
    public void chooseStartDay()
    {
        final Calendar myCalendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                chosenStartDay = myCalendar.getTime();
                // The start day has changed, so the rest-day ticks are recomputed from the plan
                // and any manual ticks are dropped.
                setupSelectedDays();
                setupText();
            }

        };

        new DatePickerDialog(c, DatePickerDialog.THEME_HOLO_DARK, date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Builds 96 "HH:MM" entries in quarter-hour steps, so list position p is hour p / 4 and
     * quarter p % 4. The position is then stored as chosenTimeIndex.
     */
    public void chooseOption(int type)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle("Category");
        final List<WorkoutCategory> categories = DataManager.getSharedInstance(c).categories;
        final String[] options = new String[24 * 4];
        final String[] times = new String[]{"00", "15", "30", "45"};
        int index = 0;
        for (int hour = 0; hour < 24; hour++) {
            for (int time = 0; time < 4; time++) {
                String t = times[time];
                String option = (hour < 10 ? "0" : "") + hour + ":" + t;
                options[index] = option;
                index++;
            }
        }

        // Nothing is preselected, so OK with no selection gives position -1 and changes nothing.
        // Cancel also keeps the previous choice.
        builder.setSingleChoiceItems(options, -1, null)
                // Add action buttons
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        if (selectedPosition >= 0 && selectedPosition < options.length) {
                            chosenTime = options[selectedPosition];
                            chosenTimeIndex = selectedPosition;
                            setupText();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Refreshes the labels, the checkbox images and the active/rest summary from the current
     * state. It also gates the Add button.
     */
    private void setupText() {
        addTimeText.setText("select a time");
        if (chosenTime != null) {
            addTimeText.setText(chosenTime);
        }

        startDayText.setText("select a start day");
        if (chosenStartDay != null) {
            startDayText.setText(dateFormatter.format(chosenStartDay));
        }

        View[] buttons = new View[]{monButton, tueButton, wedButton, thuButton, friButton, satButton, sunButton};
        ImageView[] images = new ImageView[]{monImage, tueImage, wedImage, thuImage, friImage, satImage, sunImage};
        int count = 0;
        for (int i=0; i<buttons.length; i++) {
            View v = buttons[i];
            images[i].setImageResource(v.isSelected() ? R.drawable.checkboxon : R.drawable.checkboxoff);
            count += v.isSelected() ? 1 : 0;
        }

        int activeDays = Math.min(Math.max(0, getActiveDaysPerWeek()), 7);
        int restDays = 7 - activeDays;
        // For example, 5 active days with 3 ticked gives "Please select 2 more active days:".
        int extraActiveDays = activeDays - count;

        String addition = count >= activeDays ? "You can tick the active days below:" : "Please select " + extraActiveDays + " more active day" + (extraActiveDays > 1 ? "s" : "") + ":";
        // This phrase is passed to addColour separately so that it can be coloured inside the full
        // message.
        String colour = activeDays + " active days";

        activeRestMessage.setText("This programme has " + colour + " and " + restDays + " rest days.\n\n" + addition);
        UserInterfaceUtils.addColour(activeRestMessage, activeRestMessage.getText().toString(), new String[]{colour}, c.getResources().getColor(R.color.qdqPink));

        // Add is usable only when the ticks match the active-day count exactly. Too few or too
        // many both disable it and dim it to half opacity.
        addButton.setEnabled(count == activeDays);
        addButton.setAlpha(count == activeDays ? 1.0f : 0.5f);
    }

    /**
     * The plan takes precedence over the category. With neither, the result is 0, which makes
     * every day a rest day.
     */
    private int getActiveDaysPerWeek() {
        int result = 0;
        if (onDemandPlan != null) {
            result = onDemandPlan.activeDaysPerWeek;
        } else if (workoutCategory != null) {
            result = workoutCategory.activeDaysPerWeek;
        }
        return result;
    }

    /**
     * Picks the rest days from the existing subscription first, then the plan, then the category.
     * It returns an empty list if none apply, which ticks every day.
     */
    private List<Integer> getRestDays() {
        List<Integer> restDays = null;
        if (existingPlanSubscription != null) {
            restDays = existingPlanSubscription.restDays;
        } else if (onDemandPlan != null) {
            restDays = onDemandPlan.restDays;
        } else if (workoutCategory != null) {
            restDays = workoutCategory.restDays;
        }

        if (restDays != null) {
            int startDayOfWeek = UserInterfaceUtils.getDayIndex(chosenStartDay);
            int dayOfWeekOffset = correctDay((startDayOfWeek - 2) % 7); // an offset from Monday

            List<Integer> correctedRestDays = new ArrayList<>();
            for (int rest : restDays) {
                // Stored rest days count from the start day. Adding the offset turns them into
                // Monday-first button indexes: with an offset of 2, stored day 0 becomes button 2.
                correctedRestDays.add(correctDay((rest + dayOfWeekOffset) % 7));
            }

            return correctedRestDays;
        }
        return restDays != null ? restDays : new ArrayList<>();
    }

    /**
     * Wraps any integer into the range 0 to 6 by adding or subtracting 7. This makes up for Java's
     * % keeping the sign of negative operands.
     */
    private int correctDay(int day) {
        while (day < 0) {
            day += 7;
        }
        while (day > 6) {
            day -= 7;
        }
        return day;
    }

}
