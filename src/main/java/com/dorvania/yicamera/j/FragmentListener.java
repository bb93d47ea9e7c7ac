/*
 * Declares a single callback that is handed a Fragment.
 */
package com.dorvania.yicamera.j;

import androidx.fragment.app.Fragment;

public interface FragmentListener {
    void onFragmentChanged(Fragment fragment);
}
