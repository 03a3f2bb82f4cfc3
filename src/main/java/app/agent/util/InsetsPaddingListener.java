/*
 * Pads a view so its content clears the system bars and the keyboard, and returns the insets
 * unchanged.
 */
package app.agent.util;

import android.view.View;

import com.albenia.agent.AskActivity;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsPaddingListener implements q.b_2 {
    @Override
    public final q.z_2 a(View view, q.z_2 insets) {
        int none = AskActivity.NONE;
        Intrinsics.checkNotNullParameter(view, "v");
        // 647: system bars, caption bar, display cutout and overlays; 8: the keyboard
        n.a_2 bars = insets.a.f(647);
        Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
        n.a_2 ime = insets.a.f(8);
        Intrinsics.checkNotNullExpressionValue(ime, "getInsets(...)");
        // Bottom padding is the larger of bars.d and ime.d, not their sum, so the two never stack;
        // side padding is always zero.
        view.setPadding(0, bars.b, 0, Math.max(bars.d, ime.d));
        return insets;
    }
}
