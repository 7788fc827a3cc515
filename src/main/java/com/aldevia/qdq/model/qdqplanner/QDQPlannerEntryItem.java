/*
 * Holds one scheduled planner workout and resolves what it points to from the shared DataManager
 * lists: a live workout, a saved search, a hyphen-separated category-phase-week-day id, or a gym
 * or on-demand plan subscription. Each instance gets a process-wide increasing id at construction.
 * Lookups scan the shared lists on every call and return null when nothing matches. The
 * searchModelId resolvers chain upward, so each level first resolves its parent and then searches
 * only that parent's children.
 */
package com.aldevia.qdq.model.qdqplanner;

import android.content.Context;

import com.aldevia.qdq.model.OnDemandPlan;
import com.aldevia.qdq.model.PlanSubscription;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutPhase;
import com.aldevia.qdq.model.WorkoutWeek;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class QDQPlannerEntryItem implements Serializable {

    private static final long serialVersionUID = -5101268386521566279L;
    /**
     * Static and not part of the serialized state, so after a restart it starts at zero and new
     * ids come from the clock again.
     */
    private static final AtomicLong lastUdid = new AtomicLong();
    public String udid;
    public WorkoutCategory category;
    public int minuteOfDay;
    public boolean isFromLibrary;
    public RealTimeWorkout realTimeWorkout;
    public String subscriptionGymPlanId;
    public String subscriptionOnDemandPlanId;
    public SearchOptions searchOptions;
    public String searchModelId;

    public QDQPlannerEntryItem() {
        udid = "" + nextUdid(); // Every time a new entry created it should have a unique ID
    }

    private static long nextUdid() {
        long now = System.currentTimeMillis();
        // Takes the later of the clock and the previous id plus one, so ids stay unique and
        // increasing even within one millisecond: with prev 1000 and now 1000 the id is 1001, and
        // with now 1500 it is 1500.
        return lastUdid.updateAndGet(prev -> Math.max(now, prev + 1));
    }

    /**
     * Builds a key from the diary entry's date and this entry's minute, then appends the id of the
     * first source set, in order: live workout, search options, searchModelId, category; with none
     * set the key is just date and minute.
     */
    public String getIdString(QDQPlannerDiaryEntry planEntry) {
        String parentId = planEntry.date + this.minuteOfDay;
        if (realTimeWorkout != null) {
            return parentId + realTimeWorkout.getId();
        }
        if (searchOptions != null) {
            return parentId + searchOptions.getCombinedId();
        }
        if (searchModelId != null) {
            return parentId + searchModelId;
        }
        return category != null ? parentId + category.id : parentId;
    }

    /**
     * True when either plan id is non-blank; whitespace-only ids count as unset here.
     */
    public boolean isSubscription() {
        return UserInterfaceUtils.isNotBlank(subscriptionGymPlanId) || UserInterfaceUtils.isNotBlank(subscriptionOnDemandPlanId);
    }

    /**
     * Linear scan of the shared category list; null when no gym plan id is set or nothing matches.
     */
    public WorkoutCategory getSubscriptionCategory(Context context) {

        if (subscriptionGymPlanId != null) {
            for (WorkoutCategory category : DataManager.getSharedInstance(context).categories) {
                if (subscriptionGymPlanId.equals(category.id)) {
                    return category;
                }
            }
        }
        return null;
    }

    public OnDemandPlan getSubscriptionOnDemandPlan(Context context) {

        if (subscriptionOnDemandPlanId != null) {
            for (OnDemandPlan onDemandPlan : DataManager.getSharedInstance(context).onDemandPlans) {
                if (subscriptionOnDemandPlanId.equals(onDemandPlan.id)) {
                    return onDemandPlan;
                }
            }
        }
        return null;
    }

    /**
     * Matches the on-demand plan id against each subscription's onDemandPlanId and returns the
     * first hit.
     */
    public PlanSubscription getPlanSubscription(Context context) {

        if (subscriptionOnDemandPlanId != null) {
            for (PlanSubscription planSubscription : DataManager.getSharedInstance(context).planSubscriptions) {
                if (subscriptionOnDemandPlanId.equals(planSubscription.onDemandPlanId)) {
                    return planSubscription;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as above, but keyed on the gym plan id against workoutCategoryId.
     */
    public PlanSubscription getCategorySubscription(Context context) {

        if (subscriptionGymPlanId != null) {
            for (PlanSubscription planSubscription : DataManager.getSharedInstance(context).planSubscriptions) {
                if (subscriptionGymPlanId.equals(planSubscription.workoutCategoryId)) {
                    return planSubscription;
                }
            }
        }
        return null;
    }

    //Internal Getters/Setters
    public RealTimeWorkout getRealTimeWorkout() {
        return realTimeWorkout;
    }

    public void setRealTimeWorkout(RealTimeWorkout realTimeWorkout) {
        this.realTimeWorkout = realTimeWorkout;
    }

    /**
     * For entries not taken from the library, the live workout's posting time replaces the stored
     * minute; the hour and minute come from the device's default time zone, so a post at 14:30
     * gives 14 * 60 + 30 = 870.
     */
    public int getMinuteOfDayAdjusted() {
        if (!isFromLibrary && realTimeWorkout != null && realTimeWorkout.getDatePosted() > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(realTimeWorkout.getDatePosted()));
            int postedMinuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            return postedMinuteOfDay;
        }
        return minuteOfDay;
    }

    public WorkoutCategory getCategory(Context context) {
        // The first hyphen segment is the category id; if it matches no shared category, the
        // stored category field is returned instead.
        if (searchModelId != null) {
            String[] ids = searchModelId.split("-");
            if (ids.length > 0) {
                WorkoutCategory category = DataManager.getSharedInstance(context).categories.stream().filter(c -> ids[0].equals(c.id)).findFirst().orElse(null);
                if (category != null) {
                    return category;
                }
            }
        }
        return category;
    }

    public WorkoutPhase getWorkoutPhase(Context context) {
        if (searchModelId != null) {
            String[] ids = searchModelId.split("-");
            // Needs at least two segments: for "c1-p2" the category comes from "c1" and the phase
            // is the one with id "p2".
            if (ids.length > 1) {
                WorkoutCategory category = getCategory(context);
                if (category != null) {
                    return category.phases.stream().filter(p -> ids[1].equals(p.id)).findFirst().orElse(null);
                }
            }
        }
        return null;
    }

    public WorkoutWeek getWorkoutWeek(Context context) {
        if (searchModelId != null) {
            String[] ids = searchModelId.split("-");
            // Re-resolves the phase, which re-resolves the category, so each deeper call repeats
            // all the lookups above it.
            if (ids.length > 2) {
                WorkoutPhase phase = getWorkoutPhase(context);
                if (phase != null) {
                    return phase.weeks.stream().filter(w -> ids[2].equals(w.id)).findFirst().orElse(null);
                }
            }
        }
        return null;
    }

    public WorkoutDay getWorkoutDay(Context context) {
        if (searchModelId != null) {
            String[] ids = searchModelId.split("-");
            // Needs four segments, as in "c1-p2-w3-d4", where the day is looked up by "d4" in week
            // "w3".
            if (ids.length > 3) {
                WorkoutWeek week = getWorkoutWeek(context);
                if (week != null) {
                    return week.days.stream().filter(d -> ids[3].equals(d.id)).findFirst().orElse(null);
                }
            }
        }
        return null;
    }

    /**
     * A stored search wins; otherwise a new search is built on every call from the searchModelId
     * chain, with levels left null when the id has fewer segments or a lookup fails.
     */
    public SearchOptions getSearchModel(Context context) {
        if (searchOptions != null) {
            return searchOptions;
        }

        WorkoutCategory category = getCategory(context);
        if (category != null) {
            SearchOptions searchOptions = new SearchOptions();
            searchOptions.category = category;
            searchOptions.programme = getWorkoutPhase(context);
            searchOptions.week = getWorkoutWeek(context);
            searchOptions.day = getWorkoutDay(context);
            return searchOptions;
        }
        // Null when no category can be found from either the id or the field.
        return null;
    }
}
