package mobilepayment;

/** Starts a payment that needs no confirmation from the user. */
class DismissListener implements Runnable {
    final MpActivity activity;

    DismissListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.beginPayment();
    }
}
