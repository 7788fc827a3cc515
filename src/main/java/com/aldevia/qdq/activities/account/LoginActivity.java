/*
 * Signs a user in with email and password. login() checks that both fields are filled, calls the
 * web service on a background thread, and passes the JSON result back to completeLogin on the UI
 * thread. completeLogin hides the progress indicator and either registers the user with
 * MyApplication and moves on through goToHomeOrPurchase, or shows an error. A testing flag skips
 * the network entirely. The key and editor-action listeners only dismiss the soft keyboard; they
 * never submit the form.
 */
package com.aldevia.qdq.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener {

    private View signInButton;
    private EditText emailEditText;
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailEditText = (EditText) findViewById(R.id.LoginEmail);
        passwordEditText = (EditText) findViewById(R.id.LoginPassword);

        // Both fields share this activity as key and editor-action listener, so Enter or Done
        // hides the keyboard rather than starting a login.
        emailEditText.setOnKeyListener(this);
        passwordEditText.setOnKeyListener(this);

        emailEditText.setOnEditorActionListener(this);
        passwordEditText.setOnEditorActionListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {

    }

    public void login(View view) {
        // With the web-service testing flag set, no request is made and a locally built user goes
        // down the same success path that completeLogin uses.
        if (UserInterfaceUtils.TESTING_WEB_SERVICES) {
            final User user = new User();
            user.setFirstName("Jordan");
            MyApplication.loginUser(user, this);
            QDQHomeActivity.SHOW_POPUP = true;
            goToHomeOrPurchase(true);
            return;
        }

        final String email = emailEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        // isEmpty does not trim, so whitespace-only input passes this check and reaches the
        // server.
        if (!email.isEmpty() && !password.isEmpty()) {
            showProgress("Logging in...");
            // The request runs off the main thread, and its result is posted back with
            // runOnUiThread because completeLogin touches progress, toasts and dialogs.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject results = WebService.getInstance().login(LoginActivity.this, email, password);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completeLogin(results);
                        }
                    });
                }
            }).start();
        } else {
            UserInterfaceUtils.showToastMessage(this, "Please enter your email and password");
        }
    }

    public void forgottenPassword(View view) {
        startActivity(new Intent(this, ForgottenPasswordActivity.class));
    }

    /**
     * A null result means no usable response and is reported as a connection problem. A
     * responseCode of 1 is success. Any other value, including a missing code (optInt gives 0), is
     * reported as bad credentials.
     */
    private void completeLogin(JSONObject jsonObject) {
        hideProgress();
        if (jsonObject == null) {
            UserInterfaceUtils.showToastMessage(this, "Please check your connection.");
        } else if (jsonObject.optInt("responseCode") == 1) {
            final User user = new User(jsonObject.optJSONObject("loginData"));

            // When in-app subscription testing is enabled, the subscription status is not checked
            // and every successful login proceeds.
            if (UserInterfaceUtils.TESTING_ALLOW_SUBSCRIBE_IN_APP) {
                MyApplication.loginUser(user, this);
                QDQHomeActivity.SHOW_POPUP = true;
                goToHomeOrPurchase(true);
            } else {
                // Calling equals on the literal means a null subscriptionStatus falls to the
                // unsubscribed dialog without throwing.
                if ("active".equals(user.subscriptionStatus)) {
                    MyApplication.loginUser(user, this);
                    QDQHomeActivity.SHOW_POPUP = true;
                    goToHomeOrPurchase(true);
                } else {
                    UserInterfaceUtils.showAlertDialogMessage(this, "Unsubscribed", "You are currently unsubscribed, please visit fitcoach.example to subscribe.", "OK");
                }
            }

        } else {
            UserInterfaceUtils.showToastMessage(this, "Please check your email and password.");
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true consumes Enter, so the field receives no newline or focus move; every
        // other key is left to default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Because && binds tighter than ||, the event is only inspected when actionId is IME_NULL.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // Every editor action is reported as handled, whichever branch ran.
        return true;
    }
}
