/*
 * Declares the Retrofit endpoints for the E911 feature: sending an alarm, place lookup
 * (autocomplete, nearby search and details), the user's E911 state and authorization URL, and add,
 * query, update and delete of saved addresses plus their device bindings. Every method takes its
 * parameters as one query map, which E911Repository builds, and returns an RxJava Observable. Most
 * results come wrapped in Response and are unwrapped by the repository, while the place lookups
 * return their bean directly.
 */
package com.syvolin.cloud.e911.api

import com.syvolin.base.http.Response
import com.syvolin.cloud.e911.AddressDeviceList
import com.syvolin.cloud.e911.bean.AddressInfo
import com.syvolin.cloud.newCloud.bean.AddressDetail
import com.syvolin.cloud.newCloud.bean.E911AuthInfo
import com.syvolin.cloud.newCloud.bean.E911Info
import com.syvolin.cloud.newCloud.bean.NearbyAddressList
import com.syvolin.cloud.newCloud.bean.QueryAddressInfo

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface E911Api {

    /**
     * Although this is a POST, the alarm's inputs travel as query parameters in the map, as they
     * do for every endpoint here.
     */
    @POST("/vas/v8/e911/noonlight/alarms")
    fun sendE911Alert(
        @QueryMap map: Map<String, String>
    ): Observable<Response<String>>

    /**
     * The three place lookups return a bare bean rather than a Response, so the repository cannot
     * apply its Response-unwrapping transformer to them.
     */
    @GET("/vas/v8/e911/place/autocomplete/json")
    fun getAutoComplete(
        @QueryMap map: Map<String, String>
    ): Observable<QueryAddressInfo>

    @GET("/vas/v8/e911/place/nearbysearch/json")
    fun getNearby(
        @QueryMap map: Map<String, String>
    ): Observable<NearbyAddressList>

    @GET("/vas/v8/e911/place/details/json")
    fun getPlaceDetail(
        @QueryMap map: Map<String, String>
    ): Observable<AddressDetail>

    @GET("/vas/v8/e911/users/state")
    fun getE911State(
        @QueryMap map: Map<String, String>
    ): Observable<Response<E911Info>>

    @GET("/vas/v8/e911/noonlight/getAuthorizeUrl")
    fun getE911AuthUrl(
        @QueryMap map: Map<String, String>
    ): Observable<Response<E911AuthInfo>>

    /**
     * Each hmac header lists, comma-separated, exactly the query keys the repository puts into
     * this call's map, so adding a parameter on one side means adding it on the other.
     */
    @POST("/users/address/add")
    @Headers("hmac:userid,seq,timestamp,line1,line2,city,state,zip")
    fun addAddress(@QueryMap map: Map<String, String>): Observable<Response<AddressInfo>>

    @GET("/users/address/query")
    @Headers("hmac:userid,seq,timestamp")
    fun queryE911Address(@QueryMap map: Map<String, String>): Observable<Response<List<AddressInfo>>>

    @POST("/users/address/update")
    @Headers("hmac:userid,seq,timestamp,addressId,line1,line2,city,state,zip")
    fun updateAddress(@QueryMap map: Map<String, String>): Observable<Response<String>>

    @POST("/users/address/delete")
    @Headers("hmac:userid,seq,timestamp,addressId")
    fun deleteAddress(@QueryMap map: Map<String, String>): Observable<Response<String>>

    @POST("/users/address/devices")
    @Headers("hmac:userid,seq,timestamp,addressId,deleteUids,insertUids")
    fun updateDeviceAddresses(@QueryMap map: Map<String, String>): Observable<Response<String>>

    @GET("/users/address/devices")
    @Headers("hmac:userid,seq,timestamp")
    fun getAddressDevices(@QueryMap map: Map<String, String>): Observable<Response<List<AddressDeviceList>>>
}
