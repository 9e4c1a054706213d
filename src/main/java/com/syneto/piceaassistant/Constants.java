package com.syneto.piceaassistant;

// holds cached application constant values
class Constants {

    /********* Preset Constants ********/
    // static variables for putting and getting value from named file
    static final String SETTINGS_FILE = "syneto.assistant.DATA";

    // setting strings
    static final String SETTING_ALLOW_GRADING = "allow_grading";
    /**
     * These keys name entries in SETTINGS_FILE. Renaming one makes values already stored under the
     * old name unreachable.
     */
    static final String SETTING_PRODUCT_ID = "product_identifier";
    static final String SETTING_ROOM_KEY = "room_identifier";
    static final String SETTING_LANGUAGE = "app_language";
    static final String ACTIVE_SESSION_ID = "active_session_id";

    // static variables for API access
    static final String KEY_PICEA_ID = "picea_id";
    static final String KEY_GRADING_ID = "grading_id";
    static final String KEY_GRADING_KEY = "grading_key";
    static final String KEY_PRODUCT_ID = "product_id";
    static final String KEY_SESSION = "session_id";

    // static variables for socket messaging
    static final String KEY_DP_SESSIONID = "dp_session_id";
    static final String KEY_ROOM    = "room";
    static final String KEY_TEST    = "test_case";
    static final String KEY_COMMAND = "command";
    static final String KEY_LANGUAGE = "lang";
    static final String KEY_ERROR   = "error_code";
    /**
     * Also the intent key for the list of queued reporting file paths that CompletionActivity
     * reads.
     */
    static final String KEY_RESULT  = "result";

    // static variables used in activities
    static final String VIEW_DATA = "view_data";
    /**
     * Carries a different type for each receiver: a grade string into CompletionActivity, a cached
     * image path into GradingActivity and a layout resource id into the instruction view.
     */
    static final String PATH_DATA = "path_data";
    static final String REGION_DATA = "region_data";
    static final String RESULT_DATA = "result_data";
    static final String RESULT_GRADES = "result_grades";
    static final String IMAGE_ORIGINAL = "original";
    static final String IMAGE_CROPPED = "original_cropped";
    static final String IMAGE_GRADED = "graded_original";
    static final String IMAGE_USER_GRADED = "graded_altered";
    static final String TITLE_DATA = "title_data";

    // static variables for automated asset reporting
    static final String KEY_REPORTING_ID = "reporting_id";
    static final String KEY_REPORTING_KEY = "reporting_key";
    /**
     * Holds the reporting IDs as a JSON string.
     */
    static final String REPORTING_FILE_IDS = "reporting_file_ids";

    // static variables for socket messaging
    static final String EVENT_MESSAGE       = "new message";
    static final String EVENT_JOIN_ROOM     = "joinRoom";

    static final String EVENT_ON_DISCONNECTED   = "onSocketDisconnected";
    static final String EVENT_ON_JOINED_ROOM    = "onSocketJoinedRoom";

    // status information
    static final int STATUS_POLLING_DELAY = 1000;

    // debug identification
    static final String DEBUG_UUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Private, so the class is used only through its static members.
     */
    private Constants() {
        // private constructor for utility classes
    }

    /********* Enumeration Class ********/
    // defines the return error codes for socket API calls
    public enum DGSHelperErrors {
        /**
         * Codes must stay unique within each enum, because fromInteger returns the first match.
         */
        DHE_OK(0x00),
        DHE_TIMEOUT(0x01);

        // store data
        private int hexVal;

        // bind constructor
        DGSHelperErrors(int value) {
            hexVal = value;
        }

        public int toInteger() {
            return hexVal;
        }

        /**
         * Scans every constant. An unknown code returns null, so callers must handle null.
         */
        public static DGSHelperErrors fromInteger(int value) {

            // cycle through entire enum to find entry
            for(DGSHelperErrors current : DGSHelperErrors.values()) {
                if(current.hexVal == value)
                    return current;
            }

            return null;
        }
    }

    // defines the command codes for socket API calls
    public enum DGSHelperCommands {
        DHC_START(0x01),
        DHC_STOP(0x02),
        DHC_FINISH(0x03),
        DHC_ECHO(0x04),
        DHC_SETAPIINFO(0x05);

        // store data
        private int hexVal;

        // bind constructor
        DGSHelperCommands(int value) {
            hexVal = value;
        }

        public int toInteger() {
            return hexVal;
        }

        public static DGSHelperCommands fromInteger(int value) {

            // cycle through entire enum to find entry
            for(DGSHelperCommands current : DGSHelperCommands.values()) {
                if(current.hexVal == value)
                    return current;
            }

            return null;
        }
    }

    // defines the test codes for socket API calls
    public enum DGSHelperTestCase {
        DHTC_SCREEN_SCRATCH(0xE0);

        // store data
        private int hexVal;

        // bind constructor
        DGSHelperTestCase(int value) {
            hexVal = value;
        }

        public int toInteger() {
            return hexVal;
        }

        public static DGSHelperTestCase fromInteger(int value) {

            // cycle through entire enum to find entry
            for(DGSHelperTestCase current : DGSHelperTestCase.values()) {
                if(current.hexVal == value)
                    return current;
            }

            return null;
        }
    }

    /**
     * Each status pairs a message string resource with an icon drawable resource.
     */
    public enum DGSHelperStatus {
        // individual status conditions
        STATUS_DEMO(R.string.demo_build_status, R.drawable.ic_ready),
        STATUS_STANDBY(R.string.connected_status, R.drawable.ic_standby),
        STATUS_CONNECTION_READY(R.string.comms_ready_status, R.drawable.ic_ready),
        STATUS_ERROR_CONNECTION_FAILED(R.string.connection_failed_status, R.drawable.ic_error),
        STATUS_ERROR_SERVER_UNRESPONSIVE(R.string.server_unresponsive_status, R.drawable.ic_error),
        STATUS_ERROR_INVALID_CONFIGURATION(R.string.invalid_configuration_status, R.drawable.ic_error),
        STATUS_UNINITIALIZED(R.string.uninitialized_status, R.drawable.ic_status);

        // store status information
        private int messageId;
        private int iconId;

        // bind constructor
        DGSHelperStatus(int messageResource, int drawableResource) {
            messageId = messageResource;
            iconId = drawableResource;
        }

        // getter methods
        public int getMessageId() {
            return messageId;
        }

        public int getIconId() {
            return iconId;
        }

        public boolean isUninitialized() {
            return(this == STATUS_UNINITIALIZED);
        }

        public boolean isSuccess() {
            // STATUS_STANDBY counts as success here. Even so, CoreActivity.checkStatus leaves for
            // the idle screen on any status other than STATUS_CONNECTION_READY.
            return(this == STATUS_DEMO || this == STATUS_STANDBY || this == STATUS_CONNECTION_READY);
        }
    }
}
