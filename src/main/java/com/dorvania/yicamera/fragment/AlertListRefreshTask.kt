/*
 * Posts back to the UI thread to finish whichever refresh of the alert list the fragment has
 * flagged, so it can run from any thread. Each of the header, footer and date-selection flags is
 * checked on its own. Each set flag is cleared, and the header or footer spinner is completed. The
 * list then scrolls to its first item.
 */
package com.dorvania.yicamera.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.syvolin.base.view.AlertPullToRefresh

class AlertListRefreshTask(private val fragment: NewAlertFragment) : Runnable {

    override fun run() {
        fragment.postToUiThread(Runnable { this.refreshAlertList() })
    }

    private fun refreshAlertList() {
        // Relies on the fragment's view still existing when the posted runnable runs, since every
        // branch uses view!!.
        if (fragment.isHeaderRefreshing) {
            (fragment.view!!.findViewById<View>(R.id.alertPullToRefresh) as AlertPullToRefresh).onHeaderRefreshComplete()
            // Clearing the flag keeps a later run from completing the same refresh again.
            fragment.isHeaderRefreshing = false
            val manager = fragment.view!!.findViewById<RecyclerView>(R.id.cameraAlertList).layoutManager
            manager!!.scrollToPosition(0)
        }
        if (fragment.isFooterRefreshing) {
            (fragment.view!!.findViewById<View>(R.id.alertPullToRefresh) as AlertPullToRefresh).onFooterRefreshComplete()
            fragment.isFooterRefreshing = false
            val manager = fragment.view!!.findViewById<RecyclerView>(R.id.cameraAlertList).layoutManager
            manager!!.scrollToPosition(0)
        }
        if (fragment.isDateSelected) {
            fragment.isDateSelected = false
            val manager = fragment.view!!.findViewById<RecyclerView>(R.id.cameraAlertList).layoutManager
            manager!!.scrollToPosition(0)
        }
    }
}
