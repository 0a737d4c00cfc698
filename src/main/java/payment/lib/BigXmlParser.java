package payment.lib;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

import mp.lib.model.ServiceInfo;

/**
 * Reads the offline service file that ships with the app: <code>&lt;services&gt;</code> holding one
 * service element per operator, told apart by mcc and mnc attributes (a service without them
 * serves every other operator). The chosen one is read as SmallXmlParser reads a service.
 */
public class BigXmlParser extends SmallXmlParser {
    private final TelephonyInfo.CarrierInfo carrier;

    public BigXmlParser(Context context, String serviceId, String secret, TelephonyInfo.CarrierInfo carrier) {
        super(context, serviceId, secret);
        this.carrier = carrier;
    }

    @Override
    public ServiceInfo parse(InputStream in) throws IOException {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(in, "UTF-8");
            xpp.nextTag();
            // A root other than services is rejected with code -5.
            if (!"services".equals(xpp.getName())) {
                throw new ServiceException(true, -5, "root is " + xpp.getName());
            }
            ServiceInfo fallback = null;
            while (xpp.nextTag() == XmlPullParser.START_TAG) {
                // Read before parseService, which moves the parser past the element's start tag.
                String mcc = xpp.getAttributeValue(null, "mcc");
                String mnc = xpp.getAttributeValue(null, "mnc");
                ServiceInfo info = parseService(xpp);
                // When several services carry no mcc, the last one becomes the fallback.
                if (mcc == null) {
                    fallback = info;
                } else if (mcc.equals(carrier.getMcc()) && (mnc == null || mnc.equals(carrier.getMnc()))) {
                    return info;
                }
            }
            if (fallback == null) {
                // Neither a match nor a fallback gives code 72, naming the carrier's mcc and mnc.
                throw new ServiceException(true, 72, "no service for " + carrier.getMcc() + "/" + carrier.getMnc());
            }
            return fallback;
        } catch (XmlPullParserException e) {
            // Malformed XML is reported with code -5, the same as a wrong root.
            throw new ServiceException(true, -5, e.getMessage());
        }
    }
}
