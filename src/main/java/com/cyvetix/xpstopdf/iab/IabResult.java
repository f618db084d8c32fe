package com.cyvetix.xpstopdf.iab;

/** The outcome of a billing call: the store's response code, or one of IabHelper's own (negative). */
public class IabResult {

    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    /**
     * Only 0 is success. Every other code, the store's or the helper's, is a failure.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
