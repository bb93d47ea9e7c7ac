/*
 * Lets the user pick an address from a map screen, either by typing into an autocomplete search or
 * by panning the map to list places near its center, and returns the chosen address to the caller.
 * The Google API client connects in onStart and, once connected, centers the camera on the last
 * known device location. Each camera stop records the map center in centerLatLng, which both the
 * nearby query and the autocomplete bias read. Tapping either list fetches place details, turns
 * them into an AddressInfo, puts it in the result under "GOOGLE_ADDRESS" and finishes the
 * activity.
 */
package com.syvolin.cloud.e911.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.view.DividerItemDecoration
import com.syvolin.cloud.R
import com.syvolin.cloud.e911.E911Initializer
import com.syvolin.cloud.e911.api.E911Repository
import com.syvolin.cloud.e911.bean.AddressInfo
import com.syvolin.cloud.e911.bean.GoogleAddress
import com.syvolin.base.adapter.BaseAdapter2
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class SelectLocationActivity : SimpleBarRootActivity(),
        OnMapReadyCallback,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleMap.OnMarkerClickListener {

    private val tag = "SelectLocationActivity"

    @Inject
    lateinit var e911Service: E911Repository

    @Inject
    lateinit var yiStatistic: DeviceBuilder

    /**
     * Created lazily the first time a device location arrives and then only repositioned; it is
     * never added to the map in this class.
     */
    private var markerOptions: MarkerOptions? = null
    private var googleMap: GoogleMap? = null
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Stays null until the first camera-idle event, so any autocomplete typed before then is sent
     * with an empty location string.
     */
    private var centerLatLng: LatLng? = null
    /**
     * Set by the text watcher when the field becomes blank, so an autocomplete response that
     * arrives after the user cleared the field does not show the list again.
     */
    private var queryEmpty = false
    /**
     * Backing lists are read by index in the click listeners, so they must keep the same order as
     * the copies handed to the adapters.
     */
    private val predictionList = mutableListOf<GoogleAddress>()
    private val nearbyList = mutableListOf<GoogleAddress>()

    private val predictionAdapter = AddressAdapter(R.layout.cl_item_google_address)

    private val nearbyAdapter = AddressAdapter(R.layout.cl_item_google_address)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must run before any use of e911Service or yiStatistic; searchPlaces and the
        // click listeners below depend on it.
        E911Initializer.e911Component.injectSelectLocation(this)
        setContentView(R.layout.cl_activity_select_location)
        setTitle(R.string.activity_title_select_location)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.fm_google_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        // The client is only built here, and connect is called in onStart, so onConnected and the
        // recentering it triggers happen after onCreate returns.
        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build()
        }
        findViewById<ImageView>(R.id.ivSelfLocation).setOnClickListener(this)
        // This listener is replaced by the lambda set on the same view further down, so onClick
        // only ever receives the self-location button.
        findViewById<ImageView>(R.id.ivCancel).setOnClickListener(this)

        loadApiKey()

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(baseContext)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(this, resources.getColor(R.color.line_color)))
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        predictionAdapter.setItemClickListener { view, position ->
            selectAddress(predictionList[position])
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = predictionAdapter

        findViewById<RecyclerView>(R.id.locationRecyclerview).layoutManager = LinearLayoutManager(baseContext)
        findViewById<RecyclerView>(R.id.locationRecyclerview).addItemDecoration(DividerItemDecoration(this, resources.getColor(R.color.line_color)))
        findViewById<RecyclerView>(R.id.locationRecyclerview).setHasFixedSize(true)
        // Nearby picks send an "e911_edit_address" event with action "select_on_map" before
        // resolving; prediction picks send no event.
        nearbyAdapter.setItemClickListener { view, position ->
            yiStatistic.build(this).event("e911_edit_address")
                    .param("action","select_on_map")
                    .send()
            selectAddress(nearbyList[position])
        }
        findViewById<RecyclerView>(R.id.locationRecyclerview).adapter = nearbyAdapter
        findViewById<ImageView>(R.id.ivCancel).setOnClickListener {
            findViewById<EditText>(R.id.etAddress).setText("")
        }
        // Subscribes the text-watcher stream once; later calls only happen from its own error
        // handler.
        searchPlaces()
    }


    /**
     * Fetches full place details for the tapped entry and flattens them into an AddressInfo; on
     * success the activity finishes with RESULT_OK, while on error the loading indicator is
     * dismissed and the screen stays open for another pick.
     */
    private fun selectAddress(googleAddress: GoogleAddress) {
        showLoading()
        e911Service.getPlaceDetail(googleAddress.placeId)
                .observeOn(Schedulers.io())
                .map {
                    AppLogger.debug("place details $it");
                    val addressInfo = AddressInfo()
                    val lineBuilder = StringBuilder()
                    // Components are read in response order and every type of a component is
                    // matched, so a component tagged with several types can fill several fields.
                    // For example street_number "12" then route "Main St" yields line1 "12 Main St
                    // " with a trailing space; a repeated locality, state or zip type keeps the
                    // last value.
                    it.result.address_components.forEach { component ->
                        component.types.forEach {
                            when (it) {
                                "street_number" -> {
                                    lineBuilder.append(component.short_name)
                                    lineBuilder.append(" ")
                                }
                                "route" -> {
                                    lineBuilder.append(component.short_name)
                                    lineBuilder.append(" ")
                                }
                                "locality" -> {
                                    addressInfo.city = component.short_name
                                }
                                "administrative_area_level_1" -> {
                                    addressInfo.state = component.short_name
                                }
                                "postal_code" -> {
                                    addressInfo.zip = component.short_name
                                }
                            }
                        }
                    }
                   // When neither street_number nor route is present, line1 becomes an empty
                   // string rather than null.
                   addressInfo.line1 = lineBuilder.toString()
                    addressInfo
                }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(object : BaseObserver<AddressInfo>() {
                    override fun onNext(t: AddressInfo) {
                        dismissLoading()
                        setResult(Activity.RESULT_OK, Intent().also {
                            it.putExtra("GOOGLE_ADDRESS", t)
                        })
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissLoading()
                    }
                })
    }

    /**
     * Reads the Maps key from manifest meta-data; a missing entry, or a NameNotFoundException,
     * yields an empty string.
     */
    private fun loadApiKey(): String {
        return try {
            val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

            info.metaData.getString("com.google.android.geo.API_KEY") ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Callbacks are unregistered before disconnecting so the client holds no references to
        // this destroyed activity.
        googleApiClient?.unregisterConnectionCallbacks(this)
        googleApiClient?.unregisterConnectionFailedListener(this)
        googleApiClient?.disconnect()
    }

    override fun onStart() {
        super.onStart()
        // Connect here and disconnect in onStop, so each time the activity returns to the
        // foreground onConnected fires again and the camera is recentered on the device.
        googleApiClient?.connect()
    }

    override fun onStop() {
        super.onStop()
        googleApiClient?.disconnect()
    }

    override fun onMapReady(map: GoogleMap) {
        AppLogger.errorWithTag(tag, "onmap ready ")
        googleMap = map
        // Nearby loading needs the map instance to register the camera-idle listener, so it can
        // only start here.
        googleMap?.setOnMarkerClickListener(this)

        loadNearbyPlaces()
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // Returning true consumes the tap, which stops the map's default behaviour of moving the
        // camera and opening an info window.
        return true
    }

    override fun onConnected(bundle: Bundle?) {
        AppLogger.errorWithTag(tag, "connection connected ")
        moveToCurrentLocation()
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        AppLogger.errorWithTag(tag, "connection failed ${result.errorMessage} code = ${result.errorCode}")
    }

    override fun onConnectionSuspended(cause: Int) {
        AppLogger.errorWithTag(tag, "connection suspend $cause")
    }

    /**
     * The emitter is driven by the address field's text watcher; blank input never reaches the
     * network and instead hides the prediction list directly.
     */
    private fun searchPlaces() {
        // Emits every non-blank text typed into the address field as an autocomplete query
        Observable.create<String> { emitter ->
            val watcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable) {

                    if (!TextUtils.isEmpty(s.toString().trim())) {
                        // Cleared before emitting so the pending response for this text is allowed
                        // to show.
                        queryEmpty = false;
                        emitter.onNext(s.toString())
                        findViewById<ImageView>(R.id.ivCancel).visibility = View.VISIBLE
                    } else {
                        queryEmpty = true;
                        findViewById<ImageView>(R.id.ivCancel).visibility = View.GONE
                        predictionList.clear()
                        predictionAdapter.setData(predictionList)
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            }
            findViewById<EditText>(R.id.etAddress).addTextChangedListener(watcher)
            // Removing the watcher on disposal is what lets the error handler call searchPlaces
            // again without stacking a second watcher on the field.
            emitter.setCancellable {
                runOnUiThread { findViewById<EditText>(R.id.etAddress).removeTextChangedListener(watcher) }
            }
        }
                .switchMap {
                    // Biases the query toward the last map center as "lat,lng", e.g. 37.4,-122.1
                    // becomes "37.4,-122.1".
                    val latLngStr = centerLatLng?.let {
                        "${it.latitude},${it.longitude}"
                    } ?: ""
                    // switchMap drops the in-flight request when a newer text arrives, so a slow
                    // response for "12 Ma" cannot overwrite results for "12 Main".
                    e911Service.getAutoComplete(it, "address", latLngStr)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // The list is rebuilt on the main thread, matching where the click listener
                    // reads it.
                    predictionList.clear()
                    for (i in it.predictions) {
                        val googleAddress = GoogleAddress()
                        googleAddress.placeId = i.place_id
                        googleAddress.description = i.description
                        predictionList.add(googleAddress)
                    }
                    it
                }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(object : BaseObserver<Any>() {
                    override fun onError(e: Throwable) {
                        AppLogger.error("get address error $e");
                        // An error terminates the stream, which disposes it and removes the old
                        // watcher; calling searchPlaces again attaches a fresh watcher so typing
                        // keeps working.
                        searchPlaces()
                    }

                    override fun onComplete() {

                    }

                    override fun onNext(t: Any) {
                        if (!queryEmpty) {
                            // Pushes a copy into the adapter, so the later clear of predictionList
                            // in the next response does not alter rows already on screen.
                            predictionAdapter.setData(predictionList)
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        }
                    }
                })
    }

    /**
     * Called from onConnected and from the self-location button; without fine location permission
     * it only asks for it and returns, so locating happens on a later call once permission is
     * granted.
     */
    @SuppressLint("CheckResult")
    private fun moveToCurrentLocation() {
        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                )
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    locationPermissionRequestCode
            )
            return
        } else {
            // Hides the built-in my-location button because the layout supplies its own
            // ivSelfLocation control.
            googleMap?.uiSettings?.isMyLocationButtonEnabled = false

            var currentLocation: LatLng? = null
            Observable
                    .create<Any> { emitter ->
                        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this@SelectLocationActivity)
                        // Only after the availability query succeeds is the last location
                        // requested; a null last location leaves the camera where it was.
                        fusedLocationProviderClient.locationAvailability.addOnSuccessListener {
                            fusedLocationProviderClient.lastLocation.addOnSuccessListener { location: Location? ->
                                if (location == null) {
                                    return@addOnSuccessListener
                                }
                                // Kept in a local captured by both lambdas so the subscriber below
                                // can reuse the same coordinates.
                                currentLocation = LatLng(location.latitude, location.longitude)
                                if (markerOptions == null) {
                                    markerOptions = MarkerOptions()
                                }
                                markerOptions?.position(currentLocation!!)
                                // The camera moves inside the success callback, which runs on the
                                // main thread; if the map is not ready yet the move is skipped.
                                googleMap?.let { googleMap ->
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation!!, 16.0f))
                                }
                            }

                        }
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe {
                        currentLocation?.let {
                            googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 16.0f))
                        }
                    }
        }
    }

    /**
     * Registers a single camera-idle listener on the map and turns each idle event into a
     * nearby-places request around the current center.
     */
    private fun loadNearbyPlaces() {
        // Queries places around the map center each time the camera stops moving
        Observable.create<Any> { emitter ->
            googleMap?.setOnCameraIdleListener {
                AppLogger.debug("location on camera idle called")
                // The center is half the measured size of the map container in pixels, e.g. a 1080
                // by 800 view gives the point (540, 400), which the projection converts to the
                // LatLng under the middle of the visible map.
                val center = Point(findViewById<RelativeLayout>(R.id.rlGoogleMap).measuredWidth / 2,
                        findViewById<RelativeLayout>(R.id.rlGoogleMap).measuredHeight / 2)
                AppLogger.debug("location center x = ${center.x} center y = ${center.y}")
                // Written before emitting so the flatMap step reads the center that matches this
                // idle event.
                centerLatLng = googleMap!!.projection.fromScreenLocation(center)
                AppLogger.debug("location on camera idle lat = ${centerLatLng?.latitude} longt = ${centerLatLng?.longitude}")
                emitter.onNext("")
            }

        }
                .flatMap {
                    // The center is formatted the same way as in the autocomplete bias.
                    e911Service.getNearbyAddresses("${centerLatLng?.latitude},${centerLatLng?.longitude}", "1000")
                }
                .map {
                    // The nearby entries use the place name as their description, while
                    // predictions use the full description text.
                    nearbyList.clear()
                    for (i in it.results) {
                        val googleAddress = GoogleAddress()
                        googleAddress.placeId = i.place_id
                        googleAddress.description = i.name
                        nearbyList.add(googleAddress)
                    }

                }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(object : Observer<Any> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(t: Any) {
                        // The adapter takes its own copy of nearbyList, matching how the click
                        // listener indexes the same list.
                        nearbyAdapter.setData(nearbyList)
                    }

                    override fun onError(e: Throwable) {
                        AppLogger.error("query nearby place error $e")
                        // Resubscribing replaces the map's camera-idle listener with a new one, so
                        // only one listener stays active after a failure.
                        loadNearbyPlaces()
                    }

                })
    }

    /**
     * Only the self-location button reaches this handler, because the cancel button's listener is
     * replaced in onCreate.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.ivSelfLocation) {
            moveToCurrentLocation()
        }
    }

    /**
     * Holds its own copy of the rows, so the activity's lists can be cleared and refilled without
     * changing what is displayed until setData is called.
     */
    inner class AddressAdapter(layout: Int) : BaseAdapter2(layout) {

        private val addresses = mutableListOf<GoogleAddress>()

        override fun getItemCount(): Int {
            return addresses.size
        }

        override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder?, pos: Int) {
            // Rows show only the description; the place id stays in the activity's list and is
            // used when the row is tapped.
            holder!!.getTextView(R.id.tvAddress).text = addresses[pos].description
        }

        /**
         * Replaces all rows and refreshes the whole list, so passing an empty list clears the
         * display.
         */
        fun setData(googleAddress: List<GoogleAddress>) {
            this.addresses.clear()
            this.addresses.addAll(googleAddress)
            notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Passed to requestPermissions to identify the location permission request.
         */
        private const val locationPermissionRequestCode = 1
    }
}
