/*
 * Shows the splash layout while SplashScreenActivity's synchronization runs. When a sync finishes
 * or is not needed, it hides the progress placeholder and starts the main activity class named by
 * StramaApplication.
 */
package se.galvilor.matfestival.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import se.galvilor.commons.android.ui.SplashScreenActivity;
import se.galvilor.matfestival.R;
import se.galvilor.strama.framework.StramaApplication;

public class SplashActivity extends SplashScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    public void onSynchronizationComplete() {

        findViewById(R.id.fw_sync_progress_placeholder).setVisibility(View.GONE);

        StramaApplication application = (StramaApplication) getApplication();

        startActivity(new Intent(this, application.getMainActivityClass()));
    }

    @Override
    public void onSynchronizationNotRequired() {
        // No sync needed takes the same path as a finished one.
        onSynchronizationComplete();
    }
}
