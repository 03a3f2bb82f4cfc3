/*
 * One launcher or share shortcut as the app describes it before ShortcutHelper pushes it.
 */
package shortcut;

import android.content.Context;
import android.content.Intent;

import androidx.core.graphics.drawable.IconCompat;

import java.util.Set;

public final class ShortcutSpec {
    public Context context;
    public String id;
    public CharSequence shortLabel;
    public CharSequence longLabel;
    public IconCompat icon;
    public Intent[] intents;
    public Set<String> categories;
    public boolean longLived;
    public int rank;
}
