/*
 * Fourth intro slide: shows its layout with no video, and next, which takes the clicked View as
 * Android click handlers do, opens IntroSlide5Activity.
 */
package com.aldevia.qdq.activities.introslides;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;

public class IntroSlide4Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_slide4);
    }

    public void next(View view) {
        startActivity(new Intent(this, IntroSlide5Activity.class));
    }
}
