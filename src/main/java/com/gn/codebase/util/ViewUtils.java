/*
 * Builds theme-colored button backgrounds and queries display and power state, choosing older or
 * newer platform calls by API level. Before Lollipop, pressed feedback is a StateListDrawable of
 * two rounded inset rectangles; from Lollipop on, the same states are wrapped in a RippleDrawable.
 * The display helpers compare the usable display size with the full physical size to detect a
 * navigation bar. On very old versions they reach hidden raw-size methods by reflection.
 */
package com.gn.codebase.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.gn.codebase.R;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class ViewUtils {
    private static final int[] actionBarSizeAttrs = {R.attr.actionBarSize};

    /**
     * A rounded rectangle in the given color with the support library's control corner radius,
     * inset on every side by the horizontal button inset so the fill sits inside the view's
     * bounds.
     */
    private static Drawable createInsetDrawable(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.abc_control_corner_material));
        drawable.setColor(color);
        int inset = context.getResources().getDimensionPixelSize(R.dimen.abc_button_inset_horizontal_material);
        return new InsetDrawable(drawable, inset);
    }

    public static Drawable createRippleDrawable(Context context, int normalColor, int pressedColor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            StateListDrawable states = new StateListDrawable();
            // The pressed state is added first because a StateListDrawable uses the first matching
            // entry, and the empty state set matches every state; reversing the order would hide
            // the pressed color.
            states.addState(new int[]{android.R.attr.state_pressed}, createInsetDrawable(context, pressedColor));
            states.addState(new int[0], createInsetDrawable(context, normalColor));
            return states;
        } else {
            ColorStateList rippleColor = ColorStateList.valueOf(pressedColor);
            StateListDrawable content = new StateListDrawable();
            content.addState(new int[]{android.R.attr.state_pressed}, createInsetDrawable(context, pressedColor));
            content.addState(new int[0], createInsetDrawable(context, normalColor));
            // RoundRectShape takes eight radii, an x and a y per corner; the null inner rect makes
            // the mask a solid rounded rectangle with 3 px corners that bounds the ripple.
            float[] radii = new float[8];
            Arrays.fill(radii, 3.0F);
            ShapeDrawable mask = new ShapeDrawable(new RoundRectShape(radii, null, radii));
            mask.getPaint().setColor(normalColor);
            return new RippleDrawable(rippleColor, content, mask);
        }
    }

    /**
     * True when the height available to the app is smaller than the real screen height, e.g. 1794
     * against 1920 px; that gap is taken as a navigation bar.
     */
    public static boolean hasNavigationBar(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Point realSize = getRealDisplaySize(context);
        return size.y < realSize.y;
    }

    public static int getPrimaryColor(Context context) {
        // Resolves colorPrimary through the context's theme and returns 0, a transparent color,
        // when the attribute is missing; the TypedArray is recycled before returning.
        TypedArray attributes = context.obtainStyledAttributes(new TypedValue().data, new int[]{R.attr.colorPrimary});
        int color = attributes.getColor(0, 0);
        attributes.recycle();
        return color;
    }

    public static Drawable getButtonBackground(Context context) {
        // Before Lollipop, uses colorPrimaryDark for the pressed state and colorPrimary otherwise;
        // newer versions load a ripple drawable resource instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            StateListDrawable states = new StateListDrawable();
            int[] pressedState = new int[]{android.R.attr.state_pressed};
            TypedArray attributes = context.obtainStyledAttributes(new TypedValue().data, new int[]{R.attr.colorPrimaryDark});
            int pressedColor = attributes.getColor(0, 0);
            attributes.recycle();
            states.addState(pressedState, createInsetDrawable(context, pressedColor));
            states.addState(new int[0], createInsetDrawable(context, getPrimaryColor(context)));
            return states;
        } else {
            return ContextCompat.getDrawable(context, R.drawable.button_ripple_bg);
        }
    }

    public static boolean isScreenInteractive(Context context) {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // isScreenOn is used before Lollipop and isInteractive from Lollipop on, both on the
        // system PowerManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return powerManager.isScreenOn();
        } else {
            return powerManager.isInteractive();
        }
    }

    private static Point getRealDisplaySize(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Before API 17 the raw size is only reachable through hidden methods
            try {
                // The method lookups sit inside the try, so a missing method or a failed invoke
                // falls back to the Display's getWidth and getHeight.
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                int width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                int height = (Integer) getRawHeight.invoke(display);
                return new Point(width, height);
            } catch (Exception e) {
                Point size = new Point();
                size.set(display.getWidth(), display.getHeight());
                return size;
            }
        } else {
            Point size = new Point();
            // getRealSize includes areas such as the navigation bar that getSize leaves out.
            display.getRealSize(size);
            return size;
        }
    }
}
