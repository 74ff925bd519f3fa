/*
 * Robolectric tests that pin down the output of the shared helpers: byte sizes and durations as
 * text, theme colours, ripple backgrounds, screen state, the usage-stats and accessibility
 * permission checks, the promotion decrypt call, and configuration lookups. Each test reaches the
 * helpers through the running application or an activity built from it. The results therefore
 * follow the theme, manifest and settings Robolectric loads for the app. The tests keep no state
 * of their own.
 */
package com.gn.codebase.util;

import static com.gn.memorybooster.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.os.PowerManager;
import android.provider.Settings;

import com.gn.clean.codebase.service.CleanAccessibilityService;
import com.gn.clean.codebase.util.PermissionUtils;
import com.gn.clean.codebase.util.ThemeColors;
import com.gn.codebase.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void sizesUseUnitsOf1024WithOneDecimal() {
        // Zero is printed with no unit at all, while any other value below 1024 keeps its bytes,
        // as 1023 B shows.
        assertEquals("0", SizeFormatter.formatSize(0));
        assertEquals("1023 B", SizeFormatter.formatSize(1023));
        // Units step by 1024 and a whole result drops its decimal: 1024 gives 1 KB, and 1536 /
        // 1024 = 1.5 gives 1.5 KB.
        assertEquals("1 KB", SizeFormatter.formatSize(1024));
        assertEquals("1.5 KB", SizeFormatter.formatSize(1536));
        assertEquals("1 MB", SizeFormatter.formatSize(1048576));
        // 2684354560 / 1024^3 = 2.5, so the gigabyte unit is reached with its one decimal kept.
        assertEquals("2.5 GB", SizeFormatter.formatSize(2684354560L));

        // The short form drops the space, and with false it also drops the unit, leaving only the
        // number.
        assertEquals("0", SizeFormatter.formatSizeShort(0, true));
        assertEquals("1023B", SizeFormatter.formatSizeShort(1023, true));
        assertEquals("1023", SizeFormatter.formatSizeShort(1023, false));
        assertEquals("1.5KB", SizeFormatter.formatSizeShort(1536, true));
        assertEquals("1.5", SizeFormatter.formatSizeShort(1536, false));
        assertEquals("1GB", SizeFormatter.formatSizeShort(1073741824L, true));

        // getSizeUnit names B for zero as well, though formatSize prints zero with no unit.
        assertEquals("B", SizeFormatter.getSizeUnit(0));
        assertEquals("B", SizeFormatter.getSizeUnit(1023));
        assertEquals("KB", SizeFormatter.getSizeUnit(1024));
        assertEquals("MB", SizeFormatter.getSizeUnit(1048576));
        assertEquals("GB", SizeFormatter.getSizeUnit(1073741824L));
    }

    @Test
    public void durationsShowTheirLargestUnit() {
        // Once hours appear, minutes and seconds always follow, even when they are zero: 3725 s is
        // 1 h with 125 s left, so 2 min 5 s.
        assertEquals("1 h 2 min 5 s", TimeFormatter.formatDuration(context(), 3725));
        assertEquals("1 h 0 min 0 s", TimeFormatter.formatDuration(context(), 3600));
        assertEquals("1 h 1 min 0 s", TimeFormatter.formatDuration(context(), 3660));
        // Below an hour the hours part is left out, and below a minute only seconds remain, down
        // to 0 s.
        assertEquals("1 min 1 s", TimeFormatter.formatDuration(context(), 61));
        assertEquals("1 min 0 s", TimeFormatter.formatDuration(context(), 60));
        assertEquals("0 s", TimeFormatter.formatDuration(context(), 0));
    }

    @Test
    public void themeColorsComeFromTheAppTheme() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test expects this colour as the theme's primary colour.
        int primary = Color.parseColor("#00897B");
        assertEquals(primary, ViewUtils.getPrimaryColor(activity));
        float[] hsv = new float[3];
        Color.colorToHSV(primary, hsv);
        // The darker colour keeps hue and saturation and divides the HSV value by 1.2: the largest
        // channel 0x89 = 137 gives V ≈ 0.537, so the darker V is about 0.448.
        hsv[2] = hsv[2] / 1.2f;
        assertEquals(Color.HSVToColor(hsv), ThemeColors.getDarkerPrimaryColor(activity));

        assertTrue(ViewUtils.getButtonBackground(activity) instanceof RippleDrawable);
        assertTrue(ViewUtils.createRippleDrawable(activity, Color.RED, Color.BLUE) instanceof RippleDrawable);
        // Under Robolectric's default device the check reports no navigation bar.
        assertFalse(ViewUtils.hasNavigationBar(activity));

        PowerManager power = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
        // The PowerManager shadow sets what isInteractive answers, so both outcomes of the helper
        // are checked.
        shadowOf(power).setIsInteractive(false);
        assertFalse(ViewUtils.isScreenInteractive(context()));
        shadowOf(power).setIsInteractive(true);
        assertTrue(ViewUtils.isScreenInteractive(context()));
    }

    @Test
    public void permissionsFollowTheSystemSettings() {
        AppOpsManager appOps = (AppOpsManager) context().getSystemService(Context.APP_OPS_SERVICE);
        int uid = context().getApplicationInfo().uid;
        // The usage-stats check follows the app op mode for this app's uid and package: ignored
        // gives false, allowed gives true.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context().getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(PermissionUtils.hasUsageStatsPermission(context()));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context().getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(PermissionUtils.hasUsageStatsPermission(context()));

        String mine = context().getPackageName() + "/" + CleanAccessibilityService.class.getName();
        // The enabled list separates services with a colon and already names ours, yet the check
        // stays false while the accessibility switch is unset.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.example/.Other:" + mine);
        assertFalse(PermissionUtils.isAccessibilityServiceEnabled(context(), CleanAccessibilityService.class));
        Settings.Secure.putInt(context().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // With the switch on and our component in the list, the check passes.
        assertTrue(PermissionUtils.isAccessibilityServiceEnabled(context(), CleanAccessibilityService.class));
        // With the switch still on, a list without our component gives false again, so both
        // settings are needed.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.example/.Other");
        assertFalse(PermissionUtils.isAccessibilityServiceEnabled(context(), CleanAccessibilityService.class));
    }

    @Test
    public void promotionParameterIsNeverDecodedHere() throws Exception {
        try {
            // The call must throw CodebaseException; if it returns, fail ends the test with the
            // message decoded.
            CryptoDialog.decrypt("c29tZXRoaW5n");
            fail("decoded");
        } catch (CodebaseException expected) {
        }
    }

    @Test
    public void configAnswersNullForAKeyNeverSet() {
        // A key that is set answers the white list URI of the app's provider, the same URI
        // TestSupport.WHITE_LIST parses.
        assertEquals("content://com.gn.memorybooster.standalone.provider/white_list",
                AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_WHITE_LIST"));
        // Unset keys give null for strings and 0 for preference longs rather than throwing.
        assertNull(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_UNKNOWN"));
        assertEquals(0, AppConfig.instance.getPreferences().getLong("KEY_NEVER_SET"));
    }
}
