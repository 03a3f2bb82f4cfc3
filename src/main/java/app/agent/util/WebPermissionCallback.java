/*
 * Bridges a WebView PermissionRequest to Android runtime permissions. Each requested resource in
 * permissions is mapped through callback.permissionFor to its Android permission, and that
 * permission is looked up in the result map.
 */
package app.agent.util;

import android.webkit.PermissionRequest;

import java.util.ArrayList;
import java.util.Map;

import sequences.GeneratorStep;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Permission result for a WebView PermissionRequest: grants the
// requested resources whose mapped Android permission was granted,
// denies the request when none was.
public final class WebPermissionCallback implements Function1 {
    public final ArrayList permissions;
    public final PermissionRequest request;
    public final GeneratorStep callback;

    public WebPermissionCallback(
            ArrayList permissions, PermissionRequest request, GeneratorStep callback) {
        this.permissions = permissions;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object result) {
        Map<?, ?> got = (Map<?, ?>) result;
        ArrayList granted = new ArrayList<>();
        for (Object p : this.permissions) {
            // Only an explicit TRUE counts. For example, camera granted and microphone denied
            // leads to a grant of just the camera resource.
            if (Intrinsics.areEqual(got.get(this.callback.permissionFor((String) p)), Boolean.TRUE)) {
                granted.add(p);
            }
        }
        // The request is always answered, either granted or denied, so WebView is not left waiting
        // on it.
        if (granted.isEmpty()) {
            this.request.deny();
        } else {
            this.request.grant((String[]) granted.toArray(new String[0]));
        }
        return Unit.INSTANCE;
    }
}
