/*
 * Gates location access: if neither GPS nor network location is on, it asks the user to open
 * location settings. Otherwise it requests coarse and fine location permission through
 * PermissionHelper, and the results go to the caller's listener. It is shared through one
 * instance.
 */
package com.syvolin.cloud.e911.location

import android.Manifest
import android.content.Context
import android.location.LocationManager

import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.util.permission.PermissionHelper
import com.syvolin.base.util.permission.PermissionListener
import com.syvolin.cloud.R

class LocationPermissionHelper private constructor() {
    fun ensureLocationPermission(
        baseActivity: BaseActivity,
        permissionRequestListener: PermissionListener
    ): Boolean {
        val locationManager =
            baseActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsProviderEnable = locationManager
            .isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // With both providers off, no permission request is made. The dialog's confirm button
        // opens settings, and nothing here retries after the user returns.
        if (!gpsProviderEnable) {
            //enable location services.
            baseActivity.helper.showMessageDialog(
                R.string.location_request,
                R.string.system_cancel,
                R.string.system_confirm,
                SettingsDialogListener(baseActivity)
            )
        } else {
            //验证定位权限，先检测权限是否允许
            PermissionHelper.forActivity(baseActivity).requestPermissions(
                baseActivity, 110, permissionRequestListener,
                *locationPermissions
            )
        }
        // True only means a location provider is on. Permission results arrive later through
        // permissionRequestListener, so true does not mean permission was granted.
        return gpsProviderEnable
    }

    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    companion object {
        // @JvmField exposes instance to Java callers as a static field.
        @JvmField
        val instance: LocationPermissionHelper = Holder.holder
    }

    // lazily created single instance
    private object Holder {
        val holder = LocationPermissionHelper()
    }
}
