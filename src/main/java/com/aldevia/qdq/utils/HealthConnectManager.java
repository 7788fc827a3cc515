/*
 * Wraps the Health Connect client for the app. It checks whether the SDK is available, opens the
 * store or settings screens, and checks the steps read permission. Once that permission is
 * granted, it reads step records into JSON to fill weeklyCount and dailyCount. The Context
 * overload of checkAuthorizationAndCheckSteps has to run first, since it lazily creates the client
 * that the permission checks and queries read from. Record reads and bucketed aggregates both go
 * through runBlocking, so they hold the calling thread until Health Connect answers, and their
 * caught failures come back as null.
 */
package com.aldevia.qdq.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.aggregate.AggregateMetric;
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration;
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord;
import androidx.health.connect.client.records.BasalMetabolicRateRecord;
import androidx.health.connect.client.records.BodyFatRecord;
import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Device;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.request.AggregateGroupByDurationRequest;
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import kotlinx.coroutines.BuildersKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthConnectManager {
    public static final String TAG = "HealthConnectManager";

    /**
     * Created on first use by getSharedInstance and returned from then on.
     */
    private static HealthConnectManager sharedInstance;
    /**
     * Stays null until the Context overload of checkAuthorizationAndCheckSteps runs.
     * hasPermissions reports false while it is null, and query and queryAggregated dereference it,
     * so they need it set first.
     */
    private HealthConnectClient healthConnectClient;

    /**
     * Steps summed over the weekly window. It is -1 when the last check found no records, when its
     * query failed, or before any check has run.
     */
    public int weeklyCount = -1;
    /**
     * Same as weeklyCount, but for the window that starts one day before now.
     */
    public int dailyCount = -1;

    /**
     * Keeps nothing from the context; the client is created later from the context given to
     * checkAuthorizationAndCheckSteps.
     */
    public HealthConnectManager(Context mContext) {}

    /**
     * Only the first call's context reaches the constructor; later calls return the stored
     * instance whatever context they pass.
     */
    public static HealthConnectManager getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new HealthConnectManager(context);
        }
        return sharedInstance;
    }

    /**
     * True for any status other than SDK_UNAVAILABLE and SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED,
     * so the provider must be installed and need no update.
     */
    public boolean isAvailable(Context context) {
        int availabilityStatus = HealthConnectClient.getSdkStatus(context);
        if (availabilityStatus == HealthConnectClient.SDK_UNAVAILABLE) {
            return false;
        }
        return availabilityStatus != HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED;
    }


    /**
     * Opens the Play Store listing for the Health Connect app and passes the caller's package name
     * as an extra. startActivity throws ActivityNotFoundException if no activity handles the
     * intent.
     */
    public void getHealthConnectFromStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.android.vending");
        intent.setData(Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"));
        intent.putExtra("overlay", true);
        intent.putExtra("callerId", context.getPackageName());
        context.startActivity(intent);
    }

    public void launchPrivacyPolicy(BaseActivity activity) {
        activity.startActivity(new Intent(activity, QDQHomeActivity.class));
    }

    /**
     * Opens the Health Connect settings screen through its action string; the activity argument
     * only supplies startActivity.
     */
    public void openHealthSettings(BaseActivity activity) {
        activity.startActivity(new Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"));
    }

    /**
     * Maps a type name, compared without case, to the record class to read. Names it does not
     * list, "distance" among them, give null.
     */
    private KClass<? extends Record> dataTypeNameToClass(String dataTypeName) {
        if (dataTypeName.equalsIgnoreCase("steps")) {
            return StepsFunctions.dataTypeToClass();
        }
        if (dataTypeName.equalsIgnoreCase("fat_percentage")) {
            return JvmClassMappingKt.getKotlinClass(BodyFatRecord.class);
        }
        if (dataTypeName.equalsIgnoreCase("activity")) {
            return JvmClassMappingKt.getKotlinClass(ExerciseSessionRecord.class);
        }
        if (dataTypeName.equalsIgnoreCase("calories")) {
            return JvmClassMappingKt.getKotlinClass(TotalCaloriesBurnedRecord.class);
        }
        if (dataTypeName.equalsIgnoreCase("calories.active")) {
            return JvmClassMappingKt.getKotlinClass(ActiveCaloriesBurnedRecord.class);
        }
        if (dataTypeName.equalsIgnoreCase("calories.basal")) {
            return JvmClassMappingKt.getKotlinClass(BasalMetabolicRateRecord.class);
        }
        return null;
    }

    /**
     * Creates the client once from the context, then runs the permission check. askPermissions
     * decides whether a missing steps permission opens the system request through
     * permissionsLauncher.
     */
    public void checkAuthorizationAndCheckSteps(Context context, ActivityResultLauncher<Set<String>> permissionsLauncher, boolean askPermissions) {
        if (healthConnectClient == null) {
            healthConnectClient = HealthConnectClient.getOrCreate(context);
        }
        checkAuthorizationAndCheckSteps(permissionsLauncher, askPermissions);
    }

    /**
     * Blocks the calling thread in runBlocking until the granted set arrives, then checks only the
     * steps read permission. An interrupt prints its trace and yields false.
     */
    public boolean hasPermissions() {
        if (healthConnectClient == null) {
            return false;
        }

        try {
            Set<String> grantedPermissions = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (coroutineScope, continuation) -> healthConnectClient.getPermissionController().getGrantedPermissions(continuation));

            return grantedPermissions.contains(HealthPermission.getReadPermission(dataTypeNameToClass("steps")));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }



    /**
     * Calls the suspending getGrantedPermissions from Java by handing it a hand-built
     * continuation. The call either returns COROUTINE_SUSPENDED and answers later through
     * resumeWith below, or returns the set at once, which the check after the try handles.
     */
    public void hasPermissions(Continuation<Boolean> continuation) {
        // Without a client there is nothing to ask, so the caller gets false at once.
        if (healthConnectClient == null) {
            continuation.resumeWith(false);
            return;
        }

        Object direct;
        try {
            // Check whether the steps read permission is granted
            direct = healthConnectClient.getPermissionController().getGrantedPermissions(new Continuation<Set<String>>() {
                @NonNull
                @Override
                public CoroutineContext getContext() {
                    return EmptyCoroutineContext.INSTANCE;
                }

                // result may be the set or a failure wrapper; anything that is not a Set resumes
                // the caller with false.
                @Override
                public void resumeWith(@NonNull Object result) {


                    String requestReadActivityAccess = HealthPermission.getReadPermission(dataTypeNameToClass("steps"));
                    if (result instanceof Set) {
                        continuation.resumeWith(((Set) result).contains(requestReadActivityAccess));
                    } else {
                        continuation.resumeWith(false);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Null is not COROUTINE_SUSPENDED, so a thrown call falls to the check below and
            // resumes the caller with false.
            direct = null;
        }
        // An answer given without suspending, or a failed call, resumes the caller here.
        if (direct != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            continuation.resumeWith(direct instanceof Set && ((Set) direct).contains(HealthPermission.getReadPermission(dataTypeNameToClass("steps"))));
        }
    }

    /**
     * Turns the continuation-based permission check back into a plain boolean, counting any
     * non-Boolean result as false, and hands it to the three-argument overload.
     */
    private void checkAuthorizationAndCheckSteps(ActivityResultLauncher<Set<String>> permissionsLauncher, boolean askPermissions) {
        // Check for permissions and then perform the necessary actions
        hasPermissions(new Continuation<Boolean>() {
            @NonNull
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(@NonNull Object result) {
                boolean hasPermission = false;
                if (result instanceof Boolean) {
                    hasPermission = (Boolean) result;
                }
                checkAuthorizationAndCheckSteps(permissionsLauncher, askPermissions, hasPermission);
            }
        });
    }

    /**
     * The branch is chosen by calling the blocking hasPermissions(). Without permission it
     * launches the request, and only when askPermissions is set; in that case weeklyCount and
     * dailyCount are left as they were.
     */
    private void checkAuthorizationAndCheckSteps(ActivityResultLauncher<Set<String>> permissionsLauncher, boolean askPermissions, boolean hasPermissions) {
        if (!hasPermissions()) {
            if (askPermissions) {
                //run our minimal permissions flow
                Set<String> minimalPermissions = new HashSet<>();
                // Asks only for reading steps, the one permission the hasPermissions checks look
                // for.
                minimalPermissions.add(HealthPermission.getReadPermission(dataTypeNameToClass("steps")));

                permissionsLauncher.launch(minimalPermissions);
            }
        } else {
            // Create start time
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());

            // Get today date and time
            long currentTime = calendar.getTimeInMillis();

            // Yesterday
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            long yesterday = calendar.getTimeInMillis();

            // Get a week before
            calendar.add(Calendar.DAY_OF_YEAR, -7);
            // The calendar already sits at yesterday, so this lands eight days before now. For
            // example, Friday 10:00 gives a start of Thursday 10:00 in the week before.
            long weekBefore = calendar.getTimeInMillis();

            // Start query
            JSONArray queryResultsArray = query(weekBefore, currentTime, "steps", 10000, true);
            // Both windows end at the same current time, and each reads up to 10000 records,
            // oldest first.
            JSONArray dailyCountArray = query(yesterday, currentTime, "steps", 10000, true);
            // Reset before summing, so a null or empty result leaves -1 instead of a stale total.
            weeklyCount = -1;
            dailyCount = -1;


            if (queryResultsArray != null && queryResultsArray.length() > 0) {
                weeklyCount = 0;

                for (int i = 0; i < queryResultsArray.length(); i++) {
                    JSONObject jsonObject = queryResultsArray.optJSONObject(i);
                    if (jsonObject != null) {
                        // optInt gives 0 for a record without a numeric "value", so such records
                        // add nothing.
                        weeklyCount += jsonObject.optInt("value", 0);
                    }
                }
            }

            if (dailyCountArray != null && dailyCountArray.length() > 0) {
                dailyCount = 0;

                for (int i = 0; i < dailyCountArray.length(); i++) {
                    JSONObject jsonObject = dailyCountArray.optJSONObject(i);
                    if (jsonObject != null) {
                        dailyCount += jsonObject.optInt("value", 0);
                    }
                }
            }
        }
    }

    /**
     * Copies record metadata into obj: the id, a device label, the source package and a
     * recording-method name. Absent parts are skipped, but entryMethod is always written.
     */
    private static void populateFromMeta(JSONObject obj, Metadata meta) throws JSONException {
        String recordId = meta.getId();
        if (recordId != null) {
            obj.put("id", recordId);
        }

        Device device = meta.getDevice();
        if (device != null) {
            String manu = device.getManufacturer();
            String model = device.getModel();

            if (manu != null || model != null) {
                // Joins whichever parts exist: manufacturer "X" with model "Y" gives "X Y", and a
                // missing manufacturer gives just "Y".
                obj.put("sourceDevice", manu == null ? model : model == null ? manu : manu + " " + model);
            }
        }
        DataOrigin origin = meta.getDataOrigin();
        if (origin != null) {
            // exposes which app this data originated from
            obj.put("sourceBundleId", origin.getPackageName());
        }

        // Exposes whether this originated from an manual entry or a sensor
        int method = meta.getRecordingMethod();
        String recordingMethod;

        switch (method) {
            case Metadata.RECORDING_METHOD_ACTIVELY_RECORDED:
                recordingMethod = "actively_recorded";
                break;
            case Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED:
                recordingMethod = "automatically_recorded";
                break;
            case Metadata.RECORDING_METHOD_MANUAL_ENTRY:
                recordingMethod = "manual_entry";
                break;
            // Any recording method other than the three named ones is labelled "unknown".
            default:
                recordingMethod = "unknown";
        }
        obj.put("entryMethod", recordingMethod);
    }

    /**
     * Reads raw records of one type between two epoch-millisecond times and blocks until Health
     * Connect replies, turning each record into a JSON object. Returns null on a JSON or interrupt
     * failure; other exceptions reach the caller. The null page token asks for the first page of
     * at most limit records, and no later page is requested.
     */
    private JSONArray query(long startTime, long endTime, String dataTypeName, int limit, boolean ascending) {
        try {
            final TimeRangeFilter filter = TimeRangeFilter.between(Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTime));
            // Left empty, so the request names no source apps.
            Set<DataOrigin> dataOriginFilter = new HashSet<>();
            KClass<? extends Record> dataType = dataTypeNameToClass(dataTypeName);
            ReadRecordsRequest request = new ReadRecordsRequest<>(dataType, filter, dataOriginFilter, ascending, limit, null);

            ReadRecordsResponse response = BuildersKt.runBlocking(
                    EmptyCoroutineContext.INSTANCE,
                    (scope2, continuation) -> healthConnectClient.readRecords(request, continuation));

            Log.d(TAG, "Data query successful");

            JSONArray records = new JSONArray();

            // Iterate through all the records
            for (Object rawRecord : response.getRecords()) {
                // Items that are not Records are logged and left out, so the array can be shorter
                // than the response.
                if (rawRecord instanceof Record) {
                    Record record = (Record) rawRecord;
                    JSONObject obj = new JSONObject();
                    populateFromMeta(obj, record.getMetadata());

                    // Only step records get type-specific fields from StepsFunctions; other
                    // records carry metadata alone.
                    if (record instanceof StepsRecord) {
                        StepsFunctions.populateFromQuery(record, obj);
                    }
                    records.put(obj);
                } else {
                    Log.e(TAG, "Unrecognized type for record " + rawRecord.getClass());
                }
            }

            return records;
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse query object", e);
        } catch (InterruptedException e) {
            Log.e(TAG, "Thread interrupted", e);
        }

        return null;
    }

    /**
     * Totals one type over aligned calendar buckets between two epoch-millisecond times. It
     * returns one JSON object per bucket, holding the bucket's start and end in epoch
     * milliseconds. Returns null for a blank or unknown bucket, an unknown type, or a JSON or
     * interrupt failure.
     */
    private JSONArray queryAggregated(String dataTypeName, String bucket, long startTime, long endTime) {
        try {
            Set<DataOrigin> dataOriginFilter = new HashSet<>();

            if (!UserInterfaceUtils.isNotBlank(bucket)) {
                return null;
            }

            // Both ends are read in the device's default zone, so bucket edges follow local
            // midnights and local week, month and year starts.
            ZonedDateTime startTimeZoned = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTime), ZoneId.systemDefault());
            LocalDateTime endTimeZoned = LocalDateTime.from(ZonedDateTime.ofInstant(Instant.ofEpochMilli(endTime), ZoneId.systemDefault()));
            LocalDateTime startDateTime;


            if (bucket.equalsIgnoreCase("day")) {
                startDateTime = LocalDateTime.of(startTimeZoned.getYear(), startTimeZoned.getMonth(), startTimeZoned.getDayOfMonth(), 0, 0, 0, 0);
            } else if (bucket.equalsIgnoreCase("week")) {
                DayOfWeek firstDayInWeek = DayOfWeek.MONDAY;

                startDateTime = LocalDateTime.of(startTimeZoned.getYear(), startTimeZoned.getMonth(), startTimeZoned.getDayOfMonth(), 0, 0, 0, 0);
                // previousOrSame pulls the start back to Monday 00:00; for example, a start on
                // Wednesday 14:30 becomes the Monday of that week. A Monday start keeps its day.
                startDateTime = startDateTime.with(TemporalAdjusters.previousOrSame(firstDayInWeek));
            } else if (bucket.equalsIgnoreCase("month")) {
                // Month and year buckets start at midnight on the first day of the month or year.
                startDateTime = LocalDateTime.of(startTimeZoned.getYear(), startTimeZoned.getMonth(), 1, 0, 0, 0, 0);
            } else if (bucket.equalsIgnoreCase("year")) {
                startDateTime = LocalDateTime.of(startTimeZoned.getYear(), 1, 1, 0, 0, 0, 0);
            } else if (bucket.equalsIgnoreCase("hour")) {
                startDateTime = LocalDateTime.of(startTimeZoned.getYear(), startTimeZoned.getMonth(), startTimeZoned.getDayOfMonth(), startTimeZoned.getHour(), 0, 0, 0);
            } else {
                return null; // Unknown bucket type
            }

            // Uses the local date-time form of the filter, matching the local start computed
            // above.
            TimeRangeFilter timeRangeFilter = TimeRangeFilter.between(startDateTime, endTimeZoned);

            Duration length = null;
            Period yearPeriod = null;

            // Hour buckets use a fixed Duration and go through duration grouping. Every other
            // bucket uses a calendar Period, whose days and months can differ in length.
            if (bucket.equalsIgnoreCase("hour")) {
                length = Duration.ofHours(1);
            } else if (bucket.equalsIgnoreCase("day")) {
                yearPeriod = Period.ofDays(1);
            } else if (bucket.equalsIgnoreCase("week")) {
                yearPeriod = Period.ofWeeks(1);
            } else if (bucket.equalsIgnoreCase("month")) {
                yearPeriod = Period.ofMonths(1);
            } else if (bucket.equalsIgnoreCase("year")) {
                yearPeriod = Period.ofYears(1);
            } else {
                // Not reached, since the first chain has already returned for unknown buckets.
                return null; // Unknown bucket type
            }

            if (yearPeriod != null) {
                AggregateGroupByPeriodRequest request;

                // Each supported type asks for one total metric; steps delegate building the
                // request to StepsFunctions.
                if (dataTypeName.equalsIgnoreCase("steps")) {
                    request = StepsFunctions.prepareAggregateGroupByPeriodRequest(timeRangeFilter, yearPeriod, dataOriginFilter);
                } else if (dataTypeName.equalsIgnoreCase("activity")) {
                    Set<AggregateMetric<?>> metrics = new HashSet<>();
                    metrics.add(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL);
                    request = new AggregateGroupByPeriodRequest(metrics, timeRangeFilter, yearPeriod, dataOriginFilter);
                } else if (dataTypeName.equalsIgnoreCase("calories")) {
                    Set<AggregateMetric<?>> metrics = new HashSet<>();
                    metrics.add(TotalCaloriesBurnedRecord.ENERGY_TOTAL);
                    request = new AggregateGroupByPeriodRequest(metrics, timeRangeFilter, yearPeriod, dataOriginFilter);
                } else if (dataTypeName.equalsIgnoreCase("calories.active")) {
                    Set<AggregateMetric<?>> metrics = new HashSet<>();
                    metrics.add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL);
                    request = new AggregateGroupByPeriodRequest(metrics, timeRangeFilter, yearPeriod, dataOriginFilter);
                } else if (dataTypeName.equalsIgnoreCase("calories.basal")) {
                    Set<AggregateMetric<?>> metrics = new HashSet<>();
                    metrics.add(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL);
                    request = new AggregateGroupByPeriodRequest(metrics, timeRangeFilter, yearPeriod, dataOriginFilter);
                } else if (dataTypeName.equalsIgnoreCase("distance")) {
                    Set<AggregateMetric<?>> metrics = new HashSet<>();
                    metrics.add(DistanceRecord.DISTANCE_TOTAL);
                    request = new AggregateGroupByPeriodRequest(metrics, timeRangeFilter, yearPeriod, dataOriginFilter);
                } else {
                    return null; // Handle unknown data type
                }


                // Blocks the calling thread until the grouped totals arrive.
                List<AggregationResultGroupedByPeriod> groupresults = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (coroutineScope, continuation) -> healthConnectClient.aggregateGroupByPeriod(request, continuation));

                // Generate the JSONArray here
                Log.d(TAG, "Got data from query aggregated");

                JSONArray jsonArray = new JSONArray();
                for (AggregationResultGroupedByPeriod groupedByPeriod : groupresults) {
                    JSONObject obj = new JSONObject();

                    // Period buckets come back as local date-times and are turned into epoch
                    // milliseconds in the default zone.
                    long startEpochMilli = groupedByPeriod.getStartTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    long endEpochMilli = groupedByPeriod.getEndTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

                    obj.put("startDate", startEpochMilli);
                    obj.put("endDate", endEpochMilli);

                    jsonArray.put(obj);
                }
                return jsonArray;


            } else {
                // The hour path; length is set here because only "hour" leaves yearPeriod null.
                AggregateGroupByDurationRequest durationRequest;

                if (dataTypeName.equalsIgnoreCase("steps")) {
                    durationRequest = StepsFunctions.prepareAggregateGroupByDurationRequest(timeRangeFilter, length, dataOriginFilter);
                } else if (dataTypeName.equalsIgnoreCase("activity")) {
                    Set<AggregateMetric<?>> metrics = new HashSet<>();
                    metrics.add(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL);
                    durationRequest = new AggregateGroupByDurationRequest(metrics, timeRangeFilter, length, dataOriginFilter);
                } else if (dataTypeName.equalsIgnoreCase("calories")) {
                    Set<AggregateMetric<?>> metrics = new HashSet<>();
                    metrics.add(TotalCaloriesBurnedRecord.ENERGY_TOTAL);
                    durationRequest = new AggregateGroupByDurationRequest(metrics, timeRangeFilter, length, dataOriginFilter);
                } else if (dataTypeName.equalsIgnoreCase("calories.active")) {
                    Set<AggregateMetric<?>> metrics = new HashSet<>();
                    metrics.add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL);
                    durationRequest = new AggregateGroupByDurationRequest(metrics, timeRangeFilter, length, dataOriginFilter);
                } else if (dataTypeName.equalsIgnoreCase("calories.basal")) {
                    Set<AggregateMetric<?>> metrics = new HashSet<>();
                    metrics.add(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL);
                    durationRequest = new AggregateGroupByDurationRequest(metrics, timeRangeFilter, length, dataOriginFilter);
                } else if (dataTypeName.equalsIgnoreCase("distance")) {
                    Set<AggregateMetric<?>> metrics = new HashSet<>();
                    metrics.add(DistanceRecord.DISTANCE_TOTAL);
                    durationRequest = new AggregateGroupByDurationRequest(metrics, timeRangeFilter, length, dataOriginFilter);
                } else {
                    // error unknown data type
                    return null;
                }

                List<AggregationResultGroupedByDuration> results = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (coroutineScope, continuation1) ->
                        healthConnectClient.aggregateGroupByDuration(durationRequest, continuation1));
                JSONArray entries = new JSONArray();
                for (AggregationResultGroupedByDuration aggregateGroupByDurationResponse : results) {
                    JSONObject obj = new JSONObject();
                    // Duration buckets carry Instants, so passing them through the default zone
                    // leaves the instant unchanged.
                    long startEpochMilli = aggregateGroupByDurationResponse.getStartTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    long endEpochMilli = aggregateGroupByDurationResponse.getEndTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    obj.put("startDate", startEpochMilli);
                    obj.put("endDate", endEpochMilli);
                    entries.put(obj);
                }

                return entries;
            }
        } catch (JSONException e) {
            // JSON and interrupt failures print a trace and fall through to the null return.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
