/*
 * Lets the user pick one on-demand plan and opens the plan-adding dialog for it on the planner
 * activity. On creation it asks DataManager to update its on-demand plans; the picker in
 * chooseOption lists whatever DataManager.onDemandPlans holds when the container is tapped. The
 * chosen plan is kept in chosenPlan, shown by setupText and required by the add button, which
 * passes it on, raises the activity's SHOWING_ADD_POPUP flag and dismisses this dialog.
 */
package com.aldevia.qdq.activities.ondemandplans;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerActivity;
import com.aldevia.qdq.model.OnDemandPlan;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.List;

public class SelectOnDemandPlanPopupDialog extends Dialog implements View.OnClickListener
{

    public Button backButton;
    public Dialog d;
    public Button addButton;
    public QDQPlannerActivity c;
    public TextView planName;
    public View planContainer;
    /**
     * Stays null until a plan is confirmed in the picker; while null the add button only shows an
     * error alert.
     */
    private OnDemandPlan chosenPlan;

    public SelectOnDemandPlanPopupDialog(QDQPlannerActivity context)
    {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_select_on_demand_plan_popup);

        planContainer = (View) findViewById(R.id.SelectOnDemandPlanContainer);
        planContainer.setOnClickListener(this);

        planName = (TextView) findViewById(R.id.SelectOnDemandPlanTextView);
        addButton = findViewById(R.id.SelectOnDemandPlanAddButton);
        addButton.setOnClickListener(this);
        backButton = findViewById(R.id.SelectOnDemandPlanBackButton);
        backButton.setOnClickListener(this);

        // Must follow the planName lookup, since setupText writes to that view.
        this.setupText();

        //Load on demand plans
        DataManager.getSharedInstance(this.c).updateOnDemandPlans(this.c);
    }

    @Override
    public void onClick(View v)
    {
        if (v == backButton)
        {
            dismiss();
        }
        else if (v == addButton)
        {
            if (chosenPlan == null)
            {
                UserInterfaceUtils.showAlertDialogMessage(c, "Error", "Please choose a programme", "OK");
            }
            else
            {
                // The plan goes in the second argument and the category slot stays null, the
                // reverse of the gym-plan dialog; the activity's current date is passed along.
                AddOnDemandPlanPopupDialog cdd = new AddOnDemandPlanPopupDialog(c, chosenPlan, null, null, c.getCurrentDate());
                c.SHOWING_ADD_POPUP = true;
                cdd.getWindow().setBackgroundDrawable(null);
                cdd.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // Transparent background plus FLAG_BLUR_BEHIND shows only the next dialog's layout
                // over a blurred activity.
                cdd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                cdd.show();

                // This picker closes while the plan-adding dialog stays open on top.
                dismiss();
            }
        }
        else if (v == planContainer)
        {
            this.chooseOption(1);
        }
    }

    public void chooseOption(final int index)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this.c);
        builder.setTitle("Select Programme");

        // Names are copied in list order, so checked row i maps back to plans.get(i); an empty
        // list gives a picker with no rows, and OK then leaves chosenPlan unchanged.
        final List<OnDemandPlan> plans = DataManager.getSharedInstance(c).onDemandPlans;
        final String[] options = new String[plans.size()];
        for (int i = 0; i < plans.size(); i++)
        {
            OnDemandPlan plan = plans.get(i);
            options[i] = plan.name;
        }

        // Not cancelable, so only OK or Cancel close the picker; no row starts checked.
        builder.setCancelable(false).
                setSingleChoiceItems(options, -1, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        // Guards against the negative position reported when nothing is checked,
                        // keeping the earlier choice.
                        if (selectedPosition >= 0 && selectedPosition < plans.size())
                        {
                            chosenPlan = plans.get(selectedPosition);
                            setupText();
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setupText()
    {
        // Placeholder first, then overwritten, so the label mirrors chosenPlan exactly.
        planName.setText("select a programme");
        if (chosenPlan != null)
        {
            planName.setText(chosenPlan.name);
        }
    }

}
