/*
 * Stand-in for the platform's thread pools (kd.bos.threads.ThreadPools).
 */
package kd.bos.threads;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs each task at once, synchronously, in the caller's thread and so with the caller's RequestContext: when the
 * call returns, the task's work is done (the host's printout shows its effect). As in a pool, an exception thrown by
 * the task is logged and not passed to the caller.
 */
public class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        RequestContext caller = RequestContext.get().copy();
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error("task " + taskName + " failed", e);
        } finally {
            RequestContext.copyAndSet(caller);
        }
    }
}
