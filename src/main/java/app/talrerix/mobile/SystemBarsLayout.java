/*
 * Makes an activity draw edge to edge under white system bars with dark icons and pads its content
 * view by the system bar and display cutout insets. install must run after the content view
 * exists, because it returns early when android.R.id.content is absent.
 */
package app.talrerix.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class SystemBarsLayout {
    private SystemBarsLayout() {}

    public static void install(Activity activity) {
        Window window = activity.getWindow();
        View root = activity.findViewById(android.R.id.content);
        if (root == null) return;

        WindowCompat.setDecorFitsSystemWindows(window, false);
        root.setBackgroundColor(Color.WHITE);
        // From API 35 these colour calls are skipped. Below API 26 the navigation bar stays black,
        // because dark navigation icons are requested only from API 26 and light icons would not
        // show on white.
        if (Build.VERSION.SDK_INT < 35) {
            window.setStatusBarColor(Color.WHITE);
            window.setNavigationBarColor(Build.VERSION.SDK_INT < 26 ? Color.BLACK : Color.WHITE);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.show(WindowInsetsCompat.Type.systemBars());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(Build.VERSION.SDK_INT >= 26);

        // The starting padding is captured once so each inset pass adds to this base: with a base
        // top of 8 and a 24 pixel status bar the top is 32 on every pass instead of growing.
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            int mask = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
            Insets systemInsets = insets.getInsets(mask);
            int newLeft = left + systemInsets.left;
            int newTop = top + systemInsets.top;
            int newRight = right + systemInsets.right;
            int newBottom = bottom + systemInsets.bottom;
            // Padding is set only when it differs, so a repeated dispatch with the same insets
            // changes nothing.
            if (view.getPaddingLeft() != newLeft || view.getPaddingTop() != newTop
                    || view.getPaddingRight() != newRight || view.getPaddingBottom() != newBottom) {
                view.setPadding(newLeft, newTop, newRight, newBottom);
            }
            // Consume only the handled inset types; others pass through.
            return new WindowInsetsCompat.Builder(insets)
                    .setInsets(mask, Insets.NONE)
                    .setInsetsIgnoringVisibility(mask, Insets.NONE)
                    .build();
        });
        // Asks for a fresh dispatch so the listener runs even if insets were applied before it was
        // attached.
        ViewCompat.requestApplyInsets(root);
    }
}
