/*
 * Takes an email address and asks the web service to send password reset instructions. login
 * rejects an empty field, shows progress and calls forgottenPassword on a background thread. The
 * reply goes to completeLogin on the UI thread, which closes the screen on response code 1 and
 * otherwise stays open with a message. The key and editor-action listeners on the field only hide
 * the soft keyboard; neither starts the request.
 */
package com.aldevia.qdq.activities.account;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import org.json.JSONObject;

public class ForgottenPasswordActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener {

    private EditText emailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);

        emailEditText = (EditText) findViewById(R.id.LoginEmail);

        emailEditText.setOnKeyListener(this);
        emailEditText.setOnEditorActionListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void login(View v){
        final String email = emailEditText.getText().toString();

        // Only an empty field is rejected here, so text made only of spaces is still sent.
        if (email.isEmpty()){
            UserInterfaceUtils.showToastMessage(this, "Please enter your email and password");
            return;
        }
        showProgress("Sending...");

        Thread t = new Thread(new Runnable() {
            JSONObject results;

            public void run() {
                results = WebService.getInstance().forgottenPassword(ForgottenPasswordActivity.this,email);

                runOnUiThread(new Runnable() {
                    public void run() {
                        completeLogin(results);
                    }
                });
            }
        });
        t.start();
    }

    private void completeLogin(JSONObject results){
        hideProgress();
        if(results == null){
            UserInterfaceUtils.showToastMessage( this, "Please check your connection.");
        } else if(results.optInt("responseCode") == 1){

            UserInterfaceUtils.showToastMessage(this, "Success, please check your email for instructions.");

            // Closing on success returns the user to the screen that opened this one.
            finish();
        } else {
            UserInterfaceUtils.showToastMessage(this, "Please check your email is correct.");
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Every Enter event is consumed, on key down and key up alike, so the field never receives
        // it.
        if(keyCode == KeyEvent.KEYCODE_ENTER){
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // && binds tighter than ||, so the key-down check applies only to IME_NULL. Search and
        // Done hide the keyboard whatever the event is.
        if(actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_NULL &&
                        event.getAction() == KeyEvent.ACTION_DOWN){
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The action is always reported as handled, even when the keyboard was not hidden.
        return true;
    }

    @Override
    public void onClick(View view) {

    }
}
