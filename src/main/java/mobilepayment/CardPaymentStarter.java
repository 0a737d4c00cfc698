package mobilepayment;

/** Starts the card payment whose request is already built. */
class CardPaymentStarter implements Runnable {
    final MpActivity activity;

    CardPaymentStarter(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only records acceptance here. The card request must already be built.
        activity.trackPaymentAccepted();
    }
}
