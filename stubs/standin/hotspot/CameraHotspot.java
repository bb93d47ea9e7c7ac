/*
 * Stand-in for a camera in its restore mode, reached on its own Wi-Fi hotspot (192.168.0.1 on a real camera): the
 * two TCP services that the app's UpdateFirmwareTcpService talks to, on 127.0.0.1 at free ports.
 * Message port (the camera's 3333): one JSON object a line ("\r\n"), any number of connections at once:
 *   {"method": "dev_type_req"}                      -> {"method":"dev_type_resp","dev_type":T} (0 y10, 1 y22, 2 y11, 3 y32)
 *   {"method": "file_size_check_req", "file_size": S, "file_md5": "M"}
 *                                                   -> {"method":"file_size_check_resp","check_result":1} when S fits
 *                                                      the flash (else 0); the camera then waits for that image
 *   {"method": "update_process_req"}                -> {"method":"update_process_resp","update_process":P,"version":V}
 *                                                      P 0 waiting for an image, 1 receiving it, 4 flashed (V is then
 *                                                      the new version, the image's first line)
 *   {"method": "reboot_req"}                        -> {"method":"reboot_resp"}; the camera restarts on what it has
 * Upload port (the camera's 4444): the raw image, to the end of the stream. An image whose size and MD5 are those
 * announced is written to the flash at once; any other is dropped and the camera waits again.
 */
package standin.hotspot;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CameraHotspot {
    /** The largest image the camera's flash takes. */
    static final long FLASH_SIZE = 16 * 1024 * 1024;

    private final int devType;
    private final ServerSocket messages;
    private final ServerSocket upload;
    private String version;
    private int process;
    private long expectedSize = -1;
    private String expectedMd5;
    private int reboots;

    private CameraHotspot(int devType, String version) throws IOException {
        this.devType = devType;
        this.version = version;
        messages = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        upload = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        accept(messages, this::talk);
        accept(upload, this::receive);
    }

    /** A camera of this device type (0 y10, 1 y22, 2 y11, 3 y32) running firmware version, waiting in restore mode. */
    public static CameraHotspot start(int devType, String version) {
        try {
            return new CameraHotspot(devType, version);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For the app's DEBUG_HOTSPOT_ADDRESS setting: "host:messagePort:uploadPort". */
    public String address() {
        return "127.0.0.1:" + messages.getLocalPort() + ":" + upload.getLocalPort();
    }

    public synchronized String version() {
        return version;
    }

    public synchronized int reboots() {
        return reboots;
    }

    public void stop() throws IOException {
        messages.close();
        upload.close();
    }

    private interface Session {
        void run(Socket s) throws IOException;
    }

    private static void accept(ServerSocket server, Session session) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> {
                        try (Socket socket = s) {
                            session.run(socket);
                        } catch (IOException e) {
                            // the app hung up
                        }
                    }, "hotspot-session");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "hotspot-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private void talk(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = s.getOutputStream();
        for (String line; (line = in.readLine()) != null; ) {
            String answer = answer(line);
            if (answer != null) {
                out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    private synchronized String answer(String line) {
        String method = field(line, "method");
        if ("dev_type_req".equals(method)) {
            return "{\"method\":\"dev_type_resp\",\"dev_type\":" + devType + "}";
        }
        if ("file_size_check_req".equals(method)) {
            long size = Long.parseLong(field(line, "file_size"));
            boolean fits = size > 0 && size <= FLASH_SIZE;
            expectedSize = fits ? size : -1;
            expectedMd5 = fits ? field(line, "file_md5") : null;
            return "{\"method\":\"file_size_check_resp\",\"check_result\":" + (fits ? 1 : 0) + "}";
        }
        if ("update_process_req".equals(method)) {
            return "{\"method\":\"update_process_resp\",\"update_process\":" + process + ",\"version\":\"" + version + "\"}";
        }
        if ("reboot_req".equals(method)) {
            reboots++;
            process = 0;
            return "{\"method\":\"reboot_resp\"}";
        }
        return null;
    }

    private void receive(Socket s) throws IOException {
        synchronized (this) {
            if (expectedSize < 0) {
                return;
            }
            process = 1;
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        InputStream in = s.getInputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0 && image.size() <= FLASH_SIZE; ) {
            image.write(buffer, 0, n);
        }
        byte[] bytes = image.toByteArray();
        synchronized (this) {
            if (bytes.length == expectedSize && md5(bytes).equalsIgnoreCase(expectedMd5)) {
                String text = new String(bytes, StandardCharsets.ISO_8859_1);
                version = text.split("\n", 2)[0].trim();
                process = 4;
            } else {
                process = 0;
            }
            expectedSize = -1;
        }
    }

    /** A string or number field of a one-line JSON object. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(3);
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
