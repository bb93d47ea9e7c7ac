/*
 * Describes a cloud-service SKU that Gson fills, with the ids, plan, subscription type and price
 * read straight from JSON fields. Its texts, image links, feature labels and default flag come
 * instead from paperworkSkuFieldList, which each getter searches again by a fixed fieldKey string
 * on every call.
 */
package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CloudServiceSku(
    @SerializedName("skuId") var skuId: Int,
    @SerializedName("channelId")var channelId:Int,
    @SerializedName("planId") var planId: String,
    @SerializedName("subscribeType") var subscribeType: Int,
    @SerializedName("activePrice") var activePrice: Int,
    @SerializedName("paperworkSkuFieldList") var paperworkSkuFieldList: List<CloudServiceSkuField>?
) {
    // Display texts are looked up by field key; null when the list or the key is missing
    fun getTitle() = paperworkSkuFieldList?.find { it.key == "A_TI_YAN_YUN_FU_WU" }?.value
    /**
     * When several fields share a key, find returns the first in list order, so later duplicates
     * are never returned.
     */
    fun getSubTitle() = paperworkSkuFieldList?.find { it.key == "C_YAO_QING_NI_YUAN_TI_YAN_YUN_FU_WU" }?.value
    fun getDesc() = paperworkSkuFieldList?.find { it.key == "B_SHUI_JI_ZHUAN_XIANG" }?.value
    fun getFullPrice() = paperworkSkuFieldList?.find { it.key == "K_NEXT_PRICE" }?.value
    fun getConfirmTextF() = paperworkSkuFieldList?.find { it.key == "Y_AN_NIU" }?.value
    fun getConfirmTextL() = paperworkSkuFieldList?.find { it.key == "D_AN_NIU" }?.value
    fun getConfirmText4G() = paperworkSkuFieldList?.find { it.key == "E_4G_DEVICE_AN_NIU" }?.value

    fun getUrl1() = paperworkSkuFieldList?.find { it.key == "F_IMG_URL1" }?.value

    fun getUrl2() = paperworkSkuFieldList?.find { it.key == "G_IMG_URL2" }?.value

    fun getType1() = paperworkSkuFieldList?.find { it.key == "J_SKU_FEATURE1" }?.value
    fun getType2() = paperworkSkuFieldList?.find { it.key == "J_SKU_FEATURE2" }?.value
    fun getType3() = paperworkSkuFieldList?.find { it.key == "J_SKU_FEATURE3" }?.value

    /**
     * Only the exact value "1" marks the default; a null list, an absent key or any other value,
     * such as "true", gives false.
     */
    fun isDefault() = if (paperworkSkuFieldList?.find { it.key == "H_DEFAULT_VAL" }?.value == "1") {
        true
    } else {
        false
    }
}
