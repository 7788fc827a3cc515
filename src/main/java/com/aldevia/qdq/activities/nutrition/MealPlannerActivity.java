/*
 * Shows a week-based meal planner with three parts: a horizontal strip of days covering three
 * weeks, a list of the recipes planned for the selected day under one sticky day header, and
 * progress bars comparing that day's calories, fat, carbs and protein with the user's targets. The
 * selected week and day live in static fields, so they outlive any one instance of the screen.
 * chooseDay, the week dialog and setupDates write those fields, then reload the week's food diary
 * through setTableData or setupWeek, which rebuild the adapter rows, while setupProgress redraws
 * the bars. Adding a recipe opens the recipe search with the week key, day and meal slot, and
 * deleting edits the diary in place and saves it. A generated plan is fetched on a background
 * thread and applied on the UI thread; pending changes are posted from onResume, and the synced
 * callback refreshes the screen.
 */
package com.aldevia.qdq.activities.nutrition;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.fooddiary.FoodDiaryEntry;
import com.aldevia.qdq.model.fooddiary.FoodDiaryEntryDay;
import com.aldevia.qdq.model.fooddiary.FoodDiaryItem;
import com.aldevia.qdq.model.fooddiary.MealPlan;
import com.aldevia.qdq.model.fooddiary.MealPlanDay;
import com.aldevia.qdq.model.fooddiary.Recipe;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataSyncManager;
import com.aldevia.qdq.utils.DataSyncManagerDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;
import com.aldevia.qdq.views.ObjectButton;
import com.aldevia.qdq.views.QDQButton;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements DataSyncManagerDelegate so that synced can be called back after onResume hands this
 * activity to postMealPlanner; the activity is also passed as the second argument to
 * saveFoodDiaries.
 */
public class MealPlannerActivity extends BaseNavBarActivity implements DataSyncManagerDelegate {

    /**
     * Shows the selected day's recipe rows under a header view, so each list position is one more
     * than the matching index in the adapter's rows.
     */
    private StickyListHeadersListView     listView;

    private RecipeAndFoodAdapter adapter;

    /**
     * Day names indexed by dayIndex with Monday first, matching the Monday-based index computed in
     * onCreate; getHeaderView uses it as the sticky header text.
     */
    public static String[] DAYS = new String[] {"Monday",    "Tuesday",  "Wednesday", "Thursday", 
                                                "Friday",    "Saturday", "Sunday"};

    /**
     * Holds the Monday of each week shown in the strip, one per week from START_WEEK up to but not
     * including END_WEEK; selectedWeekIndex indexes this list.
     */
    private List<Date> dates = new ArrayList<>();
    private SimpleDateFormat formatter1                 = UserInterfaceUtils.getSimpleDateFormat("MMM dd");
    private SimpleDateFormat formatter2                 = UserInterfaceUtils.getSimpleDateFormat("dd");

    /**
     * The selected week's diary, reloaded by setTableData and setupWeek from the week key; its
     * days list is indexed by dayIndex (0 to 6) in setupProgress, the adapter and the delete
     * listener.
     */
    private FoodDiaryEntry foodDiary;

    // Starting weeks to show above and below current week.
    private int START_WEEK                      = -1;
    /**
     * With -1 and 2 the loop in setupDates builds three weeks (last, this and next), and this week
     * lands at index 1.
     */
    private int END_WEEK                        = 2;

    // Logic to select correct date on app startup.
    public static int selectedWeekIndex                         = 0;
    /**
     * Static, so the chosen week and day carry over to later instances of this screen; chooseDay
     * writes both, and every row, header and progress lookup reads dayIndex from here.
     */
    public static int dayIndex                                  = 0;
    /**
     * Stays true until onResume or the first layout clears it; while it is true, onCreate resets
     * the day to today and setupDates selects the current week, so later visits keep the earlier
     * choice.
     */
    public static boolean NEEDS_TO_SET_SELECTED_WEEK_INDEX      = true;
    // Whether this screen still has to centre the day strip on its first layout.
    private boolean centreSelectedDay                           = NEEDS_TO_SET_SELECTED_WEEK_INDEX;

    /**
     * Backs the horizontal day strip; its showDate callback routes taps into chooseDay.
     */
    private NutritionDayAdapter daysAdapter;
    private RecyclerView daysRecyclerView;

