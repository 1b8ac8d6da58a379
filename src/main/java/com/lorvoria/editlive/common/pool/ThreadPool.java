/*
 * Keeps a small cache of started WorkerThread objects. acquire hands out an idle worker or starts
 * a new one, and each worker calls release after finishing a task, so the pool either keeps it for
 * reuse or shuts it down.
 */
package com.lorvoria.editlive.common.pool;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadPool {

    private static final Log log = LogFactory.getLog(ThreadPool.class);

    private List idleThreads = new LinkedList();

    public ThreadPool() {
        super();
    }

    public synchronized WorkerThread acquire() {
        WorkerThread worker = null;

        if (idleThreads.size() > 0) {
            log.debug("Reusing thread.");

            // Takes the oldest idle worker first, because release appends returned workers to the
            // end.
            worker = (WorkerThread) idleThreads.remove(0);
        } else {
            log.debug("Creating new thread.");

            worker = new WorkerThread(this);
            worker.start();
        }

        return worker;
    }

    public synchronized void release(WorkerThread worker) {
        // At most two idle workers are kept. With two already idle, or with a worker whose thread
        // has ended, release shuts the worker down instead.
        if (worker.isAlive() && idleThreads.size() < 2) {
            log.debug("Returned thread.");

            idleThreads.add(worker);
        } else {
            log.debug("Disposing of thread.");

            worker.shutdown();
        }
    }

    /**
     * Stops only the idle workers. Workers that are currently handed out are not in this list.
     */
    public synchronized void shutdown() {
        Iterator idleThreadIter = idleThreads.iterator();

        while (idleThreadIter.hasNext()) {
            WorkerThread thread = (WorkerThread) idleThreadIter.next();

            thread.shutdown();
            idleThreadIter.remove();
        }
    }
}
