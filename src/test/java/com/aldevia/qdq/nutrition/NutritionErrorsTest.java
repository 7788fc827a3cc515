/*
 * Checks how the meal planner, recipe and shopping list screens behave when requests fail. It
 * points the data manager at an unreachable local address, then back at the backend's URL. The
 * planner keeps its rows and shows a toast, and the recipe screen closes with a toast. The
 * shopping list opened offline is empty and is fetched again on the next open once the address
 * works.
 */
package com.aldevia.qdq.nutrition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.nutrition.MealPlannerActivity;
import com.aldevia.qdq.activities.nutrition.RecipeActivity;
import com.aldevia.qdq.activities.nutrition.ShoppingListActivity;
import com.aldevia.qdq.utils.DataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NutritionErrorsTest extends NutritionTestBase {

    @Test
    public void withoutConnectionThePlannerStaysAndRecipeAndListWaitForIt() throws Exception {
        registerSubscribedUser();
        MealPlannerActivity planner = signInAndOpenMealPlanner().get();
        planner.findViewById(R.id.FooterGenerateMealPlanButton).performClick();
        waitFor(() -> recipeRows(planner).size() == 5, 10000);
        List<String> day = recipeRows(planner);
        // From here every request fails. The day generated before is kept to compare with.
        DataManager.getSharedInstance(app).setOverriddenUrl(app, "http://127.0.0.1:9");

        planner.findViewById(R.id.FooterGenerateMealPlanButton).performClick();
        waitFor(() -> "Error, please check your connection.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // A failed generate must leave the earlier day's rows unchanged.
        assertEquals(day, recipeRows(planner));

        // The sticky-header list wraps a plain ListView, which is what tapRow works on.
        tapRow(((StickyListHeadersListView) planner.findViewById(R.id.MealPlannerList)).getWrappedList(), day.get(0));
        RecipeActivity recipe = next(planner, RecipeActivity.class).get();
        waitFor(recipe::isFinishing, 10000);
        assertEquals("Please check your connection.", ShadowToast.getTextOfLatestToast());

        // the list is asked for again once the connection is back
        planner.findViewById(R.id.handler_viewShoppingList).performClick();
        ListView offline = next(planner, ShoppingListActivity.class).get().findViewById(R.id.List);
        assertTrue(texts(offline, R.id.ShoppingListName).isEmpty());
        DataManager.getSharedInstance(app).setOverriddenUrl(app, backend.getUrl());
        // A second open after restoring the URL is a new screen, which must fetch the list itself.
        planner.findViewById(R.id.handler_viewShoppingList).performClick();
        ListView online = next(planner, ShoppingListActivity.class).get().findViewById(R.id.List);
        waitFor(() -> texts(online, R.id.ShoppingListName).contains("Red lentils"), 10000);
    }
}
