/*
 * Shows the forum welcome screen; an already registered user goes straight to the forum home and
 * this screen closes, otherwise Continue opens registration.
 */
package com.aldevia.qdq.activities.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumHome2Activity;

public class ForumWelcomeActivity extends BaseNavBarActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_welcome);

        // MyApplication.user is read here without a null check, so it must already be set.
        if (MyApplication.user.isForumRegistered()) {
            startActivity(new Intent(this, ForumHome2Activity.class));
            finish();
        }

    }

    public void pressContinue(View view) {
        startActivity(new Intent(this, ForumRegisterActivity.class));
        // Finishing removes the welcome screen from the back stack.
        finish();
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return nav4Button;
    }
}
