// Stand-in for the Kingdee Cosmic platform (kd.bos): thread pools: runs the task in its own thread and waits for it, members this app calls only.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {
    /** runs the task in a thread of its own and waits for it, so a run's output is complete and in order */
    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** runs the task with a copy of the caller's RequestContext */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        final RequestContext context = RequestContext.get();
        executeOnce(name, () -> {
            RequestContext.copyAndSet(context);
            task.run();
        });
    }
}
