/*
 * Drives the recipe search screen as a signed-in subscriber, first from the planner's A to Z
 * button and then from a breakfast slot of the add menu. Each search types into the field, fires
 * the keyboard's search action and polls the visible row titles until they match exactly, so the
 * order of the list is part of what is checked. Custom recipes are pushed into the shared data
 * store before either search screen opens, and that is how they come to be merged into its
 * results.
 */
package com.aldevia.qdq.nutrition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.widget.ListView;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.nutrition.MealPlannerActivity;
import com.aldevia.qdq.activities.nutrition.RecipeActivity;
import com.aldevia.qdq.activities.nutrition.SearchRecipeActivity;
import com.aldevia.qdq.model.fooddiary.Recipe;
import com.aldevia.qdq.utils.DataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecipeSearchTest extends NutritionTestBase {

    /**
     * Passing no expected titles asserts an empty list, as the "zzz" search does.
     */
    private void search(SearchRecipeActivity screen, String text, String... expected) {
        // the load before (on resume) first ends, or the later reply of the two would win
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 10000);
        EditText field = screen.findViewById(R.id.WorkoutSearchEditText);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Matching is exact and ordered: {"Chicken Quinoa Bowl", "Chickpea Salad Wrap"} fails if
        // either the order or the count differs.
        waitFor(() -> titles(screen).equals(Arrays.asList(expected)), 10000);
    }

    private static List<String> titles(SearchRecipeActivity screen) {
        // Adapter updates posted to the main thread only land when the looper is idled, so a read
        // without this could see the previous rows.
        shadowOf(Looper.getMainLooper()).idle();
        return texts(screen.findViewById(R.id.RecipesList), R.id.RowMealPlanRecipeTitle);
    }

    @Test
    public void recipesBySectionAndTextWithFavouritesAndCustomRecipes() throws Exception {
        registerSubscribedUser();
        ActivityController<MealPlannerActivity> planner = signInAndOpenMealPlanner();
        // Added after sign-in but before any search screen starts, so the screens built later find
        // them in the shared instance.
        DataManager.getSharedInstance(app).customRecipes.add(new Recipe(new JSONObject()
                .put("title", "Porridge my way").put("category", "breakfast").put("calories", "280")));
        DataManager.getSharedInstance(app).customRecipes.add(new Recipe(new JSONObject()
                .put("title", "Couscous my way").put("category", "lunch").put("calories", "450")));

        // A to Z: all recipes of the stand-in by title; one made a favourite on its page
        planner.get().findViewById(R.id.handler_showAToZ).performClick();
        ActivityController<SearchRecipeActivity> all = next(planner.get(), SearchRecipeActivity.class);
        assertEquals("Search for recipes", ((TextView) all.get().findViewById(R.id.RecipesListTitle)).getText());
        // The load has only finished once this row shows, and checking the order earlier would
        // pass on a partial list.
        waitFor(() -> titles(all.get()).contains("Salmon with Greens"), 10000);
        List<String> sorted = new ArrayList<>(titles(all.get()));
        Collections.sort(sorted);
        // The screen's order must equal a plain string sort of its own titles.
        assertEquals(sorted, titles(all.get()));
        assertTrue(sorted.toString(), sorted.containsAll(Arrays.asList("Couscous my way", "Porridge my way")));
        ListView rows = all.get().findViewById(R.id.RecipesList);
        for (int edge : new int[]{0, rows.getCount() - 1}) // the header and the footer: ignored
            rows.performItemClick(rows.getAdapter().getView(edge, null, rows), edge, edge);
        // Drains every start queued so far, so that the later next call reads the recipe page and
        // not an older intent.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            assertEquals(null, started.getComponent()); // only the home screen's permission prompt
        assertTrue(!all.get().isFinishing());
        tapRow(all.get().findViewById(R.id.RecipesList), "Lentil Curry");
        // Stops the list as the system would when it is covered, so that restart and resume below
        // run its reload.
        all.pause().stop();
        ActivityController<RecipeActivity> recipe = next(all.get(), RecipeActivity.class);
        recipe.get().findViewById(R.id.FavouriteButton).performClick();
        recipe.pause().stop().destroy();
        // The resume reloads the list, which is why search first waits for any loading dialog to
        // close.
        all.restart().resume();
        search(all.get(), "chick", "Chicken Quinoa Bowl", "Chickpea Salad Wrap");
        // the no-match message (always set) stays hidden behind the first row of a full list
        ListView list = all.get().findViewById(R.id.RecipesList);
        Rect firstRow = new Rect(), message = new Rect();
        // Child index of the first data row: with one header and the list scrolled to position 0,
        // 1 − 0 gives child 1.
        list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).getGlobalVisibleRect(firstRow);
        all.get().findViewById(R.id.emptyElement).getGlobalVisibleRect(message);
        // The message rectangle lying inside the row's rectangle means the row is drawn over it.
        assertTrue(firstRow + " " + message, firstRow.contains(message));
        search(all.get(), "zzz");
        assertEquals("There were no recipes that matched your search.", ((TextView) all.get().findViewById(R.id.emptyElement)).getText());
        assertVisibleToUser(all.get().findViewById(R.id.emptyElement));
        // An empty query brings back the full A to Z list captured earlier, in the same order.
        search(all.get(), "", sorted.toArray(new String[0]));
        all.get().findViewById(R.id.SearchRecipeFavouritesButton).performClick();
        // Once favourites are shown, only the recipe made a favourite on its page remains.
        assertEquals(Arrays.asList("Lentil Curry"), titles(all.get()));
        all.pause().stop().destroy();

        // a meal section: its recipes merged with the custom ones of that section, filtered by text
        planner.get().findViewById(R.id.FooterAddButton).performClick();
        planner.get().findViewById(R.id.handler_addBreakfast).performClick();
        // Stopped first, so the planner is in the background state it would be in behind the
        // search screen.
        planner.pause().stop();
        ActivityController<SearchRecipeActivity> breakfast = next(planner.get(), SearchRecipeActivity.class);
        assertEquals("Choose Breakfast", ((TextView) breakfast.get().findViewById(R.id.RecipesListTitle)).getText());
        // Porridge my way joins the breakfast list, while Couscous my way, filed under lunch,
        // stays out.
        waitFor(() -> titles(breakfast.get()).equals(Arrays.asList("Berry Overnight Oats", "Porridge my way", "Spinach Omelette")), 10000);
        search(breakfast.get(), "omel", "Spinach Omelette");
        search(breakfast.get(), "porr", "Porridge my way");

        // picking a custom recipe puts it into the meal at once, with no recipe page
        tapRow(breakfast.get().findViewById(R.id.RecipesList), "Porridge my way");
        // The tap closes the search at once instead of opening a recipe page.
        assertTrue(breakfast.get().isFinishing());
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertEquals(null, started.getComponent()); // only the home screen's permission prompt
        }
        // Reads the diary for the week date the planner passed to the search, at the planner's
        // selected day and meal slot 0, where the picked recipe must now sit first.
        List<Recipe> meal = DataManager.getSharedInstance(app).getOrCreateFoodDiary(app, breakfast.get().getIntent().getStringExtra("weekDate"))
                .getDays().get(MealPlannerActivity.dayIndex).getRecipesForIndex(0);
        assertEquals("Porridge my way", meal.get(0).getTitle());
    }
}
