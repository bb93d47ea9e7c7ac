/*
 * Finds devices on the local network. It sends a multicast packet with this phone's Wi-Fi address
 * and a TCP port, then accepts TCP connections on which each device sends one line. The work runs
 * in an RxJava Observable on a new thread. Each line becomes an NSDInfo holding the sender's
 * address and the configured service port, and it is handed to the listener on the main thread. If
 * the TCP port cannot be opened, the next start uses the port plus one; other receive errors
 * restart on the same port. destroy disposes the CompositeDisposable, and a disposed container
 * disposes anything added later, so start is not meant to follow destroy.
 */
package com.dorvania.yicamera.activity.socket.core

import android.content.Context
import android.util.Base64
import com.dorvania.yicamera.activity.n10.NSDInfo
import com.dorvania.yicamera.util.WifiAdmin
import com.syvolin.base.util.PreferenceManager
import com.syvolin.log.AntsLog
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicBoolean

class MulticastDiscoverer(private val view: DeviceFoundListener) {

    private var serverSocket: ServerSocket? = null
    private lateinit var multicastSocket: MulticastSocket
    private lateinit var groupAddress : InetAddress
    private val multicastAddress: String = PreferenceManager.getInstance().getString("DEBUG_MULTICAST_ADDRESS", "224.0.0.224") //组播IP
    private val multicastPort: Int = PreferenceManager.getInstance().getInt("DEBUG_MULTICAST_PORT", 22400) //组播的Port
    /**
     * Not a val because retryAfterError increments it after each failed bind.
     */
    private var serverPort = 30001 //服务端的port
    private val magicWord = "SYVOLIN" //魔术字
    private val servicePort = PreferenceManager.getInstance().getInt("DEBUG_GATEWAY_PORT", 577) //设备提供的service端口
    private var disposables = CompositeDisposable()
    private val running = AtomicBoolean(false) //标识是否在运行中

    //RxJava专用
    private fun runDiscovery(emitter: ObservableEmitter<NSDInfo>){
        // The TCP listener is reused while still bound and open. A failure here is thrown outside the outer
        // catch, so it reaches the subscriber as SocketConnectException and moves the port on.
        try {
            if (null == serverSocket || !serverSocket!!.isBound || serverSocket!!.isClosed) {
                serverSocket = ServerSocket(serverPort)
            }
            AntsLog.D("receiver started")
        } catch (e: Exception) {
            AntsLog.E("socket connect error $e")
            throw SocketConnectException()
        }
        try{
            running.set(true)
            // Closes the multicast socket left by an earlier run before reopening on the same
            // port.
            if (::multicastSocket.isInitialized) multicastSocket.close()
            multicastSocket = MulticastSocket(multicastPort)
            groupAddress = InetAddress.getByName(multicastAddress)
            if (groupAddress.isMulticastAddress) multicastSocket.joinGroup(groupAddress)
            // The listener must also be a Context. If it is not, the cast throws, the outer catch
            // only logs it, and no announcement is sent.
            val addressIndex = intToIp(WifiAdmin(view as Context).ipAddress)
            val targetAddress = "$addressIndex;$serverPort"
            AntsLog.D("before base64 $targetAddress")
            val byteMagicWord = magicWord.toByteArray()
            val bbData = targetAddress.toByteArray()
            val baseData = Base64.encode(bbData, 0)
            val data = byteMagicWord + baseData
            val packet = DatagramPacket(data, data.size, groupAddress, multicastPort)
            multicastSocket.send(packet)
            AntsLog.D("data send ${data.contentToString()}")
            while (running.get()){
                try {
                    AntsLog.D("ready to receive data")
                    // Blocks until a device connects or until stop or destroy closes the listener.
                    val socket = serverSocket!!.accept()
                    socket.use {
                        AntsLog.D("data received")
                        // Only the first line is read, and use closes the connection once the
                        // result has been emitted.
                        val receivedData = BufferedReader(InputStreamReader(socket.getInputStream())).readLine()
                        val deviceInfo =  NSDInfo(receivedData, socket.inetAddress.hostAddress, servicePort)
                        emitter.onNext(deviceInfo)
                    }
                } catch (e: IOException) {
                    AntsLog.E("receive error $e")
                    // When stop or destroy closed the socket, running is already false, so the
                    // error is only logged and the loop ends. Otherwise the error goes to
                    // retryAfterError, which starts again on the same port.
                    if(running.get()){
                        emitter.onError(e)
                        break
                    }
                }
            }

        }catch (e : Exception){
            AntsLog.E("read connect error$e")
        }

    }

    fun start(){
        // Disposing the earlier subscription means only the newest run delivers results and
        // retries.
        disposables.clear()

        disposables.add(Observable.create<NSDInfo> { emitter -> runDiscovery(emitter) }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { deviceInfo -> deliverInfo(deviceInfo) },
                { throwable -> retryAfterError(throwable) }
            )
        )

    }

    private fun deliverInfo(serviceInfo : NSDInfo){
        //界面显示情况
        view.onDeviceFound(serviceInfo)
        AntsLog.E("service found by socket $serviceInfo")
    }

    private fun retryAfterError(throwable: Throwable){
        // For example, if binding 30001 fails, the next start tries 30002. The port keeps rising
        // on each such failure.
        if(throwable is SocketConnectException)serverPort += 1
        start()
    }

    fun destroy(){
        running.set(false)
        disposables.clear()
        disposables.dispose()
        try {
            serverSocket?.close()
            // If start never ran, reading the uninitialized groupAddress throws; the catch only
            // logs it, and serverSocket has already been closed.
            if (groupAddress.isMulticastAddress) multicastSocket.leaveGroup(groupAddress)
            multicastSocket.close()
        }catch (e : Exception){
            AntsLog.E("connect ondestroy error $e")
        }
    }

    /**
     * Unlike destroy, this leaves the subscriptions in place and only ends the loop, the listener
     * and the multicast membership.
     */
    fun stop(){
        running.set(false)
        try {
            serverSocket?.close()
            if (groupAddress.isMulticastAddress) multicastSocket.leaveGroup(groupAddress)
            multicastSocket.close()
        }catch (e : Exception){
            AntsLog.E("connect stop error $e")
        }
    }

    private fun intToIp(i: Int): String {
        return (i and 0xFF).toString() + "." +
                (i shr 8 and 0xFF) + "." +
                (i shr 16 and 0xFF) + "." +
                (i shr 24 and 0xFF)
    }
}
