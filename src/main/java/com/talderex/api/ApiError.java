/*
 * A checked exception that Api.request throws for statuses of 400 and above; it keeps the status
 * and the body separately for callers.
 */
package com.talderex.api;

/**
 * An error answer from the server: its HTTP status (400 or above) and body.
 */
public class ApiError extends Exception {

    private final int mStatus;
    private final String mBody;

    public ApiError(int status, String body) {
        super("HTTP " + status + ": " + body);
        mStatus = status;
        mBody = body;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getBody() {
        return mBody;
    }
}
