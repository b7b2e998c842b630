/* Stand-in for the Amap location SDK 1.x (not served by any registry): the error of a location
 * fix; code 0 means none. */
package com.amap.api.location.core;

public class AMapLocException extends Exception {
    private final int errorCode;

    public AMapLocException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
