/*
 * Drives the sign-in screens starting from LoginHomeActivity: loginScreen opens LoginActivity from
 * the start screen, and signIn types an email and password and presses the login button. The tests
 * create accounts with a subscribed flag and then check the toasts for empty and wrong input,
 * where unsubscribed and subscribed users land, and the forgotten-password screen's two outcomes.
 * MyApplication.user is the shared signed-in state the tests read.
 */
package com.aldevia.qdq.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputType;
import android.widget.EditText;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.account.ForgottenPasswordActivity;
import com.aldevia.qdq.activities.account.LoginActivity;
import com.aldevia.qdq.activities.account.LoginHomeActivity;
import com.aldevia.qdq.activities.account.PurchaseListActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AccountTestBase {

    /**
     * The start screen's login button uses the same id as LoginActivity's, handler_login; follow
     * waits up to 1000 ms for the started activity.
     */
    private LoginActivity loginScreen() {
        LoginHomeActivity start = Robolectric.buildActivity(LoginHomeActivity.class).setup().get();
        click(start, R.id.handler_login);
        return follow(start, LoginActivity.class, 1000);
    }

    private void signIn(LoginActivity login, String email, String password) {
        type(login, R.id.LoginEmail, email);
        type(login, R.id.LoginPassword, password);
        click(login, R.id.handler_login);
    }

    /** Wrong password and empty field get their messages; the unsubscribed user reaches the paywall. */
    @Test
    public void registeredUserSignsInToThePaywallAfterAWrongPassword() throws Exception {
        // Bob's password is used below as Ann's wrong one, so the failed attempt uses a real
        // password of another account rather than an unknown one.
        account("ann@mail.example", "secret123", false);
        account("bob@mail.example", "other456", false);
        LoginActivity login = loginScreen();
        // Checks that the password field masks its input: a text class with the password
        // variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((EditText) login.findViewById(R.id.LoginPassword)).getInputType());
        signIn(login, "ann@mail.example", "");
        waitForToast("Please enter your email and password");
        signIn(login, "ann@mail.example", "other456");
        waitForToast("Please check your email and password.");
        // A failed attempt leaves no user signed in.
        assertNull(MyApplication.user);
        signIn(login, "ann@mail.example", "secret123");
        // A successful login first returns to LoginHomeActivity, which then sends the unsubscribed
        // user on to PurchaseListActivity.
        LoginHomeActivity home = follow(login, LoginHomeActivity.class, 10000);
        assertEquals("ann@mail.example", MyApplication.user.getEmail());
        follow(home, PurchaseListActivity.class, 1000);
    }

    @Test
    public void subscribedUserSignsInToHome() throws Exception {
        account("ann@mail.example", "secret123", true);
        LoginActivity login = loginScreen();
        signIn(login, "ann@mail.example", "secret123");
        // A subscribed user's login starts QDQHomeActivity straight from LoginActivity.
        assertEquals(QDQHomeActivity.class.getName(), started(login, 10000).getComponent().getClassName());
    }

    /** A known email gets the success message (and the screen closes), an unknown one the other. */
    @Test
    public void forgottenPasswordForKnownAndUnknownEmail() throws Exception {
        account("ann@mail.example", "secret123", false);
        LoginActivity login = loginScreen();
        click(login, R.id.handler_forgottenPassword);
        ForgottenPasswordActivity forgot = follow(login, ForgottenPasswordActivity.class, 1000);
        // The forgotten-password screen reuses the LoginEmail and handler_login ids.
        type(forgot, R.id.LoginEmail, "nobody@mail.example");
        click(forgot, R.id.handler_login);
        waitForToast("Please check your email is correct.");
        type(forgot, R.id.LoginEmail, "ann@mail.example");
        click(forgot, R.id.handler_login);
        waitForToast("Success, please check your email for instructions.");
        // The screen finishes only after the success message.
        assertEquals(true, forgot.isFinishing());
    }
}
