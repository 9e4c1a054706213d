/*
 * Holds the integer result codes used when reporting grading outcomes: zero for success, -1 for
 * failures inside this client, and 1000 to 1010 for named error conditions.
 */
package com.syneto.components;

/**
 * Centralized constants use to identify the grading API result codes.
 *
 * @see GradingAPIHelper
 */
public abstract class APIConstants {

    public static final int SIGNATURE_ERROR = 1000;
    public static final int AUTHENTICATION_ERROR = 1001;
    public static final int INVALID_PARAMETERS = 1002;
    public static final int DATABASE_ERROR = 1003;
    public static final int UNKNOWN_COMMAND = 1004;
    public static final int INVALID_REQUEST_CONTENT = 1005;
    public static final int SERVER_NOT_READY_YET = 1006;
    public static final int OBJECT_NOT_FOUND = 1007;
    public static final int SERVICE_IS_BUSY = 1008;
    public static final int ACCESS_IS_DENIED = 1009;
    public static final int INVALID_PDF = 1010;
    /**
     * Zero, which is distinct from the HTTP status codes that GradingAPIHelper passes to its
     * listener.
     */
    public static final int SUCCESS = 0;
    /**
     * GradingAPIHelper reports this when no response code was obtained.
     */
    public static final int INTERNAL_ERROR = -1;
}
