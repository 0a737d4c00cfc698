package mobilepayment;

/** Starts the card payment whose request is already built. */
class UnknownDialogListener implements Runnable {
    final MpActivity activity;

    UnknownDialogListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.trackPaymentAccepted();
    }
}
