/*
 * Thin wrappers that set fixed options on platform builders for location requests, notifications
 * and picture-in-picture. The location setters return the same builder so calls can be chained.
 */
package app.agent.util;

import android.app.Notification;
import android.app.PictureInPictureParams;
import android.location.LocationRequest;

public abstract class LocationApiCompat {
    public static LocationRequest.Builder newLocationRequest() {
        // New location requests start with a 1000 ms update interval.
        return new LocationRequest.Builder(1000L);
    }

    public static LocationRequest.Builder setHighQuality(LocationRequest.Builder builder) {
        return builder.setQuality(LocationRequest.QUALITY_HIGH_ACCURACY);
    }

    public static void setForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    public static void setPipAutoEnter(PictureInPictureParams.Builder builder, boolean enabled) {
        builder.setAutoEnterEnabled(enabled);
    }

    public static LocationRequest.Builder setMinUpdateInterval(LocationRequest.Builder builder) {
        // Allows updates as often as every 500 ms, half the base interval.
        return builder.setMinUpdateIntervalMillis(500L);
    }
}
