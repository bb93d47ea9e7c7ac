/*
 * Adds tip overlays to a container the caller supplies. The list tip is shown only while a stored
 * preference flag allows it, and the scene-setting tip is added on every call. Each tip removes
 * itself from its parent when tapped, and clearViews empties the whole container, tips included.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.syvolin.base.util.PreferenceManager;

public class TipViewHelper {

    public void showListTips(Context context, ViewGroup rootView, int topPadding) {
        final ViewGroup content = rootView;

        // The flag defaults to true, so the first call shows the tip. It is written false right
        // after the tip is added, so every later call skips the whole block even if the user never
        // tapped the tip.
        if (PreferenceManager.getInstance().getBoolean("SHOW_LIST_TIPS", true)) {
            final View tipView = View.inflate(context, R.layout.message_user_tip, null);
            ((TextView)tipView.findViewById(R.id.text)).setText(R.string.guide_tapLive);
            View bottomView = tipView.findViewById(R.id.bottom_view);
            // Only the inner bottom view gets top padding. For example, topPadding 120 pushes it
            // 120 px down while the tip view itself stays at the container's top.
            bottomView.setPadding(0, topPadding, 0, 0);
            content.addView(tipView);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewGroup) tipView.getParent()).removeView(tipView);
                }
            });
            PreferenceManager.getInstance().putBoolean("SHOW_LIST_TIPS", false);
        }
    }

    public void clearViews(ViewGroup rootView) {
        rootView.removeAllViews();
    }

    /**
     * 场景联动提示，点击后移除
     *
     * @param context    context
     * @param rootView   要添加 View 的根布局
     */
    public void showSceneSettingTip(Context context, ViewGroup rootView) {
        // Unlike showListTips, no preference is checked here, so each call adds another copy to
        // rootView.
        View tipView = View.inflate(context, R.layout.scene_setting_tip, null);
        rootView.addView(tipView);
        tipView.setOnClickListener(v -> {
            ((ViewGroup) tipView.getParent()).removeView(tipView);
        });
    }

}
