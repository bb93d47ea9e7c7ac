/*
 * Bottom-anchored dialog around a DateTimePickerView. Callers chain the setters before showing it,
 * and initPicker copies those values into the picker once, in onCreateView, so setters called
 * later do not reach the picker. Confirming hands the picker's current positions and the
 * repeat-day string to the select listener, then dismisses; the left button only dismisses. The
 * bottom button opens CameraAlarmDateChooseActivity with the current repeat days under request
 * code 2010, and its result replaces them in both the field and the picker. Wheel changes go to
 * the constraint listener when one is set.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmDateChooseActivity;
import com.dorvania.yicamera.view.DateTimePickerView;

import java.util.List;

import kankan.wheel.widget.WheelView;

public class WheelPickerDialog extends DialogFragment implements DateTimePickerView.OnSelectActionListener, DateTimePickerView.OnConstraintListener {
    private OnDateSelectListener selectListener;
    private OnWheelChangedListener constraintListener;
    private DateTimePickerView pickerView;

    private List<String[]> wheelColumns;
    private List<Integer> selectedPositions;
    private List<String> wheelLabels;

    private boolean cyclic;
    private boolean showRepeatDay;
    /**
     * Repeat-day string passed out and back under the extra "CustomizeAlertDateIndex";
     * onDateSelected receives this field rather than a value read from the picker.
     */
    private String repeatDays;
    private boolean showBottomButton;

    public interface OnDateSelectListener {
        void onDateSelected(WheelPickerDialog dialog, List<Integer> selectedPositions, String datesTexts);
    }

    public interface OnWheelChangedListener {
        void onWheelChanged(WheelPickerDialog dialog, WheelView wheel, WheelView wheel2);
    }

    public WheelPickerDialog setShowBottomButton(boolean show) {
        showBottomButton = show;
        return this;
    }

    public WheelPickerDialog setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        return this;
    }

    public WheelPickerDialog setWheelColumns(List<String[]> wheelColumns) {
        this.wheelColumns = wheelColumns;
        return this;
    }

    public WheelPickerDialog setSelectedPositions(List<Integer> selectedPositions) {
        this.selectedPositions = selectedPositions;
        return this;
    }

    public WheelPickerDialog setWheelLabels(List<String> wheelLabels) {
        this.wheelLabels = wheelLabels;
        return this;
    }

    public WheelPickerDialog setConstraintListener(OnWheelChangedListener constraintListener) {
        this.constraintListener = constraintListener;
        return this;
    }

    public WheelPickerDialog setSelectListener(OnDateSelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    public WheelPickerDialog setShowRepeatDay(boolean showRepeatDay) {
        this.showRepeatDay = showRepeatDay;
        return this;
    }

    public WheelPickerDialog setRepeatDays(String repeatDays) {
        this.repeatDays = repeatDays;
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request started by onBottomButtonClick is handled, and a cancelled result keeps
        // the old repeat days.
        if (requestCode == 2010) {
            if (resultCode == Activity.RESULT_OK) {
                repeatDays = data.getStringExtra("CustomizeAlertDateIndex");
                pickerView.setRepeatDays(repeatDays);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The wheels and listener come from the setters and are not kept, so a dialog recreated
        // with its screen closes; the screen's row opens it again.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wheel_picker_dialog, container, false);
        setupWindow();
        initPicker(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the listeners are cleared, a dialog whose view is rebuilt has no select listener
        // until setSelectListener is called again.
        selectListener = null;
        pickerView.setOnSelectActionListener(null);
        pickerView = null;
    }

    private void initPicker(View rootView) {
        pickerView = rootView.findViewById(R.id.datePickerView);
        pickerView.setOnSelectActionListener(this);
        pickerView.setOnConstraintListener(this);
        pickerView.setRepeatDays(repeatDays);
        pickerView.setCyclic(cyclic);
        pickerView.setShowRepeatDay(showRepeatDay);
        pickerView.setBottomButton(showBottomButton);
        pickerView.setData(wheelColumns, wheelLabels, selectedPositions);
    }

    private void setupWindow() {
        // Runs from onCreateView, by which point DialogFragment has already created the dialog;
        // zero decor padding and MATCH_PARENT width let the sheet span the full screen width along
        // the bottom edge.
        Window win = getDialog().getWindow();
        if (win != null) {
            win.getDecorView().setPadding(0, 0, 0, 0);
            win.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.windowBackground)));
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            win.setAttributes(lp);
        }
    }

    @Override
    public void onConstraintChanged(WheelView wheel1, WheelView wheel2) {
        if (constraintListener != null) {
            constraintListener.onWheelChanged(this, wheel1, wheel2);
        }
    }

    @Override
    public void onLeftButtonClick(DateTimePickerView view) {
        dismiss();
    }

    @Override
    public void onRightButtonClick(DateTimePickerView view) {
        // Reads the positions the user left the wheels at; this local shadows the field, which
        // holds only the starting positions.
        List<Integer> selectedPositions = view.getSelectedPositions();
        if (selectListener != null) {
            selectListener.onDateSelected(this, selectedPositions, repeatDays);
        }
        dismiss();
    }

    @Override
    public void onBottomButtonClick(DateTimePickerView view) {
        // repeatDays goes out under the same extra key that onActivityResult reads back, and 2010
        // is the request code it checks.
        Intent intent = new Intent(getActivity(), CameraAlarmDateChooseActivity.class);
        intent.putExtra("CustomizeAlertDateIndex", repeatDays);
        startActivityForResult(intent, 2010);
    }
}
