/*
 * Runs the meal planner through a whole week against the backend. It generates a plan, switches
 * days, removes a recipe, adds one through the recipe search, then checks that a fresh install of
 * the same user loads the same week. Robolectric does not bring screens back by itself, so the
 * test moves each screen through its lifecycle by hand with its controller and reads each started
 * screen with next. Private helpers compare the shown total with the rows, wait until no meal plan
 * day is left unsynced, and clear the planner's post throttle by reflection so a change is sent at
 * once.
 */
package com.aldevia.qdq.nutrition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.nutrition.MealPlannerActivity;
import com.aldevia.qdq.activities.nutrition.RecipeActivity;
import com.aldevia.qdq.activities.nutrition.SearchRecipeActivity;
import com.aldevia.qdq.model.fooddiary.FoodDiaryEntry;
import com.aldevia.qdq.utils.DataSyncManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.List;

public class MealPlannerTest extends NutritionTestBase {

    private static int shownCalories(MealPlannerActivity planner) {
        // The label must hold only an integer, or parseInt throws NumberFormatException.
        return Integer.parseInt(((TextView) planner.findViewById(R.id.NutritionHomeCaloriesLabel)).getText().toString());
    }

    private static int rowCalories(MealPlannerActivity planner) {
        int sum = 0;
        for (String s : texts(planner.findViewById(R.id.MealPlannerList), R.id.RowMealPlanRecipeCategory)) {
            // The regex keeps the number before " calories" at the end of each line. For example,
            // "Dinner | 420 calories" gives 420. A line without that ending stays whole, and
            // parseInt throws.
            sum += Integer.parseInt(s.replaceAll(".*\\| (\\d+) calories", "$1"));
        }
        return sum;
    }

    @Test
    public void weekIsPlannedChangedAndComesBackOnAFreshInstall() throws Exception {
        // The birth date is thirty years back plus two days, so the age stays one under thirty
        // until that day.
        registerSubscribedUser(LocalDate.now().plusDays(2).minusYears(30).toString());
        ActivityController<MealPlannerActivity> screen = signInAndOpenMealPlanner();
        MealPlannerActivity planner = screen.get();
        assertTrue(recipeRows(planner).isEmpty());
        // dayIndex is today's index into DAYS, and the list's first header is expected to show it.
        String today = MealPlannerActivity.DAYS[MealPlannerActivity.dayIndex];

        planner.findViewById(R.id.handler_hideMacrosView).performClick();
        assertEquals(View.GONE, planner.findViewById(R.id.MealPlannerMacros).getVisibility());
        planner.findViewById(R.id.handler_showMacrosView).performClick();
        assertEquals(View.VISIBLE, planner.findViewById(R.id.MealPlannerMacros).getVisibility());

        // generate: five meals a day from the stand-in, none with fish for this user
        planner.findViewById(R.id.FooterGenerateMealPlanButton).performClick();
        waitFor(() -> recipeRows(planner).size() == 5, 10000);
        assertTrue(recipeRows(planner).contains("Lentil Curry"));
        assertEquals(rowCalories(planner), shownCalories(planner));
        // 165 cm, 60 kg, female, 29 until her birthday in two days: (600 + 1031.25 - 145 - 161) * 1.2
        assertEquals("/ 1590", ((TextView) planner.findViewById(R.id.NutritionHomeCaloriesTargetLabel)).getText().toString());
        assertEquals(today, texts(planner.findViewById(R.id.MealPlannerList), R.id.MealPlannerHeader).get(0));

        // another day of the week has its own meals; back to today
        int other = (MealPlannerActivity.dayIndex + 1) % 7;
        chooseDay(planner, 1, other);
        assertEquals(5, recipeRows(planner).size());
        assertEquals(MealPlannerActivity.DAYS[other], texts(planner.findViewById(R.id.MealPlannerList), R.id.MealPlannerHeader).get(0));
        // (other + 6) % 7 is other minus one, wrapping round the week, which is today again. For
        // example, today 6 gives other 0, and then 6.
        chooseDay(planner, 1, (other + 6) % 7);

        // OK in the week dialog with no week ticked keeps the week
        planner.findViewById(R.id.handler_chooseWeek).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(5, recipeRows(planner).size());

        // remove the breakfast, add a dessert through the recipe search
        String breakfast = recipeRows(planner).get(0);
        // findViewById returns the first matching button in the layout, which the test takes to be
        // on the breakfast row.
        planner.findViewById(R.id.RowMealPlanRecipeDelete).performClick();
        assertFalse(recipeRows(planner).contains(breakfast));
        assertEquals(rowCalories(planner), shownCalories(planner));
        planner.findViewById(R.id.FooterAddButton).performClick();
        planner.findViewById(R.id.handler_addDessert).performClick();
        // The planner is paused and stopped as if it were hidden under the search screen, so its
        // later restart and resume bring it back as the system would.
        screen.pause().stop();
        ActivityController<SearchRecipeActivity> search = next(planner, SearchRecipeActivity.class);
        waitFor(() -> texts(search.get().findViewById(R.id.RecipesList)).contains("Dark Chocolate Mousse"), 10000);
        tapRow(search.get().findViewById(R.id.RecipesList), "Dark Chocolate Mousse");
        search.pause().stop();
        ActivityController<RecipeActivity> recipe = next(search.get(), RecipeActivity.class);
        recipe.get().findViewById(R.id.handler_addToMealPlanner).performClick();
        assertTrue(recipe.get().isFinishing());
        recipe.pause().stop().destroy();
        // Back on the search screen, the test expects it to finish by itself, so the planner comes
        // back on top.
        search.restart().resume();
        assertTrue(search.get().isFinishing());
        // Clears the time of the last post, so the planner's next post is not held back by the
        // interval.
        throttleOver();
        screen.restart().resume();
        // The week as shown is kept to compare with what the fresh install loads.
        List<String> week = recipeRows(planner);
        assertTrue(week.contains("Dark Chocolate Mousse"));
        assertEquals(rowCalories(planner), shownCalories(planner));

        // the changes reach the stand-in; a fresh install of the same user gets them back
        waitFor(() -> allSynced(), 10000);
        screen.pause().stop().destroy();
        // Lets pending main-thread work of the destroyed planner run before freshInstall.
        shadowOf(Looper.getMainLooper()).idle();
        freshInstall();
        MealPlannerActivity again = signInAndOpenMealPlanner().get();
        // equals on the lists requires the same recipes in the same order.
        waitFor(() -> recipeRows(again).equals(week), 10000);
    }

    private boolean allSynced() {
        // Returns false while any day of any queued meal plan is unsynced, and true when the queue
        // is empty.
        for (FoodDiaryEntry entry : DataSyncManager.getSharedInstance(app).getMealPlansToSend(app)) {
            if (entry.getDays().stream().anyMatch(d -> !d.synced)) return false;
        }
        return true;
    }

    /** As if the 20 s the app leaves between two posts of the meal planner had passed. */
    private void throttleOver() throws Exception {
        Field f = DataSyncManager.class.getDeclaredField("lastPostedMealPlanner");
        f.setAccessible(true);
        // Reflection reaches the private field. Setting -1 makes the last post look long past. If
        // the field is renamed, getDeclaredField throws NoSuchFieldException.
        f.set(DataSyncManager.getSharedInstance(app), -1L);
    }
}
