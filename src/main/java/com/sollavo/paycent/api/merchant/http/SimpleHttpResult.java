package com.sollavo.paycent.api.merchant.http;

/**
 * The status code and body text of an HTTP reply.
 */
public class SimpleHttpResult {

    private final int statusCode;
    private final String content;

    SimpleHttpResult(int statusCode, String content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    /**
     * @return the HTTP status code, or -1 when no reply came
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return the body text, or null when no reply came
     */
    public String getContent() {
        return content;
    }
}
