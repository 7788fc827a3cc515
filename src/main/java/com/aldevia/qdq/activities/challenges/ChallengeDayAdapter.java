/*
 * Turns one week of a challenge into list rows, one per workout, each showing its name, trainer,
 * duration and tags. Rows are dimmed unless the workout's id is in DataManager's
 * completedWorkouts. setRealTimeWorkouts rebuilds the rows by pairing each workout with the day at
 * the same index. getView reads completion, trainer and download state from DataManager on every
 * bind, so notifyDataSetChanged is enough to pick up changes. Taps on a row's inner button are
 * turned into calls to onItemClick, which does nothing here. A subclass that overrides it, as the
 * challenge day screen does, receives both list taps and button taps.
 */
package com.aldevia.qdq.activities.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetail;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerRowDetailAdapter;
import com.aldevia.qdq.model.IDNameObject;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.model.ServerChallenge;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.model.WorkoutDay;
import com.aldevia.qdq.model.WorkoutExercise;
import com.aldevia.qdq.model.WorkoutPhase;
import com.aldevia.qdq.model.WorkoutWeek;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.views.ObjectButton;

import java.util.ArrayList;
import java.util.List;

public class ChallengeDayAdapter extends BaseAdapter implements 
    View.OnClickListener, 
    AdapterView.OnItemClickListener {

    /**
     * Only realTimeWorkout and day are read by the code shown. setRealTimeWorkouts builds every
     * row with section 1, sectionIndex 0 and footer false.
     */
    public class ChallengeDayRow {
        public WorkoutExercise exercise;
        public int section;
        public int index; // Index of our row
        public int sectionIndex; // Index of our row within section if that's important
        public boolean footer;
        public RealTimeWorkout realTimeWorkout;
        public WorkoutDay day;

        public ChallengeDayRow(int section, int index, int sectionIndex, RealTimeWorkout realTimeWorkout, WorkoutDay day, boolean footer) {
            this.section = section;
            this.index = index;
            this.footer = footer;
            this.sectionIndex = sectionIndex;
            this.realTimeWorkout = realTimeWorkout;
            this.day = day;
        }
    }

    // ---------------------------------------

    public ServerChallenge serverChallenge;
    protected WorkoutPhase phase; // Optional
    protected WorkoutWeek week;
    protected WorkoutDay day; // Optional
    private boolean showGroups = true;
    public List<RealTimeWorkout> items = new ArrayList<RealTimeWorkout>();
    /**
     * Row positions here are what getCount, getView and a subclass's onItemClick index into; the
     * list header is not counted.
     */
    protected List<ChallengeDayRow> rows = new ArrayList<ChallengeDayRow>();
    private Context context;

    protected LayoutInflater inflater;

    public ChallengeDayAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override public int getCount() {
        return this.rows.size();
    }

    @Override public Object getItem(int i) {
        return this.rows.get(i);
    }

    @Override public long getItemId(int i) {
        // The position doubles as the id; rows carry no id of their own.
        return i;
    }

    /**
     * Rows are cleared and rebuilt in order. For 3 workouts the rows are 0, 1 and 2, each holding
     * day i. The days list must have at least as many entries as the workouts list, or days.get
     * throws. notifyDataSetChanged makes the list redraw.
     */
    public void setRealTimeWorkouts(List<RealTimeWorkout> realTimeWorkouts, List<WorkoutDay> days, ServerChallenge serverChallenge) {

        this.serverChallenge = serverChallenge;
        this.rows.clear();

        for (int i = 0; i < realTimeWorkouts.size(); i++) {
            RealTimeWorkout rtw = realTimeWorkouts.get(i);
            this.rows.add(new ChallengeDayRow(1, i, 0, rtw, days.get(i), false));
        }

        this.notifyDataSetChanged();
    }

    @Override public View getView(int position, View v, ViewGroup parent) {
        ChallengeDayRow row = this.rows.get(position);
        RealTimeWorkout realTimeWorkout = row.realTimeWorkout;

        if (v == null) {
            // The flexbox detail list and its adapter are set up only when a new row view is
            // inflated. Recycled views keep that adapter and only get new items at the end of
            // getView.
            v = this.inflater.inflate(R.layout.row_realtime_workouts_new, parent, false);

            RecyclerView recyclerView = v.findViewById(R.id.RowQDQPlannerDetailRecyclerView);
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this.context);
            flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
            flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
            recyclerView.setLayoutManager(flexboxLayoutManager);
            QDQPlannerRowDetailAdapter qdqPlannerRowDetailAdapter = new QDQPlannerRowDetailAdapter(this.context, new ArrayList<QDQPlannerRowDetail>());
            qdqPlannerRowDetailAdapter.setHasStableIds(true);
            recyclerView.setAdapter(qdqPlannerRowDetailAdapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.setEnabled(false);
        }

        // -----------------------------------------------------------------
        // Things that are constant
        // -----------------------------------------------------------------

        // Find views
        final View completedView = v.findViewById(R.id.RowQDQPlannerCompletedView);
        ObjectButton button1 = (ObjectButton) v.findViewById(R.id.RowQDQPlannerClick);

        // One is added so this button matches the list header offset that the activity's
        // onItemClick subtracts. For example, row 0 stores 1, which becomes 0 again there. The int
        // is boxed to an Integer, which the click listener casts back.
        button1.object1 = position + 1;
        button1.setOnClickListener(this.clickListener);

        TextView title = (TextView) v.findViewById(R.id.RowQDQPlannerTitle);
        title.setText("");

        View trainerImageContainer = v.findViewById(R.id.TrainerImageContainer);
        ImageView trainerImage = (ImageView)v.findViewById(R.id.TrainerImage);
        View gymCover = v.findViewById(R.id.GymCover);
        TextView trainerName = (TextView)v.findViewById(R.id.TrainerName);

        // Views are recycled, so the trainer area is reset before this row's data is applied;
        // otherwise a previous row's trainer could show.
        trainerImageContainer.setVisibility(View.VISIBLE);
        gymCover.setVisibility(View.GONE);
        trainerName.setText("");
        trainerImage.setImageBitmap(null);

        RecyclerView detailRecyclerView = v.findViewById(R.id.RowQDQPlannerDetailRecyclerView);

        List<QDQPlannerRowDetail> details = new ArrayList<QDQPlannerRowDetail>();

        // If a realTimeWorkout is present...
        if (realTimeWorkout != null) {
            String realTimeWorkoutId = this.serverChallenge.getWorkoutId(realTimeWorkout);

            // Check if this challenge day is completed and set the transparency appropriately.
            boolean isCompletedStuff = (DataManager.getSharedInstance(this.context).completedWorkouts.contains(realTimeWorkoutId));
            // Completed workouts show at full opacity and the rest at 0.3.
            completedView.setAlpha(isCompletedStuff ? 1 : 0.3F);

            title.setText(realTimeWorkout.getName());

            // time is multiplied by 60 before formatting, so a time of 45 passes 2700. The text is
            // added as a detail only when time is above zero.
            String timeString = UserInterfaceUtils.prettyTimeString(realTimeWorkout.time * 60, false, "d", "hr", "min", "s", true, false, " ");

            // The name here comes from the workout's own trainer reference, so a missing trainer
            // still adds a "With " detail with nothing after it.
            details.add(new QDQPlannerRowDetail("With " + (realTimeWorkout.getTrainer() != null ? realTimeWorkout.getTrainer().name : "")));
            if (realTimeWorkout.time > 0) {
                details.add(new QDQPlannerRowDetail(timeString));
            }

            // An equipment tag is added for two or more ids, or for a single id other than the
            // literal compared here; a list holding only that id gets no tag.
            if (realTimeWorkout.getEquipmentIds() != null && !realTimeWorkout.getEquipmentIds().isEmpty() &&
                (realTimeWorkout.getEquipmentIds().size() > 1 || !"60243".equals(realTimeWorkout.getEquipmentIds().get(0)))) {
                details.add(new QDQPlannerRowDetail("", "equipment"));
            }

            Trainer trainer = null;
            IDNameObject instructor = realTimeWorkout.getTrainer();

            if (instructor != null) {
                // The image and name label use the DataManager trainer looked up by the
                // reference's id; if the lookup fails, they stay as reset above.
                trainer = DataManager.getSharedInstance(this.context).getTrainer(instructor.id);
            }

            if (trainer != null) {
                UserInterfaceUtils.safeSetImage(this.context, trainerImage, trainer.imageUrl);
                trainerName.setText(trainer.name);
            }

            // Download state is looked up by the workout's HLS video URL.
            boolean downloaded = DataManager.getSharedInstance(this.context).hasDownload(this.context, realTimeWorkout.getVideoHlsUrl());

            if (downloaded) {
                String prettySize = "Downloaded";
                details.add(new QDQPlannerRowDetail(prettySize));
            }

            // Update our live and on demand tags
            View liveNowTag = v.findViewById(R.id.LiveNowTag);
            // Exactly one of the two tags is visible: live workouts show the live tag and all
            // others show on demand.
            liveNowTag.setVisibility(realTimeWorkout.live ? View.VISIBLE : View.GONE);
            View onDemandTag = v.findViewById(R.id.OnDemandTag);
            onDemandTag.setVisibility(realTimeWorkout.live ? View.GONE : View.VISIBLE);

            View liveNowTagDot = v.findViewById(R.id.LiveNowTagDot);
            // The pulse is started on every bind of a row with a workout, even when the live tag
            // is hidden.
            UserInterfaceUtils.pulse(liveNowTagDot);
        }

        ((QDQPlannerRowDetailAdapter)detailRecyclerView.getAdapter()).setItems(details);

        return v;
    }

    private class WorkoutMetaData {
        public boolean isInGroup = false;
        public boolean firstInGroup = false;
        public boolean lastInGroup = false;
        public String headerText = "";
        public String headerSubtext = "";
        public boolean evenGroup = false;
    }

    @Override public int getViewTypeCount() {
        return 2;
    }

    /**
     * All rows built by setRealTimeWorkouts have footer false, so they use view type 0.
     */
    @Override public int getItemViewType(int position) {
        ChallengeDayRow row = this.rows.get(position);
        return row.footer ? 1 : 0;
    }

    @Override public void onClick(View v) {
        Integer position = (Integer) v.getTag();
    }

    /**
     * Reads back the boxed position stored in getView and forwards it with a null parent and view,
     * so an onItemClick override must not rely on those.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() { public void onClick(View v) {
        final ObjectButton b = (ObjectButton) v;
        int position = ((Integer)b.object1).intValue();
        ChallengeDayAdapter.this.onItemClick(null, null, position, 0);
    }};

    private View.OnClickListener swapClickListener = new View.OnClickListener() { public void onClick(final View view) {
        final int index = ((Integer) view.getTag()).intValue();
        final ChallengeDayRow row = ChallengeDayAdapter.this.rows.get(index);
    }};

    private View.OnClickListener markAsCompleteClickListener = new View.OnClickListener() { public void onClick(final View view) {
    }};

    /**
     * Empty here; a subclass overrides it to act on taps, with the position shifted by one for the
     * list header.
     */
    @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

    }
}
