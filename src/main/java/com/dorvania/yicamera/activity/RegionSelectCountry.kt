/*
 * Lists the three server regions and, after the user confirms, switches the app to the chosen one.
 * detectSelectedRegion marks the current region from RegionManager, and RegionAdapter draws the
 * names with a check mark on that row. onRegionClicked asks for confirmation, then logs out,
 * stores the new default server and restarts at the login screen.
 */
package com.dorvania.yicamera.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.login.LoginPlatformActivity
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.config.RegionManager
import com.dorvania.yicamera.util.ScreenUtils
import com.dorvania.yicamera.view.DividerDecoration
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.PreferenceManager
import kotlinx.android.synthetic.main.activity_region_selection.*

class RegionSelectCountry : SimpleBarRootActivity() {
    // Display names in index order 0 US, 1 EU, 2 Asia; onRegionClicked and detectSelectedRegion
    // rely on this same order.
    private val regions = ArrayList<String>(3)

    // Row that shows the check mark; only detectSelectedRegion sets it.
    private var selectedIndex = 0

    inner class RegionAdapter : BaseAdapter2(R.layout.item_region_select) {
        override fun getItemCount(): Int = regions.size

        override fun onBindViewData(holder: CommonViewHolder?, position: Int) {
            holder!!.getTextView(R.id.tvRegion).text = regions[position]
            // Only the selected row shows its select icon.
            holder.getView<View>(R.id.ivSelect).visibility = if (selectedIndex == position) View.VISIBLE else View.GONE
        }
    }

    private fun onRegionClicked(view: View, position: Int) {
        // Tapping the region that is already selected does nothing.
        if (selectedIndex == position) return
        helper.showConfirmDialog(getString(R.string.account_hint_changeServer),
                getString(R.string.cancel),
                getString(R.string.ok),
                object : OnDialogButtonClickListener {
                    override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {
                        dialog?.dismiss()
                    }

                    override fun onDialogRightBtnClick(dialog: SimpleDialog?) {
                        dialog?.dismiss()
                        // The user is logged out before the server changes and is sent to login
                        // afterwards.
                        UserManager.getInstance().logout(applicationContext)
                        // Records that the server was picked by hand.
                        PreferenceManager.getInstance().putBoolean("ManualChangeServer", true)
                        // Position maps to a server name in the order of regions; any other
                        // position leaves defaultServer unchanged.
                        when (position) {
                            0 -> RegionManager.defaultServer = "USA"
                            1 -> RegionManager.defaultServer = "EU"
                            2 -> RegionManager.defaultServer = "SEA"
                        }
                        RegionManager.isInitialized = true
                        // Chooses the login screen from RegionManager.isChina() after the change.
                        val intent = Intent(this@RegionSelectCountry, if (RegionManager.isChina()) {
                            LoginPlatformActivity::class.java
                        } else {
                            LoginPlatformInternationalActivity::class.java
                        })
                        // CLEAR_TASK together with NEW_TASK drops the whole back stack, so the
                        // login screen becomes the only activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        finish()
                    }
                })
    }

    // Any region that is neither USA nor Europe selects index 2, the Asia row.
    private fun detectSelectedRegion() {
        if (RegionManager.isUsa()) {
            selectedIndex = 0
        } else if (RegionManager.isEurope()) {
            selectedIndex = 1
        } else {
            selectedIndex = 2
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_region_selection)
        setTitle(getString(R.string.account_region_selection))
        // Added in the index order that onRegionClicked maps to servers.
        regions.add(getString(R.string.account_region_us))
        regions.add(getString(R.string.account_region_eu))
        regions.add(getString(R.string.account_region_aisa))

        // Runs before the adapter is attached so the first draw already shows the mark.
        detectSelectedRegion()

        val layoutManager = LinearLayoutManager(this)
        val adapter = RegionAdapter()

        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerDecoration(ScreenUtils.dpToPx(0.5f), resources.getColor(R.color.gray_bg)))

        adapter.setItemClickListener { view, position -> onRegionClicked(view, position) }
    }
}
