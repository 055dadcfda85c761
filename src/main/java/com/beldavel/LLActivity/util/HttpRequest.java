/*
 * Collects everything for one HTTP request before it is sent; nothing is checked or encoded here.
 * Options and headers are filled by mutating the maps that the getters return, and the timeouts
 * stay at -1 until set.
 */
package com.beldavel.LLActivity.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request for HttpTask: base URL, query options, headers, an optional POST body and the
 * timeouts, which stay negative (the connection's defaults) until set.
 */
public class HttpRequest {
    private static final String CONTENT_TYPE = "Content-Type";

    //<editor-fold>🌌Fields🌌">
    private final String baseUrl;
    /**
     * Insertion-ordered, so the options come out in the order they were added.
     */
    private final Map<String, String> options = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] postBody;
    /**
     * -1 marks "not set"; the setters store any value as given, with no range check.
     */
    private int connectTimeout = -1;
    private int readTimeout = -1;
    //</editor-fold>🌌Fields🌌">

    public HttpRequest(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    //<editor-fold>🖲Public🖲">
    public String getBaseUrl() {
        return baseUrl;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getPostBody() {
        return postBody;
    }

    public void setPostBody(byte[] postBody) {
        this.postBody = postBody;
    }

    public void setContentType(String contentType) {
        // Stored under the same "Content-Type" key as any other header, so a second call replaces
        // the first value.
        headers.put(CONTENT_TYPE, contentType);
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
    //</editor-fold>🖲Public🖲">
}
