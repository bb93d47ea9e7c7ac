/*
 * Catalog of pairable device categories and models used to build the pairing menu. CategoryMenu
 * and CategoryType both list the same five categories, and DeviceType lists models with their
 * name, icon, code, catalog string and model. CategoryType and DeviceType both implement
 * CatalogItem, so they can share one list. getCategoryItems drops models by region, then emits
 * each category followed by its models two at a time, storing the second of each pair in
 * pairedDevice on the first.
 */
package com.dorvania.yicamera.bean

import com.dorvania.yicamera.R
import com.dorvania.yicamera.config.RegionManager

class DeviceAllType {

    /**
     * Menu entries linking a display string to the matching CategoryType; isSelected sits on the
     * enum constant, so every user of that constant sees the same flag.
     */
    enum class CategoryMenu(val nameRes: Int, val type: CategoryType) {
        DEVICE_OUTDOOR_CAMERA(R.string.pairing_device_catalog_outdoor, CategoryType.DEVICE_OUTDOOR_CAMERA),
        DEVICE_WIREFREE_CAMERA(R.string.pairing_device_catalog_wirefree, CategoryType.DEVICE_WIREFREE_CAMERA),
        DEVICE_INDOOR_CAMERA(R.string.pairing_device_catalog_indoor, CategoryType.DEVICE_INDOOR_CAMERA),
        DEVICE_BASE_STATION(R.string.pairing_device_catalog_basestation, CategoryType.DEVICE_BASE_STATION),
        DEVICE_SMART_SENSOR(R.string.pairing_device_catalog_sensor, CategoryType.DEVICE_SMART_SENSOR);

        var isSelected: Boolean = false
    }

    /**
     * Category headers; catalogRes is the key getCategoryItems matches against
     * DeviceType.catalogRes to group models.
     */
    enum class CategoryType(override val catalogRes: Int) : CatalogItem {
        DEVICE_OUTDOOR_CAMERA(R.string.pairing_device_catalog_outdoor),
        DEVICE_WIREFREE_CAMERA(R.string.pairing_device_catalog_wirefree),
        DEVICE_INDOOR_CAMERA(R.string.pairing_device_catalog_indoor),
        DEVICE_BASE_STATION(R.string.pairing_device_catalog_basestation),
        DEVICE_SMART_SENSOR(R.string.pairing_device_catalog_sensor)
    }

    /**
     * Common type for the mixed list of category headers and device entries that getCategoryItems
     * returns.
     */
    interface CatalogItem {
        val catalogRes: Int
    }

    /**
     * Models are grouped into categories only by catalogRes; several share a category, and W102
     * and W12GA use the same icon.
     */
    enum class DeviceType(val nameRes: Int, val iconRes: Int, val code: String, override val catalogRes: Int, val model: String) : CatalogItem {
        DEVICE_H30(R.string.system_name_H30, R.drawable.choose_camera_type_g8, "h30", R.string.pairing_device_catalog_outdoor, "H30"),
        DEVICE_H31(R.string.system_name_H31, R.drawable.choose_camera_type_h31, "h31", R.string.pairing_device_catalog_outdoor, "H31"),

        DEVICE_H18(R.string.system_name_homeCamera, R.drawable.choose_camera_type_g1, "yunyi.camera.v1", R.string.pairing_device_catalog_indoor, "H18"),
        DEVICE_Y20(R.string.system_name_Y20, R.drawable.choose_camera_type_g6, "yunyi.camera.y20", R.string.pairing_device_catalog_indoor, "Y20"),
        DEVICE_Y28GA(R.string.pairing_device_y28, R.drawable.choose_camera_type_y28ga, "y28ga", R.string.pairing_device_catalog_indoor, "Y28GA"),
        DEVICE_H21(R.string.my_camera_H21, R.drawable.choose_camera_type_g2, "yunyi.camera.htwo1", R.string.pairing_device_catalog_indoor, "H21"),
        DEVICE_Y25(R.string.system_name_Y25, R.drawable.choose_camera_type_y25, "y25", R.string.pairing_device_catalog_indoor, "Y25"),
        DEVICE_Y10(R.string.system_name_Y10, R.drawable.choose_camera_type_g7, "y10", R.string.pairing_device_catalog_indoor, "Y10"),
        DEVICE_H19(R.string.system_name_H19, R.drawable.choose_camera_type_g3, "h19", R.string.pairing_device_catalog_indoor, "H19"),
        DEVICE_H20(R.string.system_name_H20, R.drawable.choose_camera_type_h20, "h20", R.string.pairing_device_catalog_indoor, "H20"),
        DEVICE_Y19(R.string.system_name_Y19, R.drawable.choose_camera_type_g9, "y19", R.string.pairing_device_catalog_indoor, "Y19"),
        DEVICE_Y30(R.string.system_name_Y30, R.drawable.choose_camera_type_y30, "y30", R.string.pairing_device_catalog_indoor, "Y30"),
        DEVICE_Y32(R.string.system_name_Y32, R.drawable.choose_camera_type_y32, "y32", R.string.pairing_device_catalog_indoor, "Y32"),

