package mobilepayment;

/** Closes the statistics session that the finished activity opened, which also sends it. */
class SessionEndRunnable implements Runnable {
    final MpActivity activity;

    SessionEndRunnable(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The finished activity is the context whose session is ended.
        Statistics.endSession(activity);
    }
}
