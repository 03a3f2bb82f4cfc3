/*
 * Stand-in for the WebView provider's ServiceWorkerController, a device part Robolectric lacks
 * (its getInstance asks a WebView provider and throws). It hands out one controller that keeps
 * the client the app installs, so service-worker requests can be driven through it as the
 * WebView would.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static StandInController instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) {
            instance = new StandInController();
        }
        return instance;
    }

    @Resetter
    public static void reset() {
        instance = null;
    }

    /** The controller the app talks to; client is what it installed. */
    public static final class StandInController extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
