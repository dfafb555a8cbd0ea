/*
 * Two checks over the DevicePolicyManager's active admins. One is true when any admin is a device
 * owner or a profile owner; the other is true only for a profile owner that is not also the device
 * owner. Both return false when the service or the admin list is missing.
 */
package com.dalronia.mapp.device;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public final class ManagedDeviceCheck {

	/**
	 * True when a device owner or profile owner (an MDM/EMM) administers the device or this
	 * profile.
	 */
	public static boolean isManagedDevice(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// getActiveAdmins returns null when no admin is active, which leads to false.
		List<ComponentName> admins = dpm == null ? null : dpm.getActiveAdmins();
		if (admins != null) {
			for (ComponentName admin : admins) {
				// Only an owner counts; an ordinary device admin app in the list does not make the
				// device managed.
				if (dpm.isDeviceOwnerApp(admin.getPackageName()) || dpm.isProfileOwnerApp(admin.getPackageName()))
					return true;
			}
		}
		return false;
	}

	/**
	 * True when the app runs in a work profile: an MDM/EMM owns this profile but not the device.
	 */
	public static boolean isWorkProfile(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> admins = dpm == null ? null : dpm.getActiveAdmins();
		if (admins != null) {
			for (ComponentName admin : admins) {
				// An admin that owns the device as well is excluded, leaving only admins that own
				// just this profile.
				if (dpm.isProfileOwnerApp(admin.getPackageName()) && !dpm.isDeviceOwnerApp(admin.getPackageName()))
					return true;
			}
		}
		return false;
	}
}
