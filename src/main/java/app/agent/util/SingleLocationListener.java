/*
 * Sends a "geoFix" bridge event for its fixed request id each time the platform delivers a
 * location, with no null check or removal of its own.
 */
package app.agent.util;

import android.location.Location;
import android.location.LocationListener;

import bridge.Bridge;
import support.AgentSupport;

public final class SingleLocationListener implements LocationListener {
    public final int requestId;

    public SingleLocationListener(int requestId) {
        this.requestId = requestId;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        Bridge.sendEvent("geoFix", String.valueOf(this.requestId), AgentSupport.formatLocation(location));
    }
}
