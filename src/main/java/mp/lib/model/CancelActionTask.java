/*
 * Runs the service's cancel action for a payment on its own thread;
 * DirectBillingProcessor.startCancelAction starts it after a confirmed payment has been stopped.
 * The stop flag is checked again when the task runs, and errors from the cancel action are only
 * logged.
 */
package mp.lib.model;

import payment.lib.Logger;
import payment.lib.ServiceException;

class CancelActionTask implements Runnable {
    final DirectBillingProcessor processor;
    final ServiceInfo service;
    final PaymentMessage payment;

    CancelActionTask(DirectBillingProcessor processor, ServiceInfo service, PaymentMessage payment) {
        this.processor = processor;
        this.service = service;
        this.payment = payment;
    }

    @Override
    public void run() {
        if(this.processor.stopRequested) {
            Logger.debug.debug("Trying to perform cancel action.");
            Action cancelAction = this.service.getCancelAction();

            try {
                // Runs without extra parameters; the processor's listener receives any callbacks.
                cancelAction.execute(this.service, this.payment, null, this.processor.listener);
            } catch (ServiceException e) {
                Logger.debug.debug("Error while performing cancel action", e);
            }
        }

    }
}
