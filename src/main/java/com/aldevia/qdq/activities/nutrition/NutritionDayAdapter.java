/*
 * Expands a list of week-start dates into seven day cells per week for a RecyclerView, drawing the
 * selected day in white on pink. Each cell's week is its position divided by 7, and its day is the
 * remainder. setItems replaces the weeks and the selection together. A tap hands the week's date
 * and both indices to showDate, an empty hook for subclasses.
 */
package com.aldevia.qdq.activities.nutrition;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NutritionDayAdapter extends RecyclerView.Adapter<NutritionDayAdapter.ViewHolder> implements AdapterView.OnItemClickListener {
    /**
     * Labels come from the offset within the week, not from the date itself, so they match the
     * real weekday only when each week date is a Monday.
     */
    private static final String[] SHORT_DAYS = new String[] { "Mo", "Tu", "We", "Th", "Fr", "Sa", "Su" };

    private LayoutInflater mInflater;
    private Context context;
    private List<Date> dates;
    private int dayIndex = 0;
    private int selectedWeekIndex = 0;
    /**
     * Shifts week numbers for the relative headers: with startIndex -1, weeks 1, 2 and 3 read LAST
     * WEEK, THIS WEEK and NEXT WEEK, and week 4 reads "week 4".
     */
    private int startIndex = 0;

    private SimpleDateFormat dayFormatter = UserInterfaceUtils.getSimpleDateFormat("dd");

    public NutritionDayAdapter(Context context, List<Date> dates, int startIndex) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dates = dates;
        this.startIndex = startIndex;
    }

    public void setItems(List<Date> dates, int selectedWeekIndex, int dayIndex) {
        this.dates = dates;
        this.selectedWeekIndex = selectedWeekIndex;
        this.dayIndex = dayIndex;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_nutrition_day, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // For example, position 10 gives week 1 (the second entry in dates) and day 3, labelled Th
        // and dated three days after that week's date.
        int weekIndex = position / 7;
        int day = position % 7;
        Date weekDate = dates.get(weekIndex);
        // 86400000 is the number of milliseconds in a day; at 6 days at most, the product stays
        // well inside int range.
        Date date = new Date(weekDate.getTime() + 86400000 * day);
        holder.headerSpacer.setVisibility(day == 0 ? View.VISIBLE : View.GONE);
        holder.title.setText(SHORT_DAYS[day]);
        holder.subtitle.setText(dayFormatter.format(date));
        int weekNumber = weekIndex + 1;
        holder.header.setText("week " + weekNumber);
        if (weekNumber + startIndex == 0) {
            holder.header.setText("LAST WEEK");
        } else if (weekNumber + startIndex == +1) {
            holder.header.setText("THIS WEEK");
        } else if (weekNumber + startIndex == +2) {
            holder.header.setText("NEXT WEEK");
        }

        // Only day 3, the middle of seven, shows the header; the others use INVISIBLE rather than
        // GONE so every cell keeps the same layout space.
        holder.header.setVisibility(day == 3 ? View.VISIBLE : View.INVISIBLE);

        // A cell counts as selected only when both its week and its day match the indices given to
        // setItems.
        boolean selected = selectedWeekIndex == weekIndex && dayIndex == day;
        holder.subtitle.setTextColor(selected ? Color.WHITE : context.getResources().getColor(R.color.qdqPink));
        holder.title.setTextColor(selected ? Color.WHITE : context.getResources().getColor(R.color.qdqPink));
        holder.container.setBackgroundResource(selected ? R.drawable.rounded_5_pink : R.drawable.rounded_5_mid_light_pink);

        // Stores the week's first date, not the cell's own date; the click passes the day
        // separately as position % 7.
        holder.date = weekDate;
        holder.position = position;
    }

    @Override
    public int getItemCount() {
        // Seven cells per week, so an empty dates list shows nothing.
        return dates.size() * 7;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View container;
        TextView header;
        TextView title;
        TextView subtitle;
        View headerSpacer;
        View footerSpacer;
        Date date;
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.Container);
            header = itemView.findViewById(R.id.HeaderTextView);
            title = itemView.findViewById(R.id.HeaderTitleTextView);
            subtitle = itemView.findViewById(R.id.HeaderSubTitleTextView);
            headerSpacer = itemView.findViewById(R.id.HeaderSpace);
            footerSpacer = itemView.findViewById(R.id.FooterSpace);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            showDate(date, position / 7, position % 7);
        }
    }

    protected void showDate(Date date, int weekIndex, int dayIndex) {

    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showDate(dates.get(position), position / 7, position % 7);
    }
}
