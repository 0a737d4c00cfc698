package payment.lib;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

import mp.lib.model.ActionFactory;
import mp.lib.model.Offer;
import mp.lib.model.ServiceInfo;

/**
 * Reads a service description:
 * <pre>
 * &lt;service version="1" id=".." name=".." type="0" timeout="60" optin_count="0" virtual_credits="false"
 *          auto_processed="false" reverse_button_order="false" pending_dialog="true"&gt;
 *   &lt;text name="terms"&gt;..&lt;/text&gt;            (one per text, names as in ServiceInfo)
 *   &lt;offer price_amount price_currency pricecode keyword shortcode product_name credit_base credit_name
 *          template enabled optin_keyword optin_shortcode optin_mt_pattern optin_mo_pattern optin_confirmed
 *          optin_message confirm_pattern failed_pattern credit_multiplied/&gt;
 *   &lt;action ../&gt; &lt;trigger type pattern/&gt;     (carrier billing and card steps, in order)
 *   &lt;cancel&gt;&lt;action ../&gt;&lt;/cancel&gt;
 * &lt;/service&gt;
 * </pre>
 * or the server's refusal <code>&lt;error code=".."&gt;message&lt;/error&gt;</code>.
 */
public class SmallXmlParser {
    protected final Context context;
    protected final String serviceId;
    protected final String secret;

    public SmallXmlParser(Context context, String serviceId, String secret) {
        this.context = context;
        this.serviceId = serviceId;
        this.secret = secret;
    }

    public ServiceInfo parse(InputStream in) throws IOException {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(in, "UTF-8");
            // Moves onto the root element. An error root is checked before the service name.
            xpp.nextTag();
            checkError(xpp);
            if (!"service".equals(xpp.getName())) {
                // Code -5 marks a malformed answer. The same code is used for XML errors below.
                throw new ServiceException(true, -5, "root is " + xpp.getName());
            }
            return parseService(xpp);
        } catch (XmlPullParserException e) {
            // Bad numbers in attributes throw NumberFormatException, which is not turned into
            // ServiceException here.
            throw new ServiceException(true, -5, e.getMessage());
        }
    }

    static void checkError(XmlPullParser xpp) throws IOException, XmlPullParserException {
        if ("error".equals(xpp.getName())) {
            // Code 8 when the error element carries none.
            int code = Integer.parseInt(attr(xpp, "code", "8"));
            // The element's text becomes the exception message.
            throw new ServiceException(true, code, xpp.nextText());
        }
    }

    static String attr(XmlPullParser xpp, String name, String fallback) {
        String v = xpp.getAttributeValue(null, name);
        return v == null ? fallback : v;
    }

    private static boolean flag(XmlPullParser xpp, String name, boolean fallback) {
        // Anything other than "true", in any letter case, reads as false. Only a missing attribute
        // takes the fallback.
        return Boolean.parseBoolean(attr(xpp, name, String.valueOf(fallback)));
    }

    /** Reads the service element the parser stands on, up to its end tag. */
    public ServiceInfo parseService(XmlPullParser xpp) throws IOException, XmlPullParserException {
        // Only version "1" is accepted. A missing version also fails, with -6.
        if (!"1".equals(xpp.getAttributeValue(null, "version"))) {
            throw new ServiceException(true, -6, "version " + xpp.getAttributeValue(null, "version"));
        }
        String id = xpp.getAttributeValue(null, "id");
        // A null serviceId accepts any id. Otherwise the answer must be for the requested service,
        // or it fails with -3.
        if (serviceId != null && !serviceId.equals(id)) {
            throw new ServiceException(true, -3, "service " + id);
        }
        ServiceInfo info = new ServiceInfo(id, secret);
        info.setServiceName(xpp.getAttributeValue(null, "name"));
        info.setServiceType(Integer.parseInt(attr(xpp, "type", "0")));
        info.setTimeoutSeconds(Integer.parseInt(attr(xpp, "timeout", "60")));
        info.setOptinCount(Integer.parseInt(attr(xpp, "optin_count", "0")));
        info.setVirtualCredits(flag(xpp, "virtual_credits", false));
        info.setAutoProcessed(flag(xpp, "auto_processed", false));
        info.setReverseButtonOrder(flag(xpp, "reverse_button_order", false));
        // Unlike the other service flags, this one defaults to true.
        info.setPendingDialogEnabled(flag(xpp, "pending_dialog", true));
        while (xpp.nextTag() == XmlPullParser.START_TAG) {
            String tag = xpp.getName();
            if ("text".equals(tag)) {
                // nextText ends on the text's end tag, so no extra nextTag is needed here.
                info.setText(xpp.getAttributeValue(null, "name"), xpp.nextText());
            } else if ("offer".equals(tag)) {
                info.addOffer(parseOffer(xpp, info));
                // offer and trigger are empty elements. This steps onto their end tag.
                xpp.nextTag();
            } else if ("action".equals(tag)) {
                // No nextTag here: parseAction must leave the parser on the action's end tag.
                info.addAction(ActionFactory.parseAction(context, info, xpp));
            } else if ("trigger".equals(tag)) {
                info.addAction(ActionFactory.parseTrigger(xpp));
                xpp.nextTag();
            } else if ("cancel".equals(tag)) {
                // Steps into the cancel element's single action, then onto its end tag.
                xpp.nextTag();
                info.setCancelAction(ActionFactory.parseAction(context, info, xpp));
                xpp.nextTag();
            } else {
                // Any unknown child fails the whole service with -5, rather than being skipped.
                throw new ServiceException(true, -5, "unknown element " + tag);
            }
        }
        // Checked after all children are read. A service without offers fails with -4.
        if (info.getOfferCount() == 0) {
            throw new ServiceException(true, -4, "service " + id + " has no offers");
        }
        return info;
    }

    private static Offer parseOffer(XmlPullParser xpp, ServiceInfo info) {
        Offer o = new Offer();
        // Service id and name are copied from info, which already has them from the root
        // attributes.
        o.setServiceId(info.getServiceId());
        o.setServiceName(info.getServiceName());
        o.setPriceAmount(attr(xpp, "price_amount", null));
        o.setPriceCurrency(attr(xpp, "price_currency", null));
        o.setPricecode(attr(xpp, "pricecode", null));
        o.setKeyword(attr(xpp, "keyword", null));
        o.setShortcode(attr(xpp, "shortcode", null));
        o.setProductName(attr(xpp, "product_name", null));
        o.setCreditBase(attr(xpp, "credit_base", null));
        o.setCreditName(attr(xpp, "credit_name", null));
        o.setTemplate(attr(xpp, "template", null));
        // enabled and credit_multiplied default to true. The other offer flags default to false.
        o.setEnabled(flag(xpp, "enabled", true));
        o.setOptinKeyword(attr(xpp, "optin_keyword", null));
        o.setOptinShortcode(attr(xpp, "optin_shortcode", null));
        o.setOptinMtPattern(attr(xpp, "optin_mt_pattern", null));
        o.setOptinMoPattern(attr(xpp, "optin_mo_pattern", null));
        o.setOptinConfirmed(flag(xpp, "optin_confirmed", false));
        o.setOptinMessage(attr(xpp, "optin_message", null));
        o.setConfirmPattern(attr(xpp, "confirm_pattern", null));
        o.setFailedPattern(attr(xpp, "failed_pattern", null));
        o.setCreditMultiplied(flag(xpp, "credit_multiplied", true));
        return o;
    }
}
