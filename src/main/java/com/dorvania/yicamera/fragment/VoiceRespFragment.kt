/*
 * Lists saved voices for one device, and tapping a voice sends a command that makes the doorbell
 * play it as its response. newInstance stores the device uid in the arguments. onCreate resolves
 * the device and camera from the uid and builds the adapter before any view exists. onViewCreated
 * attaches that same adapter to the list, and onResume reloads the voices each time, so changes
 * made in VoiceActivity show on return.
 */
package com.dorvania.yicamera.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.base.CameraManagerProxy
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.soundfile.SimpleRecyclerAdapter2
import com.dorvania.yicamera.soundfile.Voice
import com.dorvania.yicamera.soundfile.VoiceActivity
import com.dorvania.yicamera.soundfile.VoiceManager
import com.tutk.IOTC.AVIOCTRLDEFs
import com.uber.autodispose.AutoDispose
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.CameraCommandHelper
import io.reactivex.android.schedulers.AndroidSchedulers

class VoiceRespFragment : BaseUiFragment() {

    lateinit var adapter: SimpleRecyclerAdapter2<VoiceViewHolder, Voice>
    lateinit var uid: String
    lateinit var antsCamera: AntsCamera
    lateinit var voiceManager: VoiceManager

    companion object {
        /**
         * The only argument expected is "uid", which onCreate reads back.
         */
        fun newInstance(uid: String) = VoiceRespFragment().apply {
            arguments = Bundle().apply {
                putString("uid", uid)
            }
        }
    }

    /**
     * The tapped view is ignored. Its parameter only lets the method be passed as a click
     * listener.
     */
    private fun openVoiceList(v: View) {
        val intent = Intent(
            getContext(),
            VoiceActivity::class.java
        )

        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "uid" becomes an empty string. The device lookup on the next line then has to
        // find a match, or the !! throws.
        uid = arguments!!.getString(
            "uid",
            ""
        )
        val baseDevice = DeviceManager.getDeviceManager().getDeviceByUid(uid)!!

        antsCamera = CameraManagerProxy.getCamera(baseDevice.toP2PDevice())
        val usr = UserManager.getInstance().getUserInfo().account

        voiceManager = VoiceManager(usr)

        adapter = object :
            SimpleRecyclerAdapter2<VoiceViewHolder, Voice>(
                getContext(),
                mutableListOf(),
                R.layout.item_voice_resp
            ) {
            // The listener is replaced on every bind so that a recycled holder acts on the voice
            // it currently shows.
            override fun bindView(
                holder: VoiceViewHolder?,
                voice: Voice?
            ) {
                // Tapping an item makes the doorbell play this voice as its response
                holder?.itemView?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Loading is dismissed in both onResult and onError, so a failed command
                        // does not leave the indicator showing.
                        showLoading()
                        antsCamera.commandHelper.setDoorbellVoiceResp(
                            AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPlayVoiceResp(
                                voice!!.id.toString()
                            ),
                            object :
                                CameraCommandHelper.OnCommandResponse<String> {
                                override fun onResult(result: String) {
                                    dismissLoading()
                                }

                                override fun onError(error: Int) {
                                    dismissLoading()
                                }

                            }
                        )

                    }
                })
                holder?.bindVoice(voice)
            }

            override fun buildViewHolder(view: View): VoiceViewHolder {
                return VoiceViewHolder(
                    view
                )
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_voice_resp_list,
            container, false
        )
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume. On success the whole list is replaced with the fetched voices,
        // then the rows are redrawn.
        voiceManager.getVoiceList(true).observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ voices ->
                adapter.setData(voices!!.toMutableList())
                adapter.notifyDataSetChanged()
            }, {
                // If the fetch fails, the rows already shown stay as they are.
            })
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.toVoiceList).setOnClickListener(::openVoiceList)

        // The adapter built in onCreate is attached to each new view, so it keeps its data when
        // the view is recreated.
        requireView().findViewById<RecyclerView>(R.id.voiceRespList).setAdapter(adapter)

        requireView().findViewById<RecyclerView>(R.id.voiceRespList).layoutManager =
            LinearLayoutManager(getContext())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class VoiceViewHolder : RecyclerView.ViewHolder {

        /**
         * Looked up once per holder in the constructor rather than on every bind.
         */
        private val nameView: TextView

        constructor(itemView: View) : super(itemView) {
            nameView = itemView.findViewById(R.id.voiceRespName)
        }

        fun bindVoice(voice: Voice?) {
            // A null voice leaves the row with no name.
            nameView.text = voice?.name
        }
    }
}
