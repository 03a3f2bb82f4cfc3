/*
 * Small function objects picked by kind: 1 takes the notification permission result (nothing
 * more to do), 2 maps a WebView resource to the Android permission it needs, 3 and 4 write a
 * release note as a list line.
 */
package sequences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class GeneratorStep implements Function1 {
    public final int kind;

    public GeneratorStep(int kind) {
        this.kind = kind;
    }

    /** AUDIO_CAPTURE needs RECORD_AUDIO and VIDEO_CAPTURE needs CAMERA; anything else none. */
    public String permissionFor(String resource) {
        switch (resource) {
            case "android.webkit.resource.AUDIO_CAPTURE":
                return "android.permission.RECORD_AUDIO";
            case "android.webkit.resource.VIDEO_CAPTURE":
                return "android.permission.CAMERA";
            default:
                return null;
        }
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 2:
                return permissionFor((String) value);
            case 3:
            case 4:
                return "- " + value;
            default:
                return Unit.INSTANCE;
        }
    }
}
