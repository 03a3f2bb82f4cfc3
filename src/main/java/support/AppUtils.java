/*
 * The PendingIntent that sends an action back to VoiceService, the same one its notification
 * buttons carry (VoiceService.buildAction), so picture-in-picture buttons act like them.
 */
package support;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.albenia.agent.VoiceService;

public abstract class AppUtils {
    public static PendingIntent actionIntent(Context context, String kind) {
        return PendingIntent.getService(context, kind.hashCode(),
                new Intent(context, VoiceService.class).setAction(kind),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
