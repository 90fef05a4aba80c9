// Stand-in for guava's AbstractFuture.Waiter: a waiting thread and the next waiter.
package futures;

public class FutureWaiter {
    public volatile Thread thread;
    public volatile FutureWaiter next;
}
