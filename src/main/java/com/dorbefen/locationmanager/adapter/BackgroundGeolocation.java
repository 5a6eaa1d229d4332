/*
 * Sends the library's stored locations to the configured url. sync reads the url from TSConfig
 * and, when one is set, queues a job on a single shared worker thread. The job loads the rows
 * through LocationDAO, builds one body with body and sends it with post. It deletes the rows it
 * read only when post answers null. Because the executor has one thread, overlapping sync calls
 * run one after another, so a later call reads the store only after an earlier one has deleted
 * what it sent. Each outcome reaches the callback through a main-looper Handler.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's entry point for its stored locations: reaching them, and syncing them to the
 * configured url.
 */
public class BackgroundGeolocation {
    /**
     * One thread, shared by every instance, so queued sync jobs run one at a time in the order
     * they were queued.
     */
    private static final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    private final Context context;

    private BackgroundGeolocation(Context context) {
        // The application context is kept because the queued job holds this instance, and a held
        // Activity would outlive its screen.
        this.context = context.getApplicationContext();
    }

    public static BackgroundGeolocation getInstance(Context context) {
        // Each call makes a new instance, but all of them share syncExecutor and, through
        // LocationDAO, the same database helper.
        return new BackgroundGeolocation(context);
    }

    public static LocationDAO getLocationDAO(Context context) {
        return LocationDAO.getInstance(context);
    }

    /**
     * Posts the stored locations, with the configured params, as one JSON body to the url. A 2xx
     * answer deletes them; anything else keeps them. The callback runs on the main thread.
     */
    public void sync(final TSSyncCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        final TSConfig config = TSConfig.getInstance(context);
        final String url = config.getUrl();
        // With no url the job is never queued and nothing is read or deleted; the failure still
        // reaches the callback on the main thread, after sync has returned.
        if (url.isEmpty()) {
            main.post(() -> callback.onFailure("No url to sync to"));
            return;
        }
        syncExecutor.execute(() -> {
            LocationDAO dao = getLocationDAO(context);
            // Rows whose JSON cannot be parsed are left out of this list, so they are neither sent
            // nor deleted.
            List<LocationModel> locations = dao.all();
            String error;
            try {
                error = post(url, body(locations, config.getParams()));
            } catch (IOException | JSONException e) {
                error = e.toString();
            }
            if (error == null) {
                // Deletes by the ids read above, so locations stored while the request was in
                // flight stay for the next sync.
                dao.destroyAll(locations);
                TSLog.logger.info("Synced " + locations.size() + " locations to " + url);
                main.post(() -> callback.onSuccess(locations));
            } else {
                TSLog.logger.warn(TSLog.warn("Sync failed: " + error));
                // error is assigned more than once, so the lambda needs this effectively final
                // copy.
                final String reason = error;
                main.post(() -> callback.onFailure(reason));
            }
        });
    }

    private static JSONObject body(List<LocationModel> locations, JSONObject params) throws JSONException {
        JSONArray list = new JSONArray();
        for (LocationModel location : locations) {
            list.put(location.getJson());
        }
        // The locations go under the key location; params are copied afterwards, so a params key
        // named location replaces the array.
        JSONObject body = new JSONObject().put("location", list);
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            body.put(key, params.get(key));
        }
        return body;
    }

    /** Answers null on a 2xx response, else the reason it failed. */
    private static String post(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division picks the status class: 204 / 100 == 2 answers null, while 302 /
            // 100 == 3 answers "HTTP 302".
            return status / 100 == 2 ? null : "HTTP " + status;
        } finally {
            connection.disconnect();
        }
    }
}
