package com.alrefen.imcreader.callbacks;

/**
 * Told how a background job ended: success or failure.
 */
public interface BasicCallbackInterface {

    public void postExecuteSuccessCallback();

    public void postExecuteFailureCallback();
}
