/*
 * Service-worker requests go through the same share interceptor as the page's own requests.
 */
package worker;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.agent.util.ShareInterceptor;

public final class WorkerClient extends ServiceWorkerClient {
    public final int kind;

    public WorkerClient(int kind) {
        this.kind = kind;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return ShareInterceptor.interceptShare(request.getUrl(), request.getMethod());
    }
}
