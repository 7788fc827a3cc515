/*
 * Lists the on-demand plans held by the shared DataManager and opens OnDemandPlanActivity for a
 * tapped plan. onResume shows the cached list at once, then asks DataManager to refresh with this
 * activity as its delegate; updated() reads the list again when the refresh reports back. Each
 * card's view tag holds its plan's index, which the click handler reads back to find the plan. A
 * row holds one plan, or two side by side when SINGLE_COLUMN is false.
 */
package com.aldevia.qdq.activities.ondemandplans;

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

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.fitness.AllPlansActivity;
import com.aldevia.qdq.activities.fitness.TrainersActivity;
import com.aldevia.qdq.model.OnDemandPlan;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataManagerDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.List;

public class OnDemandPlansActivity  extends BaseNavBarActivity implements DataManagerDelegate {

    /**
     * Chooses the row layout. getCount and getView both read it, so it must not change while the
     * list is shown.
     */
    private boolean SINGLE_COLUMN = true;

    private ListView plansList;
    private TextView title;
    private OnDemandPlansAdapter onDemandPlansAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_demand_plans);

        plansList = (ListView) findViewById(R.id.List);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        onDemandPlansAdapter = new OnDemandPlansAdapter(this){
            @Override
            protected void showOnDemandPlan(OnDemandPlan plan) {
                // The plan goes in as the "onDemandPlan" extra, which OnDemandPlanActivity reads
                // back as a serializable.
                Intent intent = new Intent(OnDemandPlansActivity.this, OnDemandPlanActivity.class);
                intent.putExtra("onDemandPlan", plan);
                startActivity(intent);
            }
        };
        plansList.setAdapter(onDemandPlansAdapter);

        View footer = inflater.inflate(R.layout.footer_150, null);
        plansList.addFooterView(footer);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Showing the cached plans first keeps the list filled while the refresh runs.
        onDemandPlansAdapter.setOnDemandPlans(DataManager.getSharedInstance(this).onDemandPlans);

        DataManager.getSharedInstance(this).updateOnDemandPlans(this);
    }

    @Override
    public void updated(DataManager dataManager) {
        // Reads the list from the shared instance rather than from the argument.
        onDemandPlansAdapter.setOnDemandPlans(DataManager.getSharedInstance(this).onDemandPlans);
    }

    public void showTrainers(View view){
        startActivity(new Intent(this, TrainersActivity.class));
    }

    public void showGymPlans(View view){
        startActivity(new Intent(this, AllPlansActivity.class));
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected ImageButton getButtonToHighlight(){
        return this.nav1Button;
    }

    @Override
    public String[] getHelpDetails(){
        String title = "Exercise Phases List";
        String page = "exercise_phases_list";
        return new String[]{title, page};
    }

    class OnDemandPlansAdapter extends BaseAdapter implements View.OnClickListener {

        protected List<OnDemandPlan> onDemandPlans;

        protected LayoutInflater inflater;

        public OnDemandPlansAdapter(Context context){
            super();

            inflater = LayoutInflater.from(context);
        }

        public int getCount(){
            if(onDemandPlans != null){
                // In two-column mode each row holds two plans, so 5 plans need ceil(5/2) = 3 rows.
                return SINGLE_COLUMN ? this.onDemandPlans.size() : (int) Math.ceil(this.onDemandPlans.size()/2d);
            }
            return 0;
        }

        public Object getItem(int index){
            if(onDemandPlans != null){
                return this.onDemandPlans.get(index);
            }
            return null;
        }

        public void setOnDemandPlans(List<OnDemandPlan> onDemandPlans) {
            // Keeps the caller's list itself rather than a copy, so the count follows that list as
            // it currently is.
            this.onDemandPlans = onDemandPlans;
            notifyDataSetChanged();
        }

        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(SINGLE_COLUMN){
                if(convertView == null){
                    convertView = this.inflater.inflate(R.layout.row_on_demand_plans_single_column, parent, false);
                }

                View cardContainer = convertView.findViewById(R.id.RowLibraryContainer);
                // The listener and tag are reset on every bind because rows are recycled; the tag
                // is the plan index that onClick uses.
                cardContainer.setOnClickListener(this);
                cardContainer.setTag(position);

                TextView theTitle = (TextView)convertView.findViewById(R.id.RowLibraryTitle);
                TextView tagline = (TextView)convertView.findViewById(R.id.RowLibraryTagline);
                ImageView theImage = (ImageView)convertView.findViewById(R.id.RowLibraryImage);

                if(onDemandPlans != null) {
                    OnDemandPlan realTimeWorkout = onDemandPlans.get(position);
                    theTitle.setText(realTimeWorkout.name.toUpperCase());
                    tagline.setText(realTimeWorkout.tagline);
                    // Clearing the bitmap first stops a recycled row from showing the previous
                    // plan's image.
                    theImage.setImageBitmap(null);
                    UserInterfaceUtils.safeSetImage(MyApplication.THIS, theImage, realTimeWorkout.imageBanner);
                }
            }
            else{
                if(convertView == null){
                    convertView = this.inflater.inflate(R.layout.row_on_demand_plans, parent, false);
                }

                View cardContainer1 = convertView.findViewById(R.id.RowLibraryContainer1);
                cardContainer1.setOnClickListener(this);
                // Row n holds plans 2n and 2n+1. With five plans, row 2 gets indices 4 and 5, and
                // because 5 is out of range the second card is hidden.
                int position1 = position*2;
                cardContainer1.setTag(position1);
                View cardContainer2 = convertView.findViewById(R.id.RowLibraryContainer2);
                cardContainer2.setOnClickListener(this);
                int position2 = (position*2)+1;
                cardContainer2.setTag(position2);

                TextView theTitle1 = (TextView)convertView.findViewById(R.id.RowLibraryTitle1);
                TextView theTitle2 = (TextView)convertView.findViewById(R.id.RowLibraryTitle2);
                TextView tagline1 = (TextView)convertView.findViewById(R.id.RowLibraryTagline1);
                TextView tagline2 = (TextView)convertView.findViewById(R.id.RowLibraryTagline2);
                ImageView theImage1 = (ImageView)convertView.findViewById(R.id.RowLibraryImage1);
                ImageView theImage2 = (ImageView)convertView.findViewById(R.id.RowLibraryImage2);

                if(onDemandPlans != null) {
                    OnDemandPlan realTimeWorkout = onDemandPlans.get(position1);
                    theTitle1.setText(realTimeWorkout.name.toUpperCase());
                    theImage1.setImageBitmap(null);
                    UserInterfaceUtils.safeSetImage(MyApplication.THIS, theImage1, realTimeWorkout.imageBanner);

                    if(onDemandPlans.size() > position2) {
                        OnDemandPlan realTimeWorkout2 = onDemandPlans.get(position2);
                        cardContainer2.setVisibility(View.VISIBLE);
                        theTitle2 = (TextView) convertView.findViewById(R.id.RowLibraryTitle2);
                        theTitle2.setText(realTimeWorkout2.name.toUpperCase());
                        theImage2 = (ImageView) convertView.findViewById(R.id.RowLibraryImage2);
                        theImage2.setImageBitmap(null);
                        UserInterfaceUtils.safeSetImage(MyApplication.THIS, theImage2, realTimeWorkout2.imageBanner);
                    } else {
                        // INVISIBLE rather than GONE keeps the second card's space in the row.
                        cardContainer2.setVisibility(View.INVISIBLE);
                    }
                }
            }

            return convertView;
        }

        @Override
        public void onClick(View view) {
            Integer position = (Integer) view.getTag();
            // The bounds check drops a tag that no longer fits the list, such as after
            // setOnDemandPlans has shrunk it.
            if (onDemandPlans != null && position >= 0 && position < onDemandPlans.size()){
                OnDemandPlansAdapter.this.showOnDemandPlan(onDemandPlans.get(position));
            }
        }

        /**
         * Empty hook; the activity's anonymous subclass overrides it to open the plan screen.
         */
        protected void showOnDemandPlan(OnDemandPlan plan){

        }
    }
}
