// Stand-in for the Haxe JVM runtime's Lock: each release lets one wait through.
package sys.thread;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Lock extends haxe.jvm.Object {

    public Semaphore semaphore = new Semaphore(0);

    /** Waits for a release, at most timeout seconds, or for ever when it is null. */
    public boolean wait(Double timeout) {
        try {
            return semaphore.tryAcquire(timeout == null ? Long.MAX_VALUE : (long) (timeout * 1000), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void release() { semaphore.release(); }
}
