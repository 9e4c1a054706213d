package com.syneto.components;

import android.graphics.Rect;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builders for the various values required by the Picea API.
 */
public final class ResultBuilder
{
    // The name of this class for error reporting
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = "ResultBuilder";


    // ****** Class configuration ******

    /** Definition for the type of each item within the request data object */
    public enum Types
    {
        /**
         * Each constant's code goes into the "type" field of a value block, so the receiver can
         * tell blocks apart. As JSON integers these are 7, 9 and 10.
         */
        EXTERNAL_FILE(0x07),
        GRADING_INFORMATION(0x09),
        AI_RESULTS(0x0A);

        private int hexVal;

        Types(int t){
            this.hexVal = t;
        }

        public int toInteger() {
            return hexVal;
        }
    }

    // The data format version to add to results
    private static final int DATA_VERSION = 1;

    // The base origin location of the image
    private static final String POINT_ORIGIN = "top left";

    // The mime-type of the AI results
    private static final String RESULT_MIME_FORMAT = "application/json";

    // The mime-type for each file
    private static final String FILE_MIME_FORMAT = "image/jpeg";


    // ****** Class variables ******

    // The application identifier
    public static String applicationIdentifier;

    // The Picea identifier
    public static String piceaIdentifier;

    // The version of the Android APK
    public static String versionNumber;


    // ****** Create JSON Objects ******
    /**
     * Create the JSON object that defines a file.
     * @param fileID The file ID created by the Picea API. (ex: d4d3a967-fb86-4168-8a6e-f6e29ed32c7e.jpg)
     * @param fileType The type of file this is. (original, crop, etc)
     * @param APIUID The API UID required by the Picea API.
     * @return The JSON object that defines the file.
     */
    public static JSONObject createFileJSON(String fileID, String fileType, String APIUID)
    {
        // A null argument makes org.json drop that key rather than store a null. If any put
        // throws, the rest of the chain is skipped and the partly filled object is still wrapped
        // and returned.
        JSONObject fileObject = new JSONObject();
        
        try
        {
            fileObject.put("api_uid", APIUID)
                    .put("file_type", fileType)
                    .put("file_mime_type", FILE_MIME_FORMAT)
                    .put("file_id", fileID);
        }
        catch(JSONException e) { }

        // The envelope format is always application/json, even though the file itself is described
        // as image/jpeg inside the value.
        return createValueBlock(Types.EXTERNAL_FILE, fileObject);
    }


    /**
     * Create the JSON object that defines the grading.
     * @param origGrade The original grade.
     * @param newGrade The user altered grade.
     * @return The JSON object that defines the grading information.
     */
    @SuppressWarnings("unused")
    public static JSONObject createGradingJSON(String origGrade, String newGrade)
    {
        JSONObject gradingObject = new JSONObject();

        try
        {
            // Either grade may be null, in which case its key is left out.
            gradingObject.put("grade_original", origGrade)
                    .put("grade_altered", newGrade);
        }
        catch(JSONException e) { }

        return createValueBlock(Types.GRADING_INFORMATION, gradingObject);
    }


    /**
     * Create the String that defines the grading.
     * @param origGrade The original grade.
     * @param newGrade The user altered grade.
     * @return The String that defines the grading information (stringify).
     */
    @SuppressWarnings("unused")
    public static String createGradingString(String origGrade, String newGrade)
    {
        // Gives the compact JSON text of the whole value block, with the type 9 envelope included.
        return createGradingJSON(origGrade, newGrade).toString();
    }

