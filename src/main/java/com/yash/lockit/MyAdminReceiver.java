/*
 * Device-admin receiver that HomePreference names when requesting and revoking admin rights.
 */
package com.yash.lockit;

import android.app.admin.DeviceAdminReceiver;

public class MyAdminReceiver extends DeviceAdminReceiver {

}
