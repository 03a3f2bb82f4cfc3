/*
 * Passes text to the given builder's setShortCriticalText; nothing else is set.
 */
package app.agent.util;

import android.app.Notification;

public abstract class CriticalTextHelper {
    public static void setCriticalText(Notification.Builder builder, String text) {
        // API 36 holds the method; the SDK jar compiled against here does not, so it is looked up
        // at run time.
        try {
            Notification.Builder.class.getMethod("setShortCriticalText", String.class).invoke(builder, text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
