/*
 * Lists category menu entries through the base adapter's single layout, showing each name and
 * marking the selected one.
 */
package com.dorvania.yicamera.adapter;

import android.graphics.Typeface;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.DeviceAllType;

import java.util.List;

public class CategoryMenuAdapter extends BaseRecyclerAdapter {
    private List<DeviceAllType.CategoryMenu> categories;

    public CategoryMenuAdapter(List<DeviceAllType.CategoryMenu> categories) {
        super(R.layout.layout_camera_type_menu_item);
        this.categories = categories;
    }

    public void bindItem(SparseViewHolder viewHolder, int position) {
        DeviceAllType.CategoryMenu menu = (DeviceAllType.CategoryMenu) this.categories.get(position);
        TextView tvMenuName = viewHolder.getTextView(R.id.tvMenuName);
        tvMenuName.setText(menu.getNameRes());
        // The selected state drives both the view's selected flag and the typeface, where 1 is
        // Typeface.BOLD and 0 is Typeface.NORMAL.
        tvMenuName.setSelected(menu.isSelected());
        tvMenuName.setTypeface(Typeface.defaultFromStyle(menu.isSelected() ? 1 : 0));
    }

    public int getItemCount() {
        // A null list shows no items.
        return this.categories == null ? 0 : this.categories.size();
    }
}
