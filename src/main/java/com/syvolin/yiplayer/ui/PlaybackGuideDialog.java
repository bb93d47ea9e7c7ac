/*
 * Shows guide tips over the multi-player screen, one tip or a pair at a time, and records each tip
 * as seen in PreferenceManager booleans whose default of true means not yet shown. onCreate reads
 * the video width from the activity-scoped MultiPlayerViewModel. onViewCreated reads the arguments
 * and screen size, places the timing, cloud and live tips by setting RelativeLayout pixel margins,
 * and then picks which tip to show from the three preference flags. onClick advances or ends the
 * sequence: the timing tip leads to the cloud tip, and a tap on any other tip clears its flag and
 * dismisses the dialog.
 */
package com.syvolin.yiplayer.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.ui.BaseDialogFragment;
import com.syvolin.yiplayer.R;
import com.syvolin.yiplayer.viewmodel.MultiPlayerViewModel;

public class PlaybackGuideDialog extends BaseDialogFragment implements View.OnClickListener {

  /**
   * Obtained with the activity as scope, so it is the same instance PlaybackIntroductionDialog
   * gets when shown from the same activity.
   */
  private MultiPlayerViewModel viewModel;

  /**
   * First tip of the sequence; a tap on it swaps to the cloud tip instead of closing the dialog.
   */
  private RelativeLayout timingTipLayout;
  private RelativeLayout timingIconLayout;
  private ImageView timingArrow;
  private LinearLayout timingTextLayout;

  /**
   * Second step after the timing tip; a tap on it closes the dialog.
   */
  private RelativeLayout cloudTipLayout;
  private ImageView cloudIcon;
  private ImageView cloudArrow;
  private LinearLayout cloudTextLayout;

  /**
   * Live tip container, shown only after the cloud flag has been cleared.
   */
  private RelativeLayout liveTipLayout;
  private ImageView liveIcon;
  private ImageView liveArrow;
  private TextView liveText;

  /**
   * Extra tip shown only when the TIMING_SELECT_CLICK argument is true; it can appear together
   * with the live tip, and a tap on the live tip clears it too.
   */
  private RelativeLayout timingSupportLayout;

  /**
   * Display size in pixels, set in onViewCreated before any layout method runs; every centred
   * margin is computed from these, so they must be set first.
   */
  private int screenWidth;
  private int screenHeight;
  /**
   * Half of this value shifts the live tip right for indexes 1 and 3, using integer division, so
   * an odd width of 801 gives 400; it is set in onCreate, which the fragment lifecycle runs before
   * onViewCreated.
   */
  private int indexOffset;

  /**
   * Stays 0 when the argument is absent, so the live tip is then placed as for index 0; a negative
   * value skips the live tip entirely.
   */
  private int showBackLiveTipIndex = 0;
  /**
   * Stays false unless the argument sets it, which keeps the timing support tip hidden.
   */
  private boolean timingSelectClick = false;

  @Override
  public int getLayoutId() {
    return R.layout.fragment_playback_guide_dialog;
  }

