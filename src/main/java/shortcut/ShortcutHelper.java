/*
 * Pushes a ShortcutSpec as a dynamic shortcut through ShortcutManagerCompat.
 */
package shortcut;

import android.content.Context;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

public abstract class ShortcutHelper {
    public static boolean pushDynamicShortcut(Context context, ShortcutSpec spec) {
        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(spec.context, spec.id)
                .setShortLabel(spec.shortLabel)
                .setIcon(spec.icon)
                .setIntents(spec.intents)
                .setLongLived(spec.longLived)
                .setRank(spec.rank);
        if (spec.longLabel != null) {
            builder.setLongLabel(spec.longLabel);
        }
        if (spec.categories != null) {
            builder.setCategories(spec.categories);
        }
        return ShortcutManagerCompat.pushDynamicShortcut(context, builder.build());
    }
}
