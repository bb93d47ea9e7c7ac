/*
 * Shows a four-digit PIN pad for a device looked up by the "uid" argument, sends the entered code
 * to the camera interface for checking, and locks input after repeated failures. Taps on the
 * 3-column keyboard grid add digits to a shared StringBuilder, which the dot row reads when it
 * binds. The fourth digit triggers a network check and then verifyPassword, whose callback passes
 * the result to handleVerifyResult. The attempt count and lockout start time are saved in
 * PreferenceManager under keys ending with the device name, so onViewCreated must load the device
 * before onResume calls restoreFreezeState. A passed check resets both keys and reports true to
 * the CloseListener.
 */
package com.syvolin.yiplayer.ui

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.http.Response
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.util.ScreenUtils
import com.syvolin.yiplayer.Callback2
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.PlayerHolder
import org.json.JSONObject
import javax.inject.Inject

/**
 * setupViews registers this fragment as the keyboard adapter's item click listener, so key taps
 * arrive in onItemClick.
 */
class PinCodeFragment : BaseUiFragment(), BaseAdapter2.OnLoadMoreListener {

  /**
   * Injected by injectPlaybackPanel in onViewCreated, which runs before loadDevice reads it.
   */
  @Inject
  lateinit var deviceDataSource: DeviceManager
  /**
   * Set in loadDevice; its name is the suffix of every preference key, so nothing may read it
   * before onViewCreated.
   */
  private lateinit var deviceInfo: DeviceInfo2
  private val numberViewType = 0
  private val deleteViewType = 1
  private val emptyViewType = 2
  private var closeListener: CloseListener? = null
  /**
   * Lockout length in minutes, compared against whole elapsed minutes in handleLockout and shown
   * in the tips.
   */
  private val lockMinutes = 30
  /**
   * Starts at 1 when there are no failures; recordFailedInput shows a tip for the current value
   * and then increments it, and the value 5 starts a lockout; the count is saved under
   * "freeze_try_times" plus the device name.
   */
  private var tryCount = 1
  private var vibrator: Vibrator? = null
  /**
   * Played once, since vibrate passes repeat index -1: wait 100 ms, buzz 400, wait 100, buzz 400.
   */
  private val vibratePattern = longArrayOf(100, 400, 100, 400)
  private var fromDoorbell = false

  /**
   * Twelve cells in a 3-span grid: positions 0 to 8 show 1 to 9, 9 is blank, 10 shows 0 and 11
   * deletes.
   */
  private val keyboardAdapter = object : BaseAdapter2(R.layout.item_keyboard_number) {
    override fun getItemViewType(position: Int): Int {
      return when (position) {
        9 -> emptyViewType
        11 -> deleteViewType
        else -> numberViewType
      }
    }

    override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder, position: Int) {
      if (getItemViewType(position) == numberViewType) {
        // For example, position 10 shows "0" and position 4 shows "5".
        if (position == 10) {
          holder.getTextView(R.id.tvNumber).text = "0"
        } else {
          holder.getTextView(R.id.tvNumber).text = (position + 1).toString()
        }
      }
    }

