/*
 * Checked exception carrying an integer error code next to its message; the no-argument
 * constructor leaves the code at 0.
 */
package com.galvano.platform.common.internal.net.http;

public class OkHttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private int mErrorCode;

    OkHttpException() {
        super();
    }

    public int getErrorCode(){
        return mErrorCode;
    }

    OkHttpException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.mErrorCode = errorCode;
    }

}
