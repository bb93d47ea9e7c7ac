/*
 * Shows StoreFragment and is reachable through the ARouter path /device/store. onCreate sets the
 * layout and replaces whatever is in fragment_container with a new StoreFragment, so after a
 * recreation the new fragment takes the place of any restored one. The declared onClick does
 * nothing.
 */
package com.dorvania.yicamera.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.fragment.StoreFragment;
import com.syvolin.base.ui.BaseActivity;

@Route(path = "/device/store")
public class StoreActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        StoreFragment fragment = new StoreFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();

    }

    @Override
    public void onClick(View v)
    {


    }

}
