/*
 * Help screen that loads the text for the help id in its launch intent from the web service on a
 * background thread and shows it under the passed title. It keeps the nav bar highlight of the
 * screen that opened it by turning the passed index back into a button. On a failed or missing
 * response it shows a toast and closes.
 */
package com.aldevia.qdq.activities;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;

public class HelpActivity extends BaseNavBarActivity {

    private TextView textView;
    private TextView titleView;
    private int buttonIndexToHighlight;
    private String helpId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        titleView = findViewById(R.id.HelpTitleView);
        textView = findViewById(R.id.HelpTextView);
        // Read here as well as in onResume because super.onResume calls setupButtons, which uses
        // getButtonToHighlight before this class's onResume body runs.
        buttonIndexToHighlight = getIntent().getIntExtra("buttonIndexToHighlight",0);
    }

    protected void onResume() {
        super.onResume();
        titleView.setText(getIntent().getStringExtra("title"));
        // Cleared so text from an earlier load does not show while the new one is fetched.
        textView.setText("");
        buttonIndexToHighlight = getIntent().getIntExtra("buttonIndexToHighlight",0);
        helpId = getIntent().getStringExtra("helpId");
        loadHelp();
    }

    private void loadHelp() {
        showProgress("Loading...");

        // The network call runs off the UI thread; only completeLoadItems, posted back, touches
        // views.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Load from web service on a background thread.
                final JSONObject response = WebService.getInstance().getHelp(helpId, HelpActivity.this);

                // Update UI on UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completeLoadItems(response);
                    }
                });
            }
        });
        thread.start();
    }

    private void completeLoadItems(JSONObject jsonObject) {
        hideProgress();
        if (jsonObject != null) {
            boolean success = false;
            // optInt gives 0 when responseCode is missing, so such a response counts as a failure.
            if (jsonObject.optInt("responseCode") == 1) {
                success = true;
                textView.setText(jsonObject.optString("help_text"));
            }
            if (!success) {
                UserInterfaceUtils.showToastMessage(this, "Error, please try again.");
                finish();
            }
        }
        else {
            UserInterfaceUtils.showToastMessage(this, "Error, please check your connection.");
            finish();
        }
    }

    protected ImageButton getButtonToHighlight() {
        if (buttonIndexToHighlight == 0) {
            return nav1Button;
        }
        if (buttonIndexToHighlight == 1) {
            return nav2Button;
        }
        if (buttonIndexToHighlight == 2) {
            return nav3Button;
        }
        if (buttonIndexToHighlight == 3) {
            return nav4Button;
        }
        if (buttonIndexToHighlight == 4) {
            return nav5Button;
        }
        // Indexes outside 0 to 4 return null, which matches no button, so nothing is highlighted.
        return null;
    }
}
