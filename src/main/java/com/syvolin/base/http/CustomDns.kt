/*
 * Resolves host names for OkHttp, first through the system resolver and then by asking a list of
 * fixed resolver servers over plain TCP. The server order depends on the ServerInfo location, and
 * an address stored in preferences replaces all three entries. Answers from the servers are cached
 * per host name for the life of the instance.
 */
package com.syvolin.base.http

import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.Collections
import java.util.regex.Pattern
import okhttp3.Dns
import com.syvolin.base.util.PreferenceManager

class CustomDns(
    serverInfo: ServerInfo
) : Dns {
    private val resolvedCache: MutableMap<String, List<InetAddress>> =
        Collections.synchronizedMap(hashMapOf<String, List<InetAddress>>())

    private val serverIp1: String = "203.0.113.1"
    private val serverIp2: String = "203.0.113.2"
    private val serverIp3: String = "203.0.113.3"
    private val serverIps = arrayOf(serverIp1, serverIp2, serverIp3)
    private val dnsPort = 37491

    /**
     * EUROPE tries serverIp2 first, USA tries serverIp1 first, and every other location tries
     * serverIp3 first; the remaining two follow.
     */
    init {
        val location = serverInfo.location
        if(location== ServerInfo.ServerLocation.EUROPE){
            serverIps[0] = serverIp2
            serverIps[1] = serverIp1
            serverIps[2] = serverIp3
        }else if(location== ServerInfo.ServerLocation.USA){
            serverIps[0] = serverIp1
            serverIps[1] = serverIp2
            serverIps[2] = serverIp3
        }else{
            serverIps[0] = serverIp3
            serverIps[1] = serverIp1
            serverIps[2] = serverIp2
        }
        // A stored resolver address replaces the three fixed ones.
        PreferenceManager.getInstance()?.getString("DEBUG_DNS_SERVER", null)?.takeIf { it.isNotEmpty() }?.let { serverIps.fill(it) }
    }

    companion object {
        private const val LOOKUP_RETRIES = 2
    }

    private fun isIpv4(ip: String): Boolean {
        val strLen = ip.length
        if (strLen < 7 || strLen > 15 || "" == ip) return false
        return Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}")
            .matcher(ip)
            .matches()
    }

    private fun resolveViaServers(hostname: String, retries: Int): List<InetAddress>? {
        var found: List<InetAddress>? = null
        // A cached host is answered without contacting any server.
        if (resolvedCache.containsKey(hostname)) {
            return resolvedCache[hostname]
        }
        // Each server gets retries attempts in turn; with LOOKUP_RETRIES of 2 that is up to six
        // connections.
        for (resolverAddress in serverIps) {
            for (i in 0 until retries) {
                var socket: Socket? = null
                try {
                    socket = Socket(resolverAddress, dnsPort)
                    socket.soTimeout = 10000
                    socket.getOutputStream()
                        .write(hostname.toByteArray(charset("UTF-8")))

                    val inputStream = socket.getInputStream()
                    val buffer: ByteArray = ByteArray(2048)
                    // One read of at most 2048 bytes is taken as the whole reply. A closed stream
                    // gives -1, which makes the String constructor throw, and that counts as a
                    // failed attempt.
                    val len = inputStream.read(buffer)
                    socket.close()

                    val output = String(buffer, 0, len, charset("UTF-8"))
                    // An empty reply moves straight to the next attempt, without the pause.
                    if (output.isNotEmpty()) {
                        // Entries that are not IPv4 are dropped. A reply with no address left
                        // moves on to the next attempt.
                        val array = output.split(Regex(";")).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // Convert to inetaddress
                        val inetAddress =  array.mapNotNull {
                            if(isIpv4(it)){
                                InetAddress.getByName(it)
                            }else null
                        }
                        if (inetAddress.isEmpty()) continue
                        found = inetAddress
                        try {
                            resolvedCache[hostname] = inetAddress
                        } catch (e: Exception) {}
                        return found
                    }
                } catch (e: Exception) {
                    try {
                        socket?.close()
                    } catch (ignored: Exception) {
                    }
                    // Failed attempts pause 100 ms before the next one.
                    Thread.sleep(100)
                }
            }
        }
        // found is only set just before returning, so reaching here means null.
        return found
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val stringBuffer = StringBuffer()
        // The system resolver always wins when it succeeds; its failure is only printed.
        try {
            return Dns.SYSTEM.lookup(hostname)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val resolvedViaServers = resolveViaServers(hostname, LOOKUP_RETRIES)
            if (!resolvedViaServers.isNullOrEmpty()) {
                return resolvedViaServers
            }
        } catch (e: Exception) {
            stringBuffer.append(e.message)
        }
        // The message carries the fallback's exception text, or is empty when the servers simply
        // returned nothing.
        throw UnknownHostException(stringBuffer.toString())
    }
}
