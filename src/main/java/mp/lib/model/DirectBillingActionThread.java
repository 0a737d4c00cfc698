/*
 * Runs the queued direct carrier billing actions, one per loop pass, on its own thread. Each pass
 * resets and saves the payment status and logs the action. It then adds the SIM's MCC and MNC to a
 * "start" action and copies extra parameters into any card step that declares them before running
 * the action. Trigger actions are not run: they are parked in pendingActions and the SMS receiver
 * is armed. When only parked triggers remain, the thread waits on the processor's lock until
 * notified. If a "confirm" action was reached and the payment was then stopped, the cancel action
 * is started on another thread.
 */
package mp.lib.model;

import java.util.Iterator;
import java.util.Set;

import payment.lib.DialogAction;
import payment.lib.Logger;
import payment.lib.PromptAction;
import payment.lib.ServiceException;
import payment.lib.TelephonyInfo;
import payment.lib.TriggerAction;

class DirectBillingActionThread extends Thread {
    final DirectBillingProcessor processor;
    final PaymentMessage payment;

    DirectBillingActionThread(DirectBillingProcessor processor, PaymentMessage payment) {
        this.processor = processor;
        this.payment = payment;
    }

    @Override
    public void run() {
        // Stays true once a confirm action is reached, even if that action then fails.
        boolean confirmed = false;

        while(!this.isInterrupted() && !this.processor.stopRequested && this.processor.service != null && this.processor.service.getPendingCount() > 0) {
            synchronized(this.payment) {
                // Status 0 is written and saved before every action.
                this.payment.setBillingStatus(0);
                this.payment.save(this.processor.database);
            }

            Action action = this.processor.service.takeAction();
            this.processor.logAction(action);
            Logger.debug.debug("Acting upon " + action.getName());
            // The context is checked because shutdown sets it to null while this thread may still
            // be running.
            if (this.processor.context != null && action.getName().equalsIgnoreCase("start")) {
                TelephonyInfo.CarrierInfo carrierInfo = TelephonyInfo.getCarrierInfo(this.processor.context);
                action.addParam(new Action.ActionParam("mcc", carrierInfo.getMcc(), true, null));
                action.addParam(new Action.ActionParam("mnc", carrierInfo.getMnc(), true, null));
            }

            if (action instanceof CardStep) {
                CardStep cardStep = (CardStep)action;
                this.processor.activeAction = cardStep;
                Set extras = this.processor.extraParams.keySet();
                // A synchronizedMap's key set must be iterated while holding the map's lock;
                // without it, a concurrent addParameter could make the iteration fail.
                synchronized(this.processor.extraParams) {
                    Iterator iterator = extras.iterator();

                    // Fill in extra parameters that the step declares
                    while(iterator.hasNext()) {
                        String param = (String)iterator.next();
                        // Only parameters the step already declares are overwritten; other extra
                        // parameters are ignored.
                        if (cardStep.getParam(param) != null) {
                            cardStep.addParam(new Action.ActionParam(param, (String)this.processor.extraParams.get(param), true, null));
                        }
                    }
                }
            }

            try {
                if ("confirm".equalsIgnoreCase(action.getName())) {
                    Logger.debug.debug("Performing confirm action.");
                    confirmed = true;
                }

                // If the receiver has already been unregistered (null), a trigger action falls
                // through to the next branch and is executed directly.
                if (action instanceof TriggerAction && this.processor.smsReceiver != null) {
                    Logger.debug.debug("Waiting for trigger[" + action.getName() + "][" + ((TriggerAction)action).getTriggerText() + "]");
                    this.processor.pendingActions.add((TriggerAction)action);
                    this.processor.smsReceiver.setListener(this.processor.receiverListener);
                } else if (!(action instanceof PromptAction) && !(action instanceof DialogAction)) {
                    action.execute(this.processor.service, this.payment, null, this.processor.listener);
                } else {
                    this.processor.timer.pause();
                    action.execute(this.processor.service, this.payment, null, this.processor.listener);
                    this.processor.timer.resume();
                }
            } catch (ServiceException e) {
                Logger.debug.warn("Error at DirectBillingProcessor", e);
                // An error before the confirm action only ends the loop; after it, the error also
                // sets the stop flag so the cancel action runs below.
                if (confirmed) {
                    this.processor.stopRequested = true;
                }
                break;
            }

            // Only trigger actions remain: wait until an incoming SMS releases them. The check is
            // made under the lock, so a release between the check and the wait is not missed.
            synchronized(this.processor.lock) {
                if (this.processor.service != null && this.processor.service.getPendingCount() == 0 && !this.processor.pendingActions.isEmpty()) {
                    try {
                        // An interrupt wakes the wait, and the loop re-checks its conditions.
                        this.processor.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        synchronized(this.payment) {
            if (confirmed && this.processor.stopRequested) {
                this.payment.setBillingStatus(0);
                this.processor.startCancelAction(this.payment, this.processor.service);
            }
        }

        // Saved once more after the loop, whichever way it ended.
        if (this.payment.save(this.processor.database)) {
            Logger.debug.debug("DCB Payment persisted");
        }

        this.processor.timer.cancel();
    }
}