  @Override public void onClick(View v) {
    // Timing tip tapped: the cloud flag is cleared at this step already, so if the dialog goes
    // away before the cloud tip is tapped, neither tip appears on the next opening.
    if (v.getId() == R.id.rlTimingTip) {
      timingTipLayout.setVisibility(View.GONE);
      cloudTipLayout.setVisibility(View.VISIBLE);

      PreferenceManager.getInstance().putBoolean("PREF_KEY_MULTI_CLOUD_TIP", false);
    } else if (v.getId() == R.id.rlCloudTip) {
      // Cloud tip tapped: this ends the cloud sequence.
      cloudTipLayout.setVisibility(View.GONE);
      dismissAllowingStateLoss();

      PreferenceManager.getInstance().putBoolean("PREF_KEY_MULTI_CLOUD_TIP", false);
    } else if (v.getId() == R.id.rlLiveTip) {
      // Live tip tapped: the timing support tip can be shown on top of it, so a visible one is
      // hidden and its flag cleared too, and one tap marks both as seen.
      liveTipLayout.setVisibility(View.GONE);
      PreferenceManager.getInstance().putBoolean("PREF_KEY_MULTI_LIVE_TIP", false);
      if (timingSupportLayout.getVisibility() == View.VISIBLE) {
        timingSupportLayout.setVisibility(View.GONE);
        PreferenceManager.getInstance().putBoolean("PREF_KEY_MULTI_TIMING_TIP", false);
      }
      dismissAllowingStateLoss();
    } else if (v.getId() == R.id.rlTimingSupportTip) {
      // Timing support tapped: only its own flag is cleared, so a live tip shown with it appears
      // again on the next opening.
      timingSupportLayout.setVisibility(View.GONE);
      PreferenceManager.getInstance().putBoolean("PREF_KEY_MULTI_TIMING_TIP", false);
      dismissAllowingStateLoss();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The activity scope makes this the view model instance the host activity holds, which is
    // where the stored video size comes from.
    viewModel = ViewModelProviders.of(getActivity()).get(MultiPlayerViewModel.class);

    // Read once here; a later change of the width in the view model does not move tips already
    // laid out.
    indexOffset = viewModel.getVideoWidth();
    viewModel.getVideoHeight();
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Each argument read checks containsKey first, so an absent key leaves the field default in
    // place.
    if (getArguments() != null && getArguments().containsKey("SHOW_BACK_LIVE_TIP_INDEX")) {
      showBackLiveTipIndex = getArguments().getInt("SHOW_BACK_LIVE_TIP_INDEX", 0);
    }

    if (getArguments() != null && getArguments().containsKey("TIMING_SELECT_CLICK")) {
      timingSelectClick = getArguments().getBoolean("TIMING_SELECT_CLICK", false);
    }

    // Raw pixel size of the display; every position below is an absolute margin in these units,
    // measured from the parent's top-left corner or its right edge.
    DisplayMetrics dm = getResources().getDisplayMetrics();
    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;

    // All four tip containers use this dialog as their click listener, and onClick tells them
    // apart by view id.
    timingTipLayout = view.findViewById(R.id.rlTimingTip);
    timingTipLayout.setOnClickListener(this);
    timingIconLayout = view.findViewById(R.id.rlTimingIcon);
    timingArrow = view.findViewById(R.id.ivTimingArrow);
    timingTextLayout = view.findViewById(R.id.llTimingText);

    cloudTipLayout = view.findViewById(R.id.rlCloudTip);
    cloudTipLayout.setOnClickListener(this);
    cloudIcon = view.findViewById(R.id.ivCloudIcon);
    cloudArrow = view.findViewById(R.id.ivCloudArrow);
    cloudTextLayout = view.findViewById(R.id.llCloudText);

    liveTipLayout = view.findViewById(R.id.rlLiveTip);
    liveTipLayout.setOnClickListener(this);
    liveIcon = view.findViewById(R.id.ivLiveIcon);
    liveArrow = view.findViewById(R.id.ivLiveArrow);
    liveText = view.findViewById(R.id.tvLiveText);

    timingSupportLayout = view.findViewById(R.id.rlTimingSupportTip);
    timingSupportLayout.setOnClickListener(this);

    // Laid out before the visibility choice so each tip already has its position; a negative index
    // falls into the default case of layoutLiveTip and leaves the live views with plain
    // wrap-content params.
    layoutTimingIcon();
    layoutCloudTip();
    layoutLiveTip(showBackLiveTipIndex);

    // The order of checks sets the sequence: while the cloud flag is true only the timing tip
    // appears, whatever the other flags say; the live tip needs the cloud flag cleared and a
    // non-negative index; the timing support tip alone needs both earlier cases to fail; and if
    // nothing is pending the dialog closes at once.
    if (PreferenceManager.getInstance().getBoolean("PREF_KEY_MULTI_CLOUD_TIP", true)) {
      // Each layout call builds new params from scratch, so repeated calls give identical
      // positions and leave no stale rules behind.
      layoutTimingIcon();
      layoutCloudTip();
      timingTipLayout.setVisibility(View.VISIBLE);
    } else if (PreferenceManager.getInstance().getBoolean("PREF_KEY_MULTI_LIVE_TIP", true)
        && showBackLiveTipIndex >= 0) {
      layoutLiveTip(showBackLiveTipIndex);
      liveTipLayout.setVisibility(View.VISIBLE);

      // Layered on the live tip only when the caller passed TIMING_SELECT_CLICK as true and the
      // tip's flag was never cleared.
      if (PreferenceManager.getInstance().getBoolean("PREF_KEY_MULTI_TIMING_TIP", true) && timingSelectClick) {
        timingSupportLayout.setVisibility(View.VISIBLE);
      }
    } else if (PreferenceManager.getInstance().getBoolean("PREF_KEY_MULTI_TIMING_TIP", true) && timingSelectClick) {
      timingSupportLayout.setVisibility(View.VISIBLE);
    } else {
      // Nothing is left to show, so the dialog closes without any tip becoming visible.
      dismissAllowingStateLoss();
    }
  }

  // Places the timing icon, its arrow and its text near the right edge.
  private void layoutTimingIcon() {
    // The icon is a square of height_60dp per side, anchored to the parent's right edge.
    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.height_60dp),
            getResources().getDimensionPixelSize(R.dimen.height_60dp));
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    // This right margin centres the 60dp icon in a 78dp slot that starts 78dp from the right edge;
    // if the dimensions resolve to 78 px and 60 px, the margin is 78 + (78 - 60) / 2 = 87 px.
    layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.height_78dp)
        + (getResources().getDimensionPixelSize(R.dimen.height_78dp)
        - getResources().getDimensionPixelSize(R.dimen.height_60dp)) / 2;
    timingIconLayout.setLayoutParams(layoutParams);

    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.rlTimingIcon);
    // With no vertical rule the icon sits at the top, so half the icon height puts the arrow's top
    // level with the icon's middle, and LEFT_OF makes the arrow end where the icon begins.
    layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.height_60dp) / 2;
    timingArrow.setLayoutParams(layoutParams);

    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    layoutParams.addRule(RelativeLayout.BELOW, R.id.ivTimingArrow);
    // Reads the margin already applied to the icon, so the text's right edge lines up with the
    // icon's; this depends on the icon's params being set first.
    layoutParams.rightMargin = ((RelativeLayout.LayoutParams) timingIconLayout.getLayoutParams()).rightMargin;
    timingTextLayout.setLayoutParams(layoutParams);
  }

  // Places the cloud icon, its arrow and its text around the screen centre.
  private void layoutCloudTip() {
    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // Example for a 1920 x 1080 px screen with height_30dp as 30 px and height_50dp as 50 px: (30
    // - 50) / 2 = -10, because Java division truncates toward zero (-21 would also give -10), so
    // the top margin is 540 - 30 - 10 = 500 and the left margin is 960 - 60 - 10 = 890.
    layoutParams.topMargin = screenHeight / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;
    layoutParams.leftMargin = screenWidth / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp)) * 2
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;
    cloudIcon.setLayoutParams(layoutParams);

    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    // In the same example the arrow's right edge falls at 1920 - (960 + 60) = 900 px from the left
    // and its top at 540 - (30 + 50 - 10) = 470 px, so it sits above the icon and ends 10 px past
    // the icon's left edge.
    layoutParams.rightMargin = screenWidth / 2 + (getResources().getDimensionPixelSize(R.dimen.height_30dp)) * 2;
    layoutParams.topMargin = screenHeight / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            + getResources().getDimensionPixelSize(R.dimen.height_50dp) - (getResources().getDimensionPixelSize(R.dimen.height_50dp)
            - getResources().getDimensionPixelSize(R.dimen.height_30dp)) / 2);
    cloudArrow.setLayoutParams(layoutParams);

    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    // Text block in the example: top margin 540 - 60 - 50 = 430 px and right margin 960 + 30 - 10
    // = 980 px, which puts its right edge at 940 px, above the arrow.
    layoutParams.topMargin = screenHeight / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp)) * 2
            - getResources().getDimensionPixelSize(R.dimen.height_50dp);
    layoutParams.rightMargin = screenWidth / 2 + (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;
    cloudTextLayout.setLayoutParams(layoutParams);
  }

  // Places the live tip for the player at the given index (0-3); other indexes keep default params.
  private void layoutLiveTip(int index) {
    // Three fresh param objects, so a call never inherits rules or margins from an earlier call;
    // for an index outside 0-3 they stay plain wrap-content params, which puts all three views at
    // the parent's top-left corner.
    RelativeLayout.LayoutParams iconLayoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    RelativeLayout.LayoutParams arrowLayoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    RelativeLayout.LayoutParams textLayoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    // Cases 0 and 1 use half the screen height as their vertical base and cases 2 and 3 the full
    // height; cases 0 and 2 use the same x positions as the cloud tip, while cases 1 and 3 move
    // every element right by indexOffset / 2.
    switch(index) {
      case 0:
        iconLayoutParams.topMargin = screenHeight / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;
        iconLayoutParams.leftMargin = screenWidth / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp)) * 2
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;

        arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowLayoutParams.rightMargin = screenWidth / 2 + (getResources().getDimensionPixelSize(R.dimen.height_30dp)) * 2;
        arrowLayoutParams.topMargin = screenHeight / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            + getResources().getDimensionPixelSize(R.dimen.height_50dp) - (getResources().getDimensionPixelSize(R.dimen.height_50dp)
            - getResources().getDimensionPixelSize(R.dimen.height_30dp)) / 2);

        textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The live text sits lower than the cloud text: with height_30dp as 30 px, height_50dp as
        // 50 px and layout_height_10dp as 10 px, its top margin is H/2 - 90 instead of H/2 - 110.
        textLayoutParams.topMargin = screenHeight / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            - (getResources().getDimensionPixelSize(R.dimen.height_50dp) + getResources().getDimensionPixelSize(R.dimen.layout_height_10dp));
        textLayoutParams.rightMargin = screenWidth / 2 + (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;
        break;

      case 1:
        iconLayoutParams.topMargin = screenHeight / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;
        // With an indexOffset of 800 px on a 1920 px wide screen, the left margin becomes 960 +
        // 400 - 60 - 10 = 1290 px, and the arrow and text right margins below shrink by the same
        // 400 px, so the whole tip shifts right together.
        iconLayoutParams.leftMargin = screenWidth / 2 + indexOffset / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp)) * 2
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;

        arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowLayoutParams.rightMargin = screenWidth / 2 - indexOffset / 2 + (getResources().getDimensionPixelSize(R.dimen.height_30dp)) * 2;
        arrowLayoutParams.topMargin = screenHeight / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            + getResources().getDimensionPixelSize(R.dimen.height_50dp) - (getResources().getDimensionPixelSize(R.dimen.height_50dp)
            - getResources().getDimensionPixelSize(R.dimen.height_30dp)) / 2);

        textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textLayoutParams.topMargin = screenHeight / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            - (getResources().getDimensionPixelSize(R.dimen.height_50dp) + getResources().getDimensionPixelSize(R.dimen.layout_height_10dp));
        textLayoutParams.rightMargin = screenWidth / 2 - indexOffset / 2 + (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;
        break;

      case 2:
        // The full height as base puts the icon top at H - 40 px in the example, 1040 on a 1080 px
        // screen, near the bottom edge instead of the middle.
        iconLayoutParams.topMargin = screenHeight - (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;
        iconLayoutParams.leftMargin = screenWidth / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp)) * 2
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;

        arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowLayoutParams.rightMargin = screenWidth / 2 + (getResources().getDimensionPixelSize(R.dimen.height_30dp)) * 2;
        arrowLayoutParams.topMargin = screenHeight - (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            + getResources().getDimensionPixelSize(R.dimen.height_50dp) - (getResources().getDimensionPixelSize(R.dimen.height_50dp)
            - getResources().getDimensionPixelSize(R.dimen.height_30dp)) / 2);

        textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textLayoutParams.topMargin = screenHeight - (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            - (getResources().getDimensionPixelSize(R.dimen.height_50dp) + getResources().getDimensionPixelSize(R.dimen.layout_height_10dp));
        textLayoutParams.rightMargin = screenWidth / 2 + (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;
        break;

      case 3:
        // Combines the bottom base of case 2 with the rightward shift of case 1.
        iconLayoutParams.topMargin = screenHeight - (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;
        iconLayoutParams.leftMargin = screenWidth / 2 + indexOffset / 2 - (getResources().getDimensionPixelSize(R.dimen.height_30dp)) * 2
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;

        arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowLayoutParams.rightMargin = screenWidth / 2 - indexOffset / 2 + (getResources().getDimensionPixelSize(R.dimen.height_30dp)) * 2;
        arrowLayoutParams.topMargin = screenHeight - (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            + getResources().getDimensionPixelSize(R.dimen.height_50dp) - (getResources().getDimensionPixelSize(R.dimen.height_50dp)
            - getResources().getDimensionPixelSize(R.dimen.height_30dp)) / 2);

        textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textLayoutParams.topMargin = screenHeight - (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            - (getResources().getDimensionPixelSize(R.dimen.height_50dp) + getResources().getDimensionPixelSize(R.dimen.layout_height_10dp));
        textLayoutParams.rightMargin = screenWidth / 2 - indexOffset / 2 + (getResources().getDimensionPixelSize(R.dimen.height_30dp))
            + (getResources().getDimensionPixelSize(R.dimen.height_30dp)
            - getResources().getDimensionPixelSize(R.dimen.height_50dp)) / 2;
        break;

      default:
        break;
    }

    // The params are applied for every index, including the default case.
    liveIcon.setLayoutParams(iconLayoutParams);
    liveArrow.setLayoutParams(arrowLayoutParams);
    liveText.setLayoutParams(textLayoutParams);
  }

}
