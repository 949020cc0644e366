/*
 * Wraps Android's AsyncTask behind four abstract hooks. execute sets status to RUNNING and calls
 * onPreExecute synchronously on the calling thread, then starts an anonymous AsyncTask whose
 * callbacks forward to the hooks. status becomes FINISHED only after onPostExecute or onCancelled
 * has returned, so code inside those hooks still sees RUNNING.
 */
package com.wellaren.task;

import android.os.AsyncTask;

/**
 * Runs doInBackground() on a worker thread, between onPreExecute() and onPostExecute(result) on the
 * main thread; the app's tasks run one after another, in the order they were started. status tells
 * whether the task is still running.
 */
public abstract class AsyncLoadTask {

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    /**
     * volatile so a thread other than the one that last wrote it sees the current state.
     */
    public volatile TaskStatus status = TaskStatus.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();

    public final void execute(Void... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        // A new AsyncTask is built on every call, and its plain execute uses the default serial
        // executor, which gives the start-order queueing.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return AsyncLoadTask.this.doInBackground();
            }

            @Override
            protected void onPostExecute(Object result) {
                AsyncLoadTask.this.onPostExecute(result);
                status = TaskStatus.FINISHED;
            }

            @Override
            protected void onCancelled() {
                AsyncLoadTask.this.onCancelled();
                status = TaskStatus.FINISHED;
            }
        }.execute(params);
    }
}
