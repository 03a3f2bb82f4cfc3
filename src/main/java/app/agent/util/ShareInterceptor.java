/*
 * Serves a share handoff to the in-app web page by answering intercepted GET requests on the agent
 * host, driven by the volatile shareSession. The bare share path returns a page that fetches each
 * file from the numbered file route into the page's Cache Storage, calls the done route to clear
 * the session, and redirects into a chat. Files stream from their content URIs through appContext,
 * which must be set before any file is requested. A null return means the request is not handled
 * here; handled paths that match nothing get 404.
 */
package app.agent.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public abstract class ShareInterceptor {
    /**
     * Group 1 is the session id, 4 to 24 lowercase letters or digits; group 2 is the file index,
     * one to three digits.
     */
    public static final Pattern sharePattern = Pattern.compile("^/__albenia/share/([a-z0-9]{4,24})/(\\d{1,3})$");
    public static final Pattern doneSharePattern = Pattern.compile("^/__albenia/share/([a-z0-9]{4,24})/done$");
    public static final SecureRandom random = new SecureRandom();
    public static volatile Message shareSession;
    public static Context appContext;

    public static WebResourceResponse htmlResponse(String html) {
        Map headers = MapsKt.mapOf(new Pair<>("Cache-Control", "no-store"));
        byte[] bytes = html.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        return new WebResourceResponse("text/html", "utf-8", 200, "OK", headers, new ByteArrayInputStream(bytes));
    }

    public static WebResourceResponse interceptShare(Uri u, String method) {
        try {
            return serveShare(u, method);
        } catch (JSONException e) {
            // JSONObject.put only throws for non-finite numbers, which the record never holds.
            throw new IllegalStateException(e);
        }
    }

    public static WebResourceResponse serveShare(Uri u, String method) throws JSONException {
        String path;
        Message m;
        if (!AgentHosts.isAgentUri(u) || !Intrinsics.areEqual(method, "GET") || (path = u.getPath()) == null || !StringsKt.startsWith(path, "/__albenia/share", false)) {
            return null;
        }
        // A share session is only served for 15 minutes
        Message m2 = shareSession;
        // shareSession is read once so every check in this request uses the same snapshot; a
        // session exactly 900000 ms old already counts as expired.
        if (m2 == null || System.currentTimeMillis() - m2.timestamp >= 900000L) {
            m = null;
        } else {
            m = m2;
        }
        if (path.equals("/__albenia/share")) {
            // With no live session, an expired one, or an id query parameter that differs, this
            // page only redirects to the chief chat.
            String html = "<!doctype html><meta charset=\"utf-8\"><body style=\"margin:0;background:#0b0b12\">\n<script>location.replace(\"/chat/chief\");</script></body>";
            if (m != null && Intrinsics.areEqual(m.id, u.getQueryParameter("id"))) {
                JSONArray files = new JSONArray();
                ArrayList list = m.items;
                int count = list.size();
                int index = 0;
                // Each file's list position goes out as i, which is the index the file route later
                // parses back.
                for (int k = 0; k < count; k++) {
                    Object item = list.get(k);
                    int next = index + 1;
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    SharedFile sharedFile = (SharedFile) item;
                    files.put(new JSONObject().put("i", index).put("name", sharedFile.name).put("type", sharedFile.type));
                    index = next;
                }
                String s = new JSONObject().put("id", m.id).put("text", m.text).put("files", files).put("to", m.label).toString();
                Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
                String data = StringsKt.replace(s, "<", "\\u003c", false);
                // The page counts n only over stored files, so a failed or empty fetch leaves no
                // gap in /shared/<id>/<n>; meta records the text and that count, and an unusable
                // target falls back to chief.
                html = StringsKt.replace("<!doctype html><html class=\"dark\"><meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">\n<body style=\"margin:0;background:#0b0b12\"><script>\n(async function () {\n  var s = __DATA__;\n  var n = 0;\n  try {\n    var cache = await caches.open(\"albenia-shared\");\n    for (var k = 0; k < s.files.length; k++) {\n      var f = s.files[k];\n      try {\n        var r = await fetch(\"/__albenia/share/\" + s.id + \"/\" + f.i, { cache: \"no-store\" });\n        if (!r.ok) continue;\n        var blob = await r.blob();\n        if (!blob.size) continue;\n        await cache.put(\"/shared/\" + s.id + \"/\" + n, new Response(blob, { headers: {\n          \"content-type\": f.type || blob.type || \"application/octet-stream\",\n          \"x-name\": encodeURIComponent(f.name || (\"shared-\" + n)) } }));\n        n++;\n      } catch (e) { }\n    }\n    await cache.put(\"/shared/\" + s.id + \"/meta\", new Response(JSON.stringify({ text: s.text, files: n })));\n  } catch (e) { }\n  try { await fetch(\"/__albenia/share/\" + s.id + \"/done\", { cache: \"no-store\" }); } catch (e) { }\n  location.replace(\"/chat/\" + (/^[a-z0-9_]{1,40}$/.test(s.to || \"\") ? s.to : \"chief\") + \"?shared=\" + s.id);\n})();\n</script></body></html>", "__DATA__", data, false);
            }
            return htmlResponse(html);
        }
        Matcher m3 = sharePattern.matcher(path);
        Intrinsics.checkNotNullExpressionValue(m3, "matcher(...)");
        Matcher filePath = !m3.matches() ? null : m3;
        if (filePath != null) {
            String id = filePath.group(1);
            String index = filePath.group(2);
            if (m != null && !Intrinsics.areEqual(m.id, id)) {
                m = null;
            }
            if (m != null) {
                ArrayList list2 = m.items;
                // Three digits cannot overflow parseInt; an index past the end of the list, e.g. 5
                // with three files, gives 404.
                int fileIndex = Integer.parseInt(index);
                SharedFile file2 = null;
                if (fileIndex >= 0 && fileIndex < list2.size()) {
                    file2 = (SharedFile) list2.get(fileIndex);
                }
                if (file2 != null) {
                    InputStream stream = null;
                    try {
                        Context context = appContext;
                        if (context == null) {
                            // If appContext was never set this throws, the catch swallows it, and
                            // the request gets 404 just as for a URI that cannot be opened.
                            Intrinsics.throwUninitializedPropertyAccessException("appContext");
                            context = null;
                        }
                        stream = context.getContentResolver().openInputStream(file2.uri);
                    } catch (Exception e) {
                    }
                    if (stream == null) {
                        return notFoundResponse();
                    }
                    return new WebResourceResponse(file2.type, null, 200, "OK", MapsKt.mapOf(new Pair<>("Cache-Control", "no-store")), stream);
                }
            }
            return notFoundResponse();
        }
        Matcher m4 = doneSharePattern.matcher(path);
        Intrinsics.checkNotNullExpressionValue(m4, "matcher(...)");
        Matcher match = (!m4.matches() ? null : m4);
        if (match != null) {
            Message message = shareSession;
            // Only the current id clears the session, so a late done for an older share leaves a
            // newer one in place; this check ignores expiry, and the reply is always an empty 204.
            if (Intrinsics.areEqual(message != null ? message.id : null, match.group(1))) {
                shareSession = null;
            }
            return new WebResourceResponse("text/plain", "utf-8", 204, "No Content", MapsKt.mapOf(new Pair<>("Cache-Control", "no-store")), new ByteArrayInputStream(new byte[0]));
        }
        return notFoundResponse();
    }

    public static WebResourceResponse notFoundResponse() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", MapsKt.mapOf(new Pair<>("Cache-Control", "no-store")), new ByteArrayInputStream(new byte[0]));
    }
}
