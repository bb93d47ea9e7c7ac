/*
 * Cloud API stand-in: the address the app talks to. Real web servers take request targets that
 * carry characters java.net.URI refuses (the app sends JSON such as app_param={"a":1} in query
 * strings with the braces unescaped); the JDK's HttpServer answers those with 400 before any
 * handler runs. This relay accepts each connection on the public port, percent-encodes such
 * characters in every request line, and passes the requests (headers and body as sent) and the
 * answers through to the HttpServer behind it. When either side closes a connection, the relay closes the other.
 */
package standin.cloud;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

final class RequestLineRelay {
    private static final String UNSAFE = "{}|\\^`\"<> ";
    private final ServerSocket socket;

    RequestLineRelay(int port, int backendPort, ExecutorService executor) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    executor.execute(() -> relay(client, backendPort, executor));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() throws IOException {
        socket.close();
    }

    private static void relay(Socket client, int backendPort, ExecutorService executor) {
        try (Socket c = client; Socket backend = new Socket(InetAddress.getLoopbackAddress(), backendPort)) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream toBackend = backend.getOutputStream();
            executor.execute(() -> {
                try {
                    backend.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException ignored) {
                    // the client or the server closed the connection
                }
                try {
                    // the server's side ended (it closes idle connections): end the app's side too, as the server would
                    c.close();
                } catch (IOException ignored) {
                    // already closed
                }
            });
            String head;
            while ((head = readHead(in)) != null) {
                int lineEnd = head.indexOf("\r\n");
                String[] line = head.substring(0, lineEnd).split(" ", 3);
                if (line.length == 3) {
                    line[1] = escape(line[1]);
                }
                toBackend.write((String.join(" ", line) + head.substring(lineEnd)).getBytes(StandardCharsets.ISO_8859_1));
                copyBody(head.toLowerCase(Locale.ROOT), in, toBackend);
                toBackend.flush();
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    /** The request line and headers up to and including the blank line, or null at the end of the stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        int last4 = 0;
        while ((b = in.read()) >= 0) {
            buf.write(b);
            last4 = last4 << 8 | b;
            if (last4 == 0x0D0A0D0A) {
                return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static void copyBody(String head, InputStream in, OutputStream out) throws IOException {
        String length = header(head, "content-length");
        if (length != null) {
            copy(in, out, Long.parseLong(length));
        } else if ("chunked".equals(header(head, "transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                out.write((size + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                long n = Long.parseLong(size.split(";")[0].trim(), 16);
                copy(in, out, n + 2);
                if (n == 0) {
                    return;
                }
            }
        }
    }

    private static String header(String head, String name) {
        for (String h : head.split("\r\n")) {
            if (h.startsWith(name + ":")) {
                return h.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                s.append((char) b);
            }
        }
        return s.toString();
    }

    private static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) {
                throw new IOException("request body cut short");
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    private static String escape(String target) {
        StringBuilder s = new StringBuilder();
        for (char ch : target.toCharArray()) {
            if (UNSAFE.indexOf(ch) >= 0 || ch > 126) {
                for (byte b : String.valueOf(ch).getBytes(StandardCharsets.UTF_8)) {
                    s.append(String.format("%%%02X", b));
                }
            } else {
                s.append(ch);
            }
        }
        return s.toString();
    }
}
