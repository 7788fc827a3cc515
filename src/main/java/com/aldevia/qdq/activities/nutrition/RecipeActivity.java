/*
 * Shows one recipe by first drawing the static RECIPE_TO_LOAD on every resume, then fetching its
 * full details on a background thread and redrawing them on the UI thread. setupRecipe fills the
 * title, favourite icon, calories and time text, and two HTML web views for ingredients and
 * method. It also sets four macro progress bars, each a percentage of the user's daily totals. The
 * intent extras weekDate, dayIndex, index and swapIndex pick a food-diary slot, which
 * addToMealPlanner or addMeal fill with the current recipe before saving the diaries.
 */
package com.aldevia.qdq.activities.nutrition;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.fooddiary.FoodDiaryEntryDay;
import com.aldevia.qdq.model.fooddiary.Recipe;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;

public class RecipeActivity extends BaseNavBarActivity {
    private ImageButton favouriteButton;
    private TextView recipeTitle;
    private ImageView topImageView;
    private WebView ingredients;
    private WebView method;
    private TextView caloriesTextView;
    private TextView timeTextView;
    /**
     * Static hand-off set before this activity starts; it is read again in every onResume, so the
     * screen redraws from it each time it returns to the foreground.
     */
    public static Recipe RECIPE_TO_LOAD;
    private Recipe originalRecipe;
    private Recipe recipe;
    private String weekDate;
    private View addMealButton;
    private View timeContainer;
    private int dayIndex = 0;
    private int index;
    /**
     * Stays -1 when the intent has no "swapIndex" extra; the value goes unchanged into
     * setRecipeForIndex.
     */
    private int swapIndex =-1;

