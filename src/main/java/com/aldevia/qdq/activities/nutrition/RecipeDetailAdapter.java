/*
 * Fills a RecyclerView with one row per RecipeDetail, showing its title and subtitle on two lines.
 * setItems replaces the whole list and refreshes every row. Row clicks and item clicks are
 * registered, but both handlers are empty.
 */
package com.aldevia.qdq.activities.nutrition;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.model.RecipeDetail;

import java.util.List;

public class RecipeDetailAdapter extends RecyclerView.Adapter<RecipeDetailAdapter.ViewHolder> implements AdapterView.OnItemClickListener {

    /**
     * The list is used as given and read on every bind and count, so it must not be null.
     */
    private List<RecipeDetail> details;
    private LayoutInflater mInflater;
    private Context context;

    // data is passed into the constructor
    public RecipeDetailAdapter(Context context, List<RecipeDetail> details) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.details = details;
    }

    public void setItems(List<RecipeDetail> details) {
        this.details = details;
        // Rebinds every row instead of reporting changes for single items.
        notifyDataSetChanged();
    }
    
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        View spacer;
        RecipeDetail classItem;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.ClassRowTitle);
            spacer = itemView.findViewById(R.id.HeaderSpace);
            // Row clicks go to the empty onClick below.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_recipe_detail, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RecipeDetail listItem = this.details.get(position);
        holder.title.setText(listItem.title+"\n" + listItem.subtitle);
        // Overwritten on every bind because holders are recycled across positions.
        holder.classItem = listItem;
        // only the first row shows the header spacer
        holder.spacer.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Throws if details was set to null.
        return details.size();
    }

}
