/*
 * Full-screen Cast controller opened when a cast session starts; it keeps the screen on and adds a
 * Cast route button to its menu.
 */
package com.aldevia.qdq.activities.fitness;

import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.aldevia.qdq.R;

public class RealTimeWorkoutExpandedControlsActivity extends ExpandedControllerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the remote workout is controlled from here.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.expanded_controller, menu);
        // Binds the Cast route picker to the menu item, letting the user switch or disconnect the
        // receiver from this screen.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing true stops casting on the receiver, so leaving this screen ends remote playback;
        // backgrounding it, opening another screen or rotating keeps it.
        if (isFinishing()) {
            CastContext.getSharedInstance(this)
                    .getSessionManager()
                    .endCurrentSession(true);
        }
    }
}
