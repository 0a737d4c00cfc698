package mobilepayment;

import payment.lib.ServiceException;

/** Tells the service's listener, on the main thread, that a payment step failed. */
class ErrorNotifier implements Runnable {
    final MpService service;
    final ServiceException error;

    ErrorNotifier(MpService service, ServiceException error) {
        this.service = service;
        this.error = error;
    }

    @Override
    public void run() {
        // Read when this runs, not when it was created. With no listener the error is dropped.
        if (service.listener != null) {
            service.listener.onError(error);
        }
    }
}
