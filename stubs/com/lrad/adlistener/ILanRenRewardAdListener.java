// Stand-in for the LanRen ad SDK (com.lrad), which no registry serves: it shows no ad and grants no
// reward; every ad load ends in onRewardError.
package com.lrad.adlistener;

import com.lrad.adSource.IRewardVideoProvider;

public interface ILanRenRewardAdListener {
    void onRewardVideoCached();

    void onRewardError(int code, String message);

    void onRewardVideoLoad(IRewardVideoProvider provider);
}
