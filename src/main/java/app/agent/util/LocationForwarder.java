/*
 * Forwards each location update to every active watch as a "geoFix" bridge event tagged with the
 * watch id.
 */
package app.agent.util;

import android.location.Location;
import android.location.LocationListener;

import bridge.Bridge;
import com.albenia.agent.LocationService;
import support.AgentSupport;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;

public final class LocationForwarder implements LocationListener {
    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        String formatted = AgentSupport.formatLocation(location);
        // Iterates over a copy of the watch ids, so ids added or removed while events are sent do
        // not disturb the loop.
        Iterator it = CollectionsKt.toList((Iterable) LocationService.watchIds).iterator();
        while (it.hasNext()) {
            // The location is formatted once and the same text is sent for every watch.
            Bridge.sendEvent("geoFix", String.valueOf(((Number) it.next()).intValue()), formatted);
        }
    }
}
