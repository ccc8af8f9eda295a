/*
 * Gson fills response from the field of the same name in the report answer.
 */
package com.talderex.ad.model;

/**
 * The server's answer to a stats report; Constants.ADSTAT_RESPONSE_OK means it was taken.
 */
public class AdStatResponse {
    public int response;
}
