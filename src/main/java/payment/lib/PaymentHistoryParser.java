package payment.lib;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mp.lib.model.PaymentMessage;

/**
 * Reads the server's list of a user's payments:
 * <code>&lt;payments&gt;&lt;payment request_id service_id app_id user_id product product_type sku
 * price_amount price_currency credit_amount credit_name status created_at/&gt;..&lt;/payments&gt;</code>,
 * with status as in the confirm answer (CONFIRMED, BILLFAIL, NOTCONFIRMED).
 */
public class PaymentHistoryParser {

    public List<PaymentMessage> parse(InputStream in) throws IOException {
        List<PaymentMessage> list = new ArrayList<PaymentMessage>();
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(in, "UTF-8");
            // Steps onto the payments root. Each later start tag is one payment.
            xpp.nextTag();
            while (xpp.nextTag() == XmlPullParser.START_TAG) {
                PaymentMessage.Builder b = new PaymentMessage.Builder(attr(xpp, "service_id"), attr(xpp, "app_id"),
                        Long.parseLong(SmallXmlParser.attr(xpp, "created_at", "0")));
                b.withUserId(attr(xpp, "user_id"));
                // The product is set only when present, with product_type defaulting to 0.
                if (attr(xpp, "product") != null) {
                    b.withProduct(attr(xpp, "product"), Integer.parseInt(SmallXmlParser.attr(xpp, "product_type", "0")));
                }
                b.withPriceCreditAndSku(attr(xpp, "price_amount"), attr(xpp, "price_currency"),
                        attr(xpp, "credit_amount"), attr(xpp, "credit_name"), attr(xpp, "sku"));
                PaymentMessage m = b.build();
                m.setRequestId(attr(xpp, "request_id"));
                // A missing status counts as NOTCONFIRMED.
                m.applyStatusText(SmallXmlParser.attr(xpp, "status", "NOTCONFIRMED"));
                list.add(m);
                // Steps onto the payment's end tag, so payment elements must be empty.
                xpp.nextTag();
            }
        } catch (XmlPullParserException | NumberFormatException e) {
            throw new IOException("Bad payment list: " + e.getMessage());
        }
        return list;
    }

    private static String attr(XmlPullParser xpp, String name) {
        return xpp.getAttributeValue(null, name);
    }
}
