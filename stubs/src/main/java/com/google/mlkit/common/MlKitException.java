package com.google.mlkit.common;

/**
 * Stand-in for ML Kit's exception type (see BarcodeScanning in this folder).
 */
public class MlKitException extends Exception {

    public static final int UNKNOWN = 13;

    private final int mErrorCode;

    public MlKitException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
