/*
 * Hosts CloudMyFragment: onCreate reads the uid, model and is_need_pin_code extras, with the last
 * defaulting to false, and passes them to CloudMyFragment.newInstance.
 */
package com.syvolin.cloud.newCloud.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.fragment.CloudMyFragment;

@Route(path = "/cloud/my", group = "yihome")
public class CloudMyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cl_activity_cloud_my);
        String uid = getIntent().getStringExtra("uid");
        String model = getIntent().getStringExtra("model");
        boolean isNeedPinCode = getIntent().getBooleanExtra("is_need_pin_code", false);
        CloudMyFragment fragment = CloudMyFragment.newInstance(uid, model, isNeedPinCode);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // This runs on every onCreate, including recreation, so each creation puts a fresh
        // fragment in place of whatever fragment_container held.
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }
}
