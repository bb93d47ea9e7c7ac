/*
 * Hosts a CloudManageFragment across the whole window and passes new intents and activity results
 * on to it. A true NEW_PAYMENT extra, in onCreate or in a new intent, turns on the fragment's
 * service switch, and each new intent also reloads its data.
 */
package com.syvolin.cloud.newCloud.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentTransaction
import com.alibaba.android.arouter.facade.annotation.Route
import com.syvolin.base.log.AppLog
import com.syvolin.base.ui.BaseActivity
import com.syvolin.cloud.R

@Route(path = "/cloud/management")
class CloudManagementActivity : BaseActivity() {

  lateinit var cloudManageFragment: CloudManageFragment

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.cl_activity_cloud_my)
    cloudManageFragment = CloudManageFragment()
    val newPayment = intent.getBooleanExtra("NEW_PAYMENT", false)
    if(newPayment){
      AppLog.error("payment oncreate set jump new")
      // Set before the transaction commits, so the fragment has the flag before it is attached.
      cloudManageFragment.setServiceSwitch(true)
    }
    val beginTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
    // Puts the fragment in the window's root content container rather than in a view of the layout
    // set above.
    beginTransaction.replace(android.R.id.content, cloudManageFragment)
    beginTransaction.commit()
  }


  /**
   * Reloads the fragment's data on every new intent; the switch changes only when NEW_PAYMENT is
   * true.
   */
  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    if (cloudManageFragment != null) {
      if(intent!=null){
        val newPayment = intent.getBooleanExtra("NEW_PAYMENT", false)
        if(newPayment){
          AppLog.error("payment onnewintent set jump new")
          cloudManageFragment.setServiceSwitch(true)
        }
      }
      cloudManageFragment.reloadData()
    }
  }


  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (cloudManageFragment != null) {
      // Results are forwarded so the fragment can handle requests it started.
      cloudManageFragment.onActivityResult(requestCode, resultCode, data)
    }
  }

}
