/*
 * A bottom-sheet dialog that wraps a DateTimePickerView. The callers set wheels, captions, start
 * positions and flags through chained with-setters before showing it. These values are pushed into
 * the picker only when the view is created. The right button reports the selected indexes and
 * closes the dialog, and the left button only closes it. Each wheel change is also forwarded live
 * through OnWheelsChosenListener.
 */
package com.syvolin.devicefunction.timelapse.iot;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.syvolin.devicefunction.R;
import com.syvolin.devicefunction.timelapse.iot.widget.WheelView;

import java.util.List;

/**
 * 滚轮选择器
 *
 * 使用OnPositionsSelectedListener 获取positions, 使用 DateTimePickerView自带的左右按钮显示
 *
 * @see DateTimePickerView
 * @see R.layout#devfun_fragment_wheel_picker_dialog_iot
 */


public class WheelPickerDialog extends DialogFragment implements DateTimePickerView.OnSelectActionListener,
        DateTimePickerView.OnWheelViewScrolledListener {

    /**
     * Called once, on the right button, with the selected indexes.
     */
    private OnPositionsSelectedListener positionsListener;
    /**
     * Called on each wheel change and once after the wheels are built.
     */
    private OnWheelsChosenListener wheelsListener;
    /**
     * Holds the picker only between onCreateView and onDestroyView; it is null outside that span.
     */
    private DateTimePickerView pickerView;

    private List<String[]> wheelItems;
    private List<String> labels;
    private List<Integer> initialPositions;
    private boolean isCyclic;
    private boolean showRepeatDay;
    private boolean bottomButton;
    /**
     * Passed to the picker for display and handed back unchanged to the positions listener.
     */
    private String repeatDays;

    /**
     * setCyclic and setBottomButton only store flags that createWheels reads, so they must come
     * before setData, which builds the wheels and fires the first scroll callback.
     */
    private void bindPicker(View view) {
        pickerView = view.findViewById(R.id.datePickerView);
        pickerView.setOnSelectActionListener(this);
        pickerView.setOnWheelViewScrolledListener(this);
        pickerView.setRepeatDays(repeatDays);
        pickerView.setCyclic(isCyclic);
        pickerView.setShowRepeatDay(showRepeatDay);
        pickerView.setBottomButton(bottomButton);
        pickerView.setData(wheelItems, labels, initialPositions);
    }

    private void configureWindow() {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, 0);
            // Sets the window background from a color resource.
            window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.windowBackground)));
            WindowManager.LayoutParams params = window.getAttributes();
            // Pins the window to the bottom edge at full width, and the decor padding is cleared
            // above so the picker reaches both sides.
            params.gravity = Gravity.BOTTOM;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    /**
     * Returns an empty string when the view does not exist, before creation or after destruction.
     */
    public String getRightButtonText(){
        if (pickerView != null){
            return String.valueOf(pickerView.getTvRight().getText());
        }

        return "";
    }

    public WheelPickerDialog withBottomButton(boolean isBottomButton){
        bottomButton = isBottomButton;
        return this;
    }

    /**
     * Applies only while the view exists; a call before onCreateView or after onDestroyView is
     * ignored.
     */
    public void setCenterText2(String centerText) {
        if (pickerView != null){
            pickerView.setCenterText(centerText);
        }
    }

    public void setCenterTextColor2(int ColorText){
        if (pickerView != null){
            pickerView.setCenterTextColor(ColorText);
        }
    }

    public void setCenterTextVisibility(int visibility){
        if (pickerView != null){
            pickerView.setCenterTextViewVisibility(visibility);
        }
    }

    public WheelPickerDialog withCyclic(boolean isCyclic){
        this.isCyclic = isCyclic;
        return this;
    }

    public WheelPickerDialog withWheelItems(List<String[]> wheelItems){
        this.wheelItems = wheelItems;
        return this;
    }

    public WheelPickerDialog withInitialPositions(List<Integer> initialPositions){
        this.initialPositions = initialPositions;
        return this;
    }

    public WheelPickerDialog withLabels(List<String> labels){
        this.labels = labels;
        return this;
    }

    public WheelPickerDialog withPositionsListener(OnPositionsSelectedListener listener){
        this.positionsListener = listener;
        return this;
    }

    public WheelPickerDialog withWheelsListener(OnWheelsChosenListener listener){
        this.wheelsListener = listener;
        return this;
    }

    public WheelPickerDialog withShowRepeatDay(boolean isShowRepeatDay){
        this.showRepeatDay = isShowRepeatDay;
        return this;
    }

    @Override
    public void onRightClick(DateTimePickerView v) {
        // Reads the positions before dismiss, while the picker and its wheels still exist.
        final List<Integer> positions = v.getSelectedPositions();
        if (positionsListener != null){
            positionsListener.onPositionsSelected(this,positions,repeatDays);
        }
        dismiss();
    }

    @Override
    public void onLeftClick(DateTimePickerView v) {
        dismiss();
    }

    @Override
    public void onBottomClick(DateTimePickerView v) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, so the picker fills the whole window.
        setStyle(STYLE_NO_TITLE, 0);
        // The wheels and listeners come from the with-setters and are not kept, so a dialog
        // recreated with its screen closes; the screen's row opens it again.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching to the dialog, which sets the content view from the
        // returned view.
        View view = inflater.inflate(R.layout.devfun_fragment_wheel_picker_dialog_iot, container, false);
        // The DialogFragment builds its dialog before onCreateView, so getDialog already returns
        // it here.
        configureWindow();
        bindPicker(view);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        positionsListener = null;
        // Unhooks the button callbacks and drops the picker, so later calls to the center-text
        // methods do nothing.
        pickerView.setOnSelectActionListener(null);
        pickerView = null;
    }

    @Override
    public void onWheelViewScrolled(List<WheelView> views) {
        // The dialog itself is the picker's scrolled listener, so each wheel change arrives here
        // and is passed on with this dialog.
        if(wheelsListener != null){
            wheelsListener.onWheelsChosen(this,views);
        }
    }

    public interface OnPositionsSelectedListener {
        /**
         * Receives the dialog, one index per wheel in column order, and the repeat-days value the
         * dialog was given.
         */
        void onPositionsSelected(WheelPickerDialog dialog, List<Integer> selectedPositions, String repeatDays);
    }

    public interface OnWheelsChosenListener{
        void onWheelsChosen(WheelPickerDialog dialog, List<WheelView> selectedPositions);
    }
}
