/*
 * Third intro slide: plays the gym_guides raw video through BaseIntroSlideActivity, and next moves
 * on to IntroSlide4Activity.
 */
package com.aldevia.qdq.activities.introslides;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.aldevia.qdq.R;

public class IntroSlide3Activity extends BaseIntroSlideActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_slide3);
        // Assigned before onStart or onResume, where the player is built; if it is null, playback
        // is skipped.
        playerView = findViewById(R.id.video_view);
    }

    public void next(View view) {
        startActivity(new Intent(this, IntroSlide4Activity.class));
    }

    @Override
    public Integer getVideo() {
        return R.raw.gym_guides;
    }
}
