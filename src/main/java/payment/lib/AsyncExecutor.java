package payment.lib;

import android.os.Handler;

/** Runs one request of a UrlUtil off the calling thread and hands the response to the handler. */
class AsyncExecutor extends Thread {
    private final UrlUtil owner;
    private final UrlUtil.HttpRequest request;
    private final Handler handler;

    AsyncExecutor(UrlUtil owner, UrlUtil.HttpRequest request, Handler handler) {
        this.owner = owner;
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void run() {
        // The request runs on this thread, off the caller's.
        final UrlUtil.Response response = owner.execute(request);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread, so onComplete runs there rather than on this
                // worker.
                owner.onComplete(response);
            }
        });
    }
}
