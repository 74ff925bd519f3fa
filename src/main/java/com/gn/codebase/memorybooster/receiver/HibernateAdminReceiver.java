/*
 * Lets the app lock the screen as a device admin. Both static helpers build the same ComponentName
 * for this receiver and ask DevicePolicyManager whether it is an active admin, and lockScreen
 * calls lockNow only when it is. onDisableRequested supplies the warning string the system shows
 * when the user asks to remove this admin.
 */
package com.gn.codebase.memorybooster.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.gn.codebase.memorybooster.R;

public class HibernateAdminReceiver extends DeviceAdminReceiver {
    public static void lockScreen(Context context) {
        final DevicePolicyManager devicePolicyManager = getDevicePolicyManager(context);
        ComponentName componentName = new ComponentName(context, HibernateAdminReceiver.class);
        if (devicePolicyManager.isAdminActive(componentName)) {
            try {
                // Any Throwable from lockNow is swallowed, so a caller gets no sign that the lock
                // failed.
                devicePolicyManager.lockNow();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Reports only whether this receiver is an active admin; a caller must check it before relying
     * on lockScreen.
     */
    public static boolean isAdminActive(Context context) {
        final DevicePolicyManager devicePolicyManager = getDevicePolicyManager(context);
        ComponentName componentName = new ComponentName(context, HibernateAdminReceiver.class);
        return devicePolicyManager.isAdminActive(componentName);
    }

    private static DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.hibernate_automation_admin_disable);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        // Called when the app is disabled under this admin.
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        // Called when the app is made the device admin.
    }
}
