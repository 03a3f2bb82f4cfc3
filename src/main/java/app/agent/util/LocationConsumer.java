/*
 * Answers a one-time position request with a single bridge event: "geoFix" with the formatted
 * location, or "geoError" when no location was delivered.
 */
package app.agent.util;

import android.location.Location;

import bridge.Bridge;
import support.AgentSupport;

import java.util.function.Consumer;

public final class LocationConsumer implements Consumer {
    public final int requestId;

    public LocationConsumer(int requestId) {
        this.requestId = requestId;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        int requestId = this.requestId;
        Location location = (Location) obj;
        if (location != null) {
            Bridge.sendEvent("geoFix", String.valueOf(requestId), AgentSupport.formatLocation(location));
            return;
        }
        // A null location is reported with error code "2" and the text "No position" under the
        // same request id.
        Bridge.sendEvent("geoError", String.valueOf(requestId), "2", "No position");
    }
}
