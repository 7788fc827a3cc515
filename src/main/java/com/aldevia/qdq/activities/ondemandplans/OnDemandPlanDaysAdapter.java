/*
 * Draws every day of every week in a plan as one flat horizontal strip and reports taps through
 * the showDay hook, which does nothing here and is overridden by the owner. Positions are flat
 * indices: binding walks the weeks in order to find the day at a position and its place within its
 * week. The selected day is compared by reference, so setItems must receive the same WorkoutDay
 * object that is in the plan for the highlight to appear.
 */
package com.aldevia.qdq.activities.ondemandplans;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.model.OnDemandPlan;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutWeek;

public class OnDemandPlanDaysAdapter extends RecyclerView.Adapter<OnDemandPlanDaysAdapter.ViewHolder>
        implements AdapterView.OnItemClickListener{

    private Context context;
    private LayoutInflater mInflater;
    private OnDemandPlan plan;
    public WorkoutDay selectedDay;

    public OnDemandPlanDaysAdapter(Context context, OnDemandPlan plan, WorkoutDay selectedDay){
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.plan = plan;
        this.selectedDay = selectedDay;
    }

    /**
     * Replaces the plan and the selection and redraws every item.
     */
    public void setItems(OnDemandPlan plan, WorkoutDay selectedDay){
        this.plan = plan;
        this.selectedDay = selectedDay;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_nutrition_day, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OnDemandPlanDaysAdapter.ViewHolder holder, int position) {
        // Walks weeks and days until the flat counter reaches position. weekCount counts the weeks
        // fully passed and daysWeekCount is the index within the found week. With two three-day
        // weeks, position 4 gives weekCount 1 and daysWeekCount 1, so the item reads day 2 of week
        // 2.
        int counter = 0;
        int weekCount = 0;
        int daysWeekCount = 0;
        WorkoutWeek theWeek = null;
        WorkoutDay theDay = null;
        Outer_loop:
        for(WorkoutWeek week: plan.weeks){
            for(WorkoutDay day: week.days){
                if(counter++ == position){
                    theWeek = week;
                    theDay = day;
                    break Outer_loop;
                }

                daysWeekCount++;
            }

            weekCount++;
            daysWeekCount = 0;
        }

        // A spacer precedes the first day of each week, separating the weeks in the strip.
        holder.headerSpacer.setVisibility(daysWeekCount == 0 ? View.VISIBLE : View.GONE);

        holder.subtitle.setText((daysWeekCount+1)+"");
        holder.header.setText("week "+(weekCount+1));
        // The week label appears only over the middle day: size/2 is 3 for a seven-day week and 2
        // for a four-day one. Other days use INVISIBLE, which keeps the label's space.
        holder.header.setVisibility(daysWeekCount == theWeek.days.size()/2 ? View.VISIBLE : View.INVISIBLE);

        holder.week = theWeek;
        holder.day = theDay;

        boolean selected = holder.day == selectedDay;
        holder.subtitle.setTextColor(selected ? Color.WHITE : context.getResources().getColor(R.color.qdqPink));
        holder.title.setTextColor(selected ? Color.WHITE : context.getResources().getColor(R.color.qdqPink));
        holder.container.setBackgroundResource(selected ? R.drawable.rounded_5_pink : R.drawable.rounded_5_mid_light_pink);

        holder.position = position;
    }

    @Override
    public int getItemCount() {
        // The total number of days across all weeks; it must match the walk in onBindViewHolder.
        int nodes = 0;
        for(WorkoutWeek week: plan.weeks){
            nodes += week.days.size();
        }

        return nodes;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same flat lookup as binding; a position past the end passes nulls to showDay.
        int counter = 0;
        WorkoutWeek theWeek = null;
        WorkoutDay theDay = null;
        Outer_loop:
        for(WorkoutWeek week: plan.weeks){
            for(WorkoutDay day: week.days){
                if(counter++ == position){
                    theWeek = week;
                    theDay = day;
                    break Outer_loop;
                }
            }
        }

        showDay(theWeek, theDay);
    }

    protected void showDay(WorkoutWeek week, WorkoutDay day){

    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View container;
        TextView header, title, subtitle;
        View headerSpacer, footerSpacer;

        int position;
        WorkoutWeek week;
        WorkoutDay day;

        ViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.Container);

            header = (TextView) itemView.findViewById(R.id.HeaderTextView);
            title = (TextView) itemView.findViewById(R.id.HeaderTitleTextView);
            subtitle = (TextView) itemView.findViewById(R.id.HeaderSubTitleTextView);
            headerSpacer = itemView.findViewById(R.id.HeaderSpace);
            footerSpacer = itemView.findViewById(R.id.FooterSpace);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Uses the week and day stored when this holder was last bound.
            OnDemandPlanDaysAdapter.this.showDay(week, day);
        }
    }
}
