/*
 * Implements Function1 three different ways, chosen by kind. Kind 0 turns a permission result map into
 * a geolocation answer, kind 1 formats a ReleaseInfo as text, and any other kind hands an int to
 * the UI thread together with a dialog and an activity. What first and second must hold depends on
 * kind, so the creator has to pass matching types or the casts in invoke fail.
 */
package app.agent.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.GeolocationPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import sequences.GeneratorStep;

public final class ResultHandler implements Function1 {
    /**
     * Selects the branch in invoke; every value other than 0 and 1 goes to the default branch.
     */
    public final int kind;
    public final Object first, second;

    public ResultHandler(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0: {
                GeolocationPermissions.Callback callback = (GeolocationPermissions.Callback) first;
                String origin = (String) second;
                Map<String, Boolean> result = (Map) obj;
                Intrinsics.checkNotNullParameter(result, "got");
                Collection values = result.values();
                boolean anyGranted = false;
                if (values == null || !values.isEmpty()) {
                    Iterator it = values.iterator();
                    while (it.hasNext()) {
                        if (((Boolean) it.next()).booleanValue()) {
                            anyGranted = true;
                            break;
                        }
                    }
                }
                // Location is granted if at least one requested permission came back true, e.g.
                // fine denied and coarse granted still gives true; retain is false, so the answer
                // is not kept for the origin.
                callback.invoke(origin, anyGranted, false);
                return Unit.INSTANCE;
            }
            case 1: {
                ArrayList list = (ArrayList) first;
                String str = (String) second;
                ReleaseInfo releaseInfo = (ReleaseInfo) obj;
                Intrinsics.checkNotNullParameter(releaseInfo, "e");
                // The version line is put in front only when list has more than one entry.
                String prefix = list.size() > 1 ? releaseInfo.version.concat("\n") : "";
                Object ids = releaseInfo.id;
                // The id collection is used only when str is "id" and that collection is
                // non-empty; otherwise en is used.
                Object collection = !str.equals("id") || ((Collection) ids).isEmpty() ? releaseInfo.en : ids;
                GeneratorStep generator = new GeneratorStep(3);
                return prefix + CollectionsKt.joinToString((Collection) collection, "\n", "", "", -1, "...", generator);
            }
            default: {
                Activity activity = (Activity) first;
                AlertDialog dialog = (AlertDialog) second;
                int n = (Integer) obj;
                activity.runOnUiThread(new UpdateProgressTask(dialog, activity, n));
                return Unit.INSTANCE;
            }
        }
    }
}
