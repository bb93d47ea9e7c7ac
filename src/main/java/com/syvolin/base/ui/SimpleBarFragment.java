/*
 * Abstract fragment that places a subclass's content under a shared toolbar layout. onCreateView
 * inflates the root layout, binds the title, the navigation icon and the bottom line, and wires
 * the icon to onBackClick. onViewCreated then inflates getContentLayoutId() into the root's
 * ViewStub. The title and bottom-line setters use views bound in onCreateView, so they can only be
 * called after it.
 */
package com.syvolin.base.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.syvolin.base.R;
import com.syvolin.base.util.ScreenUtils;

public abstract class SimpleBarFragment extends BaseUiFragment {

    protected Toolbar toolbar;
    private TextView titleView;
    private ImageView navIcon;
    private View bottomLine;

    public void setBottomLineHidden(boolean hide) {
        bottomLine.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void onClick(View v) {
        //do nothing
    }

    /**
     * By default this finishes the whole host activity, not only this fragment; subclasses
     * override it to change the back action.
     */
    public void onBackClick(View v) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    protected void setTitleResId(int resId) {
        titleView.setText(resId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int type = R.layout.activity_simple_bar_root;
        View rootView = inflater.inflate(type, container, false);
        toolbar = rootView.findViewById(R.id.barTitle);
        navIcon = toolbar.findViewById(R.id.ivNavigation);
        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        });
        titleView = toolbar.findViewById(R.id.tvTitle);
        LinearLayout rightMenu = toolbar.findViewById(R.id.llMenu);
        bottomLine = rootView.findViewById(R.id.baseLine);
        // When the ScreenUtils device check matches, the toolbar is pushed down by 40 dp through
        // its layout params, which requires its parent to be a RelativeLayout for the cast.
        if (ScreenUtils.isSamsungG97()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            layoutParams.topMargin = ScreenUtils.dpToPxInt(40.0F, getContext());
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // super runs first so the status-bar setup is done; a ViewStub can be inflated only once,
        // and each onCreateView gives a fresh stub.
        ViewStub contentStub = findView(R.id.layout_root_content);
        contentStub.setLayoutResource(getContentLayoutId());
        contentStub.inflate();
    }

    /**
     * Layout resource inflated into the stub below the toolbar.
     */
    protected abstract int getContentLayoutId();
}
