package mobilepayment;

/** Closes the statistics session that the finished activity opened, which also sends it. */
class ServiceShutdownRunnable implements Runnable {
    final MpActivity activity;

    ServiceShutdownRunnable(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Statistics.endSession(activity);
    }
}
