/*
 * Lists the achievements the user has attained in a two-column grid built on a ListView, where
 * each list row holds two achievements. onCreate installs the adapter, with an empty
 * showAchievement override, plus a footer view. onResume reloads the attained achievements from
 * the achievement manager each time the screen comes back to the foreground. Tapping a cell turns
 * its view tag back into an achievement index and passes that achievement to showAchievement,
 * which does nothing on this screen.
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
import com.aldevia.qdq.model.Achievement;
import com.aldevia.qdq.utils.AchievementManager;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataManagerDelegate;

import java.util.List;

public class AchievementsActivity extends BaseNavBarActivity implements DataManagerDelegate {

    private ListView listView;
    private TextView title;
    private AchievementsAdapter adapter;

    private boolean showingLibrary = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievements);

        // Read from the launch intent, and false when the extra is absent.
        showingLibrary = getIntent().getBooleanExtra("showingLibrary", false);

        listView = findViewById(R.id.List);

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The override leaves taps on achievements with no visible effect.
        adapter = new AchievementsAdapter(this)
        {
            @Override
            protected void showAchievement(Achievement achievement)
            {
            }
        };
        listView.setAdapter(adapter);

        View view = inflater.inflate(R.layout.footer_150, null);
        // The footer is added as a list footer view, so it appears after the last adapter row.
        listView.addFooterView(view);
    }

    private class AchievementsAdapter extends BaseAdapter implements View.OnClickListener
    {
        protected LayoutInflater inflater;
        protected List<Achievement> achievements;

        public AchievementsAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            if (achievements != null)
            {
                // Two achievements per row, rounded up: 5 achievements give ceil(2.5) = 3 rows,
                // and the last row has one cell.
                return (int)Math.ceil(achievements.size() / 2.0);
            }
            else
            {
                // With no list loaded yet, which is the case until onResume runs, the grid has no
                // rows.
                return 0;
            }
        }

        public Object getItem(int position)
        {
            if (achievements != null)
            {
                return achievements.get(position);
            }
            else
            {
                return null;
            }
        }

        public long getItemId(int position)
        {
            return position;
        }

        public void setAchievements(List<Achievement> achievements)
        {
            this.achievements = achievements;

            notifyDataSetChanged();
        }

        public View getView(int position, View row, ViewGroup container)
        {
            if (row == null)
            {
                row = inflater.inflate(R.layout.row_achievement, container, false);
            }

            View rowContainer1 = row.findViewById(R.id.RowLibraryContainer1);
            rowContainer1.setOnClickListener(this);
            // Row p shows achievements 2p and 2p+1; row 2 shows indices 4 and 5. The tags carry
            // these indices so onClick can find the tapped cell.
            int index1 = position * 2;
            rowContainer1.setTag(index1);

            View rowContainer2 = row.findViewById(R.id.RowLibraryContainer2);
            rowContainer2.setOnClickListener(this);
            int index2 = (position * 2) + 1;
            rowContainer2.setTag(index2);

            TextView rowTitle1 = row.findViewById(R.id.RowLibraryTitle1);
            TextView rowTitle2 = row.findViewById(R.id.RowLibraryTitle2);

            ImageView rowImage1 = row.findViewById(R.id.RowLibraryImage1);
            ImageView rowImage2 = row.findViewById(R.id.RowLibraryImage2);

            if (achievements != null)
            {
                Achievement a1 = achievements.get(index1);

                rowTitle1.setText(a1.title);
                rowImage1.setImageResource(a1.image1);

                // Cleared first so that a recycled row doesn't keep an old second image before the
                // branch below decides what to show.
                rowImage2.setImageBitmap(null);

                if (achievements.size() > index2)
                {
                    Achievement a2 = achievements.get(index2);

                    rowContainer2.setVisibility(View.VISIBLE);
                    rowTitle2.setText(a2.title);
                    rowImage2.setImageResource(a2.image1);
                }
                else
                {
                    // INVISIBLE rather than GONE keeps the space the second cell takes, so the
                    // lone first cell in an odd final row keeps its position and size.
                    rowContainer2.setVisibility(View.INVISIBLE);
                }
            }

            return row;
        }

        public void onClick(View view)
        {
            Integer position = (Integer)view.getTag();

            // The bounds check covers the hidden second cell of an odd final row, whose tag points
            // one past the end of the list.
            if ((achievements != null) && (position >= 0) && (position < achievements.size()))
            {
                Achievement achievement = achievements.get(position);

                // Routed through the overridable hook, so the anonymous subclass in onCreate
                // decides what a tap does.
                showAchievement(achievement);
            }
        }

    @SuppressWarnings("unused")
        protected void showAchievement(Achievement achievement)
        {
            // subclasses should override
            // do nothing
        }


    }

    protected void onResume() {
        super.onResume();

        // Reloaded on every resume, so achievements earned on other screens appear when the user
        // returns.
        adapter.setAchievements(AchievementManager.getSharedInstance(this).getAchievementsAttained());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only replaces the stored intent; showingLibrary keeps the value read in onCreate.
        setIntent(intent);
    }

    @Override
    protected ImageButton getButtonToHighlight()
    {
        return nav1Button;
    }

    @Override
    public String[] getHelpDetails()
    {
        return new String[] {"Exercise Phases List", "exercise_phases_list"};
    }

    //DataManagerDelegate methods

    public void updated(DataManager manager)
    {
    }
}
