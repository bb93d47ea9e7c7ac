/*
 * Builds a horizontal row of radio buttons, one per TabItem, inside a RadioGroup and reports
 * selection changes. A TabItem's tabId doubles as its button's view id, so the checked id
 * RadioGroup reports maps back to a list index. That index becomes selectedIndex and is passed to
 * the listener. selectedIndex is also saved with the view state, and restoring it checks the
 * matching button again, which notifies the listener through the same path.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorvania.yicamera.R;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

/**
 * tab :icon + title
 */
public class TabLayout extends FrameLayout implements RadioGroup.OnCheckedChangeListener {
    /**
     * Filled only by setTabItemSource, so positions here match the buttons' order in radioGroup.
     */
    private List<TabItem> tabItems = new ArrayList<>();
    private RadioGroup radioGroup;
    /**
     * Starts at 0 although no button is checked until selectTab or a tap, so getCurrentTabItem
     * gives the first item before any selection.
     */
    private int selectedIndex = 0;
    private OnTabChangedListener onTabChangedListener;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRadioGroup();
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRadioGroup();
    }

    private void initRadioGroup() {
        radioGroup = new RadioGroup(getContext());
        LayoutParams groupParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        groupParams.gravity = Gravity.CENTER;
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        radioGroup.setOnCheckedChangeListener(this);
        addView(radioGroup, groupParams);
    }

    public void selectTab(int tabId) {
        // Checking the button makes RadioGroup call onCheckedChanged, which updates selectedIndex
        // and notifies the listener; an id with no button does nothing.
        RadioButton radioButton = radioGroup.findViewById(tabId);
        if (radioButton != null) {
            radioButton.setChecked(true);
        }
    }

    public RadioButton getTabButton(int tabId) {
        // The argument is matched against TabItem.key, and the found item's tabId is then used to
        // look up its button.
        TabItem item = findTabItem(tabId);
        if (item != null) {
            return radioGroup.findViewById(item.tabId);
        }
        return null;
    }

    public int indexOfTabId(int tabId) {
        if (tabItems == null) {
            return -1;
        }
        for (int i = 0; i < tabItems.size(); i++) {
            if (tabItems.get(i).tabId == tabId) {
                return i;
            }
        }
        return -1;
    }

    public TabItem findTabItem(int key) {
        for (TabItem item : tabItems) {
            if (item.key == key) {
                return item;
            }
        }
        return null;
    }

    /**
     * Positions outside the list yield -1 rather than throwing.
     */
    public int getTabIdAt(int position) {
        if (0 <= position && position < tabItems.size()) {
            return tabItems.get(position).tabId;
        }
        return -1;
    }

    public TabItem getCurrentTabItem() {
        if (0 <= selectedIndex && selectedIndex < tabItems.size()) {
            return tabItems.get(selectedIndex);
        }
        return null;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids that belong to no tab, such as the -1 RadioGroup reports when the check is cleared,
        // give index -1 and are ignored.
        int index = indexOfTabId(checkedId);
        if (0 <= index && index < tabItems.size()) {
            TabItem item = tabItems.get(index);
            selectedIndex = index;
            if (onTabChangedListener != null) {
                onTabChangedListener.onTabSelected(this, item, index);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        AntsLog.d("TabLayout", "onRestoreInstanceState");
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        // The superclass state is restored first, then the saved index, and the button at that
        // position is checked again.
        super.onRestoreInstanceState(myState.getSuperState());
        this.selectedIndex = myState.selectedIndex;
        selectTab(getTabIdAt(selectedIndex));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        AntsLog.d("TabLayout", "onSaveInstanceState");
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.selectedIndex = selectedIndex;
        return ss;
    }

    public static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int selectedIndex;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The index is written after the superclass state and must be read back in the same
            // order by the Parcel constructor.
            dest.writeInt(this.selectedIndex);
        }

        SavedState(Parcel in) {
            super(in);
            this.selectedIndex = in.readInt();
        }
    }

    public void setOnTabChangedListener(OnTabChangedListener onTabChangedListener) {
        this.onTabChangedListener = onTabChangedListener;
    }

    public void setTabItemSource(List<TabItem> tabItems) {
        // A null or empty list is ignored and the current tabs stay; otherwise the old buttons are
        // removed and rebuilt from the new list.
        if (tabItems != null && !tabItems.isEmpty()) {
            this.tabItems.clear();
            this.tabItems.addAll(tabItems);
            radioGroup.removeAllViews();
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Weight 1 gives every button an equal share of the row width.
            params.weight = 1;
            params.gravity = Gravity.CENTER;
            for (TabItem tabItem : tabItems) {
                RadioButton radioButton = new RadioButton(getContext());
                // Removes the radio circle so only the icon and title show; below Lollipop an
                // empty StateListDrawable takes its place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    radioButton.setButtonDrawable(null);
                } else {
                    radioButton.setButtonDrawable(new StateListDrawable());
                }
                if (TextUtils.isEmpty(tabItem.title)) {
                    // With no title the text size and icon padding drop to 0, leaving only the
                    // icon.
                    radioButton.setTextSize(0);
                    radioButton.setCompoundDrawablePadding(0);
                } else {
                    radioButton.setText(tabItem.title);
                    radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    radioButton.setTextColor(getResources().getColorStateList(R.color.main_tab_text_color));  //设置文本字体颜色
                }
                radioButton.setSingleLine();
                radioButton.setEllipsize(TextUtils.TruncateAt.END);
                // The icon is placed above the text.
                radioButton.setCompoundDrawablesWithIntrinsicBounds(0, tabItem.iconResId, 0, 0);
                // The button id is the tabId, so tabIds must be distinct within the group for
                // lookups and checked ids to resolve to the right tab.
                radioButton.setId(tabItem.tabId);
                radioButton.setGravity(Gravity.CENTER);
                radioButton.setBackgroundResource(R.color.transparent);
                radioGroup.addView(radioButton, params);
            }

        }
    }


    public interface OnTabChangedListener {
        void onTabSelected(TabLayout announceGroup, TabItem tabItem, int index);
    }

    /**
     * icon +title
     */
    public static class TabItem {
        /**
         * Used as the RadioButton's view id and as the checked id RadioGroup reports.
         */
        public int tabId;
        public String title;
        public int iconResId;
        public int key;//区分tab 内容

        public TabItem(int tabId, String title, int iconResId, int key) {
            this.tabId = tabId;
            this.title = title;
            this.iconResId = iconResId;
            this.key = key;
        }
    }
}
