package mobilepayment;

import payment.lib.ActionBuilder;

/**
 * Shows the dialog a payment step waits for. With nobody listening, the waiting step is
 * released at once.
 */
class ActionDialogNotifier implements Runnable {
    final MpService service;
    final ActionBuilder builder;

    ActionDialogNotifier(MpService service, ActionBuilder builder) {
        this.service = service;
        this.builder = builder;
    }

    @Override
    public void run() {
        if (service.listener != null) {
            service.listener.onActionDialogBuilt(builder);
        } else {
            // notify requires holding the lock, else it throws IllegalMonitorStateException. It
            // wakes one waiting step.
            synchronized (service.waitLock) {
                service.waitLock.notify();
            }
        }
    }
}
