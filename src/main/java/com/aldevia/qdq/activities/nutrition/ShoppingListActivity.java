/*
 * Shows a week's shopping list and lets the user tick items off. onResume loads the saved list and
 * the week's food diary from DataManager and shows the saved items at once; only when the list's
 * stored recipe ids differ from the diary's does it ask the web service for ingredients in the
 * background. completeLoadItems turns the response into items, merges duplicates by summing
 * amounts and carries over ticks from the old list. It then saves and shows the result and records
 * the recipe ids, so later visits skip the request until the diary changes.
 */
package com.aldevia.qdq.activities.nutrition;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.fooddiary.FoodDiaryEntry;
import com.aldevia.qdq.model.fooddiary.FoodDiaryIngredient;
import com.aldevia.qdq.model.fooddiary.ShoppingList;
import com.aldevia.qdq.model.fooddiary.ShoppingListItem;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.WebService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingListActivity extends BaseNavBarActivity {

    private ListView listView;
    private ShoppingListAdapter adapter;

    private List<FoodDiaryIngredient> items = new ArrayList<FoodDiaryIngredient>();

    private String weekDate;
    private ShoppingList shoppingList;
    private FoodDiaryEntry foodDiaryEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_list);

        listView = findViewById(R.id.List);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_shopping_list, null);
        listView.addHeaderView(header);

        adapter = new ShoppingListAdapter(this) {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Here items is the adapter's own sorted list, not this activity's field, and
                // position counts the header as 0, hence the minus one. The tick is flipped on
                // that item, then all shopping lists are saved and the rows redrawn.
                if (position - 1 >= 0 && position - 1 < items.size()) {
                    ShoppingListItem item = items.get(position - 1);
                    boolean ticked = item.isTicked();
                    item.setTicked(!ticked);
                    DataManager.getSharedInstance(ShoppingListActivity.this).saveShoppingLists(ShoppingListActivity.this);
                    notifyDataSetChanged();
                }
            }

        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

    }

    protected void onResume() {
        super.onResume();

        weekDate = (String) getIntent().getSerializableExtra("weekDate");

        shoppingList = DataManager.getSharedInstance(this).getOrCreateShoppingList(this, weekDate);
        foodDiaryEntry = DataManager.getSharedInstance(this).getOrCreateFoodDiary(this, weekDate);

        // Saved items appear immediately; a refresh may replace them when the response arrives.
        adapter.setItems(shoppingList.getItems());

        // A null stored id string or one differing from the diary's current ids triggers a
        // refetch; equal strings mean the saved list already matches the diary.
        if (shoppingList.getRecipeIds() == null || !shoppingList.getRecipeIds().equals(foodDiaryEntry.getRecipeIds())) {
            updateIngredients();
        }

    }

    private void updateIngredients() {

        // Captured before the request, so the ids saved with the result are those current when it
        // was sent, even if the diary changes meanwhile.
        final String recipeIds = foodDiaryEntry.getRecipeIds();

        new Thread(new Runnable() {
            public void run() {
                final JSONObject ret = WebService.getInstance().getShoppingList(ShoppingListActivity.this,
                        foodDiaryEntry);
                runOnUiThread(new Runnable() {
                    public void run() {
                        completeLoadItems(ret, recipeIds);
                    }
                });
            }
        }).start();

    }

    /**
     * A null result leaves the saved list as it is. A missing meal_data array, a non-object entry
     * or a missing ingredients_structured object is skipped rather than failing, and a missing
     * amount becomes NaN through optDouble. Each ingredient starts unticked.
     */
    private void completeLoadItems(JSONObject result, String recipeIds) {
        if (result != null) {
            List<ShoppingListItem> items = new ArrayList<>();

            JSONArray meals = result.optJSONArray("meal_data");

            if (meals != null) {
                for (int i = 0; i < meals.length(); i++) {
                    JSONObject recipeObject = meals.optJSONObject(i);
                    if (recipeObject != null) {
                        JSONObject ingredients_structured = recipeObject.optJSONObject("ingredients_structured");
                        if (ingredients_structured != null) {
                            Iterator<String> iterator = ingredients_structured.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                JSONObject object = ingredients_structured.optJSONObject(key);
                                if (object != null) {
                                    ShoppingListItem item = new ShoppingListItem(
                                        object.optString("name"),
                                        object.optDouble("amount"),
                                        object.optString("ingredient_category_name"),
                                        false,
                                        object.optString("measurement_type_name_long"),
                                        object.optString("measurement_type_name_short"));
                                    items.add(item);
                                }
                            }
                        }
                    }
                }
            }

            List<ShoppingListItem> newItems = new ArrayList<ShoppingListItem>();

            // Items with equal name, category and measurement name are merged by summing amounts
            // into the first one seen, e.g. 200 g flour and 150 g flour from two recipes become
            // one 350 g flour item.
            for (ShoppingListItem item : items) {
                ShoppingListItem match = matching1(newItems, item);
                if (match != null) {
                    match.setQuantityDouble(match.getQuantityDouble() + item.getQuantityDouble());
                    continue;
                }

                newItems.add(item);
            }

            // A new item is ticked only if the old list had a ticked item with the same name,
            // category, measurement and exactly equal quantity, so a tick is dropped when the
            // amount changes, e.g. 350 g ticked, then 500 g after a meal is added.
            for (ShoppingListItem newItem : newItems) {
                ShoppingListItem match = matching2(shoppingList.getItems(), newItem);
                if (match != null) {
                    newItem.setTicked(true);
                }
            }

            // The list and its recipe ids are replaced together and persisted, so onResume's
            // comparison matches next time.
            shoppingList.setItems(newItems);
            shoppingList.setRecipeIds(recipeIds);
            DataManager.getSharedInstance(ShoppingListActivity.this).saveShoppingLists(ShoppingListActivity.this);

            adapter.setItems(newItems);

        }
    }

    /**
     * Returns the first item in current with equal name, category and measurement name, compared
     * null-aware, or null when there is none.
     */
    public ShoppingListItem matching1(List<ShoppingListItem> current, ShoppingListItem item) {
        for (ShoppingListItem ci : current) {
            if (myEquals(ci.getName(), item.getName()) && myEquals(ci.getCategory(), item.getCategory()) && myEquals(ci.getMeasurementName(), item.getMeasurementName())) {
                return ci;
            }
        }
        return null;
    }

    /**
     * Like matching1 but also requires an exactly equal quantity and a ticked candidate.
     */
    public ShoppingListItem matching2(List<ShoppingListItem> current, ShoppingListItem item) {
        for (ShoppingListItem ci : current) {
            if (myEquals(ci.getName(), item.getName()) && myEquals(ci.getCategory(), item.getCategory()) && myEquals(ci.getMeasurementName(), item.getMeasurementName())
                    && ci.getQuantityDouble() == item.getQuantityDouble() && ci.isTicked()) {
                return ci;
            }
        }
        return null;
    }

    /**
     * Two nulls are equal; null never equals a non-null value.
     */
    public static boolean myEquals(String value1, String value2) {
        if (value1 == null) {
            return value2 == null;
        }
        return value1.equals(value2);
    }

    protected ImageButton getButtonToHighlight() {
        return nav2Button;
    }

    public String[] getHelpDetails() {
        String title = "Shopping List";
        String page = "shopping_list";
        return new String[] {
                title,
                page
        };
    }
}
