// Stand-in for the in-app billing helper's IabResult (Google Play Billing v3 helper classes): the
// outcome of a billing operation, a response code and a message.
package com.alrefen.imcreader.purchasing.util;

/**
 * The result of a billing operation: a store response code (0 is success) and a message.
 */
public class IabResult {

    private int mResponse;
    private String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
