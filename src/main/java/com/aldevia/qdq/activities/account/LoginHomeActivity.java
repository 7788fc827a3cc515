/*
 * Landing screen that offers login or sign-up. Other screens can set two static fields so that the
 * next onResume either opens the delete-account page or launches a queued intent. When DataManager
 * enables debug tools, a hidden button lets the server endpoint be overridden from DataManager's
 * list.
 */
package com.aldevia.qdq.activities.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.activities.introslides.IntroSlide1Activity;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.List;

public class LoginHomeActivity extends BaseActivity {

    private View overrideUrlButton;

    /**
     * One-shot: onResume starts this intent and then clears the field.
     */
    public static Intent intentToShow = null;
    /**
     * Checked before intentToShow and reset before use, so the delete-account page opens only once
     * per request.
     */
    public static boolean SHOW_DELETE_ACCOUNT = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_home);

        View signUpButton = findViewById(R.id.SignUpButton);
        // Sign-up is offered only when in-app subscription testing is enabled.
        signUpButton.setVisibility(UserInterfaceUtils.TESTING_ALLOW_SUBSCRIBE_IN_APP ? View.VISIBLE : View.GONE);

        overrideUrlButton = findViewById(R.id.OverrideUrlButton);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (SHOW_DELETE_ACCOUNT) {
            SHOW_DELETE_ACCOUNT = false;
            showUrl("https://app.plannerapp.example/delete-account");
            // Returning early leaves any queued intent and the debug-button visibility for the
            // next resume.
            return;
        }

        if (intentToShow != null) {
            startActivity(intentToShow);
            // Cleared after starting so the same intent is not relaunched on later resumes.
            intentToShow = null;
        }
        overrideUrlButton.setVisibility(DataManager.getSharedInstance(this).showDebugTools() ? View.VISIBLE : View.GONE);
    }

    public void overrideUrl(View view) {
        List<String> endpoints = DataManager.getSharedInstance(this).getEndpoints();

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Override URL");

        // Copied into an array because setSingleChoiceItems takes an array rather than a List.
        final String[] items = new String[endpoints.size()];

        for (int i = 0; i < endpoints.size(); i++) {
            items[i] = endpoints.get(i);
        }

        // Not cancelable, so only OK or Cancel can close the dialog.
        alertDialogBuilder
                .setCancelable(false)
                .setSingleChoiceItems(items, -1, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        // getCheckedItemPosition gives -1 when nothing is checked, so pressing OK
                        // without a choice changes nothing.
                        if (selectedPosition >= 0 && selectedPosition < items.length) {
                            String currentSelected = endpoints.get(selectedPosition);
                            DataManager.getSharedInstance(LoginHomeActivity.this).setOverriddenUrl(LoginHomeActivity.this, currentSelected);
                            // Visibility is re-evaluated because setting an override may change
                            // what showDebugTools reports.
                            overrideUrlButton.setVisibility(DataManager.getSharedInstance(LoginHomeActivity.this).showDebugTools() ? View.VISIBLE : View.GONE);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int ok) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void login(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void signup(View view) {
        startActivity(new Intent(this, IntroSlide1Activity.class));
    }

}
