/*
 * Shows workout categories in one list with two groups: the categories the user has chosen first,
 * then the library categories, kept only when they match the location passed in the "filterText"
 * extra. onCreate builds the list with a header and footer, installs one adapter as both data
 * source and click listener, and asks the shared DataManager to update workouts. onResume and the
 * delegate callback updated() both push DataManager's chosenCategories and categories into the
 * adapter's setItems, which filters and redraws. Tapping a row opens WorkoutOverviewActivity with
 * that category and its first phase.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetailAdapter;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataManagerDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.ArrayList;
import java.util.List;

public class ChoosePlanActivity extends BaseNavBarActivity implements DataManagerDelegate {

    private ListView list;

    /**
     * Location key read from the launching Intent, "" when absent; blank means setItems keeps
     * every library category, and "gym" or "home" also set the title.
     */
    private String filterText;
    private ChoosePlanAdapter adapter;
    private TextView titleLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_plan);

        // The launching Intent must carry extras: getExtras() returns null otherwise, and the next
        // line would throw.
        Bundle extras = this.getIntent().getExtras();
        this.filterText = extras.getString("filterText","");

        list = findViewById(R.id.List);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Header and footer go in before setAdapter, and ListView counts them in click positions,
        // so the header is position 0 and the footer follows the last data row.
        final View header = inflater.inflate(R.layout.header_choose_plan, null);
        list.addHeaderView(header);

        View footer150 = inflater.inflate(R.layout.footer_150, null);
        list.addFooterView(footer150);

        // Anonymous subclass supplies the click behaviour that the adapter's own onItemClick
        // leaves empty.
        adapter = new ChoosePlanAdapter(this) {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Account for the list header row.
                int index = position - 1;
                // Taps on the header give -1 and taps on the footer give getCount(), so both are
                // ignored; with 3 data rows, a tap at position 1 maps to index 0.
                if(index < 0 || index >= getCount()) {
                    return;
                }

                WorkoutCategory category = (WorkoutCategory)getItem(index);
                if(category == null) {
                    return;
                }
                Intent intent = new Intent(ChoosePlanActivity.this, WorkoutOverviewActivity.class);
                intent.putExtra("category", category);
                // Assumes every category has at least one phase; an empty phases list throws here.
                intent.putExtra("phase", category.phases.get(0));
                startActivity(intent);
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(adapter);

        // This activity is passed as the DataManagerDelegate, so updated() below is where fresh
        // data reaches the list.
        DataManager.getSharedInstance(this).updateWorkouts(this);

        titleLabel = (TextView) this.findViewById(R.id.Title);
        // Any other filter value leaves the title text from the layout.
        if("gym".equals(filterText)){
            titleLabel.setText("GYM");
        }
        if("home".equals(filterText)){
            titleLabel.setText("HOME");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads both lists from the shared manager on every resume, so changes made while
        // another screen was in front appear on return.
        adapter.setItems(DataManager.getSharedInstance(this).chosenCategories, DataManager.getSharedInstance(this).categories);
    }

    @Override
    public void updated(DataManager manager) {
        // Chosen categories come from the shared instance, but library categories come from the
        // manager handed to the callback.
        adapter.setItems(DataManager.getSharedInstance(this).chosenCategories, manager.categories);
    }

    /**
     * Adapter positions run through yourCategories first and then the filtered categories;
     * positions here exclude the ListView header.
     */
    public class ChoosePlanAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {
        protected LayoutInflater inflater;
        /**
         * setItems assigns this list straight from the caller, so it is the caller's list, while
         * categories is always a freshly built copy.
         */
        protected List<WorkoutCategory> yourCategories = new ArrayList<>();
        protected List<WorkoutCategory> categories = new ArrayList<>();

        public ChoosePlanAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return yourCategories.size() + categories.size();
        }

        @Override
        public Object getItem(int position) {

            // Example: with 2 chosen and 5 library categories, position 3 gives index 1, the
            // second library category.
            int yourCategoryCount = yourCategories.size();
            if (position >= yourCategoryCount) {
                int index = position - yourCategoryCount;
                return categories.get(index);
            }
            else {
                if (yourCategories.isEmpty()) {return null;}
                WorkoutCategory category = yourCategories.get(position);
                // Prefer the up-to-date category with the same id, if available.
                if (category != null) {
                    for (WorkoutCategory availableCategory : DataManager.getSharedInstance(ChoosePlanActivity.this).categories) {
                        if (category.id != null && category.id.equals(availableCategory.id)) {
                            category = availableCategory;
                        }
                    }
                }
                return category;
            }
        }

        public void setItems(List<WorkoutCategory> yourCategories, List<WorkoutCategory> libraryCategories) {
            this.yourCategories = yourCategories;

            // Example: with filterText "gym", only categories whose hasLocation("gym") is true are
            // copied over.
            this.categories = new ArrayList<>();
            for(WorkoutCategory category : libraryCategories) {
                if(!UserInterfaceUtils.isBlank(filterText) && !category.hasLocation(filterText)) {
                    continue;
                }
                this.categories.add(category);
            }

            // Redraws the list so the new counts and rows show.
            notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only freshly inflated rows get the nested RecyclerView setup; reused rows keep the
            // adapter installed at creation, which the cast further down relies on.
            View rowView = convertView;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.row_choose_plan_2, parent, false);

                RecyclerView classesRecyclerView = rowView.findViewById(R.id.LibraryCategoryRecyclerView);
                // Flexbox in COLUMN direction, packed from the start, lays out the category's
                // detail items.
                FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(ChoosePlanActivity.this);
                layoutManager.setFlexDirection(FlexDirection.COLUMN);
                layoutManager.setJustifyContent(JustifyContent.FLEX_START);

                classesRecyclerView.setLayoutManager(layoutManager);

                // Starts empty; each bind replaces its items with the current category's details.
                QDQPlannerRowDetailAdapter adapter = new QDQPlannerRowDetailAdapter(ChoosePlanActivity.this, new ArrayList<>());
                adapter.setHasStableIds(true);
                classesRecyclerView.setAdapter(adapter);
                classesRecyclerView.setHasFixedSize(true);
                // Disabled so the nested list is display-only within the row.
                classesRecyclerView.setEnabled(false);
            }
            ImageView shortcutImageView = (ImageView) rowView.findViewById(R.id.ShortcutImageView);
            View shortcutSpacer = (View) rowView.findViewById(R.id.Spacer);
            TextView shortcutNameTextView = (TextView) rowView.findViewById(R.id.ShortcutName);
            TextView shortcutSubtitleTextView = (TextView) rowView.findViewById(R.id.ShortcutSubtitle);
            View shortcutContainer = (View) rowView.findViewById(R.id.ShortcutContainer);
            TextView shortcutTrainerLabel = (TextView) rowView.findViewById(R.id.LibraryCategoryTrainerName);
            ImageView shortcutTrainerImageView = (ImageView) rowView.findViewById(R.id.LibraryCategoryTrainerImage);
            TextView shortcutLeftText = (TextView) rowView.findViewById(R.id.ShortcutLeftText);
            TextView shortcutRightText = (TextView) rowView.findViewById(R.id.ShortcutRightText);
            TextView shortcutWeeks = (TextView) rowView.findViewById(R.id.LibraryCategoryWeeks);
            RecyclerView classesRecyclerView = rowView.findViewById(R.id.LibraryCategoryRecyclerView);
            View rowContentContainer = rowView.findViewById(R.id.RowContentContainer);
            View rowContent = rowView.findViewById(R.id.RowContent);
            View rowHeader = rowView.findViewById(R.id.RowHeader);
            TextView rowHeaderText = (TextView) rowView.findViewById(R.id.RowHeaderText);
            TextView choosePlanButton = (TextView) rowView.findViewById(R.id.ChoosePlanButton);
            TextView tagline = (TextView) rowView.findViewById(R.id.ChoosePlanTagline);

            // Cleared first so a recycled row does not keep the previous category's picture if no
            // new image gets set.
            shortcutImageView.setImageBitmap(null);

            int yourCategoryCount = yourCategories.size();

            WorkoutCategory category = (WorkoutCategory)getItem(position);

            if(category != null) {

                QDQPlannerRowDetailAdapter adapter = (QDQPlannerRowDetailAdapter)classesRecyclerView.getAdapter();
                adapter.setItems(category.getDetails());

                UserInterfaceUtils.safeSetImage(ChoosePlanActivity.this, shortcutImageView, category.getHomeFeaturedImage());
                shortcutNameTextView.setText(category.getHomeFeaturedTitle());
                // Week count of the first phase, e.g. a phase with 8 weeks shows "8 WEEKS".
                shortcutWeeks.setText(category.phases.get(0).weeks.size() + " WEEKS");
                shortcutLeftText.setVisibility(View.GONE);
                shortcutRightText.setVisibility(View.GONE);
                // Trainer views are reset before the lookup so a recycled row shows no stale
                // trainer when getTrainer returns null.
                shortcutTrainerImageView.setImageBitmap(null);
                shortcutTrainerLabel.setText("");
                Trainer trainer = DataManager.getSharedInstance(ChoosePlanActivity.this).getTrainer(category.trainer);
                if (trainer != null) {
                    UserInterfaceUtils.safeSetImage(ChoosePlanActivity.this, shortcutTrainerImageView, trainer.imageUrl);
                    shortcutTrainerLabel.setText(trainer.name);
                }
            }
            else {
                // Hides the row body when there is no category for this position.
                rowContent.setVisibility(View.GONE);
            }

            // Hidden by default because rows are recycled; only the first row of each group shows
            // it again.
            rowHeader.setVisibility(View.GONE);

            // Section headers at the start of each group.
            if (position == 0 || position == yourCategoryCount) {
                rowHeader.setVisibility(View.VISIBLE);
                rowHeaderText.setText(position == yourCategoryCount ? "All Programmes" : "Your Programme");
            }


            // Background is reset to opaque white on every bind.
            rowContentContainer.setBackgroundColor(0xFFFFFFFF);

            // The button stays hidden; its text is still updated from whether any category has
            // been chosen.
            choosePlanButton.setVisibility(View.GONE);
            choosePlanButton.setText((DataManager.getSharedInstance(ChoosePlanActivity.this).chosenCategories.size() > 0 ? "Add Another Programme" : "Choose Your Programme"));


            return rowView;
        }

        @Override
        public void onClick(View v) {
            Integer category = (Integer) v.getTag();
        }
    }
}
