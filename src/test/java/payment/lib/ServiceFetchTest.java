package payment.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import billingserver.BillingServer;
import mobilepayment.MpUtils;
import mobilepayment.PaymentHost;
import mp.lib.model.OfflineFallbackServiceFetcher;
import mp.lib.model.ServiceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Fetching the service: the server's refusals, and the stored and bundled copies it falls back to. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFetchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BillingServer server;
    /**
     * This holds either the ServiceInfo or the IOException, whichever the listener got.
     */
    private Object result;

    @Before
    public void setUp() throws Exception {
        server = BillingServer.start();
        UrlUtil.setCustomBaseUrl(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        UrlUtil.setCustomBaseUrl(null);
    }

    private Object fetch(String serviceId, String secret) {
        // It is cleared so that runUntil waits for this fetch and not a previous one.
        result = null;
        OfflineFallbackServiceFetcher fetcher = new OfflineFallbackServiceFetcher();
        fetcher.setListener(new OfflineFallbackServiceFetcher.FetchListener() {
            public void onFetchSucceeded(ServiceInfo info) { result = info; }
            public void onFetchFailed(IOException e) { result = e; }
        });
        fetcher.fetch(app, serviceId, secret);
        assertTrue(PaymentHost.runUntil(null, () -> result != null));
        return result;
    }

    private static int code(Object failure) {
        // Every failure checked here is a ServiceException that carries a code.
        return ((ServiceException) failure).getCode();
    }

    @Test
    public void refusalsAreReportedWithTheirCodes() {
        // An unknown service gives 2, a wrong secret 1, and airplane mode -72.
        assertEquals(2, code(fetch("no-such-service", "salon-secret")));
        assertEquals(1, code(fetch("salon-coins", "wrong-secret")));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals(-72, code(fetch("salon-coins", "salon-secret")));
    }

    @Test
    public void aPollerCancelledBeforeItsFirstRequestIsBuiltDoesNotThrow() {
        // Cancelling before any request exists must not throw.
        new CachingBundleServicePoller(app).cancel();
    }

    @Test
    public void serverErrorFallsBackToTheStoredServiceThenToTheBundledOne() throws IOException {
        server.bundleStatus = 500;
        // With a server error and no stored or bundled copy, the fetch fails with 4.
        assertEquals(4, code(fetch("salon-coins", "salon-secret")));

        File resources = new File(app.getFilesDir(), "sdk-res");
        new File(resources, "xml").mkdirs();
        Files.write(new File(resources, "xml/salon-coins.xml").toPath(), ("<services><service version=\"1\" id=\"salon-coins\""
                + " mcc=\"310\"><offer pricecode=\"US1\"/></service><service version=\"1\" id=\"salon-coins\"><offer"
                + " pricecode=\"ANY\"/></service></services>").getBytes(StandardCharsets.UTF_8));
        MpUtils.setResourcePath(app, resources.getAbsolutePath());
        // The bundled file holds two entries for the service, and the one without an mcc is the
        // one expected here.
        assertEquals("ANY", ((ServiceInfo) fetch("salon-coins", "salon-secret")).getOffer(0).getPricecode());

        server.bundleStatus = 0;
        // A successful fetch returns the server's offer and stores that copy.
        assertEquals("P099", ((ServiceInfo) fetch("salon-coins", "salon-secret")).getOffer(0).getPricecode());
        server.bundleStatus = 500;
        ServiceInfo stored = (ServiceInfo) fetch("salon-coins", "salon-secret");
        // After a later server error the stored copy with three offers wins over the bundled one
        // with a single offer.
        assertEquals(3, stored.getOfferCount());
    }
}
