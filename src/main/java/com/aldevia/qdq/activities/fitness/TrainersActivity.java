/*
 * Lists the trainers held by DataManager two per row and opens TrainerFullListActivity for the
 * trainer tapped, passing the trainer and an id/name pair. onCreate asks DataManager to refresh
 * its trainers, and onResume and updated() hand the adapter the current list. setItems also
 * forwards automatically when RealtimeWorkoutsActivity's static handoff fields are set, and the
 * pushed flag limits that to one launch per resume.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.IDNameObject;
import com.aldevia.qdq.model.Trainer;
import com.aldevia.qdq.utils.DataManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TrainersActivity extends BaseNavBarActivity {

    private ListView listView;
    private TrainersAdapter adapter;
    /**
     * Reset on each onResume and set by the first automatic launch, so the two setItems calls that
     * onResume makes (directly and through setup) start at most one activity.
     */
    boolean pushed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trainers);

        listView = (ListView)findViewById(R.id.TrainersList);
        adapter = new TrainersAdapter(this);
        listView.setAdapter(adapter);

        LayoutInflater factory = (LayoutInflater) getSystemService	(LAYOUT_INFLATER_SERVICE);
        final View spacerView = factory.inflate	(R.layout.footer_50, null);
        listView.addFooterView(spacerView);

        DataManager.getSharedInstance(this).updateTrainers(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        pushed = false;
        // This first call hands over DataManager's list object itself; setup() replaces it right
        // after with a copy.
        adapter.setItems(DataManager.getSharedInstance(this).trainers);
        setup();
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return nav3Button;
    }

    private void setup() {
        // A copy, so the adapter does not hold the DataManager's list object.
        List<Trainer> items = new ArrayList<Trainer>();
        items.addAll(DataManager.getSharedInstance(this).trainers);

        adapter.setItems(items);

    }

    public void updated(DataManager dm) {
        setup();
    }

    @Override
    public String[] getHelpDetails() {
        return new String[]{"Real Time Challenges", "real_time_challenges"};
    }

    private class TrainersAdapter extends BaseAdapter {
        public List<Trainer> items = new ArrayList<Trainer>();
        protected LayoutInflater inflater;

        public TrainersAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Two trainers per row: 5 trainers give ceil(2.5) = 3 rows, and the last row holds one
            // trainer.
            return (int) Math.ceil(items.size() / 2.0);
        }

        @Override
        public Object getItem(int position) {
            // Returns the left-hand trainer of the row.
            return items.get(position * 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setItems(List<Trainer> items) {
            this.items = items;
            notifyDataSetChanged();

            // A preselected category or workout opens the first trainer; those fields stay set
            // here, and TrainerFullListActivity.onCreate clears the one it reads. Otherwise a
            // preselected trainer id opens the trainer with that id and is cleared here; with no
            // match it stays set and is tried again on the next setItems. The category/workout
            // case wins when both are set.
            if(RealtimeWorkoutsActivity.SELECTED_CATEGORY_TO_LOAD != null || RealtimeWorkoutsActivity.SELECTED_WORKOUT_TO_SHOW != null) {
                if (items.size() > 0 && !pushed) {
                    pushed = true;

                    Trainer item = items.get(0);

                    Intent intent = new Intent(TrainersActivity.this, TrainerFullListActivity.class);
                    intent.putExtra("trainer", item);
                    intent.putExtra("trainerToLoad", new IDNameObject(item.id, item.name));
                    TrainersActivity.this.startActivity(intent);
                }
            } else if (RealtimeWorkoutsActivity.SELECTED_TRAINER_TO_SHOW != null && !pushed) {
                for (Trainer item : items) {
                    if (RealtimeWorkoutsActivity.SELECTED_TRAINER_TO_SHOW.equals(item.id)) {
                        pushed = true;
                        RealtimeWorkoutsActivity.SELECTED_TRAINER_TO_SHOW = null;


                        Intent intent = new Intent(TrainersActivity.this, TrainerFullListActivity.class);
                        intent.putExtra("trainer", item);
                        intent.putExtra("trainerToLoad", new IDNameObject(item.id, item.name));
                        TrainersActivity.this.startActivity(intent);
                        break;
                    }
                }
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Example: row 2 shows items 4 and 5.
            int position1 = position * 2;

            Trainer item1 = items.get(position1);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_trainers, parent, false);
            }

            View container1 = convertView.findViewById(R.id.TrainersContainer1);
            container1.setTag(position1);
            container1.setOnClickListener(categoryClickListener);

            View container2 = convertView.findViewById(R.id.TrainersContainer2);
            // Tagged with its index in items; the lines below hide it when the row has no second
            // trainer.
            container2.setTag(position1 + 1);
            container2.setOnClickListener(categoryClickListener);

            ImageView image1 = (ImageView)convertView.findViewById(R.id.TrainersImage1);
            ImageView image2 = (ImageView)convertView.findViewById(R.id.TrainersImage2);
            TextView name1 = (TextView)convertView.findViewById(R.id.TrainersName1);
            TextView name2 = (TextView)convertView.findViewById(R.id.TrainersName2);

            Picasso.with(TrainersActivity.this).load(item1.imageUrl).into(image1);
            name1.setText(item1.name.toUpperCase());
            // Reset on every bind so a recycled row does not show a stale second trainer;
            // INVISIBLE rather than GONE keeps its space in the row.
            container2.setVisibility(View.INVISIBLE);

            if (items.size() > position1 + 1) {
                Trainer item2 = items.get(position1 + 1);
                container2.setVisibility(View.VISIBLE);
                Picasso.with(TrainersActivity.this).load(item2.imageUrl).into(image2);
                name2.setText(item2.name.toUpperCase());

            }

            return convertView;
        }

        private View.OnClickListener categoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the trainer's index in items, set in getView.
                int position = (int) view.getTag();
                Trainer item = items.get(position);


                Intent intent = new Intent(TrainersActivity.this, TrainerFullListActivity.class);
                intent.putExtra("trainer", item);
                intent.putExtra("trainerToLoad", new IDNameObject(item.id, item.name));
                TrainersActivity.this.startActivity(intent);
            }
        };
    }

}
