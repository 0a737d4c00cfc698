package mobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import billingserver.BillingServer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import payment.lib.UrlUtil;

/** A session's usage statistics reach the analytics endpoint. */
public class StatisticsTest extends PaymentTestBase {

    private JSONArray upload(int i) throws Exception {
        // Uploads arrive asynchronously, so this waits until upload i exists.
        assertTrue(PaymentHost.runUntil(null, () -> server.payments.uploads.size() > i));
        return new JSONArray(server.payments.uploads.get(i));
    }

    @Test
    public void paymentScreenSessionIsSentWhenTheScreenCloses() throws Exception {
        openOffer();
        tap(5);
        // Destroying the screen ends the session, and that sends it.
        screen.destroy();
        JSONObject session = upload(0).getJSONObject(0);
        // "l" holds the session's events in order; the event at index 0 is not checked.
        JSONArray events = session.getJSONArray("l");
        assertEquals("Payment dialog displayed", events.getJSONObject(1).getString("e"));
        assertEquals("Payment declined", events.getJSONObject(2).getString("e"));
        assertEquals("unity", session.getJSONObject("i").getString("plugin"));
        assertEquals("coins", session.getJSONObject("i").getString("product name"));
    }

    @Test
    public void sessionKeptOnDiskWhenTheUploadFailsIsSentNextTime() throws Exception {
        File saved = new File(game.getCacheDir(), Statistics.sessionFileName);
        // With the server stopped the upload fails, and the session must be written to the cache
        // file.
        server.stop();
        Statistics.startSession(game);
        Statistics.logEvent("first");
        Statistics.endSession(game);
        assertTrue(PaymentHost.runUntil(null, saved::exists));

        // The new server has a new address, so the base URL is set again.
        server = BillingServer.start();
        UrlUtil.setCustomBaseUrl(server.url());
        Statistics.startSession(game);
        Statistics.logEvent("second");
        Statistics.endSession(game);
        // The first upload holds both sessions, the saved one first; after that the file is
        // deleted.
        JSONArray sent = upload(0);
        assertEquals(2, sent.length());
        assertEquals("first", sent.getJSONObject(0).getJSONArray("l").getJSONObject(0).getString("e"));
        assertEquals("second", sent.getJSONObject(1).getJSONArray("l").getJSONObject(0).getString("e"));
        assertTrue(PaymentHost.runUntil(null, () -> !saved.exists()));
    }
}
