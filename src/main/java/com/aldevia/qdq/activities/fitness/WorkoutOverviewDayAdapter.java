/*
 * Backs the day list on the workout overview screen. setWorkoutDays turns a week's days into rows,
 * getView draws each row as a day name with a completion tick, and onItemClick maps a tap back to
 * its row and passes that row's day to showDay. The category, phase and week stored by
 * setWorkoutDays are used by getView to test completion and are passed to showDay, so they must be
 * set before rows are drawn or tapped. showDay is empty here, and the overview activity overrides
 * it to open the day.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutPhase;
import com.aldevia.qdq.model.WorkoutWeek;

import java.util.ArrayList;
import java.util.List;

public class WorkoutOverviewDayAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
    public WorkoutCategory category;
    public WorkoutPhase phase;
    public WorkoutWeek week;

    protected LayoutInflater inflater;
    private Context context;
    private boolean showGroups = true;
    protected List<WorkoutOverviewDayRow> rows = new ArrayList<>();

    @Override
    public int getItemViewType(int position)
    {
        // Footer rows report type 1 and all others type 0, which matches the two types from
        // getViewTypeCount.
        return this.rows.get(position).footer ? 1 : 0;
    }

    public WorkoutOverviewDayAdapter(Context context)
    {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    // adapter stuff

    @Override
    public int getCount()
    {
        return this.rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.rows.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so it refers to a different day after setWorkoutDays
        // replaces the rows.
        return position;
    }

    public void setWorkoutDays(List<WorkoutDay> workoutDays, WorkoutCategory category, WorkoutPhase phase, WorkoutWeek week){
        this.category = category;
        this.phase = phase;
        this.week = week;
        // Clears the rows so the list holds only the given week. Each day becomes a non-footer row
        // in section 1, with index equal to its place in the list.
        this.rows.clear();
        for(int i = 0; i < workoutDays.size(); i++)
        {
            this.rows.add(new WorkoutOverviewDayRow(1, i, 0, workoutDays.get(i), false));
        }
        this.notifyDataSetChanged();
    }

    public class WorkoutOverviewDayRow
    {
        public int section;
        public int sectionIndex;
        public int index;
        public boolean footer;
        public WorkoutDay day;
        public WorkoutOverviewDayRow(int section, int index, int sectionIndex, WorkoutDay day, boolean footer)
        {
            this.section = section;
            this.index = index;
            this.footer = footer;
            this.day = day;
        }
    }

    private class WorkoutMetaData
    {
        public boolean isInGroup = false;
        public boolean firstInGroup = false;
        public boolean lastInGroup = false;
        public String headerText = "";
        public String headerSubtext = "";
        public boolean evenGroup = false;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        WorkoutOverviewDayRow e = this.rows.get(position);

        // Recycled views are reused as they are, which is why every view below is reset before the
        // row's own values are applied.
        if (convertView == null)
            convertView = this.inflater.inflate(R.layout.row_challenge_day, parent, false);

        WorkoutDay day = e.day;

        View rowKimFrenchSuperset = convertView.findViewById(R.id.RowKimFrenchSupersetHeader);
        TextView rowKimFrenchHeaderTitle = convertView.findViewById(R.id.RowKimFrenchSupersetTextView);
        TextView rowKimFrenchHeaderSubTitle = convertView.findViewById(R.id.RowKimFrenchSupersetSubText);
        View shadowContainer = convertView.findViewById(R.id.ShadowContainer);

        View supersetTop = convertView.findViewById(R.id.ExerciseDayRowSupersetTop);
        View supersetBottom = convertView.findViewById(R.id.ExerciseDayRowSupersetBottom);
        View supersetMiddle = convertView.findViewById(R.id.ExerciseDayRowSupersetMiddle);

        supersetTop.setVisibility(View.GONE);
        supersetBottom.setVisibility(View.GONE);
        supersetMiddle.setVisibility(View.GONE);

        rowKimFrenchHeaderSubTitle.setVisibility(View.GONE);
        rowKimFrenchSuperset.setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams)shadowContainer.getLayoutParams()).bottomMargin = 0;

        // Completion is tested against the stored phase and week, so it depends on setWorkoutDays
        // having run.
        boolean done = day.isComplete(this.phase, this.week);

        TextView title = convertView.findViewById(R.id.RowKimFrenchTitle);
        title.setText(day.getName());
        title.setTextColor(Color.BLACK);

        TextView subtitle = convertView.findViewById(R.id.RowKimFrenchSubtitle);
        subtitle.setText("");

        ImageView tick = convertView.findViewById(R.id.RowKimFrenchTick);
        // The image is cleared first so that a recycled row does not keep the tick of the day it
        // showed before.
        tick.setImageBitmap(null);
        tick.setOnClickListener(this.markAsCompleteClickListener);
        // The row position is stored on the tick so that the click listener can find its row.
        tick.setTag(position);
        if(done)
            tick.setImageResource(R.drawable.completed);

        // Every row made by setWorkoutDays is in section 1, so the tick always shows the completed
        // image: fully opaque when the day is done and faded to 0.3 alpha when it is not.
        if (e.section == 1)
        {
            tick.setImageResource(R.drawable.completed);
            tick.setAlpha(done ? 1 : 0.3f);
        }

        return convertView;
    }

    private View.OnClickListener markAsCompleteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Reads back the row position that getView stored as the tick's tag.
            int index = (int)view.getTag();

            WorkoutOverviewDayRow entry = rows.get(index);
            WorkoutDay day = entry.day;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // skip the list header row
        position--;

        // After shifting past the header, the header itself becomes -1 and the footer becomes
        // rows.size(), and both are rejected. For example, with 3 days the footer is list position
        // 4, which becomes 3 and is ignored.
        if (position < 0 || position >= rows.size()) return;

        WorkoutOverviewDayRow entry = this.rows.get(position);

        if(entry.day != null)
            this.showDay(category, phase, week, entry.day);
    }

    /**
     * Empty here: the activity that owns the list overrides it to act on the chosen day.
     */
    public void showDay(WorkoutCategory category, WorkoutPhase phase, WorkoutWeek week, WorkoutDay day)
    {

    }

}
