package payment.lib;

import mp.lib.model.BaseAction;
import mp.lib.model.PaymentFlow;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceInfo;

import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import payment.lib.Pane;
import payment.lib.PaneDialog;

/**
 * Shows the user a server-defined dialog: <code>&lt;action type="ui_dialog" name title&gt;&lt;pane ../&gt;..
 * &lt;/action&gt;</code> (pane elements as Pane.parse reads them). OK sends the values entered.
 */
public class DialogAction extends BaseAction {
    private final String title;
    /**
     * Panes are kept as Bundles so getBundle can save the action and the Bundle constructor can
     * restore it.
     */
    private final ArrayList<Bundle> panes = new ArrayList<Bundle>();

    public DialogAction(Bundle b) {
        super(b);
        title = b.getString(KEY + "TITLE");
        ArrayList<Bundle> saved = b.getParcelableArrayList(KEY + "PANES");
        if (saved != null) {
            panes.addAll(saved);
        }
    }

    public DialogAction(XmlPullParser xpp) throws IOException, XmlPullParserException {
        super(xpp.getAttributeValue(null, "name"));
        title = xpp.getAttributeValue(null, "title");
        // Reads child pane elements up to the action's end tag. nextTag throws on text that is not
        // whitespace.
        while (xpp.nextTag() == XmlPullParser.START_TAG) {
            Pane pane = Pane.parse(xpp);
            Bundle b = pane.toBundle();
            // The kind is stored beside the pane's own state so that Pane.restore can rebuild the
            // right pane type.
            b.putString(KEY + "KIND", Pane.kindOf(pane));
            panes.add(b);
        }
    }

    @Override
    protected String getType() {
        return "ui_dialog";
    }

    @Override
    public Bundle getBundle() {
        Bundle b = super.getBundle();
        b.putString(KEY + "TITLE", title);
        b.putParcelableArrayList(KEY + "PANES", panes);
        return b;
    }

    @Override
    public void execute(ServiceInfo service, PaymentMessage payment, Map params, PaymentFlow.FlowCallback callback) {
        List<Pane> list = new ArrayList<Pane>();
        // Panes are rebuilt from their bundles on every run, so each dialog starts from the stored
        // state.
        for (Bundle b : panes) {
            list.add(Pane.restore(b.getString(KEY + "KIND"), b));
        }
        callback.onActionDialogBuilt(new PaneDialog(title, list, this));
    }
}
