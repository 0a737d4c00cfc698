package mp.lib.model;

import android.content.Context;

import java.util.Map;

import payment.lib.ActionBuilder;
import payment.lib.Logger;
import payment.lib.PaymentStore;
import payment.lib.ServiceException;

/** A payment processor: it carries out payments of one service and reports through FlowCallback. */
public interface PaymentFlow {

    void init(Context context, PaymentStore store);

    void setService(ServiceInfo service);

    void setListener(FlowCallback listener);

    void startPayment(PaymentMessage payment, Map extras);

    void handleAction(Action action);

    void shutdown();

    /** A value the service's actions may ask for, such as the operator codes. */
    default void addParameter(String name, String value) {
        // Processors that take no parameters keep this default; the value is dropped and only its
        // name is logged.
        Logger.debug.debug("Parameter " + name + " not used by " + getClass().getSimpleName());
    }

    /** A text message that arrived for this processor. */
    default void onMessage(String address, String message) {
        // The default drops the message and logs only the sender.
        Logger.debug.debug("Message from " + address + " not used by " + getClass().getSimpleName());
    }

    /** What a processor reports while and after it runs a payment. */
    interface FlowCallback {
        /** The payment ended, or stays pending after the timeout. */
        void onPaymentProcessed(PaymentMessage payment);

        /** A step of the payment answered with a next service, a message or an error. */
        void onPaymentResult(CardStep step, PaymentMessage payment, int requestCode);

        /**
         * Reports an error raised while the processor runs a payment.
         */
        void onError(ServiceException error);

        /** The payment needs the user's input in the dialog that builder makes; blocks until it is given. */
        void onActionDialogBuilt(ActionBuilder builder);
    }
}
