/*
 * Shows a full-screen prompt asking the user to join a challenge, with fallback title and body
 * text when the challenge leaves them blank. Agreeing and declining both mark
 * QDQHomeActivity.justShownPopup, record the challenge's end date as confirmed in DataManager, set
 * whether the challenge is on and update a decline count. Each then asks the home activity to set
 * the challenge up again and dismisses. The button fields are only assigned in onCreate, so clicks
 * depend on the dialog having been created.
 */
package com.aldevia.qdq.activities.account;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.model.Challenge;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

public class ChallengePopupDialog extends Dialog implements View.OnClickListener{

    public QDQHomeActivity c;
    public Dialog d;
    public Button agreeButton, disagreeButton;
    public TextView title, text;
    private Challenge challenge;

    public ChallengePopupDialog(QDQHomeActivity a, Challenge challenge) {
        // The full-screen, no-title theme makes the dialog cover the whole activity rather than
        // float over it.
        super(a,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.c = a;
        this.challenge = challenge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_challenge_popup);

        title = (TextView) findViewById(R.id.ChallengePopupTitle);
        text = (TextView) findViewById(R.id.ChallengePopupText);

        agreeButton = (Button) findViewById(R.id.ChallengePopupAgreeButton);
        agreeButton.setOnClickListener(this);
        disagreeButton = (Button) findViewById(R.id.ChallengePopupDisagreeButton);
        disagreeButton.setOnClickListener(this);

        title.setText(UserInterfaceUtils.isBlank(challenge.title) ? "JOIN THE NEW CHALLENGE" : challenge.title);
        text.setText(UserInterfaceUtils.isBlank(challenge.descriptionText) ? "Come along to all of the workouts during the challenge to complete this achievement." : challenge.descriptionText);

        // A different challenge than the one last confirmed resets the decline count
        if(challenge.endDate != DataManager.getSharedInstance(c).challengeConfirmedDate){
            // Stored through DataManager with the activity as context, so the reset reaches the
            // shared instance that onClick later reads.
            DataManager.getSharedInstance(c).setChallengeDeclineCount(c, 0);
        }
    }

    @Override
    public void onClick(View v) {
        DataManager dm = DataManager.getSharedInstance(c);

        // Views are matched by identity against the two buttons; a click from any other view
        // changes nothing.
        if(v == agreeButton){
            QDQHomeActivity.justShownPopup = true;
            dm.setChallengeOn(c, true);
            dm.setChallengeConfirmedDate(c, challenge.endDate);
            // Agreeing stores a fixed decline count of 3, whatever the count was before.
            dm.setChallengeDeclineCount(c, 3);
            c.setupChallenge();
            dismiss();
        } else if(v == disagreeButton){
            QDQHomeActivity.justShownPopup = true;
            dm.setChallengeOn(c, false);
            dm.setChallengeConfirmedDate(c, challenge.endDate);
            // Declining adds one to the stored count, so a count of 1 becomes 2; the reset in
            // onCreate only brings it back to 0 when a different challenge is shown.
            dm.setChallengeDeclineCount(c, dm.challengeDeclineCount + 1);
            c.setupChallenge();
            dismiss();
        }
    }
}
