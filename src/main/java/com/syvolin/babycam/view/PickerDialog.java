/*
 * Shows a bottom-anchored dialog holding a non-looping PickerView over a list of strings, and
 * reports the chosen index through a callback when the save view is tapped. The constructor only
 * stores its arguments, and each showDialog call inflates a fresh view. selectedIndex is shared by
 * the select listener and the save handler, so it carries over between showDialog calls on the
 * same instance.
 */
package com.syvolin.babycam.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvolin.babycam.R;

import java.util.List;

/**
 * Picker Dialog
 */
public class PickerDialog {

    private Context context;
    private List<String> datalist;
    private OnSelectedCallBack callBack;
    /**
     * Holds the index reported on save, so the initial value is returned if the user never
     * scrolls.
     */
    private int selectedIndex = 0;
    private int dialogHeight = 0;

    public PickerDialog(Context context, List<String> datalist, int selectedIndex, OnSelectedCallBack callBack, int dialogHeight) {
        this.context = context;
        this.datalist = datalist;
        this.selectedIndex = selectedIndex;
        this.callBack = callBack;
        this.dialogHeight = dialogHeight;
    }

    public void showDialog() {
        final Dialog dialog = new Dialog(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_with_picker, null);
        TextView saveView = dialogView.findViewById(R.id.save);
        PickerView pickerView = dialogView.findViewById(R.id.pickerview);

        // Checked after inflating but before any picker setup, so an empty list throws before a
        // dialog appears.
        if (datalist == null || datalist.isEmpty()) {
            throw new IllegalArgumentException("datalist is null or empty");
        }

        pickerView.setCanScrollLoop(false);//是否可以滚动循环
        pickerView.setDataList(datalist);

        pickerView.setSelected(selectedIndex);

        pickerView.setOnSelectListener(new PickerView.OnSelectListener() {

            @Override
            public void onSelect(View view, String selected) {
                // With duplicate strings this picks the first match's index, and it is -1 if the
                // string is not in the list.
                selectedIndex = datalist.indexOf(selected);
            }
        });

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    // The callback is optional, and the dialog is dismissed either way.
                    callBack.onSelected(selectedIndex);
                }
                dialog.dismiss();
            }
        });

        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        // dialogHeight is in dp: for example, 300 at density 2.0 gives 600 px, and zero or less
        // fills the screen height.
        if (dialogHeight > 0) {
            lp.height = (int) (dialogHeight * context.getResources().getDisplayMetrics().density);//高度
        } else {
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;//高度
        }
        lp.horizontalMargin = 0;
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawableResource(R.drawable.bg_upside_corner16_white);
        dialog.show();

    }

    public interface OnSelectedCallBack {
        void onSelected(int position);
    }

}
