package com.syneto.piceaassistant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.syneto.components.Log;

/** Dictates logic for handling activity events.
 * CoreActivity lifecycle definition. Defines behaviors and services for all classes inheriting from CoreActivity. */
public abstract class CoreActivity extends BaseActivity {

    /********* Preset Constants ********/
    private static final String CLASS_NAME = "CoreActivity";

    /********* Member Variables ********/
    private MenuItem mHelpItem;                     // menu option for triggering help instructions
    private MenuItem mInfoItem;                     // menu option for triggering application information

    private Dialog mDialog;                         // top level dialog

    /********* Member Configuration Variables ********/
    // set by subclass to enable/disable showing contextual help menu item
    protected boolean mShowHelpButton;

    // set through subclass to determine if the user should be prompted to confirm action cancellation on back
    protected boolean mShowCancelWarning;

    // flag indicating whether activity has finished, use to prevent double launching
    protected boolean mActivityFinished;

    /********* Constructors ********/
    public CoreActivity() {
        // Defaults are set in the constructor so that subclass constructors, which run afterwards,
        // can override them, as CompletionActivity does.
        super();

        // set default parameter state
        mShowHelpButton = true;
        mShowCancelWarning = false;
    }

    /********* Lifecycle Implementation ********/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize defaults
        mActivityFinished = false;
        // onCreateOptionsMenu rebuilds these references. Clearing them here keeps items from an
        // earlier menu from matching.
        mInfoItem = mHelpItem = null;

        // confirm application and current class are linked
        PiceaAssistant.setCurrentActivityClass(getClass());

        // check preferences
        PiceaAssistant.prepareConfiguration(this, getIntent());
    }

    // re-bind intent when new intent is seen
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);

        // update preferences
        PiceaAssistant.prepareConfiguration(this, intent);
    }

    @Override
    protected void onRestart() {
        // A restarted activity becomes current again, so checkStatus and the launch guards compare
        // against the right class.
        super.onRestart();

        // set activity as active
        PiceaAssistant.setCurrentActivityClass(getClass());
    }

    /********* Overrides ********/
    /********* Menu Overrides ********/
    // implement menu option selection
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // add help menu item
        if(mShowHelpButton) {
            // Items are added without titles or ids and are told apart by reference in
            // onOptionsItemSelected.
            mHelpItem = menu.add(null);
            mHelpItem.setIcon(R.drawable.ic_help);

            // always shown in action bar
            mHelpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else
            mHelpItem = null;

        // add information menu item
        mInfoItem = menu.add(null);
        mInfoItem.setIcon(R.drawable.ic_info);

        // always shown in action bar
        mInfoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // complete event
        return(true);
    }

    // implement menu option selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // compare against menu item
        if(mHelpItem != null && item == mHelpItem) {
            // log to console
            Log.d(CLASS_NAME, "onOptionsItemSelected", "Help menu triggered");

            // user triggered application help
            onHelpMenuSelected();

            // complete event
            return(true);
        }
        else if(item == mInfoItem) {
            // log to console
            Log.d(CLASS_NAME, "onOptionsItemSelected", "Information menu triggered");

            // build intent for about activity
            Intent aboutIntent = new Intent(this, AboutActivity.class);

            // start intent
            startActivity(aboutIntent);

            // complete event
            return(true);
        }

        // bubble event
        return super.onOptionsItemSelected(item);
    }

    /********* Action Overrides ********/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // detect button events
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With the warning enabled, back is consumed and the dialog decides. Yes goes to
                // the idle screen; no only closes the dialog.
                if(mShowCancelWarning) {
                    // build alert dialog if none exists
                    if(mDialog == null) {
                        // Built once and reused on later back presses.
                        mDialog = new AlertDialog.Builder(this)
                                .setPositiveButton(R.string.confirm_yes_text, this::launchOnClick)
                                .setNegativeButton(R.string.confirm_no_text, null)
                                .setMessage(R.string.confirm_cancel_text)
                                .setTitle(R.string.confirm_cancel_title)
                                .setIcon(R.drawable.ic_confirm)
                                .create();
                    }

                    // show dialog
                    mDialog.show();

                    // complete event
                    return(true);
                }

                break;
        }

        // Without the warning, back keeps its default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    /********* Utility Methods ********/
    // poll for errors
    @Override
    protected void checkStatus() {
        // Outside CompletionActivity, any status other than STATUS_CONNECTION_READY sends the user
        // to the idle screen. CompletionActivity is exempt so its notice stays up while the
        // connection drops.
        Constants.DGSHelperStatus statusInfo = PiceaAssistant.getStatusInfo();

        // perform verification steps that ensure reliable system operation
        if(PiceaAssistant.isNotCurrentActivityClass(CompletionActivity.class) && statusInfo != Constants.DGSHelperStatus.STATUS_CONNECTION_READY)
            launchIdleActivity();

        // check preferences
        PiceaAssistant.prepareConfiguration(this, null);

        // call super
        super.checkStatus();
    }

    // builds and launches idle screen
    protected final void launchIdleActivity() {
        // check if activity status condition is met
        if(PiceaAssistant.isNotCurrentActivityClass(IdleActivity.class)) {
            // start idle activity using intent
            startActivity(new Intent(this, IdleActivity.class));

            // remove current activity from stack
            finish();
        }
    }

    // builds and launches an instructional view activity
    protected void launchInstructionView(int resource, int title) {
        // check if activity status condition is met
        if(PiceaAssistant.isNotCurrentActivityClass(InstructionActivity.class)) {
            // start instruction activity with layout and title resources
            Intent initIntent = new Intent(this, InstructionActivity.class);
            // VIEW_DATA carries a layout resource id here, not a string.
            initIntent.putExtra(Constants.VIEW_DATA, resource);
            initIntent.putExtra(Constants.TITLE_DATA, title);
            startActivity(initIntent);
        }
    }

    // launch idle activity to discard current data
    private void launchOnClick(DialogInterface dialog, int id) {
        // start idle activity using intent
        launchIdleActivity();

        // dismiss dialog
        dialog.dismiss();
    }

    /********* Callback Methods ********/
    // callback after user selects help menu option
    protected void onHelpMenuSelected() { }


}
