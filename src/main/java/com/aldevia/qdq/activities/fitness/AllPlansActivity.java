/*
 * Shows a fixed menu of three plan categories, each with an image, title and description, in a
 * ListView framed by a header and a footer. onResume rebuilds the row list in a fixed order and
 * redraws it. The adapter's item-click handler, overridden in onCreate, maps the tapped position
 * to a screen: the plan chooser filtered to gym or home plans, or the on-demand plans screen.
 * onCreate also asks the data manager to update workouts.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.ondemandplans.OnDemandPlansActivity;
import com.aldevia.qdq.utils.DataManager;

import java.util.ArrayList;
import java.util.List;

public class AllPlansActivity extends BaseNavBarActivity {

    private ListView list;
    private AllPlansAdapter adapter;

    /**
     * Shared by the activity and its inner adapter; it stays empty between onCreate and the first
     * onResume.
     */
    private List<AllPlansRow> rows = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_plans);

        list = findViewById(R.id.List);

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_all_plans, null);
        // The header is added before setAdapter and shifts every ListView position by one, so the
        // first plan row arrives at position 1 in the click handler.
        list.addHeaderView(header);

        View footer = inflater.inflate(R.layout.footer_150, null);
        list.addFooterView(footer);

        adapter = new AllPlansAdapter(this)
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position - 1 maps to the rows order set in onResume: 0 is gym, 1 is on demand,
                // 2 is home. Header and footer taps are ignored. Reordering rows requires changing
                // these checks.
                if (position - 1 == 0)
                {
                    Intent intent = new Intent(AllPlansActivity.this, ChoosePlanActivity.class);
                    // The "filterText" extra selects which plans the chooser shows; the home
                    // branch below uses the same screen with "home".
                    intent.putExtra("filterText", "gym");
                    startActivity(intent);
                }
                else if (position - 1 == 2)
                {
                    Intent intent = new Intent(AllPlansActivity.this, ChoosePlanActivity.class);
                    intent.putExtra("filterText", "home");
                    startActivity(intent);
                }
                else if (position - 1 == 1)
                {
                    Intent intent = new Intent(AllPlansActivity.this, OnDemandPlansActivity.class);
                    startActivity(intent);
                }
            }
        };
        list.setAdapter(adapter);
        // The adapter itself is registered as the click listener, so the anonymous override
        // receives row taps.
        list.setOnItemClickListener(adapter);

        // Starts a workout refresh through the shared data manager, passing this activity.
        DataManager.getSharedInstance(this).updateWorkouts(this);
    }

    protected void onResume()
    {
        super.onResume();

        // Cleared first so that repeated resumes don't append duplicate rows; the order added here
        // must match the position checks in onItemClick.
        rows.clear();

        rows.add(new AllPlansRow(R.drawable.all_plans_new_row1, "Gym Programmes", "Build strength & muscle with a focus on progressive lifting and conditioning."));
        rows.add(new AllPlansRow(R.drawable.all_plans_on_demand, "On Demand", "Follow along on demand programmes."));
        rows.add(new AllPlansRow(R.drawable.all_plans_new_row3, "Home Workout Programmes", "Get ready to build your strength, fitness & challenge yourself."));


        // Redraws the list after the rows are rebuilt.
        adapter.notifyDataSetChanged();
    }

    public class AllPlansAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener
    {
        protected LayoutInflater inflater;

        public AllPlansAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            // Counts only the plan rows; the ListView places the header and footer around them.
            return rows.size();
        }

        public Object getItem(int position)
        {
            return rows.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View row, ViewGroup container)
        {
            if (row == null)
            {
                row = inflater.inflate(R.layout.row_all_plans, container, false);
            }

            TextView rowTitle = row.findViewById(R.id.RowTitle);
            TextView rowText = row.findViewById(R.id.RowText);

            ImageView rowImage = row.findViewById(R.id.RowImage);
            rowImage.setImageBitmap(null);

            // Here position is relative to the adapter, so no header offset applies, unlike the
            // position onItemClick receives.
            AllPlansRow itemAtPosition = (AllPlansRow)getItem(position);

            rowTitle.setText(itemAtPosition.title);
            rowText.setText(itemAtPosition.text);
            rowImage.setImageResource(itemAtPosition.image);

            return row;
        }

        public void onClick(View view)
        {
            Integer position = (Integer)view.getTag();
        }

    /**
     * Empty in the base adapter; the instance created in onCreate overrides it to navigate.
     */
    @SuppressWarnings("unused")
        public void onItemClick(AdapterView<?> parent,  View view, int position, long id)
    {
    }


    }

    /**
     * A row holds a drawable resource id for its image plus the title and description text.
     */
    private class AllPlansRow
    {
        public int image;
        public String title;
        public String text;

        public AllPlansRow(int image, String title, String text)
        {
            this.image = image;
            this.title = title;
            this.text = text;
        }

    }




}
