/*
 * Lets the user search recipes and pick one for a food-diary meal slot, or browse all recipes A-Z.
 * onResume reads the week, day, swap and slot extras, then loadItems fetches recipes from the web
 * service on a background thread and hands the JSON back to completeLoadItems on the UI thread.
 * That result is cached in loadedRecipes, and setupRecipes rebuilds the visible list from the
 * cache each time, applying the favourites toggle and merging matching custom recipes, so toggling
 * favourites needs no new request. Tapping a row either writes a custom recipe straight into the
 * diary and finishes, or opens RecipeActivity with the same slot extras.
 */
package com.aldevia.qdq.activities.nutrition;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.IDNameObject;
import com.aldevia.qdq.model.fooddiary.FoodDiaryEntryDay;
import com.aldevia.qdq.model.fooddiary.Recipe;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchRecipeActivity extends BaseNavBarActivity implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener {

    /**
     * Checked and cleared in onResume: when it is true there, the activity finishes at once
     * without reading extras or reloading.
     */
    public static boolean FINISH_ON_RESUME = false;

    private TextView emptyView;
    private ListView listView;
    private ChooseRecipeAdapter adapter;

    private Timer searchTimer;
    private EditText searchText;
    private TextView title;

    /**
     * Meal-slot index within the day, read from the "index" extra only when not showing A-Z; it
     * picks the title text, the type id sent to the web service, and the category that custom
     * recipes must match.
     */
    private int index;
    private String weekDate;
    private int dayIndex = 0;
    /**
     * Stays -1 unless the "swapIndex" extra is given; it is passed unchanged to setRecipeForIndex
     * and to RecipeActivity.
     */
    private int swapIndex = -1;
    /**
     * Each flag is true whenever its extra is present, whatever the extra's value.
     */
    private boolean showingAToZ, choosingForRecipes;

    /**
     * Null means no category filter, and custom recipes are merged into the list only while it is
     * null.
     */
    private IDNameObject category;
    private View categoriesView;
    private EditText categoryEditText;

    private View favouritesButton;
    private View favouritesTick;
    private TextView favouritesText;

    public void addCustomMeal(View view) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Last server result, kept unfiltered so setupRecipes can rebuild the shown list, for example
     * after toggling favourites, without another request; it is replaced wholesale on each
     * non-null response.
     */
    private List<Recipe> loadedRecipes = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_recipe);

        listView = findViewById(R.id.RecipesList);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_search_recipe, null);
        // The header takes list position 0, which is why onItemClick subtracts one before indexing
        // items; the footer adds a position past the last item, which the range check rejects.
        listView.addHeaderView(header);
        View footer = inflater.inflate(R.layout.footer_150, null);
        listView.addFooterView(footer);

        emptyView = findViewById(R.id.emptyElement);
        // Left blank until completeLoadItems sets the no-results message, so nothing shows before
        // the first response.
        emptyView.setText("");

        title = findViewById(R.id.RecipesListTitle);

        categoriesView = findViewById(R.id.ChooseRecipeCategoriesView);
        categoryEditText = findViewById(R.id.ChooseRecipeCategory);

        favouritesButton = findViewById(R.id.SearchRecipeFavouritesButton);
        favouritesTick = findViewById(R.id.SearchRecipeFavouritesTick);
        favouritesText = findViewById(R.id.SearchRecipeFavouritesText);
        favouritesTick.setVisibility(View.GONE);

        adapter = new ChooseRecipeAdapter(this) {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the header at position 0, position 1 maps to items[0]; taps on the header
                // (0) or the footer (items.size() + 1) fall outside the range and are ignored.
                int itemIndex = position - 1;
                if (itemIndex < 0 || itemIndex >= items.size()) {
                    return;
                }
                Recipe recipe = items.get(itemIndex);

                if (UserInterfaceUtils.isBlank(recipe.getId())) {
                    // custom recipes have no id, so they are added to the diary directly
                    if (weekDate != null) {
                        // Places the recipe in slot index of day dayIndex of the week's diary,
                        // creating the diary if needed, then persists all diaries; without a
                        // weekDate nothing is written but the screen still finishes.
                        DataManager.getSharedInstance(SearchRecipeActivity.this).getOrCreateFoodDiary(SearchRecipeActivity.this, weekDate).getDays()
                                .get(dayIndex).setRecipeForIndex(index, recipe, swapIndex);
                        DataManager.getSharedInstance(SearchRecipeActivity.this).saveFoodDiaries(SearchRecipeActivity.this, null);
                    }
                    SearchRecipeActivity.this.finish();

                } else {

                    Intent intent = new Intent(SearchRecipeActivity.this, RecipeActivity.class);
                    intent.putExtra("weekDate", weekDate);
                    intent.putExtra("dayIndex", dayIndex);
                    intent.putExtra("swapIndex", swapIndex);
                    intent.putExtra("index", index);
                    // The recipe travels through a static field rather than the intent, so it has
                    // to be set before startActivity for RecipeActivity to find it.
                    RecipeActivity.RECIPE_TO_LOAD = recipe;
                    startActivity(intent);
                }
            }

            @Override
            public void onAddMealClick(int position) {
                // Same diary write and finish as the custom-recipe tap, but position is used as an
                // index into items as given, and the recipe is added whether or not it has an id.
                Recipe recipe = items.get(position);
                if (weekDate != null) {
                    DataManager.getSharedInstance(SearchRecipeActivity.this).getOrCreateFoodDiary(SearchRecipeActivity.this, weekDate).getDays()
                            .get(dayIndex).setRecipeForIndex(index, recipe, swapIndex);
                    DataManager.getSharedInstance(SearchRecipeActivity.this).saveFoodDiaries(SearchRecipeActivity.this, null);
                }
                SearchRecipeActivity.this.finish();
            }

            @Override
            protected void delete(Recipe recipe) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchRecipeActivity.this);
                builder.setTitle("Are you sure you want to delete this recipe permanently?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Removing from the shared custom-recipe list and storing it makes the
                        // deletion permanent; removing from items and calling setItems then
                        // refreshes only what is on screen, without a new server request.
                        DataManager.getSharedInstance(SearchRecipeActivity.this).customRecipes.remove(recipe);
                        DataManager.getSharedInstance(SearchRecipeActivity.this).storeCustomRecipes(SearchRecipeActivity.this);

                        items.remove(recipe);
                        List<Recipe> remainingItems = items;

                        setItems(remainingItems);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        searchText = findViewById(R.id.WorkoutSearchEditText);
        searchText.addTextChangedListener(this);
        searchText.setOnKeyListener(this);
        searchText.setOnEditorActionListener(this);

    }

    /**
     * Flips the button's selected state, which setupRecipes reads as the favourites filter,
     * restyles it (filled green with white text when on, green border and green text when off) and
     * rebuilds the list from the cached results.
     */
    public void toggleFavourites(View view) {
        favouritesButton.setSelected(!favouritesButton.isSelected());
        favouritesButton.setBackgroundResource(favouritesButton.isSelected() ? R.drawable.rounded_5_green : R.drawable.rounded_5_green_border);
        favouritesText.setTextColor(favouritesButton.isSelected() ? Color.WHITE : getResources().getColor(R.color.qdqGreen));

        setupRecipes();
    }

    /**
     * Offers a single-choice list whose entry 0 is "All"; pressing OK with nothing checked does
     * nothing, otherwise the chosen name is shown and recipes are reloaded from the server.
     */
    public void chooseCategory(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Category");

        List<IDNameObject> categories = new ArrayList<>();
        categories.add(0, new IDNameObject("-1", "All"));

        String[] options = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            options[i] = categories.get(i).getName();
        }

        // No item is pre-checked (-1), and the dialog can't be cancelled with back or an outside
        // tap, so only OK or Cancel closes it.
        builder.setCancelable(false).setSingleChoiceItems(options, -1, null)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // getCheckedItemPosition gives -1 when nothing is checked, which
                                // the range test below rejects.
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                if (selectedPosition >= 0 && selectedPosition < options.length) {
                                    category = categories.get(selectedPosition);
                                    categoryEditText.setText(category.getName());
                                    // Index 0 is the "All" entry: its name is shown in the field
                                    // but category becomes null, so no filter is sent and custom
                                    // recipes are merged again.
                                    if (selectedPosition == 0) {
                                        category = null;
                                    }
                                    loadItems();
                                }
                            }
                        }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Selection 0 is the header row; any exception from setSelection is swallowed.
     */
    private void scrollToTop() {
        try {
            listView.setSelection(0);
        } catch (Exception e) { }
    }

    /**
     * Two-element array: the display title first, the page key second.
     */
    public String[] getHelpDetails() {
        String title = "Meals";
        String page = "meals";
        return new String[] {
                title,
                page
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked before anything else so a finishing activity starts no load.
        if (FINISH_ON_RESUME) {
            FINISH_ON_RESUME = false;
            finish();
            return;
        }

        weekDate = getIntent().getStringExtra("weekDate");
        // The day index comes from the "mealPlanDay" extra but is forwarded to RecipeActivity
        // under the "dayIndex" key.
        dayIndex = getIntent().getIntExtra("mealPlanDay", 0);
        swapIndex = getIntent().getIntExtra("swapIndex", -1);

        showingAToZ = getIntent().hasExtra("showingAToZ");
        choosingForRecipes = getIntent().hasExtra("choosingForRecipes");

        adapter.setShowingAToZ(showingAToZ);

        // In A-Z mode index is not read and keeps its previous value (0 on first resume);
        // filteredCustomRecipes then ignores it.
        if (showingAToZ) {
            title.setText("Search for recipes");
        } else {
            // The "index" extra must be present in this mode, since its value is cast straight to
            // int.
            index = (int)getIntent().getExtras().get("index");
            title.setText("Choose " + FoodDiaryEntryDay.getTypeStringForIndex(index));
        }

        // Reloads on every resume, including a return from RecipeActivity, so the list follows the
        // current extras and custom recipes.
        this.loadItems();
    }

    /**
     * Shows progress, snapshots the search text, then queries the web service off the UI thread;
     * the section is "all" in A-Z mode, otherwise the type id for the current slot. The result is
     * posted back with runOnUiThread because completeLoadItems touches views. Overlapping calls
     * each start their own thread, and whichever response arrives last sets the list.
     */
    private void loadItems() {

        showProgress("Loading...");

        // Read here on the UI thread, before the worker thread starts, since views must not be
        // touched from a background thread.
        String search = searchText.getText().toString();

        // section is "all"
        if (showingAToZ) {
            new Thread(new Runnable() {
                public void run() {
                    final JSONObject ret = WebService.getInstance().getRecipes(SearchRecipeActivity.this,
                            "all", category, search, false);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            completeLoadItems(ret);
                        }
                    });
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    final JSONObject ret = WebService.getInstance().getRecipes(SearchRecipeActivity.this,
                            FoodDiaryEntryDay.getTypeIdStringForIndex(index), category, search, false);

                    runOnUiThread(new Runnable() {
                    public void run() {
                            completeLoadItems(ret);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * A null result leaves the list and cache untouched, only hiding progress and setting the
     * empty message. A non-null result whose responseCode is not 1 yields an empty list. Each meal
     * that fails to parse is logged and skipped, so one bad entry doesn't drop the rest.
     */
    private void completeLoadItems(JSONObject result) {

        hideProgress();

        emptyView.setText("There were no recipes that matched your search.");

        if (result != null) {
            List<Recipe> items = new ArrayList<Recipe>();
            if (result.optInt("responseCode") == 1) {
                JSONArray meals = result.optJSONArray("meals");
                for (int i = 0; i < meals.length(); i++) {
                    try {
                        JSONObject recipeObject = meals.getJSONObject(i);

                        Recipe recipe = new Recipe(recipeObject);

                        items.add(recipe);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            loadedRecipes = new ArrayList<>(items);
            setupRecipes();
        }
    }

    /**
     * With favourites on, only server recipes whose id is in the favourite-id list are shown, and
     * custom recipes never appear; otherwise all server recipes plus filtered custom recipes when
     * no category is chosen. Sorting uses case-sensitive String.compareTo on titles, so "apple
     * pie" sorts after "Zucchini bake".
     */
    private void setupRecipes() {

        List<Recipe> items = new ArrayList<>();

        List<String> recipeIds = DataManager.getSharedInstance(this).getFavouriteRecipeIds();

        if (favouritesButton.isSelected()) {

            for (Recipe recipe : loadedRecipes) {
                if (recipeIds.contains(recipe.getId())) {
                    items.add(recipe);
                }
            }

        } else {

            // Copied so that adding custom recipes below never alters the cached server list.
            items = new ArrayList<>(loadedRecipes);
            if (category == null) {
                // Inserted at the front, though the sort below reorders them among the server
                // recipes anyway.
                items.addAll(0, filteredCustomRecipes());
            }

        }

        Collections.sort(items, new Comparator<Recipe>() {
            @Override
            public int compare(final Recipe r1, final Recipe r2) {
                return r1.getTitle().compareTo(r2.getTitle());
            }
        });

        adapter.setItems(items);
        scrollToTop();
    }

    /**
     * Custom recipes whose category equals the type id for the current index, or every custom
     * recipe with a category when showing A-Z. A non-blank search
     * keeps only titles containing it, ignoring case.
     */
    private List<Recipe> filteredCustomRecipes() {

        List<Recipe> items = new ArrayList<>();

        String searchString = FoodDiaryEntryDay.getTypeIdStringForIndex(index);

        for (Recipe recipe : DataManager.getSharedInstance(this).customRecipes) {
            if (recipe.getCategory() != null && (showingAToZ || recipe.getCategory().equals(searchString))) {

                boolean matched = true;

                if (!UserInterfaceUtils.isBlank(searchText.getText().toString())) {
                    // Both sides are lower-cased, so a search of "CHIck" keeps the title "Chicken
                    // curry".
                    if (!recipe.getTitle().toLowerCase().contains(searchText.getText().toString().toLowerCase())) {
                        matched = false;
                    }
                }

                if (matched) {
                    items.add(recipe);
                }

            }
        }

        return items;

    }

    private class RecipeScore {
        double score;
        Recipe recipe;
        public RecipeScore(double _score, Recipe _recipe) {
            score = _score;
            recipe = _recipe;
        }
    }

    protected ImageButton getButtonToHighlight() {
        return nav2Button;
    }

    private void search() {
        loadItems();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Enter hides the keyboard, drops focus and reruns the search once, on key down, and the
        // key is consumed.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
            this.search();
            return true;
        }
        // Other keys return false so the EditText handles them normally.
        return false;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // event is null when the action didn't come from an Enter key press; when present, only
        // its down event goes on to search.
        if (event != null&& (event.getAction() != KeyEvent.ACTION_DOWN)) {
            return false;
        }

        // IME_NULL is the action id for an Enter key press, so hardware Enter also searches here.
        if ((actionId == EditorInfo.IME_ACTION_DONE) ||
            (actionId == EditorInfo.IME_ACTION_SEARCH) ||
            (actionId == EditorInfo.IME_ACTION_GO) ||
            (actionId == EditorInfo.IME_NULL)) {

            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
            this.search();
        }
        // Returns true even for other action ids, consuming them without searching.
        return true;
    }
}
