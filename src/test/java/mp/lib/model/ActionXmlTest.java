package mp.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.SmsManager;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import payment.lib.MoAction;
import payment.lib.PaymentAction;
import payment.lib.SmallXmlParser;
import payment.lib.TriggerAction;

/** The service's actions as ActionFactory reads them from XML and rebuilds them from a Bundle. */
@RunWith(RobolectricTestRunner.class)
public class ActionXmlTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Holds one of each action type, a trigger and a cancel; describe expects them in the order
     * written here.
     */
    private static final String XML = "<service version=\"1\" id=\"salon-dcb\" type=\"1\">"
            + "<offer price_amount=\"0.99\" price_currency=\"EUR\" pricecode=\"D099\"/>"
            + "<action type=\"http_request\" name=\"start\" url=\"https://a.acmepay.example/steps/start\" method=\"POST\">"
            + "<params><param name=\"mcc\" required=\"true\" regex=\"[0-9]{3}\"/></params></action>"
            + "<action type=\"mo\" name=\"sms\" shortcode=\"13013\" content=\"SALON {code}\"><params><param name=\"code\" value=\"42\"/></params></action>"
            + "<trigger type=\"pin\" pattern=\"PIN ([0-9]{4})\"/>"
            + "<action type=\"ui_prompt\" name=\"phone\" param=\"msisdn\" pattern=\"[0-9]+\" label=\"Phone\" input_type=\"3\"/>"
            + "<action type=\"ui_dialog\" name=\"consent\" title=\"Pay\"><pane kind=\"text\">0.99 EUR</pane>"
            + "<pane kind=\"select\" param=\"plan\"><option label=\"Once\" value=\"once\"/></pane></action>"
            + "<action type=\"ui_predefined\" name=\"add_credit_card\"><params><param name=\"price_amount\" value=\"0.99\"/></params>"
            + "<actions><action type=\"http_request\" name=\"confirm\" url=\"https://a.acmepay.example/steps/card\" method=\"POST\"/></actions></action>"
            + "<action type=\"payment\" name=\"done\" status=\"BILLFAIL\"/>"
            + "<cancel><action type=\"http_request\" name=\"cancel\" url=\"https://a.acmepay.example/steps/cancel\" method=\"POST\"/></cancel>"
            + "</service>";

    private static List<String> describe(ServiceInfo service) {
        List<String> all = new ArrayList<>();
        // takeAction removes each action it returns, so this empties the service's actions.
        for (Action a; (a = service.takeAction()) != null; ) {
            all.add(a.getClass().getSimpleName() + " " + a.getName()
                    + (a instanceof TriggerAction ? " " + ((TriggerAction) a).getTriggerText() : ""));
        }
        // The cancel action is not returned by takeAction and is read on its own.
        all.add("cancel: " + service.getCancelAction().getClass().getSimpleName() + " " + service.getCancelAction().getName());
        return all;
    }

    @Test
    public void eachActionTypeIsReadFromXmlAndRebuiltFromItsBundle() throws Exception {
        ServiceInfo parsed = new SmallXmlParser(app, "salon-dcb", "salon-secret")
                .parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
        // Built before describe(parsed) takes the actions out of parsed; the Bundle round trip
        // must keep types, names and params.
        ServiceInfo restored = new ServiceInfo(app, parsed.toBundle());
        // Both http_request actions, the step and the cancel, come back as CardStep.
        List<String> expected = List.of("CardStep start", "MoAction sms", "TriggerAction pin PIN ([0-9]{4})",
                "PromptAction phone", "DialogAction consent", "PredefinedAction add_credit_card", "PaymentAction done",
                "cancel: CardStep cancel");
        assertEquals(expected, describe(parsed));
        assertEquals(expected, describe(restored));

        CardStep start = (CardStep) restored.getFirstAction();
        assertTrue(start.getParam("mcc").isRequired());
        assertEquals("[0-9]{3}", start.getParam("mcc").getPattern().pattern());
        assertEquals("add_credit_card actions: [confirm]", find(restored, "add_credit_card").toString());
        ((MoAction) find(restored, "sms")).execute(restored, null, null, null);
        assertEquals("SALON 42", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        PaymentMessage payment = new PaymentMessage.Builder(restored).withOfferIndex(0).build();
        ((PaymentAction) find(restored, "done")).execute(restored, payment, null, null);
        // status="BILLFAIL" gives billing status 3.
        assertEquals(3, payment.getBillingStatus());
    }

    private Action find(ServiceInfo service, String name) {
        // Searched on a copy, because takeAction would empty the caller's ServiceInfo.
        ServiceInfo copy = new ServiceInfo(app, service.toBundle());
        for (Action a; (a = copy.takeAction()) != null; ) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void anUnknownActionTypeIsRefused() throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(new StringReader("<action type=\"fax\" name=\"x\"/>"));
        xpp.nextTag();
        try {
            ActionFactory.parseAction(app, new ServiceInfo("s", "k"), xpp);
            throw new AssertionError("parsed");
        } catch (IllegalArgumentException expected) {
            // The exact message text is part of the contract.
            assertEquals("xpp contains an unknown action fax", expected.getMessage());
        }
    }

    @Test
    public void aTriggerTakesTheFirstGroupOfTheSmsItFindsOrElseTheWholeMatch() {
        Map<String, String> params = new HashMap<>();
        TriggerAction pin = new TriggerAction("pin", "PIN ([0-9]{4})");
        assertFalse(pin.match("Your balance is 5 EUR"));
        // "PIN 12" fails because the group needs four digits.
        assertFalse(pin.match("PIN 12"));
        // The pattern may match anywhere in the text, not just the whole text.
        assertTrue(pin.match("Your PIN 1234, valid 5 minutes"));
        // Stores group 1, "1234", under the trigger's name.
        pin.execute(null, null, params, null);
        TriggerAction thanks = new TriggerAction("thanks", "[Tt]hank you");
        assertTrue(thanks.match("Thank you for paying"));
        // With no group, the whole match "Thank you" is stored.
        thanks.execute(null, null, params, null);
        assertEquals(Map.of("pin", "1234", "thanks", "Thank you"), params);
    }
}
