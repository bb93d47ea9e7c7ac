/*
 * Resolves host names for OkHttp by trying the system resolver first. Only when that throws, and
 * only outside China, does lookup fall back to three custom resolver servers queried over plain
 * TCP by resolveViaServers. The constructor fixes the order in which those servers are asked
 * according to the region. Successful custom answers go into a synchronized per-host cache that
 * resolveViaServers checks before any network call. Every failure is reported through
 * StatisticHelper and gathered into the message of the UnknownHostException thrown when nothing
 * resolves.
 */
package com.dorvania.yicamera.api;

import android.text.TextUtils;

import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.config.RegionManager;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Dns;

public class CustomDnsResolver implements Dns {
    private String primaryIp = "203.0.113.1";
    private String secondaryIp = "203.0.113.2";

    private String tertiaryIp = "203.0.113.3";

    /**
     * Filled once by the constructor with the three server addresses in region-specific order;
     * resolveViaServers walks it front to back.
     */
    private String[] serverIps = new String[3];

    private int serverPort = 37491;

    /**
     * Synchronized so lookups on several OkHttp threads can share it. Nothing in this class
     * removes entries, so a host answered once keeps that answer for the life of this object.
     */
    private Map<String, List<InetAddress>> resolvedCache =
            Collections.synchronizedMap(new HashMap<String, List<InetAddress>>());

    /**
     * Static host addresses
     */
    private HashMap<String, List<InetAddress>> staticHosts = new HashMap<>();

    /**
     * Each InetAddress.getByName call here gets a numeric literal, so no network lookup is made.
     * One try covers all entries, so any exception skips the ones after it.
     */
    public CustomDnsResolver() {
        try {
            List<InetAddress> addressListEU = new ArrayList<InetAddress>(2);
            addressListEU.add(InetAddress.getByName("203.0.113.11"));
            addressListEU.add(InetAddress.getByName("203.0.113.12"));
            staticHosts.put("api.eu.camvendor.example",addressListEU);

            List<InetAddress> addressListUS = new ArrayList<InetAddress>(2);
            addressListUS.add(InetAddress.getByName("203.0.113.13"));
            addressListUS.add(InetAddress.getByName("203.0.113.14"));
            staticHosts.put("api.us.camvendor.example",addressListUS);

            List<InetAddress> addressListSG = new ArrayList<InetAddress>(2);
            addressListSG.add(InetAddress.getByName("203.0.113.15"));
            addressListSG.add(InetAddress.getByName("203.0.113.16"));
            staticHosts.put("api.camvendor-tw.example", addressListSG);

            //推送
            List<InetAddress> addressPushEu = new ArrayList<>(2);
            addressPushEu.add(InetAddress.getByName("203.0.113.17"));
            addressPushEu.add(InetAddress.getByName("203.0.113.18"));
            staticHosts.put("api-push-eu.camvendor.example", addressPushEu);

            List<InetAddress> addressPushUs = new ArrayList<>(2);
            addressPushUs.add(InetAddress.getByName("203.0.113.19"));
            addressPushUs.add(InetAddress.getByName("203.0.113.20"));
            staticHosts.put("api-push-us.camvendor.example", addressPushUs);

            List<InetAddress> addressPushAs = new ArrayList<>(2);
            addressPushAs.add(InetAddress.getByName("203.0.113.21"));
            addressPushAs.add(InetAddress.getByName("203.0.113.22"));
            staticHosts.put("api-push-as.camvendor.example", addressPushAs);

        } catch (Exception e){
            // do nothing
        }

        // A stored resolver address replaces the three fixed ones.
        String storedDns = PreferenceManager.getInstance().getString("DEBUG_DNS_SERVER", null);
        if (!TextUtils.isEmpty(storedDns)) {
            primaryIp = secondaryIp = tertiaryIp = storedDns;
        }
        // Region decides which server is asked first: Europe starts with the secondary, USA with
        // the primary, and every other region with the tertiary, with the other two following as
        // listed.
        if (RegionManager.isEurope()) {
            serverIps[0] = secondaryIp;
            serverIps[1] = primaryIp;
            serverIps[2] = tertiaryIp;
        } else if(RegionManager.isUsa()) {
            serverIps[0] = primaryIp;
            serverIps[1] = secondaryIp;
            serverIps[2] = tertiaryIp;
        }else{
            serverIps[0] = tertiaryIp;
            serverIps[1] = primaryIp;
            serverIps[2] = secondaryIp;
        }
    }

