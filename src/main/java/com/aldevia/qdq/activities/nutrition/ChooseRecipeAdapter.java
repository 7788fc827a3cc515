/*
 * Backs an AdapterView list of recipes, each in a reused row_choose_recipe row that shows the
 * recipe's image, title and calories. Favourite toggling goes through the DataManager shared
 * instance and then redraws the list. delete and onAddMealClick are empty hooks that subclasses
 * can override to act on a row.
 */
package com.aldevia.qdq.activities.nutrition;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.model.fooddiary.Recipe;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.views.ObjectButton;

import java.util.ArrayList;
import java.util.List;

public class ChooseRecipeAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * setItems replaces this by reference, so later changes to the caller's list appear on the
     * next notifyDataSetChanged.
     */
    protected List<Recipe> items = new ArrayList<Recipe>();
    protected LayoutInflater inflater;
    private Context context;
    private boolean showingAToZ;
    /**
     * Expects the clicked view's tag to hold the row position as an Integer, which is unboxed to
     * pick the row.
     */
    private View.OnClickListener addMealListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            onAddMealClick(position);
        }
    };
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Takes the Recipe stored in the ObjectButton's object1, so this listener only suits
            // ObjectButton views; any other view fails the cast.
            Recipe mealPlanDay = (Recipe) ((ObjectButton) v).object1;
            delete(mealPlanDay);
        }
    };
    private View.OnClickListener toggleFavouriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            onToggleFavourite(position);
        }
    };

    public ChooseRecipeAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids don't stay with a recipe when the list changes.
        return position;
    }

    public void addItem(Recipe item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void setItems(List<Recipe> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setShowingAToZ(boolean showingAToZ) {
        this.showingAToZ = showingAToZ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_choose_recipe, parent, false);
        }

        Recipe recipe = items.get(position);
        ImageView balanceLabel = convertView.findViewById(R.id.RowMealPlanRecipeImage);
        // Clears the bitmap first so a reused row doesn't keep the previous recipe's image if
        // safeSetImage sets none.
        balanceLabel.setImageBitmap(null);
        // Recipes with a blank id get a dark blue background; all others get white.
        balanceLabel.setBackgroundColor(UserInterfaceUtils.isBlank(recipe.getId()) ? context.getResources().getColor(R.color.kimDarkBlue) : Color.WHITE);
        UserInterfaceUtils.safeSetImage(MyApplication.THIS, balanceLabel, recipe.getImage());

        TextView title = convertView.findViewById(R.id.RowMealPlanRecipeTitle);
        title.setText(recipe.getTitle());
        TextView category = convertView.findViewById(R.id.RowMealPlanRecipeCategory);
        category.setText(recipe.getCalories() + " calories");

        return convertView;
    }

    @Override public void onClick(View view) {
        Integer clicked = (Integer) view.getTag();
    }

    protected void delete(Recipe workout) {}

    public void onAddMealClick(int position) {}

    /**
     * Looks the recipe up by position, so the position must lie within items; the redraw then
     * shows the new favourite state.
     */
    public void onToggleFavourite(int position) {

        final Recipe recipe = items.get(position);
        DataManager.getSharedInstance(context).toggleFavouriteRecipe(context, recipe);
        notifyDataSetChanged();
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
