/*
 * Full-screen dialog asking the logged-in user to opt in or out of the newsletter. Either button
 * writes the choice onto MyApplication.user, locks the buttons, shows a spinner and sends the user
 * to the web service on a background thread. The host activity then runs completeContinue on its
 * UI thread. On failure it resets the flag and shows a toast; on success it replaces the app's
 * user with the server's copy and dismisses.
 */
package com.aldevia.qdq.activities.account;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.util.Date;

import org.json.JSONObject;

public class NewsletterPopupDialog extends Dialog implements View.OnClickListener {

    public Dialog d;
    /**
     * The host activity supplies the UI thread, resources, URL display and the context for
     * web-service calls.
     */
    public BaseNavBarActivity c;
    public Button subscribeButton;
    public Button dontSubscribeButton;
    private View loadingView;

    public NewsletterPopupDialog(BaseNavBarActivity c) {
        // Uses a full-screen, title-less system theme rather than a floating dialog style.
        super(c, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.c = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_newsletter_popup);

        subscribeButton = (Button) findViewById(R.id.NewsletterPopupSubscribeButton);
        subscribeButton.setOnClickListener(this);
        dontSubscribeButton = (Button) findViewById(R.id.NewsletterPopupDontSubscribeButton);
        dontSubscribeButton.setOnClickListener(this);

        loadingView = findViewById(R.id.NewsletterPopupLoadingView);
        loadingView.setVisibility(View.GONE);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // Tints the indeterminate spinner with the app's pink colour.
        progressBar.getIndeterminateDrawable().setColorFilter(c.getResources().getColor(R.color.qdqPink), PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminate(true);
    }

    public void showPrivacy(View view) {
        c.showUrl("https://app.plannerapp.example/privacy");
    }

    @Override
    public void onClick(View v) {
        if (v == subscribeButton || v == dontSubscribeButton) {
            // With no logged-in user there is nothing to update, so both buttons do nothing.
            if (MyApplication.user == null) {
                return;
            }

            // Subscribe maps to 1 and decline to 0. The value is set before the request because
            // the web service sends MyApplication.user itself.
            final int newsletterSignedUp = (v == subscribeButton ? 1 : 0);
            MyApplication.user.setNewsletterSignedUp(newsletterSignedUp);
            // Disabling both buttons blocks a second request while one is in flight;
            // completeContinue re-enables them.
            subscribeButton.setEnabled(false);
            dontSubscribeButton.setEnabled(false);
            loadingView.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject jsonObject = WebService.getInstance().updateUserNewsletter(c, MyApplication.user);
                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completeContinue(jsonObject);
                        }
                    });
                }
            }).start();
        } else {
            // Any other view routed here simply closes the dialog.
            dismiss();
        }
    }

    private void completeContinue(JSONObject jsonObject) {
        loadingView.setVisibility(View.GONE);
        subscribeButton.setEnabled(true);
        dontSubscribeButton.setEnabled(true);
        // A null result or any responseCode other than 1 counts as failure.
        if (jsonObject == null || jsonObject.optInt("responseCode") != 1) {
            // Resets the flag to -1, replacing the 1 or 0 that was set before the request.
            MyApplication.user.setNewsletterSignedUp(-1);
            UserInterfaceUtils.showToastMessage(c, "Error, please check your connection and try again.");
        } else {
            User user = new User(jsonObject.optJSONObject("loginData"));
            // Records when the profile last changed, then swaps in the server's version of the
            // user.
            DataManager.lastUpdatedProfile = new Date();
            MyApplication.loginUser(user, c);
            dismiss();
        }
    }
}
