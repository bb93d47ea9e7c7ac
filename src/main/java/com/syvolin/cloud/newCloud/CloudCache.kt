package com.syvolin.cloud.newCloud

import com.syvolin.cloud.newCloud.download.CloudImageDbManager

/**
 * What the cloud part keeps on this phone for the signed-in account: the cloud image index of its
 * own database. Logout clears it with the app's other per-account tables.
 */
object CloudCache {
    fun clear() {
        CloudImageDbManager.getInstance().removeAllCloudImage()
    }
}
