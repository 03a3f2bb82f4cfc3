/*
 * Gates a location task on a permission result map, so callback.a() runs only when at least one
 * permission came back true.
 */
package app.agent.util;

import java.util.Collection;
import java.util.Map;

import events.PageEvents;

// Location permission result: runs the task when any requested
// permission was granted, otherwise reports geoError code 1.
public final class LocationPermissionCallback implements H.l_2 {
    public final H.a_2 callback;
    public final int requestId;

    public LocationPermissionCallback(H.a_2 callback, int requestId) {
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final Object b(Object result) {
        Map<?, ?> got = (Map<?, ?>) result;
        Collection<?> values = got.values();
        // A null or empty result counts as denied. Otherwise one true value is enough; for
        // example, coarse granted and fine denied still runs the task.
        boolean denied = values == null || values.isEmpty()
            ? true : values.stream()
                .noneMatch((Object g) -> (Boolean) g);
        if (denied) {
            PageEvents.send(
                "geoError", String.valueOf(requestId), "1",
                "Location permission denied");
        } else {
            this.callback.a();
        }
        return A.e_2.c;
    }
}
