/*
 * Lets the user pick one workout category from the shared DataManager list and then passes it to
 * one of two follow-up dialogs on the planner activity. The choice lives in chosenCategory:
 * chooseOption sets it, setupText shows it, and the two action buttons read it, refusing to
 * continue until it is set. To continue, the follow-up dialog gets a transparent window with the
 * activity blurred behind it, the activity's SHOWING_ADD_POPUP flag is raised, the new dialog is
 * shown and this one dismisses itself.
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
import com.aldevia.qdq.activities.qdqplanner.AddFromPlanPopupDialog;
import com.aldevia.qdq.activities.qdqplanner.QDQPlannerActivity;
import com.aldevia.qdq.model.WorkoutCategory;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.List;

public class SelectGymPlanPopupDialog extends Dialog implements View.OnClickListener
{

    public Button addDayButton;
    public Button backButton;
    public Dialog d;
    public Button addButton;
    public QDQPlannerActivity c;
    public TextView planName;
    public View planContainer;
    /**
     * Null until the user confirms a choice in the picker; while null, both action buttons only
     * show an error alert.
     */
    private WorkoutCategory chosenCategory;

    public SelectGymPlanPopupDialog(QDQPlannerActivity context)
    {
        // The full-screen no-title theme makes the dialog cover the whole activity instead of
        // floating as a small window.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_select_gym_plan_popup);

        planContainer = (View) findViewById(R.id.SelectOnDemandPlanContainer);
        planContainer.setOnClickListener(this);

        planName = (TextView) findViewById(R.id.SelectOnDemandPlanTextView);
        addButton = findViewById(R.id.SelectOnDemandPlanAddButton);
        addButton.setOnClickListener(this);
        addDayButton = findViewById(R.id.SelectOnDemandPlanAddDayButton);
        addDayButton.setOnClickListener(this);
        backButton = findViewById(R.id.SelectOnDemandPlanBackButton);
        backButton.setOnClickListener(this);

        // Must run after planName is looked up, because setupText writes to it; nothing is chosen
        // yet, so the placeholder appears.
        this.setupText();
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
            if (chosenCategory == null)
            {
                UserInterfaceUtils.showAlertDialogMessage(c, "Error", "Please choose a programme", "OK");
            }
            else
            {
                // Whole-programme path: the category goes in the third argument, the other model
                // arguments stay null, and the activity's current date is passed along.
                AddOnDemandPlanPopupDialog cdd = new AddOnDemandPlanPopupDialog(c, null, chosenCategory, null, c.getCurrentDate());
                c.SHOWING_ADD_POPUP = true;
                // Clearing the default background and then setting a transparent one leaves only
                // the dialog's own layout visible, with the activity blurred behind it.
                cdd.getWindow().setBackgroundDrawable(null);
                cdd.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                cdd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                cdd.show();

                // Dismissing this picker leaves the newly shown dialog open over the activity.
                dismiss();
            }
        }
        else if (v == addDayButton)
        {
            if (chosenCategory == null)
            {
                UserInterfaceUtils.showAlertDialogMessage(c, "Error", "Please choose a programme", "OK");
            }
            else
            {
                c.SHOWING_ADD_POPUP = true;
                // Single-day path: the next dialog opens with this category already chosen, so the
                // user goes on to week, day and time.
                AddFromPlanPopupDialog cdd = new AddFromPlanPopupDialog(c, chosenCategory);
                cdd.getWindow().setBackgroundDrawable(null);
                cdd.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                cdd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                cdd.show();

                dismiss();
            }
        }
        else if (v == planContainer)
        {
            // Opens the programme picker; the label changes only when the user confirms with OK.
            this.chooseOption(1);
        }
    }

    public void chooseOption(final int index)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this.c);
        builder.setTitle("Select Programme");

        // The list is read at the moment of the tap, and names are copied in list order, so
        // checked row i maps back to categories.get(i).
        final List<WorkoutCategory> categories = DataManager.getSharedInstance(c).categories;
        final String[] options = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++)
        {
            WorkoutCategory category = categories.get(i);
            options[i] = category.name;
        }

        // Not cancelable, so back or an outside tap does not close the picker; only OK or Cancel
        // do. No row starts checked (-1), and tapping a row only checks it because the item
        // listener is null.
        builder.setCancelable(false).
                setSingleChoiceItems(options, -1, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // With nothing checked the list reports a negative position, and the range
                        // check then keeps the previous choice.
                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        if (selectedPosition >= 0 && selectedPosition < categories.size())
                        {
                            chosenCategory = categories.get(selectedPosition);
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
        // Resets to the placeholder first, so the label always matches chosenCategory whether or
        // not one is set.
        planName.setText("select a programme");
        if (chosenCategory != null)
        {
            planName.setText(chosenCategory.name);
        }
    }

}
