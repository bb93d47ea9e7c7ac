// Stand-in for the LanRen ad SDK (com.lrad), which no registry serves: it shows no ad and grants no
// reward; every ad load ends in onRewardError.
package com.lrad.adSource;

import android.app.Activity;

public interface IRewardVideoProvider {
    /** Shows the loaded reward video; the app passes no options. */
    void show(Activity activity, Object options);
}
