/*
 * Keeps one shared, lazily created instance that holds the app's cached user and catalogue data in
 * public fields, loaded from StorageUtils once in the constructor and written back by key whenever
 * a mutator runs. Each "update…" method calls WebService on a new background thread, then parses
 * the JSON inside runOnUiThread, replaces the matching field, stores it and may notify the
 * activity. Workout progress is kept as dash-joined string ids. Completion lists, the record map
 * and two personal-best maps are derived from one another, so setup migrates an older position
 * list into records and rebuilds the derived data. Some save methods also stamp a change date and
 * hand off to DataSyncManager to post to the server.
 */
package com.aldevia.qdq.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.activities.fitness.TrainerFullListActivity;
import com.aldevia.qdq.activities.fitness.TrainersActivity;
import com.aldevia.qdq.activities.forum.ForumHomeActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;
import com.aldevia.qdq.model.CachedWorkoutDay;
import com.aldevia.qdq.model.EducationPost;
import com.aldevia.qdq.model.Equipment;
import com.aldevia.qdq.model.Goal;
import com.aldevia.qdq.model.HomeFeed;
import com.aldevia.qdq.model.IDNameObject;
import com.aldevia.qdq.model.JournalEntry;
import com.aldevia.qdq.model.OnDemandPlan;
import com.aldevia.qdq.model.Photo;
import com.aldevia.qdq.model.PlanSubscription;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.RealtimeWorkoutCategory;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.model.Subscription;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.model.WeeklyGoal;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutExercise;
import com.aldevia.qdq.model.WorkoutPhase;
import com.aldevia.qdq.model.WorkoutRecord;
import com.aldevia.qdq.model.WorkoutSetRecord;
import com.aldevia.qdq.model.WorkoutWeek;
import com.aldevia.qdq.model.fooddiary.FoodDiaryEntry;
import com.aldevia.qdq.model.fooddiary.Recipe;
import com.aldevia.qdq.model.fooddiary.ShoppingList;
import com.aldevia.qdq.model.forum.ForumCategory;
import com.aldevia.qdq.model.forum.ForumStory;
import com.aldevia.qdq.model.qdqplanner.QDQPlannerDiaryEntry;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager {

    /**
     * Static and shared by every caller; the pattern gives a two-digit day, the full month name
     * and a four-digit year, separated by spaces.
     */
    public static SimpleDateFormat WEEK_FORMATTER = UserInterfaceUtils.getSimpleDateFormat("dd MMMM yyyy");
    /**
     * Static and shared; the pattern gives eight digits, day then month then year, with no
     * separators.
     */
    public static SimpleDateFormat DATE_FORMATTER = UserInterfaceUtils.getSimpleDateFormat("ddMMyyyy");

    public static boolean USE_LOCAL_CACHE_CONTROL = false;

    /**
     * Static, so it lives outside the instance; resetWorkouts sets it back to null.
     */
    public static Date lastUpdated = null;
    public static Date lastUpdatedProfile = null;
    public static boolean loading = false;

    /**
     * Created on the first getSharedInstance call and then returned to every later caller.
     */
    private static DataManager sharedInstance;

    /**
     * Each data field is paired with a key string naming its StorageUtils slot; setup reads by the
     * same keys, so changing a key's value makes earlier stored data unreachable.
     */
    public String COMPLETED_WORKOUTS_KEY = "completedWorkouts";
    /**
     * Workout ids marked done; completeRealtimeWorkout moves an id to the end,
     * toggleRealtimeWorkout adds or removes it, and resetPlan removes ids that start with a dash
     * and a phase id.
     */
    public List<String> completedWorkouts = new ArrayList<>();

    public String COMPLETED_WORKOUT_OBJECTS_KEY = "completedWorkoutObjects";
    /**
     * Most recent first: completeRealtimeWorkout removes any entry with the same id and inserts
     * the workout at index 0.
     */
    public List<RealTimeWorkout> completedWorkoutObjects = new ArrayList<>();

    public String COMPLETED_DIARY_ENTRIES_KEY = "completedDiaryEntries";
    public List<String> completedDiaryEntries = new ArrayList<>();

    public String GOALS_KEY = "goals";
    public List<Goal> goals = new ArrayList<>();

    public String GOAL_AIMS_KEY = "goalAims";
    public List<WeeklyGoal> goalAims = new ArrayList<>();

    public String CATEGORIES_KEY = "categories";
    public List<WorkoutCategory> categories = new ArrayList<>();

    public String ON_DEMAND_PLANS_KEY = "onDemandPlans";
    public List<OnDemandPlan> onDemandPlans = new ArrayList<>();

    public String PLAN_SUBSCRIPTIONS_KEY = "planSubscriptions";
    public List<PlanSubscription> planSubscriptions = new ArrayList<>();

    /**
     * Two keys for one choice: the single category is still read in setup and used to seed the
     * list when no list is stored.
     */
    public String CHOSEN_CATEGORY_KEY = "chosenCategory";
    public String CHOSEN_CATEGORIES_KEY = "chosenCategories";
    public List<WorkoutCategory> chosenCategories = new ArrayList<>();
    public WorkoutCategory chosenCategory;

    private String REALTIME_CATEGORIES_KEY = "realTimeCategories";
    public List<RealtimeWorkoutCategory> realTimeCategories = new ArrayList<>();

    private String DOWNLOADED_VIDEOS_KEY = "downloadedVideosRTW";
    /**
     * No initializer; setup always assigns a list (stored or new) before any method here uses it.
     */
    private List<RealTimeWorkout> downloadedVideos;

    public String PHASES_KEY = "phases";
    public List<WorkoutPhase> phases = new ArrayList<>();

    public String EQUIPMENT_KEY = "equipment";
    /**
     * No initializer; setup fills it from storage with an empty list as fallback, and setEquipment
     * replaces it.
     */
    public List<Equipment> equipment;

    public String POPULAR_RECIPES_KEY = "popularRecipes";
    public List<Recipe> popularRecipes = new ArrayList<>();

    public String FAVOURITE_RECIPES_KEY = "favouriteRecipes";
    public List<Recipe> favouriteRecipes = new ArrayList<>();

    public String FAVOURITE_REALTIME_WORKOUTS_KEY = "favouriteRealtimeWorkouts";
    public List<RealTimeWorkout> favouriteRealtimeWorkouts = new ArrayList<>();

    public String POPULAR_REALTIME_WORKOUTS_KEY = "popularRealtimeWorkouts";
    public List<RealTimeWorkout> popularRealtimeWorkouts = new ArrayList<>();

    public String CUSTOM_RECIPES_KEY = "customRecipes";
    public List<Recipe> customRecipes = new ArrayList<>();

    public String SHOPPING_LISTS_KEY = "shoppingLists";
    public List<ShoppingList> shoppingLists = new ArrayList<>();

    public String PHOTOS_KEY = "photos";
    public List<Photo> photos = new ArrayList<>();

    public String PROFILE_PHOTOS_KEY = "profilePhotos";
    /**
     * Keyed by user id; getProfilePhoto reads the bitmap out of the stored Photo.
     */
    public Map<String, Photo> profilePhotos = new HashMap<>();

    public String MEAL_CATEGORIES_KEY = "mealCategories";
    public List<IDNameObject> mealCategories = new ArrayList<>();

    public String FOOD_DIARIES_KEY = "foodDiaries";
    public List<FoodDiaryEntry> foodDiaries = new ArrayList<>();

    public String WORKOUT_RECORDS_KEY = "workoutRecords";
    /**
     * Keys are dash-joined ids whose last segment is an exercise position or id;
     * addWorkoutRecordToDelete stores null under a key instead of removing it, so values may be
     * null.
     */
    public Map<String, WorkoutRecord> workoutRecords = new HashMap<>();

    public String WORKOUT_RECORDS_TO_DELETE_KEY = "workoutRecordsToDelete";
    /**
     * Ids waiting for a server delete; addWorkoutRecord takes an id back out if the same record is
     * saved again.
     */
    public List<String> workoutRecordsToDelete = new ArrayList<>();

    /**
     * Older position list read only by setup, which turns each entry into a WorkoutRecord and then
     * stores an empty list under this key so the migration has nothing to redo.
     */
    public String OLD_COMPLETED_WORKOUT_POSITIONS_KEY = "completedWorkoutPositions4";
    public List<String> oldCompletedWorkoutPositions = new ArrayList<>();

    public String COMPLETED_WORKOUT_POSITIONS_KEY = "completedWorkoutPositions4New";
    /**
     * Positional ids of finished exercises; addWorkoutRecord moves an id to the end,
     * addWorkoutRecordToDelete and resetPlan remove ids.
     */
    public List<String> completedWorkoutPositions = new ArrayList<>();

    public String PERSONAL_BEST_RECORDS_KEY = "personalBestRecords";
    /**
     * Best record per full record id; the map below holds the best per exercise id, derived from
     * the same records.
     */
    public Map<String, WorkoutRecord> personalBestRecords = new HashMap<>();

    public String PERSONAL_BEST_FOR_EXERCISE_RECORDS_KEY = "personalBestForExerciseRecords";
    public Map<String, WorkoutRecord> personalBestForExerciseRecords = new HashMap<>();

    private String FORUM_CATEGORIES_KEY = "forumCategories";
    public List<ForumCategory> forumCategories = new ArrayList<>();

    private String EDUCATION_POSTS_KEY = "educationPosts";
    private List<EducationPost> educationPosts = new ArrayList<>();

    private String JOURNAL_ENTRIES_KEY = "journalEntries";
    public List<JournalEntry> journalEntries;

    public String TRAINERS_KEY = "trainers";
    public List<Trainer> trainers = new ArrayList<>();

    /**
     * Story ids in read order, oldest first; addReadForumStory caps the list at 1000 entries.
     */
    public String READ_FORUM_STORIES = "readForumStories";
    public List<String> readForumStories = new ArrayList<>();

    public String FIREBASE_TOKEN_KEY = "firebaseToken";
    public String firebaseToken;

    public String EXPIRY_DATE_KEY = "expiryDate";
    public Date expiryDate;

    public String SUBSCRIPTIONS_KEY = "subscriptions";
    public List<Subscription> subscriptions = new ArrayList<>();

    public String BLOG_POST_CATEGORIES_KEY = "blogPostCategories";
    public List<IDNameObject> blogPostCategories = new ArrayList<>();

    private String COMPLETED_RECIPES_KEY = "completedRecipes";
    private List<String> completedRecipes = new ArrayList<>();

    private String HOME_FEED_KEY = "homeFeed";
    public HomeFeed homeFeed;

    private String SHOWN_QUOTE_INDEX_KEY = "shownQuoteIndex";
    /**
     * Saved together with shownQuoteDate by saveShownQuote, and restored in setup with 0 as
     * fallback.
     */
    public int shownQuoteIndex;

    private String SHOWN_QUOTE_DATE_KEY = "shownQuoteDate";
    public String shownQuoteDate;

    private String OVERRIDDEN_URL_KEY = "overriddenUrl";
    /**
     * Stored already ending in the web-service path that setOverriddenUrl appends.
     */
    public String overriddenUrl;

    private String CURRENT_CHALLENGE_KEY = "currentChallenge";
    public ServerChallenge currentChallenge;

    public String CACHED_WEEKS_KEY = "cachedWeeks";
    /**
     * Whole map is rewritten to storage on each setCachedWeek put; setCachedDay does the same for
     * cachedDays.
     */
    public Map<String, WorkoutWeek> cachedWeeks = new HashMap<>();

    public String CACHED_DAYS_KEY = "cachedDays";
    public Map<String, CachedWorkoutDay> cachedDays = new HashMap<>();

    public String QDQ_PLANNER_DIARIES_KEY = "qdqPlannerDiaries";
    public List<QDQPlannerDiaryEntry> qdqPlannerDiaries = new ArrayList<>();

    public String LAST_PURCHASE_TOKEN_KEY = "lastPurchaseToken";
    public String lastPurchaseToken;

    public String SERVER_CHALLENGES_KEY = "serverChallenges";
    public List<ServerChallenge> serverChallenges;

    public int macrosTracking = 1;

    public String weightUnitsForExercise = UserInterfaceUtils.WEIGHT_UNITS_KG;
    public String weightUnitsForProfile = UserInterfaceUtils.WEIGHT_UNITS_KG;
    public String heightUnitsForProfile = UserInterfaceUtils.HEIGHT_UNITS_CM;
    public String weightUnitsForRecords = UserInterfaceUtils.WEIGHT_UNITS_KG;
    public String heightUnitsForRecords = UserInterfaceUtils.HEIGHT_UNITS_CM;
    public String weightUnitsForRecipes = UserInterfaceUtils.WEIGHT_UNITS_GRAMS;
    /**
     * These four start at -1, setup restores them with the current value as fallback, and
     * saveMacros writes all four at once.
     */
    public int overriddenCalories = -1;
    public double overriddenFat = -1;
    public double overriddenProtein = -1;
    public double overriddenCarbs = -1;

    public boolean countdown321Sound = true;
    public boolean countdownBeeperSound = true;


    public boolean hideMacros = false;

    public int challengeDeclineCount = 0;
    public int challengeConfirmedDate = -1;
    public boolean challengeOn;

    /**
     * Cached result of calculateWorkoutRecordDaysCompleted, refreshed at the end of setup and
     * after each addWorkoutRecord.
     */
    public int workoutRecordDaysCompleted = 0;

    /**
     * Private so that getSharedInstance is the only way in; all stored state is read synchronously
     * here before the instance is handed out.
     */
    private DataManager(Context ctx) {
        setup(ctx);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever ctx they pass.
     */
    public static DataManager getSharedInstance(Context ctx) {
        if (sharedInstance == null) {
            sharedInstance = new DataManager(ctx);
        }
        return sharedInstance;
    }

    /**
     * Clears workout progress and both diaries, saving each with post set to false so nothing is
     * sent to the server; personal bests, favourites and other catalogue data are kept.
     */
    public void clearUserData(Context ctx) {
        workoutRecords.clear();
        // Positions must be cleared before saveWorkoutRecords, because that save also writes the
        // position list and both personal-best maps.
        completedWorkoutPositions.clear();
        saveWorkoutRecords(ctx, false);
        workoutRecordsToDelete.clear();
        saveWorkoutRecordsToDelete(ctx, false);
        completedWorkouts.clear();
        completedWorkoutObjects.clear();
        saveCompletedWorkouts(ctx);
        qdqPlannerDiaries.clear();
        saveQDQPlannerDiaries(ctx, false, null);
        foodDiaries.clear();
        saveFoodDiaries(ctx, false, null);
    }

    public void setEquipment(Context ctx, List<Equipment> equipment) {
        this.equipment = equipment;
        saveEquipment(ctx);
    }

    /**
     * Returns the first match in list order, or null when none is upcoming; serverChallenges is
     * always a list after setup.
     */
    public ServerChallenge getComingUpChallenge() {
        return serverChallenges.stream().filter(ServerChallenge::isUpcomingChallenge).findFirst().orElse(null);
    }

    public List<ServerChallenge> getCurrentChallenges() {
        return serverChallenges.stream().filter(ServerChallenge::isCurrentChallengeBasedOnLastPosted).collect(Collectors.toList());
    }

    public List<ServerChallenge> getPastChallenges() {
        return serverChallenges.stream().filter(ServerChallenge::isPastChallenge).collect(Collectors.toList());
    }

    public void saveEquipment(Context ctx) {
        // The list is cast to Serializable for StorageUtils; setEquipment and updateWorkouts both
        // end up here.
        StorageUtils.storeObject(ctx, (Serializable) equipment, EQUIPMENT_KEY);
    }

    public void setChallengeDeclineCount(Context ctx, int challengeDeclineCount) {
        this.challengeDeclineCount = challengeDeclineCount;
        // The literal storage key here must match the one setup reads for this value; the two
        // setters below follow the same pattern.
        StorageUtils.storeObject(ctx, challengeDeclineCount, "challengeDeclineCount");
    }

    public void setChallengeConfirmedDate(Context ctx, int challengeConfirmedDate) {
        this.challengeConfirmedDate = challengeConfirmedDate;
        StorageUtils.storeObject(ctx, challengeConfirmedDate, "challengeConfirmedDate");
    }

    public void setChallengeOn(Context ctx, boolean challengeOn) {
        this.challengeOn = challengeOn;
        StorageUtils.storeObject(ctx, challengeOn, "challengeOn");
    }

    public void saveBeepers(Context ctx) {
        StorageUtils.storeObject(ctx, countdown321Sound, "countdown321Sound");
        StorageUtils.storeObject(ctx, countdownBeeperSound, "countdownBeeperSound");
    }

    public void saveHideMacros(Context ctx) {
        StorageUtils.storeObject(ctx, hideMacros, "hideMacros");
    }

    /**
     * Counts distinct keys after their last dash segment is dropped, for example "x-y-1" and
     * "x-y-2" both reduce to "x-y" and count once, while "x-z-1" adds a second.
     */
    public int calculateWorkoutRecordDaysCompleted() {
        Set<String> set = new HashSet<>();
        for (String key : workoutRecords.keySet()) {
            set.add(DataManager.removeExerciseIdFromWorkoutId(key));
        }
        workoutRecordDaysCompleted = set.size();
        return workoutRecordDaysCompleted;
    }

    /**
     * Writes all four macro overrides under literal keys that setup reads back with matching types
     * (Integer for calories, Double for the rest).
     */
    public void saveMacros(Context ctx) {
        StorageUtils.storeObject(ctx, overriddenCalories, "overriddenCalories");
        StorageUtils.storeObject(ctx, overriddenCarbs, "overriddenCarbs");
        StorageUtils.storeObject(ctx, overriddenFat, "overriddenFat");
        StorageUtils.storeObject(ctx, overriddenProtein, "overriddenProtein");
    }

    /**
     * Ids come back in the same order as favouriteRecipes.
     */
    public List<String> getFavouriteRecipeIds() {
        List<String> ids = new ArrayList<>();
        for (Recipe recipe : favouriteRecipes) {
            ids.add(recipe.getId());
        }
        return ids;
    }

    /**
     * Result follows the order of ids, a repeated id yields the same equipment twice, null ids are
     * skipped and a null list gives an empty result.
     */
    public List<Equipment> getEquipmentByIds(List<String> ids) {
        List<Equipment> list = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                for (Equipment equipment : this.equipment) {
                    if (id != null && id.equals(equipment.id)) {
                        list.add(equipment);
                    }
                }
            }
        }
        return list;
    }

    public void resetWorkouts(Context ctx) {
        // Only the static timestamp is cleared; no stored data is touched.
        lastUpdated = null;
    }

    /**
     * Order matters: categories and workoutRecords must be loaded before the migration loop,
     * chosenCategory before the positional conversion, and personalBestRecords before the
     * per-exercise conversion.
     */
    private void setup(Context ctx) {
        completedWorkouts = getListFromStorage(ctx, String.class, COMPLETED_WORKOUTS_KEY, new ArrayList<>());
        completedWorkoutObjects = getListFromStorage(ctx, RealTimeWorkout.class, COMPLETED_WORKOUT_OBJECTS_KEY, new ArrayList<>());
        completedDiaryEntries = getListFromStorage(ctx, String.class, COMPLETED_DIARY_ENTRIES_KEY, new ArrayList<>());
        goals = getListFromStorage(ctx, Goal.class, GOALS_KEY, new ArrayList<>());
        goalAims = getListFromStorage(ctx, WeeklyGoal.class, GOAL_AIMS_KEY, new ArrayList<>());
        categories = getListFromStorage(ctx, WorkoutCategory.class, CATEGORIES_KEY, new ArrayList<>());
        onDemandPlans = getListFromStorage(ctx, OnDemandPlan.class, ON_DEMAND_PLANS_KEY, new ArrayList<>());
        planSubscriptions = getListFromStorage(ctx, PlanSubscription.class, PLAN_SUBSCRIPTIONS_KEY, new ArrayList<>());
        phases = getListFromStorage(ctx, WorkoutPhase.class, PHASES_KEY, new ArrayList<>());
        popularRecipes = getListFromStorage(ctx, Recipe.class, POPULAR_RECIPES_KEY, new ArrayList<>());
        favouriteRecipes = getListFromStorage(ctx, Recipe.class, FAVOURITE_RECIPES_KEY, new ArrayList<>());
        favouriteRealtimeWorkouts = getListFromStorage(ctx, RealTimeWorkout.class, FAVOURITE_REALTIME_WORKOUTS_KEY, new ArrayList<>());
        popularRealtimeWorkouts = getListFromStorage(ctx, RealTimeWorkout.class, POPULAR_REALTIME_WORKOUTS_KEY, new ArrayList<>());
        customRecipes = getListFromStorage(ctx, Recipe.class, CUSTOM_RECIPES_KEY, new ArrayList<>());
        shoppingLists = getListFromStorage(ctx, ShoppingList.class, SHOPPING_LISTS_KEY, new ArrayList<>());
        photos = getListFromStorage(ctx, Photo.class, PHOTOS_KEY, new ArrayList<>());
        // HashMap.class only checks the outer map type, not the types of its keys or values; the
        // other map loads below work the same way.
        profilePhotos = getFromStorage(ctx, HashMap.class, PROFILE_PHOTOS_KEY, new HashMap<>());
        mealCategories = getListFromStorage(ctx, IDNameObject.class, MEAL_CATEGORIES_KEY, new ArrayList<>());
        subscriptions = getListFromStorage(ctx, Subscription.class, SUBSCRIPTIONS_KEY, new ArrayList<>());
        downloadedVideos = getListFromStorage(ctx, RealTimeWorkout.class, DOWNLOADED_VIDEOS_KEY, new ArrayList<>());
        // Fallback is the field's current value, which is still null at this point.
        lastPurchaseToken = getFromStorage(ctx, String.class, LAST_PURCHASE_TOKEN_KEY, lastPurchaseToken);

        foodDiaries = getListFromStorage(ctx, FoodDiaryEntry.class, FOOD_DIARIES_KEY, new ArrayList<>());
        journalEntries = getListFromStorage(ctx, JournalEntry.class, JOURNAL_ENTRIES_KEY, new ArrayList<>());

        workoutRecords = getFromStorage(ctx, HashMap.class, WORKOUT_RECORDS_KEY, new HashMap<>());
        oldCompletedWorkoutPositions = getListFromStorage(ctx, String.class, OLD_COMPLETED_WORKOUT_POSITIONS_KEY, new ArrayList<>());
        completedWorkoutPositions = getListFromStorage(ctx, String.class, COMPLETED_WORKOUT_POSITIONS_KEY, new ArrayList<>());
        serverChallenges = getListFromStorage(ctx, ServerChallenge.class, SERVER_CHALLENGES_KEY, new ArrayList<>());
        currentChallenge = getFromStorage(ctx, ServerChallenge.class, CURRENT_CHALLENGE_KEY, null);

        // Migrates each old position string into a WorkoutRecord. Example: "-c-p-w-d-3" loses its
        // leading dash, splits to five parts, getWorkoutId finds exercise id "e" at index 3 of day
        // d, and the record is stored under "c-p-w-d-e-3" with workout id "c-p-w-d-e".
        for (String position : oldCompletedWorkoutPositions) {
            if (position != null) {
                if (position.startsWith("-")) {
                    position = position.substring(1);
                }
                // Wrapped in a new ArrayList so the parts form a plain list that getWorkoutId and
                // subList can read.
                List<String> strings = new ArrayList<>(Arrays.asList(position.split("-")));
                // Returns null unless there are exactly five parts and every level resolves, so a
                // string whose ids contain extra dashes is skipped.
                String workoutId = getWorkoutId(strings);
                if (workoutId != null) {
                    // With five parts this is index 4, the same value getWorkoutId used as the
                    // exercise index.
                    String positionString = strings.get(strings.size() - 1);
                    int order = UserInterfaceUtils.safeParseInt(positionString, -1);
                    if (order >= 0) {
                        // The first four parts, category through day, form the record prefix.
                        String workoutRecordId = UserInterfaceUtils.join("-", strings.subList(0, 4));
                        WorkoutRecord oldExerciseRecord = new WorkoutRecord(1);
                        oldExerciseRecord.order = order;
                        oldExerciseRecord.setWorkoutId(workoutRecordId + "-" + workoutId);
                        oldExerciseRecord.synced = false;
                        // Goes through setNewExerciseRecord, so an existing non-empty record with
                        // the same record count is kept rather than replaced.
                        setNewExerciseRecord(workoutRecordId + "-" + workoutId + "-" + order, oldExerciseRecord);
                    }
                }
            }
        }
        // Saves the merged records, then empties the old list so the same strings are not migrated
        // again on the next start.
        StorageUtils.storeObject(ctx, (Serializable) workoutRecords, WORKOUT_RECORDS_KEY);
        StorageUtils.storeObject(ctx, new ArrayList<String>(), OLD_COMPLETED_WORKOUT_POSITIONS_KEY);

        // Loaded with List.class, so unlike getListFromStorage no element type is checked.
        workoutRecordsToDelete = getFromStorage(ctx, List.class, WORKOUT_RECORDS_TO_DELETE_KEY, new ArrayList<>());
        personalBestRecords = getFromStorage(ctx, HashMap.class, PERSONAL_BEST_RECORDS_KEY, new HashMap<>());
        personalBestForExerciseRecords = getFromStorage(ctx, HashMap.class, PERSONAL_BEST_FOR_EXERCISE_RECORDS_KEY, new HashMap<>());
        completedRecipes = getListFromStorage(ctx, String.class, COMPLETED_RECIPES_KEY, new ArrayList<>());
        cachedWeeks = getFromStorage(ctx, HashMap.class, CACHED_WEEKS_KEY, new HashMap<>());
        cachedDays = getFromStorage(ctx, HashMap.class, CACHED_DAYS_KEY, new HashMap<>());
        realTimeCategories = getListFromStorage(ctx, RealtimeWorkoutCategory.class, REALTIME_CATEGORIES_KEY, new ArrayList<>());
        equipment = getListFromStorage(ctx, Equipment.class, EQUIPMENT_KEY, new ArrayList<>());
        educationPosts = getListFromStorage(ctx, EducationPost.class, EDUCATION_POSTS_KEY, new ArrayList<>());
        blogPostCategories = getListFromStorage(ctx, IDNameObject.class, BLOG_POST_CATEGORIES_KEY, new ArrayList<>());
        readForumStories = getListFromStorage(ctx, String.class, READ_FORUM_STORIES, new ArrayList<>());
        forumCategories = getListFromStorage(ctx, ForumCategory.class, FORUM_CATEGORIES_KEY, new ArrayList<>());
        trainers = getListFromStorage(ctx, Trainer.class, TRAINERS_KEY, new ArrayList<>());
        expiryDate = (Date) StorageUtils.retrieveObject(ctx, EXPIRY_DATE_KEY);
        firebaseToken = (String) StorageUtils.retrieveObject(ctx, FIREBASE_TOKEN_KEY);

        chosenCategory = (WorkoutCategory) StorageUtils.retrieveObject(ctx, CHOSEN_CATEGORY_KEY);
        // A null fallback lets a missing list be told apart from a stored one; getListFromStorage
        // returns a stored empty list as-is, so an empty saved list wins over the single category.
        List<WorkoutCategory> mulChosenCategory = getListFromStorage(ctx, WorkoutCategory.class, CHOSEN_CATEGORIES_KEY, null);
        if (mulChosenCategory != null) {
            chosenCategories = mulChosenCategory;
        } else {
            chosenCategories = new ArrayList<>();
            if (chosenCategory != null) {
                chosenCategories.add(chosenCategory);
            }
        }

        homeFeed = getFromStorage(ctx, HomeFeed.class, HOME_FEED_KEY, null);
        shownQuoteDate = getFromStorage(ctx, String.class, SHOWN_QUOTE_DATE_KEY, null);
        overriddenUrl = getFromStorage(ctx, String.class, OVERRIDDEN_URL_KEY, null);
        // Integer fallback 0 is unboxed into the int field.
        shownQuoteIndex = getFromStorage(ctx, Integer.class, SHOWN_QUOTE_INDEX_KEY, 0);

        weightUnitsForExercise = getFromStorage(ctx, String.class, "weightUnitsForExercise", weightUnitsForExercise);
        weightUnitsForProfile = getFromStorage(ctx, String.class, "weightUnitsForProfile", weightUnitsForProfile);
        heightUnitsForProfile = getFromStorage(ctx, String.class, "heightUnitsForProfile", heightUnitsForProfile);
        heightUnitsForRecords = getFromStorage(ctx, String.class, "heightUnitsForRecords", heightUnitsForRecords);
        weightUnitsForRecords = getFromStorage(ctx, String.class, "weightUnitsForRecords", weightUnitsForRecords);
        weightUnitsForRecipes = getFromStorage(ctx, String.class, "weightUnitsForRecipes", weightUnitsForRecipes);
        countdown321Sound = getFromStorage(ctx, Boolean.class, "countdown321Sound", countdown321Sound);
        countdownBeeperSound = getFromStorage(ctx, Boolean.class, "countdownBeeperSound", countdownBeeperSound);
        hideMacros = getFromStorage(ctx, Boolean.class, "hideMacros", hideMacros);

        challengeConfirmedDate = getFromStorage(ctx, Integer.class, "challengeConfirmedDate", challengeConfirmedDate);
        challengeDeclineCount = getFromStorage(ctx, Integer.class, "challengeDeclineCount", challengeDeclineCount);
        challengeOn = getFromStorage(ctx, Boolean.class, "challengeOn", challengeOn);

        overriddenCalories = getFromStorage(ctx, Integer.class, "overriddenCalories", overriddenCalories);
        overriddenCarbs = getFromStorage(ctx, Double.class, "overriddenCarbs", overriddenCarbs);
        overriddenFat = getFromStorage(ctx, Double.class, "overriddenFat", overriddenFat);
        overriddenProtein = getFromStorage(ctx, Double.class, "overriddenProtein", overriddenProtein);

        qdqPlannerDiaries = getListFromStorage(ctx, QDQPlannerDiaryEntry.class, QDQ_PLANNER_DIARIES_KEY, new ArrayList<>());

        // Runs after categories, chosenCategory and workoutRecords are loaded, because it walks
        // those categories and looks up records.
        convertWorkoutRecordsToPositionalRecords(ctx);
        // Per-exercise bests are derived from personalBestRecords only when none are stored yet.
        convertPersonalBestToExercisePersonalBests(ctx);

        // Computed last so it sees the records added by the migration loop.
        calculateWorkoutRecordDaysCompleted();
    }

    /**
     * A non-null value gets the web-service path appended, "webservices/v2/" when it already ends
     * with a slash and "/webservices/v2/" otherwise; null is stored as null.
     */
    public void setOverriddenUrl(Context ctx, String overriddenUrl) {
        if (overriddenUrl != null) {
            if (overriddenUrl.endsWith("/")) {
                overriddenUrl = overriddenUrl + "webservices/v2/";
            } else {
                overriddenUrl = overriddenUrl + "/webservices/v2/";
            }
        }
        this.overriddenUrl = overriddenUrl;
        StorageUtils.storeObject(ctx, overriddenUrl, OVERRIDDEN_URL_KEY);
        // WebService rebuilds its URLs after the field and storage are updated, so it sees the new
        // value.
        WebService ws = WebService.getInstance();
        ws.setupUrls(ctx);
    }

    public void setCurrentChallenge(Context ctx, ServerChallenge currentChallenge) {
        this.currentChallenge = currentChallenge;
        StorageUtils.storeObject(ctx, currentChallenge, CURRENT_CHALLENGE_KEY);
    }

    /**
     * True for an app test user, or when an override is set that the expected base URL for the
     * current build flags does not start with; an override equal to that base does not trigger it.
     */
    public boolean showDebugTools() {
        String url = UserInterfaceUtils.TESTING_DEV_SERVER ? "https://dev.api.example/webservices/v2/" :
                (UserInterfaceUtils.TESTING_STAGING_SERVER ? "https://staging.api.example/webservices/v2/" : WebService.LIVE_BASE_URL);
        return (MyApplication.user != null && MyApplication.user.appTestUser) || (overriddenUrl != null && !url.startsWith(overriddenUrl));
    }

    /**
     * The live base always comes first, followed by any test endpoints from the logged-in user,
     * each with the web-service path stripped.
     */
    public List<String> getEndpoints() {
        List<String> endpoints = new ArrayList<>();
        endpoints.add(correctUrl(WebService.LIVE_BASE_URL));
        if (MyApplication.user != null && MyApplication.user.testEndpoints != null) {
            for (String url : MyApplication.user.testEndpoints) {
                endpoints.add(correctUrl(url));
            }
        }
        return endpoints;
    }

    /**
     * Removes every "webservices/v2/" occurrence, then any left without the slash, so a base
     * ending in "/webservices/v2/" comes back ending in "/"; null passes through.
     */
    private String correctUrl(String url) {
        String ans = url;
        if (ans != null) {
            ans = ans.replaceAll("webservices/v2/", "").replaceAll("webservices/v2", "");
        }
        return ans;
    }

    /**
     * Expects exactly five parts: category id, phase id, week id, day id and a numeric exercise
     * index, resolved through the categories list; returns the exercise id, or null as soon as a
     * level is missing or the index is out of range.
     */
    public String getWorkoutId(List<String> phaseWeekDayExercisePositions) {
        if (phaseWeekDayExercisePositions != null && phaseWeekDayExercisePositions.size() == 5) {
            WorkoutCategory category = categories.stream().filter(workoutCategory -> phaseWeekDayExercisePositions.get(0).equals(workoutCategory.id)).findFirst().orElse(null);
            if (category != null && UserInterfaceUtils.isNotBlank(category.phases)) {
                WorkoutPhase phase = category.phases.stream().filter(workoutPhase -> phaseWeekDayExercisePositions.get(1).equals(workoutPhase.id)).findFirst().orElse(null);
                if (phase != null && UserInterfaceUtils.isNotBlank(phase.weeks)) {
                    WorkoutWeek week = phase.weeks.stream().filter(workoutWeek -> phaseWeekDayExercisePositions.get(2).equals(workoutWeek.id)).findFirst().orElse(null);
                    if (week != null && UserInterfaceUtils.isNotBlank(week.days)) {
                        WorkoutDay day = week.days.stream().filter(workoutDay -> phaseWeekDayExercisePositions.get(3).equals(workoutDay.id)).findFirst().orElse(null);
                        if (day != null && UserInterfaceUtils.isNotBlank(day.exercises)) {
                            int order = UserInterfaceUtils.safeParseInt(phaseWeekDayExercisePositions.get(4), -1);
                            // Guards the index, for example "3" against a day with three exercises
                            // (indices 0 to 2) returns null.
                            if (order >= 0 && order < day.exercises.size()) {
                                return day.exercises.get(order).getId();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Remove then add moves an already-read id to the end instead of duplicating it.
     */
    public void addReadForumStory(Context context, String id) {
        readForumStories.remove(id);
        readForumStories.add(id);
        // Drops the oldest id when the list grows past 1000, so adding a new id to 1000 entries
        // leaves 1000.
        if (readForumStories.size() > 1000) {
            readForumStories.remove(0);
        }
        StorageUtils.storeObject(context, (Serializable) readForumStories, READ_FORUM_STORIES);
    }

    public boolean isRead(ForumStory story) {
        return readForumStories.contains(story.id);
    }

    /**
     * No duplicate check; removeDownloadedVideo removes every entry with the same id.
     */
    public void addDownloadedVideo(Context ctx, RealTimeWorkout rtw) {
        downloadedVideos.add(rtw);
        StorageUtils.storeObject(ctx, (Serializable) downloadedVideos, DOWNLOADED_VIDEOS_KEY);
    }

    /**
     * Matches are collected first and removed after the loop, since removing inside a for-each
     * would throw ConcurrentModificationException.
     */
    public void removeDownloadedVideo(Context ctx, RealTimeWorkout rtw) {
        List<RealTimeWorkout> delete = new ArrayList<>();
        for (RealTimeWorkout workout : downloadedVideos) {
            if (workout.getId().equals(rtw.getId())) {
                delete.add(workout);
            }
        }
        downloadedVideos.removeAll(delete);
        StorageUtils.storeObject(ctx, (Serializable) downloadedVideos, DOWNLOADED_VIDEOS_KEY);
    }

    public List<RealTimeWorkout> getDownloadedVideos() {
        return downloadedVideos;
    }

    /**
     * Both must hold: a listed workout has this HLS URL and the player cache currently holds the
     * URL's cache key; a listed video whose cache entry is gone counts as not downloaded.
     */
    public boolean hasDownload(Context ctx, String videoUrl) {
        SimpleCache cache = TrainerFullListActivity.getCache(ctx);
        String cacheKey = UserInterfaceUtils.getCacheKey(videoUrl);
        Set<String> currentKeys = cache.getKeys();
        boolean downloaded = false;
        for (RealTimeWorkout rtw : downloadedVideos) {
            if (rtw.getVideoHlsUrl().equals(videoUrl)) {
                downloaded = true;
            }
        }
        return downloaded && currentKeys.contains(cacheKey);
    }

    /**
     * Removing by id first keeps one entry per id and moves a re-added category to the end; the
     * list is stored by both calls.
     */
    public void addChosenCategory(Context ctx, WorkoutCategory workoutCategory) {
        removeChosenCategory(ctx, workoutCategory);
        chosenCategories.add(workoutCategory);
        saveChosenCategories(ctx);
    }

    /**
     * Matches by id, not object identity, and collects before removing for the same iteration
     * reason as removeDownloadedVideo.
     */
    public void removeChosenCategory(Context ctx, WorkoutCategory workoutCategory) {
        List<WorkoutCategory> delete = new ArrayList<>();
        for (WorkoutCategory cat : chosenCategories) {
            if (cat.id != null && cat.id.equals(workoutCategory.id)) {
                delete.add(cat);
            }
        }
        chosenCategories.removeAll(delete);
        saveChosenCategories(ctx);
    }

    public boolean hasChosenCategory(String id) {
        for (WorkoutCategory workoutCategory : chosenCategories) {
            if (workoutCategory.id != null && workoutCategory.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public void saveChosenCategories(Context ctx) {
        StorageUtils.storeObject(ctx, (Serializable) chosenCategories, CHOSEN_CATEGORIES_KEY);
    }

    /**
     * The network call runs on a new thread; parsing and field writes run on the UI thread. A
     * failed response, a non-1 responseCode or an empty array keeps the old list, and the activity
     * is notified only when the list was replaced.
     */
    public void updatePopularRealtimeWorkouts(Activity activity) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().getRealTimeWorkouts(activity, 1, null, null, null, null, null, null, true, null);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (results != null) {
                            List<RealTimeWorkout> rtws = new ArrayList<>();
                            int responseCode = results.optInt("responseCode");
                            if (responseCode == 1) {
                                JSONArray array = results.optJSONArray("realtime_workouts");
                                for (int i = 0; i < array.length(); i++) {
                                    // Each entry is parsed in its own try, so one bad entry is
                                    // logged and skipped while the rest are kept.
                                    try {
                                        JSONObject obj = array.getJSONObject(i);
                                        rtws.add(new RealTimeWorkout(obj));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!rtws.isEmpty()) {
                                popularRealtimeWorkouts = rtws;
                                StorageUtils.storeObject(activity, (Serializable) popularRealtimeWorkouts, POPULAR_REALTIME_WORKOUTS_KEY);
                                if (activity instanceof DataManagerDelegate) {
                                    final DataManagerDelegate delegate = (DataManagerDelegate) activity;
                                    delegate.updated(DataManager.this);
                                }
                            }
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * This endpoint reports success under "code" rather than "responseCode". Only a
     * ForumHomeActivity or ForumHome2Activity is notified, and only when categories were replaced.
     */
    public void updateForumCategories(Activity activity) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().getForumCategories(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (results != null) {
                            List<ForumCategory> list = new ArrayList<>();
                            int responseCode = results.optInt("code");
                            if (responseCode == 1) {
                                JSONArray array = results.optJSONArray("categories");
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        JSONObject obj = array.getJSONObject(i);
                                        list.add(new ForumCategory(obj));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!list.isEmpty()) {
                                forumCategories = list;
                                StorageUtils.storeObject(activity, (Serializable) forumCategories, FORUM_CATEGORIES_KEY);
                                if (activity instanceof ForumHomeActivity) {
                                    final ForumHomeActivity delegate = (ForumHomeActivity) activity;
                                    delegate.updated(DataManager.this);
                                } else if (activity instanceof ForumHome2Activity) {
                                    ((ForumHome2Activity) activity).updated(DataManager.this);
                                }
                            }
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * Unlike most updaters, the list is replaced and stored even when empty, so a response with a
     * code other than 1 also clears the stored challenges; the delegate is then notified.
     */
    public void updateServerChallenges(Activity activity) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().getServerChallenges(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (results != null) {
                            List<ServerChallenge> list = new ArrayList<>();
                            int responseCode = results.optInt("code");
                            if (responseCode == 1) {
                                JSONArray array = results.optJSONArray("challenges");
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        JSONObject obj = array.getJSONObject(i);
                                        list.add(new ServerChallenge(obj));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            serverChallenges = list;
                            StorageUtils.storeObject(activity, (Serializable) serverChallenges, SERVER_CHALLENGES_KEY);
                            if (activity instanceof DataManagerDelegate) {
                                final DataManagerDelegate delegate = (DataManagerDelegate) activity;
                                delegate.updated(DataManager.this);
                            }
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * The local list has the field's name, so the field is reached through DataManager.this; an
     * empty result keeps the old subscriptions.
     */
    public void updateSubscriptions(Activity activity) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().getSubscriptions(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (results != null) {
                            List<Subscription> subscriptions = new ArrayList<>();
                            int responseCode = results.optInt("code");
                            if (responseCode == 1) {
                                JSONArray array = results.optJSONArray("subscription_products");
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        JSONObject obj = array.getJSONObject(i);
                                        subscriptions.add(new Subscription(obj));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!subscriptions.isEmpty()) {
                                DataManager.this.subscriptions = subscriptions;
                                StorageUtils.storeObject(activity, (Serializable) DataManager.this.subscriptions, SUBSCRIPTIONS_KEY);
                                if (activity instanceof DataManagerDelegate) {
                                    final DataManagerDelegate delegate = (DataManagerDelegate) activity;
                                    delegate.updated(DataManager.this);
                                }
                            }
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * Categories are replaced only when some were parsed, but a DataManagerDelegate is notified
     * whenever a response arrived.
     */
    public void updateRealtimeCategories(Activity activity) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().getRealtimeWorkoutCategories(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (results != null) {
                            List<RealtimeWorkoutCategory> rtwCats = new ArrayList<>();
                            int responseCode = results.optInt("responseCode");
                            if (responseCode == 1) {
                                JSONArray array = null;
                                array = results.optJSONArray("realtime_workout_categories");
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        JSONObject obj = array.getJSONObject(i);
                                        rtwCats.add(new RealtimeWorkoutCategory(obj));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!rtwCats.isEmpty()) {
                                realTimeCategories = rtwCats;
                                StorageUtils.storeObject(activity, (Serializable) realTimeCategories, REALTIME_CATEGORIES_KEY);
                            }
                            if (activity instanceof DataManagerDelegate) {
                                final DataManagerDelegate delegate = (DataManagerDelegate) activity;
                                delegate.updated(DataManager.this);
                            }
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * Replacement sits inside the success branch, so a successful response with no trainers stores
     * an empty list; only a TrainersActivity is notified.
     */
    public void updateTrainers(Activity activity) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().getTrainerDetails(activity, null);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (results != null) {
                            List<Trainer> list = new ArrayList<>();
                            int responseCode = results.optInt("responseCode");
                            if (responseCode == 1) {
                                JSONArray array = results.optJSONArray("trainers");
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        JSONObject obj = array.getJSONObject(i);
                                        list.add(new Trainer(obj));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                trainers = list;
                                StorageUtils.storeObject(activity, (Serializable) trainers, TRAINERS_KEY);
                                if (activity instanceof TrainersActivity) {
                                    final TrainersActivity delegate = (TrainersActivity) activity;
                                    delegate.updated(DataManager.this);
                                }
                            }
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * Delegates to the id overload; null when the object or its id is null.
     */
    public Trainer getTrainer(IDNameObject idNameObject) {
        if (idNameObject != null && idNameObject.id != null) {
            return getTrainer(idNameObject.id);
        }
        return null;
    }

    /**
     * First trainer whose id equals trainerId, or null when none matches.
     */
    public Trainer getTrainer(String trainerId) {
        if (trainerId != null && trainers != null) {
            for (Trainer trainer : trainers) {
                if (trainerId.equals(trainer.id)) {
                    return trainer;
                }
            }
        }
        return null;
    }

    /**
     * Runs only when no per-exercise bests are stored. Each key is cut to its second-to-last
     * segment, for example "c-p-w-d-e-3" becomes "c-p-w-d-e" then "e", and bests for the same
     * exercise are merged through getPersonalBestWorkoutRecord.
     */
    private void convertPersonalBestToExercisePersonalBests(Context ctx) {
        if (personalBestForExerciseRecords.isEmpty()) {
            for (String key : personalBestRecords.keySet()) {
                String exerciseId = DataManager.getExerciseIdFromWorkoutId(DataManager.removeExerciseIdFromWorkoutId(key));
                WorkoutRecord pb = personalBestRecords.get(key);
                if (pb != null) {
                    personalBestForExerciseRecords.put(exerciseId, WorkoutSetRecord.getPersonalBestWorkoutRecord(personalBestForExerciseRecords.get(exerciseId), pb));
                }
            }
        }
        // Stored on every start, whether or not anything was derived.
        StorageUtils.storeObject(ctx, (Serializable) personalBestForExerciseRecords, PERSONAL_BEST_FOR_EXERCISE_RECORDS_KEY);
    }

    /**
     * Text after the last dash, for example "a-b-e" gives "e"; a string with no dash, an empty or
     * blank string, or null comes back as given.
     */
    public static String getExerciseIdFromWorkoutId(String workoutId) {
        if (UserInterfaceUtils.isNotBlank(workoutId)) {
            int pos = workoutId.lastIndexOf("-");
            if (pos >= 0) {
                workoutId = workoutId.substring(pos + 1);
            }
        }
        return workoutId;
    }

    /**
     * Text before the last dash, for example "a-b-e" gives "a-b" and "-e" gives ""; no dash, blank
     * or null comes back as given.
     */
    public static String removeExerciseIdFromWorkoutId(String workoutId) {
        if (UserInterfaceUtils.isNotBlank(workoutId)) {
            int pos = workoutId.lastIndexOf("-");
            if (pos >= 0) {
                workoutId = workoutId.substring(0, pos);
            }
        }
        return workoutId;
    }

    /**
     * Walks every downloaded category and then the separately chosen one, then stores the position
     * list.
     */
    private void convertWorkoutRecordsToPositionalRecords(Context ctx) {
        for (WorkoutCategory category : categories) {
            convertWorkoutRecordsToPositionalRecords(category);
        }
        convertWorkoutRecordsToPositionalRecords(chosenCategory);
        StorageUtils.storeObject(ctx, (Serializable) completedWorkoutPositions, COMPLETED_WORKOUT_POSITIONS_KEY);
    }

    /**
     * Also sets each exercise's index to its position within the day, which the id builders below
     * use; a positional id is added only when a record exists under the matching record id and the
     * id is not yet listed.
     */
    private void convertWorkoutRecordsToPositionalRecords(WorkoutCategory category) {
        if (category != null) {
            for (WorkoutPhase phase : category.phases) {
                for (WorkoutWeek week : phase.weeks) {
                    for (WorkoutDay day : week.days) {
                        if (day != null) {
                            int count = 0;
                            for (WorkoutExercise exercise : day.exercises) {
                                exercise.index = count;
                                String workoutRecordId = SearchOptions.getStaticWorkoutRecordId(phase, week, day, exercise, true);
                                String id = SearchOptions.getStaticPositionalWorkoutRecordId(phase, week, day, exercise);
                                if (workoutRecords.get(workoutRecordId) != null && !completedWorkoutPositions.contains(id)) {
                                    completedWorkoutPositions.remove(id);
                                    completedWorkoutPositions.add(id);
                                }
                                count++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes each unit setting under the literal key that setup reads back as a String.
     */
    public void saveUnits(Context ctx) {
        StorageUtils.storeObject(ctx, weightUnitsForExercise, "weightUnitsForExercise");
        StorageUtils.storeObject(ctx, weightUnitsForProfile, "weightUnitsForProfile");
        StorageUtils.storeObject(ctx, heightUnitsForProfile, "heightUnitsForProfile");
        StorageUtils.storeObject(ctx, heightUnitsForRecords, "heightUnitsForRecords");
        StorageUtils.storeObject(ctx, weightUnitsForRecords, "weightUnitsForRecords");
        StorageUtils.storeObject(ctx, weightUnitsForRecipes, "weightUnitsForRecipes");
    }

    /**
     * Adds or replaces one entry, then stores the whole map.
     */
    public void setCachedDay(Context ctx, String key, CachedWorkoutDay day) {
        cachedDays.put(key, day);
        StorageUtils.storeObject(ctx, (Serializable) cachedDays, CACHED_DAYS_KEY);
    }

    public Map<String, CachedWorkoutDay> getCachedDays() {
        return cachedDays;
    }

    public void setCachedWeek(Context ctx, String key, WorkoutWeek week) {
        cachedWeeks.put(key, week);
        StorageUtils.storeObject(ctx, (Serializable) cachedWeeks, CACHED_WEEKS_KEY);
    }

    public Map<String, WorkoutWeek> getCachedWeeks() {
        return cachedWeeks;
    }

    /**
     * Matches with startsWith on "-" + phaseId + "-", so for phaseId "7" an id "-7-3-1" is removed
     * while "-17-3-1" and "x-7-3" are kept; personal bests are left as they are.
     */
    public void resetPlan(Context ctx, String phaseId) {
        String containsString = "-" + phaseId + "-";
        List<String> completedWorkoutsClone = new ArrayList<>();
        List<String> completedWorkoutPositionsClone = new ArrayList<>();
        List<String> workoutRecordsClone = new ArrayList<>();
        for (String workout : completedWorkouts) {
            if (workout.startsWith(containsString)) {
                completedWorkoutsClone.add(workout);
            }
        }
        for (String workoutPositions : completedWorkoutPositions) {
            if (workoutPositions.startsWith(containsString)) {
                completedWorkoutPositionsClone.add(workoutPositions);
            }
        }
        // Keys are gathered into a list first and removed afterwards, since removing from the map
        // while iterating its keySet would throw.
        for (String workoutRecord : workoutRecords.keySet()) {
            if (workoutRecord.startsWith(containsString)) {
                workoutRecordsClone.add(workoutRecord);
            }
        }
        completedWorkouts.removeAll(completedWorkoutsClone);
        completedWorkoutPositions.removeAll(completedWorkoutPositionsClone);
        for (String recordsId : workoutRecordsClone) {
            workoutRecords.remove(recordsId);
        }
        StorageUtils.storeObject(ctx, (Serializable) workoutRecords, WORKOUT_RECORDS_KEY);
        StorageUtils.storeObject(ctx, (Serializable) completedWorkouts, COMPLETED_WORKOUTS_KEY);
        StorageUtils.storeObject(ctx, (Serializable) completedWorkoutPositions, COMPLETED_WORKOUT_POSITIONS_KEY);
    }

    public void saveShownQuote(Context ctx) {
        StorageUtils.storeObject(ctx, shownQuoteIndex, SHOWN_QUOTE_INDEX_KEY);
        StorageUtils.storeObject(ctx, shownQuoteDate, SHOWN_QUOTE_DATE_KEY);
    }

    public void setChosenCategory(Context ctx, WorkoutCategory chosenCategory) {
        this.chosenCategory = chosenCategory;
        StorageUtils.storeObject(ctx, chosenCategory, CHOSEN_CATEGORY_KEY);
    }

    public void setLastPurchaseToken(Context ctx, String token) {
        this.lastPurchaseToken = token;
        StorageUtils.storeObject(ctx, token, LAST_PURCHASE_TOKEN_KEY);
    }

    /**
     * Returns the first list whose date equals date; otherwise creates one, appends it and stores
     * all lists.
     */
    public ShoppingList getOrCreateShoppingList(Context ctx, String date) {
        for (ShoppingList list : shoppingLists) {
            if (list.getDate().equals(date)) {
                return list;
            }
        }
        ShoppingList list = new ShoppingList(date);
        shoppingLists.add(list);
        saveShoppingLists(ctx);
        return list;
    }

    /**
     * An existing entry is reordered with orderEntries before it is returned; a new entry is
     * stored locally without posting.
     */
    public QDQPlannerDiaryEntry getOrCreateQDQPlannerDiaryEntry(Context ctx, String date) {
        for (QDQPlannerDiaryEntry entry : qdqPlannerDiaries) {
            if (entry.getDate().equals(date)) {
                entry.orderEntries();
                return entry;
            }
        }
        QDQPlannerDiaryEntry entry = new QDQPlannerDiaryEntry(date);
        qdqPlannerDiaries.add(entry);
        saveQDQPlannerDiaries(ctx, false, null);
        return entry;
    }

    /**
     * The loop keeps the last entry with this date; only that one is removed, and newEntry is
     * appended at the end of the list.
     */
    public void replaceQDQPlannerDiaryEntry(Context ctx, String date, QDQPlannerDiaryEntry newEntry) {
        QDQPlannerDiaryEntry existingEntry = null;
        for (QDQPlannerDiaryEntry entry : qdqPlannerDiaries) {
            if (entry.getDate().equals(date)) {
                existingEntry = entry;
            }
        }
        if (existingEntry != null) {
            qdqPlannerDiaries.remove(existingEntry);
        }

        qdqPlannerDiaries.add(newEntry);
        saveQDQPlannerDiaries(ctx, false, null);
    }

    /**
     * Always stores locally; with post, the planner change date is set and stored before
     * postWorkoutPlanner runs, and the delegate is handed through to it.
     */
    public void saveQDQPlannerDiaries(Context ctx, boolean post, DataSyncManagerDelegate delegate) {
        StorageUtils.storeObject(ctx, (Serializable) qdqPlannerDiaries, QDQ_PLANNER_DIARIES_KEY);
        if (post) {
            DataSyncManager.getSharedInstance(ctx).workoutPlannerChanged = new Date();
            DataSyncManager.getSharedInstance(ctx).storeVersionsAndDates(ctx);
            DataSyncManager.getSharedInstance(ctx).postWorkoutPlanner(ctx, delegate);
        }
    }

    public void saveShoppingLists(Context ctx) {
        StorageUtils.storeObject(ctx, (Serializable) shoppingLists, SHOPPING_LISTS_KEY);
    }

    public List<EducationPost> getEducationPosts() {
        return educationPosts;
    }

    /**
     * Returns defaultValue when nothing is stored or the stored object is not an instance of
     * clazz, for example a stored Integer read with Boolean.class.
     */
    private <T> T getFromStorage(Context ctx, Class<T> clazz, String key, T defaultValue) {
        Object object = StorageUtils.retrieveObject(ctx, key);
        return (object != null && clazz.isInstance(object)) ? (T) object : defaultValue;
    }

    /**
     * Only the first element is type-checked; a stored empty list is returned as-is rather than
     * replaced by defaultValue.
     */
    private <T> List<T> getListFromStorage(Context ctx, Class<T> clazz, String key, List<T> defaultValue) {
        Object object = StorageUtils.retrieveObject(ctx, key);
        if (object != null && object instanceof List) {
            if (!((List) object).isEmpty()) {
                if (clazz.isInstance(((List) object).get(0))) {
                    return (List<T>) object;
                }
            } else {
                return (List<T>) object;
            }
        }
        return defaultValue;
    }

    public void setExpiry(Context ctx, Date expiryDate) {
        this.expiryDate = expiryDate;
        StorageUtils.storeObject(ctx, expiryDate, EXPIRY_DATE_KEY);
    }

    public Map<String, WorkoutRecord> getWorkoutRecords() {
        return workoutRecords;
    }

    public Map<String, WorkoutRecord> getPersonalBestRecords() {
        return personalBestRecords;
    }

    public Date getExpiry() {
        return expiryDate;
    }

    /**
     * A challenge replaces workoutRecordId with the challenge's id for this workout. The object
     * list moves the workout to the front; the id moves to the end. Without log, changes stay in
     * memory and are not stored; the watch-history post runs on its own flag.
     */
    public void completeRealtimeWorkout(final Context context, String workoutRecordId, RealTimeWorkout workout, ServerChallenge challenge, boolean log, boolean addToWatchHistory) {
        if (challenge != null) {
            workoutRecordId = challenge.getWorkoutId(workout);
        }
        if (workout != null) {
            completedWorkoutObjects.removeIf(value -> value.getId() != null && value.getId().equals(workout.getId()));
            completedWorkoutObjects.add(0, workout);
        }
        completedWorkouts.remove(workoutRecordId);
        completedWorkouts.add(workoutRecordId);
        if (log) {
            AchievementManager.getSharedInstance(context).trackKey(workoutRecordId);
            saveCompletedWorkouts(context);
        }
        if (addToWatchHistory) {
            DataSyncManager.getSharedInstance(context).postVideoWatchHistory(context, null);
        }
    }

    public void saveCompletedWorkouts(Context context) {
        StorageUtils.storeObject(context, (Serializable) completedWorkouts, COMPLETED_WORKOUTS_KEY);
        StorageUtils.storeObject(context, (Serializable) completedWorkoutObjects, COMPLETED_WORKOUT_OBJECTS_KEY);
    }

    /**
     * Remove then add keeps one copy of the id and moves it to the end before the list is stored.
     */
    public void completeDiaryEntry(Context ctx, String entryId) {
        completedDiaryEntries.remove(entryId);
        completedDiaryEntries.add(entryId);
        StorageUtils.storeObject(ctx, (Serializable) completedDiaryEntries, COMPLETED_DIARY_ENTRIES_KEY);
    }

    /**
     * Flips membership of the id, removing the first occurrence if present, and stores the list.
     */
    public void toggleRealtimeWorkout(Context ctx, String entryId) {
        if (completedWorkouts.contains(entryId)) {
            completedWorkouts.remove(entryId);
        } else {
            completedWorkouts.add(entryId);
        }
        StorageUtils.storeObject(ctx, (Serializable) completedWorkouts, COMPLETED_WORKOUTS_KEY);
    }

    public void setFirebaseToken(Context ctx, String firebaseToken) {
        this.firebaseToken = firebaseToken;
        StorageUtils.storeObject(ctx, firebaseToken, FIREBASE_TOKEN_KEY);
    }

    /**
     * The feed is replaced, stored and the DataManagerDelegate notified only when responseCode is
     * 1; otherwise the previous feed stays.
     */
    public void updateHomeFeed(Activity activity) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().getHomeFeed(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (results != null) {
                            List<RealTimeWorkout> rtws = new ArrayList<>();
                            int responseCode = results.optInt("responseCode");
                            if (responseCode == 1) {
                                {
                                    homeFeed = new HomeFeed(results);
                                    StorageUtils.storeObject(activity, homeFeed, HOME_FEED_KEY);
                                    if (activity instanceof DataManagerDelegate) {
                                        final DataManagerDelegate delegate = (DataManagerDelegate) activity;
                                        delegate.updated(DataManager.this);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        })).start();
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    /**
     * Replaces any photo already kept for userId and stores the whole map.
     */
    public void setProfilePhoto(Context ctx, String userId, Photo photo) {
        profilePhotos.put(userId, photo);
        storeProfilePhotos(ctx);
    }

    /**
     * Null when the user has no photo or the photo has no image.
     */
    public Bitmap getProfilePhoto(String userId) {
        Photo photo = profilePhotos.get(userId);
        if (photo != null && photo.getImage() != null) {
            return photo.getImage().bitmap;
        }
        return null;
    }

    public void storeProfilePhotos(Context ctx) {
        StorageUtils.storeObject(ctx, (Serializable) profilePhotos, PROFILE_PHOTOS_KEY);
    }

    public void storeCustomRecipes(Context ctx) {
        StorageUtils.storeObject(ctx, (Serializable) customRecipes, CUSTOM_RECIPES_KEY);
    }

    /**
     * This endpoint reports success under "code"; plans are replaced only when some were parsed,
     * and a DataManagerDelegate is notified whenever a response arrived.
     */
    public void updateOnDemandPlans(Activity activity) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().getOnDemandPlans(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (results != null) {
                            List<OnDemandPlan> onDemandPlans = new ArrayList<>();
                            int responseCode = results.optInt("code");
                            if (responseCode == 1) {
                                JSONArray array = results.optJSONArray("realtime_workout_plans");
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        JSONObject obj = array.getJSONObject(i);
                                        onDemandPlans.add(new OnDemandPlan(obj));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!onDemandPlans.isEmpty()) {
                                DataManager.this.onDemandPlans = onDemandPlans;
                                saveOnDemandPlans(activity);
                            }
                            if (activity instanceof DataManagerDelegate) {
                                final DataManagerDelegate delegate = (DataManagerDelegate) activity;
                                delegate.updated(DataManager.this);
                            }
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * Loads the full workout catalogue in one response: locations first, then categories with
     * their phases, then equipment and goals, then the derived positional records and the user's
     * chosen-plan copies. The DataManagerDelegate is notified whenever a response arrived.
     */
    public void updateWorkouts(Activity activity) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().getExercises(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (results != null) {
                            List<WorkoutCategory> cats = new ArrayList<>();
                            List<WorkoutPhase> phases = new ArrayList<>();
                            Map<String, IDNameObject> allLocations = new HashMap<>();
                            // Locations are indexed by id before categories are read, so each
                            // category can attach its locations by id.
                            JSONArray allLocationArray = results.optJSONArray("all_workout_locations");
                            if (allLocationArray != null) {
                                for (int i = 0; i < allLocationArray.length(); i++) {
                                    JSONObject json = allLocationArray.optJSONObject(i);
                                    if (json != null) {
                                        IDNameObject obj = new IDNameObject(json);
                                        allLocations.put(obj.id, obj);
                                    }
                                }
                            }
                            int responseCode = results.optInt("responseCode");
                            if (responseCode == 1) {
                                JSONArray array = null;
                                array = results.optJSONArray("categories");
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        JSONObject obj = array.getJSONObject(i);
                                        WorkoutCategory workoutCategory = new WorkoutCategory(obj);
                                        JSONArray locationIdsArray = obj.optJSONArray("workout_location_ids");
                                        if (locationIdsArray != null) {
                                            for (int j = 0; j < locationIdsArray.length(); j++) {
                                                // Location ids are read as ints and turned into
                                                // strings to match the map keys, for example 12
                                                // becomes "12".
                                                String locationId = "" + locationIdsArray.optInt(j);
                                                if (allLocations.get(locationId) != null) {
                                                    workoutCategory.workoutLocations.add(allLocations.get(locationId));
                                                }
                                            }
                                        }
                                        cats.add(workoutCategory);
                                        String categoryId = obj.optString("id");
                                        JSONArray goals = obj.optJSONArray("goal_ids");
                                        List<String> goalsList = new ArrayList<>();
                                        if (goals != null) {
                                            for (int j = 0; j < goals.length(); j++) {
                                                goalsList.add(goals.optString(j));
                                            }
                                        }
                                        boolean requiresGym = obj.optBoolean("requires_gym_equipment");
                                        // Phases are flattened across all categories, each tagged
                                        // with its category id, goal ids and gym flag.
                                        JSONArray phasesArray = obj.optJSONArray("phases");
                                        for (int j = 0; j < phasesArray.length(); j++) {
                                            JSONObject data = phasesArray.getJSONObject(j);
                                            phases.add(new WorkoutPhase(categoryId, goalsList, requiresGym, data));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                List<Equipment> allEquipment = new ArrayList<>();
                                JSONArray equipmentArray = results.optJSONArray("all_equipment");
                                for (int i = 0; i < equipmentArray.length(); i++) {
                                    try {
                                        JSONObject obj = equipmentArray.getJSONObject(i);
                                        allEquipment.add(new Equipment(obj));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Goes through the shared instance, which is this object, so
                                // equipment is replaced and stored at once.
                                DataManager.getSharedInstance(activity).setEquipment(activity, allEquipment);

                                List<Goal> allGoals = new ArrayList<>();
                                JSONArray goalsArray = results.optJSONArray("all_goals");
                                for (int i = 0; i < goalsArray.length(); i++) {
                                    try {
                                        JSONObject obj = goalsArray.getJSONObject(i);
                                        allGoals.add(new Goal(obj));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Inside the success branch, goals are replaced and stored even
                                // when none were parsed.
                                goals = allGoals;
                                saveGoals(activity);
                            }
                            if (!phases.isEmpty()) {
                                DataManager.this.phases = phases;
                                savePhases(activity);
                            }
                            // Categories are replaced only when some were parsed, and positional
                            // records are then rebuilt against the new catalogue.
                            if (!cats.isEmpty()) {
                                categories = cats;
                                saveCategories(activity);
                                convertWorkoutRecordsToPositionalRecords(activity);
                            }
                            updateYourPlans(activity);
                            if (activity instanceof DataManagerDelegate) {
                                final DataManagerDelegate delegate = (DataManagerDelegate) activity;
                                delegate.updated(DataManager.this);
                            }
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * For each chosen category with a matching id, copies instructions, name and banner from the
     * downloaded category while keeping the chosen copy's other fields, then stores the chosen
     * list.
     */
    private void updateYourPlans(Context context) {
        for (WorkoutCategory local : chosenCategories) {
            for (WorkoutCategory remote : categories) {
                if (local.id != null && local.id.equals(remote.id)) {
                    local.instructions = remote.instructions;
                    local.name = remote.name;
                    local.imageBanner = remote.imageBanner;
                }
            }
        }
        saveChosenCategories(context);
    }

    /**
     * Categories are replaced only when some were parsed; no activity is notified.
     */
    public void updateBlogPostCategories(Activity activity) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().getBlogPostCategories(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (results != null) {
                            List<IDNameObject> cats = new ArrayList<>();
                            int responseCode = results.optInt("responseCode");
                            if (responseCode == 1) {
                                JSONArray array = null;
                                array = results.optJSONArray("blog_categories");
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        JSONObject obj = array.getJSONObject(i);
                                        cats.add(new IDNameObject(obj));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!cats.isEmpty()) {
                                blogPostCategories = cats;
                                StorageUtils.storeObject(activity, (Serializable) blogPostCategories, BLOG_POST_CATEGORIES_KEY);
                            }
                        }
                    }
                });
            }
        })).start();
    }

    public void saveGoals(Context context) {
        StorageUtils.storeObject(context, (Serializable) goals, GOALS_KEY);
    }

    public void savePhases(Context context) {
        StorageUtils.storeObject(context, (Serializable) phases, PHASES_KEY);
    }

    public void saveCategories(Context context) {
        StorageUtils.storeObject(context, (Serializable) categories, CATEGORIES_KEY);
    }

    public void saveOnDemandPlans(Context context) {
        StorageUtils.storeObject(context, (Serializable) onDemandPlans, ON_DEMAND_PLANS_KEY);
    }

    /**
     * A null array leaves the current subscriptions; an empty array stores an empty list.
     */
    public void updatePlanSubscriptions(Context context, JSONArray array) {
        if (array != null) {
            List<PlanSubscription> subscriptions = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                subscriptions.add(new PlanSubscription(array.optJSONObject(i)));
            }
            planSubscriptions = subscriptions;
            StorageUtils.storeObject(context, (Serializable) subscriptions, PLAN_SUBSCRIPTIONS_KEY);
        }
    }

    /**
     * Remove then add keeps one copy of the id and moves it to the end.
     */
    public void completeRecipe(Context ctx, String entryId) {
        completedRecipes.remove(entryId);
        completedRecipes.add(entryId);
        StorageUtils.storeObject(ctx, (Serializable) completedRecipes, COMPLETED_RECIPES_KEY);
    }

    /**
     * Returns the first diary with this date; a new one is appended and stored without posting.
     */
    public FoodDiaryEntry getOrCreateFoodDiary(Context ctx, String date) {
        for (FoodDiaryEntry entry : foodDiaries) {
            if (entry.getDate().equals(date)) {
                return entry;
            }
        }
        FoodDiaryEntry entry = new FoodDiaryEntry(date);
        foodDiaries.add(entry);
        saveFoodDiaries(ctx, false, null);
        return entry;
    }

    /**
     * Same replace rule as for planner entries: the last matching diary is removed and newEntry is
     * appended at the end.
     */
    public void replaceFoodDiary(Context ctx, String date, FoodDiaryEntry newEntry) {
        FoodDiaryEntry existingEntry = null;
        for (FoodDiaryEntry entry : foodDiaries) {
            if (entry.getDate().equals(date)) {
                existingEntry = entry;
            }
        }
        if (existingEntry != null) {
            foodDiaries.remove(existingEntry);
        }

        foodDiaries.add(newEntry);
        saveFoodDiaries(ctx, false, null);
    }

    /**
     * Shorthand that always posts the meal planner after storing.
     */
    public void saveFoodDiaries(Context ctx, DataSyncManagerDelegate delegate) {
        saveFoodDiaries(ctx, true, delegate);
    }

    /**
     * With post, the meal-planner change date is set and stored before postMealPlanner runs.
     */
    public void saveFoodDiaries(Context ctx, boolean post, DataSyncManagerDelegate delegate) {
        StorageUtils.storeObject(ctx, (Serializable) foodDiaries, FOOD_DIARIES_KEY);
        if (post) {
            DataSyncManager.getSharedInstance(ctx).mealPlannerChanged = new Date();
            DataSyncManager.getSharedInstance(ctx).storeVersionsAndDates(ctx);
            DataSyncManager.getSharedInstance(ctx).postMealPlanner(ctx, delegate);
        }
    }

    public void saveJournalEntries(Context ctx) {
        StorageUtils.storeObject(ctx, (Serializable) journalEntries, JOURNAL_ENTRIES_KEY);
    }

    public void addPhoto(Context ctx, Photo photo) {
        photos.add(photo);
        StorageUtils.storeObject(ctx, (Serializable) photos, PHOTOS_KEY);
    }

    public void storePhotos(Context ctx) {
        StorageUtils.storeObject(ctx, (Serializable) photos, PHOTOS_KEY);
    }

    /**
     * Removes the first photo equal to the given one, then stores the list.
     */
    public void deletePhoto(Context ctx, Photo photo) {
        photos.remove(photo);
        StorageUtils.storeObject(ctx, (Serializable) photos, PHOTOS_KEY);
    }

    /**
     * Ids are compared ignoring case; a match at the found index is removed, otherwise the recipe
     * is appended, and the list is stored either way.
     */
    public void toggleFavouriteRecipe(Context ctx, Recipe recipe) {
        int index = -1;
        for (int i = 0; i < favouriteRecipes.size(); i++) {
            if (favouriteRecipes.get(i).getId().equalsIgnoreCase(recipe.getId())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            favouriteRecipes.add(recipe);
        } else {
            favouriteRecipes.remove(index);
        }
        StorageUtils.storeObject(ctx, (Serializable) favouriteRecipes, FAVOURITE_RECIPES_KEY);
    }

    /**
     * Same toggle as toggleFavouriteRecipe, applied to realtime workouts.
     */
    public void toggleFavouriteRealtimeWorkout(Context ctx, RealTimeWorkout rtw) {
        int index = -1;
        for (int i = 0; i < favouriteRealtimeWorkouts.size(); i++) {
            if (favouriteRealtimeWorkouts.get(i).getId().equalsIgnoreCase(rtw.getId())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            favouriteRealtimeWorkouts.add(rtw);
        } else {
            favouriteRealtimeWorkouts.remove(index);
        }
        StorageUtils.storeObject(ctx, (Serializable) favouriteRealtimeWorkouts, FAVOURITE_REALTIME_WORKOUTS_KEY);
    }

    /**
     * The old record is kept only when the new one is empty, the old one is not, and both hold the
     * same number of records; for example three filled sets stay when three empty sets arrive, but
     * four empty sets replace them.
     */
    public void setNewExerciseRecord(String workoutRecordId, WorkoutRecord newRecord) {
        WorkoutRecord oldRecord = workoutRecords.get(workoutRecordId);
        if (oldRecord != null && newRecord.isEmpty() &&
                !oldRecord.isEmpty() && oldRecord.getRecords().size() == newRecord.getRecords().size()) {
            // keep the existing record rather than overwrite it with an empty one
        } else {
            workoutRecords.put(workoutRecordId, newRecord);
        }
    }

    /**
     * Case-insensitive id match, the same rule toggleFavouriteRecipe uses.
     */
    public boolean isFavouriteRecipe(Recipe recipe) {
        for (int i = 0; i < favouriteRecipes.size(); i++) {
            if (favouriteRecipes.get(i).getId().equalsIgnoreCase(recipe.getId())) {
                return true;
            }
        }
        return false;
    }

    public boolean isFavouriteRealtimeWorkout(RealTimeWorkout rtw) {
        for (int i = 0; i < favouriteRealtimeWorkouts.size(); i++) {
            if (favouriteRealtimeWorkouts.get(i).getId().equalsIgnoreCase(rtw.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the exercise under uniqueId and marks positionalId as completed, moving it to the
     * end of the list. It also cancels any pending delete for uniqueId and folds the record into
     * two personal bests: one per uniqueId and one per exercise id, where the exercise id is the
     * segment before the last dash (the last segment is the position). The first record for a key seeds its best with record.deepCopy().
     */
    public void addWorkoutRecord(Context ctx, WorkoutRecord record, String uniqueId, String positionalId, boolean post) {
        String exerciseUniqueId = getExerciseIdFromWorkoutId(removeExerciseIdFromWorkoutId(uniqueId));
        // The shared instance is this object, so the record lands in this map under
        // setNewExerciseRecord's keep rule.
        DataManager.getSharedInstance(ctx).setNewExerciseRecord(uniqueId, record);
        completedWorkoutPositions.remove(positionalId);
        completedWorkoutPositions.add(positionalId);
        workoutRecordsToDelete.remove(uniqueId);
        WorkoutRecord savePb = personalBestRecords.get(uniqueId);
        if (savePb != null) {
            personalBestRecords.put(uniqueId, WorkoutSetRecord.getPersonalBestWorkoutRecord(savePb, record));
        } else {
            personalBestRecords.put(uniqueId, record.deepCopy());
        }
        savePb = personalBestForExerciseRecords.get(exerciseUniqueId);
        if (savePb != null) {
            personalBestForExerciseRecords.put(exerciseUniqueId, WorkoutSetRecord.getPersonalBestWorkoutRecord(savePb, record));
        } else {
            personalBestForExerciseRecords.put(exerciseUniqueId, record.deepCopy());
        }
        // Saved and optionally posted before the completed-days count is refreshed.
        saveWorkoutRecords(ctx, post);
        calculateWorkoutRecordDaysCompleted();
    }

    public WorkoutRecord getWorkoutRecord(String uniqueId) {
        return workoutRecords.get(uniqueId);
    }

    /**
     * Writes the record map, the position list and both personal-best maps together; with post,
     * the records are then sent to the server.
     */
    public void saveWorkoutRecords(Context ctx, boolean post) {
        StorageUtils.storeObject(ctx, (Serializable) workoutRecords, WORKOUT_RECORDS_KEY);
        StorageUtils.storeObject(ctx, (Serializable) completedWorkoutPositions, COMPLETED_WORKOUT_POSITIONS_KEY);
        StorageUtils.storeObject(ctx, (Serializable) personalBestRecords, PERSONAL_BEST_RECORDS_KEY);
        StorageUtils.storeObject(ctx, (Serializable) personalBestForExerciseRecords, PERSONAL_BEST_FOR_EXERCISE_RECORDS_KEY);
        if (post) {
            DataSyncManager.getSharedInstance(ctx).postWorkoutRecords(ctx, null);
        }
    }

    /**
     * Queues the id once and stores null under it instead of removing the key; the position is
     * dropped and personal bests are left unchanged.
     */
    public void addWorkoutRecordToDelete(Context ctx, String uniqueId, String positionalId, boolean post) {
        if (!workoutRecordsToDelete.contains(uniqueId)) {
            workoutRecordsToDelete.add(uniqueId);
        }
        workoutRecords.put(uniqueId, null);
        completedWorkoutPositions.remove(positionalId);
        // The delete list is stored and optionally posted first; the records are then stored
        // without posting.
        saveWorkoutRecordsToDelete(ctx, post);
        saveWorkoutRecords(ctx, false);
    }

    public void saveWorkoutRecordsToDelete(Context ctx, boolean post) {
        StorageUtils.storeObject(ctx, (Serializable) workoutRecordsToDelete, WORKOUT_RECORDS_TO_DELETE_KEY);
        if (post) {
            DataSyncManager.getSharedInstance(ctx).postWorkoutRecordsToDelete(ctx, null);
        }
    }

    public void saveCompletedWorkoutPositions(Context ctx) {
        StorageUtils.storeObject(ctx, (Serializable) completedWorkoutPositions, COMPLETED_WORKOUT_POSITIONS_KEY);
    }
}
