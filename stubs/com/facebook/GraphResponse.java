// Stand-in for the Facebook SDK's GraphResponse (com.facebook, not available here).
package com.facebook;

public class GraphResponse {

    private final String rawResponse;

    GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
