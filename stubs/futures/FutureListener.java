// Stand-in for guava's AbstractFuture.Listener: a task, its executor and the next listener.
package futures;

import java.util.concurrent.Executor;

public class FutureListener {
    public Runnable task;
    public Executor executor;
    public FutureListener next;
}
