/*
 * Builds the query maps for every E911 endpoint and passes them to E911Api. Each public method
 * starts from createBaseParams, adds a timestamp and its own fields, and then does one of two
 * things. Calls that return a Response get the shared transformer, which turns
 * Observable<Response<T>> into Observable<T>. The three place lookups return bare beans, so they
 * only subscribe on the IO scheduler. The address and device-binding calls send the timestamp in
 * seconds, and all other calls send it in milliseconds.
 */
package com.syvolin.cloud.e911.api

import com.syvolin.base.di.HttpEngine
import com.syvolin.base.http.Response
import com.syvolin.base.http.RetrofitUtil
import com.syvolin.cloud.e911.AddressDeviceList
import com.syvolin.cloud.e911.bean.AddressInfo
import com.syvolin.cloud.newCloud.bean.AddressDetail
import com.syvolin.cloud.newCloud.bean.E911AuthInfo
import com.syvolin.cloud.newCloud.bean.E911Info
import com.syvolin.cloud.newCloud.bean.NearbyAddressList
import com.syvolin.cloud.newCloud.bean.QueryAddressInfo

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.schedulers.Schedulers

class E911Repository(private val e911Api: E911Api, private val httpEngine: HttpEngine) {
    /**
     * The signature fixes only the conversion from Response<T> to T. T is inferred at each compose
     * call from the endpoint's Response type, and anything else the transformer does is decided
     * inside RetrofitUtil.
     */
    private fun <T> applySchedulers(): ObservableTransformer<Response<T>, T> {
        return RetrofitUtil.getResponseTransformer()
    }

    /**
     * Returns a new map on each call, so methods can add keys without affecting one another.
     * userid is read from the current user at call time, and seq is always "1".
     */
    private fun createBaseParams(): HashMap<String, String> {
        val map: HashMap<String, String> = hashMapOf()
        map["userid"] = httpEngine.user.userId
        map["seq"] = "1"
        return map
    }

    fun addAddress(addressInfo: AddressInfo): Observable<AddressInfo> {
        val map = createBaseParams()
        // Whole seconds by integer division; for example, 12345678 ms becomes "12345".
        map["timestamp"] = (System.currentTimeMillis() / 1000).toString()

        //需要签名
        map["line1"] = addressInfo.line1
        map["line2"] = addressInfo.line2
        map["city"] = addressInfo.city
        map["state"] = addressInfo.state
        map["zip"] = addressInfo.zip
        return e911Api.addAddress(map).compose(applySchedulers())
    }

    fun queryAddresses(): Observable<List<AddressInfo>> {
        val map = createBaseParams()
        map["timestamp"] = (System.currentTimeMillis() / 1000).toString()

        return e911Api.queryE911Address(map).compose(applySchedulers())
    }

    fun updateAddress(addressInfo: AddressInfo): Observable<String> {
        val map = createBaseParams()
        map["timestamp"] = (System.currentTimeMillis() / 1000).toString()

        //需要签名
        map["addressId"] = addressInfo.addressId.toString()
        map["line1"] = addressInfo.line1
        map["line2"] = addressInfo.line2
        map["city"] = addressInfo.city
        map["state"] = addressInfo.state
        map["zip"] = addressInfo.zip
        return e911Api.updateAddress(map).compose(applySchedulers())
    }

    fun deleteAddress(addressId: Int): Observable<String> {
        val map = createBaseParams()
        map["timestamp"] = (System.currentTimeMillis() / 1000).toString()

        //需要签名
        map["addressId"] = addressId.toString()
        return e911Api.deleteAddress(map).compose(applySchedulers())
    }

    fun updateDeviceAddresses(
        addressId: Int,
        deleteUids: String,
        insertUids: String
    ): Observable<String> {
        val map = createBaseParams()
        // deleteUids and insertUids are passed through unchanged, so their format is whatever the
        // caller built.
        map["addressId"] = addressId.toString()
        map["timestamp"] = (System.currentTimeMillis() / 1000).toString()

        //需要签名
        map["deleteUids"] = deleteUids
        map["insertUids"] = insertUids
        return e911Api.updateDeviceAddresses(map).compose(applySchedulers())
    }

    fun getAddressDevices(): Observable<List<AddressDeviceList>> {
        val map = createBaseParams()
        map["timestamp"] = (System.currentTimeMillis() / 1000).toString()
        return e911Api.getAddressDevices(map).compose(applySchedulers())
    }

    fun getAutoComplete(
        input: String,
        types: String,
        location: String
    ): Observable<QueryAddressInfo> {
        val map = createBaseParams()
        map["input"] = input
        map["types"] = types
        map["location"] = location
        map["timestamp"] = System.currentTimeMillis().toString()

        // The result is not wrapped in Response, so only subscribeOn is applied. Observers get the
        // raw bean and choose their own observe thread.
        return e911Api.getAutoComplete(map).subscribeOn(Schedulers.io())
    }

    /**
     * Same pattern as the address calls, but the timestamp is in milliseconds.
     */
    fun getE911State(): Observable<E911Info> {
        val map = createBaseParams()
        map["timestamp"] = System.currentTimeMillis().toString()
        return e911Api.getE911State(map).compose(applySchedulers())

    }

    fun getNearbyAddresses(location: String, radius: String): Observable<NearbyAddressList> {
        val map = createBaseParams()
        map["location"] = location
        map["radius"] = radius
        map["timestamp"] = System.currentTimeMillis().toString()

        return e911Api.getNearby(map).subscribeOn(Schedulers.io())
    }

    fun getPlaceDetail(placeId: String): Observable<AddressDetail> {
        val map = createBaseParams()
        map["placeid"] = placeId
        map["timestamp"] = System.currentTimeMillis().toString()

        return e911Api.getPlaceDetail(map).subscribeOn(Schedulers.io())
    }

    fun getE911AuthUrl(): Observable<E911AuthInfo> {
        val map = createBaseParams()
        map["timestamp"] = System.currentTimeMillis().toString()
        return e911Api.getE911AuthUrl(map).compose(applySchedulers())

    }

    /**
     * Sends an alarm for device uid at the saved address addressId. The emitted String is the
     * unwrapped Response body.
     */
    fun sendE911Alert(uid: String, addressId: Int): Observable<String> {
        val map = createBaseParams()
        map["timestamp"] = System.currentTimeMillis().toString()
        map["addressId"] = addressId.toString()
        map["uid"] = uid
        return e911Api.sendE911Alert(map).compose(applySchedulers())
    }


}
