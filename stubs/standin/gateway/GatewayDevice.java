/*
 * LAN device stand-in: a gateway/hub (N10/W10) or a wired (Ethernet) camera waiting on the local
 * network to be paired, which can't be had here. Runs on 127.0.0.1 only.
 *
 * - Discovery: it listens for the app's discovery datagram ("SYVOLIN" followed by the Base64 text
 *   "ip;port") on 127.0.0.1:discoveryPort and answers by connecting to that ip and port and
 *   sending one text line, its service name: a two-character prefix ("00" while nobody has bound
 *   it) and its did, XOR-ed with the app's LAN key and Base64-encoded. The same name and
 *   pairingPort are what a DNS-SD announcement of "_yigateway022._tcp" carries.
 * - Pairing: on 127.0.0.1:pairingPort it reads framed messages (4-byte little-endian length, UTF-8
 *   text). The text is characters 7..13 of its did followed by a bind key; it binds itself to the
 *   key's account through the Cloud it was given and answers a 4-byte little-endian result code:
 *   1 bound, 0 refused by the cloud, 2 the id part is not its own.
 * - While it runs it is on the vendor's network: the cloud stand-in finds its uid by its did (uidOf).
 */
package standin.gateway;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GatewayDevice {
    /** Where the device binds itself once it got a bind key (the cloud stand-in's bindDevice). */
    public interface Cloud {
        boolean bind(String bindKey, String uid, String did, String model, String password);
    }

    public static final String MAGIC = "SYVOLIN";
    /** The devices running now, by did. */
    private static final Map<String, GatewayDevice> online = new ConcurrentHashMap<>();
    /** The key the app's CommonUtils.decodeString undoes. */
    static final String LAN_KEY = "XOR_KEY_PLACEHOLDER";

    private final String uid;
    private final String did;
    private final String model;
    private final Cloud cloud;
    private volatile String prefix = "00";
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private MulticastSocket discoverySocket;
    private ServerSocket pairingSocket;
    private volatile boolean running;

    public GatewayDevice(String uid, String did, String model, Cloud cloud) {
        this.uid = uid;
        this.did = did;
        this.model = model;
        this.cloud = cloud;
    }

    /** Starts listening on 127.0.0.1: discovery on the given UDP port (0: a free one), pairing on a free TCP port. */
    public GatewayDevice start(int discoveryPort) {
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            // The app's own discovery socket is bound to the same port on all addresses; the
            // socket bound to 127.0.0.1 is the more specific one and gets the datagrams.
            discoverySocket = new MulticastSocket(null);
            discoverySocket.setReuseAddress(true);
            discoverySocket.bind(new InetSocketAddress(loopback, discoveryPort));
            pairingSocket = new ServerSocket(0, 5, loopback);
        } catch (IOException e) {
            throw new IllegalStateException("the gateway stand-in could not listen on 127.0.0.1", e);
        }
        running = true;
        online.put(did, this);
        daemon("gateway-discovery", this::discoveryLoop);
        daemon("gateway-pairing", this::pairingLoop);
        return this;
    }

    public void stop() {
        running = false;
        online.remove(did, this);
        discoverySocket.close();
        try {
            pairingSocket.close();
        } catch (IOException ignored) {
        }
    }

    public int discoveryPort() {
        return discoverySocket.getLocalPort();
    }

    public int pairingPort() {
        return pairingSocket.getLocalPort();
    }

    public String did() {
        return did;
    }

    /** The uid of the running device with this did, or null. */
    public static String uidOf(String did) {
        GatewayDevice device = online.get(did);
        return device == null ? null : device.uid;
    }

    /** "00" while free; anything else marks it as taken by an account. */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /** The DNS-SD service name, which is also the discovery answer. */
    public String serviceName() {
        return prefix + encode(did);
    }

    /** The texts of the pairing messages received so far. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    static String encode(String text) {
        char[] out = new char[text.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (char) (text.charAt(i) ^ LAN_KEY.charAt(i % LAN_KEY.length()));
        }
        return Base64.getEncoder().encodeToString(new String(out).getBytes(StandardCharsets.UTF_8));
    }

    private void discoveryLoop() {
        byte[] buffer = new byte[512];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discoverySocket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith(MAGIC)) {
                    continue;
                }
                String target = new String(Base64.getMimeDecoder().decode(text.substring(MAGIC.length()).trim()),
                        StandardCharsets.UTF_8);
                String[] parts = target.split(";");
                try (Socket reply = new Socket(parts[0], Integer.parseInt(parts[1].trim()))) {
                    OutputStream out = reply.getOutputStream();
                    out.write((serviceName() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException | RuntimeException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void pairingLoop() {
        while (running) {
            try {
                Socket socket = pairingSocket.accept();
                daemon("gateway-session", () -> serve(socket));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[4];
                in.readFully(head);
                int length = (head[0] & 0xff) | (head[1] & 0xff) << 8 | (head[2] & 0xff) << 16 | (head[3] & 0xff) << 24;
                byte[] body = new byte[length];
                in.readFully(body);
                String text = new String(body, StandardCharsets.UTF_8);
                received.add(text);
                int result = pair(text);
                out.write(new byte[] {(byte) result, (byte) (result >> 8), (byte) (result >> 16), (byte) (result >> 24)});
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private int pair(String text) {
        String idPart = did.substring(7, 14);
        if (text.length() <= idPart.length() || !text.startsWith(idPart)) {
            return 2;
        }
        String bindKey = text.substring(idPart.length());
        if (!cloud.bind(bindKey, uid, did, model, "")) {
            return 0;
        }
        prefix = "01";
        return 1;
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
