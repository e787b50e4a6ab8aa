package kr.pelvomex.k_messenger.util;

import org.json.JSONObject;

/**
 * Answer of an HTTP request made with UrlConnectionBuilder.
 */
public interface UrlConnectionResponse {

    /**
     * The body as a JSON object, or null when the request failed or the body is not one.
     */
    JSONObject getJSONObject();
}
