/*
 * Shows a dialog where the user picks preset-point cruise (0) or full-view cruise (1) and passes
 * the choice to the parent CruiseSettingFragment. create stores the starting values in arguments,
 * and onCreate reads them back. onCreateView inflates the layout and keeps rootView, which
 * onActivityCreated then uses to wire the click listeners and show the current check mark. Row
 * taps change only the local cruiseMode. The choice reaches the parent only when OK is pressed,
 * unless preset cruise is chosen with at most one preset, in which case a notice is shown instead.
 */
package com.dorvania.yicamera.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;

public class CruiseModeDialogFragment2 extends DialogFragment implements View.OnClickListener {
    /**
     * When false, taps on the mask or on Cancel do nothing, so only OK can close the dialog.
     */
    private boolean cancelable = true;
    private ImageView presetPointRightIv;
    private ImageView fullviewRightIv;

    private int presetCount;
    /**
     * The mode being edited. Row taps rewrite it, but the parent sees it only through OK.
     */
    private byte cruiseMode = 0;

    private View rootView;

    /**
     * Dialogs made here can always be closed by the mask or by Cancel.
     */
    public static CruiseModeDialogFragment2 newInstance(byte cruiseMode, int presetCount) {
        return create(true, cruiseMode, presetCount);
    }

    /**
     * Values are kept in fields and in arguments, so a fragment recreated by the system gets
     * them back in onCreate.
     */
    public static CruiseModeDialogFragment2 create(boolean cancelable, byte cruiseMode, int presetCount) {
        CruiseModeDialogFragment2 fragment = new CruiseModeDialogFragment2();
        fragment.cancelable = cancelable;
        fragment.cruiseMode = cruiseMode;
        fragment.presetCount = presetCount;
        Bundle args = new Bundle();
        args.putBoolean("cancelable", cancelable);
        args.putByte("cruiseMode", cruiseMode);
        args.putInt("presetCount", presetCount);
        fragment.setArguments(args);
        return fragment;
    }

    // 1: full view cruise, 0: preset point cruise; anything else falls back to 1
    private void updateCheckState() {
        if (cruiseMode == 1) {
            presetPointRightIv.setSelected(false);
            fullviewRightIv.setSelected(true);
        } else if (cruiseMode == 0) {
            presetPointRightIv.setSelected(true);
            fullviewRightIv.setSelected(false);
        } else {
            // The unknown value is replaced by 1, so a later OK sends 1 and never the unexpected
            // value.
            cruiseMode = 1;
            presetPointRightIv.setSelected(false);
            fullviewRightIv.setSelected(true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootView is set in onCreateView, so this lookup depends on that callback having run
        // first. updateCheckState is called last because it needs both ImageViews to be found.
        rootView.findViewById(R.id.mask_layer).setOnClickListener(this);
        RelativeLayout presetPointCruiseRl = rootView.findViewById(R.id.preset_point_cruise_rl);
        RelativeLayout fullviewCruiseRl = rootView.findViewById(R.id.fullview_cruise_rl);
        presetPointRightIv = rootView.findViewById(R.id.preset_point_cruise_right_iv);
        fullviewRightIv = rootView.findViewById(R.id.fullview_cruise_right_iv);
        TextView cancelTv = rootView.findViewById(R.id.tv_cancel);
        TextView okTv = rootView.findViewById(R.id.tv_ok);

        presetPointCruiseRl.setOnClickListener(this);
        fullviewCruiseRl.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        okTv.setOnClickListener(this);
        updateCheckState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mask_layer:
                // The mask fills the full-screen window set in onStart, so it acts as the
                // tap-outside area.
                if (cancelable) dismiss();
                break;
            case R.id.tv_cancel:
                if (cancelable) dismiss();
                break;
            case R.id.tv_ok:
                // With preset cruise chosen and presetCount of 0 or 1, nothing is applied. A
                // single-button notice opens, and its button dismisses this dialog as well.
                // Otherwise the mode goes to the parent fragment, which must be a
                // CruiseSettingFragment, or the cast throws ClassCastException.
                if (presetCount <= 1 && cruiseMode == 0) {
                    SimpleDialog simpleDialog = SimpleDialog.createDefault();
                    simpleDialog.setMessage(getText(R.string.camera_autoCruise_setPosition));
                    simpleDialog.markSingleButton();
                    simpleDialog.setRightText(getString(R.string.ok));
                    simpleDialog.setListener(new OnDialogButtonClickListener() {
                        @Override
                        public void onDialogLeftBtnClick(SimpleDialog dialog) {

                        }

                        @Override
                        public void onDialogRightBtnClick(SimpleDialog dialog) {
                            dismiss();
                        }
                    });
                    simpleDialog.setCancelable(true);
                    simpleDialog.show(getChildFragmentManager());
                    return;
                }
                ((CruiseSettingFragment) getParentFragment()).setCruiseMode(cruiseMode, true);
                dismiss();
                break;
            case R.id.preset_point_cruise_rl:
                cruiseMode = 0;
                updateCheckState();
                break;
            case R.id.fullview_cruise_rl:
                cruiseMode = 1;
                updateCheckState();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Arguments override the fields set in create. The defaults used here equal the
            // fields' initial values.
            cancelable = args.getBoolean("cancelable", true);
            cruiseMode = args.getByte("cruiseMode", (byte) 0);
            presetCount = args.getInt("presetCount", 0);
        }
        // STYLE_NO_TITLE can remove title from dialog
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Window window = getDialog().getWindow();
        if (window != null) {
            // Transparent window background
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        rootView = inflater.inflate(R.layout.dialog_fragment_cruise_mode, container);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // A full-screen window lets the mask layer cover the whole display.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void show(FragmentManager manager) {
        // Shows the dialog with a null tag.
        show(manager.beginTransaction(), null);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // The tag passed in is ignored, and the fixed tag is always used.
        show(manager.beginTransaction(), "CruiseModeDialogFragment");
    }
}
