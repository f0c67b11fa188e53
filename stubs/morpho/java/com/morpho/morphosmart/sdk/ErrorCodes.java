package com.morpho.morphosmart.sdk;

/**
 * STAND-IN for the Morpho fingerprint SDK's error codes (no registry serves the SDK): the codes
 * the app's wrapper and screens meet, and their messages.
 */
public class ErrorCodes {
    public static final int MORPHO_OK = 0;
    public static final int MORPHOERR_NO_HIT = -8;
    public static final int MORPHOERR_TIMEOUT = -19;
    public static final int MORPHOERR_CMDE_ABORTED = -26;

    public static String getError(int errorCode, int internalError) {
        switch (errorCode) {
            case MORPHO_OK:
                return "No error";
            case MORPHOERR_NO_HIT:
                return "Fingerprint does not match";
            case MORPHOERR_TIMEOUT:
                return "Capture timeout";
            case MORPHOERR_CMDE_ABORTED:
                return "Command aborted";
            default:
                return "Error " + errorCode + " (internal " + internalError + ")";
        }
    }
}
