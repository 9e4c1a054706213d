/*
 * Base for the app's activities that adds an up button, a repeating status check while started,
 * and locale handling. onCreate enables the up button unless a subclass cleared mShowBackButton
 * first, and creates the handler that runs checkStatus. Between onStart and onStop, checkStatus
 * reposts itself every Constants.STATUS_POLLING_DELAY and recreates the activity when
 * PiceaAssistant reports a locale change. attachBaseContext and onLocaleChanged apply
 * PiceaAssistant's current locale to the default locale and to the resource configuration.
 */
package com.syneto.piceaassistant;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syneto.components.Log;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String CLASS_NAME = "BaseActivity";

    protected Handler mHandler;
    private Runnable mRunnable;
    /**
     * Subclasses change this in their constructor, because onCreate reads it before any subclass
     * code runs.
     */
    protected boolean mShowBackButton = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (mShowBackButton && actionBar != null) {
            Log.i(CLASS_NAME, "onCreate", "Display back button in action bar");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // One Runnable instance is kept so removeCallbacks can find and cancel it.
        mRunnable = this::checkStatus;
        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // in onCreate, so checkStatus runs on the UI thread.
        mHandler = new Handler();
    }

    @Override
    protected void onStart() {

        super.onStart();

        if (mHandler != null) {
            // Removing first keeps a single polling chain, so repeated onStart calls don't stack
            // callbacks.
            mHandler.removeCallbacks(mRunnable);
            mHandler.post(mRunnable);
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Stops the chain while the activity isn't visible.
        if (mHandler != null) mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void attachBaseContext(Context context) {

        // Applied before super so the new activity's resources use the chosen language from the
        // start.
        context = context.createConfigurationContext(updateLocaleConfiguration(context));
        // After the call above, the default locale is PiceaAssistant's current locale whenever it
        // returned one, so the crash-report key records that language.
        FirebaseCrashlytics.getInstance().setCustomKey("lang", Locale.getDefault().getLanguage());
        super.attachBaseContext(context);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        LocaleList localeList = newConfig.getLocales();
        Locale locale = localeList.get(0);
        PiceaAssistant.setupLanguage(locale.getLanguage());
        // true forces a recreate without asking hasLocaleChanged.
        onLocaleChanged(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            Log.d(CLASS_NAME, "onOptionsItemSelected", "Back button (home) triggered");
            finish();
            return true;
        }

        Log.d(CLASS_NAME, "onOptionsItemSelected", "Unknown menu triggered");

        return super.onOptionsItemSelected(item);
    }

    protected void checkStatus() {

        // Reposting before the check keeps the chain alive; if the check recreates the activity,
        // onStop removes the pending callback.
        mHandler.postDelayed(mRunnable, Constants.STATUS_POLLING_DELAY);
        onLocaleChanged(false);
    }

    protected void onLocaleChanged(boolean isInternal) {

        if (isInternal || PiceaAssistant.hasLocaleChanged()) {

            updateLocaleConfiguration(this);
            recreate();
        }
    }

    /**
     * Updates the context's configuration in place when a current locale exists and returns it;
     * with a null locale the configuration comes back unchanged.
     */
    private static Configuration updateLocaleConfiguration(Context context) {

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = PiceaAssistant.getCurrentLocale();

        if (locale != null) {
            // Sets the JVM and LocaleList defaults too, so code reading the default locale agrees
            // with the resources.
            Locale.setDefault(locale);
            configuration.setLocale(locale);

            LocaleList.setDefault(new LocaleList(locale));
            configuration.setLocales(LocaleList.getDefault());

            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        return configuration;
    }
}
