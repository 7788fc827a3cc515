/*
 * Feeds a RecyclerView with one row per QDQPlannerRowDetail, showing the row's text on a light
 * pink rounded background. A row whose image key is "equipment" gets a light grey background and
 * the equipment icon instead; any other key, null included, shows no image. setItems swaps in a
 * new list and redraws all rows.
 */
package com.aldevia.qdq.activities.qdqplanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;

import java.util.Date;
import java.util.List;

public class QDQPlannerRowDetailAdapter extends RecyclerView.Adapter<QDQPlannerRowDetailAdapter.ViewHolder> {

    private List<QDQPlannerRowDetail> details;
    private LayoutInflater mInflater;
    private Context context;

    // data is passed into the constructor
    public QDQPlannerRowDetailAdapter(Context context, List<QDQPlannerRowDetail> details) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.details = details;
    }

    /**
     * Keeps the caller's list reference as given, and refreshes the whole set because no
     * item-level changes are known.
     */
    public void setItems(List<QDQPlannerRowDetail> details){
        this.details = details;
        notifyDataSetChanged();
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_qdq_planner_detail, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        QDQPlannerRowDetail rowDetail = details.get(position);
        // Background, visibility and bitmap are reset on every bind because holders are recycled;
        // without the reset an equipment row's grey background and icon would carry over to a
        // plain row.
        holder.container.setBackgroundResource(R.drawable.rounded_5_light_pink);
        holder.text.setText(rowDetail.text);

        holder.imageView.setVisibility(View.GONE);
        holder.imageView.setImageBitmap(null);
        // Only the exact string "equipment" gets the icon; equals is called on the constant, so a
        // null image key simply falls through.
        if ("equipment".equals(rowDetail.image)){
            holder.container.setBackgroundResource(R.drawable.rounded_5_light_grey);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageResource(R.drawable.planner_equipment);
        }
    }

    // to get the number of rows
    @Override
    public int getItemCount() {
        // details must not be null, as the count is read from it directly.
        return details.size();
    }

    // the position is used as the item id
    @Override
    public long getItemId(int position) {
        return position;
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        View container;
        View headerSpacer;
        View footerSpacer;
        TextView text;
        ImageView imageView;

        ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.PlannerDetailContainer);
            headerSpacer = view.findViewById(R.id.HeaderSpace);
            footerSpacer = view.findViewById(R.id.FooterSpace);
            text = (TextView) view.findViewById(R.id.PlannerDetailText);
            imageView = (ImageView) view.findViewById(R.id.PlannerDetailImage);
        }

    }

    protected void showDate(Date date, int week, int day){
    }
}
