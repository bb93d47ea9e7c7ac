/*
 * Keeps one manager per user and offers two static entry points that begin activating the baby
 * service. When no baby-device uid is available, they show a fixed-size, centred dialog whose OK
 * button only closes it. When a uid is available, they pass it and a nickname to CloudManager's
 * nickname page. The DeviceManager overload takes the uid from BabyInfoManager's service status
 * and the nickname from the matching device, then falls back to the string overload with empty
 * values.
 */
package com.syvolin.babycam

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.util.ScreenUtils
import com.syvolin.cloud.newCloud.download.CloudManager

/**
 * The constructor is private, so instances come only from instance(), where userId is the cache
 * key.
 */
class BabyServiceManager private constructor(private var userId: String) {
    private var serviceState: BabyServiceStatus? = null
    /**
     * Three lifecycle values; both state and ServiceInfo.state default to ACTIVE.
     */
    enum class ServiceState{
        NON_ACTIVE,
        ACTIVE,
        EXPIRED
    }
    private var state = ServiceState.ACTIVE

  /**
   * As an inner class, each ServiceInfo belongs to one BabyServiceManager; every numeric field
   * defaults to 0.
   */
  inner class ServiceInfo(
            var state: ServiceState = ServiceState.ACTIVE,
            var expirenceTime: Long = 0,
            var startTime: Long = 0,
            var expiredTime: Long = 0,
            var totalVolume: Long = 0,
            var usedVolume: Long = 0

    )

    companion object {
        private var INSTANCE: BabyServiceManager? = null

        /**
         * Returns the cached manager only when its userId equals the argument; any other id
         * replaces it. So instance("a"), then instance("b"), then instance("a") builds three
         * objects.
         */
        fun instance(userid: String): BabyServiceManager {
            INSTANCE?.let {
                if (it.userId.equals(userid))
                    return it
            }
            val instance = BabyServiceManager(userid)
            INSTANCE = instance
            return instance

        }

        @JvmStatic
        fun activeService(context: Context, deviceManager: DeviceManager) {
            val babyInfoManager = BabyInfoManager.instance()
            val service = babyInfoManager?.babyServiceStatus
            val uidlist =   service?.uids
            // Only the first uid is used; a null status, a null list or an empty list gives "",
            // which selects the dialog branch.
            val uid =  if (uidlist != null && uidlist.size >0) uidlist.get(0)  else ""
            if (TextUtils.isEmpty(uid) ) {
                val dialog = Dialog(context)
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.dialog_baby_service_nobabydevice, null)
                dialog.setContentView(view)
                val btnStart = view.findViewById<TextView>(R.id.ok)
                btnStart.setOnClickListener({ dialog.dismiss() })
                val window = dialog.getWindow()
                val params = window?.getAttributes()
                params?.gravity = Gravity.CENTER
                // The 259 by 361 size is given in dp and converted through dpToPxInt with this
                // context before it is set on the window.
                params?.width = ScreenUtils.helper.dpToPxInt(259f, context)
                params?.height = ScreenUtils.helper.dpToPxInt(361f, context)
                window?.setAttributes(params)
                window?.setBackgroundDrawableResource(R.drawable.bg_corner8_ffffffff)
                dialog.show()
            } else {
                // Requires deviceManager to know this uid; if the device is missing, the
                // no-device dialog is shown.
                val device = deviceManager.findDevice(uid)
                if (device == null) {
                    activeService(context, "", "")
                    return
                }
                val nickname = device.nickName
                CloudManager.getInstance().openNickNamePage(uid,nickname)

            }

        }

        @JvmStatic
        fun activeService(context: Context, firstbabyDeviceUid: String, nickname:String) {

            if (TextUtils.isEmpty(firstbabyDeviceUid))  {
                val dialog = Dialog(context)
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.dialog_baby_service_nobabydevice, null)
                dialog.setContentView(view)
                val btnStart = view.findViewById<TextView>(R.id.ok)
                btnStart.setOnClickListener({ dialog.dismiss() })
                val window = dialog.getWindow()
                val params = window?.getAttributes()
                params?.gravity = Gravity.CENTER
                params?.width = ScreenUtils.helper.dpToPxInt(259f, context)
                params?.height = ScreenUtils.helper.dpToPxInt(361f, context)
                window?.setAttributes(params)
                window?.setBackgroundDrawableResource(R.drawable.bg_corner8_ffffffff)
                dialog.show()
            } else {
                CloudManager.getInstance().openNickNamePage(firstbabyDeviceUid,nickname)

            }

        }
    }
}