    /**
     * Create the request object sent with the image.
     * @param cellsHorizontal The number of cropped grid cells that exist horizontally.
     * @param cellsVertical The number of cropped grid cells that exist vertically.
     * @param cardRect Rectangle of where the card is located in the source image.
     * @param deviceId The device identifier.
     * @param imageBase64 The image encoded as Base64.
     * @param dpSessionID The report / session identifier.
     * @return JSON object with the request data.
     */
    public static JSONObject createRequestJSON(int cellsHorizontal, int cellsVertical, Rect cardRect, String deviceId,
                                            String imageBase64, String dpSessionID)
    {
        // Unlike the other builders, this object is returned bare and not wrapped in a typed value
        // block.
        JSONObject requestObj = new JSONObject();

        try
        {
            JSONObject clientInfo = new JSONObject();
            JSONObject clientDevice = new JSONObject();

            // Two different identifiers end up in the request: client_device carries the static
            // piceaIdentifier, while the top level carries the deviceId argument. The static
            // fields are read at call time, so any still null here are left out.
            clientDevice.put("device_id", ResultBuilder.piceaIdentifier).put("manufacturer", getManufacturer()).put("model_code", getModelCode());
            clientInfo.put("base_product", ResultBuilder.applicationIdentifier).put("client_version", ResultBuilder.versionNumber).put("client_device", clientDevice);

            requestObj.put("device_id", deviceId)
                    .put("client_info", clientInfo)
                    .put("cropped_coordinates", createCoordinateBlock(cardRect))
                    .put("squares_horizontal", cellsHorizontal)
                    .put("squares_vertical", cellsVertical)
                    .put("report_uid", dpSessionID)
                    .put("image", imageBase64);
        }
        catch(JSONException e) { }

        return requestObj;
    }

    /**
     * Create the String that defines the results.
     * @param cellsHorizontal The number of cropped grid cells that exist horizontally.
     * @param cellsVertical The number of cropped grid cells that exist vertically.
     * @param cardRect Rectangle of where the card is located in the source image.
     * @param originalData The original results.
     * @param alteredData The user altered results.
     * @return String with the AI results content defined within.
     */
    @SuppressWarnings("unused")
    public static String createAiResultsString(int cellsHorizontal, int cellsVertical, Rect cardRect, JSONObject originalData,
                                               JSONObject alteredData)
    {
        return createAiResultsJSON(cellsHorizontal, cellsVertical, cardRect, originalData, alteredData).toString();
    }


    /**
     * Create the JSON object that defines the results.
     * @param cellsHorizontal The number of cropped grid cells that exist horizontally.
     * @param cellsVertical The number of cropped grid cells that exist vertically.
     * @param cardRect Rectangle of where the card is located in the source image.
     * @param originalData The original results.
     * @param alteredData The user altered results.
     * @return JSON object with the AI results content defined within.
     */
    public static JSONObject createAiResultsJSON(int cellsHorizontal, int cellsVertical, Rect cardRect, JSONObject originalData,
                                                 JSONObject alteredData)
    {
        JSONObject resultsObject = new JSONObject();

        try
        {
            // origin_location tells the receiver that the coordinates below are measured from the
            // image's top left, as Android Rect values are, with y growing downward.
            resultsObject.put("data_format_version", DATA_VERSION)
                    .put("squares_horizontal", cellsHorizontal)
                    .put("squares_vertical", cellsVertical)
                    .put("origin_location", POINT_ORIGIN)
                    .put("cropped_coordinates", createCoordinateBlock(cardRect))
                    .put("original", originalData)
                    .put("altered", alteredData);
        }
        catch(JSONException e) { }

        return createValueBlock(Types.AI_RESULTS, resultsObject);
    }


    /**
     * Create the JSON object that defines the card dimensions.
     * @param cardRect Rectangle of where the card is located in the source image.
     * @return JSON object with the card dimensions content defined within.
     */
    private static JSONObject createCoordinateBlock(Rect cardRect)
    {
        // Expands the rectangle into its four corners. For Rect(10, 20, 110, 80) this gives
        // top_left (10,20), top_right (110,20), bottom_left (10,80) and bottom_right (110,80). A
        // null rectangle throws NullPointerException, which the JSONException handler does not
        // catch.
        JSONObject gridDimObject = new JSONObject();

        try
        {
            gridDimObject.put("top_left", pointToObject(cardRect.left, cardRect.top))
                    .put("top_right", pointToObject(cardRect.right, cardRect.top))
                    .put("bottom_left", pointToObject(cardRect.left, cardRect.bottom))
                    .put("bottom_right", pointToObject(cardRect.right, cardRect.bottom));
        }
        catch(JSONException e) { }

        return gridDimObject;
    }


