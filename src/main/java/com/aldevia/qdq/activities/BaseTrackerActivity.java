/*
 * Step-count panel on top of the navigation bar, backed by Health Connect through
 * HealthConnectManager. After creation it starts the tracker once, 100 ms later on a timer thread,
 * without a forced permission request; a button can start it again with a forced request.
 * startStepsTracker checks SDK availability, asks HealthConnectManager to check permission and
 * steps, then refreshes the panel, and the permission answer comes back through
 * permissionsLauncher. Work that starts on timer or callback threads is posted back with
 * runOnUiThread before it touches views.
 */
package com.aldevia.qdq.activities;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;

import com.aldevia.qdq.R;
import com.aldevia.qdq.utils.HealthConnectManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public class BaseTrackerActivity extends BaseNavBarActivity {

    private TextView stepsToday;
    private TextView stepsLast7Days;
    private View requestStepsView;
    /**
     * Registered as a field initializer so it exists before the activity starts, as the activity
     * result API requires. The result is the set of granted permissions: exactly one entry counts
     * as success and restarts tracking with a forced request, while null or any other size shows a
     * toast.
     */
    private final ActivityResultLauncher<Set<String>> permissionsLauncher = registerForActivityResult(
            PermissionController.createRequestPermissionResultContract(),
            granted -> {
                if (granted != null && granted.size() == 1) {
                    startStepsTracker(true);
                } else {
                    UserInterfaceUtils.showToastMessage(this, "Please agree to the steps tracker permissions to use this.");
                }
            });

    /**
     * Makes onPostCreate schedule the startup check at most once per activity instance.
     */
    private boolean checked = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With the testing flag off, nothing starts automatically and the panel is not filled in
        // from here.
        if (!UserInterfaceUtils.TESTING_STEPS_ENABLED) {
            return;
        }
        if (!checked) {
            final Timer startupTimer = new Timer();
            startupTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends the timer's thread after this single run.
                    startupTimer.cancel();
                    BaseTrackerActivity.this.startStepsTracker(false);
                    setupStepsUI();
                }
            }, 100);
        }
        checked = true;
    }

    public void setupStepsUI() {
        HealthConnectManager.getSharedInstance(this).hasPermissions(new Continuation<Boolean>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object o) {
                boolean hasPermissions = false;
                if (o instanceof Boolean) {
                    hasPermissions = (Boolean) o;
                }
                setupStepsUI(hasPermissions);
            }
        });
    }

    public void setupStepsUI(boolean hasPermissions) {
        // Posted to the UI thread because resumeWith may be called from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stepsToday = (TextView) findViewById(R.id.DailySteps);
                stepsLast7Days = (TextView) findViewById(R.id.WeeklySteps);
                requestStepsView = findViewById(R.id.RequestStepsView);
                int todaySteps = HealthConnectManager.getSharedInstance(BaseTrackerActivity.this).dailyCount;
                int last7DaySteps = HealthConnectManager.getSharedInstance(BaseTrackerActivity.this).weeklyCount;
                // Negative counts show as a dash, e.g. -1 gives "-" while 0 gives "0".
                stepsToday.setText(todaySteps >= 0 ? (todaySteps + "") : "-");
                stepsLast7Days.setText(last7DaySteps >= 0 ? (last7DaySteps + "") : "-");

                // DailySteps and WeeklySteps are used without a check, while RequestStepsView may
                // be absent from the layout.
                if (requestStepsView != null) {
                    // Hidden by default, then shown when Health Connect is unavailable, needs a
                    // provider update, or permission is missing.
                    requestStepsView.setVisibility(View.GONE);
                    int sdkStatus = HealthConnectClient.getSdkStatus(BaseTrackerActivity.this);
                    if (sdkStatus == HealthConnectClient.SDK_UNAVAILABLE ||
                            sdkStatus == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ||
                            !hasPermissions) {
                        requestStepsView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    protected void onResume() {
        super.onResume();

    }

    /**
     * Waits 100 ms and then runs on the timer thread; unlike the startup path it passes
     * forceRequest true.
     */
    public void startTrackingSteps(View view) {
        final Timer trackTimer = new Timer();
        trackTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                trackTimer.cancel();
                startStepsTracker(true);
            }
        }, 100);
    }

    protected void startStepsTracker(boolean forceRequest) {
        // Check that Google Connect is available on the phone.
        int availabilityStatus = HealthConnectClient.getSdkStatus(this);
        if (availabilityStatus == HealthConnectClient.SDK_UNAVAILABLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserInterfaceUtils.showToastMessage(BaseTrackerActivity.this, "Unfortunately the step tracker is not available on this device.");
                }
            });
            return;
        }
        // The user is sent to get the provider and tracking is not started; the next call to this
        // method checks the status again.
        if (availabilityStatus == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserInterfaceUtils.showToastMessage(BaseTrackerActivity.this, "Please install and update the Google Connect app.");

                    HealthConnectManager.getSharedInstance(BaseTrackerActivity.this).getHealthConnectFromStore(BaseTrackerActivity.this);
                }
            });
            return;
        }

        // The launcher is handed over so HealthConnectManager can open the permission request; its
        // answer arrives in the permissionsLauncher callback.
        HealthConnectManager.getSharedInstance(this).checkAuthorizationAndCheckSteps(this, permissionsLauncher, forceRequest);

        // Refresh UI now
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupStepsUI();
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }
}
