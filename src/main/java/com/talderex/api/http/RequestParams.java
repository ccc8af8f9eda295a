/*
 * An ordered key-value store whose encode builds the text for both GET queries and POST bodies.
 */
package com.talderex.api.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters in the order they were put, encoded as an
 * application/x-www-form-urlencoded UTF-8 form body or query string.
 */
public class RequestParams {

    /**
     * LinkedHashMap keeps keys in the order they were first put; putting a key again keeps its
     * first position.
     */
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    /**
     * Putting a key again replaces its value.
     */
    public void put(String key, String value) {
        mParams.put(key, value);
    }

    /**
     * A null value is sent as an empty one.
     */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                // The & goes before every pair but the first, so there is no trailing separator,
                // and empty params give "".
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                // For example, put("a", "x y") and put("b", null) encode to "a=x+y&b="; URLEncoder
                // turns spaces into + and escapes reserved characters.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e); // UTF-8 is always supported
        }
        return sb.toString();
    }
}
