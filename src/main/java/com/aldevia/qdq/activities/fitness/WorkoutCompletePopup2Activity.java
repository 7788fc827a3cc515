/*
 * Shows a full-screen dialog after a workout with the workout category's title, the trainer's name
 * and image (or the category's featured image), and a completion percentage with a bar sized to
 * it. onCreate wires the two buttons and waits for the first layout pass before filling the
 * content, because the bar's width comes from the measured width of its background view. The
 * complete button closes the dialog and advances a RecordWorkoutActivity host. The share button
 * passes the stored search options to the host's share flow.
 */
package com.aldevia.qdq.activities.fitness;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.model.SearchOptions;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

public class WorkoutCompletePopup2Activity extends Dialog implements
        View.OnClickListener {

    public BaseActivity c;
    public Dialog d;
    public View completeButton;
    public View shareButton;

    /**
     * Supplies the category shown in setupText and is passed as-is to showShare, so it must be
     * non-null by the time layout completes.
     */
    private SearchOptions searchOptions;

    public WorkoutCompletePopup2Activity(BaseActivity activity, SearchOptions searchOptions) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.c = activity;
        this.searchOptions = searchOptions;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_workout_complete_popup_2);
        completeButton = (View) findViewById(R.id.WorkoutCompleteButton);
        completeButton.setOnClickListener(this);
        shareButton = (View) findViewById(R.id.WorkoutCompleteShareButton);
        shareButton.setOnClickListener(this);

        View content = (View)findViewById(R.id.Content);
        ViewTreeObserver viewTreeObserver = content.getViewTreeObserver();
        // Fill in the texts once the layout is measured, as the progress bar needs its width
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first means setupText runs once; resizing the bar triggers
                // another layout pass that would otherwise call it again.
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setupText();
            }
        });
    }


    @Override
    public void onClick(View v) {
        if (v == completeButton) {
            dismiss();
            // The dialog can sit on any BaseActivity, but only the recording flow has a nextStep
            // to advance.
            if (c instanceof RecordWorkoutActivity) {
                ((RecordWorkoutActivity) c).nextStep();
            }
        } else if (v == shareButton) {
            c.showShare(null, null, null, null, searchOptions, null, false);
        }
    }

    private void setupText() {
        TextView titleView = (TextView) findViewById(R.id.RowTitle);
        TextView rowTextView = (TextView) findViewById(R.id.RowText);
        ImageView rowImageView = (ImageView) findViewById(R.id.RowImage);
        View progressBgView = (View) findViewById(R.id.ProgressBg);
        View progressFgView = (View) findViewById(R.id.ProgressFg);
        TextView progressTextView = (TextView) findViewById(R.id.ProgressText);

        // Clears any image before one of the two branches below loads a new one; with no category
        // the image stays empty.
        rowImageView.setImageBitmap(null);


        // workout category
        WorkoutCategory workoutCategory = searchOptions.category;
        // Without a category, none of the views below are filled and the layout's defaults remain.
        if (workoutCategory != null) {
            // Matches the category by id in DataManager's loaded list to find its trainer, falling
            // back to the passed category if no id matches; the title, percentage and fallback
            // image still come from the passed category.
            java.util.Optional<WorkoutCategory> category = DataManager.getSharedInstance(c).categories.stream().filter(w-> workoutCategory.id.equals(w.id)).findFirst();
            WorkoutCategory useCategory = category.orElse(workoutCategory);

            Trainer trainer = DataManager.getSharedInstance(c).getTrainer(useCategory.trainer);

            titleView.setText(workoutCategory.name);

            int percentComplete = workoutCategory.getPercentComplete(c);
            progressTextView.setText(percentComplete + "%");
            // For example, 40 percent on a 300 px background gives x = 0.4 and a foreground width
            // of 120 px.
            double x = ((double)percentComplete / 100);
            progressFgView.getLayoutParams().width = (int) (progressBgView.getWidth()  * x);

            // Reset so the row is blank when there is no trainer.
            rowTextView.setText("");
            if (trainer != null) {
                rowTextView.setText(trainer.name);
                UserInterfaceUtils.safeSetImage(c, rowImageView, trainer.imageUrl);
            } else {
                UserInterfaceUtils.safeSetImage(c, rowImageView, workoutCategory.getHomeFeaturedImage());
            }
        }
    }
}
