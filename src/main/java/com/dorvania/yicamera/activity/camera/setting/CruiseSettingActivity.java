/*
 * Hosts a CruiseSettingFragment for the camera uid passed in the intent, placing it in
 * fragment_container. A null or empty uid closes the screen instead.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.fragment.CruiseSettingFragment;
import com.syvolin.base.ui.SimpleBarRootActivity;

public class CruiseSettingActivity extends SimpleBarRootActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cruise_setting);
		String uid = getIntent().getStringExtra("uid");
		setTitle(R.string.camera_cruise_setting_start);
		if(!TextUtils.isEmpty(uid)){
			CruiseSettingFragment fragment = CruiseSettingFragment.newInstance(uid);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// replace swaps out whatever the container holds, so the container keeps one fragment
			// even when onCreate runs again.
			fragmentTransaction.replace(R.id.fragment_container, fragment);
			fragmentTransaction.commit();
		}else{
			finish();
		}
	}
}
