/*
 * Full-screen dialog for choosing one of two cruise modes, preset-point (0) or full-view (1),
 * which it applies to the parent PTZControlFragment. The factory methods set the starting mode,
 * the preset count and whether the mask and cancel button may close the dialog. onCreateView
 * inflates the layout, then onActivityCreated wires the click targets and paints the first
 * selection, and onClick keeps cruiseMode and the two check icons in step. Confirming preset-point
 * cruise with one preset or fewer shows a notice instead of applying the mode.
 */
package com.syvolin.devicefunction.directionctrl;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.devicefunction.R;

public class CruiseModeDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Selected mode; updateSelection turns any value other than 0 or 1 into 1.
     */
    private byte cruiseMode;
    /**
     * A value of 1 or less blocks confirming preset-point cruise.
     */
    private int presetCount;
    private View rootView;
    private ImageView presetPointRightIv;
    private ImageView fullViewRightIv;
    /**
     * When false, tapping the mask or the cancel text does nothing.
     */
    private boolean cancelable = true;

    public CruiseModeDialog() {
    }

    public static CruiseModeDialog newInstance(byte cruiseMode, int presetCount) {
        return newInstanceWithCancelable(true, cruiseMode, presetCount);
    }

    /**
     * The values live only in instance fields; a fragment rebuilt through the no-argument
     * constructor starts with mode 0, no presets and cancelable true.
     */
    public static CruiseModeDialog newInstanceWithCancelable(boolean cancelable, byte cruiseMode, int presetCount) {
        CruiseModeDialog cruiseModeDialog = new CruiseModeDialog();
        cruiseModeDialog.cancelable = cancelable;
        cruiseModeDialog.cruiseMode = cruiseMode;
        cruiseModeDialog.presetCount = presetCount;
        return cruiseModeDialog;
    }

    // Mode 1 is full-view cruise, mode 0 is preset-point cruise; anything else falls back to full view
    private void updateSelection() {
        if (cruiseMode == 1) {
            presetPointRightIv.setSelected(false);
            fullViewRightIv.setSelected(true);
        } else if (cruiseMode == 0) {
            presetPointRightIv.setSelected(true);
            fullViewRightIv.setSelected(false);
        } else {
            // Normalising here means a later OK click sends 1, not the unknown value.
            cruiseMode = 1;
            presetPointRightIv.setSelected(false);
            fullViewRightIv.setSelected(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView.findViewById(R.id.mask_layer).setOnClickListener(this);
        RelativeLayout presetCruiseLayout = rootView.findViewById(R.id.preset_point_cruise_rl);
        RelativeLayout fullViewCruiseLayout = rootView.findViewById(R.id.fullview_cruise_rl);
        presetPointRightIv = rootView.findViewById(R.id.preset_point_cruise_right_iv);
        fullViewRightIv = rootView.findViewById(R.id.fullview_cruise_right_iv);
        TextView cancelTv = rootView.findViewById(R.id.tv_cancel);
        TextView okTv = rootView.findViewById(R.id.tv_ok);
        presetCruiseLayout.setOnClickListener(this);
        fullViewCruiseLayout.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        okTv.setOnClickListener(this);
        updateSelection();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mask_layer) {
            if (cancelable) {
                dismiss();
            }
        } else if (v.getId() == R.id.preset_point_cruise_rl) {
            cruiseMode = 0;
            updateSelection();
        } else if (v.getId() == R.id.fullview_cruise_rl) {
            cruiseMode = 1;
            updateSelection();
        } else if (v.getId() == R.id.tv_cancel) {
            if (cancelable) {
                dismiss();
            }
        } else if (v.getId() == R.id.tv_ok) {
            // For example, presetCount 1 with mode 0 shows the notice, and its OK closes this
            // dialog as well without calling setCruiseMode.
            if (presetCount <= 1 && cruiseMode == 0) {
                SimpleDialog simpleDialog = SimpleDialog.createDefault();
                simpleDialog.setMessage(getText(R.string.camera_autoCruise_setPosition));
                simpleDialog.markSingleButton();
                simpleDialog.setRightText(getString(R.string.ok));
                simpleDialog.setListener(new OnDialogButtonClickListener() {
                    @Override
                    public void onDialogLeftBtnClick(SimpleDialog dialog) {
                        //unused
                    }

                    @Override
                    public void onDialogRightBtnClick(SimpleDialog dialog) {
                        CruiseModeDialog.this.dismiss();
                    }
                });
                simpleDialog.setCancelable(true);
                // The child manager ties the notice to this dialog's lifecycle.
                simpleDialog.show(getChildFragmentManager());
            } else {
                // This dialog has to be shown from a PTZControlFragment's child manager; with any
                // other parent the cast throws, and with no parent the call throws.
                PTZControlFragment ptzControlFragment = (PTZControlFragment) getParentFragment();
                ptzControlFragment.setCruiseMode(cruiseMode, true);
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme for this style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the window's own background so that only the inflated layout is drawn.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        rootView = inflater.inflate(R.layout.devfun_dialog_fragment_cruise_mode, container);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // -1 is MATCH_PARENT for both sides, so the window fills the screen and the mask layer
            // can catch taps around the choices.
            dialog.getWindow().setLayout(-1, -1);
        }
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager.beginTransaction(), null);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The given tag is ignored and a fixed one is always used.
        show(manager.beginTransaction(), "CruiseModeDialogFragment");
    }
}
