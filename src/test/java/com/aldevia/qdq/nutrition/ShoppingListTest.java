/*
 * Builds a week's shopping list from a generated meal plan and checks that amounts add up across
 * days and servings, that rows are sorted by name and that ticks survive reopening the list.
 * Deleting one planned meal then rebuilds the totals, and a tick stays only on items whose amount
 * did not change. Rows are read as the flat list of their visible texts, and an ingredient's
 * quantity is taken as the text right after its name.
 */
package com.aldevia.qdq.nutrition;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.HelpActivity;
import com.aldevia.qdq.activities.nutrition.MealPlannerActivity;
import com.aldevia.qdq.activities.nutrition.ShoppingListActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShoppingListTest extends NutritionTestBase {

    private ListView open(MealPlannerActivity planner) {
        planner.findViewById(R.id.handler_viewShoppingList).performClick();
        ListView list = next(planner, ShoppingListActivity.class).get().findViewById(R.id.List);
        // Red lentils showing is taken as the sign that the list has loaded.
        waitFor(() -> texts(list, R.id.ShoppingListName).contains("Red lentils"), 10000);
        return list;
    }

    private static String quantity(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = texts(list.getChildAt(i));
            // For a row reading ["Onion", "7 pieces"], index 0 + 1 gives "7 pieces"; rows off
            // screen are not children, so their names give null.
            if (row.contains(name)) return row.get(row.indexOf(name) + 1);
        }
        return null;
    }

    private static List<String> ticked(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as ticked when its checked line view exists and is visible.
            if (row.findViewById(R.id.ShoppingListCheckedLine) != null && row.findViewById(R.id.ShoppingListCheckedLine).getVisibility() == View.VISIBLE)
                out.addAll(texts(row, R.id.ShoppingListName));
        }
        return out;
    }

    @Test
    public void weeksIngredientsAddedUpAndTicksKept() throws Exception {
        registerSubscribedUser();
        ActivityController<MealPlannerActivity> screen = signInAndOpenMealPlanner();
        MealPlannerActivity planner = screen.get();
        planner.findViewById(R.id.FooterGenerateMealPlanButton).performClick();
        waitFor(() -> recipeRows(planner).size() == 5, 10000);

        // per serving amounts times servings: a lentil curry for four every day, a chicken bowl for two every other day
        ListView list = open(planner);
        // 1750 grams over seven days is 250 g a day of the curry, and 1000 grams of chicken at 250
        // g per bowl is four bowls.
        assertEquals("1750 grams", quantity(list, "Red lentils"));
        assertEquals("7 pieces", quantity(list, "Onion"));
        assertEquals("1000 grams", quantity(list, "Chicken breast"));
        List<String> names = texts(list, R.id.ShoppingListName);
        // The list's own order must already equal its names sorted.
        assertEquals(names.stream().sorted().toList(), names);

        tapRow(list, "Onion");
        tapRow(list, "Chicken breast");
        // Position 0 is the list header, and tapping it must tick nothing.
        list.performItemClick(list.getChildAt(0), 0, 0); // the header: no item
        assertEquals(Arrays.asList("Chicken breast", "Onion"), ticked(list));
        // A fresh screen opened from the planner shows the same ticks, so they are stored and not
        // only held in the views.
        assertEquals(Arrays.asList("Chicken breast", "Onion"), ticked(open(planner)));

        // a changed week: totals rebuilt, a tick kept only where the amount stayed
        chooseDay(planner, 1, 0);
        ViewGroup plannerList = planner.findViewById(R.id.MealPlannerList);
        View lunch = rowOf(plannerList, "Chicken Quinoa Bowl");
        lunch.findViewById(R.id.RowMealPlanRecipeDelete).performClick();
        ListView rebuilt = open(planner);
        // With one bowl gone, 3 × 250 g gives 750 grams, and the changed amount clears the tick on
        // chicken.
        waitFor(() -> "750 grams".equals(quantity(rebuilt, "Chicken breast")), 10000);
        assertEquals(Arrays.asList("Onion"), ticked(rebuilt));

        // The list's context is its activity, which owns the help button.
        ShoppingListActivity shop = (ShoppingListActivity) rebuilt.getContext(); // its help page has a text
        shop.findViewById(R.id.HelpButton).performClick();
        HelpActivity help = next(shop, HelpActivity.class).get();
        waitFor(() -> ((TextView) help.findViewById(R.id.HelpTextView)).getText().length() > 0, 10000);
        assertEquals("Shopping List", ((TextView) help.findViewById(R.id.HelpTitleView)).getText().toString());
    }

    /**
     * Depth-first search that returns the first recipe row container whose visible texts include
     * the title, or null when there is none.
     */
    private static View rowOf(View root, String title) {
        if (root.getId() == R.id.RowMealPlanRecipeContainer && texts(root).contains(title)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) root).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }
}
