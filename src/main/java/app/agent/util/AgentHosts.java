/*
 * Holds the agent site's base URI and classifies URIs as agent, SSO or first-party by scheme, host
 * and port. agentBase is the base URL with any trailing slashes removed, ready for appending paths
 * such as /chat/chief.
 */
package app.agent.util;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

public abstract class AgentHosts {
    public static final Uri agentUri;
    public static final String agentBase;

    static {
        Uri parse = Uri.parse("https://agent.velmora.example");
        Intrinsics.checkNotNullExpressionValue(parse, "parse(...)");
        agentUri = parse;
        // Base URL without trailing slashes
        char[] trim = {'/'};
        int last = "https://agent.velmora.example".length() - 1;
        String str = "";
        // Scans from the end for the last character that is not a slash and keeps everything up to
        // it, so a base ending in // loses both slashes; a string made only of slashes leaves
        // agentBase empty.
        for (int count = last; count >= 0; count--) {
            if (!ArraysKt.contains(trim, "https://agent.velmora.example".charAt(count))) {
                CharSequence sequence = "https://agent.velmora.example".subSequence(0, count + 1);
                str = sequence.toString();
                break;
            }
        }
        agentBase = str;
    }

    public static boolean isAgentOrSso(Uri u) {
        if (isAgentUri(u) || (u != null && Intrinsics.areEqual(u.getScheme(), "https") && Intrinsics.areEqual(u.getHost(), "sso.velmora.example"))) {
            return true;
        }
        return false;
    }

    public static boolean isFirstPartyHost(Uri u) {
        String h;
        if (u != null && (h = u.getHost()) != null && Intrinsics.areEqual(u.getScheme(), "https")
                && (h.equalsIgnoreCase("velmora.example") || StringsKt.endsWith(h, ".velmora.example", true))) {
            return true;
        }
        return false;
    }

    public static boolean isAgentUri(Uri u) {
        if (u == null) {
            return false;
        }
        if (Intrinsics.areEqual(u.getScheme(), agentUri.getScheme()) && Intrinsics.areEqual(u.getHost(), agentUri.getHost())) {
            // Compare ports, filling in the scheme's default when none is given
            int port = u.getPort() != -1 ? u.getPort() : Intrinsics.areEqual(u.getScheme(), "https") ? 443 : 80;
            int agentPort = 80;
            if (agentUri.getPort() != -1) {
                agentPort = agentUri.getPort();
            } else if (Intrinsics.areEqual(agentUri.getScheme(), "https")) {
                agentPort = 443;
            }
            if (port == agentPort) {
                return true;
            }
        }
        return false;
    }
}
