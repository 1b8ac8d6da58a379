/*
 * Runs one task at a time on a reusable daemon thread. execute stores the task and wakes the loop
 * in run, which runs the task, clears it and hands the worker back through pool.release. execute,
 * shutdown and the loop all coordinate through the thread's own monitor.
 */
package com.lorvoria.editlive.common.pool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkerThread extends Thread {

    private static final Log log = LogFactory.getLog(WorkerThread.class);

    private Runnable task = null;

    private boolean stopped = false;

    private ThreadPool pool;

    public WorkerThread(ThreadPool aPool) {
        super();
        // A daemon worker left waiting for a task does not keep the JVM alive.
        setDaemon(true);
        pool = aPool;
    }

    public void run() {
        while (!stopped) {
            synchronized (this) {
                // Wait for a task to be available?
                while (task == null && !stopped) {
                    try {
                        wait();
                    } catch (InterruptedException ix) {
                        // ignore it
                    }
                }

                if (task != null) {
                    // Perform task.
                    try {
                        // The monitor is held while the task runs, so an execute call on this
                        // worker blocks until the task is done.
                        task.run();
                    } catch (Exception e) {
                        // Exceptions are logged and the loop continues. An Error is not caught, so
                        // it ends the thread.
                        log.error("Worker thread caught an exception.", e);
                    }

                    // Task complete.
                    task = null;

                    //Notify pool of completed task.
                    pool.release(this);
                }
            }
        }
    }

    /**
     * The flag is set before notify, so the woken loop sees it and exits. A task that is already
     * running finishes first.
     */
    public void shutdown() {
        stopped = true;

        synchronized (this) {
            notify();
        }
    }

    /**
     * Any task that has not yet run is replaced by this one.
     */
    public synchronized void execute(Runnable aTask) {
        task = aTask;
        // Notify that a task is now available.
        notify();
    }
}
