package com.dravonex.androidutils;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Shows a positioned toast on long press in place of the default one, using the view's own text or
 * a given string.
 */
public class CheatSheet {

    // roughly estimated maximum toast height for its default theme
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

    /**
     * Replaces the default short {@link android.widget.Toast} shown via
     * {@link android.view.View#setLongClickable(boolean)} with a custom toast,
     * similar to the one displayed by long clicks on tabs.<br>
     * Uses the content description of the given view to generate the toast.
     * <p>
     * Does nothing if the view's content description is null.
     */
    public static void setup(final View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return showCheatSheet(view, view.getContentDescription());
            }
        });
    }

    /**
     * Replaces the default short {@link android.widget.Toast} shown via
     * {@link android.view.View#setLongClickable(boolean)} with a custom toast,
     * similar to the one displayed by long clicks on tabs.<br>
     * Uses the string resource with the given id to generate the toast.
     */
    public static void setup(final View view, final int stringResourceId) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return showCheatSheet(view, view.getContext().getString(stringResourceId));
            }
        });
    }

    /**
     * Replaces the default short {@link android.widget.Toast} shown via
     * {@link android.view.View#setLongClickable(boolean)} with a custom toast,
     * similar to the one displayed by long clicks on tabs.
     * <p>
     * Does nothing if the char sequence is empty or null.
     */
    public static void setup(final View view, final CharSequence charSequence) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return showCheatSheet(view, charSequence);
            }
        });
    }

    /**
     * Removes any existing {@link android.view.View.OnLongClickListener}.
     */
    public static void remove(View view) {
        view.setOnLongClickListener(null);
    }

    private static boolean showCheatSheet(View v, CharSequence text) {
        // Returning false when there is no text leaves the long click unhandled, so other handling
        // can still run.
        if (TextUtils.isEmpty(text)) return false;

        int[] screenPos = new int[2];
        Rect displayFrame = new Rect();
        v.getLocationOnScreen(screenPos);
        v.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = v.getContext();
        final int width = v.getWidth();
        final int height = v.getHeight();
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Converts the estimated toast height to pixels, for example 48 dips at density 2.0 gives
        // 96 pixels.
        int referenceY = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);

        Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // A view whose top is closer to the screen top than one toast height leaves no room above
        // it, so the toast goes below.
        if (screenPos[1] < referenceY) {
            // show below
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    screenPos[0] + width / 2 - screenWidth / 2, screenPos[1] - displayFrame.top
                            + height);
        } else {
            // show above
            cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                    screenPos[0] + width / 2 - screenWidth / 2, displayFrame.bottom - screenPos[1]);
        }
        cheatSheet.show();

        return true;
    }

}
