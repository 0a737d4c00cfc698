/*
 * Runs a credit-card payment through the service's chain of actions on a separate thread. Starting
 * from the first action, each step is executed, and card steps with a prompt or hint are reported
 * to the listener. The next step comes from the card step or, if it has none, from actions queued
 * through handleAction, and the payment is saved after each step. The loop ends on interrupt, a
 * stop request, a null service or action, or a ServiceException, which is reported and turned into
 * a stop request. A stopped payment gets billing status 0, and the shared timer is cancelled last.
 */
package mp.lib.model;

import java.util.Map;

import payment.lib.Logger;
import payment.lib.PredefinedAction;
import payment.lib.ServiceException;

class CreditCardActionThread extends Thread {
    final CreditCardProcessor processor;
    final PaymentMessage payment;
    final Map params;

    CreditCardActionThread(CreditCardProcessor processor, PaymentMessage payment, Map params) {
        this.processor = processor;
        this.payment = payment;
        this.params = params;
    }

    @Override
    public void run() {
        Action action = this.processor.service.getFirstAction();

        while (!this.isInterrupted() && !this.processor.stopRequested && this.processor.service != null && action != null) {
            // Only card steps set a follow-up; after any other action the chain goes on only if
            // something is queued.
            Action next = null;
            try {
                Logger.debug.debug("Acting upon " + action.getName());
                if (action instanceof CardStep) {
                    action.execute(this.processor.service, this.payment, this.params, this.processor.listener);
                    if (this.processor.listener != null && (((CardStep)action).getPrompt() != null || ((CardStep)action).getHint() != null)) {
                        // Reported with a null second argument and a code of 0.
                        this.processor.listener.onPaymentResult((CardStep)action, null, 0);
                    }

                    next = ((CardStep)action).getNextAction();
                } else if (action instanceof PredefinedAction) {
                    // Paused for the predefined action and resumed after it. If execute throws,
                    // resume is skipped, but the loop ends and the timer is cancelled below
                    // anyway.
                    this.processor.timer.pause();
                    action.execute(this.processor.service, this.payment, this.params, this.processor.listener);
                    this.processor.timer.resume();
                } else {
                    action.execute(this.processor.service, this.payment, this.params, this.processor.listener);
                }
            } catch (ServiceException e) {
                Logger.debug.warn("Error at CreditCardProcessor", e);
                if (this.processor.listener != null) {
                    this.processor.listener.onError(e);
                }

                this.processor.requestStop();
                break;
            }

            // Without a follow-up step, continue with the next queued action
            if (next == null && this.processor.pendingActions.size() > 0) {
                action = (Action)this.processor.pendingActions.poll();
            } else {
                action = next;
            }

            // Saved after every step, including the last one before the loop exits.
            if (this.payment.save(this.processor.database)) {
                Logger.debug.debug("CC Payment persisted");
            }
        }

        Logger.debug.info("CC actions completed");
        // Locks the payment while its status is changed, as DirectBillingActionThread does.
        synchronized(this.payment) {
            if (this.processor.stopRequested) {
                this.payment.setBillingStatus(0);
                this.processor.onPaymentStopped(this.payment, this.processor.service);
            }
        }

        this.processor.timer.cancel();
    }
}
