/*
 * Holds process-wide state as static fields: the connection status, the socket, the diagnostics
 * session map and the configuration kept in SharedPreferences. prepareConfiguration either stores
 * settings taken from a journey intent or, when there is no intent, asks SocketService for a
 * socket. The socket is handed back through socketCreated, which registers the event handlers.
 * Those handlers move mStatusInfo through the DGSHelperStatus values that activities read via
 * getStatusInfo. Sessions are stored under lowercase ids, and at most one of them is active. The
 * static helpers rely on mInstance and mCrashlytics, which onCreate sets, so they must not be
 * called before the Application is created.
 */
package com.syneto.piceaassistant;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.syneto.components.CryptoHelper;
import com.syneto.components.GradingAPIHelper;
import com.syneto.components.Log;
import com.syneto.components.ReportingAPIHelper;
import com.syneto.components.ResultBuilder;
import com.syneto.visionlibrary.tflite.TfLiteBodyDetector;

import io.socket.client.Socket;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PiceaAssistant extends Application {
    /**
     * Null until socketCreated runs, and replaced each time socketCreated is called, including by
     * null after a failed creation.
     */
    private static Socket mSocket;
    private static Constants.DGSHelperStatus mStatusInfo;
    /**
     * True at start and after a failed creation. prepareConfiguration without an intent asks for a
     * socket only while this is true.
     */
    private static boolean mSocketRequestNeeded;
    private static boolean mReportingEnabled;
    private static FirebaseCrashlytics mCrashlytics;
    private static PiceaAssistant mInstance;
    private static Class<?> mCurrentActivity;
    /**
     * Keys are always lowercased session ids. A value may be null, which getActiveDeviceID
     * handles.
     */
    private static Map<String, SessionData> mSessionMap;
    /**
     * Either null or a lowercase key that was present in mSessionMap when it was set.
     */
    private static String mActiveSession;

    private static final String CLASS_NAME = "PiceaAssistant";

    @Override
    public void onCreate() {
        super.onCreate();
        mSessionMap = new HashMap<>();
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCrashlyticsCollectionEnabled(true);
        mSocketRequestNeeded = true;
        mReportingEnabled = false;
        mInstance = this;

        mCrashlytics.setCustomKey("lang", Locale.getDefault().getLanguage());
        // Must follow the assignment of mCrashlytics, because updateStatusInformation writes a
        // Crashlytics custom key.
        updateStatusInformation(Constants.DGSHelperStatus.STATUS_UNINITIALIZED);
        TfLiteBodyDetector.init(this);

        ReportingAPIHelper.initReporting(this);
        ReportingAPIHelper.startCacheClearing();

        Log.d(CLASS_NAME, "onCreate", "Application launched");
    }

    public static Trace createTrace(String operationName) {
        return FirebasePerformance.getInstance().newTrace(operationName);
    }

    public static void forceSilentDisconnect() {
        if (mSocket != null && mSocket.connected()) {
            // off() removes every listener first, so the disconnect handlers cannot change the
            // status. The one-shot listener then passes the same socket back to socketCreated,
            // which re-registers the handlers, reconnects and resets the status to UNINITIALIZED.
            // Nothing happens when the socket is absent or not connected.
            mSocket.off().once(Socket.EVENT_DISCONNECT, args -> socketCreated(mSocket));
            mSocket.disconnect();
        }
    }

    public static void sendData(JSONObject data) {
        // Requires the socket created through socketCreated. The payload is sent as its JSON
        // string under EVENT_MESSAGE.
        mSocket.emit(Constants.EVENT_MESSAGE, data.toString());
    }

    /**
     * With an intent, settings are written only when all three required extras exist. The grading
     * entries are removed in either case. With a null intent, a socket is requested once
     * configuration has been stored.
     */
    public static void prepareConfiguration(Context context, Intent journeyIntent) {
        if (journeyIntent != null) {
            SharedPreferences preferences = context.getSharedPreferences(Constants.SETTINGS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Only checks that the extras are present. A present extra with a null value still
            // passes and is stored as null, which removes that setting.
            if (hasValidConfiguration(journeyIntent)) {
                Log.d(CLASS_NAME, "storeConfigurationData", "Updating configuration data");

                editor.putString(Constants.SETTING_ROOM_KEY, journeyIntent.getStringExtra(Constants.KEY_ROOM));
                editor.putString(Constants.KEY_PICEA_ID, journeyIntent.getStringExtra(Constants.KEY_PICEA_ID));

                Log.d(CLASS_NAME, "storeConfigurationData", "Product id received");
                Log.d(CLASS_NAME, "storeConfigurationData", "Picea_id of the Assistant device is: " + journeyIntent.getStringExtra(Constants.KEY_PICEA_ID));

                editor.putBoolean(Constants.SETTING_ALLOW_GRADING, journeyIntent.getBooleanExtra(Constants.SETTING_ALLOW_GRADING, false));
                // The product id is stored only in encrypted form, keyed by the application_id
                // string. decryptProductIdentifier reverses this step.
                encryptProductIdentifier(editor, journeyIntent.getStringExtra(Constants.KEY_PRODUCT_ID));

                if (journeyIntent.hasExtra(Constants.KEY_LANGUAGE)) {
                    // The value is stored as a resolved language only, for example "nb-NO" gives
                    // "nb". The extra is removed so a later call with the same intent does not
                    // apply it again.
                    editor.putString(Constants.SETTING_LANGUAGE, getResolvedLanguageId(journeyIntent.getStringExtra(Constants.KEY_LANGUAGE)));
                    journeyIntent.removeExtra(Constants.KEY_LANGUAGE);
                }
            }
            else {
                Log.d(CLASS_NAME, "storeConfigurationData", "Skipping configuration data setup");
            }
            applyDemoConfiguration(editor, journeyIntent);
            // apply() writes asynchronously, but later reads through getSharedPreferences in this
            // process already see the new values.
            editor.apply();
        }
        else if (mSocketRequestNeeded) {
            Log.d(CLASS_NAME, "storeConfigurationData", "Requesting socket configuration");
            requestSocketInitialization();
        }
    }

    public static String getConfigurationData(String key) {
        SharedPreferences preferences = mInstance.getSharedPreferences(Constants.SETTINGS_FILE, Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    public static boolean isTrainingModeEnabled() {
        SharedPreferences preferences = mInstance.getSharedPreferences(Constants.SETTINGS_FILE, Context.MODE_PRIVATE);
        return preferences.getBoolean(Constants.SETTING_ALLOW_GRADING, false);
    }

    public static String decryptProductIdentifier() {
        String productIdentifier = null;
        try {
            // Any failure, including a missing stored value, is swallowed and yields null.
            productIdentifier = CryptoHelper.decrypt(getConfigurationData(Constants.SETTING_PRODUCT_ID), mInstance.getString(R.string.application_id));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productIdentifier;
    }

    public static void setCurrentActivityClass(Class<?> activityClass) {
        Log.d(CLASS_NAME, "setCurrentActivityClass", "Activity class: %s", activityClass.getName());
        mCrashlytics.setCustomKey("activity_class", activityClass.getName());
        mCurrentActivity = activityClass;
    }

    /**
     * Compares classes by identity. With no arguments, the result is true.
     */
    public static boolean isNotCurrentActivityClass(Class ... activities) {
        for (Class activityClass : activities) {
            if (mCurrentActivity == activityClass) return false;
        }
        return true;
    }

    public static Constants.DGSHelperStatus getStatusInfo() {
        // Before the first update, and before onCreate, this reports STATUS_UNINITIALIZED rather
        // than null.
        return mStatusInfo == null ? Constants.DGSHelperStatus.STATUS_UNINITIALIZED : mStatusInfo;
    }


    public static void addDiagnosticsSession(String sessionId, SessionData sessionData) {
        Log.d(CLASS_NAME, "addDiagnosticsSession", "Added operationId- Key: %s, Value: %s", sessionId, sessionData.operationId);
        Log.d(CLASS_NAME, "addDiagnosticsSession", "Added deviceId - Key: %s, Value: %s", sessionId, sessionData.deviceId);
        // sessionId must be non-null. Ids differing only in case map to one entry, and the later
        // call overwrites the earlier one.
        mSessionMap.put(sessionId.toLowerCase(), sessionData);
    }

    public static boolean containsSessionId(String sessionId) {
        if (sessionId != null) {
            return mSessionMap.containsKey(sessionId.toLowerCase());
        }
        else {
            // Keys are only ever inserted lowercased from non-null ids, so a null id never matches
            // here.
            return mSessionMap.containsKey(null);
        }
    }

    public static String getActiveSessionID() {
        Log.d(CLASS_NAME, "getActiveSessionID", "Active session: %s", mActiveSession);
        return mActiveSession;
    }

    public static String getActiveOperationID() {
        SessionData sessionData = mSessionMap.get(mActiveSession);
        if (sessionData != null) {
            return sessionData.operationId;
        }
        return null;
    }

    public static String getActiveDeviceID() {
        SessionData sessionData = mSessionMap.get(mActiveSession);
        if (sessionData != null) {
            return sessionData.deviceId;
        }
        else {
            // Reached when the active id is registered with a null SessionData. That case returns
            // DEBUG_UUID, while a null or unknown active id falls through to null.
            if (containsSessionId(mActiveSession)) {
                return Constants.DEBUG_UUID;
            }
        }
        Log.d(CLASS_NAME, "getActiveDeviceID", "The currently active sessionData containing the Picea_id of the device under testing is null");
        return null;
    }

    public static void setActiveSessionID(String sessionId) {
        Log.d(CLASS_NAME, "setActiveSessionID", "Called");
        String key = sessionId.toLowerCase();
        // An unknown id leaves the previous active session unchanged.
        if (mSessionMap.containsKey(key)) {
            mActiveSession = key;
        }
        else {
            Log.d(CLASS_NAME, "setActiveSessionID", "Session was not found from list, id: " + key);
        }
    }

    public static void setSessionDone(String sessionId) {

        Log.d(CLASS_NAME, "setSessionDone", "Called, sessionID: " + sessionId);
        Log.d(CLASS_NAME, "setSessionDone", "Sessions in list: %s", mSessionMap);
        String key = sessionId.toLowerCase();
        if (mSessionMap.containsKey(key)) {
            mSessionMap.remove(key);
            // Removing the active session also clears the active id, so the active getters return
            // null afterwards.
            if (key.equals(mActiveSession)) mActiveSession = null;
        }
        else {
            Log.d(CLASS_NAME, "setSessionDone", "Session does not exist");
        }
    }

    public static void clearSessionData() {
        mSessionMap.clear();
        mActiveSession = null;
        Log.d(CLASS_NAME, "clearSessionData", "Session mappings cleared");
    }

    public static boolean sessionListIsEmpty() {
        boolean listIsEmpty = mSessionMap.isEmpty();
        // Clearing the active id here keeps it from pointing at a removed entry, even though the
        // method looks like a plain query.
        if (listIsEmpty) { mActiveSession = null; }

        Log.d(CLASS_NAME, "isSessionListEmpty", "List is empty: %b", listIsEmpty);
        return listIsEmpty;
    }


    public static void setGradingClientData(String id, String key) {
        try {
            // A malformed id makes UUID.fromString throw IllegalArgumentException, and a null id
            // or key throws NullPointerException. Either one sets INVALID_CONFIGURATION and leaves
            // the ResultBuilder fields untouched, because they are assigned only after initClient
            // returns.
            UUID.fromString(id);
            if (key.isEmpty()) throw new IllegalArgumentException("Grading client key is empty");

            GradingAPIHelper.initClient(mInstance, id, key, decryptProductIdentifier());
            ResultBuilder.applicationIdentifier = mInstance.getString(R.string.application_id);
            ResultBuilder.piceaIdentifier = getConfigurationData(Constants.KEY_PICEA_ID);
            ResultBuilder.versionNumber = BuildConfig.VERSION_NAME;
        }
        catch (NullPointerException | IllegalArgumentException e) {
            updateStatusInformation(Constants.DGSHelperStatus.STATUS_ERROR_INVALID_CONFIGURATION);
            e.printStackTrace();
        }
    }


    public static void setReportingClientData(String id, String key) {
        try {
            // Uses the same checks as the grading client, but a failure only prints the stack
            // trace. mReportingEnabled keeps its previous value, which is false unless an earlier
            // call succeeded.
            UUID.fromString(id);
            if (key.isEmpty()) throw new IllegalArgumentException("Grading client key is empty");

            ReportingAPIHelper.initClient(mInstance, id, key, decryptProductIdentifier());
            mReportingEnabled = true;
        }
        catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public static boolean hasReportingEnabled() { return mReportingEnabled; }


    public static void setupLanguage(String langId) {
        SharedPreferences preferences = mInstance.getSharedPreferences(Constants.SETTINGS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.SETTING_LANGUAGE, getResolvedLanguageId(langId));
        editor.apply();
    }

    public static boolean hasLocaleChanged() {
        String oldLocale = getConfigurationData(Constants.SETTING_LANGUAGE);
        String currentLocale = Locale.getDefault().getLanguage();
        boolean updateNeeded = false;

        // With no stored language, the method reports no change. Otherwise it compares only
        // language codes: stored "sv" against a default of "en" gives true.
        if (oldLocale != null && !oldLocale.isEmpty()) {
            updateNeeded = !oldLocale.equals(currentLocale);
            if (updateNeeded) {
                Log.d(CLASS_NAME, "hasLocaleChanged", "Language updated from %s to %s", currentLocale, oldLocale);
            }
        }
        return updateNeeded;
    }

    public static Locale getCurrentLocale() {
        // Settings store only the language part, so "pt-br" saved via setupLanguage is kept as
        // "pt" and returned here as pt_PT.
        return getLocaleFromString(getConfigurationData(Constants.SETTING_LANGUAGE));
    }

    private static void requestSocketInitialization() {
        // Reads the stored settings, not an intent, so prepareConfiguration must have saved them
        // first.
        if (!hasValidConfiguration()) {
            Log.d(CLASS_NAME, "setupSocket", "Socket cannot be created with current context");
            updateStatusInformation(Constants.DGSHelperStatus.STATUS_ERROR_INVALID_CONFIGURATION);
        }
        else if (mSocket == null) {
            Log.d(CLASS_NAME, "setupSocket", "Trying to initialize socket");
            SocketService.createSocket(mInstance, decryptProductIdentifier(), PiceaAssistant::socketCreated);
            // Cleared before the callback arrives, so repeated calls do not start a second
            // creation. socketCreated sets it back to true if creation fails.
            mSocketRequestNeeded = false;
        }
    }

    private static void applyDemoConfiguration(SharedPreferences.Editor editor, Intent journeyIntent) {
        // Runs for every non-null journey intent, whether or not its configuration was valid.
        editor.remove(Constants.KEY_GRADING_ID);
        editor.remove(Constants.KEY_GRADING_KEY);
    }


    private static void socketConnected(Object ... args) {
        SocketService.waitForConnection(mSocket);
        Log.d(CLASS_NAME, "socketConnected", "Connected");
    }

    private static void socketOnJoinedRoom(Object ... args) {
        // Status moves to STANDBY first, then to CONNECTION_READY when the payload reports two or
        // more clients. For example {"clients":1} stays STANDBY, and an unparsable payload also
        // stays STANDBY.
        updateStatusInformation(Constants.DGSHelperStatus.STATUS_STANDBY);
        try {
            JSONObject socketData = new JSONObject(args[0].toString());
            int clientCount =  socketData.getInt("clients");
            if (clientCount >= 2) {
                updateStatusInformation(Constants.DGSHelperStatus.STATUS_CONNECTION_READY);
                Log.d(CLASS_NAME, "socketOnJoinedRoom", "Connection ready");
            }
            else {
                Log.d(CLASS_NAME, "socketOnJoinedRoom", "Connection standby");
            }
        }
        catch (NullPointerException | JSONException e) {
            Log.d(CLASS_NAME, "socketOnJoinedRoom", "Cannot parse argument data");
        }
    }

    private static void socketConnectionError(Object ... args) {
        updateStatusInformation(Constants.DGSHelperStatus.STATUS_ERROR_CONNECTION_FAILED);
        Log.d(CLASS_NAME, "socketConnectionError", "Connection error - args: %s", args[0].toString());
    }

    private static void socketConnectionTimeout(Object ... args) {
        updateStatusInformation(Constants.DGSHelperStatus.STATUS_ERROR_SERVER_UNRESPONSIVE);
        Log.d(CLASS_NAME, "socketConnectionTimeout", "Connection timeout");
    }

    private static void socketOnDisconnected(Object ... args) {
        updateStatusInformation(Constants.DGSHelperStatus.STATUS_STANDBY);
        Log.d(CLASS_NAME, "socketOnDisconnected", "Disconnected");
    }

    /**
     * The built-in disconnect event reports an unresponsive server while stored configuration is
     * complete, and invalid configuration otherwise. The custom EVENT_ON_DISCONNECTED event
     * returns to STANDBY instead.
     */
    private static void socketDisconnect(Object ... args) {
        if (hasValidConfiguration()) {
            updateStatusInformation(Constants.DGSHelperStatus.STATUS_ERROR_SERVER_UNRESPONSIVE);
            Log.d(CLASS_NAME, "socketDisconnect", "Connection terminated");
        }
        else {
            updateStatusInformation(Constants.DGSHelperStatus.STATUS_ERROR_INVALID_CONFIGURATION);
            Log.d(CLASS_NAME, "socketDisconnect", "Invalid configuration");
        }
    }

    private static void socketOnMessageReceived(Object ... args) {
        SocketService.createMessageProcessorThread(mInstance, args[0].toString());
    }

    private static void socketCreated(@Nullable final Socket newSocket) {
        // Also assigns mSocket at the end even when the socket is null, which drops any previous
        // socket reference.
        mSocketRequestNeeded = newSocket == null;
        if (mSocketRequestNeeded) {
            Log.d(CLASS_NAME, "socketCreated", "Socket creation failed");
            updateStatusInformation(Constants.DGSHelperStatus.STATUS_ERROR_CONNECTION_FAILED);
        }
        else {
            Log.d(CLASS_NAME, "socketCreated", "Socket created");
            // Status stays UNINITIALIZED until one of the registered events reports progress or
            // failure.
            updateStatusInformation(Constants.DGSHelperStatus.STATUS_UNINITIALIZED);
            newSocket.on(Socket.EVENT_CONNECT, args -> socketConnected(args))
                    .on(Socket.EVENT_CONNECT_ERROR, args -> socketConnectionError(args))
                    .on("connect_timeout", args -> socketConnectionTimeout(args))
                    .on(Constants.EVENT_MESSAGE, args -> socketOnMessageReceived(args))
                    .on(Constants.EVENT_ON_JOINED_ROOM, args -> socketOnJoinedRoom(args))
                    .on(Constants.EVENT_ON_DISCONNECTED, args -> socketOnDisconnected(args))
                    .on(Socket.EVENT_DISCONNECT, args -> socketDisconnect(args));
            // Handlers are registered before connect() so that early events are not missed.
            newSocket.connect();
        }
        mSocket = newSocket;
    }

    private static void updateStatusInformation(Constants.DGSHelperStatus status) {
        // The Crashlytics key mirrors every status change, which requires mCrashlytics to be set.
        mCrashlytics.setCustomKey("socket_status", status.toString());
        mStatusInfo = status;
    }

    private static boolean hasValidConfiguration(Intent journeyIntent) {
        String[] keys = {Constants.KEY_ROOM, Constants.KEY_PRODUCT_ID, Constants.KEY_PICEA_ID };
        for (String key : keys) {
            if (!journeyIntent.hasExtra(key)) return false;
        }
        return true;
    }

    private static boolean hasValidConfiguration() {
        // The product id checked here is the encrypted stored value. The room setting lives under
        // SETTING_ROOM_KEY, while the picea id uses KEY_PICEA_ID directly.
        String[] keys = {Constants.SETTING_ROOM_KEY, Constants.SETTING_PRODUCT_ID, Constants.KEY_PICEA_ID };
        for (String key : keys) {
            if (getConfigurationData(key) == null) return false;
        }
        return true;
    }

    private static void encryptProductIdentifier(SharedPreferences.Editor editor, String plainTextId) {
        try {
            // If encryption fails, nothing is written for the product id, so any earlier stored
            // value stays.
            editor.putString(Constants.SETTING_PRODUCT_ID, CryptoHelper.encrypt(plainTextId, mInstance.getString(R.string.application_id)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Locale getLocaleFromString(String code) {
        if (code != null && !code.isEmpty()) {
            // Codes are lowercased first, so "SK-sk" matches "sk-sk". Both "no" and "nb" resolve
            // to nb_NO. Any other non-empty code is passed whole as the language, for example "de"
            // becomes Locale("de"). Null or empty input gives null.
            switch (code.toLowerCase(Locale.ENGLISH)) {
                case "sk":
                case "sk-sk":
                    return new Locale("sk", "SK");
                case "pl":
                case "pl-pl":
                    return new Locale("pl", "PL");
                case "no":
                case "nb":
                case "nb-no":
                    return new Locale("nb", "NO");
                case "ru":
                case "ru-ru":
                    return new Locale("ru", "RU");
                case "sv":
                case "sv-se":
                    return new Locale("sv", "SE");
                case "pt":
                case "pt-pt":
                    return new Locale("pt", "PT");
                case "tr":
                case "tr-tr":
                    return new Locale("tr", "TR");
                case "cs":
                case "cs-cz":
                    return new Locale("cs", "CZ");
                case "pt-br":
                    return new Locale("pt", "BR");
                default:
                    return new Locale(code);
            }

        }
        return null;
    }

    private static String getResolvedLanguageId(String id) {
        Locale resolvedLocale = getLocaleFromString(id);
        if (resolvedLocale != null) {
            Log.d(CLASS_NAME, "getResolvedLanguageId", "Resolved language key: %s => %s", id, resolvedLocale.getLanguage());
            // Only the language part is returned, for example "NO" resolves to nb_NO and gives
            // "nb".
            return resolvedLocale.getLanguage();
        }

        Log.d(CLASS_NAME, "getResolvedLanguageId", "Cannot resolve language key: %s", id);
        return null;
    }

    /**
     * Mutable pair stored per session. The active getters read operationId and deviceId from it.
     */
    static class SessionData
    {
        public String operationId;
        public String deviceId;

        public SessionData(String operationId, String deviceId)
        {
            this.operationId = operationId;
            this.deviceId = deviceId;
        }
    }

}
