/*
 * The WebView provider factory's boundary calls that WebMessageBridge forwards to its delegate.
 */
package app.bridge;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public interface ProviderFactory {
    StaticsBoundaryInterface getStatics();

    String[] getSupportedFeatures();

    WebViewProviderBoundaryInterface createWebView(WebView webView);

    WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();

    String[] fetchSupportedFeatures();
}
