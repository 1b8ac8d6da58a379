/*
 * Runs compute on a pooled WorkerThread and hands back the result. The constructor acquires a
 * worker at once. start gives that worker a task that stores compute's result, clears the
 * ThreadHolder, then posts onFinished to the Swing event thread. get blocks until the holder is
 * cleared and returns the stored result. cancel interrupts the worker and clears the holder
 * immediately.
 */
package com.lorvoria.editlive.java2;

import com.lorvoria.editlive.common.pool.ThreadPool;
import com.lorvoria.editlive.common.pool.WorkerThread;

import javax.swing.SwingUtilities;

public abstract class BackgroundTask {

    private Object result;

    protected ThreadHolder holder;

    /**
     * Synchronized so a result set on the worker thread is seen by the thread calling get.
     */
    protected synchronized Object getResult() {
        return result;
    }

    protected synchronized void setResult(Object aResult) {
        result = aResult;
    }

    public abstract Object compute();

    public void onFinished() {
        // By default, do nothing.
    }

    /**
     * Interrupting only sets the worker's interrupt flag, so compute may keep running. Once the
     * holder is cleared, get returns whatever result is stored, possibly null.
     */
    public void cancel() {
        Thread thread = holder.getThread();

        if (thread != null) {
            thread.interrupt();
        }

        holder.clear();
    }

    public Object get() {
        Thread thread;

        do {
            thread = holder.getThread();

            if (thread == null) {
                return getResult();
            }

            try {
                // The pooled worker lives on after the task, so this waits for the holder to be
                // cleared, not for the thread to end.
                synchronized (holder) {
                    // Rechecking under the holder's lock means a clear that happens after the
                    // outer check still wakes this wait or skips it.
                    if (holder.getThread() != null) {
                        holder.wait();
                    }
                }
            } catch (InterruptedException e) {
                // Restore the interrupt status before giving up.
                Thread.currentThread().interrupt();
                return null;
            }
        } while (true);
    }

    /**
     * The worker is taken from the pool here, not in start, so a task that is never started still
     * holds it.
     */
    public BackgroundTask(ThreadPool pool) {
        WorkerThread worker = obtainThread(pool);

        holder = new ThreadHolder(worker);
    }

    protected WorkerThread obtainThread(ThreadPool pool) {
        return pool.acquire();
    }

    /**
     * After cancel the holder is empty, so start does nothing.
     */
    public void start() {
        WorkerThread worker = holder.getThread();

        if (worker != null) {
            Runnable doFinished = new Runnable() {
                public void run() {
                    onFinished();
                }
            };

            worker.execute(new Runnable() {
                public void run() {
                    try {
                        setResult(compute());
                    } finally {
                        holder.clear();
                    }

                    // Notify on the event-thread.
                    SwingUtilities.invokeLater(doFinished);
                }
            });
        }
    }

    /**
     * getThread, clear and get's wait all use this object's monitor. notifyAll wakes every thread
     * blocked in get.
     */
    public static class ThreadHolder {

        private WorkerThread thread;

        public ThreadHolder(WorkerThread aThread) {
            thread = aThread;
        }

        synchronized WorkerThread getThread() {
            return thread;
        }

        synchronized void clear() {
            thread = null;
            notifyAll();
        }
    }
}
