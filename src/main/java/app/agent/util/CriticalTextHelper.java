/*
 * Passes text to the given builder's setShortCriticalText; nothing else is set.
 */
package app.agent.util;

import android.app.Notification;

public abstract class CriticalTextHelper {
    public static void setCriticalText(Notification.Builder builder, String text) {
        builder.setShortCriticalText(text);
    }
}
