/*
 * Gates a location task on a permission result map, so callback.invoke() runs only when at least one
 * permission came back true.
 */
package app.agent.util;

import java.util.Collection;
import java.util.Map;

import bridge.Bridge;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Location permission result: runs the task when any requested
// permission was granted, otherwise reports geoError code 1.
public final class LocationPermissionCallback implements Function1 {
    public final Function0 callback;
    public final int requestId;

    public LocationPermissionCallback(Function0 callback, int requestId) {
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke(Object result) {
        Map<?, ?> got = (Map<?, ?>) result;
        Collection<?> values = got.values();
        // A null or empty result counts as denied. Otherwise one true value is enough; for
        // example, coarse granted and fine denied still runs the task.
        boolean denied = values == null || values.isEmpty()
            ? true : values.stream()
                .noneMatch((Object g) -> (Boolean) g);
        if (denied) {
            Bridge.sendEvent(
                "geoError", String.valueOf(requestId), "1",
                "Location permission denied");
        } else {
            this.callback.invoke();
        }
        return Unit.INSTANCE;
    }
}
