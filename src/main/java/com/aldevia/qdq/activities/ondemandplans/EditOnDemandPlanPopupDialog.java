/*
 * An edit variant of the add dialog that reuses all of its behaviour. The base onCreate loads the
 * edit layout for it, and it submits without requiring a start day.
 */
package com.aldevia.qdq.activities.ondemandplans;

import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.model.OnDemandPlan;
import com.aldevia.qdq.model.PlanSubscription;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.Date;

public class EditOnDemandPlanPopupDialog extends AddOnDemandPlanPopupDialog {

    public EditOnDemandPlanPopupDialog(BaseActivity c, OnDemandPlan onDemandPlan, WorkoutCategory workoutCategory, PlanSubscription existingPlanSubscription, Date chosenStartDay) {
        super(c, onDemandPlan, workoutCategory, existingPlanSubscription, chosenStartDay);
    }

    /**
     * Only the time is checked, so a null start day, for example from an unparseable stored date,
     * still reaches addPlan.
     */
    protected void add() {
        if (chosenTimeIndex < 0) {
            UserInterfaceUtils.showAlertDialogMessage(c, "Error", "Please choose a time", "OK");
        } else {
            addPlan();
        }
    }

}
