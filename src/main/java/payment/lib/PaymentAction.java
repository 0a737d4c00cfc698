package payment.lib;

import mp.lib.model.BaseAction;
import mp.lib.model.PaymentFlow;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceInfo;

import android.os.Bundle;

import java.util.Map;

import payment.lib.Logger;

/** Sets the payment's billing status from a status keyword such as CONFIRMED or BILLFAIL. */
public class PaymentAction extends BaseAction {
    private final String status;

    public PaymentAction(String name, String status) {
        super(name);
        this.status = status;
    }

    public PaymentAction(Bundle bundle) {
        super(bundle);
        this.status = bundle.getString(KEY + "STATUS");
    }

    @Override
    protected String getType() {
        return "payment";
    }

    @Override
    public Bundle getBundle() {
        Bundle b = super.getBundle();
        b.putString(KEY + "STATUS", status);
        return b;
    }

    @Override
    public void execute(ServiceInfo service, PaymentMessage payment, Map params, PaymentFlow.FlowCallback callback) {
        // Locks on the payment so the status change doesn't interleave with others holding the
        // same lock.
        synchronized (payment) {
            // An unknown keyword leaves the status as it was. Only a warning is logged, and the
            // callback is never called.
            if (!payment.applyStatusText(status)) {
                Logger.debug.warn("Payment action " + getName() + ": status " + status + " not applied");
            }
        }
    }
}
