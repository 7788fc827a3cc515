package com.aldevia.qdq.activities.introslides;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.activities.account.RegisterQuestionActivity;
import com.aldevia.qdq.activities.account.RegisterStep1Activity;
import com.aldevia.qdq.model.User;

public class IntroSlide6Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_slide6);
    }

    public void next(View view) {
        // Registration starts from a new User in RegisterStep1Activity's static field, replacing
        // any earlier one, and not in the question screen's edit-profile mode.
        RegisterStep1Activity.user = new User();
        RegisterQuestionActivity.loggedInProfile = null;
        startActivity(new Intent(this, RegisterStep1Activity.class));
    }
}