    /**
     * Create the JSON object that is required for the individual value block.
     * @param passedType The type of data this is.
     * @param valueObject The value node to add to this JSON object.
     * @return JSON object with the value block required for the larger data stream.
     */
    private static JSONObject createValueBlock(Types passedType, JSONObject valueObject)
    {
        // Common envelope {type, format, value} shared by the file, grading and AI results blocks.
        JSONObject typeObject = new JSONObject();

        try
        {
            typeObject.put("type", passedType.toInteger())
                    .put("format", RESULT_MIME_FORMAT)
                    .put("value", valueObject);
        }
        catch(JSONException e) { }

        return typeObject;
    }


    /**
     * Create the JSON object that is required for an individual point.
     * @param x The X coordinate.
     * @param y The Y coordinate.
     * @return JSON object with the point information.
     */
    private static JSONObject pointToObject(int x, int y)
    {
        JSONObject object = new JSONObject();

        try { object.put("x", x).put("y", y); }
        catch (JSONException e)
        {
        }

        return object;
    }

    /**
     * Get the name of the make for this device.
     * @return The make of this device.
     */
    private static String getManufacturer()
    {
        // Lowercased with Locale.ENGLISH so the comparisons below do not depend on the device
        // locale. A Turkish locale, for one, would change how "I" lowercases.
        String currentManufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);

        // Known makes get fixed spellings, and two raw values can map to one name: "lge" and "lg"
        // both give "LG". Any other non-empty make is capitalized, so "samsung" becomes "Samsung".
        // An empty make is returned empty.
        if(currentManufacturer.equals("lge") || currentManufacturer.equals("lg"))
        {
            currentManufacturer = "LG";
        }
        else if(currentManufacturer.equals("tct") || currentManufacturer.equals("tcl"))
        {
            currentManufacturer = "Alcatel";
        }
        else if(currentManufacturer.equals("agm"))
        {
            currentManufacturer = "AGM";
        }
        else if(currentManufacturer.equals("htc"))
        {
            currentManufacturer = "HTC";
        }
        else if(currentManufacturer.equals("mls"))
        {
            currentManufacturer = "MLS";
        }
        else if(currentManufacturer.equals("oneplus"))
        {
            currentManufacturer = "OnePlus";
        }
        else if(currentManufacturer.equals("blackberry"))
        {
            currentManufacturer = "BlackBerry";
        }
        else if(currentManufacturer.length() > 0)
        {
            // Capitalize the first letter of unknown makes.
            currentManufacturer = capitalize(currentManufacturer);
        }

        return currentManufacturer;
    }

    /**
     * Get the carrier specific model number for certain devices.
     * @return The model number for this device.
     */
    private static String getModelCode()
    {
        // ******* Get the long model number ********
        String currentModelNumber = "";

        // Samsung devices skip the SKU lookup.
        if(!getManufacturer().equalsIgnoreCase("samsung"))
        {
            // SystemProperties is not public API, so it is reached by reflection. Any listed
            // failure leaves the model number empty and falls through to Build.MODEL. The Samsung
            // check above is case-insensitive because getManufacturer returns "Samsung".
            try
            {
                Class<?> buildClass = Class.forName("android.os.SystemProperties");
                Method deviceSpecificModelNumberMethod = buildClass.getMethod("get", String.class);
                currentModelNumber = (String)deviceSpecificModelNumberMethod .invoke(null, "ro.boot.hardware.sku");
            }
            catch(ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e){/* Ignore */}

            // A null or empty SKU falls back to Build.MODEL. Either result is uppercased with
            // Locale.ENGLISH, so "abc-12" becomes "ABC-12".
            if (currentModelNumber != null && !currentModelNumber.isEmpty())
            {
                return currentModelNumber.toUpperCase(Locale.ENGLISH);
            }
        }

        // Default to the generic model code from the OS.
        return Build.MODEL.toUpperCase(Locale.ENGLISH);
    }


    /**
     * Capitalize the first letter for the passed string and lower case the rest.
     * @param str The input string.
     * @return The capitalized string.
     */
    private static String capitalize(String str)
    {
        // Null or empty input yields an empty string. Only the first character ends up uppercase,
        // so "motorola" gives "Motorola" and "xIAOMI" gives "Xiaomi".
        if (str != null && !str.isEmpty()) {
            return Character.toUpperCase(str.charAt(0)) + str.substring(1).toLowerCase();
        }
        return "";
    }
}