    //macros
    private ProgressBar caloriesProgress;
    private ProgressBar fatProgress;
    private ProgressBar carbsProgress;
    private ProgressBar proteinProgress;
    private TextView caloriesLabel;
    private TextView fatLabel;
    private TextView carbsLabel;
    private TextView proteinLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe);
        this.favouriteButton = findViewById(R.id.FavouriteButton);
        this.recipeTitle = findViewById(R.id.RecipeTitle);
        this.topImageView = findViewById(R.id.RecipeTopImage);
        this.ingredients = findViewById(R.id.RecipeIngredients);
        this.method = findViewById(R.id.RecipeMethod);

        this.caloriesTextView = findViewById(R.id.RecipeCalories);
        this.timeContainer = findViewById(R.id.RecipeTimeContainer);
        this.timeTextView = findViewById(R.id.RecipeTime);

        weekDate = getIntent().getStringExtra("weekDate");
        dayIndex = getIntent().getIntExtra("dayIndex",0);
        index = getIntent().getIntExtra("index", 0);
        swapIndex = getIntent().getIntExtra("swapIndex",-1);
        this.addMealButton = findViewById(R.id.AddMealButton);
        // The add-meal button appears only when a week date came with the intent, because both
        // diary methods need that date to find the week.
        this.addMealButton.setVisibility(UserInterfaceUtils.isNotBlank(weekDate) ? View.VISIBLE : View.GONE);

        this.caloriesProgress = findViewById(R.id.NutritionHomeCaloriesProgress);
        this.fatProgress = findViewById(R.id.NutritionHomeFatProgress);
        this.carbsProgress = findViewById(R.id.NutritionHomeCarbsProgress);
        this.proteinProgress = findViewById(R.id.NutritionHomeProteinProgress);
        this.caloriesLabel = findViewById(R.id.NutritionHomeCaloriesLabel);
        this.fatLabel = findViewById(R.id.NutritionHomeFatLabel);
        this.carbsLabel = findViewById(R.id.NutritionHomeCarbsLabel);
        this.proteinLabel = findViewById(R.id.NutritionHomeProteinLabel);
    }


    @Override
    protected void onResume() {
        super.onResume();
        originalRecipe = RECIPE_TO_LOAD;
        // setupRecipe must run before loadRecipeDetails, because the fetch reads the id from
        // this.recipe, which setupRecipe assigns.
        setupRecipe(originalRecipe);
        loadRecipeDetails();
    }

    public void showShare(View view){
        showShare(null,null,null, recipe,null,null,false);
    }

    public void toggleFavourite(View view) {
        DataManager.getSharedInstance(this).toggleFavouriteRecipe(this, recipe);
        setupFavourite();
    }

    public void addToMealPlanner(View view) {
        // Gets the diary for weekDate, or creates it, then takes the day at dayIndex; the day
        // stores the recipe at index and receives swapIndex as well.
        FoodDiaryEntryDay day = (FoodDiaryEntryDay) DataManager.getSharedInstance(this).getOrCreateFoodDiary(this,weekDate).getDays().get(dayIndex);
        day.setRecipeForIndex(index, recipe,swapIndex);
        DataManager.getSharedInstance(this).saveFoodDiaries(this,null);
        // Sets this static flag on SearchRecipeActivity just before this activity finishes.
        SearchRecipeActivity.FINISH_ON_RESUME = true;
        finish();
    }

    private void setupFavourite() {
        favouriteButton.setImageResource(DataManager.getSharedInstance(this).isFavouriteRecipe(recipe) ?
                        R.drawable.like_on :
                        R.drawable.like_off);
    }

    private void loadRecipeDetails() {
        // The web request runs off the main thread, and its result comes back through
        // runOnUiThread because completeLoadRecipeDetails touches views.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final JSONObject results = WebService.getInstance().getRecipeDetails(RecipeActivity.this, recipe.getId());
                runOnUiThread(new Runnable() {
                    public void run() {
                        completeLoadRecipeDetails(results);
                    }
                });
            }
        });
        thread.start();
    }

    private void completeLoadRecipeDetails(JSONObject results){
        boolean succeeded = false;
        hideProgress();
        // Success needs a non-null response whose "responseCode" is 1; optInt gives 0 for a
        // missing key, which counts as failure.
        if (results != null && results.optInt("responseCode") == 1) {
            succeeded = true;
            Recipe originalRecipe = this.recipe;
            this.recipe = new Recipe(results);
            // The detailed copy keeps the first copy's image when its own is blank and always
            // takes over its servingsInt, so the ingredient scaling matches the first display.
            if(UserInterfaceUtils.isBlank(this.recipe.getImage())){
                this.recipe.setImage(originalRecipe.getImage());
            }
            this.recipe.servingsInt = originalRecipe.servingsInt;
            setupRecipe(this.recipe);
        }
        // On any failure a toast appears and the screen closes, even though the first copy was
        // already shown.
        if(!succeeded){
            UserInterfaceUtils.showToastMessage(this,"Please check your connection.");
            finish();
        }

    }

    private void setupRecipe(Recipe recipe){
        this.recipe = recipe;
        // A null recipe leaves every view as it was.
        if(recipe==null){
            return;
        }
        this.recipeTitle.setText(recipe.getTitle());
        setupFavourite();
        // For example, calories "350", servings "4" and meal type "Dinner" give "350 calories /
        // Recipe serves: 4", then a blank line, then "Dinner".
        String caloriesString = recipe.getCalories()+" calories";
        if(UserInterfaceUtils.isNotBlank(recipe.getServings())){
            caloriesString += " / Recipe serves: "+recipe.getServings();
        }
        if(UserInterfaceUtils.isNotBlank(recipe.getMealTypeAll())){
            caloriesString += "\n\n"+recipe.getMealTypeAll();
        }

        this.caloriesTextView.setText(caloriesString);

        // The time is reset first so that a recipe without a time does not keep the value from the
        // previous draw.
        this.timeTextView.setText("");
        this.timeContainer.setVisibility(View.GONE);
        if(UserInterfaceUtils.isNotBlank(recipe.getTime())){
            this.timeContainer.setVisibility(View.VISIBLE);
            this.timeTextView.setText(UserInterfaceUtils.prettyTimeString2(recipe.getTime()));
        }
        UserInterfaceUtils.safeSetImage(this,this.topImageView,recipe.getImage());

        // load the wrapped HTML string into the web view
        String ingredientsString = UserInterfaceUtils.wrapInHtml("<center><h2>Ingredients</h2> ".concat(TextUtils.join("<br />",recipe.scaledIngredients(recipe.getServingsDouble(),this))+"</center>"),"#000","#fefcfd");
        String methodString = UserInterfaceUtils.wrapInHtml(recipe.getRecipeDescription(),"#000","#f9f0f4");

        this.ingredients.loadDataWithBaseURL(null, ingredientsString, "text/html", "UTF-8",null);
        this.method.loadDataWithBaseURL(null, methodString, "text/html", "UTF-8",null);

        caloriesLabel.setText(recipe.getCalories()+"");
        carbsLabel.setText(recipe.getCarbs()+"");
        fatLabel.setText(recipe.getFat()+"");
        proteinLabel.setText(recipe.getProtein()+"");

        // Each bar is the recipe's share of the user's daily total as a percentage, cut to an int;
        // for example, 450 kcal against 1800 kcal gives 25.
        double calories = safeRatio(recipe.getCaloriesInt(),MyApplication.user.getTotalKcal(this));
        this.caloriesProgress.setProgress((int)calories);
        double fat = safeRatio(recipe.getFat(),MyApplication.user.getTotalFat(this));
        this.fatProgress.setProgress((int)fat);
        double carbs = safeRatio(recipe.getCarbs(),MyApplication.user.getTotalCarbs(this));
        this.carbsProgress.setProgress((int)carbs);
        double protein = safeRatio(recipe.getProtein(),MyApplication.user.getTotalProtein(this));
        this.proteinProgress.setProgress((int)protein);
        // The whole macros block is hidden when DataManager's hideMacros flag is set.
        findViewById(R.id.RecipeMacros).setVisibility(DataManager.getSharedInstance(this).hideMacros?View.GONE:View.VISIBLE);

    }

    /**
     * Strips every character except digits and dots before parsing, so "12.5g" becomes 12.5, and
     * against a total of 50 that gives 25. A null string or a total of zero or less gives 0, which
     * avoids dividing by zero.
     */
    private double safeRatio(String str, double val){
        if(str==null || val <=0){
            return 0;
        }
        double str_double = UserInterfaceUtils.safeParseDouble(str.replaceAll("[^\\d.]",""));
        return (str_double*100)/val;
    }

    /**
     * Numeric overload with the same guard for a total of zero or less.
     */
    private double safeRatio(double str, double val){
        if(val <=0){
            return 0;
        }
        return (str*100)/val;
    }


    public void share(View view) {

    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return nav2Button;
    }

    public void complete(View view) {
        // Records completion by recipe id, then closes the screen.
        DataManager.getSharedInstance(this).completeRecipe(this,recipe.getId());
        finish();
    }


    /**
     * Unlike addToMealPlanner, adds the recipe to the slot without a swap index and calls
     * showNav(2) instead of finishing.
     */
    public void addMeal(View view) {
        FoodDiaryEntryDay day = (FoodDiaryEntryDay) DataManager.getSharedInstance(this).getOrCreateFoodDiary(this,weekDate).getDays().get(dayIndex);
        day.addRecipeForIndex(index, recipe);
        DataManager.getSharedInstance(this).saveFoodDiaries(this,null);
        showNav(2);
    }
}
