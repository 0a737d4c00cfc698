package mp.lib.model;

import android.telephony.SmsMessage;

import payment.lib.Logger;
import payment.lib.TriggerAction;

/**
 * Hands an incoming SMS to the carrier billing payment's waiting triggers: a trigger that matches
 * puts its value among the payment's parameters and is released, its actions join the service's
 * pending ones, and the action thread goes on with them.
 */
class DirectBillingSmsFilter implements SmsBroadcastReceiver.SmsFilter {
    private final DirectBillingProcessor processor;

    DirectBillingSmsFilter(DirectBillingProcessor processor) {
        this.processor = processor;
    }

    @Override
    public boolean accept(SmsMessage msg) {
        boolean accepted = false;
        // Iterates over a copy, so removing released triggers inside the loop is allowed; every
        // entry must be a TriggerAction.
        for (Object o : processor.pendingActions.toArray()) {
            TriggerAction trigger = (TriggerAction) o;
            // Every trigger that matches is released, so one SMS can release several.
            if (trigger.match(msg.getMessageBody())) {
                Logger.debug.debug("Trigger " + trigger.getName() + " released");
                trigger.execute(processor.service, null, processor.extraParams, processor.listener);
                for (Action next : trigger.getNext()) {
                    processor.service.addAction(next);
                }
                processor.pendingActions.remove(trigger);
                accepted = true;
            }
        }
        if (accepted) {
            // A single wake-up after all matches, so waiting threads find every new action already
            // queued.
            synchronized (processor.lock) {
                processor.lock.notifyAll();
            }
        }
        return accepted;
    }
}
