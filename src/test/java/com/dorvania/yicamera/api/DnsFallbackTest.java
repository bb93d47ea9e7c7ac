package com.dorvania.yicamera.api;

import static org.junit.Assert.assertEquals;

import com.syvolin.base.http.CustomDns;
import com.syvolin.base.http.ServerInfo;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import okhttp3.Dns;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A host the system DNS does not know goes to the app's own resolver (DEBUG_DNS_SERVER, 127.0.0.1 under tests):
 * when the resolver takes the first connection and never answers it, the next attempt still gives the address. */
@RunWith(RobolectricTestRunner.class)
public class DnsFallbackTest {
    @Test
    public void customDnsResolverGoesOnPastAResolverThatNeverAnswers() throws Exception {
        assertEquals("127.0.0.1", lookUp(new CustomDnsResolver()));
    }

    @Test
    public void customDnsGoesOnPastAResolverThatNeverAnswers() throws Exception {
        assertEquals("127.0.0.1", lookUp(new CustomDns(new ServerInfo())));
    }

    private static String lookUp(Dns dns) throws Exception {
        ExecutorService threads = Executors.newCachedThreadPool();
        AtomicReference<Socket> silent = new AtomicReference<>();
        // The socket is bound before the lookup starts, so both connections queue in its backlog.
        try (ServerSocket resolver = new ServerSocket(37491, 50, InetAddress.getByName("127.0.0.1"))) {
            threads.submit(() -> {
                // The first connection is held unanswered until the finally block closes it.
                silent.set(resolver.accept());
                try (Socket next = resolver.accept()) {
                    next.getInputStream().read(new byte[2048]);
                    next.getOutputStream().write("127.0.0.1".getBytes("UTF-8"));
                }
                return null;
            });
            // The lookup runs on its own thread and must end within 30 s, else a TimeoutException
            // fails the test; the first address it returns is read.
            return threads.submit(() -> dns.lookup("nohost.invalid")).get(30, TimeUnit.SECONDS).get(0).getHostAddress();
        } finally {
            if (silent.get() != null) {
                silent.get().close();
            }
            // shutdownNow interrupts the resolver task if it is still blocked; try-with-resources
            // has already closed the server socket before this block runs.
            threads.shutdownNow();
        }
    }
}
