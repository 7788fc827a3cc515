/*
 * Holds the selected category, programme, week and day, and derives record ids, titles, images and
 * subtitles from them. In an id, programme adds its categoryId and its own id, and week and day
 * add theirs only when every level above is set. Exercise ids or positions go on the end. The
 * static methods repeat the same scheme, so both versions must change together.
 */
package com.aldevia.qdq.model;

import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class SearchOptions implements Serializable {
	public static final long serialVersionUID = 1L;
	public WorkoutCategory category;
	public WorkoutPhase programme;
	public WorkoutWeek week;
	public WorkoutDay day;

	/**
	 * Shallow copy: the new object points to the same category, programme, week and day objects.
	 */
	public SearchOptions copy() {
		SearchOptions copy = new SearchOptions();
		copy.category = this.category;
		copy.programme = this.programme;
		copy.week = this.week;
		copy.day = this.day;
		return copy;
	}

	/**
	 * Example: programme categoryId "c" and id "p", week "w", day "d", exercise id "e" at index 3.
	 * includePosition true gives "-c-p-w-d-e-3"; false gives "-c-p-w-d-e"; with no programme the
	 * result is "-e-3" or "-e".
	 */
	public String getWorkoutRecordId(WorkoutExercise exercise, boolean includePosition) {
		return getCombinedId() + "-" + exercise.getId() + (includePosition ? "-" + exercise.index : "");
	}

	/**
	 * The combined ID, plus the position rather than the exercise ID.
	 */
	public String getPositionalWorkoutRecordId(WorkoutExercise exercise) {
		return getCombinedId() + "-" + exercise.index;
	}

	/**
	 * The result starts with "-" whenever programme is set and is empty otherwise. Week is skipped
	 * without programme, and day without week; a day suffix "x" turns "-c-p-w-d" into
	 * "-c-p-w-d.x".
	 */
	public String getCombinedId() {
		String combinedId = "";
		if (programme != null) {
			combinedId += "-" + programme.categoryId + "-" + programme.getId();
			if (week != null) {
				combinedId += "-" + week.getId();
				if (day != null) {
					combinedId += "-" + day.getId();
					if (UserInterfaceUtils.isNotBlank(day.additionalRecordSuffix)) {
						combinedId += "." + day.additionalRecordSuffix;
					}
				}
			}
		}
		return combinedId;
	}

	/**
	 * Drops one leading dash, so "-c-p-w-d" becomes "c-p-w-d"; an empty id stays empty.
	 */
	public String getCorrectedCombinedId() {
		String combinedId = getCombinedId();
		if (combinedId.startsWith("-")) {
			return combinedId.substring(1);
		}
		return combinedId;
	}

	public static String getStaticWorkoutRecordId(WorkoutPhase programme, WorkoutWeek week, WorkoutDay day, WorkoutExercise exercise, boolean includePosition) {
		return getStaticCombinedId(programme, week, day) + "-" + exercise.getId() + (includePosition ? "-" + exercise.index : "");
	}

	public static String getStaticPositionalWorkoutRecordId(WorkoutPhase programme, WorkoutWeek week, WorkoutDay day, WorkoutExercise exercise) {
		return getStaticCombinedId(programme, week, day) + "-" + exercise.index;
	}

	public static String getStaticCombinedId(WorkoutPhase programme, WorkoutWeek week, WorkoutDay day) {
		String combinedId = "";
		if (programme != null) {
			combinedId += "-" + programme.categoryId + "-" + programme.getId();
			if (week != null) {
				combinedId += "-" + week.getId();
				if (day != null) {
					combinedId += "-" + day.getId();
					if (UserInterfaceUtils.isNotBlank(day.additionalRecordSuffix)) {
						combinedId += "." + day.additionalRecordSuffix;
					}
				}
			}
		}
		return combinedId;
	}

	/**
	 * Returns the name of the most specific level that is set: day, then week, then programme,
	 * else "".
	 */
	public String getTitle() {
		if (day != null) {
			return day.getName();
		} else if (week != null) {
			return week.getName();
		} else if (programme != null) {
			return programme.getName();
		}
		return "";
	}

	/**
	 * Uses the same precedence as getTitle, returning each level's banner image.
	 */
	public String getImage() {
		if (day != null) {
			return day.getImageBanner();
		} else if (week != null) {
			return week.getImageBanner();
		} else if (programme != null) {
			return programme.getImageBanner();
		}
		return "";
	}

	public String getSubTitle() {
		List<String> subTitleParts = new ArrayList<String>();

		if (programme != null && UserInterfaceUtils.isNotBlank(programme.getName())) {
			subTitleParts.add(programme.getName());
		}
		if (week != null && UserInterfaceUtils.isNotBlank(week.getName())) {
			subTitleParts.add(week.getName());
		}
		if (day != null && UserInterfaceUtils.isNotBlank(day.getName())) {
			subTitleParts.add(day.getName());
		}

		if (subTitleParts.size() > 0) {
			// Drops the last name collected. For programme "P", week "W" and day "D", the parts
			// left are "P" and "W". If the day's name is blank, the week's name is the one
			// dropped.
			subTitleParts.remove(subTitleParts.size() - 1);
		}

		return UserInterfaceUtils.join(" / ", subTitleParts);
	}
}
