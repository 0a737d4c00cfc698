package org.droidparts.concurrent.task;

/** Stand-in for droidparts (not served here): the result of a background task, given on the main thread. */
public interface AsyncTaskResultListener<T> {

    void onAsyncTaskSuccess(T result);

    void onAsyncTaskFailure(Exception e);
}
