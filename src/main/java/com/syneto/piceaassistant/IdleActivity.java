/*
 * Drives the idle screen. Each checkStatus call reads the shared status from PiceaAssistant, shows
 * its icon and message, and picks a title. Returning to this screen drops any live diagnostics
 * sessions together with the socket.
 */
package com.syneto.piceaassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syneto.components.Log;

public class IdleActivity extends CoreActivity {

    private static final String CLASS_NAME = "IdleActivity";

    /**
     * Both buttons are turned off in the constructor, so the flags are already set before any
     * CoreActivity lifecycle code runs.
     */
    public IdleActivity() {
        mShowBackButton = false;
        mShowHelpButton = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // sessionListIsEmpty also clears the active session id when the map is empty. When
        // sessions remain, the socket is disconnected silently and every session is removed, so
        // the next journey starts from an empty map.
        if (!PiceaAssistant.sessionListIsEmpty()) {
            PiceaAssistant.forceSilentDisconnect();
            PiceaAssistant.clearSessionData();
        }
    }

    @Override
    public void checkStatus() {
        TextView infoText = findViewById(R.id.statusMessage);
        ImageView iconView = findViewById(R.id.statusIcon);

        Constants.DGSHelperStatus status = PiceaAssistant.getStatusInfo();
        iconView.setImageResource(status.getIconId());
        infoText.setText(status.getMessageId());

        // STATUS_DEMO keeps whatever title is already shown. Statuses not listed here, such as a
        // failed connection or an unresponsive server, fall to the default disconnected title.
        switch (status) {
            case STATUS_UNINITIALIZED:
                setTitle(R.string.uninitialized_status);
                break;
            case STATUS_ERROR_INVALID_CONFIGURATION:
                setTitle(R.string.app_error_title);
                break;
            case STATUS_STANDBY:
                setTitle(R.string.app_standby_title);
                break;
            case STATUS_CONNECTION_READY:
                setTitle(R.string.app_ready_title);
                break;
            case STATUS_DEMO:
                break;
            default:
                setTitle(R.string.app_disconnected_title);
                break;
        }

        Log.d(CLASS_NAME, "checkStatus", "Completed");
        super.checkStatus();
    }

    @SuppressWarnings("SameReturnValue")
    private boolean startCamera(View view) {
        startActivity(new Intent(this, SetupActivity.class));
        return true;
    }

}
