/*
 * Collects the fixed media types used for request bodies and small helpers that turn a response
 * into text, a header map or parsed JSON. Several helpers swallow failures and give a fallback
 * value instead of throwing.
 */
package com.bytedance.sdk.adnet.game.http.util;

import com.bytedance.sdk.adnet.game.ok3.okhttp3.Headers;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.MediaType;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Response;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Media types of request bodies and helpers that read response bodies.
 */
public class MediaTypes {
    public static final MediaType STREAM = MediaType.parse("application/octet-stream");
    public static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Guesses from the file name's extension; STREAM when the extension is unknown.
     */
    public static MediaType guessMediaType(String fileName) {
        // getContentTypeFor gives null for an unknown extension, and a string that MediaType.parse
        // cannot read also ends as null, so both cases fall back to STREAM.
        String type = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        MediaType mediaType = type != null ? MediaType.parse(type) : null;
        return mediaType != null ? mediaType : STREAM;
    }

    /**
     * Reads the whole body as text and closes it.
     */
    public static String readBody(ResponseBody body) throws IOException {
        // A response body can be read only once, so a second call on the same body fails.
        return body.string();
    }

    /**
     * Like readBody, but gives "" when the body cannot be read.
     */
    public static String readErrorBody(ResponseBody body) {
        try {
            return readBody(body);
        } catch (Throwable e) {
            // Any Throwable is caught, not only IOException, so a failure while reading the body
            // never interrupts the error path that asked for it.
            return "";
        }
    }

    /**
     * The response headers by name; of a repeated header the last value stays.
     */
    public static Map<String, String> headerMap(Response response) {
        Map<String, String> map = new LinkedHashMap<>();
        Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            // Names are kept as the response carries them, and the map's lookups are
            // case-sensitive, so Content-Type and content-type would be separate keys.
            map.put(headers.name(i), headers.value(i));
        }
        return map;
    }

    /**
     * The parsed object, or null when the text is not a JSON object.
     */
    public static JSONObject toJSONObject(String text) {
        try {
            // Text such as "[1,2]" is not an object, so it gives null here and parses only in
            // toJSONArray.
            return new JSONObject(text);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The parsed array, or null when the text is not a JSON array.
     */
    public static JSONArray toJSONArray(String text) {
        try {
            return new JSONArray(text);
        } catch (Throwable e) {
            return null;
        }
    }
}
