package com.syvolin.devicefunction.directionctrl

import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.ScreenUtils
import com.syvolin.base.view.zjSwitch
import com.syvolin.devicefunction.R

class PTZControlFragment {

    private class ItemClickListener(
        private val adapter: PresetAdapter,
        private val fragment: PTZControlFragment
    ) : BaseAdapter2.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            // In edit mode a tap toggles isDelete and keeps selectedPresets in step with it.
            // Otherwise the camera is asked to call that preset's presetIndex.
            val item = fragment.mList[position]
            if (fragment.isPresetEditMode) {
                item.isDelete = !item.isDelete
                if (item.isDelete) {
                    fragment.selectedPresets.add(item)
                } else {
                    fragment.selectedPresets.remove(item)
                }
                // Only the tapped row is rebound, which is enough to refresh its selection mark.
                adapter.notifyItemChanged(position)
            } else {
                fragment.antsCamera?.commandHelper?.callUserPtzPreset(fragment.mList[position].presetIndex)
            }
        }
    }

    private class ItemLongClickListener(
        private val adapter: PresetAdapter,
        private val fragment: PTZControlFragment
    ) : BaseAdapter2.OnItemLongClickListener {
        override fun onItemLongClick(view: View, position: Int) {
            // The null check on pendingAction keeps repeated long presses from stacking a second
            // dialog.
            if (!fragment.isPresetEditMode) {
                fragment.isPresetEditMode = true
                if (fragment.pendingAction == null) {
                    fragment.pendingAction = PresetFunDialogFragment().apply {
                        setCallback(object : PresetFunDialogFragment.PresetFunCallback {
                            override fun onSelectAllClick() {
                                fragment.selectAllPresets()
                            }

                            override fun onCancelClick() {
                                fragment.clearPresetSelection()
                                // Clearing pendingAction lets a later long press open a fresh
                                // dialog.
                                fragment.pendingAction = null
                            }

                            override fun onDeleteClick() {
                                onDeleteClick()
                            }
                        })
                    }
                    fragment.pendingAction?.show(fragment.childFragmentManager)
                }
            }
            // Every row is rebound because each row's edit icon depends on isPresetEditMode.
            adapter.notifyDataSetChanged()
        }

    }

    class PresetAdapter(
        fragment: PTZControlFragment,
        layoutResId: Int
    ) : BaseAdapter2(layoutResId) {
        private val fragment: PTZControlFragment = fragment
        override fun getItemCount(): Int = fragment.mList.size

        override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder, position: Int) {
            val item = fragment.mList[position]
            val layoutParams: ViewGroup.LayoutParams =
                holder.getImageView(R.id.presetImage).layoutParams
            // Two columns with three gaps. For example, with a 1080 px short side and a 60 px gap:
            // (1080 − 180) / 2 = 450 px wide. The height is then 450 * 9 / 16 = 253 px, with
            // integer division.
            layoutParams.width =
                (ScreenUtils.getScreenShortSide(fragment.activity!!) -
                        fragment.activity!!.resources.getDimensionPixelSize(R.dimen.height_20dp) * 3) / 2
            layoutParams.height = layoutParams.width * 9 / 16
            holder.getImageView(R.id.presetImage).layoutParams = layoutParams
            Glide.with(fragment)
                .s(item.filePath)
                .S0(0.5f)
                .a(
                    RequestOptions().f0(R.drawable.img_camera_pic_def)
                        .c()
                )
                .I0(holder.getImageView(R.id.presetImage))
            // Both branches set visibility and isSelected, because a recycled holder may still
            // carry the state of another row.
            if (fragment.isPresetEditMode) {
                holder.getImageView(R.id.editImage).visibility = View.VISIBLE
                holder.getImageView(R.id.editImage).isSelected = item.isDelete
            } else {
                holder.getImageView(R.id.editImage).visibility = View.GONE
                holder.getImageView(R.id.editImage).isSelected = false
            }
        }
    }


    class DialogClickListener(private val switchView: zjSwitch) : OnDialogButtonClickListener {
        override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
        }

        /**
         * Only the right button flips the switch. The left button leaves it as it is.
         */
        override fun onDialogRightBtnClick(dialog: SimpleDialog) {
            switchView.setChecked(!switchView.isChecked())
        }

    }
}
