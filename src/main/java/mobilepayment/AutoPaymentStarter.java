package mobilepayment;

/** Starts a payment that needs no confirmation from the user. */
class AutoPaymentStarter implements Runnable {
    final MpActivity activity;

    AutoPaymentStarter(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Begins the payment directly, with nothing shown to the user first.
        activity.beginPayment();
    }
}
