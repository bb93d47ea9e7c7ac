/*
 * Injection contract for the emergency-address code. Each e911 activity, the dialog fragment and
 * E911Manager get their dependencies through a separate inject method. A component is made by
 * passing the app component to the nested factory.
 */
package com.syvolin.cloud.e911

import com.syvolin.base.di.AppComponent
import com.syvolin.cloud.e911.activity.EmergencyResponseActivity
import com.syvolin.cloud.e911.activity.EnterAddressActivity
import com.syvolin.cloud.e911.activity.MoreInformationActivity
import com.syvolin.cloud.e911.activity.SelectDeviceActivity
import com.syvolin.cloud.e911.activity.SelectLocationActivity
import com.syvolin.cloud.e911.dialog.E911DialogFragment

interface EmergencyComponent {
    fun injectSelectLocation(selectLocationActivity: SelectLocationActivity)
    fun injectSelectDevice(selectDeviceActivity: SelectDeviceActivity)
    fun injectMoreInformation(moreInformationActivity: MoreInformationActivity)
    fun injectEnterAddress(enterAddressActivity: EnterAddressActivity)
    /**
     * Takes E911Manager, although the method is named for a fragment.
     */
    fun injectFragment(e911Manager: E911Manager)
    fun injectEmergencyResponse(emergencyResponseActivity: EmergencyResponseActivity)
    fun injectHelper(helper: E911DialogFragment)

    interface EmergencyComponentFactory {
        fun create(appComponent: AppComponent): EmergencyComponent
    }
}
