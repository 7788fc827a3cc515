package com.aldevia.qdq.model;

import java.io.Serializable;

/**
 * A weekly goal aim, kept by DataManager under "goalAims".
 */
@SuppressWarnings("serial")
public class WeeklyGoal implements Serializable {
	public static final long serialVersionUID = 1L;
}
