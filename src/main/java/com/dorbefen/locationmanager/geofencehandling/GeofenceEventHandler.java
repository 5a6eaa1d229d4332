/*
 * Turns one Play services geofencing event into this module's own location and geofence events,
 * stores the location for each matched geofence, and then ends the background task identified by
 * taskId. The constructor does all the work at once through handleGeofenceEvent. That method adds
 * extras to the triggering location and posts it on the default EventBus. Then, for each
 * triggering geofence found in GeofenceDAO, it passes the location to persistLocation and posts a
 * GeofenceEvent. Every path through persistLocation, and the nothing-persisted path, schedules
 * scheduleTaskStop, either directly or from the sync callback.
 */
package com.dorbefen.locationmanager.geofencehandling;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.client.ClientState;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceEventHandler {
    /// The log line prefix
    public static String logTag = Application.l("");
    /**
     * Used to reach the config, DAO, location manager and client-state singletons, and to register
     * for the sticky broadcast.
     */
    private Context context;
    /**
     * The background task that scheduleTaskStop stops once handling is done.
     */
    private int taskId;

    public GeofenceEventHandler(Context context, GeofencingEvent event, int taskId) {
        // Both fields are assigned before handleGeofenceEvent runs, because every step of the
        // handling reads them.
        this.taskId = taskId;
        this.context = context;
        handleGeofenceEvent(event);
    }

    private void scheduleTaskStop (long millis) {
        // Posting to a Handler on the main looper makes the stop run on the main thread after
        // millis milliseconds, whatever thread called this method.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logTag + Application.l(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, millis);
    }

    private void addLocationExtras(Location location) {
        // This changes the location's own extras bundle, creating one when it is absent, and
        // setExtras stores it back so later getExtras calls see the added values.
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);

        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.l(""), Application.l(""));
        extras.putFloat(Application.l(""), config.getOdometer());

        // Read values from the sticky broadcast, if one is available.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.l("")));
        // registerReceiver with a null receiver only returns the last sticky Intent for the filter
        // and registers nothing; when there is none, the broadcast-derived extras are left out.
        if (stickyIntent != null) {
            int numerator = stickyIntent.getIntExtra(Application.l(""), -1);
            int denominator = stickyIntent.getIntExtra(Application.l(""), -1);
            // Float division of the two int extras; for example, 50 and 100 give 0.5.
            float ratio = (float)numerator / denominator;

            extras.putFloat(Application.l(""), ratio);

            int status = stickyIntent.getIntExtra(Application.l(""), -1);
            // The flag is true only for status codes 2 and 5; any other value, including the -1
            // default, gives false.
            boolean statusFlag = (status == 2 || status == 5);
            extras.putBoolean(Application.l(""), statusFlag);
        }
        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent geofencingEvent) {
        String action = Application.l("");
        String sound;
        int transitionType = geofencingEvent.getGeofenceTransition();
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                sound = Application.l("");
                action = Application.l("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                sound = Application.l("");
                action = Application.l("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                sound = Application.l("");
                action = Application.l("");
                break;
            // For any other transition, sound is empty and action keeps its initial value.
            default:
                sound = "";
                break;
        }

        TSMediaPlayer.getInstance().debug(context, sound);

        // Output a box about this GeofencingEvent.
        StringBuilder json = new StringBuilder();
        json.append(TSLog.header(Application.l("") + action));
        for (Geofence fence : geofencingEvent.getTriggeringGeofences()) {
            // Adds one box row for each triggering geofence's request id.
            json.append(TSLog.boxRow(fence.getRequestId()));
        }
        json.append(Application.l(""));
        TSLog.logger.info(json.toString());

        Location geofenceTriggerLocation = geofencingEvent.getTriggeringLocation();
        // This must run before getExtras below, because it guarantees the location carries a
        // non-null bundle.
        addLocationExtras(geofenceTriggerLocation);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TSLocation tsLocation;
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Post the triggering location.
        Bundle extras = geofenceTriggerLocation.getExtras();
        // These extras go on the same Location object, so the TSLocation posted next and the
        // per-geofence ones built in the loop all carry them.
        extras.putBoolean(Application.l(""), config.getIsMoving());
        extras.putFloat(Application.l(""), config.getOdometer());

        // This TSLocation includes the current provider; the per-geofence ones below are built
        // without it.
        tsLocation = new TSLocation(context, geofenceTriggerLocation, ActivityRecognitionService.getMostRecentActivity(), locationManager.getCurrentLocationProvider());
        EventBus.getDefault().post(tsLocation);

        // Fire a geofence event for each geofence triggered.
        boolean persisted = false;
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            // With a max-records setting of 0, no geofence is processed, persisted stays false,
            // and the task stop is scheduled after the loop.
            if (config.getMaxRecordsToPersist() == 0) {
                continue;
            }
            TSGeofence tsGeofence = dao.find(geofence.getRequestId());
            // Request ids unknown to GeofenceDAO are logged and skipped, and they do not count as
            // persisted.
            if (tsGeofence == null) {
                TSLog.logger.error(Application.l("") + geofence.getRequestId());
                continue;
            }
            tsLocation = new TSLocation(context, geofenceTriggerLocation, ActivityRecognitionService.getMostRecentActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(geofencingEvent, tsGeofence, tsLocation);
            persistLocation(geofenceEvent.getLocation());
            // This only marks that persistLocation was called; that method schedules the task stop
            // itself.
            persisted = true;

            EventBus.getDefault().post(geofenceEvent);
        }
        if (!persisted) {
            // Nothing was persisted: stop the background task after a short delay.
            scheduleTaskStop(1000L);
        }
    }

    /**
     * Chooses one place to send the location: a PersistEvent when an EventBus subscriber exists,
     * otherwise the local location DAO when days-to-persist is non-zero and persistence is
     * enabled; when neither applies, nothing is stored.
     */
    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.shouldPersist(tsLocation)) {
            // Stop the background task after a short delay.
            scheduleTaskStop(1000L);
            return;
        }

        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // If a subscriber is registered but the client is not ready, the location is only
            // logged as a warning and is not stored.
            boolean isHeadless = !ClientState.getInstance().isReady(context);
            if (!isHeadless) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.l("")));
            }
        } else if ((config.getMaxDaysToPersist() != 0) && config.getPersist()) {
            boolean result = BackgroundGeolocation.getLocationDAO(context).persist(tsLocation);
            if (result) {
                if (config.getAutoSync()) {
                    // With autoSync, the stop waits until the sync reports success or failure, and
                    // the return below keeps the final stop from being scheduled a second time.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            scheduleTaskStop(1000L);
                        }
                        @Override
                        public void onFailure(String error) {
                            scheduleTaskStop(1000L);
                        }
                    });
                    return;
                }
            } else {
                // A failed write is logged, and execution falls through to the delayed stop.
                TSLog.logger.error(TSLog.error(Application.l("") + tsLocation));
            }
        }
        // Stop the background task after a short delay.
        scheduleTaskStop(1000L);
    }
}
