package com.sollavo.paycent.api.merchant.http;

import java.util.Map;

/**
 * What one HTTP request sends: URL, method, headers, connect timeout and body.
 */
public class SimpleHttpParam {

    final String url;
    String method;
    Map<String, String> headers;
    int connectTimeout;
    String postData;

    /**
     * @param url the URL to request
     */
    public SimpleHttpParam(String url) {
        this.url = url;
    }

    /**
     * @param method the HTTP method, such as POST
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * @param headers the request headers
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * @param connectTimeout the connect timeout in milliseconds
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * @param postData the request body, sent as UTF-8
     */
    public void setPostData(String postData) {
        this.postData = postData;
    }
}
