/*
 * Shows a centered banner dialog whose image is loaded with Glide from the banner bean's img
 * value. The close icon only dismisses. Tapping the image dismisses and then hands the provider,
 * activity and bean to AdsManager.handleBannerClick, unless the fragment arguments carry
 * cloudCouponCode set to true. onCreate sets the style, onCreateView inflates the layout,
 * onViewCreated wires the views, and onStart sizes the window each time the dialog starts.
 */
package com.dorvania.yicamera.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.db.AdsManager;
import com.bumptech.glide.Glide;
import com.uber.autodispose.ScopeProvider;
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo;

/**
 * 周年庆活动主弹窗
 */

public class AnniversaryDialog extends DialogFragment {

    private ImageView closeButton;
    private ImageView bgImage;
    private Activity activity;
    private ScopeProvider scopeProvider;
    private BannerDetailInfo.BannerDetailBean bannerDetail;

    /**
     * The bean may be null; then no image is loaded and an image tap only dismisses.
     */
    public AnniversaryDialog(ScopeProvider provider, Activity act, BannerDetailInfo.BannerDetailBean bean) {
        activity = act;
        bannerDetail = bean;
        scopeProvider = provider;
    }

    private void initViews(View view) {
        closeButton = view.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(v -> dismiss());
        bgImage = view.findViewById(R.id.iv_bg);
        if (bannerDetail != null) {
            Glide.with(this)
                    .load(bannerDetail.getImg())
                    .into(bgImage);
        }
        bgImage.setOnClickListener(v -> {
            dismiss();
            Bundle arg = getArguments();
            boolean shouldShow = true;
            // Missing arguments or a missing key leave shouldShow true, so only an explicit true
            // value suppresses the banner action.
            if (arg != null && arg.containsKey("cloudCouponCode")) {
                shouldShow = !arg.getBoolean("cloudCouponCode", false);
            }
            if (shouldShow && bannerDetail != null) {
                AdsManager.getInstance();
                AdsManager.handleBannerClick(scopeProvider, activity, bannerDetail);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.YiDialogStyle);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_anniversary, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Touches outside the window do not close it, so among touches only the close icon and the
        // image tap dismiss it.
        getDialog().setCanceledOnTouchOutside(false);
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        // Width is 80 percent of the screen width, truncated: a 1080-pixel-wide display gives 864
        // pixels. The height attribute is left as it was.
        layoutParams.width = (int) (dm.widthPixels * 0.8f);
        window.setAttributes(layoutParams);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }


}
