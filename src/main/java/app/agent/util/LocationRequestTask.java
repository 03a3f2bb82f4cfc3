/*
 * Answers a page's location request keyed by the request's id and reports back through Bridge.sendEvent
 * as geoFix or geoError. Mode 0 first tries a recent cached fix and otherwise asks the first
 * provider from AgentSupport.locationProviders for one update. That reply arrives later on the
 * main thread through LocationConsumer or SingleLocationListener. Every other mode only queues the
 * id in LocationService.watchIds and relies on the service to answer it, starting the service when
 * LocationService.instance is null.
 */
package app.agent.util;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.albenia.agent.LocationService;
import com.albenia.agent.MainActivity;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.json.JSONObject;

import bridge.Bridge;
import support.AgentSupport;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Mode 0: one-shot location fix, answered from the most accurate
// last-known location younger than maxAge ms if there is one, else from
// a single update of the first provider. Other modes: register the
// request with LocationService and start the service if it isn't running.
@SuppressWarnings("MissingPermission")
public final class LocationRequestTask implements Function0 {
    public final MainActivity activity;
    public final JSONObject request;
    public final int mode;

    public LocationRequestTask(MainActivity activity, JSONObject request, int mode) {
        this.activity = activity;
        this.request = request;
        this.mode = mode;
    }

    @Override
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public final Object invoke() {
        switch (mode) {
        case 0: {
            MainActivity activity = this.activity;
            JSONObject request = this.request;
            // optInt returns 0 when the id is missing, so such a request is answered under "0".
            int id = request.optInt("id");
            // A missing, zero or negative maxAge skips the cache and always asks for a fresh fix.
            long maxAge = request.optLong("maxAge");
            LocationManager lm = activity.getSystemService(LocationManager.class);
            // Checked before the provider list, so a disabled location setting gets its own
            // message.
            if (!lm.isLocationEnabled()) {
                Bridge.sendEvent(
                    "geoError", String.valueOf(id), "2", "Location is off on this phone");
                return Unit.INSTANCE;
            }
            List<String> providers = AgentSupport.locationProviders(lm);
            if (providers.isEmpty()) {
                Bridge.sendEvent("geoError", String.valueOf(id), "2", "No location provider");
                return Unit.INSTANCE;
            }
            if (maxAge > 0) {
                // A provider that throws maps to null, so one failing provider does not abort the
                // search over the others.
                Location fresh = providers.stream()
                    .map(p -> {
                        try {
                            return lm.getLastKnownLocation(p);
                        } catch (Throwable e) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .filter(f -> SystemClock.elapsedRealtimeNanos()
                        - f.getElapsedRealtimeNanos() < 1000000 * maxAge)
                    .min(
                        (a, c) -> Float.compare(
                            a.getAccuracy(), c.getAccuracy()))
                    .orElse(null);
                if (fresh != null) {
                    Bridge.sendEvent(
                        "geoFix", String.valueOf(id), AgentSupport.formatLocation(fresh));
                    return Unit.INSTANCE;
                }
            }
            // API 30 and later go through getCurrentLocation with the main executor; older releases
            // use requestSingleUpdate on the main looper. Both query only the first provider.
            if (Build.VERSION.SDK_INT >= 30) {
                if (providers.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                lm.getCurrentLocation(
                    providers.get(0), null,
                    activity.getMainExecutor(),
                    new LocationConsumer(id));
            } else {
                if (providers.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                lm.requestSingleUpdate(
                    providers.get(0), new SingleLocationListener(id),
                    Looper.getMainLooper());
            }
            return Unit.INSTANCE;
        }
        default: {
            MainActivity activity = this.activity;
            JSONObject request = this.request;
            int id = request.optInt("id");
            // The id is queued before any start attempt so the service can find it once running;
            // when the service already exists, this task does nothing beyond adding the id.
            LocationService.watchIds.add(id);
            if (LocationService.instance == null) {
                try {
                    activity.startForegroundService(
                        new Intent(
                            activity, LocationService.class));
                } catch (Exception e) {
                    Log.w(
                        "AgentRoute",
                        "could not start following: "
                            + e.getClass().getSimpleName());
                    // The id is removed on failure so a later service start does not answer a
                    // request already reported as failed.
                    LocationService.watchIds.remove(id);
                    Bridge.sendEvent(
                        "geoError", String.valueOf(id), "2",
                        "Location could not start");
                }
            }
            return Unit.INSTANCE;
        }
        }
    }
}
