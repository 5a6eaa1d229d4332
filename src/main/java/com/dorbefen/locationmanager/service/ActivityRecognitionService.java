package com.dorbefen.locationmanager.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the most recent motion activity. Activity recognition reports none in this part of the
 * library, so the one it holds is "unknown".
 */
public class ActivityRecognitionService {
    public static JSONObject getMostRecentActivity() {
        try {
            // A new object each call, so a caller may change it without affecting the next.
            return new JSONObject().put("type", "unknown").put("confidence", 100);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
