/*
 * Binds a list of Equipment items into RecyclerView rows showing an image and title, with a spacer
 * visible only above the first row. A tap on a row reaches showWorkout through the ViewHolder's
 * click listener, and onItemClick takes the same route by index when the adapter is used as an
 * AdapterView listener. The list is held as passed in; setItems swaps it and redraws every row.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.model.Equipment;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.List;

public class EquipmentAdapter extends RecyclerView.Adapter<EquipmentAdapter.ViewHolder> implements AdapterView.OnItemClickListener {

    /**
     * Holds the caller's list rather than a copy, so row count and contents follow that list.
     */
    private List<Equipment> classItems;
    private LayoutInflater mInflater;
    private Context context;

    public EquipmentAdapter(Context context, List<Equipment> items) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.classItems = items;
    }

    public void setItems(List<Equipment> items) {
        this.classItems = items;
        // Rebinds every row, since no finer-grained change is known.
        this.notifyDataSetChanged();
    }

    // inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_equipment_2, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each cell
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Equipment item = classItems.get(position);
        UserInterfaceUtils.safeSetImage(context, holder.image, item.imageUrl);
        holder.title.setText(item.title);
        // Stored on the holder so its click handler knows which item the row currently shows;
        // updated on every bind because holders are reused.
        holder.classItem = item;

        // Only the first row shows the spacer; every other row hides it, including recycled ones.
        int spacerVisibility = position == 0 ? View.VISIBLE : View.GONE;
        holder.spacer.setVisibility(spacerVisibility);
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return this.classItems.size();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The index is used directly with no header offset, so i must lie in 0 to size-1.
        Equipment item = classItems.get(i);
        this.showWorkout(item);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;
        TextView title;
        View spacer;
        Equipment classItem;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ClassRowImage);
            title = itemView.findViewById(R.id.ClassRowTitle);
            spacer = itemView.findViewById(R.id.HeaderSpace);
            // Set once per holder; the click reads classItem at tap time, so it follows whatever
            // item was bound last.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            EquipmentAdapter.this.showWorkout(this.classItem);
        }
    }

    /**
     * Both click paths end here; the body does nothing, so taps have no effect unless a subclass
     * overrides it.
     */
    protected void showWorkout(Equipment item) {

    }
}
