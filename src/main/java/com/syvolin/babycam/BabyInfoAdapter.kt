/*
 * Shows a list of BabyInfo rows where at most one row can be checked, and babies already in the
 * bound list are shown masked with a status label instead of a check box. setData swaps the list
 * and redraws everything, while setBindedBabies only stores its list, so it takes effect at the
 * next bind (for example when set before setData). Tapping a row's check box toggles it, records
 * the position through setSelectedItem and reports the chosen BabyInfo, or null on uncheck, to
 * onRelationListener.
 */
package com.syvolin.babycam

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BabyInfoAdapter
    : RecyclerView.Adapter<BabyInfoAdapter.BabyInfoHolder>() {

    // Receives the baby picked by the check box, or null when the check is cleared.
    interface OnRelationListener {
        fun onRelation(babyInfo: BabyInfo?)
    }

    // Compared against each row with ArrayList.contains, so a match depends on BabyInfo's equals;
    // null means no row is masked.
    private var bindedBabies: ArrayList<BabyInfo>? = null

    var onRelationListener: OnRelationListener? = null

    private var infos: ArrayList<BabyInfo>? = null

    // Position of the checked row; -1 means nothing is checked.
    private var selectedItem = -1

    var mItemClickListener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        return infos?.size ?: 0
    }

    val selectedItemPos: Int
        get() = selectedItem

    // Returns null when no list is set or the stored position is out of range, e.g. selectedItem 3
    // with three items gives null.
    fun getSelectedItem(): BabyInfo? {
        val infos = this.infos ?: return null
        return if (selectedItem < 0 || infos.size <= selectedItem) null else infos[selectedItem]
    }

    fun setBindedBabies(bindedBabies: ArrayList<BabyInfo>?) {
        this.bindedBabies = bindedBabies
    }

    fun setData(infos: ArrayList<BabyInfo>?) {
        this.infos = infos
        notifyDataSetChanged()
    }

    // Only the previously checked row is redrawn, which clears its check; the tapped row has
    // already flipped its own check image in onClick.
    fun setSelectedItem(selectedItem: Int) {
        val preSelectedItem = this.selectedItem
        this.selectedItem = selectedItem
        if (preSelectedItem >= 0) {
            notifyItemChanged(preSelectedItem)
        }
    }

    // Uses infos!! because the adapter only binds positions below getItemCount, which is 0 when
    // infos is null.
    override fun onBindViewHolder(holder: BabyInfoHolder, position: Int) {
        // babies that are already bound are shown masked and without the check box
        val isBinded = (bindedBabies != null && infos!![position] != null
                && bindedBabies!!.contains(infos!![position]))
        holder.bindData(infos!![position], position == selectedItem, position, isBinded)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BabyInfoHolder {
        return BabyInfoHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_baby_info_list_item, parent, false))
    }

    inner class BabyInfoHolder
    internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val icIcon: ImageView
        private val tvBabyNick: TextView
        private val tvBabyGender: TextView
        private val tvBabyBirthday: TextView
        private val icChecked: ImageView
        private val statusBinded: TextView
        private val mask: View
        // Adapter position from the last bind, used by onClick to record the selection.
        private var index = -1

        init {
            icIcon = itemView.findViewById<View>(R.id.icIcon) as ImageView
            tvBabyNick = itemView.findViewById<View>(R.id.tvBabyNick) as TextView
            tvBabyGender = itemView.findViewById<View>(R.id.tvBabyGender) as TextView
            tvBabyBirthday = itemView.findViewById<View>(R.id.tvBabyBirthday) as TextView
            icChecked = itemView.findViewById<View>(R.id.checked) as ImageView
            statusBinded = itemView.findViewById<View>(R.id.statusBinded) as TextView
            mask = itemView.findViewById(R.id.mask)
            icChecked.setOnClickListener(this)
        }

        fun bindData(babyInfo: BabyInfo, isSelected: Boolean, index: Int, isBinded: Boolean) {
            this.index = index
            // The tag carries the bound BabyInfo so onClick can report it without going back to
            // the list.
            itemView.tag = babyInfo
            tvBabyNick.text = itemView.context.getString(R.string.baby_info_select_name) + babyInfo.nickName
            // Any gender value other than BabyInfo.FEMALE is labelled male.
            tvBabyGender.text = itemView.context.getString(R.string.baby_info_select_gender) + itemView.context.getString(if (babyInfo.gender == BabyInfo.FEMALE) R.string.baby_info_select_gender_female else R.string.baby_info_select_gender_male)
            // birthDay is taken as epoch milliseconds and shown as a date with an abbreviated
            // month.
            tvBabyBirthday.text = itemView.context.getString(R.string.baby_info_select_birthday) + DateUtils.formatDateTime(itemView.context, babyInfo.birthDay, DateUtils.FORMAT_ABBREV_MONTH)
            babyInfo.loadAvatar(itemView.context, icIcon)
            if (isBinded) {
                icChecked.visibility = View.GONE
                statusBinded.visibility = View.VISIBLE
                mask.visibility = View.VISIBLE
            } else {
                icChecked.visibility = View.VISIBLE
                statusBinded.visibility = View.GONE
                mask.visibility = View.GONE
            }
            // The check image's selected state is what onClick reads and flips.
            icChecked.setSelected(isSelected)
        }

        // The new state is read after the toggle: checked stores this index and reports the row's
        // baby, unchecked resets the selection to -1 and reports null.
        override fun onClick(v: View) {
            icChecked.setSelected(!icChecked.isSelected)
            if (icChecked.isSelected) {
                setSelectedItem(index)
                if (onRelationListener != null) {
                    onRelationListener!!.onRelation(itemView.tag as BabyInfo)
                }
            } else {
                setSelectedItem(-1)
                if (onRelationListener != null) {
                    onRelationListener!!.onRelation(null)
                }
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
