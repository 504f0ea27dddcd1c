package com.galvano.platform.common.core;

/**
 * Callback that receives the outcome of an asynchronous Joyple call.
 */
public interface IJoypleResultCallback<T> {
    void onResult(JoypleResult<T> result);
}
