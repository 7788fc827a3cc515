/*
 * Validates the email and password form. If the form passes, it copies these values and the
 * newsletter choice into the shared static user and opens step two with the same object.
 */
package com.aldevia.qdq.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.UserInterfaceUtils;

public class RegisterStep1Activity extends BaseActivity {

    private EditText email;
    private EditText password;
    private Switch newsletter;
    public static User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step1);

        email = (EditText) findViewById(R.id.RegisterStep1Email);
        password = (EditText) findViewById(R.id.RegisterStep1Password);
        newsletter = (Switch) findViewById(R.id.RegisterStep1Newsletter);
    }

    public void next(View v) {
        String message = null;
        String s = password.getText().toString();
        if (s == null) {
            s = "";
        }
        // count letters and digits in the password
        int c = 0;
        int n = 0;
        // c counts letters and n counts digits; Character.isLetter and isDigit also accept
        // non-ASCII letters and digits.
        for (int x = 0; x < s.length(); x++) {
            if (Character.isDigit(s.charAt(x))) {
                n++;
            }
            if (Character.isLetter(s.charAt(x))) {
                c++;
            }
        }
        // Only the first failing rule is reported, checked in this order: blank email, blank
        // password, fewer than 8 characters, then a missing letter or digit. For example,
        // "abcdefgh" fails the last rule because n is 0, while "abcdefg1" passes.
        if (UserInterfaceUtils.isBlank(email.getText().toString())) {
            message = "Please fill in your email";
        } else if (UserInterfaceUtils.isBlank(password.getText().toString())) {
            message = "Please fill in your password";
        } else if (password.getText().length() < 8) {
            message = "Please choose a password with at least 8 characters";
        } else if (n == 0 || c == 0) {
            message = "Please ensure your password contains both a letter and a number";
        }

        if (message != null) {
            UserInterfaceUtils.showToastMessage(this, message);
        } else {
            user.setEmail(email.getText().toString());
            user.setPassword(password.getText().toString());
            // The newsletter switch is stored as 1 when on and 0 when off.
            user.setNewsletterSignedUp( newsletter.isChecked() ? 1 : 0 );

            Intent intent = new Intent(this, RegisterStep2Activity.class);
            // Hands the user over through step two's static field before starting it.
            RegisterStep2Activity.user = user;
            startActivity(intent);
        }
    }
}
