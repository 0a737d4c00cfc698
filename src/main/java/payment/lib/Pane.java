package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** One part of a server-defined dialog: a text, a web page, a choice or an input. */
public abstract class Pane {
    protected Pane() {
    }

    public abstract View createView(Context context, DialogFactory factory);

    /** The parameter this pane sets, or null for a pane that only shows something. */
    public abstract String getParam();

    public abstract String getValue(View view);

    public abstract Bundle collectState(View view);

    public abstract Bundle toBundle();

    public abstract boolean validate(View view);

    /** Whether the value is kept for the next payment. */
    public abstract boolean isRemembered();

    /**
     * These names must match restore, so a new Pane subclass needs a case in both.
     */
    public static String kindOf(Pane pane) {
        return pane instanceof TextPane ? "text" : pane instanceof WebPane ? "web"
                : pane instanceof SelectPane ? "select" : "input";
    }

    /**
     * Any unknown kind falls back to an input pane, just as kindOf names every other pane "input".
     */
    public static Pane restore(String kind, Bundle state) {
        if ("text".equals(kind)) {
            return new TextPane(state);
        } else if ("web".equals(kind)) {
            return new WebPane(state);
        } else if ("select".equals(kind)) {
            return new SelectPane(state);
        }
        return new InputPane(state);
    }

    /**
     * Reads a pane element: &lt;pane kind="text|web"&gt;html&lt;/pane&gt;, &lt;pane kind="input" param pattern
     * label error_label remember input_type/&gt; or &lt;pane kind="select" param selected expected error_label
     * remember&gt;&lt;option label value/&gt;..&lt;/pane&gt;.
     */
    public static Pane parse(XmlPullParser xpp) throws IOException, XmlPullParserException {
        String kind = xpp.getAttributeValue(null, "kind");
        String param = xpp.getAttributeValue(null, "param");
        String errorLabel = xpp.getAttributeValue(null, "error_label");
        // Read before the kind check, so text and web panes read it too and then ignore it.
        boolean remember = Boolean.parseBoolean(SmallXmlParser.attr(xpp, "remember", "false"));
        if ("text".equals(kind)) {
            // nextText leaves the parser on the pane's end tag, as the caller expects.
            return new TextPane(xpp.nextText());
        } else if ("web".equals(kind)) {
            return new WebPane(xpp.nextText());
        } else if ("input".equals(kind)) {
            // input_type defaults to 1. A non-numeric value throws NumberFormatException, not one
            // of the declared exceptions.
            Pane pane = new InputPane(param, xpp.getAttributeValue(null, "pattern"), xpp.getAttributeValue(null, "label"),
                    errorLabel, remember, Integer.parseInt(SmallXmlParser.attr(xpp, "input_type", "1")));
            // Steps onto the end tag of the empty input element.
            xpp.nextTag();
            return pane;
        } else if ("select".equals(kind)) {
            // selected and expected are taken as read and never checked against the number of
            // options.
            int selected = Integer.parseInt(SmallXmlParser.attr(xpp, "selected", "0"));
            int expected = Integer.parseInt(SmallXmlParser.attr(xpp, "expected", "-1"));
            List<PaneUtils.Option> options = new ArrayList<PaneUtils.Option>();
            // Each option is an empty element. The loop ends at the pane's end tag, and no options
            // gives an empty array.
            while (xpp.nextTag() == XmlPullParser.START_TAG) {
                options.add(new PaneUtils.Option(xpp.getAttributeValue(null, "label"), xpp.getAttributeValue(null, "value")));
                xpp.nextTag();
            }
            return new SelectPane(param, options.toArray(new PaneUtils.Option[0]), selected, expected, errorLabel, remember);
        }
        throw new XmlPullParserException("unknown pane " + kind);
    }
}