        DEVICE_W10(R.string.system_name_W10, R.drawable.choose_camera_type_w10, "w10", R.string.pairing_device_catalog_wirefree, "W10"),
        DEVICE_N10(R.string.my_camera_N10, R.drawable.choose_camera_type_n10, "n10", R.string.pairing_device_catalog_basestation, "N10"),
        DEVICE_N20(R.string.system_name_N20, R.drawable.choose_camera_type_n20, "n20", R.string.pairing_device_catalog_sensor, "N20"),
        DEVICE_N30(R.string.system_name_N30, R.drawable.choose_camera_type_n30, "n30", R.string.pairing_device_catalog_sensor, "N30"),
        DEVICE_W102(R.string.system_name_W102, R.drawable.choose_camera_type_w102, "w102", R.string.pairing_device_catalog_wirefree, "W102"),
        DEVICE_W12GA(R.string.system_name_w12ga, R.drawable.choose_camera_type_w102, "w12ga", R.string.pairing_device_catalog_wirefree, "W12GA"),
        DEVICE_R30GB(R.string.system_name_R30GB, R.drawable.choose_camera_type_r30gb, "r30gb", R.string.pairing_device_catalog_indoor, "R30GB"),
        DEVICE_H50GA(R.string.pairing_device_h50_51, R.drawable.choose_camera_type_h50ga, "h50ga", R.string.pairing_device_catalog_indoor, "H50GA"),
        DEVICE_H52GA(R.string.pairing_device_h52, R.drawable.choose_camera_type_h52ga, "h52ga", R.string.pairing_device_catalog_indoor, "H52GA"),
        DEVICE_Y501C(R.string.baby_camera_nameCap, R.drawable.y501_final_rabbit_front, "y501c", R.string.pairing_device_catalog_indoor, "Y501C"),
        DEVICE_D201(R.string.system_name_D201, R.drawable.choose_camera_type_d201, "d201", R.string.pairing_device_catalog_indoor, "D201"),
        DEVICE_R40GA(R.string.system_name_R40GA, R.drawable.choose_camera_type_r40ga, "r40ga", R.string.pairing_device_catalog_outdoor, "R40ga"),
        DEVICE_H60GA(R.string.YICamera_4Pro, R.drawable.choose_camera_type_h60ga, "h60ga", R.string.pairing_device_catalog_indoor, "H60ga");


        /**
         * Set by getCategoryItems to the model shown beside this one; because it lives on the enum
         * constant it persists across calls and is only overwritten, never cleared, when a later
         * call pairs it differently.
         */
        var pairedDevice: DeviceType? = null

    }


    companion object {
        /**
         * Returns a new mutable list of all menu entries in declaration order.
         */
        fun getAllCategoryMenus(): ArrayList<CategoryMenu> {
            return ArrayList(CategoryMenu.values().asList())
        }

        fun getCategoryItems(): ArrayList<CatalogItem> {
            val list: ArrayList<CatalogItem> = ArrayList()
            // Copied into a mutable list so region rules can remove models without affecting the
            // enum.
            val deviceList: ArrayList<DeviceType> = ArrayList(DeviceType.values().asList())
            // Region filtering: Y10 is kept only in China, H52GA is dropped in the Sea region, and
            // H50GA is dropped in Europe and the USA.
            if (!RegionManager.isChina()) {
                deviceList.remove(DeviceType.DEVICE_Y10)
            }
            if (RegionManager.isSea()) {
                deviceList.remove(DeviceType.DEVICE_H52GA)
            }
            if (RegionManager.isEurope() || RegionManager.isUsa()) {
                deviceList.remove(DeviceType.DEVICE_H50GA)
            }
            // Each category header is added just before its own models, following CategoryType
            // declaration order.
            CategoryType.values().forEach {
                list.add(it)

                val subList: ArrayList<DeviceType> = ArrayList()
                // The filter keeps enum order, so pairs are neighbouring models of the same
                // category.
                deviceList.forEach { deviceItem ->
                    if (deviceItem.catalogRes == it.catalogRes) {
                        subList.add(deviceItem)
                    }
                }

                // Steps by two, so only the first model of each pair is added to the list; for a
                // category with models A, B, C the list gets A with pairedDevice B, then C with no
                // new pairing, and B is reachable only through A.
                for (i in subList.indices step 2) {
                    val device = subList[i]
                    if (i + 1 < subList.size) {
                        device.pairedDevice = subList[i + 1]
                    }
                    list.add(device)
                }
            }
            return list
        }
    }
}
