/*
 * Entry screen that shows the connection state as its title and, when Start is tapped, moves on to
 * CameraActivity and closes itself.
 */
package com.syneto.piceaassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syneto.components.Log;

public class SetupActivity extends CoreActivity
{
    private final static String CLASS_NAME = "SetupActivity";

    public SetupActivity()
    {
        // These inherited CoreActivity flags hide the back and help buttons and ask for a warning
        // on cancel; they are set before onCreate runs.
        mShowBackButton   = false;
        mShowHelpButton   = false;
        mShowCancelWarning = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
    }

    @Override
    public void checkStatus()
    {
        // Maps the PiceaAssistant status to a title; STATUS_DEMO keeps the current title, and any
        // status not listed shows the disconnected title.
        switch (PiceaAssistant.getStatusInfo())
        {
            case STATUS_STANDBY:
                setTitle(R.string.app_standby_title);
                break;
            case STATUS_CONNECTION_READY:
                setTitle(R.string.app_ready_title);
                break;
            case STATUS_UNINITIALIZED:
                setTitle(R.string.uninitialized_status);
                break;
            case STATUS_DEMO:
                break;
            case STATUS_ERROR_INVALID_CONFIGURATION:
                setTitle(R.string.app_error_title);
                break;
            default:
                setTitle(R.string.app_disconnected_title);
                break;
        }

        Log.d(CLASS_NAME, "checkStatus", "Completed");
        super.checkStatus();
    }

    @SuppressWarnings("unused") public void startClicked(@SuppressWarnings("unused") View v)
    {
        // The flag ensures only one CameraActivity start, even if Start is tapped repeatedly.
        if (!mActivityFinished)
        {
            mActivityFinished = true;
            startActivity(new Intent(this, CameraActivity.class));
            finish();
        }
    }
}
