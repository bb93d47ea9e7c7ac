/*
 * Lets a user view and override four server base addresses held in static fields of ServerUrls. On
 * creation each text field is filled from its preference key, or from the current ServerUrls value
 * when that key is unset or empty. saveUrls copies each trimmed, non-empty field into the matching
 * ServerUrls field, so later requests in this process use it, and into preferences, so the next
 * launch shows it. Saving runs from the save button, from the toolbar navigation icon, and from
 * the back key, which is routed through the navigation handler.
 */
package com.dorvania.yicamera.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.ui.SimpleBarRootActivity;

public class CustomUrlActivity extends SimpleBarRootActivity {
    EdittextLayout baseUrlLayout, twnUrlLayout, euUrlLayout, usaUrlLayout;

    /**
     * Preference keys. Each one pairs with one text field and one ServerUrls field, in the same
     * order in onCreate and in saveUrls.
     */
    private String baseUrlKey = "DEBUG_BASE_URL";
    private String twnUrlKey = "DEBUG_BASE_TWN_URL";
    private String euUrlKey = "DEBUG_BASE_EU_URL";
    private String usaUrlKey = "DEBUG_BASE_USA_URL";

    @Override
    public void onNavigationIconClick(View view) {
        // Saves first, then lets the parent class handle the navigation.
        saveUrls();
        super.onNavigationIconClick(view);

    }
    @Override
    public void onBackPressed() {
        // Back is routed through onNavigationIconClick, so a back press saves the fields in the
        // same way the toolbar icon does.
        onNavigationIconClick(null);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_url);

        baseUrlLayout = findView(R.id.et_1);
        String custombase = PreferenceManager.getInstance().getString(baseUrlKey, null);
        // An unset or empty stored value falls back to the address currently in ServerUrls. The
        // field therefore starts blank only when that ServerUrls value is blank too.
        if (!TextUtils.isEmpty(custombase)) {
            baseUrlLayout.getEdittext().setText(custombase);
        }
        else {
            baseUrlLayout.getEdittext().setText(ServerUrls.globalUrl);
        }

        twnUrlLayout = findView(R.id.et_2);
        String customtwn = PreferenceManager.getInstance().getString(twnUrlKey, null);
        if (!TextUtils.isEmpty(customtwn)) {
            twnUrlLayout.getEdittext().setText(customtwn);
        }
        else {
            twnUrlLayout.getEdittext().setText(ServerUrls.sgUrl);
        }

        euUrlLayout = findView(R.id.et_3);
        String customeu = PreferenceManager.getInstance().getString(euUrlKey, null);
        if (!TextUtils.isEmpty(customeu)) {
            euUrlLayout.getEdittext().setText(customeu);
        } else {
            euUrlLayout.getEdittext().setText(ServerUrls.euUrl);
        }

        usaUrlLayout = findView(R.id.et_4);
        String customusa = PreferenceManager.getInstance().getString(usaUrlKey, null);
        if (!TextUtils.isEmpty(customusa)) {
            usaUrlLayout.getEdittext().setText(customusa);
        } else {
            usaUrlLayout.getEdittext().setText(ServerUrls.usUrl);
        }

        // Saves without leaving the screen.
        findView(R.id.save).setOnClickListener((View v) -> {
            saveUrls();
        });

    }

    private void saveUrls() {
        String base = baseUrlLayout.getEdittext().getText().toString().trim();
        // A blank or whitespace-only field is skipped, so neither ServerUrls nor the stored key
        // changes. Clearing a field therefore cannot erase an override that was saved earlier.
        if (!TextUtils.isEmpty(base)) {
            ServerUrls.globalUrl = base;
            PreferenceManager.getInstance().putString(baseUrlKey, base);
        }

        String twn = twnUrlLayout.getEdittext().getText().toString().trim();
        if (!TextUtils.isEmpty(twn)) {
            ServerUrls.sgUrl = twn;
            PreferenceManager.getInstance().putString(twnUrlKey, twn);
        }

        String eu = euUrlLayout.getEdittext().getText().toString().trim();
        if (!TextUtils.isEmpty(eu)) {
            ServerUrls.euUrl = eu;
            PreferenceManager.getInstance().putString(euUrlKey, eu);
        }

        String usa = usaUrlLayout.getEdittext().getText().toString().trim();
        if (!TextUtils.isEmpty(usa)) {
            ServerUrls.usUrl = usa;
            PreferenceManager.getInstance().putString(usaUrlKey, usa);
        }
    }

}
