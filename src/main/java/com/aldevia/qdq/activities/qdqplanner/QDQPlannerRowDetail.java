/*
 * Holds one planner detail row: its text and an optional image key, which
 * QDQPlannerRowDetailAdapter checks for "equipment".
 */
package com.aldevia.qdq.activities.qdqplanner;

public class QDQPlannerRowDetail {
    public String text;
    public String image;

    public QDQPlannerRowDetail(String title){
        this.text = title;
    }

    public QDQPlannerRowDetail(String title, String iconName){
        this.text = title;
        this.image = iconName;
    }
}
