/*
 * Backs the shopping-list ListView: setItems copies and sorts the items and rebuilds the distinct
 * category list, and getView draws each row with its name, quantity and measurement, plus a tick
 * image and a strike line for ticked items. onItemClick does nothing here; ShoppingListActivity
 * supplies the behavior by overriding it.
 */
package com.aldevia.qdq.activities.nutrition;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.model.fooddiary.ShoppingListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShoppingListAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected List<ShoppingListItem> items;
    /**
     * Distinct categories in their order after sorting, rebuilt by each setItems; null counts as a
     * category of its own.
     */
    protected List<String> categories = new ArrayList<>();

    protected LayoutInflater mInflater;

    public ShoppingListAdapter(Context context) {
        this.items = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public void setItems(List<ShoppingListItem> items) {
        // Copied so that sorting never reorders the caller's list.
        this.items = new ArrayList<>(items);

        Collections.sort(this.items, new Comparator<ShoppingListItem>() {
            @Override
            public int compare(final ShoppingListItem r1, final ShoppingListItem r2) {
                return r1.getCategory() != null ? r1.getCategory().compareTo(r2.getCategory()) : -1;
            }
        });

        // Collections.sort is stable, so this second sort by name keeps items of equal name in the
        // category order from the first sort; the final order is by name, not grouped by category.
        Collections.sort(this.items, new Comparator<ShoppingListItem>() {
            @Override
            public int compare(final ShoppingListItem r1, final ShoppingListItem r2) {
                return r1.getName() != null ? r1.getName().compareTo(r2.getName()) : -1;
            }
        });

        categories.clear();
        for (ShoppingListItem item : this.items) {
            if (!categories.contains(item.getCategory())) {
                categories.add(item.getCategory());
            }
        }

        this.notifyDataSetChanged();

    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Recycled rows are reused, so every view below is reset for the current item.
        if (v == null) {
            v = mInflater.inflate(R.layout.row_shopping_list, parent, false);
        }

        final ShoppingListItem item = (ShoppingListItem) this.items.get(position);

        TextView nameTextView = v.findViewById(com.aldevia.qdq.R.id.ShoppingListName);
        TextView quantityTextView = v.findViewById(com.aldevia.qdq.R.id.ShoppingListQuantity);
        ImageView completedViewImage = v.findViewById(com.aldevia.qdq.R.id.ShoppingListCompletedViewImage);
        ImageView checkedLineImage = v.findViewById(com.aldevia.qdq.R.id.ShoppingListCheckedLine);

        String quantityDoubleString = "" + item.getQuantityDouble();
        // Whole amounts print without a decimal part: 2.0 shows as "2", while 2.5 stays "2.5".
        String quantityIntegerString = item.getQuantityDouble() == (long) item.getQuantityDouble() ? "" + (long) item.getQuantityDouble() : quantityDoubleString;

        nameTextView.setText(item.getName());
        quantityTextView.setText(quantityIntegerString + " " + item.getMeasurementName());

        // Unmeasured items show no quantity or measurement at all.
        if (item.isUnMeasured()) {
            quantityTextView.setText("");
        }

        // Both tick visuals are cleared first, since a recycled row may still show an earlier
        // item's tick.
        completedViewImage.setImageBitmap(null);
        checkedLineImage.setVisibility(View.GONE);
        if (item.isTicked()) {
            completedViewImage.setImageResource(R.drawable.completed);
            checkedLineImage.setVisibility(View.VISIBLE);
        }

        return v;
    }

    public void onClick(View v) {
        Integer tag = (Integer) v.getTag();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
