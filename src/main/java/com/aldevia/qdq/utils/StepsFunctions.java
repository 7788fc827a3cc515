/*
 * Supplies the step-specific parts of a Health Connect query: the record class, how a read record
 * is written into JSON, and aggregate requests that total the steps for each time bucket.
 */
package com.aldevia.qdq.utils;

import androidx.health.connect.client.aggregate.AggregateMetric;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.request.AggregateGroupByDurationRequest;
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.time.Duration;
import java.time.Period;
import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The steps-specific parts of HealthConnectManager's queries.
 */
public class StepsFunctions {

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private StepsFunctions() {
    }

    public static KClass<? extends Record> dataTypeToClass() {
        // The Health Connect API takes Kotlin classes, so the Java class is converted here.
        return JvmClassMappingKt.getKotlinClass(StepsRecord.class);
    }

    /**
     * Writes the record's step count as "value".
     */
    public static void populateFromQuery(Record record, JSONObject obj) throws JSONException {
        // The record must be a StepsRecord, or the cast fails; the step count goes in as a long.
        obj.put("value", ((StepsRecord) record).getCount());
    }

    public static AggregateGroupByPeriodRequest prepareAggregateGroupByPeriodRequest(TimeRangeFilter timeRangeFilter, Period period, Set<DataOrigin> dataOriginFilter) {
        Set<AggregateMetric<?>> metrics = new HashSet<>();
        // COUNT_TOTAL is the only metric, so each bucket in the result carries one step total.
        metrics.add(StepsRecord.COUNT_TOTAL);
        // Period buckets follow the calendar, for example one bucket per day.
        return new AggregateGroupByPeriodRequest(metrics, timeRangeFilter, period, dataOriginFilter);
    }

    public static AggregateGroupByDurationRequest prepareAggregateGroupByDurationRequest(TimeRangeFilter timeRangeFilter, Duration duration, Set<DataOrigin> dataOriginFilter) {
        Set<AggregateMetric<?>> metrics = new HashSet<>();
        metrics.add(StepsRecord.COUNT_TOTAL);
        // Duration buckets have a fixed length, for example one bucket per hour.
        return new AggregateGroupByDurationRequest(metrics, timeRangeFilter, duration, dataOriginFilter);
    }
}
