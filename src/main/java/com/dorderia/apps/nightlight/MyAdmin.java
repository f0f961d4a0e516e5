package com.dorderia.apps.nightlight;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin receiver; while it is an active admin, MainActivity locks the screen when the timer
 * ends (policy in res/xml/device_admin.xml).
 */
public class MyAdmin extends DeviceAdminReceiver {
}
