package com.zaldenia.playads.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zaldenia.playads.model.http.ServerResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.droidparts.concurrent.task.AsyncTaskResultListener;

/**
 * Runs onExecute on a worker thread and gives its result or failure to the listener (which may be
 * null) on the main thread.
 */
public abstract class AbstractServerTask<T> {

	/**
	 * Daemon threads, so pending tasks do not keep the process alive. The cached pool grows with
	 * concurrent tasks.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "PlayAds-Task");
		t.setDaemon(true);
		return t;
	});

	private final Context ctx;
	private final AsyncTaskResultListener<T> listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	protected AbstractServerTask(Context ctx, AsyncTaskResultListener<T> listener) {
		// Holds the application context, so a task that outlives its activity keeps no reference
		// to it.
		this.ctx = ctx.getApplicationContext();
		this.listener = listener;
	}

	protected abstract T onExecute() throws Exception;

	protected Context getContext() {
		return ctx;
	}

	/** Throws with the server's message when its status is not ok. */
	protected <R extends ServerResponse> R checkResponse(R res) {
		if (!res.ok) {
			throw new IllegalStateException(res.message);
		}
		return res;
	}

	public void execute() {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				T result = null;
				Exception error = null;
				try {
					// Any Exception, including one from checkResponse, goes to onAsyncTaskFailure.
					// Errors are not caught.
					result = onExecute();
				} catch (Exception e) {
					error = e;
				}
				final T res = result;
				final Exception err = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// With no listener the result is dropped.
						if (listener == null) {
							return;
						}
						if (err == null) {
							listener.onAsyncTaskSuccess(res);
						} else {
							listener.onAsyncTaskFailure(err);
						}
					}
				});
			}
		});
	}
}
