/*
 * Pairs an error code with a message for game callbacks; both fields are final and set once in the
 * constructor.
 */
package com.obratix.android.callbacklistener;

/**
 * 交给游戏的错误码与错误信息
 */
public class ObraTixError {

    private final int errorCode;
    private final String errorMessage;

    public ObraTixError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
