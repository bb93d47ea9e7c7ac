/*
 * Declares three callbacks, each handed the ShakeDialogFragment whose settings were shown, hidden
 * or changed.
 */
package com.dorvania.yicamera.j;

import com.dorvania.yicamera.fragment.ShakeDialogFragment;

public interface SettingsFragmentListener {
    void onSettingsShown(ShakeDialogFragment fragment);

    void onSettingsHidden(ShakeDialogFragment fragment);

    void onSettingsChanged(ShakeDialogFragment fragment);
}
