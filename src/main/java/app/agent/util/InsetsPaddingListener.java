/*
 * Pads a view so its content clears the system bars and the keyboard, and returns the insets
 * unchanged.
 */
package app.agent.util;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Intrinsics.checkNotNullParameter(view, "v");
        // System bars and display cutout, then the keyboard
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        Intrinsics.checkNotNullExpressionValue(ime, "getInsets(...)");
        // Bottom padding is the larger of the two bottoms, not their sum, so the two never stack;
        // side padding is always zero.
        view.setPadding(0, bars.top, 0, Math.max(bars.bottom, ime.bottom));
        return insets;
    }
}
