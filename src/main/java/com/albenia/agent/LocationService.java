/*
 * Foreground service that follows the best enabled location provider while the page watches
 * its position. Each fix goes as geoFix to every id in watchIds (LocationForwarder); the service
 * stops once no id is left.
 */
package com.albenia.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import app.agent.util.LocationApiCompat;
import app.agent.util.LocationForwarder;

import bridge.Bridge;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import support.AgentSupport;

@SuppressWarnings("MissingPermission")
public final class LocationService extends Service {
    /** The running service, or null when none is active. */
    public static volatile LocationService instance;

    /** Ids of the page's live watches. */
    public static final Set<Integer> watchIds = new CopyOnWriteArraySet<>();

    public final LocationForwarder forwarder = new LocationForwarder();
    public boolean following;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationChannel channel = new NotificationChannel("location",
                getString(R.string.location_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification.Builder(this, "location")
                .setSmallIcon(R.drawable.ic_stat_albenia)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.location_following))
                .setOngoing(true)
                .build();
        startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        if (!following) {
            LocationManager lm = getSystemService(LocationManager.class);
            List<String> providers = AgentSupport.locationProviders(lm);
            if (providers.isEmpty()) {
                for (Integer id : watchIds) {
                    Bridge.sendEvent("geoError", String.valueOf(id), "2", "Location could not start");
                }
                watchIds.clear();
                stop();
                return START_NOT_STICKY;
            }
            if (Build.VERSION.SDK_INT >= 31) {
                lm.requestLocationUpdates(providers.get(0),
                        LocationApiCompat.setMinUpdateInterval(LocationApiCompat.setHighQuality(
                                LocationApiCompat.newLocationRequest())).build(),
                        getMainExecutor(), forwarder);
            } else {
                lm.requestLocationUpdates(providers.get(0), 1000L, 0f, forwarder, Looper.getMainLooper());
            }
            following = true;
        }
        refresh();
        return START_NOT_STICKY;
    }

    /** Stops the service when no watch is left. */
    public void refresh() {
        if (watchIds.isEmpty()) {
            stop();
        }
    }

    public void stop() {
        getSystemService(LocationManager.class).removeUpdates(forwarder);
        following = false;
        if (instance == this) {
            instance = null;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        getSystemService(LocationManager.class).removeUpdates(forwarder);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
