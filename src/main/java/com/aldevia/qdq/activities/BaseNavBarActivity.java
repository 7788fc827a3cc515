/*
 * Shared bottom navigation bar for screens with five nav buttons and a profile image. Each
 * onResume binds the views, wires each button to showNav with its position 1 to 5, then sets the
 * icons so that only the button returned by getButtonToHighlight looks active. Subclasses override
 * getButtonToHighlight to mark their own section; the default is the first button. showHelp passes
 * the highlighted button to HelpActivity as an index 0 to 4 so the help screen can highlight the
 * same one.
 */
package com.aldevia.qdq.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.account.ProfileStatsActivity;
import com.aldevia.qdq.activities.fitness.WorkoutLibraryActivity;
import com.aldevia.qdq.activities.forum.ForumWelcomeActivity;
import com.aldevia.qdq.activities.nutrition.MealPlannerActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

public class BaseNavBarActivity extends BaseActivity {

    /**
     * These are bound in onResume, so they are null until the first onResume finishes; subclass
     * code that reads them earlier gets null.
     */
    protected ImageButton nav1Button;
    protected ImageButton nav2Button;
    protected ImageButton nav3Button;
    protected ImageButton nav4Button;
    protected ImageButton nav5Button;
    protected ImageView profileImage;

    @Override
    protected void onResume() {
        super.onResume();

        nav1Button = findViewById(R.id.Nav1Button);
        nav2Button = findViewById(R.id.Nav2Button);
        nav3Button = findViewById(R.id.Nav3Button);
        nav4Button = findViewById(R.id.Nav4Button);
        nav5Button = findViewById(R.id.Nav5Button);
        profileImage = findViewById(R.id.NavProfileImage);

        // Listeners are reattached on every resume; each call replaces the button's previous
        // listener, so they do not pile up.
        nav1Button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                showNav(1);
            }
        });
        nav2Button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                showNav(2);
            }
        });
        nav3Button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                showNav(3);
            }
        });
        nav4Button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                showNav(4);
            }
        });
        nav5Button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                showNav(5);
            }
        });

        // setupProfileImage must run after setupButtons because it may overwrite the fifth
        // button's icon set there.
        setupButtons();
        setupProfileImage();
    }

    /**
     * Each button is compared by reference with getButtonToHighlight, so at most one gets its
     * active drawable; if an override returns null, all five stay inactive.
     */
    private void setupButtons() {
        nav1Button.setImageResource(getButtonToHighlight() == nav1Button ? R.drawable.workouts_active : R.drawable.workouts_inactive);
        nav2Button.setImageResource(getButtonToHighlight() == nav2Button ? R.drawable.recipes_active : R.drawable.recipes_inactive);
        nav3Button.setImageResource(getButtonToHighlight() == nav3Button ? R.drawable.home_active : R.drawable.home_inactive);
        nav4Button.setImageResource(getButtonToHighlight() == nav4Button ? R.drawable.community_active : R.drawable.community__inactive);
        nav5Button.setImageResource(getButtonToHighlight() == nav5Button ? R.drawable.profile_active : R.drawable.profile__inactive);
    }

    private void setupProfileImage() {
        // Cleared first so a photo from an earlier resume does not stay on screen when there is no
        // user or no photo.
        profileImage.setImageBitmap(null);
        User user = MyApplication.user;
        if (user == null)
            return;

        // If we have an image in the datastore, lets show it.
        int nav5ImageResource = getButtonToHighlight() == nav5Button ? R.drawable.profile_custom_active_trans : R.drawable.profile_custom_inactive_trans;
        // A stored photo wins over the forum picture; user.forumProfilePicture is tried only when
        // no photo is stored, and if it is blank too, the plain icon from setupButtons stays.
        Bitmap bitmap = DataManager.getSharedInstance(this).getProfilePhoto(user.getId());
        if (bitmap != null) {
            nav5Button.setImageResource(nav5ImageResource);
            profileImage.setImageBitmap(bitmap);
        } else {
            if (UserInterfaceUtils.isNotBlank(user.forumProfilePicture)) {
                nav5Button.setImageResource(nav5ImageResource);
                UserInterfaceUtils.safeSetImage(this, profileImage, user.forumProfilePicture);
            }
        }
    }

    /**
     * Maps a position to a destination, e.g. 3 opens QDQHomeActivity; any value outside 1 to 5
     * returns without navigating.
     */
    protected void showNav(int which) {
        Intent i;
        if (which == 1) {
            i = new Intent(this, WorkoutLibraryActivity.class);
        } else if (which == 2) {
            i = new Intent(this, MealPlannerActivity.class);
        } else if (which == 3) {
            i = new Intent(this, QDQHomeActivity.class);
        } else if (which == 4) {
            i = new Intent(this, ForumWelcomeActivity.class);
        } else if (which == 5) {
            i = new Intent(this, ProfileStatsActivity.class);
        } else {
            return;
        }
        clearStackAndShowIntent(i);
    }

    /**
     * Default highlight; subclasses return the button for their own section.
     */
    protected ImageButton getButtonToHighlight() {
        return nav1Button;
    }

    /**
     * Zero-based position of the highlighted button, e.g. nav3Button gives 2; nav1Button or any
     * unmatched value gives 0.
     */
    protected int getButtonIndexToHighlight() {
        if (getButtonToHighlight() == nav2Button) {
            return 1;
        }
        else if (getButtonToHighlight() == nav3Button) {
            return 2;
        }
        else if (getButtonToHighlight() == nav4Button) {
            return 3;
        }
        else if (getButtonToHighlight() == nav5Button) {
            return 4;
        }
        return 0;
    }

    public void showHelp(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        // details[0] is sent as the help title and details[1] as the help id, so the array needs
        // at least two entries.
        String[] details = getHelpDetails();
        intent.putExtra("title", details[0]);
        intent.putExtra("helpId", details[1]);
        // Same zero-based numbering as getButtonIndexToHighlight; HelpActivity maps it back, so 2
        // becomes its nav3Button.
        int index = 0;

        if (getButtonToHighlight() == nav2Button) {
            index = 1;
        }
        if (getButtonToHighlight() == nav3Button) {
            index = 2;
        }
        if (getButtonToHighlight() == nav4Button) {
            index = 3;
        }
        if (getButtonToHighlight() == nav5Button) {
            index = 4;
        }
        intent.putExtra("buttonIndexToHighlight", index);
        startActivity(intent);
    }

    protected void showHomePopup() {
    }

}