    private ProgressBar caloriesProgress;
    private ProgressBar fatProgress;
    private ProgressBar carbsProgress;
    private ProgressBar proteinProgress;
    private TextView caloriesLabel, fatLabel, carbsLabel, proteinLabel;
    private TextView caloriesPercentLabel, fatPercentLabel, carbsPercentLabel, proteinPercentLabel;
    private TextView caloriesTargetLabel, fatTargetLabel, carbsTargetLabel, proteinTargetLabel;
    /**
     * Overlay holding the meal-type buttons (addBreakfast through addSnack); the footer add button
     * shows it, and closeAdditionalMeal hides it, including after a choice.
     */
    private View additionalMealContainer;
    private View macrosView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meal_planner);

        // Create custom adapter to display the sections and rows of the ListView
        // One row represents a header, the other a non-header.
        listView = findViewById(R.id.MealPlannerList);
        UserInterfaceUtils.disableAutofill(listView);

        // Add header and footer to the ListView.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_meal_planner, null);
        // Because of this header, the click handler below subtracts one from the list position
        // before indexing rows.
        listView.addHeaderView(header);
        View footer = inflater.inflate(R.layout.footer_150, null);
        listView.addFooterView(footer);

        // The anonymous subclass supplies the click behaviour that the base adapter leaves empty,
        // and it reads the adapter's rows directly.
        adapter = new RecipeAndFoodAdapter(this) {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Skip the list header.
                position -= 1;
                if (position >= 0 && position < rows.size()) {
                    RecipeAndFoodRow row     = rows.get(position);
                    // Only rows whose recipe has a non-blank id open the details screen; the
                    // footer row has no recipe, and recipes with a blank id (drawn on a dark blue
                    // background in getView) do nothing.
                    if (row.recipe != null && UserInterfaceUtils.isNotBlank(row.recipe.getId())) {
                        Intent intent = new Intent(MealPlannerActivity.this, RecipeActivity.class);
                        // The recipe is handed over through a static field, so it must be assigned
                        // before startActivity.
                        RecipeActivity.RECIPE_TO_LOAD = row.recipe;
                        startActivity(intent);
                    }
                }
            }
        };

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setFirstDayOfWeek(Calendar.MONDAY);

        // Only on the first entry is the day reset to today; otherwise the earlier selection held
        // in the static dayIndex is kept.
        if (NEEDS_TO_SET_SELECTED_WEEK_INDEX) {

            int currentDayIndex = currentCalendar.get(Calendar.DAY_OF_WEEK);
            // Calendar.MONDAY maps to index 0.
            dayIndex = (currentDayIndex + 5) % 7;
            // Keeps the index no higher than 6, the last entry of DAYS and of the diary's days
            // list.
            dayIndex = Math.min(dayIndex, 6);
        }

        caloriesProgress = (ProgressBar)findViewById(R.id.NutritionHomeCaloriesProgress);
        fatProgress = (ProgressBar)findViewById(R.id.NutritionHomeFatProgress);
        carbsProgress = (ProgressBar)findViewById(R.id.NutritionHomeCarbsProgress);
        proteinProgress = (ProgressBar)findViewById(R.id.NutritionHomeProteinProgress);
        caloriesLabel = (TextView)findViewById(R.id.NutritionHomeCaloriesLabel);
        fatLabel = (TextView)findViewById(R.id.NutritionHomeFatLabel);
        carbsLabel = (TextView)findViewById(R.id.NutritionHomeCarbsLabel);
        proteinLabel = (TextView)findViewById(R.id.NutritionHomeProteinLabel);
        caloriesPercentLabel = (TextView)findViewById(R.id.NutritionHomeCaloriesPercentLabel);
        fatPercentLabel = (TextView)findViewById(R.id.NutritionHomeFatPercentLabel);
        carbsPercentLabel = (TextView)findViewById(R.id.NutritionHomeCarbsPercentLabel);
        proteinPercentLabel = (TextView)findViewById(R.id.NutritionHomeProteinPercentLabel);
        caloriesTargetLabel = (TextView)findViewById(R.id.NutritionHomeCaloriesTargetLabel);
        fatTargetLabel = (TextView)findViewById(R.id.NutritionHomeFatTargetLabel);
        carbsTargetLabel = (TextView)findViewById(R.id.NutritionHomeCarbsTargetLabel);
        proteinTargetLabel = (TextView)findViewById(R.id.NutritionHomeProteinTargetLabel);
        additionalMealContainer = findViewById(R.id.AdditionalMealContainer);
        macrosView = findViewById(R.id.MealPlannerMacros);

        daysRecyclerView = findViewById(R.id.MealPlannerDays);
        // Starts with an empty list that setupDates fills later, so the adapter must exist before
        // setupDates runs.
        daysAdapter = new NutritionDayAdapter(MealPlannerActivity.this, new ArrayList<Date>(), START_WEEK) {
            @Override
            protected void showDate(Date date, int weekIndex, int dayIndex) {
                chooseDay(weekIndex, dayIndex);
            }
        };
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        daysRecyclerView.setLayoutManager(layoutManager);
        daysRecyclerView.setAdapter(daysAdapter);

        // Order matters here: setupDates reaches setupWeek, which needs adapter for the rows, the
        // progress views found above for setupProgress, and daysAdapter for the selection.
        setupDates();

        // Reloads the diary for the selected week and rebuilds the rows before the adapter is
        // attached to the list.
        setTableData();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        // Applies the restored or computed week and day, which also refreshes the rows, the
        // progress bars and the strip highlight.
        chooseDay(selectedWeekIndex, dayIndex);

        // Waits for the strip's first layout, when its width is known, then removes itself so the
        // centring runs only once.
        daysRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                daysRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                myOnGlobalLayout();
            }
        });
    }

    @Override
    protected void myOnGlobalLayout() {
        super.myOnGlobalLayout();
        if (centreSelectedDay) {

            // Scroll the day strip so that the selected day is centred.
            double targetX = ((selectedWeekIndex + 1) * 40) + ((selectedWeekIndex * 7 + dayIndex + 0.5) * 60) - (convertPixtoDip(daysRecyclerView.getWidth()) / 2.0);
            // Posted instead of run directly, so the scroll starts only after the current layout
            // pass has returned.
            daysRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    daysRecyclerView.smoothScrollBy(convertDiptoPix((int) targetX), 0);
                }
            }, 0);
        }

        // Cleared after the first layout, so the strip is auto-centred at most once.
        NEEDS_TO_SET_SELECTED_WEEK_INDEX = false;
        centreSelectedDay = false;
    }

    /**
     * Reads the selected day from foodDiary, so foodDiary must already be loaded and dayIndex must
     * be 0 to 6. Each bar gets the truncated percentage and each label the rounded-up one: 1510 of
     * 2000 kcal is 75.5, so the bar shows 75 and the label shows 76%.
     */
    private void setupProgress() {
        FoodDiaryEntryDay day = foodDiary.getDays().get(dayIndex);
        double calories = this.safeRatio(day.getCalories(), MyApplication.user.getTotalKcal(this));
        caloriesProgress.setProgress((int)calories);
        caloriesLabel.setText("" + (int)day.getCalories());
        carbsLabel.setText("" + (int)day.getCarbs());
        fatLabel.setText("" + (int)day.getFat());
        proteinLabel.setText("" + (int)day.getProtein());
        caloriesPercentLabel.setText((int)Math.ceil(calories) + "%");
        // The calorie target is shown as returned, while the fat, carbs and protein targets are
        // cast to int.
        caloriesTargetLabel.setText("/ " + MyApplication.user.getTotalKcal(this));

        double fat = this.safeRatio(day.getFat(), MyApplication.user.getTotalFat(this));
        fatProgress.setProgress((int)fat);
        fatPercentLabel.setText((int)Math.ceil(fat) + "%");
        fatTargetLabel.setText("/ " + (int)MyApplication.user.getTotalFat(this));

        double carbs = this.safeRatio(day.getCarbs(), MyApplication.user.getTotalCarbs(this));
        carbsProgress.setProgress((int)carbs);
        carbsPercentLabel.setText((int)Math.ceil(carbs) + "%");
        carbsTargetLabel.setText("/ " + (int)MyApplication.user.getTotalCarbs(this));

        double protein = this.safeRatio(day.getProtein(), MyApplication.user.getTotalProtein(this));
        proteinProgress.setProgress((int)protein);
        proteinPercentLabel.setText((int)Math.ceil(protein) + "%");
        proteinTargetLabel.setText("/ " + (int)MyApplication.user.getTotalProtein(this));

        // Reapplies the stored hideMacros setting on every refresh, so a visibility set by
        // showMacrosView or hideMacrosView lasts only until the next setupProgress.
        View macrosLayout = findViewById(R.id.MealPlannerMacros);
        macrosLayout.setVisibility(DataManager.getSharedInstance(this).hideMacros ? View.GONE : View.VISIBLE);
    }

    // Percentage of a over b, or 0 when b is not positive.
    private double safeRatio(double a, double b) {
        // Example: a = 60 g of fat and b = an 80 g target gives 75.0; a target of zero or below
        // gives 0 instead of an infinite or NaN percentage.
        return b <= 0 ? 0 : 100 * a / b;
    }

    /**
     * Centres view inside scroll: scrolling to (left + right − width) / 2 puts the view's middle
     * at the viewport's middle, so left 300, right 400 and width 200 give 250. It is posted so the
     * positions are read on a later pass of the message loop.
     */
    private final void focusOnView(final HorizontalScrollView scroll, final View view){
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int vLeft = view.getLeft();
                int vRight = view.getRight();
                int sWidth = scroll.getWidth();
                scroll.scrollTo(((vLeft + vRight - sWidth) / 2), 0);
            }

        });
    }

    /********************************************************************************
     ** DATE CHOOSER STUFF
     ********************************************************************************/

    private void setupDates() {

        // Rebuilt from the current time on every call (onCreate and onResume), so the weeks move
        // forward when the screen is reopened in a new week.
        dates = new ArrayList<>();
        for (int week = START_WEEK; week < END_WEEK; week++) {
            Date date = new Date();
            // Offsets now by a whole number of weeks in milliseconds, then getMondayOfWeek snaps
            // the result to that week's Monday.
            date.setTime(date.getTime() + week * 7 * 86400 * 1000);
            date = UserInterfaceUtils.getMondayOfWeek(date);
            dates.add(date);
        }

        // Select the current week.
        if (NEEDS_TO_SET_SELECTED_WEEK_INDEX)
            selectedWeekIndex = Math.max(0, -START_WEEK);

        // Loads the selected week's diary and redraws rows and progress before the strip is given
        // its items.
        setupWeek();

        daysAdapter.setItems(dates, selectedWeekIndex, dayIndex);
    }

    /**
     * Central handler for day taps. It stores both indices in the statics (the parameter dayIndex
     * hides the field, hence the qualified names), reloads the week's diary and rows, redraws
     * progress and moves the strip highlight.
     */
    private void chooseDay(int weekIndex, int dayIndex) {
        MealPlannerActivity.selectedWeekIndex = weekIndex;
        MealPlannerActivity.dayIndex = dayIndex;

        setTableData();
        this.setupProgress();

        daysAdapter.setItems(dates, weekIndex, dayIndex);
    }

    /**
     * Lists every week held in dates; a choice changes only the week and keeps the current
     * dayIndex, and setupWeek reloads the diary, rows and progress for that week.
     */
    public void chooseWeek(View anchorView) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Week");

        final String[] options = new String[dates.size()];
        for (int i = 0; i < dates.size(); i++) {
            options[i]  = "Week of " + UserInterfaceUtils.getWeekString(dates.get(i));
        }

        // The dialog is not cancelable, so it closes only through OK or Cancel; the -1 starts the
        // list with nothing checked.
        alert.setCancelable(false)
        .setSingleChoiceItems(options, -1, null)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Get which item is checked.
                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                // Pressing OK with nothing checked gives -1 from getCheckedItemPosition, which
                // leaves the selection unchanged.
                if (selectedPosition >= 0 && selectedPosition < options.length) {
                    selectedWeekIndex = selectedPosition;
                    setupWeek();
                    daysAdapter.setItems(dates, selectedWeekIndex, dayIndex);
                }
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
    
    /**
     * Loads the diary keyed by the selected Monday formatted with WEEK_FORMATTER, creating the
     * diary if needed, then redraws both the rows and the progress bars.
     */
    private void setupWeek() {
        Date date = dates.get(selectedWeekIndex);
        String weekDate = DataManager.WEEK_FORMATTER.format(date);
        foodDiary = DataManager.getSharedInstance(this).getOrCreateFoodDiary(this, weekDate);

        this.setTableData();
        this.setupProgress();
    }
    
    /**
     * Loads the selected week's diary and rebuilds the adapter rows for the current dayIndex; it
     * leaves the progress bars alone, so callers that change data also call setupProgress.
     */
    private void setTableData() {

        Date date = dates.get(selectedWeekIndex);
        String weekDate = DataManager.WEEK_FORMATTER.format(date);
        foodDiary =  DataManager.getSharedInstance(this)
                   .getOrCreateFoodDiary(this, weekDate);

        adapter.setup();
    }

    public void showMacrosView(View sender) {

        macrosView.setVisibility(View.VISIBLE);
    }

    public void hideMacrosView(View sender) {

        macrosView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs on every return to the screen, including from the recipe search and details screens
        // opened here, so dates, diary, rows and progress are all reloaded.
        adapter.notifyDataSetChanged();

        setupDates();

        setupProgress();

        setTableData();

        // Cleared here as well, so later onCreate calls keep the stored week and day;
        // centreSelectedDay keeps this instance's own copy for the pending first layout.
        NEEDS_TO_SET_SELECTED_WEEK_INDEX = false;

        // If there are items to be posted to the server, then sync all items and post them.
        // The synced method will be called, which will update the UI.
        if (DataSyncManager.getSharedInstance(this).postMealPlanner(this, this))
            showProgress("Updating...");
    }

    @Override
    protected ImageButton getButtonToHighlight() { return nav2Button; }

    /********************************************************************************
     ** RECYCLERVIEWS STUFF.
     ********************************************************************************/

    private class RecipeAndFoodRow {
        /**
         * Meal slot within the day, 0 to 6; slot 6 also holds the footer row.
         */
        private int section;
        /**
         * Position of the recipe within its slot; for the footer, this is the number of recipes in
         * slot 6.
         */
        private int index;
        private Recipe recipe;
        private FoodDiaryItem item;
        /**
         * True only for the single footer row that setup appends after the last slot.
         */
        private boolean footer;
        /**
         * Equals dayIndex × 7 + section, and the views recover the slot with % 7: day 2, slot 1
         * gives 15, and 15 % 7 = 1.
         */
        private int sectionIndex;

        public RecipeAndFoodRow(int section, int index, int sectionIndex, Recipe recipe, FoodDiaryItem item, boolean footer) {
            this.section    = section;
            this.index      = index;
            this.recipe     = recipe;
            this.item       = item;
            this.footer     = footer;
            this.sectionIndex = sectionIndex;
        }
    }

    /**
     * ITEM ADAPTER
     */
    private class RecipeAndFoodAdapter extends BaseAdapter implements StickyListHeadersAdapter, View.OnClickListener, AdapterView.OnItemClickListener {

        /**
         * Number of meal slots per day, used both to build the rows and to recover the slot from
         * sectionIndex.
         */
        private int SECTIONS_PER_DAY                        = 7;
        /**
         * Flat list backing the list view and rebuilt by setup; an index here is the list position
         * minus the header.
         */
        protected List<RecipeAndFoodRow> rows               = new ArrayList<>();
        private DecimalFormat df                            = new DecimalFormat("#.#");
        private SimpleDateFormat dayFormatter         = UserInterfaceUtils.getSimpleDateFormat("EEEE");

        protected LayoutInflater inflater;
        private Context context;

        public RecipeAndFoodAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }
        
        /**
         * Walks slots 0 to 6 of the selected day in order, adding one row per recipe, then appends
         * a footer row after slot 6, so the footer is last. A day with no recipes yields only the
         * footer. foodDiary must already hold the selected week.
         */
        public void setup() {

            rows.clear();

            FoodDiaryEntryDay day = foodDiary.getDays().get(MealPlannerActivity.dayIndex);

            for (int  i = 0; i < this.SECTIONS_PER_DAY; i++) {

                int index2 = 0;
                for (Recipe recipe : day.getRecipesForIndex(i)) {

                    rows.add(new RecipeAndFoodRow(i, index2, (MealPlannerActivity.dayIndex * SECTIONS_PER_DAY) + i, recipe, null, false));
                    index2++;
                }
                // The last section ends with the footer row.
                if (i == 6) {
                    rows.add(new RecipeAndFoodRow(i, index2, (MealPlannerActivity.dayIndex * SECTIONS_PER_DAY) + i, null, null, true));
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int index) {
            return rows.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Returns the total number of view types that this adapter may return from getItemViewType.
         */
        @Override
        public int getViewTypeCount() {
            // The three types match getItemViewType: 0 for the footer, 1 for a recipe and 2 for
            // any other row.
            return 3;
        }

        /**
         * Called when an item of the adapter is clicked.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }

        /**
         * Get the type of View that will be created by getView(int, View, ViewGroup) for the specified item.
         */
        @Override
        public int getItemViewType(int index) {

            RecipeAndFoodRow row = rows.get(index);
            if (row.footer)
                return 0;
            else if (row.recipe != null)
                return 1;
            return 2;
        }

        /**
         * Called when a sticky-header is clicked.
         */
        @Override
        public void onClick(View v) {

            Integer index = (Integer)v.getTag();
        }

        /**
         * Get a View that displays the header data at the specified position in the set.
         */
        @Override
        public View getHeaderView(int index, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.header_meal_planner_row, parent, false);
            }

            RecipeAndFoodRow row                = rows.get(index);
            final int dayIndex = MealPlannerActivity.dayIndex;
            final int mealIndex = row.sectionIndex % this.SECTIONS_PER_DAY;

            TextView textView = (TextView)convertView.findViewById(R.id.MealPlannerHeader);
            // Every row shares this one header showing the selected day's name, because
            // getHeaderId returns dayIndex for every row.
            textView.setText(DAYS[dayIndex]);

            return convertView;
        }

        @Override
        public long getHeaderId(int index) {
            // Gives the same id to every row, so the sticky list draws a single header for the
            // whole day.
            int sectionIndex = rows.get(index).sectionIndex;
            final int dayIndex = MealPlannerActivity.dayIndex;
            final int mealIndex = sectionIndex % this.SECTIONS_PER_DAY;
            return dayIndex;
        }

        /**
         * Get a View for a row in the list.
         */
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            // Rows with a recipe use the recipe layout and every other row uses the footer layout;
            // recycling depends on getItemViewType keeping the two kinds apart.
            RecipeAndFoodRow row        = rows.get(index);
            final int dayIndex  = MealPlannerActivity.dayIndex;
            final int mealIndex = row.sectionIndex % this.SECTIONS_PER_DAY;

            // If the row has a recipe object.
            if (row.recipe != null) {

                if (convertView == null) {
                    // Inflate a new row view.
                    convertView = inflater.inflate(R.layout.row_meal_planner_recipe, parent, false);
                }

                final Recipe recipe = row.recipe;

                ObjectButton deleteButton = (ObjectButton)convertView.findViewById(R.id.RowMealPlanRecipeDelete);
                // The button carries the row's sectionIndex and recipe, so deleteListener knows
                // which slot list to edit and what to remove.
                deleteButton.object1 = row.sectionIndex;
                deleteButton.object2 = row.recipe;
                deleteButton.setOnClickListener(deleteListener);

                ImageView recipeImage = (ImageView)convertView.findViewById(R.id.RowMealPlanRecipeImage);
                // The image and title are cleared first because convertView may be a recycled row
                // still showing another recipe.
                recipeImage.setImageBitmap(null);
                // Recipes with a blank id get the dark blue background, and these are the same
                // recipes the click handler does not open.
                recipeImage.setBackgroundColor(UserInterfaceUtils.isBlank(recipe.getId()) ? context.getResources().getColor(R.color.kimDarkBlue) : Color.WHITE);

                TextView recipeTitle = (TextView)convertView.findViewById(R.id.RowMealPlanRecipeTitle);
                recipeTitle.setText("");

                TextView recipeCategory = (TextView)convertView.findViewById(R.id.RowMealPlanRecipeCategory);
                // The slot name comes from MealPlanDay.getTypeStringForIndex, using the slot
                // recovered from sectionIndex.
                recipeCategory.setText(MealPlanDay.getTypeStringForIndex(mealIndex) + " | " + recipe.getCalories() + " calories");

                UserInterfaceUtils.safeSetImage(MyApplication.THIS, recipeImage, recipe.getImage());
                recipeTitle.setText(recipe.getTitle());
            }
            else {

                if (convertView == null) {
                    convertView  = inflater.inflate(R.layout.footer_meal_planner, parent, false);
                }

                QDQButton addButton = (QDQButton)convertView.findViewById(R.id.FooterAddButton);
                // object1 is the footer's sectionIndex, whose slot is 6, and object2 = -1 reaches
                // SearchRecipeActivity as swapIndex.
                addButton.object1 = row.sectionIndex;
                addButton.object2 = -1;
                addButton.setOnClickListener(addMenuListener);

                QDQButton generateButton = (QDQButton)convertView.findViewById(R.id.FooterGenerateMealPlanButton);
                generateButton.setOnClickListener(generateMealPlanListener);
            }

            return convertView;
        }

        // Create a click listener to create an add menu dropdown button.
        private View.OnClickListener addMenuListener = new View.OnClickListener() {

            @Override
            public void onClick(View sender) {

                QDQButton addButton  = (QDQButton)sender;

                final int index      	= (int)addButton.object1;
                final int swapIndex     = (int)addButton.object2;

                final int dayIndex = MealPlannerActivity.dayIndex;
                final int mealIndex = index % SECTIONS_PER_DAY;

                // Slot 6 shows the meal-type overlay instead of the search; setup builds footer
                // rows only in slot 6, so the footer's add button lands here.
                if (mealIndex == 6) {
                    additionalMealContainer.setVisibility(View.VISIBLE);
                    return;
                }

                // Any other slot opens the recipe search directly, passing the week key, slot, day
                // and swap index.
                Intent intent = new Intent(MealPlannerActivity.this, SearchRecipeActivity.class);
                intent.putExtra("weekDate",         DataManager.WEEK_FORMATTER.format(dates.get(selectedWeekIndex)));
                intent.putExtra("index",            mealIndex);
                intent.putExtra("dayIndex",         dayIndex);
                intent.putExtra("swapIndex",        swapIndex);
                intent.putExtra("mealPlanDay",      dayIndex);

                startActivity(intent);
            }
        };

        // Create a click listener to generate a meal plan.
        private View.OnClickListener generateMealPlanListener = new View.OnClickListener() {

            @Override
            public void onClick(View sender) {

                // Passes null because createMealPlan does not use its View argument.
                createMealPlan(null);
            }
        };

        // Create a click listener to delete a recipe entry.
        private View.OnClickListener deleteListener = new View.OnClickListener() {

            @Override
            public void onClick(View sender) {

                // Removes the recipe from the selected day's list for its slot, clears the day's
                // synced flag, saves the diaries and rebuilds the rows and progress bars.
                // List.remove drops the first element equal to the recipe.
                ObjectButton button  = (ObjectButton)sender;

                final int index      	= (int)button.object1;

                final int dayIndex = MealPlannerActivity.dayIndex;
                final int mealIndex = index % SECTIONS_PER_DAY;

                FoodDiaryEntryDay day = foodDiary.getDays().get(dayIndex);
                Recipe recipe               = (Recipe)button.object2;
                List<Recipe> recipes = day.getRecipesForIndex(mealIndex);
                recipes.remove(recipe);
                day.synced = false;

                DataManager.getSharedInstance(MealPlannerActivity.this).saveFoodDiaries(MealPlannerActivity.this, MealPlannerActivity.this);

                // Rebuild the rows.
                RecipeAndFoodAdapter.this.setup();

                setupProgress();
            }
        };

        // Create a click listener to fav/unfav a recipe.
        private View.OnClickListener toggleFavouriteListener = new View.OnClickListener() {

            @Override
            public void onClick(View sender) {

                ObjectButton b   = (ObjectButton)sender;
                // The recipe travels in object1 here, whereas the delete button keeps it in
                // object2.
                Recipe recipe           = (Recipe)b.object1;

                DataManager.getSharedInstance(MealPlannerActivity.this).toggleFavouriteRecipe(MealPlannerActivity.this, recipe);

                // Rebuild the rows.
                RecipeAndFoodAdapter.this.setup();
            }
        };
    }

    /**
     * Returns the help details for this screen.
     */
    @Override
    public String[] getHelpDetails() {

        return new String[] {
                "Meals",
                "meals"
        };
    }

    public void closeAdditionalMeal(View sender) {

        additionalMealContainer.setVisibility(View.GONE);
    }

    public void addBreakfast(View sender) {
        this.addAdditionaMeal(0);
    }

    public void addLunch(View sender) {
        this.addAdditionaMeal(1);
    }

    public void addDinner(View sender) {
        addAdditionaMeal(2);
    }

    public void addDessert(View sender) {
        addAdditionaMeal(3);
    }

    public void addSide(View sender) {
        addAdditionaMeal(4);
    }

    public void addSnack(View sender) {
        addAdditionaMeal(5);
    }

    /**
     * Called by the overlay buttons with slots 0 to 5; it hides the overlay and opens the search
     * for that slot on the selected day. The % 7 leaves 0 to 6 unchanged, so 5 stays 5.
     */
    private void addAdditionaMeal(int index) {

        closeAdditionalMeal(null);

        int dayIndex = MealPlannerActivity.dayIndex;                                                // Monday, Tuesday, etc.
        index = index % 7;                                                                          // Index is Breakfast, Lunch, etc.

        Intent intent = new Intent(MealPlannerActivity.this, SearchRecipeActivity.class);
        intent.putExtra("weekDate",         DataManager.WEEK_FORMATTER.format(dates.get(selectedWeekIndex)));
        intent.putExtra("index",            index);
        intent.putExtra("dayIndex",         dayIndex);
        intent.putExtra("mealPlanDay",      dayIndex);

        startActivity(intent);
    }

    public void viewShoppingList(View sender) {

        Intent intent = new Intent(this, ShoppingListActivity.class);
        // Uses the loaded diary's getDate() as weekDate, while the search intents format the
        // selected Monday with WEEK_FORMATTER.
        intent.putExtra("weekDate", foodDiary.getDate());
        startActivity(intent);
    }

    public void showAToZ(View sender) {

        // Opens the search in A to Z mode, with no week or day extras.
        Intent intent = new Intent(MealPlannerActivity.this, SearchRecipeActivity.class);
        intent.putExtra("showingAToZ", true);
        startActivity(intent);
    }

    public void createMealPlan(View sender) {

        // Shows the progress overlay, fetches a generated plan off the UI thread, then hands the
        // JSON to completeLoadItems on the UI thread, where views may be touched.
        this.showProgress("Loading...");
        new Thread(new Runnable() {
            @Override
            public void run() {

                final JSONObject results = WebService.getInstance().getMealPlan(MealPlannerActivity.this);

                MealPlannerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        MealPlannerActivity.this.completeLoadItems(results);
                    }
                });
            }
        }).start();
    }

    /**
     * A null result shows the connection toast, responseCode 1 applies the plan, and any other
     * code shows the retry toast. On success each meal_plan entry becomes a MealPlanDay, entries
     * that fail to parse are skipped, and the plan is set on foodDiary before saving and
     * reloading.
     */
    private void completeLoadItems(JSONObject resultsJSON) {

        this.hideProgress();

        if (resultsJSON != null) {

            boolean toastErrorMessageSent = false;

            if (resultsJSON.optInt("responseCode") == 1) {
                // Set only on success, so the retry toast below is suppressed in that case alone.
                toastErrorMessageSent   = true;

                MealPlan mealPlan = new MealPlan();
                mealPlan.setDays(new ArrayList<MealPlanDay>());

                JSONArray itemsArray = resultsJSON.optJSONArray("meal_plan");
                for (int i = 0; i < itemsArray.length(); i++) {
                    try {
                        JSONObject obj = itemsArray.getJSONObject(i);
                        mealPlan.getDays().add(new MealPlanDay(obj));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                this.foodDiary.setNewMealPlan(mealPlan);
                // Saved before setTableData reloads the diary by its week key.
                DataManager.getSharedInstance(this).saveFoodDiaries(this, this);

                // Reload the data.
                this.setTableData();
                adapter.notifyDataSetChanged();
                this.setupProgress();
            }

            if (!toastErrorMessageSent) {
                UserInterfaceUtils.showToastMessage(this, "Error, please try again.");
            }
        }
        else
            UserInterfaceUtils.showToastMessage(this, "Error, please check your connection.");
    }

    @Override
    public void synced() {

        // Posted to the UI thread in case the sync callback arrives on another thread; it hides
        // the "Updating..." progress and reloads the rows and bars.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                MealPlannerActivity.this.hideProgress();

                MealPlannerActivity.this.setTableData();
                adapter.notifyDataSetChanged();
                MealPlannerActivity.this.setupProgress();
            }
        });
    }
}
