package com.aldevia.qdq.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A fitness goal from the "all_goals" list; categories refer to it by id in "goal_ids".
 */
@SuppressWarnings("serial")
public class Goal implements Serializable {
	public static final long serialVersionUID = 1L;
	public String id;
	public String name;

	public Goal(JSONObject json) {
		this.id = json.optString("id");
		this.name = json.optString("name");
	}
}
