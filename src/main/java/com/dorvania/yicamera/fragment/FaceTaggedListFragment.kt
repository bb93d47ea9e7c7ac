/*
 * Lists a device's face tags fetched through FaceTagManager, with a name search box that filters
 * them. faceTags holds the full result and filteredTags the shown subset, and the adapter reads
 * only filteredTags. The listener is registered in onViewCreated before loadFaceTags starts the
 * remote fetch, and removed in onDestroyView. The hosting activity must be a BaseActivity, because
 * the loading indicator is shown and dismissed through it.
 */
package com.dorvania.yicamera.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.alertsupport.PictureLoader
import com.dorvania.yicamera.facetag.FaceImage
import com.dorvania.yicamera.facetag.FaceTag
import com.dorvania.yicamera.facetag.FaceTagCallback
import com.dorvania.yicamera.facetag.FaceTagManager
import com.dorvania.yicamera.facetag.FaceTagPayload
import com.dorvania.yicamera.facetag.view.FaceTagActivity
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.log.AntsLog

class FaceTaggedListFragment : BaseUiFragment(), View.OnClickListener {

    private var uid: String? = null

    private val TAG = "FaceTaggedListFragment"

    override fun onClick(v: View?) {

    }

    private var faceTags = ArrayList<FaceTag>()

    private var filteredTags = ArrayList<FaceTag>()

    /**
     * Only tag lists are handled. Each delivery replaces both lists with the new tags, which
     * resets the shown subset to all tags whatever the search box holds.
     */
    private val faceTagListener = object : FaceTagCallback {
        override fun onFaceTags(faceTagList: List<FaceTag>) {
            if (activity != null) {
                (activity as BaseActivity).dismissLoading()
            }
            faceTags.clear()
            filteredTags.clear()
            faceTags.addAll(faceTagList)
            filteredTags.addAll(faceTagList)
            // view!! relies on this listener being removed in onDestroyView, which ends deliveries
            // once the view is torn down.
            view!!.findViewById<RecyclerView>(R.id.faceRv).adapter?.notifyDataSetChanged()
        }

        override fun onFaceTagPayloads(faceTagPayloadList: List<FaceTagPayload>?) {

        }

        override fun onFaceImages(faceImageList: List<FaceImage>) {

        }

    }

    /**
     * Clears both lists and shows loading before the fetch. The tags arrive through
     * faceTagListener, not as a return value.
     */
    fun loadFaceTags() {
        faceTags.clear()
        filteredTags.clear()
        if (activity != null) {
            (activity as BaseActivity).showLoading()
        }
        FaceTagManager.getInstance().fetchFaceTagsFromRemote(uid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uid = arguments?.getString("uid")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_face_tagged_list, null)

    }

    inner class FaceTagAdapter : BaseAdapter2(R.layout.fragment_face_tagged_list_item) {
        override fun getItemCount(): Int {
            return filteredTags.size
        }

        override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder?, position: Int) {
            AntsLog.d(TAG, "-----faces[p1].faceurl = ${filteredTags[position].faceurl}")
            // Each row loads the tag's face picture from faceurl with facepwd into the path from
            // generateLocalPath, using ic_user_def as the placeholder.
            PictureLoader(false).loadImage(context, filteredTags[position].faceurl, filteredTags[position].facepwd, filteredTags[position].generateLocalPath(), holder?.getImageView(R.id.ivFace), R.drawable.ic_user_def, null)
            holder?.getTextView(R.id.tvName)?.text = filteredTags[position].facename
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        FaceTagManager.getInstance().removeListener(faceTagListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val etName = view.findViewById<EditText>(R.id.etName)
        etName.visibility = View.VISIBLE
        etName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                AntsLog.d(TAG, "--------------------" + s?.toString())
                val keyWord = s?.toString()
                filteredTags.clear()
                if (!TextUtils.isEmpty(keyWord)) {
                    // Matching is a case-insensitive substring test: the keyword an keeps Anna and
                    // Dan. Empty text restores every tag.
                    filteredTags.addAll(faceTags.filter { it.facename.contains(keyWord!!, true) })
                } else {
                    filteredTags.addAll(faceTags)
                }
                view.findViewById<RecyclerView>(R.id.faceRv).adapter?.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        view.findViewById<RecyclerView>(R.id.faceRv).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.faceRv).adapter = FaceTagAdapter().apply {
            // The tag is taken from filteredTags, so pos matches the shown row. The activity, not
            // this fragment, starts FaceTagActivity with request code 10003 and so receives the
            // result.
            setItemClickListener { holder, pos ->
                val intent = Intent(activity, FaceTagActivity::class.java)
                intent.putExtra("key_face_tag", this@FaceTaggedListFragment.filteredTags[pos])
                intent.putExtra("uid", uid)
                activity?.startActivityForResult(intent, 10003)
            }
        }
        FaceTagManager.getInstance().addListener(faceTagListener)
        loadFaceTags()
    }
}
