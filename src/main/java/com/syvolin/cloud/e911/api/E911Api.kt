package com.syvolin.cloud.e911.api

import com.syvolin.base.http.Response
import com.syvolin.cloud.e911.AddressDeviceList
import com.syvolin.cloud.e911.bean.AddressInfo
import com.syvolin.cloud.newCloud.bean.AddressDetail
import com.syvolin.cloud.newCloud.bean.E911AuthInfo
import com.syvolin.cloud.newCloud.bean.E911Info
import com.syvolin.cloud.newCloud.bean.NearbyAddressList
import com.syvolin.cloud.newCloud.bean.QueryAddressInfo

import io.reactivex.i_2

import retrofit2.v.f_2
import retrofit2.v.j
import retrofit2.v.n
import retrofit2.v.s

/**
 * Paths under /vas/v8/e911 carry no hmac list, while each /users/address call names the keys its
 * map must hold.
 */
interface E911Api {

    @n("/vas/v8/e911/noonlight/alarms")
    fun sendE911Alert(
        @s map: Map<String, String>
    ): i_2<Response<String>>

    /**
     * Unlike the calls returning Response, these three place lookups return their bean directly.
     */
    @f_2("/vas/v8/e911/place/autocomplete/json")
    fun getAutoComplete(
        @s map: Map<String, String>
    ): i_2<QueryAddressInfo>

    @f_2("/vas/v8/e911/place/nearbysearch/json")
    fun getNearby(
        @s map: Map<String, String>
    ): i_2<NearbyAddressList>

    @f_2("/vas/v8/e911/place/details/json")
    fun getPlaceDetail(
        @s map: Map<String, String>
    ): i_2<AddressDetail>

    @f_2("/vas/v8/e911/users/state")
    fun getE911State(
        @s map: Map<String, String>
    ): i_2<Response<E911Info>>

    @f_2("/vas/v8/e911/noonlight/getAuthorizeUrl")
    fun getE911AuthUrl(
        @s map: Map<String, String>
    ): i_2<Response<E911AuthInfo>>

    /**
     * Every key in this hmac list must be put in the map by E911Repository.addAddress, so renaming
     * a key on either side breaks the match.
     */
    @n("/users/address/add")
    @j("hmac:userid,seq,timestamp,line1,line2,city,state,zip")
    fun addAddress(@s map: Map<String, String>): i_2<Response<AddressInfo>>

    @f_2("/users/address/query")
    @j("hmac:userid,seq,timestamp")
    fun queryE911Address(@s map: Map<String, String>): i_2<Response<List<AddressInfo>>>

    @n("/users/address/update")
    @j("hmac:userid,seq,timestamp,addressId,line1,line2,city,state,zip")
    fun updateAddress(@s map: Map<String, String>): i_2<Response<String>>

    @n("/users/address/delete")
    @j("hmac:userid,seq,timestamp,addressId")
    fun deleteAddress(@s map: Map<String, String>): i_2<Response<String>>

    /**
     * Same path as getAddressDevices; this one differs only by its annotation and the extra
     * addressId, deleteUids and insertUids keys.
     */
    @n("/users/address/devices")
    @j("hmac:userid,seq,timestamp,addressId,deleteUids,insertUids")
    fun updateDeviceAddresses(@s map: Map<String, String>): i_2<Response<String>>

    @f_2("/users/address/devices")
    @j("hmac:userid,seq,timestamp")
    fun getAddressDevices(@s map: Map<String, String>): i_2<Response<List<AddressDeviceList>>>
}