    // Position 9 is an empty cell and position 11 the delete key
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      return when (viewType) {
        emptyViewType -> BaseAdapter2.CommonViewHolder(
          LayoutInflater.from(parent.context)
            .inflate(R.layout.item_keyboard_empty, parent, false)
        )
        deleteViewType -> BaseAdapter2.CommonViewHolder(
          LayoutInflater.from(parent.context)
            .inflate(R.layout.item_keyboard_delete, parent, false)
        )
        else -> super.onCreateViewHolder(parent, viewType)
      }
    }

    override fun getItemCount(): Int {
      return 12
    }
  }

  private val password = StringBuilder()
  private val passwordAdapter = object : BaseAdapter2(R.layout.item_password) {
    override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder, position: Int) {
      val item = holder.getImageView(R.id.item)
      // Dot i is filled when more than i digits have been entered, so two digits fill dots 0 and
      // 1.
      item.isSelected = password.length > position
      // Only the last of the four dots has its right margin set to zero.
      if (position == 3) {
        val params = item.layoutParams as RecyclerView.LayoutParams
        params.rightMargin = 0
      }
    }

    override fun getItemCount(): Int {
      return 4
    }
  }


  /**
   * Called on every resume. A saved start time sends the elapsed milliseconds to handleLockout;
   * otherwise a count of 2 to 5 restores the failure tip, e.g. a count of 3 formats the tip with 2
   * and 3.
   */
  private fun restoreFreezeState() {
    tryCount = PreferenceManager.getInstance()
      .getInt("freeze_try_times" + deviceInfo.getName(), 1)
    val start = PreferenceManager.getInstance()
      .getLong("freeze_time_start" + deviceInfo.getName(), -1L)
    if (start != -1L) {
      val left = System.currentTimeMillis() - start
      handleLockout(left)
    } else if (tryCount < 6 && tryCount != 1) {
      val msg = resources.getString(R.string.pincode_protect_input_times)
      requireView().findViewById<TextView>(R.id.tvTip).text =
        String.format(msg, tryCount - 1, 6 - tryCount)
      requireView().findViewById<TextView>(R.id.tvTip)
        .setTextColor(resources.getColor(R.color.text_error))
    }
  }

  /**
   * A pass clears the lockout keys, resets the counter and closes with true; a failure is handled
   * only while the view still exists.
   */
  private fun handleVerifyResult(pass: Boolean) {
    if (pass) {
      PreferenceManager.getInstance()
        .putLong("freeze_time_start" + deviceInfo.getName(), -1L)
      PreferenceManager.getInstance().putInt("freeze_try_times" + deviceInfo.getName(), 1)
      tryCount = 1
      closeListener?.onClose(true)
    } else if (view != null) {
      vibrate()
      clearPassword()
      recordFailedInput()
    }
  }

  /**
   * Both callback branches dismiss the loading indicator. A transport error clears the digits and
   * shows the network tip without counting an attempt. A JSON reply passes only when "code" equals
   * Response.SuccessCode, and optInt returns 0 when the key is missing.
   */
  private fun verifyPassword(password: String) {
    showLoading()
    val cameraInterface = PlayerHolder.cameraInterface
    cameraInterface.requestJson(
      deviceInfo,
      password,
      object : Callback2<JSONObject> {
        override fun onError(code: Int, msg: String?) {
          dismissLoading()
          if (view == null) return
          vibrate()
          clearPassword()
          requireView().findViewById<TextView>(R.id.tvTip)
            .setTextColor(resources.getColor(R.color.text_error))
          requireView().findViewById<TextView>(R.id.tvTip).setText(R.string.no_wifi_network)
        }

        override fun onSuccess(t: JSONObject) {
          dismissLoading()
          val code = t.optInt("code")
          handleVerifyResult(code == Response.SuccessCode)
        }
      }
    )
  }

  /**
   * On the fifth failure this saves the lockout start, shows the lock tip and hides the keyboard.
   * Earlier failures show the attempts used and the attempts left, e.g. tryCount 2 gives (2, 3).
   */
  private fun recordFailedInput() {
    when {
      tryCount == 5 -> {
        val startTime = System.currentTimeMillis()
        PreferenceManager.getInstance()
          .putLong("freeze_time_start" + deviceInfo.getName(), startTime)
        //tip
        val tipFormat = resources.getString(R.string.pincode_protect_freeze_time)
        requireView().findViewById<TextView>(R.id.tvTip).text = String.format(tipFormat, lockMinutes)
        requireView().findViewById<TextView>(R.id.tvTip)
          .setTextColor(resources.getColor(R.color.text_error))
        clearPassword()
        requireView().findViewById<RecyclerView>(R.id.rvKeyboard).visibility = View.GONE
      }
      tryCount < 5 -> {
        val tipFormat = resources.getString(R.string.pincode_protect_input_times)
        requireView().findViewById<TextView>(R.id.tvTip).text =
          String.format(tipFormat, tryCount, 5 - tryCount)
        requireView().findViewById<TextView>(R.id.tvTip)
          .setTextColor(resources.getColor(R.color.text_error))
      }
    }
    // Incremented after the tip so that the tip shows the count before this failure; after the
    // fifth failure the saved value is 6.
    tryCount++
    PreferenceManager.getInstance()
      .putInt("freeze_try_times" + deviceInfo.getName(), tryCount)
  }

  private fun clearPassword() {
    password.clear()
    passwordAdapter.notifyDataSetChanged()
  }

  /**
   * left is the time in milliseconds since the lockout began, floored to whole minutes. For
   * example, 12.5 minutes gives 12 and a tip of 18 minutes remaining; 30 or more clears both keys
   * instead.
   */
  private fun handleLockout(left: Long) {
    val minute = left / 60000
    when {
      minute >= lockMinutes -> {
        PreferenceManager.getInstance().putLong("freeze_time_start" + deviceInfo.getName(), -1L)
        PreferenceManager.getInstance().putInt("freeze_try_times" + deviceInfo.getName(), 1)
        tryCount = 1
      }
      else -> {
        password.clear()
        passwordAdapter.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.rvKeyboard).visibility = View.GONE
        //tip
        val tipFormat = resources.getString(R.string.pincode_protect_locked)
        requireView().findViewById<TextView>(R.id.tvTip).text =
          String.format(tipFormat, lockMinutes - minute)
        requireView().findViewById<TextView>(R.id.tvTip)
          .setTextColor(resources.getColor(R.color.text_error))
      }
    }
  }

  /**
   * Both the "uid" argument and a matching device are required; the !! operators throw if either
   * is missing.
   */
  private fun loadDevice() {
    val deviceName = arguments!!.getString("uid")!!
    val device = deviceDataSource.findDevice(deviceName)!!
    deviceInfo = device
  }

  private fun setupViews() {
    // The header shows the device's IP.
    requireView().findViewById<TextView>(R.id.tvDeviceName).text = deviceInfo.getIp()
    requireView().findViewById<RecyclerView>(R.id.rvPass).layoutManager =
      LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    requireView().findViewById<RecyclerView>(R.id.rvPass).setHasFixedSize(true)
    requireView().findViewById<RecyclerView>(R.id.rvPass).adapter = passwordAdapter
    // Three columns lay out the twelve keyboard cells as four rows.
    val spanCount = 3
    requireView().findViewById<RecyclerView>(R.id.rvKeyboard).layoutManager =
      GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, false)
    requireView().findViewById<RecyclerView>(R.id.rvKeyboard).setHasFixedSize(true)
    requireView().findViewById<RecyclerView>(R.id.rvKeyboard)
      .addItemDecoration(SpaceItemDecoration())
    requireView().findViewById<RecyclerView>(R.id.rvKeyboard).adapter = keyboardAdapter
    keyboardAdapter.setItemClickListener(this)
    // In doorbell mode the device name is hidden and the dot row is moved below the tip, centered,
    // with a 5dp top margin.
    fromDoorbell = arguments!!.getBoolean(
      "FROM_DOORBELL", false
    )
    if (fromDoorbell) {
      requireView().findViewById<TextView>(R.id.tvDeviceName).visibility = View.GONE
      val layoutParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT
      )
      layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.layout_margin_5dp)
      layoutParams.addRule(RelativeLayout.BELOW, requireView().findViewById<TextView>(R.id.tvTip).id)
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
      requireView().findViewById<RecyclerView>(R.id.rvPass).layoutParams = layoutParams
    }
  }

  inner class SpaceItemDecoration : RecyclerView.ItemDecoration() {
    /**
     * Each side gets 2.5dp, so adjacent cells sit 5dp apart; the context must be attached when
     * this decoration is built in setupViews.
     */
    private val spacing = ScreenUtils.dpToPxInt(2.5f, context!!)
    override fun getItemOffsets(
      outRect: Rect,
      view: View,
      parent: RecyclerView,
      state: RecyclerView.State
    ) {
      outRect.left = spacing
      outRect.top = spacing
      outRect.right = spacing
      outRect.bottom = spacing
    }
  }

  private fun vibrate() {
    if (!isDetached)
      vibrator?.vibrate(vibratePattern, -1)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_pincode, container, false)
  }

  /**
   * A digit cell appends its value until there are four, e.g. position 2 appends "3". The fourth
   * digit first checks the network: when offline, the digits are cleared and the device vibrates
   * without counting an attempt. Otherwise the code is verified only while tryCount is at most 5.
   */
  override fun onItemClick(view: View, position: Int) {
    when (keyboardAdapter.getItemViewType(position)) {
      numberViewType -> {
        if (password.length < 4) {
          password.append(
            if (position != 10) {
              position + 1
            } else {
              0
            }
          )
          passwordAdapter.notifyDataSetChanged()
          if (password.length == 4) {
            if (!helper.isNetworkAvailable()) {
              requireView().findViewById<TextView>(R.id.tvTip).text =
                getString(R.string.no_wifi_network)
              clearPassword()
              vibrate()
              return
            }
            // 检查是否还有尝试次数
            val canTryCount = tryCount <= 5
            if (canTryCount) {
              verifyPassword(password.toString())
            }
          }
        }
      }
      deleteViewType -> {
        // Delete does nothing when no digits have been entered.
        if (password.isNotEmpty()) {
          password.deleteCharAt(password.length - 1)
          passwordAdapter.notifyDataSetChanged()
        }
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Runs on each resume, so the lockout time is checked again when the user comes back.
    restoreFreezeState()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Injection must come before loadDevice, which uses deviceDataSource.
    PlayerHolder.playerComponent.injectPlaybackPanel(this)
    vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    loadDevice()
    setupViews()
  }

  /**
   * The listener is called only from handleVerifyResult, and only after a passed check.
   */
  fun setCloseListener(closeListener: CloseListener) {
    this.closeListener = closeListener
  }

  interface CloseListener {
    fun onClose(pass: Boolean)
  }
}
