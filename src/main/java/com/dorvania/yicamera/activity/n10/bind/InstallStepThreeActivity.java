/*
 * Shows the third installation step, whose next button finishes the activity and returns to the
 * previous screen.
 */
package com.dorvania.yicamera.activity.n10.bind;

import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;

/**
 * 安装流程第3步显示
 */
public class InstallStepThreeActivity extends SimpleBarRootActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_step_three);
        setTitle(R.string.paring_n10_title);

        // finish sets no result, so the launching screen gets the default result code.
        findView(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
