/*
 * Shows a static rationale layout; the activity has no behaviour beyond inflating it.
 */
package com.aldevia.qdq.activities.account;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevia.qdq.R;

public class PermissionsRationaleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_rationale);
    }
}
