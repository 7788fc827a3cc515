/*
 * Follows one recipe of a generated plan from the planner to its page and checks the ingredient
 * amounts, calories and protein for its servings, then toggles the favourite across simulated
 * process restarts. It ends by opening a side recipe through a meal's search, where the add button
 * appears, and adding it back to the planner. The ingredient checks read the HTML last loaded into
 * the page's web view, not any drawn text.
 */
package com.aldevia.qdq.nutrition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.nutrition.MealPlannerActivity;
import com.aldevia.qdq.activities.nutrition.RecipeActivity;
import com.aldevia.qdq.activities.nutrition.SearchRecipeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecipeTest extends NutritionTestBase {

    private static String ingredients(RecipeActivity screen) {
        // Returns the data of the last loadDataWithBaseURL call, so ingredients loaded by any
        // other means would not be seen.
        return shadowOf((WebView) screen.findViewById(R.id.RecipeIngredients)).getLastLoadDataWithBaseURL().data;
    }

    private static int favouriteIcon(RecipeActivity screen) {
        // Compares the resource id the drawable was created from, which tells like_on from
        // like_off without looking at pixels.
        return shadowOf(((ImageButton) screen.findViewById(R.id.FavouriteButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recipeScaledToItsServingsFavouritedAndAdded() throws Exception {
        registerSubscribedUser();
        ActivityController<MealPlannerActivity> planner = signInAndOpenMealPlanner();
        planner.get().findViewById(R.id.FooterGenerateMealPlanButton).performClick();
        // Five rows mean the generated plan's day has been drawn, and chooseDay below needs the
        // strip to be filled.
        waitFor(() -> recipeRows(planner.get()).size() == 5, 10000);
        // Week 1 day 0 is this week's Monday, at strip position 1 × 7 + 0 = 7.
        chooseDay(planner.get(), 1, 0);

        // from the planner: the whole recipe for its two servings, nothing to add it to
        tapRow(((StickyListHeadersListView) planner.get().findViewById(R.id.MealPlannerList)).getWrappedList(), "Chicken Quinoa Bowl");
        ActivityController<RecipeActivity> recipe = next(planner.get(), RecipeActivity.class);
        waitFor(() -> ingredients(recipe.get()).contains("250 g Chicken breast"), 10000);
        // In that HTML the lines of the ingredients list are joined by "<br />".
        assertTrue(ingredients(recipe.get()).contains("120 g Quinoa<br />150 g Cherry tomatoes"));
        assertEquals("520 calories / Recipe serves: 2\n\nLunch", ((TextView) recipe.get().findViewById(R.id.RecipeCalories)).getText().toString());
        assertEquals("42g", ((TextView) recipe.get().findViewById(R.id.NutritionHomeProteinLabel)).getText().toString());
        // Opened from the planner, the page has no meal to add to, so the add button is gone.
        assertEquals(View.GONE, recipe.get().findViewById(R.id.AddMealButton).getVisibility());

        // favourite and unfavourite, each kept over a restart of the app
        assertEquals(R.drawable.like_off, favouriteIcon(recipe.get()));
        recipe.get().findViewById(R.id.FavouriteButton).performClick();
        recipe.pause().stop().destroy();
        restartProcess();
        // Built with no extras after the restart, so the on icon can only come from state kept
        // across it.
        RecipeActivity reopened = Robolectric.buildActivity(RecipeActivity.class).setup().get();
        assertEquals(R.drawable.like_on, favouriteIcon(reopened));
        // Unfavourited on this screen without stopping it, and the next restart must still see the
        // change.
        reopened.findViewById(R.id.FavouriteButton).performClick();
        restartProcess();
        assertEquals(R.drawable.like_off, favouriteIcon(Robolectric.buildActivity(RecipeActivity.class).setup().get()));

        // from a meal's search: added to that meal, back on the planner
        planner.get().findViewById(R.id.FooterAddButton).performClick();
        planner.get().findViewById(R.id.handler_addSide).performClick();
        ActivityController<SearchRecipeActivity> search = next(planner.get(), SearchRecipeActivity.class);
        waitFor(() -> texts(search.get().findViewById(R.id.RecipesList)).contains("Roasted Sweet Potato"), 10000);
        tapRow(search.get().findViewById(R.id.RecipesList), "Roasted Sweet Potato");
        RecipeActivity side = next(search.get(), RecipeActivity.class).get();
        // Waiting for the ingredients also lets the page's layout settle before the position
        // checks.
        waitFor(() -> ingredients(side).contains("2 pcs Sweet potato<br />1 tbsp Olive oil"), 10000);
        // the add buttons sit under the time line, not over it
        assertVisibleToUser(side.findViewById(R.id.RecipeTime));
        assertVisibleToUser(side.findViewById(R.id.handler_addMeal));
        // The add button's top lying at or below the time container's bottom keeps the two from
        // overlapping.
        assertTrue(side.findViewById(R.id.AddMealButton).getTop() >= side.findViewById(R.id.RecipeTimeContainer).getBottom());
        side.findViewById(R.id.handler_addMeal).performClick();
        MealPlannerActivity back = next(side, MealPlannerActivity.class).get();
        // The planner started by the add shows the side among its recipe rows.
        assertTrue(recipeRows(back).contains("Roasted Sweet Potato"));
    }
}
