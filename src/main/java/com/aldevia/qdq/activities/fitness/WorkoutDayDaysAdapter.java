/*
 * Shows every day of every workout week as one flat list of numbered cells, with a week label over
 * each week and the selected day highlighted. An adapter position is turned into a week and day by
 * walking the weeks in order. onBindViewHolder, getItemCount and onItemClick each do this walk, so
 * all three must count days in the same order. Taps on a cell and calls to onItemClick both end in
 * showDay, which is empty here and can be overridden by a subclass.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutWeek;

import java.util.List;

public class WorkoutDayDaysAdapter extends RecyclerView.Adapter<WorkoutDayDaysAdapter.ViewHolder> implements AdapterView.OnItemClickListener
{
    private List<WorkoutWeek> weeks;
    /**
     * Compared by reference in onBindViewHolder, so it only highlights when it is the very
     * instance held in one of the weeks' day lists.
     */
    private WorkoutDay selectedDay;
    private WorkoutWeek selectedWeek;
    private LayoutInflater mInflater;
    private Context context;

    public WorkoutDayDaysAdapter(Context context, List<WorkoutWeek> weeks, WorkoutDay selectedDay)
    {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.weeks = weeks;
        this.selectedDay = selectedDay;
    }

    /**
     * Replaces the weeks and the selection together, then rebinds every cell, because the selected
     * cell and every position mapping may have changed.
     */
    public void setItems(List<WorkoutWeek> weeks, WorkoutDay selectedDay)
    {
        this.weeks = weeks;
        this.selectedDay = selectedDay;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.recyclerview_nutrition_day, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // i counts days across all weeks, while dayIndex restarts at each week. For weeks of 3 and
        // 4 days, position 4 skips the 3 days of week 0 and stops at the second day of week 1,
        // giving weekIndex 1 and dayIndex 1, shown as "2" under "week 2".
        int i = 0;
        int dayIndex = 0;
        int weekIndex = 0;
        WorkoutWeek foundWeek = null;
        WorkoutDay foundDay = null;
        for (WorkoutWeek week : this.weeks)
        {
            boolean nextDayStop = false;
            // day index is counted within each week
            dayIndex = 0;
            for (WorkoutDay day : week.days)
            {
                if(i == position) // found day
                {
                    foundWeek = week;
                    foundDay = day;
                    nextDayStop = true;
                    break;
                }
                dayIndex++;
                i++;
            }
            // Leaves the outer loop before weekIndex++, so weekIndex stays on the week that holds
            // the found day.
            if(nextDayStop)
                break;
            weekIndex++;
        }

        String dayNum = "" + (dayIndex + 1);
        String weekNum = "week " + (weekIndex + 1);

        // A spacer shows only before the first day of each week, which visually separates one week
        // from the next.
        holder.headerSpacer.setVisibility(dayIndex == 0 ? View.VISIBLE : View.GONE);
        holder.subtitle.setText(dayNum);
        holder.header.setText(weekNum);

        // The week label shows on one cell per week, the one at index size / 2. For 4 days that is
        // the third cell, and for 3 days the second. The other cells use INVISIBLE rather than
        // GONE so that all cells keep the same height.
        holder.header.setVisibility(dayIndex == foundWeek.days.size() / 2 ? View.VISIBLE : View.INVISIBLE);
        holder.week = foundWeek;
        holder.day = foundDay;

        // Reference equality: an equal but separate WorkoutDay object will not be highlighted.
        boolean selected = foundDay == this.selectedDay;
        holder.subtitle.setTextColor(selected ? Color.WHITE : this.context.getResources().getColor(R.color.qdqPink));
        holder.title.setTextColor(!selected ? this.context.getResources().getColor(R.color.qdqPink) : Color.WHITE);
        holder.container.setBackgroundResource(selected ? R.drawable.rounded_5_pink : R.drawable.rounded_5_mid_light_pink);

        holder.position = position;
    }

    // total number of cells
    @Override
    public int getItemCount()
    {
        // Sums the day counts of all weeks, so the positions this returns match the flattening
        // used when binding. An empty weeks list gives 0 cells.
        int count = 0;
        for (WorkoutWeek week : this.weeks)
        {
            count += week.days.size();
        }
        return count;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id)
    {
        // Same walk as onBindViewHolder, but without the indices, since only the week and day are
        // needed. If position is past the last day, both stay null and showDay receives nulls.
        int i = 0;
        WorkoutWeek foundWeek = null;
        WorkoutDay foundDay = null;
        for(WorkoutWeek week : this.weeks)
        {
            boolean nextDayStop = false;
            for (WorkoutDay day : week.days)
            {
                if(i == position) // found day
                {
                    foundWeek = week;
                    foundDay = day;
                    nextDayStop = true;
                    break;
                }
                i++;
            }
            if(nextDayStop)
                break;
        }
        this.showDay(foundWeek, foundDay);
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        View container;
        View headerSpacer;
        View footerSpacer;
        TextView header;
        TextView title;
        TextView subtitle;
        /**
         * Filled on each bind so that onClick can pass the cell's week and day straight on without
         * walking the weeks again.
         */
        WorkoutWeek week;
        WorkoutDay day;
        int position;

        ViewHolder(View itemView)
        {
            super(itemView);
            this.container = itemView.findViewById(R.id.Container);
            this.header = itemView.findViewById(R.id.HeaderTextView);
            this.title = itemView.findViewById(R.id.HeaderTitleTextView);
            this.subtitle = itemView.findViewById(R.id.HeaderSubTitleTextView);
            this.headerSpacer = itemView.findViewById(R.id.HeaderSpace);
            this.footerSpacer = itemView.findViewById(R.id.FooterSpace);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // Uses the week and day of the most recent bind. A recycled holder therefore reports
            // whatever cell it currently shows.
            showDay(this.week, this.day);
        }
    }

    /**
     * Empty here: both taps on a cell and onItemClick arrive at this method, so a subclass
     * overrides it to react to a chosen day.
     */
    protected void showDay(WorkoutWeek week, WorkoutDay day)
    {

    }

}
