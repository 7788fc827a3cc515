/*
 * Supplies a RecyclerView with one row per workout week, labelled "Week N" from the row's
 * position, and marks the row whose week is the selected week by showing an alternate title and an
 * underline. setItems replaces the list and the selection together and redraws every row. Taps
 * arrive either through each row's own click listener or through onItemClick, and both end in
 * showWeek, which is empty here, so a subclass has to override it to react.
 */
package com.aldevia.qdq.activities.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.model.WorkoutWeek;

import java.util.List;

public class ChallengeDayWeeksAdapter extends RecyclerView.Adapter<ChallengeDayWeeksAdapter.ViewHolder> implements AdapterView.OnItemClickListener {

    /**
     * Held by reference, not copied; setItems swaps in a new list wholesale.
     */
    private List<WorkoutWeek> weeks;
    /**
     * Compared by identity in onBindViewHolder, so it must be the same instance that sits in
     * weeks, not an equal copy; null until setItems is called, which leaves no row marked.
     */
    private WorkoutWeek selectedWeek;
    private Context context;
    private LayoutInflater mInflater;

    // data is passed into the constructor
    public ChallengeDayWeeksAdapter(Context c, List<WorkoutWeek> weeks) {
        this.mInflater = LayoutInflater.from(c);
        context = c;
        this.weeks = weeks;
    }

    /**
     * notifyDataSetChanged makes rows already on screen re-check the selection, not just pick up a
     * new size.
     */
    public void setItems(List<WorkoutWeek> weeks, WorkoutWeek selectedWeek) {
        this.weeks = weeks;
        this.selectedWeek = selectedWeek;
        notifyDataSetChanged();
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_challenge_week, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        WorkoutWeek week = weeks.get(position);

        // Set on every bind because a recycled holder may previously have shown position 0 with
        // the spacer visible.
        holder.headerSpacer.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        // Labels are 1-based: position 0 shows "Week 1", position 3 shows "Week 4".
        holder.title.setText("Week " + (position + 1));
        holder.titleSelected.setText("Week " + (position + 1));

        holder.week = week;

        // Reference equality decides the highlight; the plain and selected titles are toggled
        // opposite each other, so one of them is visible at a time.
        boolean isSelected = week == selectedWeek;
        holder.title.setVisibility(isSelected ? View.GONE : View.VISIBLE);
        holder.titleSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        holder.selectedLine.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        holder.position = position;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return weeks.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView titleSelected;
        View selectedLine;

        View headerSpacer;
        View footerSpacer;

        /**
         * Refreshed on each bind so the click handler reports the week this recycled view
         * currently shows.
         */
        WorkoutWeek week;
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.HeaderTitleTextView);
            titleSelected = itemView.findViewById(R.id.HeaderTitleTextViewSelected);

            headerSpacer = itemView.findViewById(R.id.HeaderSpace);
            footerSpacer = itemView.findViewById(R.id.FooterSpace);

            selectedLine = itemView.findViewById(R.id.HeaderTitleTextViewSelectedLine);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            showWeek(week);
        }
    }


    /**
     * Resolves the week from the list position and forwards it to showWeek, ending on the same
     * path as a row tap.
     */
    public void onItemClick(AdapterView<?> parent,  View view, int position, long id) {
        WorkoutWeek week = weeks.get(position);

        showWeek(week);
    }

    /**
     * Empty hook; a subclass overrides it to act on the chosen week.
     */
    @SuppressWarnings("unused")
    protected void showWeek(WorkoutWeek week)
    {
        // should be overridden by subclasses
    }
}