    private boolean isIpv4Address(String ip) {
        if(ip.length() < 7 || ip.length() > 15 || "".equals(ip))  {
            return false;
        }
        Pattern pattern = Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
        Matcher mm = pattern.matcher(ip);
        return mm.matches();
    }

    /**
     * Asks each server in serverIps order, up to retry times each, and returns and caches the
     * first non-empty list of valid IPv4 addresses. With three servers and retry 2 that is at most
     * six connections. Returns null when every attempt fails, and throws if the 100 ms pause is
     * interrupted.
     */
    private List<InetAddress> resolveViaServers(String hostname, int retry) throws Exception {
        // look for cache
        if (resolvedCache.containsKey(hostname)) {
            return resolvedCache.get(hostname);
        }

        for (String serverIp: serverIps) {
            for (int i = 0; i < retry; i++) {
                List<InetAddress> addresses;
                Socket socket = null;
                try {
                    // The request is the raw UTF-8 host name; the answer is taken from a single
                    // read of up to 2048 bytes holding addresses separated by semicolons.
                    socket = new Socket(serverIp, serverPort);
                    // Limits the read only; the connect done by the constructor above is not
                    // covered.
                    socket.setSoTimeout(10000);
                    byte[] request = hostname.getBytes("UTF-8");
                    socket.getOutputStream().write(request);
                    InputStream inputStream = socket.getInputStream();
                    byte[] data = new byte[2048];
                    int len = inputStream.read(data);
                    socket.close();
                    // If the server closes without sending anything, read returns -1 and this
                    // constructor throws, which the catch below handles like any other failed
                    // attempt.
                    String result = new String(data, 0, len, "UTF-8");

                    // An empty answer, or one with no valid IPv4 entry, moves straight to the next
                    // attempt, without the pause used after exceptions.
                    if (result.isEmpty()) {
                        continue;
                    }
                    // split the results and add to list
                    StatisticHelper.reportCustomDnsResolve(hostname, serverIp, result);
                    String[] ips = result.split(";");
                    addresses = new ArrayList<InetAddress>(ips.length);
                    // Entries that fail isIpv4Address, such as host names or IPv6 text, are
                    // dropped.
                    for (String ip: ips) {
                        if (isIpv4Address(ip)) {
                            addresses.add(InetAddress.getByName(ip));
                        }
                    }
                    if (addresses.isEmpty()) {
                        continue;
                    }
                } catch (Exception e) {
                    // The socket is still open if the exception came before the close above, so it
                    // is closed here before the 100 ms pause and the next attempt.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                            // do nothing
                        }
                    }
                    // sleep 100ms
                    Thread.sleep(100);
                    StatisticHelper.reportCustomDnsResolveError(hostname, "Tnp" + i + ":" + serverIp, e.getMessage());
                    continue;
                }
                try{
                    resolvedCache.put(hostname, addresses);
                } catch (Exception e) {
                    // do nothing
                }
                return addresses;
            }
        }

        return null;
    }

    /**
     * The system result is returned whenever it succeeds; the custom path runs only after it
     * throws.
     */
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        StringBuffer strException = new StringBuffer();
        try {
            return Dns.SYSTEM.lookup(hostname);
        } catch (Exception e) {
            strException.append(e.getMessage() + "\n");
            StatisticHelper.reportCustomDnsResolveError(hostname, "SYSTEM", e.getMessage());
            StatisticHelper.reportCustomDnsResolveStart(hostname);
            List<InetAddress> list = null;
            try {
                if (RegionManager.isChina()) {
                    // 中国版不使用自定义 DNS 服务器
                }
                // In China list stays null and the method goes straight to reporting and throwing.
                if (!RegionManager.isChina()) {
                    try {
                        // Two attempts per server. A null or empty result falls through to the
                        // throw below, and so does any exception, whose message is added to the
                        // collected text.
                        list = resolveViaServers(hostname, 2);
                        if (list != null && !list.isEmpty()) {
                            return list;
                        }
                    } catch (Exception ex) {
                        strException.append(ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                strException.append(ex.getMessage());
            }
            AntsLog.D("CustomDnsResolver:" + strException.toString());
            // Reports the failure with whatever list holds, which at this point is null or empty.
            StatisticHelper.reportCustomDnsAddresses(hostname, "everything", list);
            throw new UnknownHostException(strException.toString());
        }
    }
}
